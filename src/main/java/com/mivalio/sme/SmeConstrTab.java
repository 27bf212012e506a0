package com.mivalio.sme;

import com.mivalio.api.client.EquCheck;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.server.ApplMode;

/**
 * The constraint tab of a structural mode: per direction, whether the displacement is prescribed
 * (coefficient H&lt;x&gt;, 0 or 1) and its value (R&lt;x&gt;). The keys use the default coordinate
 * names, the labels the current ones.
 */
public class SmeConstrTab extends EquTab {

  public SmeConstrTab(EquDlg dlg, ApplMode mode, int edim) {
    super(dlg, "constr_tab", "Constraint", "Constraint_settings");
    String[] x = mode.getSDim().sDimCompute();
    String[] xd = mode.getSDim().defaultSDim().sDimCompute();
    int row = 0;
    addHeaders(row++, new String[] {"Quantity", null, null, "Value/Expression", "Description"});
    for (int i = 0; i < xd.length; i++) {
      EquCheck check = new EquCheck(dlg, "H" + xd[i] + "_check", "H" + xd[i], "");
      check.setEnableControls(new String[] {"R" + xd[i] + "_edit"});
      addRow(row++, check, "#R<sub>" + x[i] + "</sub>",
             new EquEdit(dlg, "R" + xd[i] + "_edit", "R" + xd[i]),
             "Prescribed_displacement_in_direction#" + x[i]);
    }
  }
}
