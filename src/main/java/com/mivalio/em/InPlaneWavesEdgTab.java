/*
 * Builds a coefficients tab with a header row and one edit row for the current, bound to I0 when
 * the mode is E-field or time-based and to Im0 otherwise.
 */
package com.mivalio.em;

import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.server.ApplMode;

public class InPlaneWavesEdgTab extends EquTab
{
  public InPlaneWavesEdgTab(EquDlg dlg, ApplMode mode)
  {
    super(dlg, "coefficients_tab", "Coefficients", "Current");

    int row = 0;
    addHeaders(row++, new String[] { null, "Quantity", null, "Value/Expression", "Description" });

    // Both casts assume the mode is an InPlaneWaves instance.
    if ((((InPlaneWaves)mode).isEfield()) || (((InPlaneWaves)mode).isTime()))
    {
      addRow(row++, null, "#<html>I<sub>0", new EquEdit(dlg, "I0_edit", "I0"), mode.getCoeffDescr(0, "I0"));
    }
    else
      addRow(row++, null, "#<html>I<sub>m0", new EquEdit(dlg, "Im0_edit", "Im0"), mode.getCoeffDescr(0, "Im0"));
  }
}
