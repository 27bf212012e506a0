/*
 * Builds the edge-conditions tab with one radio button for each valid "type" value at the level
 * below the top dimension.
 */
package com.mivalio.em;

import com.mivalio.api.client.EquControl;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquRadio;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.server.ApplMode;

public class BoundaryModeAnalysis_EdgTab extends EquTab
{

    public BoundaryModeAnalysis_EdgTab(EquDlg equdlg, ApplMode applmode)
    {
        super(equdlg, "coefficients_tab", "Conditions", "Edge_conditions");
        // Row 0 holds values and row 1 holds labels; value "E0" gives the control name
        // "type_radio_E0" in row i.
        String validValues[][] = applmode.getValidValues(applmode.getSDimMax() - 1, "type");
        for(int i = 0; i < validValues[0].length; i++)
            addRow(i, new EquRadio(equdlg, (new StringBuffer()).append("type_radio_").append(validValues[0][i]).toString(), "type", validValues[0][i], validValues[1][i]), null, (EquControl)null, null);

    }
}
