/*
 * Builds the coefficient tab of the potential flow equation dialog: a header row, then editable
 * rows for gamma (γ) and Psi (Ψ).
 */
package com.mivalio.aco;

import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.LibEquTab;
import com.mivalio.api.server.ApplMode;

public class PotentialFlowEquTab extends LibEquTab {
  public PotentialFlowEquTab(EquDlg dlg, ApplMode applMode) {
    super(dlg, "coefficient_tab", "Coefficients", "Coefficients", "material");
    // sec is the row index, and each call takes the next one.
    int sec = 0;
    addHeaders(sec++, new String[]{"Quantity", null, null, "Value/Expression", "Description"});
    addRow(sec++, "#<html>\u03b3", 
                          new EquEdit(dlg, "gamma_edit", "gamma"), "Specific_heat_ratio");
    addRow(sec++, "#<html>\u03a8", new EquEdit(dlg, "psi_edit", "Psi"), "Force_potential");
  }
}
