/*
 * Builds the "Source" tab of an equation dialog for one mode and index: a source-type list, then
 * edit rows whose set depends on whether the analysis property is "wave". Each row gets a unit
 * label: the pnt variant when the maximum space dimension is 3 and index is 0, the edg variant
 * otherwise. In axisymmetric geometry with expected units shown, the other variant goes into the
 * same row, and two radios sharing "pntaxitype" pick which labels are visible. Last, the type list
 * enables only the edit fields of the selected type.
 */
package com.mivalio.aco;

import com.mivalio.api.client.EquControl;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.EquListbox;
import com.mivalio.api.client.EquRadio;
import com.mivalio.api.client.EquString;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.client.EquUnit;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Fem;
import com.mivalio.util.CoreUtil;

public class AcousticsPntTab extends EquTab {

  /**
   * All layout happens here; row is the next free grid row, starting at 1 because the header takes
   * row 0, and is advanced after each addRow.
   */
  public AcousticsPntTab(EquDlg dlg, ApplMode mode, int index) {
    super(dlg, "pnt_tab", "Source", "Source");
    int row = 0;
    this.addHeaders(row++, new String[]{null, "Quantity", null, "Value/Expression", "Description"});
    // isWave picks the S/A/f0/tp rows instead of the iS/dist/I/P rows; equals is called on the
    // returned property, so it must be non-null.
    boolean isWave = mode.getAnalysisProp().equals("wave");
    String outOfPlane = mode.getSDim().getOutOfPlane();
    Fem fem = CoreUtil.getCurrFem();
    int pRow = 0;
    int extraRow = 0;
    String pntValue = "pnt";
    String edgValue = "edg";
    // Both radios write "pntaxitype", as "pnt" or "edg". They are built in every case but only
    // placed in the grid in axisymmetric geometry.
    EquRadio pntRadio = new EquRadio(dlg, "axipnt", "pntaxitype", pntValue, "Point_at_r#" + mode.getSDim().sDimCompute()[0]);
    EquRadio edgRadio = new EquRadio(dlg, "axiedg", "pntaxitype", edgValue, "Edge_in_direction#" + outOfPlane);
    if (mode.getSDim().isAxisymmetric()) {
      this.addRow(row++, null, pntRadio, null, (EquControl)null, null);
      this.addRow(row++, null, edgRadio, null, (EquControl)null, null);
    }
    // The S labels use the "S" assignment in wave mode and "iS" otherwise. Each pnt/edg pair
    // differs only in the first entry of its array, one higher for pnt. Each label is bound to the
    // edit field named in its fourth argument.
    EquUnit edgSUnit = new EquUnit(dlg, "edgS_unit", "#<html>" + fem.getUnit(new int[]{2, 0, -1, 0, 0, 0, 0, 0}, isWave ? mode.getAssign("S") : mode.getAssign("iS")), "S_edit", new int[]{2, 0, -1, 0, 0, 0, 0, 0});
    EquUnit pntSUnit = new EquUnit(dlg, "pntS_unit", "#<html>" + fem.getUnit(new int[]{3, 0, -1, 0, 0, 0, 0, 0}, isWave ? mode.getAssign("S") : mode.getAssign("iS")), "S_edit", new int[]{3, 0, -1, 0, 0, 0, 0, 0});
    EquUnit edgAUnit = new EquUnit(dlg, "edgA_unit", "#<html>" + fem.getUnit(new int[]{2, 0, -1, 0, 0, 0, 0, 0}, mode.getAssign("A")), "A_edit", new int[]{2, 0, -1, 0, 0, 0, 0, 0});
    EquUnit pntAUnit = new EquUnit(dlg, "pntA_unit", "#<html>" + fem.getUnit(new int[]{3, 0, -1, 0, 0, 0, 0, 0}, mode.getAssign("A")), "A_edit", new int[]{3, 0, -1, 0, 0, 0, 0, 0});
    EquUnit edgPUnit = new EquUnit(dlg, "edgP_unit", "#<html>" + fem.getUnit(new int[]{1, 1, -3, 0, 0, 0, 0, 0}, mode.getAssign("p")), "P_edit", new int[]{1, 1, -3, 0, 0, 0, 0, 0});
    EquUnit pntPUnit = new EquUnit(dlg, "pntP_unit", "#<html>" + fem.getUnit(new int[]{2, 1, -3, 0, 0, 0, 0, 0}, mode.getAssign("p")), "P_edit", new int[]{2, 1, -3, 0, 0, 0, 0, 0});
    // The first and second arrays from getValidValues go to the list box in that order.
    String[][] validValues = mode.getValidValues(index, "pnttype");
    EquListbox typeList = new EquListbox(dlg, "type_list", "pnttype", validValues[0], validValues[1]);
    this.addRow(row++, null, null, new EquString(dlg, "Type_of_source"), typeList, null);
    // row of the S/iS entry, reused for the alternative unit display below
    int sRow;
    if (!isWave) {
      sRow = row;
      // Example: with getSDimMax() == 3 and index 0 the iS row shows pntSUnit; with index 1, or a
      // maximum dimension of 2, it shows edgSUnit.
      if (mode.getSDimMax() == 3 && index == 0) {
        this.addRow(row++, null, null, new EquString(dlg, "#iS"), new EquControl[]{new EquEdit(dlg, "S_edit", "iS")}, pntSUnit, new EquString(dlg, mode.getCoeffDescr(index, "iS")));
      } else {
        this.addRow(row++, null, null, new EquString(dlg, "#iS"), new EquControl[]{new EquEdit(dlg, "S_edit", "iS")}, edgSUnit, new EquString(dlg, mode.getCoeffDescr(index, "iS")));
      }
      this.addRow(row++, null, null, new EquString(dlg, "#dist"), new EquEdit(dlg, "dist_edit", "distance"), new EquString(dlg, mode.getCoeffDescr(index, "distance")));
      this.addRow(row++, null, null, new EquString(dlg, "#I"), new EquEdit(dlg, "I_edit", "I"), new EquString(dlg, mode.getCoeffDescr(index, "I")));
      // pRow keeps the P row so the axisymmetric branch below can add pntPUnit beside it.
      pRow = row;
      if (mode.getSDimMax() == 3 && index == 0) {
        this.addRow(row++, null, null, new EquString(dlg, "#P"), new EquControl[]{new EquEdit(dlg, "P_edit", "P")}, pntPUnit, new EquString(dlg, mode.getCoeffDescr(index, "P")));
      } else {
        this.addRow(row++, null, null, new EquString(dlg, "#P"), new EquControl[]{new EquEdit(dlg, "P_edit", "P")}, edgPUnit, new EquString(dlg, mode.getCoeffDescr(index, "P")));
      }
    } else {
      sRow = row;
      if (mode.getSDimMax() == 3 && index == 0) {
        this.addRow(row++, null, null, new EquString(dlg, "#S"), new EquControl[]{new EquEdit(dlg, "S_edit", "S")}, pntSUnit, new EquString(dlg, mode.getCoeffDescr(index, "S")));
        this.addRow(row++, null, null, new EquString(dlg, "#A"), new EquControl[]{new EquEdit(dlg, "A_edit", "A")}, pntAUnit, new EquString(dlg, mode.getCoeffDescr(index, "A")));
      } else {
        this.addRow(row++, null, null, new EquString(dlg, "#S"), new EquControl[]{new EquEdit(dlg, "S_edit", "S")}, edgSUnit, new EquString(dlg, mode.getCoeffDescr(index, "S")));
        this.addRow(row++, null, null, new EquString(dlg, "#A"), new EquControl[]{new EquEdit(dlg, "A_edit", "A")}, edgAUnit, new EquString(dlg, mode.getCoeffDescr(index, "A")));
      }
      this.addRow(row++, null, null, new EquString(dlg, "#<html>f<sub>0</sub>"), new EquControl[]{new EquEdit(dlg, "f0_edit", "f0")}, new EquString(dlg, mode.getCoeffDescr(index, "f0")));
      this.addRow(row++, null, null, new EquString(dlg, "#<html>t<sub>p</sub>"), new EquControl[]{new EquEdit(dlg, "tp_edit", "tp")}, new EquString(dlg, mode.getCoeffDescr(index, "tp")));
    }
    // Reuses rows already filled: the pnt label is added at the saved row with an empty
    // description, and each radio then lists which unit labels it shows.
    if (mode.getSDim().isAxisymmetric() && CoreUtil.getShowExpectedUnits(fem)) {
      this.addRow(sRow, null, null, null, null, pntSUnit, new EquString(dlg, ""));
      if (!isWave) {
        this.addRow(pRow, null, null, null, null, pntPUnit, new EquString(dlg, ""));
        pntRadio.setShowControls(new String[]{"pntS_unit", "pntP_unit"});
        edgRadio.setShowControls(new String[]{"edgS_unit", "edgP_unit"});
      } else {
        // In wave mode the A row directly follows the S row, so sRow + 1 addresses it; putting
        // another row between them would misplace pntAUnit.
        ++sRow;
        this.addRow(sRow, null, null, null, null, pntAUnit, new EquString(dlg, ""));
        pntRadio.setShowControls(new String[]{"pntS_unit", "pntA_unit"});
        edgRadio.setShowControls(new String[]{"edgS_unit", "edgA_unit"});
      }
    }
    // Keys must match the type-list values. Example: selecting "I" enables both dist_edit and
    // I_edit, while "P" enables only P_edit.
    if (!isWave) {
      typeList.setEnableControls("S", new String[]{"S_edit"});
      typeList.setEnableControls("I", new String[]{"dist_edit", "I_edit"});
      typeList.setEnableControls("P", new String[]{"P_edit"});
    } else {
      // Wave mode has no "I" or "P" keys; "G" enables the A, f0 and tp fields together.
      typeList.setEnableControls("S", new String[]{"S_edit"});
      typeList.setEnableControls("G", new String[]{"A_edit", "f0_edit", "tp_edit"});
    }
  }
}
