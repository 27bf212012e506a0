/*
 * Builds the line-source coefficients tab: a header row followed by the Ql and Qlj edits, whose
 * descriptions come from dimension level 1.
 */
package com.mivalio.em;

import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.server.ApplMode;

public class ElectrostaticsGeneralizedEdgTab extends EquTab {

    public ElectrostaticsGeneralizedEdgTab(EquDlg dlg, ApplMode mode) {
        super(dlg, "coefficients_tab", "Coefficients", "Line_sources");
        int j = 0;
        // This header call takes no row index, so j is advanced by hand and the first data row
        // goes in at index 1.
        this.addHeaders(new String[]{null, "Quantity", null, "Value/Expression", "Description"});
        ++j;
        this.addRow(j++, null, "#<html>Q<sub>l", new EquEdit(dlg, "Ql_edit", "Ql"), mode.getCoeffDescr(1, "Ql"));
        this.addRow(j++, null, "#<html>Q<sub>lj", new EquEdit(dlg, "Qlj_edit", "Qlj"), mode.getCoeffDescr(1, "Qlj"));
    }

}
