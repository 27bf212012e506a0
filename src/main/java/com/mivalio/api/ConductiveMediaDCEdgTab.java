/*
 * Builds the edge tab of 3D conductive media DC: a header row and one row for the line current
 * source Qjl.
 */
package com.mivalio.api;

import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.server.ApplMode;

/** Edge tab of conductive media DC (3D): line current sources. */
public class ConductiveMediaDCEdgTab extends EquTab {

  public ConductiveMediaDCEdgTab(EquDlg dlg, ApplMode mode) {
    super(dlg, "coefficients_tab", "Coefficients", "Line_sources");
    addHeaders(0, new String[] {null, "Quantity", null, "Value/Expression", "Description"});
    // The description is taken at dimension 1, the edges.
    addRow(1, "#<html>Q<sub>jl", new EquEdit(dlg, "Qjl_edit", "Qjl"), mode.getCoeffDescr(1, "Qjl"));
  }
}
