/*
 * Builds the edge-conditions tab: up to three radio buttons bound to one type property, each
 * taking its value and label by position from the valid values at level 1, plus a current edit
 * row. The first two radios need isContinuous, and the third needs both flags and enables the
 * I0_edit field. The header and edit row need only isFlyable.
 */
package com.mivalio.em;

import com.mivalio.api.client.EquControl;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.EquRadio;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.server.ApplMode;

/**
 *  The tab for edge boundary conditions
 * 
 */
public class ElectromagneticWavesEdgTab extends EquTab {

  public ElectromagneticWavesEdgTab(EquDlg equDlg, ApplMode appl, boolean isFlyable,
      boolean isContinuous) {
    super(equDlg, "coefficients_tab", "Coefficients", "Edge_conditions");
   
    int row = 0;

    // Radios read indexes 0, 1 and 2 of both types[0] and types[1], so three entries are needed
    // when both flags hold.
    String[][] types = appl.getValidValues(1, "type");
    if (isContinuous) {
      addRow(row++, new EquRadio(equDlg, "type_radio_cont", "type", types[0][0],
          types[1][0]), null, (EquControl) null, null);
      addRow(row++, new EquRadio(equDlg, "type_radio_E0", "type", types[0][1],
          types[1][1]), null, (EquControl) null, null);
    } // if isContinuous

    if (isFlyable && isContinuous) {
      EquRadio rad = new EquRadio(equDlg, "type_radio_I", "type", types[0][2],
          types[1][2]);
      addRow(row++, rad, null, (EquControl) null, null);
      rad.setEnableControls(new String[] { "I0_edit" });
    } // if isFlyable && isContinuous

    if (isFlyable) {
      // Header row has no Unit column, only five entries.
      addHeaders(row++,
          new String[] { null, "Quantity", null, "Value/Expression", "Description" });
      // The edit keeps the tag I0_edit in both cases, so the radio's enable mapping works either
      // way; only the bound property changes, Im0 or I0.
      if (((ElectromagneticWaves) appl).isHfield()) {
        addRow(row++, null, "#<html>I<sub>m0", new EquEdit(equDlg, "I0_edit", "Im0"),
            appl.getCoeffDescr(1, "Im0"));
      } else {
        addRow(row++, null, "#<html>I<sub>0", new EquEdit(equDlg, "I0_edit", "I0"),
            appl.getCoeffDescr(1, "I0"));
      }
    } // if isFlyable
  }
}
