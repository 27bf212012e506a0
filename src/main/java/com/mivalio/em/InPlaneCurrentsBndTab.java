/*
 * Builds the boundary conditions tab of the in-plane currents equation dialog: a boundary-type
 * list, then edit rows for the vector E0, one field per space dimension, and for the out-of-plane
 * H0. Choosing a boundary type in the list enables only the controls tied to that type, and the
 * impedance type enables the impedance tab only in the harmonic formulation.
 */
package com.mivalio.em;

import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.EquListbox;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.client.UpdateDomainDiffValues;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.SDim;

public class InPlaneCurrentsBndTab extends EquTab
{
  public InPlaneCurrentsBndTab(EquDlg dlg, ApplMode am)
  {
    super(dlg, "coefficients_tab", "Conditions", "Boundary_sources_and_constraints");
    String eqf = ((InPlaneCurrents)am).getEquationFormulation();
    // Edit ids use the out-of-plane name of the current space dimension, but coefficient names use
    // the name of the default space dimension.
    String drv_in_g = am.getSDim().defaultSDim().getOutOfPlane();
    String drv_in_c = am.getSDim().getOutOfPlane();
    String phi = SDim.getPhi(drv_in_c);
    int sd = am.getSDimMax();
    String[] id_e = new String[sd];

    String[][] lv = am.getValidBoundaryTypes("type");
    EquListbox type = new EquListbox(dlg, "type_list_boundary", "type", 0, 0, lv[0], lv[1], new UpdateDomainDiffValues(dlg, am, sd - 1));
    int nrow = 0;
    addRow(nrow++, null, "Boundary_condition:", type, null);
    // Leaves row 1 empty between the boundary-type list and the headers.
    nrow++;

    String[] headers = { null, "Quantity", null, "Value/Expression", "Description" };

    addHeaders(nrow++, headers);

    EquEdit[] lE = new EquEdit[sd];
    for (int i = 0; i < sd; i++) {
      lE[i] = new EquEdit(dlg, "E0_edit" + (i + 1), "E0", new int[] { i });
    }
    addRow(nrow++, null, "#<html><b>E</b><sub>0", lE, am.getCoeffDescr(sd - 1, "E0"));
    addRow(nrow++, null, "#<html>H<sub>0" + phi, new EquEdit(dlg, "H" + drv_in_c + "_edit", "H0" + drv_in_g), am.getCoeffDescr(sd - 1, "H0" + drv_in_g));

    for (int i = 0; i < sd; i++) {
      id_e[i] = ("E0_edit" + (i + 1));
    }
    // The E, Ev and Etot boundary types all enable the same E0 edits.
    type.setEnableControls("E", id_e);
    type.setEnableControls("Ev", id_e);
    type.setEnableControls("Etot", id_e);
    type.setEnableControls("H", new String[] { "H" + drv_in_c + "_edit" });
    // Only the harmonic formulation creates the impedance tab, so the IM type links to it only
    // there.
    if (eqf.equals("H"))
    {
      type.setEnableControls("IM", new String[] { "impedance_tab" });
    }
  }
}
