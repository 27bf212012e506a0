package com.mivalio.sme;

import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.EquListbox;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.server.ApplMode;

/**
 * The damping tab of a structural mode's domain settings: the damping model (coefficient
 * dampingtype) with its parameters, the Rayleigh mass and stiffness factors alphadM and betadK or
 * the loss factor eta; each shows while its model is chosen.
 */
public class DampingModelsTab extends EquTab {

  public DampingModelsTab(EquDlg dlg, ApplMode mode, int edim) {
    super(dlg, "damping_tab", "Damping", "Damping_settings");
    String[][] types = mode.getValidValues(edim, "dampingtype");
    EquListbox list = new EquListbox(dlg, "dampingtype_list", "dampingtype", types[0], types[1]);
    int row = 0;
    addRow(row++, "Damping_model", list, null);
    addHeaders(row++, new String[] {"Quantity", null, null, "Value/Expression", "Description"});
    addRow(row++, "#<html>\u03b1<sub>dM</sub>", new EquEdit(dlg, "alphadM_edit", "alphadM"),
           mode.getCoeffDescr(edim, "alphadM"));
    addRow(row++, "#<html>\u03b2<sub>dK</sub>", new EquEdit(dlg, "betadK_edit", "betadK"),
           mode.getCoeffDescr(edim, "betadK"));
    addRow(row++, "#<html>\u03b7", new EquEdit(dlg, "eta_edit", "eta"), mode.getCoeffDescr(edim, "eta"));
    list.setShowControls("Rayleigh", new String[] {"alphadM_edit", "betadK_edit"});
    list.setShowControls("lossfactor", new String[] {"eta_edit"});
  }
}
