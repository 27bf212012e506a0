/*
 * Builds a boundary tab of radio buttons, each setting the "type" coefficient to one fixed value
 * and stacked on rows by a running counter: three always, and a fourth only on axisymmetric
 * geometry.
 */
package com.mivalio.aco;

import com.mivalio.api.client.EquControl;
import com.mivalio.api.client.EquDiffValuesRadio;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.server.ApplMode;

public class AcousticsEigenBndTab extends EquTab
{
    public AcousticsEigenBndTab(EquDlg dlg, ApplMode ap)
  {
    super(dlg, "coefficients_tab", "Conditions", "Boundary_conditions");
    
    boolean axisymmetric = ap.getSDim().isAxisymmetric();
    
    int row = 0;

    String[][] types = ap.getValidBoundaryTypes("type");
    String[][] borderTypes = ap.getValidBorderTypes("type");
    // Each radio takes entry k of both rows of a type table, so types needs two columns (three
    // when axisymmetric) and borderTypes one, or indexing throws.
    addRow(row++, new EquDiffValuesRadio(dlg, "type_radio_sh", "type", types[0][0], types[1][0], 
                                         ap, ap.getNSDims() - 1), null, (EquControl) null, null);
    addRow(row++, new EquDiffValuesRadio(dlg, "type_radio_ss", "type", types[0][1], types[1][1], 
                                         ap, ap.getNSDims() - 1), null, (EquControl) null, null);
    addRow(row++, new EquDiffValuesRadio(dlg, "type_radio_cont", "type", borderTypes[0][0], borderTypes[1][0], 
                                         ap, ap.getNSDims() - 1), null, (EquControl) null, null);
    if (axisymmetric) { 
      addRow(row++, new EquDiffValuesRadio(dlg, "type_radio_ax", "type", types[0][2], types[1][2], 
                                           ap, ap.getNSDims() - 1), null, (EquControl) null, null);
    }
  }
}
