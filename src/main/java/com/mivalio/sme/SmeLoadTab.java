package com.mivalio.sme;

import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.server.ApplMode;

/**
 * The load tab of a structural mode: the load components F&lt;x&gt;, a force per volume on domains,
 * per area on faces, per length on edges and a force on points (coefficient keys use the default
 * coordinate names).
 */
public class SmeLoadTab extends EquTab {

  public SmeLoadTab(EquDlg dlg, ApplMode mode, int edim) {
    super(dlg, "load_tab", "Load", "Load_settings");
    String[] x = mode.getSDim().sDimCompute();
    String[] xd = mode.getSDim().defaultSDim().sDimCompute();
    int row = 0;
    addHeaders(row++, new String[] {"Quantity", null, null, "Value/Expression", "Description"});
    for (int i = 0; i < xd.length; i++)
      addRow(row++, "#F<sub>" + x[i] + "</sub>", new EquEdit(dlg, "F" + xd[i] + "_edit", "F" + xd[i]),
             mode.getCoeffDescr(edim, "F" + xd[i]));
  }
}
