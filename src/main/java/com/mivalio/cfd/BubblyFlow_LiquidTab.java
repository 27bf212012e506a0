/*
 * Builds the boundary-condition tab of a two-phase flow dialog, titled for the liquid phase or for
 * the mixture. It lays out a grid of list boxes, edit fields and labels, then sets which controls
 * each list value or radio button shows or enables. Many controls share one grid row, and these
 * show rules keep only one set visible: the boundary type picks a condition list, and the
 * condition picks the pressure, velocity, turbulence or wall-distance fields. Turbulence and
 * wall-distance controls are created only when the mode's turbulence model is not "None", and the
 * symmetry list only for axisymmetric geometry.
 */
package com.mivalio.cfd;

import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.EquListbox;
import com.mivalio.api.client.EquRadio;
import com.mivalio.api.client.EquString;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.client.UpdateDomainDiffValues;
import com.mivalio.util.FlStringList;

public class BubblyFlow_LiquidTab extends EquTab {
  public BubblyFlow_LiquidTab(EquDlg dlg, CfdApplMode mode, boolean liquidPhase) {
    super(dlg, "liquid_tab", liquidPhase ? "Liquid_Phase" : "Mixture", "Boundary_condition");
    int sDimMax = mode.getSDimMax();
    boolean axisymmetric = mode.getSDim().isAxisymmetric();
    String typeName = "type";
    // Both rows of this array go to every condition list below as the list box's two parallel
    // arrays, so all five lists offer the same entries.
    String[][] boundaryTypes = mode.getValidBoundaryTypes(typeName);
    // The update object for this list is built with getNSDims() - 1, while every other list in the
    // tab uses sDimMax - 1.
    EquListbox typeList = new EquListbox(dlg, "type_list_liquid", typeName, 0, 0, boundaryTypes[0], boundaryTypes[1],
        new UpdateDomainDiffValues(dlg, mode, mode.getNSDims() - 1));
    // row is incremented only once, so it stays at 1 and every condition list is stacked in row 1,
    // which leaves the fixed row 2 free for the headers.
    int row = 0;
    this.addRow(row++, "Boundary_type:", typeList, null);
    // All condition lists share one row; the selected boundary type decides which one is shown.
    EquListbox inletList = new EquListbox(dlg, "in_list", "intype", 0, 0, boundaryTypes[0], boundaryTypes[1],
        new UpdateDomainDiffValues(dlg, mode, sDimMax - 1));
    // Only the inlet row carries the shared "Boundary_condition:" label; each show rule on the
    // type list names bc_string together with its own list, so the label appears for any of them.
    this.addRow(row, new EquString(dlg, "bc_string", "Boundary_condition:"), null, inletList, null);
    EquListbox outletList = new EquListbox(dlg, "out_list", "outtype", 0, 0, boundaryTypes[0], boundaryTypes[1],
        new UpdateDomainDiffValues(dlg, mode, sDimMax - 1));
    this.addRow(row, null, outletList, null);
    EquListbox wallList = new EquListbox(dlg, "wall_list", "walltype", 0, 0, boundaryTypes[0], boundaryTypes[1],
        new UpdateDomainDiffValues(dlg, mode, sDimMax - 1));
    this.addRow(row, null, wallList, null);
    // The symmetry list and its show rule on the type list are both guarded by axisymmetric, so
    // the two conditions must stay the same.
    if (axisymmetric) {
      this.addRow(row, null, new EquListbox(dlg, "sym_list", "symtype", 0, 0, boundaryTypes[0], boundaryTypes[1],
          new UpdateDomainDiffValues(dlg, mode, sDimMax - 1)), null);
    }

    EquListbox interiorList = new EquListbox(dlg, "int_list", "inttype", 0, 0, boundaryTypes[0], boundaryTypes[1],
        new UpdateDomainDiffValues(dlg, mode, sDimMax - 1));
    this.addRow(row, null, interiorList, null);
    int valueRow = 2;
    this.addHeaders(valueRow++, new EquString[]{null, null, new EquString(dlg, "Namel", "Quantity"),
        new EquString(dlg, "Valuel", "Value/Expression"), new EquString(dlg, "Unitl", "Unit"),
        new EquString(dlg, "Descriptionl", "Description")});
    // firstValueRow is 3 and is kept so that the turbulence block and the wall-distance rows can
    // be placed relative to it.
    int firstValueRow = valueRow;
    // Pressure and velocity share the first value row; the selected condition decides which is shown.
    this.addRow(valueRow, null, null, new EquString(dlg, "p_string", "#p"),
        new EquEdit(dlg, "p_edit", "p0"), new EquString(dlg, "p_descr", mode.getCoeffDescr(sDimMax - 1, "p0")));
    // For the mixture the suffix stays empty and the labels read plain u, v, w; for the liquid
    // phase the HTML sub- and superscript is appended to each.
    String phaseSuffix = "";
    if (liquidPhase) {
      phaseSuffix = (new StringBuffer()).append("<sub>l</sub><sup>0</sup>").toString();
    }

    // The equation at index sDimMax - 1 must be a Twophase_Bnd, or the cast throws
    // ClassCastException, and the returned array must hold at least sDimMax names because index 2
    // is read when sDimMax is above 2.
    String[] velocityNames = ((Twophase_Bnd) mode.getEqu(sDimMax - 1)).getInitVelocityNames();
    // u uses the same row as pressure (3), and only then is valueRow incremented, so v lands in
    // row 4 and w, if present, in row 5.
    this.addRow(valueRow++, null, null, new EquString(dlg, "ul_string",
        (new StringBuffer()).append("#<html>u").append(phaseSuffix).toString()),
        new EquEdit(dlg, "ul_edit", velocityNames[0]),
        new EquString(dlg, "ul_descr", mode.getCoeffDescr(sDimMax - 1, velocityNames[0])));
    this.addRow(valueRow++, null, null, new EquString(dlg, "vl_string",
        (new StringBuffer()).append("#<html>v").append(phaseSuffix).toString()),
        new EquEdit(dlg, "vl_edit", velocityNames[1]),
        new EquString(dlg, "vl_descr", mode.getCoeffDescr(sDimMax - 1, velocityNames[1])));
    if (sDimMax > 2) {
      this.addRow(valueRow++, null, null, new EquString(dlg, "wl_string",
          (new StringBuffer()).append("#<html>w").append(phaseSuffix).toString()),
          new EquEdit(dlg, "wl_edit", velocityNames[2]),
          new EquString(dlg, "wl_descr", mode.getCoeffDescr(sDimMax - 1, velocityNames[2])));
    }

    typeName = "turbtype";
    String[][] turbTypes = mode.getValidValues(sDimMax - 1, typeName);
    EquListbox turbList = new EquListbox(dlg, "turb_list", typeName, 0, 0, turbTypes[0], turbTypes[1],
        new UpdateDomainDiffValues(dlg, mode, sDimMax - 1));
    if (!mode.getTurbulenceModel().equals("None")) {
      // firstValueRow + sDimMax is the first row below the last velocity row: with sDimMax 2
      // velocity uses rows 3 to 4 and this block starts at 5; with sDimMax 3 it uses rows 3 to 5
      // and starts at 6, followed by Uref, LT, IT, k and d0 one row each.
      valueRow = firstValueRow + sDimMax;
      this.addRow(valueRow++, null, null, new EquString(dlg, "ketype",
          "Type_for_k_and_e:"), turbList, (EquString) null);
      String kdType = "k0d0";
      String ltitType = "LTIT";
      EquRadio kdRadio = new EquRadio(dlg, (new StringBuffer()).append(kdType).append("_radio").toString(),
          "TinType", kdType, "");
      EquRadio ltitRadio = new EquRadio(dlg, (new StringBuffer()).append(ltitType).append("_radio").toString(),
          "TinType", ltitType, "");
      // This radio has the same group and value ("LTIT") as ltitRadio but its own name, and it
      // also enables Uref_edit. Velocity inlets show LTIT_radio and pressure inlets show
      // LTITU_radio with the Uref row, so either choice stores LTIT.
      EquRadio ltituRadio = new EquRadio(dlg, "LTITU_radio", "TinType", ltitType, "");
      EquEdit urefEdit = new EquEdit(dlg, "Uref_edit", "Uref", new int[0]);
      this.addRow(valueRow++, ltituRadio, null, new EquString(dlg, "Uref_string", "#<html>U<sub>ref</sub>"),
          urefEdit, new EquString(dlg, "Uref_descr", mode.getCoeffDescr(sDimMax - 1, "Uref")));
      this.addRow(valueRow++, ltitRadio, null, new EquString(dlg, "LT_string", "#<html>L<sub>T</sub>"),
          new EquEdit(dlg, "LT_edit", "LT"),
          new EquString(dlg, "LT_descr", mode.getCoeffDescr(sDimMax - 1, "LT")));
      this.addRow(valueRow++, null, null, new EquString(dlg, "IT_string", "#<html>I<sub>T</sub>"),
          new EquEdit(dlg, "IT_edit", "IT"),
          new EquString(dlg, "IT_descr", mode.getCoeffDescr(sDimMax - 1, "IT")));
      this.addRow(valueRow++, kdRadio, null, new EquString(dlg, "k_string", "#k"),
          new EquEdit(dlg, "k_edit", "k0"),
          new EquString(dlg, "k_descr", mode.getCoeffDescr(sDimMax - 1, "k0")));
      this.addRow(valueRow++, null, null, new EquString(dlg, "d0_string", "#\u03b5"),
          new EquEdit(dlg, "d0_edit", "d0"),
          new EquString(dlg, "d0_descr", mode.getCoeffDescr(sDimMax - 1, "d0")));
      // Each radio enables only the edits of its own input form, so switching between k/epsilon
      // and length scale/intensity toggles which fields can be edited.
      kdRadio.setEnableControls(new String[]{"k_edit", "d0_edit"});
      ltitRadio.setEnableControls(new String[]{"LT_edit", "IT_edit"});
      ltituRadio.setEnableControls(new String[]{"LT_edit", "IT_edit", "Uref_edit"});
      EquRadio dwRadio = new EquRadio(dlg, "dw_radio", "dwType", "dw", "");
      EquRadio dwplusRadio = new EquRadio(dlg, "dwplus_radio", "dwType", "dwplus", "");
      // Wall distance rows reuse the value rows; they are shown only for wall boundaries.
      valueRow = firstValueRow;
      // δw is placed in row 3 and δw+ in row 4, on top of the pressure/u and v rows; the wall
      // list's "wall" rule is what shows them.
      EquEdit dwEdit = new EquEdit(dlg, "dw_edit", "dw", new int[0]);
      this.addRow(valueRow++, dwRadio, null, new EquString(dlg, "dwString", "#<html>\u03b4<sub>w</sub>"),
          dwEdit, new EquString(dlg, "dwDescr", mode.getCoeffDescr(sDimMax - 1, "dw")));
      EquEdit dwplusEdit = new EquEdit(dlg, "dwplus_edit", "dwplus", new int[0]);
      this.addRow(valueRow++, dwplusRadio, null,
          new EquString(dlg, "dwplusString", "#<html>\u03b4<sub>w</sub><sup>+</sup>"), dwplusEdit,
          new EquString(dlg, "dwplusDescr", mode.getCoeffDescr(sDimMax - 1, "dwplus")));
      dwRadio.setEnableControls(new String[]{"dw_edit"});
      dwplusRadio.setEnableControls(new String[]{"dwplus_edit"});
    }

    // The type list values "inlet", "outlet" and "walltype" each show their own condition list;
    // the interior list is not among them and is shown through the dialog-level rule below.
    typeList.setShowControls("inlet", new String[]{"in_list", "bc_string"});
    typeList.setShowControls("outlet", new String[]{"out_list", "bc_string"});
    typeList.setShowControls("walltype", new String[]{"wall_list", "bc_string"});
    if (axisymmetric) {
      typeList.setShowControls("sym", new String[]{"sym_list", "bc_string"});
    }

    // These dialog-level rules are keyed by the integer arrays exactly as given here.
    dlg.setEnableControls(new int[]{2}, new String[]{"type_list_liquid"});
    dlg.setShowControls(new int[]{3, 50}, new String[]{"int_list", "bc_string"});
    // The header labels are in every group because they sit in the shared header row and should
    // appear only when some value row is visible.
    FlStringList wallControls = new FlStringList(new String[]{"dw_radio", "dwplus_radio", "dw_edit", "dwplus_edit", "dwplusDescr", "dwDescr", "dwplusString", "dwString", "Namel", "Valuel", "Descriptionl"});
    FlStringList velocityControls = new FlStringList(new String[]{"ul_string", "ul_edit", "ul_descr", "vl_string", "vl_edit", "vl_descr", "Namel", "Valuel", "Descriptionl"});
    if (mode.getSDimMax() > 2) {
      velocityControls.add(new String[]{"wl_string", "wl_edit", "wl_descr"});
    }

    FlStringList pressureControls = new FlStringList(new String[]{"p_string", "p_edit", "p_descr", "Namel", "Valuel", "Descriptionl"});
    // interiorControls is copied before Unitl is added and then gets Unitl itself, so each of the
    // four lists holds Unitl once; the copies made after the units check already contain it.
    FlStringList interiorControls = new FlStringList(velocityControls.toArray());
    if (dlg.hasUnits()) {
      velocityControls.add("Unitl");
      wallControls.add("Unitl");
      pressureControls.add("Unitl");
      interiorControls.add("Unitl");
    }

    FlStringList inletVelocityControls = new FlStringList(velocityControls.toArray());
    FlStringList inletPressureControls = new FlStringList(pressureControls.toArray());
    // Velocity inlets get the LTIT radio group, while pressure inlets get the LTITU radio plus the
    // Uref row, matching the radio enable sets above. Interior boundaries additionally get the
    // turbulence type list and its label.
    if (!mode.getTurbulenceModel().equals("None")) {
      inletVelocityControls.add(new String[]{"LT_string", "LT_edit", "LT_descr", "IT_string", "IT_edit", "IT_descr", "k_string", "k_edit", "k_descr", "k0d0_radio", "LTIT_radio", "d0_string", "d0_edit", "d0_descr"});
      inletPressureControls.add(new String[]{"LT_string", "LT_edit", "LT_descr", "IT_string", "IT_edit", "IT_descr", "Uref_string", "Uref_edit", "Uref_descr", "k_string", "k_edit", "k_descr", "k0d0_radio", "LTITU_radio", "d0_string", "d0_edit", "d0_descr"});
      interiorControls.add(new String[]{"turb_list", "ketype"});
    }

    // The outlet velocity set is a plain copy with no turbulence inputs; the outlet pressure rule
    // reuses pressureControls directly.
    FlStringList outletVelocityControls = new FlStringList(velocityControls.toArray());
    // The wall rule is set only when turbulence controls exist, because the wall-distance rows are
    // created only in that case; otherwise choosing a wall shows nothing extra.
    if (!mode.getTurbulenceModel().equals("None")) {
      wallList.setShowControls("wall", wallControls.toArray());
    }

    inletList.setShowControls("uv", inletVelocityControls.toArray());
    inletList.setShowControls("p", inletPressureControls.toArray());
    outletList.setShowControls("uv", outletVelocityControls.toArray());
    outletList.setShowControls("p", pressureControls.toArray());
    interiorList.setShowControls("uv", interiorControls.toArray());
    if (!mode.getTurbulenceModel().equals("None")) {
      // Selecting "inlet" in the turbulence type list shows the same LT, IT, k and d0 rows and
      // radios that are added to velocity inlets, but without the header labels.
      turbList.setShowControls("inlet", (new FlStringList(new String[]{"LT_string", "LT_edit", "LT_descr", "IT_string", "IT_edit", "IT_descr", "k_string", "k_edit", "k_descr", "k0d0_radio", "LTIT_radio", "d0_string", "d0_edit", "d0_descr"})).toArray());
    }
  }
}
