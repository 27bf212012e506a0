/*
 * Builds a single-row edge tab: a header and one edit for the line charge Ql, with its description
 * read at entity dimension 1.
 */
package com.mivalio.api;

import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.server.ApplMode;

/** Edge tab of electrostatics (3D): line charges. */
public class ElectrostaticsEdgTab extends EquTab {

  public ElectrostaticsEdgTab(EquDlg dlg, ApplMode mode) {
    super(dlg, "coefficients_tab", "Coefficients", "Line_sources");
    addHeaders(0, new String[] {null, "Quantity", null, "Value/Expression", "Description"});
    addRow(1, "#<html>Q<sub>l", new EquEdit(dlg, "Ql_edit", "Ql"), mode.getCoeffDescr(1, "Ql"));
  }
}
