package com.mivalio.api;

import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.server.ApplMode;

/**
 * The element tab of the domain settings: the shape functions and the integration and
 * constraint orders of the selected groups (the defaults follow the mode's element property).
 */
public class ElemEquTab extends EquTab {

    public ElemEquTab(EquDlg dlg, ApplMode mode, int edim) {
        super(dlg, "elem_tab", "Element", "Element_settings");
        int row = 0;
        addHeaders(row++, new String[] {null, null, null, "Value/Expression", "Description"});
        addRow(row++, "#shape", new EquEdit(dlg, "shape_edit", "shape"), "Shape_functions");
        addRow(row++, "#gporder", new EquEdit(dlg, "gporder_edit", "gporder"), "Integration_order");
        addRow(row++, "#cporder", new EquEdit(dlg, "cporder_edit", "cporder"), "Constraint_order");
    }
}
