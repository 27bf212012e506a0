/*
 * Builds the point tab with one optional constraint fixing the potential to Vm0.
 */
package com.mivalio.em;

import com.mivalio.api.client.EquCheck;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.server.ApplMode;

public class MagnetostaticsNoCurrentsPntTab extends EquTab {
    public MagnetostaticsNoCurrentsPntTab(EquDlg dlg, ApplMode mode) {
        super(dlg, "coefficients_tab", "Coefficients", "Point_constraint");
        int row = 0;
        EquCheck fixCheck = new EquCheck(dlg, "fixpot_check", "fixpot", "");
        this.addHeaders(new String[]{null, "Quantity", null, "Value/Expression", "Description"});
        // The headers take row 0, so the Vm0 row is row 1.
        ++row;
        this.addRow(row++, fixCheck, "#<html>" + mode.getDim()[0] + "<sub>0", new EquEdit(dlg, "Vm0_edit", "Vm0"), mode.getCoeffDescr(0, "Vm0"));
        // The Vm0 field can be edited only while the check box is ticked.
        fixCheck.setEnableControls(new String[]{"Vm0_edit"});
    }
}
