/*
 * Builds the boundary tab of conductive media DC. The condition list comes first, then one edit
 * row per boundary quantity, and last the mapping from each condition value to the edits it
 * enables. The edit tags are fixed strings, so the same enable lists work for planar and shell
 * modes even though the coefficient names differ.
 */
package com.mivalio.api;

import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.EquListbox;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.client.UpdateDomainDiffValues;
import com.mivalio.api.server.ApplMode;

/**
 * Boundary tab of conductive media DC (of shells also): the boundary condition list enables the
 * quantities of the condition chosen (and the port settings of the port tab).
 */
public class ConductiveMediaDCBndTab extends EquTab {

  public ConductiveMediaDCBndTab(EquDlg dlg, ApplMode mode) {
    super(dlg, "coefficients_tab", "Conditions", "Boundary_sources_and_constraints");
    // Boundaries lie one dimension below the mode's largest space dimension, so bnd selects the
    // boundary coefficient descriptions; a 3D mode gives 2.
    int bnd = mode.getSDimMax() - 1;
    // A shell mode has its largest dimension below the number of space dimensions, for example
    // surfaces in 3D. Its boundaries are edges, so conductivity and thickness take the edge
    // coefficient names.
    boolean shell = mode.getSDimMax() < mode.getNSDims();
    String[][] types = mode.getValidBoundaryTypes("type");
    EquListbox list = new EquListbox(dlg, "type_list_boundary", "type", 0, 0, types[0], types[1],
        new UpdateDomainDiffValues(dlg, mode, bnd));
    int row = 0;
    addRow(row++, null, "Boundary_condition:", list, null);
    // Leaves one row empty between the condition list and the quantity headers.
    row++;
    addHeaders(row++, new String[] {null, "Quantity", null, "Value/Expression", "Description"});
    EquEdit[] j0 = ElectrostaticsEquTab.vector(dlg, "J0", mode.getNSDims());
    addRow(row++, "#<html><b>J</b><sub>0", j0, mode.getCoeffDescr(bnd, "J0"));
    addRow(row++, "#<html>J<sub>n", new EquEdit(dlg, "Jn_edit", "Jn"), mode.getCoeffDescr(bnd, "Jn"));
    // Only the bound coefficient changes with shell; the tags sigmabnd_edit and dbnd_edit stay the
    // same, so the enable lists below need no shell case.
    String sigma = shell ? "sigmaedg" : "sigmabnd";
    String d = shell ? "dedg" : "d";
    addRow(row++, "#\u03c3", new EquEdit(dlg, "sigmabnd_edit", sigma), mode.getCoeffDescr(bnd, sigma));
    addRow(row++, "#d", new EquEdit(dlg, "dbnd_edit", d), mode.getCoeffDescr(bnd, d));
    addRow(row++, "#<html>V<sub>ref", new EquEdit(dlg, "Vref_edit", "Vref"), mode.getCoeffDescr(bnd, "Vref"));
    addRow(row++, "#<html>V<sub>0", new EquEdit(dlg, "V0_edit", "V0"), mode.getCoeffDescr(bnd, "V0"));
    addRow(row++, "#<html>I<sub>0", new EquEdit(dlg, "I0_edit", "I0"), mode.getCoeffDescr(bnd, "I0"));
    addRow(row++, "#Index", new EquEdit(dlg, "index_edit", "index"), mode.getCoeffDescr(bnd, "index"));
    String[] j0Tags = new String[j0.length];
    for (int k = 0; k < j0.length; k++)
      j0Tags[k] = j0[k].getTag();
    // Each condition value enables only the edits it reads; J enables every component of J0, one
    // edit per space dimension.
    list.setEnableControls("J", j0Tags);
    list.setEnableControls("nJ", new String[] {"Jn_edit"});
    list.setEnableControls("ss", new String[] {"sigmabnd_edit", "dbnd_edit", "Vref_edit"});
    list.setEnableControls("cr", new String[] {"sigmabnd_edit", "dbnd_edit"});
    list.setEnableControls("sh", new String[] {"sigmabnd_edit", "dbnd_edit"});
    list.setEnableControls("V", new String[] {"V0_edit"});
    list.setEnableControls("fp", new String[] {"I0_edit", "index_edit"});
    // Port boundaries enable the controls of the port tab through the tags that tab exports.
    list.setEnableControls("port", QuasiStaticsPortTab.TAGS);
  }
}
