/*
 * Lays out the boundary tab of the equation dialog: a listbox of valid condition types, then a
 * header row and edit fields for pressure p0 and inward velocity N. Each edit field is enabled
 * only when the listbox shows the type that uses it.
 */
package com.mivalio.cfd;

import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.EquListbox;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.client.UpdateDomainDiffValues;
import com.mivalio.api.server.ApplMode;

public class DarcysLaw_BndTab extends EquTab {

    public DarcysLaw_BndTab(EquDlg eqd, ApplMode app) {
        super(eqd, "coefficients_tab", "Coefficients", "Boundary_conditions");
        int row = 0;
        String[][] validTypes = app.getValidBoundaryTypes("type");
        // The two arrays from getValidBoundaryTypes feed the listbox's two lists, and the update
        // helper is built for the boundary dimension.
        EquListbox elb = new EquListbox(eqd, "type_list_boundary", "type", 0, 0, validTypes[0], validTypes[1], new UpdateDomainDiffValues(eqd, app, app.getNSDims() - 1));
        this.addRow(row, null, "Boundary_condition:", elb, null);
        // Advancing by two leaves an empty row between the listbox and the headers.
        row += 2;
        addHeaders(row++, new String[] {
            null, "Quantity", null, "Value/Expression", "Description"
        });
        EquEdit outP0Edit = new EquEdit(eqd, "p0_edit", "p0", new int[0]);
        this.addRow(row++, null, "#<html>p<sub>0</sub>", outP0Edit, "Pressure");
        EquEdit inletEdit = new EquEdit(eqd, "N_edit", "N", new int[0]);
        this.addRow(row++, null, "#<html>u<sub>0</sub>", inletEdit, "Inward_velocity");
        // p0 is editable only for type P and N only for type N, which matches the only
        // coefficients DarcysLaw_Bnd.compute reads for those types.
        elb.setEnableControls("P", new String[] {"p0_edit"});
        elb.setEnableControls("N", new String[] {"N_edit"});
    }
}
