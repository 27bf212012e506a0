/*
 * Builds the eigenvalue boundary tab as a column of radio buttons, all bound to the type property.
 * The radios tagged pec and pmc take the first two boundary types, cont takes the first border
 * type, and neu and ax are optional. index walks through the boundary types in that order, so each
 * optional radio takes the next unused entry.
 */
package com.mivalio.em;

import com.mivalio.api.client.EquControl;
import com.mivalio.api.client.EquDiffValuesRadio;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.server.ApplMode;

/**
 *  The tab for boundary conditions of the eigenvalue electromagnetic 
 *  wave equations   
 *
 */
public class ElectromagneticWavesEigenBndTab extends EquTab {

  public ElectromagneticWavesEigenBndTab(EquDlg equDlg, ApplMode appl,
      boolean isFlyable, boolean isAxisym) {
    super(equDlg, "coefficients_tab", "Conditions", "Boundary_conditions");
   
     // In axisymmetric geometry isTmode is true, which adds the ax radio and raises the threshold
     // for neu.
     boolean isTmode = appl.getSDim().isAxisymmetric();

    // Shared lists 
    int row = 0;
    String[][] vals = appl.getValidBoundaryTypes("type");
    String[][] bvals = appl.getValidBorderTypes("type");
    int index = 0;

    int sdim = appl.getSDimMax();

    addRow(row++, new EquDiffValuesRadio(equDlg, "type_radio_pec", "type", vals[0][index],
        vals[1][index++], appl, sdim - 1), null, (EquControl) null, null);
    addRow(row++, new EquDiffValuesRadio(equDlg, "type_radio_pmc", "type", vals[0][index],
        vals[1][index++], appl, sdim - 1), null, (EquControl) null, null);
    addRow(row++, new EquDiffValuesRadio(equDlg, "type_radio_cont", "type", bvals[0][0],
        bvals[1][0], appl, sdim - 1), null, (EquControl) null, null);
    // The threshold counts the two entries already used plus the ax entry when isTmode is true.
    // For example, with isTmode and 4 values, pec, pmc, neu and ax use indexes 0 to 3; with 3
    // values neu is skipped and ax takes index 2.
    if (vals[0].length > (isTmode ? 3 : 2)) {
      addRow(row++, new EquDiffValuesRadio(equDlg, "type_radio_neu", "type",
          vals[0][index], vals[1][index++], appl, sdim - 1), null, (EquControl) null,
          null);
    }
    if (isTmode) {
      addRow(row++, new EquDiffValuesRadio(equDlg, "type_radio_ax", "type",
          vals[0][index], vals[1][index++], appl, sdim - 1), null, (EquControl) null,
          null);
    } // if isTmode
  }
}
