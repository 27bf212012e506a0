/*
 * Builds the boundary dialog tab. A type list is filled from the mode's valid boundary types,
 * followed by edit rows for the surface charge, a displacement vector with one edit per space
 * dimension, the potential, the charge and the index. Each list value is then linked to the
 * controls it enables, so choosing a condition enables only the fields it uses.
 */
package com.mivalio.api;

import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.EquListbox;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.client.UpdateDomainDiffValues;
import com.mivalio.api.server.ApplMode;

/**
 * Boundary tab of electrostatics: the boundary condition list enables the quantities of the
 * condition chosen (and the port settings of the port tab).
 */
public class ElectrostaticsBndTab extends EquTab {

  public ElectrostaticsBndTab(EquDlg dlg, ApplMode mode) {
    super(dlg, "coefficients_tab", "Conditions", "Boundary_sources_and_constraints");
    int sd = mode.getSDimMax();
    String[][] types = mode.getValidBoundaryTypes("type");
    // Row 0 of types holds the values and row 1 the labels; the change listener is given the
    // boundary level sd - 1.
    EquListbox list = new EquListbox(dlg, "type_list_boundary", "type", 0, 0, types[0], types[1],
        new UpdateDomainDiffValues(dlg, mode, sd - 1));
    int row = 0;
    addRow(row++, null, "Boundary_condition:", list, null);
    // Skipping a row leaves an empty line between the condition list and the header.
    row++;
    addHeaders(row++, new String[] {null, "Quantity", null, "Value/Expression", "Description"});
    addRow(row++, "#<html>\u03c1<sub>s", new EquEdit(dlg, "rhos_edit", "rhos"), mode.getCoeffDescr(sd - 1, "rhos"));
    EquEdit[] d0 = ElectrostaticsEquTab.vector(dlg, "D0", sd);
    addRow(row++, "#<html><b>D</b><sub>0", d0, mode.getCoeffDescr(sd - 1, "D0"));
    addRow(row++, "#<html>V<sub>0", new EquEdit(dlg, "V0_edit", "V0"), mode.getCoeffDescr(sd - 1, "V0"));
    addRow(row++, "#<html>Q<sub>0", new EquEdit(dlg, "Q0_edit", "Q0"), mode.getCoeffDescr(sd - 1, "Q0"));
    addRow(row++, "#Index", new EquEdit(dlg, "index_edit", "index"), mode.getCoeffDescr(sd - 1, "index"));
    // The D0 component tags are collected so that type D enables all of them, for example three
    // edits in 3D.
    String[] d0Tags = new String[sd];
    for (int k = 0; k < sd; k++)
      d0Tags[k] = d0[k].getTag();
    list.setEnableControls("r", new String[] {"rhos_edit"});
    list.setEnableControls("D", d0Tags);
    list.setEnableControls("V", new String[] {"V0_edit"});
    list.setEnableControls("fp", new String[] {"Q0_edit", "index_edit"});
    // Choosing port enables the controls listed in QuasiStaticsPortTab.TAGS, which belong to the
    // port tab.
    list.setEnableControls("port", QuasiStaticsPortTab.TAGS);
  }
}
