package com.mivalio.sme;

import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.server.ApplMode;

/**
 * The element tab of a structural mode's domain settings: the shape functions of the
 * displacements and, with orders, their integration and constraint orders.
 */
public class SmeElemEquTab extends EquTab {

  public SmeElemEquTab(EquDlg dlg, ApplMode mode, int edim, boolean orders) {
    super(dlg, "elem_tab", "Element", "Element_settings");
    int row = 0;
    addHeaders(row++, new String[] {null, null, null, "Value/Expression", "Description"});
    addRow(row++, "#shape", new EquEdit(dlg, "shape_edit", "shape"), "Shape_functions");
    if (orders) {
      addRow(row++, "#gporder", new EquEdit(dlg, "gporder_edit", "gporder"), "Integration_order");
      addRow(row++, "#cporder", new EquEdit(dlg, "cporder_edit", "cporder"), "Constraint_order");
    }
  }
}
