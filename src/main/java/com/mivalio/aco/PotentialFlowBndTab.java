/*
 * Builds the boundary tab of the potential flow dialog. It holds a boundary-type list followed by
 * a normal-velocity editor and a boundary-density editor, and both editors are enabled only when
 * the selected type is "m".
 */
package com.mivalio.aco;

import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.EquListbox;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.client.UpdateDomainDiffValues;
import com.mivalio.api.server.ApplMode;

public class PotentialFlowBndTab extends EquTab {

    public PotentialFlowBndTab(EquDlg dlg, ApplMode app) {
        super(dlg, "coefficient", "Conditions", "Boundary_sources_and_constraints");
        String[][] types = app.getValidBoundaryTypes("type");
        EquListbox elt = new EquListbox(dlg, "type_list_boundary", "type", 0, 0, types[0], types[1], new UpdateDomainDiffValues(dlg, app, app.getSDimMax() - 1));
        int row = 0;
        this.addRow(row, "Boundary_condition:", elt, null);
        // Advancing by two leaves one empty row below the list.
        row += 2;
        // The null entries leave the columns between Quantity and Value/Expression without a
        // header.
        this.addHeaders(row++, new String[]{"Quantity", null, null, "Value/Expression", "Description"});
        this.addRow(row++, "#<html>v<sub>n", new EquEdit(dlg, "nv_edit", "nv"), "Normal_velocity");
        this.addRow(row++, "#<html>\u03c1<sub>bnd", new EquEdit(dlg, "rho_edit", "rhobnd"), "Fluid_density");
        elt.setEnableControls("m", new String[]{"nv_edit", "rho_edit"});
    }
}
