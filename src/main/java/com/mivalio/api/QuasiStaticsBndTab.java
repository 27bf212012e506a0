/*
 * Builds the boundary-conditions tab of the quasi-statics mode. It has two list boxes, one for the
 * "type" coefficient and one for "magtype", each filled from the mode's valid boundary types.
 * Below them come edit rows for V0, Jn and the vector fields A0 and H0 at the boundary dimension.
 * Enable rules, kept by the dialog by tag, tie each list value to the controls it unlocks. That
 * lets the "port" value also govern controls that live on the port tab.
 */
package com.mivalio.api;

import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.EquListbox;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.client.UpdateDomainDiffValues;
import com.mivalio.api.server.ApplMode;

/**
 * Boundary tab of the quasi-statics mode: the electric condition list enables the quantities of
 * the condition chosen (and the settings of the port tab), the magnetic one those of its own.
 */
public class QuasiStaticsBndTab extends EquTab {

  public QuasiStaticsBndTab(EquDlg dlg, ApplMode mode) {
    super(dlg, "coefficients_tab", "Conditions", "Boundary_sources_and_constraints");
    // Boundaries lie one dimension below the space dimension, so every description and update
    // below uses sd - 1.
    int sd = mode.getSDimMax();
    String[][] types = mode.getValidBoundaryTypes("type");
    String[][] magtypes = mode.getValidBoundaryTypes("magtype");
    // The two rows returned by getValidBoundaryTypes feed the list as its two string arrays.
    EquListbox list = new EquListbox(dlg, "type_list_boundary", "type", 0, 0, types[0], types[1],
        new UpdateDomainDiffValues(dlg, mode, sd - 1));
    EquListbox maglist = new EquListbox(dlg, "magtype_list_boundary", "magtype", 0, 0, magtypes[0], magtypes[1],
        new UpdateDomainDiffValues(dlg, mode, sd - 1));
    // A running row counter lays out the rows, so the order of the addRow calls is the on-screen
    // order.
    int row = 0;
    addRow(row++, null, "Boundary_condition:", list, null);
    addRow(row++, null, "Magnetic_boundary_condition:", maglist, null);
    addHeaders(row++, new String[] {null, "Quantity", null, "Value/Expression", "Description"});
    addRow(row++, "#<html>V<sub>0", new EquEdit(dlg, "V0_edit", "V0"), mode.getCoeffDescr(sd - 1, "V0"));
    addRow(row++, "#<html>J<sub>n", new EquEdit(dlg, "Jn_edit", "Jn"), mode.getCoeffDescr(sd - 1, "Jn"));
    EquEdit[] a0 = ElectrostaticsEquTab.vector(dlg, "A0", sd);
    EquEdit[] h0 = ElectrostaticsEquTab.vector(dlg, "H0", sd);
    addRow(row++, "#<html><b>A</b><sub>0", a0, mode.getCoeffDescr(sd - 1, "A0"));
    addRow(row++, "#<html><b>H</b><sub>0", h0, mode.getCoeffDescr(sd - 1, "H0"));
    // Collects one tag per vector component so the magnetic list can enable a whole vector at
    // once; with sd = 3, each array holds three tags.
    String[] a0Tags = new String[sd];
    String[] h0Tags = new String[sd];
    for (int k = 0; k < sd; k++) {
      a0Tags[k] = a0[k].getTag();
      h0Tags[k] = h0[k].getTag();
    }
    list.setEnableControls("V", new String[] {"V0_edit"});
    list.setEnableControls("nJ", new String[] {"Jn_edit"});
    // The five port-tab tags are enabled only while "port" is chosen; this works across tabs
    // because rules match by tag.
    list.setEnableControls("port", QuasiStaticsPortTab.TAGS);
    maglist.setEnableControls("A", a0Tags);
    maglist.setEnableControls("H", h0Tags);
  }
}
