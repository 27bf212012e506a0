/*
 * Builds the boundary-conditions tab of the wave-equation dialog in one constructor. It puts a
 * boundary type listbox on top, then lays out port, periodic, field, source, impedance and
 * incident-field controls on a shared grid. Which groups get built depends on three flags read
 * from the application mode: time formulation, scattered formulation (which also covers the
 * non-harmonic, non-time case) and whether the E field is the variable. Each added row yields a
 * list of control tags, and these lists are attached at the end to listbox values and checkboxes
 * with setShowControls and setEnableControls. Several groups share grid rows and are told apart
 * only by the selected value they are tied to.
 */
package com.mivalio.em;

import com.mivalio.api.Em_Util;
import com.mivalio.api.client.EquCheck;
import com.mivalio.api.client.EquControl;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.EquListbox;
import com.mivalio.api.client.EquString;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.client.UpdateDomainDiffValues;
import com.mivalio.api.server.ApplMode;
import com.mivalio.util.FlApiUtil;
import com.mivalio.util.FlStringList;
import com.mivalio.util.FlStringUtil;

/**
 *  The tab for the numbers of the conditions for electromagnetic 
 *  wave equations   
 *
 */
public class ElectromagneticWavesBndTab extends EquTab {

  public ElectromagneticWavesBndTab(EquDlg equDlg, ApplMode appl) {
    super(equDlg, "coefficients_tab", "Conditions", "Boundary_sources_and_constraints");

   
    // Booleans for deciding which controls to show
    String formulation = ((ElectromagneticWaves) appl).getEquationFormulation();
    boolean isTime = formulation.equals("Time");
    // cutoffNed holds for any non-harmonic formulation other than Time; it is folded into isSc, so
    // no port excitation, incident-field selector, incident E0/H0 or kdir rows are built for it.
    boolean cutoffNed = !((RfApplMode) appl).isHarmonic() && !isTime;
    // The scattered field conditions
    boolean isSc = formulation.equals("ScE")
        || formulation.equals("ScH") || cutoffNed;
    boolean isEtimedomain = ((RfApplMode) appl).isEfield();
    // sdim sizes every vector edit array below, and all coefficient descriptions are looked up at
    // level sdim - 1.
    int sdim = appl.getSDimMax();    

    // Shared lists 
    String[][] types = appl.getValidBoundaryTypes("type");
    // tList is the main selector: most show and enable mappings at the end are keyed on its type
    // values.
    EquListbox tList = new EquListbox(equDlg, "type_list_boundary", "type", 0, 0,
        types[0], types[1], new UpdateDomainDiffValues(equDlg, appl, sdim - 1));

    int row = 0;
    addRow(row, null, "Boundary_condition:", tList, null);
    row += 2;
    // Row 1 stays empty and row 2 is remembered as colRow, the top row that the periodic, field
    // and incident blocks are laid out from.
    int colRow = row;

    // Make the column headers
    String[] headers = equDlg.hasUnits() ? new String[] { "Name", "Value",
        "Unit", "Description" } : new String[] { "Name", "Value", "Description" };
    // Index of Description in headers: 3 with a Unit column, 2 without, so header tag lookups stay
    // aligned in both layouts.
    int iDesc = equDlg.hasUnits() ? 3 : 2;

    // rPortEnable collects the port-number row tags, and the three port-kind lists add each kind's
    // extra listbox tags; they are merged per tList value at the end.
    FlStringList rPortEnable = new FlStringList();
    FlStringList sePortShow = new FlStringList(new String[] { "modespec_list",
        "modespec_list_descr" });
    FlStringList loPortShow = new FlStringList(new String[] { "lportspec_list",
        "lportspec_list_descr" });
    FlStringList cpPortShow = new FlStringList(new String[] { "lportspec_list",
        "lportspec_list_descr" });
    FlStringList powerPortIn = new FlStringList();
    FlStringList voltagePortIn = new FlStringList();
    // field1Col starts as the port header tags and later also receives the phase row tags, so it
    // is shown together with either port checkbox.
    FlStringList field1Col = new FlStringList(FlApiUtil.addStringAfter(headers, "_port"));

    EquCheck svCk = null;
    EquCheck svCk2 = null;
        
    // Add the port settings
    rPortEnable.addAll(Em_Util.addEditRow(row++, this, equDlg, "portnr", appl
        .getCoeffDescr(sdim - 1, "portnr")
        + ":", new EquEdit(equDlg, "portnr_edit", "portnr"), "").toArray());
    if (!isSc) {
      if (sdim == 3) {
        sePortShow.addAll(new String[] { "sparammethod_list", "sparammethod_list_descr" });
      }
      // Both checkboxes bind the same inport property; svCk stays null and svCk2 stays null
      // whenever isSc is true, which the guards at the end match.
      svCk = new EquCheck(equDlg, "inport_check", "inport",
          "Wave_excitation_at_this_port");
      svCk2 = new EquCheck(equDlg, "inport_check2", "inport",
          "Voltage_generator_at_this_port");
      loPortShow.add(svCk2.getTag());
      if (!isTime) {
        sePortShow.add(svCk.getTag());
        // Placed on the same row as svCk2, so in harmonic mode the two checkboxes share row 3.
        addRow(row, svCk, null, (EquControl) null, null);
      } // if !isTime
      addRow(row++, svCk2, null, (EquControl) null, null);
      addHeaders(row++, new EquString[] {
          null,
          new EquString(equDlg, field1Col.get(0), "Quantity"),
          null,
          new EquString(equDlg, field1Col.get(1), "Value/Expression"),
          equDlg.hasUnits() ? new EquString(equDlg, field1Col.get(2), "Unit") : null,
          new EquString(equDlg, field1Col.get(iDesc), "Description") });

      if (!isTime) {
        // The power row uses row 5 without advancing, so it overlaps the voltage row; each is
        // shown only by its own checkbox at the end.
        powerPortIn.addAll(Em_Util.addEditRow(row, this, equDlg, "powerpower", "#<html>P<sub>in",
            new EquEdit(equDlg, "portpower_edit", "Pport"), appl.getCoeffDescr(
                sdim - 1, "Pport")).toArray());
      } // if !isTime
      voltagePortIn.addAll(Em_Util.addEditRow(row++, this, equDlg, "portvoltage", "#<html>V<sub>in",
          new EquEdit(equDlg, "portvoltage_edit", "V0"), appl.getCoeffDescr(sdim - 1,
              "V0")).toArray());
      if (!isTime) {
        // Phase tags are added to field1Col, so the phase row appears with both the power and the
        // voltage input.
        field1Col.addAll(Em_Util.addEditRow(row++, this, equDlg, "portphase", "#<html>\u03A6<sub>P",
            new EquEdit(equDlg, "portphase_edit", "Pphase"), appl.getCoeffDescr(sdim - 1,
                "Pphase")).toArray());
      }
    } // if !isSc         

   // Make second column headers
    int add = 0;
    String[] field2Col = FlApiUtil.addStringAfter(headers, "_field");
    // The periodic block is placed at offsets from colRow: header and pertype at +0, pernr at +1,
    // checkbox at +2, wave-vector header at +3 and k at +4. add advances only on the rows after
    // the header.
    addHeaders(colRow + add, new EquString[] { null,
        new EquString(equDlg, field2Col[0], "Quantity"),
        null, new EquString(equDlg, field2Col[1], "Value/Expression"),
        equDlg.hasUnits() ? new EquString(equDlg, field2Col[2], "Unit") : null,
        new EquString(equDlg, field2Col[iDesc], "Description") });

    // Add the list for the type of periodic boundary
    String[][] pertypes = appl.getValidBoundaryTypes("pertype");
    EquListbox pertList = new EquListbox(equDlg, "pertype_list", "pertype", pertypes[0],
        pertypes[1]);
    
    FlStringList perList = Em_Util.addEditRow(colRow + add++, this, equDlg, "pertype",
        "Type_of_periodicity:", pertList, null);
    perList.addAll(Em_Util.addEditRow(colRow + add++, this, equDlg, "pernr",
        "Periodic_pair_index:", new EquEdit(equDlg, "pernr_edit", "index"), "")
        .toArray());

    EquCheck ck2 = new EquCheck(equDlg, "chsrcdst_check", "chsrcdst",
        "Change_source_and_destination_order");        
    // Adding the checkbox tag to perList makes it appear only when the periodic type is selected.
    perList.add(ck2.getTag());
    addRow(colRow + add++, ck2, null, (EquControl) null, null);

    // Headers for wave vector 
    String[] field2Col2 = FlApiUtil.addStringAfter(headers, "_field2");
    // In time mode kPerList stays empty, so the floque periodic type shows nothing extra.
    FlStringList kPerList = new FlStringList();
    if (!isTime) {        
      addHeaders(colRow + add++, new EquString[] { null,
          new EquString(equDlg, field2Col2[0], "Quantity"), null,
          new EquString(equDlg, field2Col2[1], "Value/Expression"),
          equDlg.hasUnits() ? new EquString(equDlg, field2Col2[2], "Unit") : null,
          new EquString(equDlg, field2Col2[iDesc], "Description") });
      // The wave vector for floqe type
      EquEdit[] kperE = new EquEdit[sdim];
      for (int i = 0; i < sdim; i++) {
        // Each component edit binds kper with its component index, giving tags kper_edit1 up to
        // kper_edit<sdim>.
        kperE[i] = new EquEdit(equDlg, "kper_edit" + (i + 1), "kper", new int[] { i });
      }
      kPerList = Em_Util.addEditRow(colRow + add, this, equDlg, "kper", "#<html><b>k</b>", kperE,
          appl.getCoeffDescr(sdim - 1, "kper"));
      // Appending the header tags makes the wave-vector headers show and hide together with k.
      kPerList.addAll(field2Col2);
    } // if !isTime

    // colRow becomes 3: boundary field rows (H, Js, E, A, Es, eta) start at fieldRow 3, and
    // incident rows sit at colRow + 1 = 4.
    ++colRow;
    int fieldRow = colRow;
    FlStringList h0InList = new FlStringList();
    FlStringList h02EList = new FlStringList();

    EquEdit[] h0 = new EquEdit[sdim];
    // Two edit sets bind the same H0 property with different tags: h0 for the incident-field row
    // and h02 for the H boundary condition, so each can be shown by its own selector.
    EquEdit[] h02 = new EquEdit[sdim];
    for (int i = 0; i < sdim; i++) {
      h0[i] = new EquEdit(equDlg, "H0_edit" + (i + 1), "H0", new int[] { i });
      h02[i] = new EquEdit(equDlg, "H02_edit" + (i + 1), "H0", new int[] { i });
    }
    if (!isSc) {
      // The incident H0 row exists only outside scattered mode and uses row 4.
      h0InList = Em_Util.addEditRow(colRow + 1, this, equDlg, "H0", "#<html><b>H</b><sub>0", h0,
          appl.getCoeffDescr(sdim - 1, "H0"));
      h0InList.addAll(field2Col);
    } // if !isSc
    // H02, Js, E02 and A02 all use row 3; only the group for the selected tList value is mapped to
    // be shown.
    h02EList = Em_Util.addEditRow(fieldRow, this, equDlg, "H02", "#<html><b>H</b><sub>0", h02,
        appl.getCoeffDescr(sdim - 1, "H0"));
    h02EList.addAll(field2Col);

    FlStringList jsList = new FlStringList();
    EquEdit[] js = new EquEdit[sdim];
    for (int i = 0; i < sdim; i++) {
      js[i] = new EquEdit(equDlg, "Js_edit" + (i + 1), "Js0", new int[] { i });
    }
    jsList = Em_Util.addEditRow(fieldRow, this, equDlg, "Js", "#<html><b>J</b><sub>s", js,
        appl.getCoeffDescr(sdim - 1, "Js0"));
    jsList.addAll(field2Col);

    FlStringList e0InList = new FlStringList();
    FlStringList e02EList = new FlStringList();
    EquEdit[] e0 = new EquEdit[sdim];
    EquEdit[] e02 = new EquEdit[sdim];
    // Same pairing as for H0: e0 feeds the incident row, and e02 feeds the E boundary condition
    // row.
    for (int i = 0; i < sdim; i++) {
      e0[i] = new EquEdit(equDlg, "E0_edit" + (i + 1), "E0", new int[] { i });
      e02[i] = new EquEdit(equDlg, "E02_edit" + (i + 1), "E0", new int[] { i });
    }
    if (!isSc) {
      e0InList = Em_Util.addEditRow(colRow + 1, this, equDlg, "E0", "#<html><b>E</b><sub>0", e0,
          appl.getCoeffDescr(sdim - 1, "E0"));
      e0InList.addAll(field2Col);
    } // if !isSc
    e02EList = Em_Util.addEditRow(fieldRow, this, equDlg, "E02", "#<html><b>E</b><sub>0", e02,
        appl.getCoeffDescr(sdim - 1, "E0"));
    e02EList.addAll(field2Col);

    FlStringList a0InList = new FlStringList();
    FlStringList a0EList = new FlStringList();
    // Potential rows exist only in time mode; otherwise both A lists stay empty.
    if (isTime) {
      EquEdit[] a0 = new EquEdit[sdim];
      EquEdit[] a02 = new EquEdit[sdim];
      for (int i = 0; i < sdim; i++) {
        a0[i] = new EquEdit(equDlg, "A0_edit" + (i + 1), "A0", new int[] { i });
        a02[i] = new EquEdit(equDlg, "A02_edit" + (i + 1), "A0", new int[] { i });
      }
      a0InList = Em_Util.addEditRow(colRow + 1, this, equDlg, "A0", "#<html><b>A</b><sub>0", a0,
         appl.getCoeffDescr(sdim - 1, "A0"));
      a0InList.addAll(field2Col);

      a0EList = Em_Util.addEditRow(fieldRow, this, equDlg, "A02", "#<html><b>A</b><sub>0", a02,
          appl.getCoeffDescr(sdim - 1, "A0"));      
      a0EList.addAll(field2Col);
    } // if isTime

    FlStringList esList = new FlStringList();
    FlStringList etaList = new FlStringList();
    if (isEtimedomain) {
      EquEdit[] es = new EquEdit[sdim];
      for (int i = 0; i < sdim; i++) {
        es[i] = new EquEdit(equDlg, "Es_edit" + (i + 1), "Es", new int[] { i });
      }
      // Es takes fieldRow and advances it, so eta lands on row 4 when Es exists and on row 3
      // otherwise.
      esList.addAll(Em_Util.addEditRow(fieldRow++, this, equDlg, "Es", "#<html><b>E</b><sub>s", es,
          appl.getCoeffDescr(sdim - 1, "Es")).toArray());
      esList.addAll(field2Col);
    }
    if (!isTime) {
      etaList = Em_Util.addEditRow(fieldRow++, this, equDlg, "eta", "#\u03B7", new EquEdit(equDlg,
          "eta_edit", "eta"), appl.getCoeffDescr(sdim - 1, "eta"));
      etaList.addAll(field2Col);
    } // if !isTime

    // incRow is 3 normally and 2 in scattered mode, where the incident-field selector row is not
    // built.
    int incRow = colRow - (isSc ? 1 : 0);

    // Lists for incident field magnetic
    int mbRow = incRow;
    String[][] mbtypes = appl.getValidBoundaryTypes("mbsource");
    EquListbox mbSourceList = new EquListbox(equDlg, "mbsource_list", "mbsource",
        mbtypes[0], mbtypes[1]);
    FlStringList mbList = new FlStringList();
    // Outside scattered mode, mbsource goes on row 3, row 4 is skipped and beta goes on row 5. In
    // scattered mode beta goes alone on row 2, and mbList holds only the beta tags.
    if (!isTime) {
      if (!isSc) {
        mbList = Em_Util.addEditRow(mbRow++, this, equDlg, "mbsource", "Incident_field:",
            mbSourceList, null);
        mbRow++;
      } // if !isSc                    
      mbList.addAll(Em_Util.addEditRow(mbRow++, this, equDlg, "beta", "#<html>\u03B2", new EquEdit(
          equDlg, "beta_edit", "beta"), appl.getCoeffDescr(sdim - 1, "beta")).toArray());
    } // if !isTime

    int incRow2 = incRow;
    // Lists for the incident field in the scattered equation
    FlStringList inExciteList = new FlStringList();
    String[][] srctypes = appl.getValidBoundaryTypes("scsource");
    EquListbox inlist = new EquListbox(equDlg, "scsource_list", "scsource", srctypes[0],
        srctypes[1]);
    
    if (!isSc) {
      // The incident-field selector goes on row 3 and advances incRow2 to 4.
      inExciteList = Em_Util.addEditRow(incRow2++, this, equDlg, "incfield", "Incident_field:",
          inlist, null);
    } // if !isSc

    // Incident wave type
    incRow2 += (isSc && !isTime) ? 0 : 1;
    String[][] wtypes = appl.getValidBoundaryTypes("wavetype");
    EquListbox incflist = new EquListbox(equDlg, "wavetype_list", "wavetype", wtypes[0],
        wtypes[1]);
    // Because isSc can hold only outside time mode, the increment above is 1 exactly when not
    // scattered. Wave type therefore goes on row 5 normally and on row 2 in scattered mode.
    if (!isTime) {
      inExciteList.addAll(Em_Util.addEditRow(incRow2++, this, equDlg, "wavetype", "Wave_type:",
          incflist, null).toArray());
    }
    // The incident E0, H0 and A0     
    FlStringList e0InList2 = new FlStringList(e0InList.toArray());
    FlStringList h0InList2 = new FlStringList(h0InList.toArray());
    FlStringList a0InList2 = new FlStringList(a0InList.toArray());
    // Copies of the incident lists get the kdir tags, so k shows with the E, H or A incident
    // choice; mbSourceList later uses the originals, which lack kdir.
    if (!isSc) {
      EquEdit[] kdirE = new EquEdit[sdim];
      for (int i = 0; i < sdim; i++) {
        kdirE[i] = new EquEdit(equDlg, "kdir_edit" + (i + 1), "kdir", new int[] { i });
      }
      String[] euniqueLabel = Em_Util.addEditRow(incRow2++, this, equDlg, "kdir", "#<html><b>k</b>",
          kdirE, appl.getCoeffDescr(sdim - 1, "kdir")).toArray();
      e0InList2.addAll(euniqueLabel);
      h0InList2.addAll(euniqueLabel);
      a0InList2.addAll(euniqueLabel);
    } // if !isSc

    // Point or cylinderical source axis    
    FlStringList axisList = new FlStringList();
    FlStringList dirList = new FlStringList();
    if (!isTime) {
      EquEdit[] srcPoint = new EquEdit[sdim];
      for (int i = 0; i < sdim; i++) {
        srcPoint[i] = new EquEdit(equDlg, "srcpnt_edit" + (i + 1), "srcpnt",
            new int[] { i });
      }
      dirList = Em_Util.addEditRow(incRow2++, this, equDlg, "srcpnt", "#<html><b>r</b><sub>0",
          srcPoint, appl.getCoeffDescr(sdim - 1, "srcpnt"));

      EquEdit[] srcAxis = new EquEdit[sdim];
      for (int i = 0; i < sdim; i++) {
        srcAxis[i] = new EquEdit(equDlg, "srcaxis_edit" + (i + 1), "srcaxis",
            new int[] { i });
      }
      axisList = Em_Util.addEditRow(incRow2++, this, equDlg, "srcaxis", "#<html><b>r</b><sub>axis",
          srcAxis, appl.getCoeffDescr(sdim - 1, "srcaxis"));
      // axisList also takes the point tags, so cyl shows r0 and the axis while sphere shows r0
      // only.
      axisList.addAll(dirList.toArray());
    } // if !isTime

    // Show and enable the controls for the selected types
    tList.setShowControls("Js", jsList.toArray());
    tList.setShowControls("H", h02EList.toArray());
    tList.setShowControls("E", e02EList.toArray());
    tList.setShowControls("SC", inExciteList.toArray());
    tList.setShowControls("periodic", perList.toArray());
    inlist.setShowControls("E", e0InList2.toArray());
    inlist.setShowControls("H", h0InList2.toArray());
    incflist.setShowControls("cyl", axisList.toArray());
    incflist.setShowControls("sphere", dirList.toArray());
    pertList.setShowControls("floque", kPerList.toArray());
    tList.setEnableControls("cport", new String[] { "port_tab" });
    tList.setEnableControls("lport", new String[] { "port_tab", "zref_edit" });
    tList.setShowControls("cport",
        FlStringUtil.merge(rPortEnable.toArray(), cpPortShow.toArray()));
    tList.setShowControls("lport",
        FlStringUtil.merge(rPortEnable.toArray(), loPortShow.toArray()));
    tList.setShowControls("port",
        FlStringUtil.merge(rPortEnable.toArray(), sePortShow.toArray()));
    if (!isSc) {
      // svCk2 is assigned only when isSc is false, which this guard matches.
      svCk2.setShowControls(FlStringUtil.merge(field1Col.toArray(), voltagePortIn.toArray()));
    } // if !isSc
    if (isTime) {
      inlist.setShowControls("A", a0InList2.toArray());
      tList.setShowControls("A", a0EList.toArray());
    } else {
      tList.setEnableControls("port", new String[] { "port_tab" });
      inlist.setShowControls("I", isEtimedomain ? e0InList2.toArray() : h0InList2.toArray());
      tList.setEnableControls("H", h02EList.toArray());
      tList.setEnableControls("E", e02EList.toArray());
      inlist.setEnableControls("E", e0InList2.toArray());
      inlist.setEnableControls("H", h0InList2.toArray());
      tList.setShowControls("M", mbList.toArray());
      mbSourceList.setShowControls("E", e0InList.toArray());
      mbSourceList.setEnableControls("E", e0InList.toArray());
      mbSourceList.setShowControls("H", h0InList.toArray());
      mbSourceList.setEnableControls("H", h0InList.toArray());
      if (!isSc) {
        // svCk is assigned only when both isSc and isTime are false, which the enclosing branches
        // ensure.
        svCk.setShowControls(FlStringUtil.merge(field1Col.toArray(), powerPortIn.toArray()));
        equDlg.setEnableControls(new int[] { 2, 50 }, new String[] { "inport_check" });
      } // if !isSc
      if (isEtimedomain) {
        // With the E field, IM enables Es plus the impedance tab, while sIM shows eta together
        // with Es; otherwise IM enables only the impedance tab and sIM shows only eta.
        tList.setEnableControls("IM",
            FlStringUtil.merge(esList.toArray(), new String[] { "impedance_tab" }));
        tList.setShowControls("IM", esList.toArray());
        tList.setShowControls("sIM", FlStringUtil.merge(etaList.toArray(), esList.toArray()));
        tList.setEnableControls("sIM", esList.toArray());
      } else {
        tList.setEnableControls("IM", new String[] { "impedance_tab" });
        tList.setShowControls("sIM", etaList.toArray());
      }
    } // if isTime
  }
}
