/*
 * Builds a point tab in which two radio buttons, both bound to the type coefficient, select Q or
 * V. Each button enables only its own edit field.
 */
package com.mivalio.api;

import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.EquRadio;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.server.ApplMode;

/** Point tab of electrostatics: a point charge or a potential. */
public class ElectrostaticsPntTab extends EquTab {

  public ElectrostaticsPntTab(EquDlg dlg, ApplMode mode) {
    super(dlg, "coefficients_tab", "Coefficients", "Point_sources_and_constraints");
    addHeaders(0, new String[] {null, "Quantity", null, "Value/Expression", "Description"});
    EquRadio q = new EquRadio(dlg, "Qradio", "type", "Q", "");
    EquRadio v = new EquRadio(dlg, "Vradio", "type", "V", "");
    q.setEnableControls(new String[] {"Q0_edit"});
    v.setEnableControls(new String[] {"V0_edit"});
    // Both descriptions are read at entity dimension 0, the point level.
    addRow(1, q, "#<html>Q<sub>0", new EquEdit(dlg, "Q0_edit", "Q0"), mode.getCoeffDescr(0, "Q0"));
    addRow(2, v, "#<html>V<sub>0", new EquEdit(dlg, "V0_edit", "V0"), mode.getCoeffDescr(0, "V0"));
  }
}
