/*
 * Builds the Coefficients tab for point settings: a header row, then one row whose pnton checkbox
 * is tied to the p0 edit field through setEnableControls. The row is labelled p with subscript 0
 * and carries the mode's description of p0.
 */
package com.mivalio.cfd;

import com.mivalio.api.client.EquCheck;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.EquTab;

public class NavierStokes_PntTab extends EquTab {

    public NavierStokes_PntTab(EquDlg edlg, CfdApplMode appl) {

        super(edlg, "coefficients_tab", "Coefficients", "Point_coefficients");
	appl.getDim();
	int row = 0;
	appl.getSDimMax();
        addHeaders(row++,
                   new String[] {null, "Quantity", null, "Value/Expression",
                   "Description"});
	EquCheck pnton = new EquCheck(edlg, "pnton_check", "pnton", "Point_constraint");
	pnton.setEnableControls(new String[]{"p0_edit"});
	addRow(row++, pnton, "#<html>p<sub>0</sub>",
	       new EquEdit(edlg, "p0_edit", "p0", new int[0]), appl.getCoeffDescr(0, "p0"));
    }
}
