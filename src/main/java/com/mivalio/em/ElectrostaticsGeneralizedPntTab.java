/*
 * Builds the point-sources tab, where two radio buttons in the "type" group choose between a fixed
 * V0 and a Q0 source. Each button enables only its own edits: V enables V0_edit, and Q enables
 * both Q0_edit and Qj0_edit, whose row has no radio of its own.
 */
package com.mivalio.em;

import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.EquRadio;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.server.ApplMode;

public class ElectrostaticsGeneralizedPntTab extends EquTab {
    public ElectrostaticsGeneralizedPntTab(EquDlg dlg, ApplMode mode) {
        super(dlg, "coefficients_tab", "Coefficients", "Point_sources_and_constraints");
        int j = 0;
        this.addHeaders(new String[]{null, "Quantity", null, "Value/Expression", "Description"});
        ++j;
        EquRadio rbV = new EquRadio(dlg, "Vradio", "type", "V", "");
        EquRadio rbQ = new EquRadio(dlg, "Qradio", "type", "Q", "");
        rbV.setEnableControls(new String[]{"V0_edit"});
        rbQ.setEnableControls(new String[]{"Q0_edit", "Qj0_edit"});
        // V0 and Q0 get an empty index array, while Qj0 uses the constructor without one; all
        // descriptions come from dimension level 0.
        this.addRow(j++, rbV, "#<html>V<sub>0</sub>", new EquEdit(dlg, "V0_edit", "V0", new int[0]), mode.getCoeffDescr(0, "V0"));
        this.addRow(j++, rbQ, "#<html>Q<sub>0</sub>", new EquEdit(dlg, "Q0_edit", "Q0", new int[0]), mode.getCoeffDescr(0, "Q0"));
        this.addRow(j++, null, "#<html>Q<sub>j0", new EquEdit(dlg, "Qj0_edit", "Qj0"), mode.getCoeffDescr(0, "Qj0"));
    }
}
