package com.mivalio.api;

import com.mivalio.api.client.EquCheck;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.server.ApplMode;

/**
 * Port tab of the AC/DC boundary settings: the port number, whether the port is the input port,
 * and its input value as the mode's "input" property asks for it (the potential, the charge or
 * the current). The boundary condition "port" enables the controls (tags TAGS).
 */
public class QuasiStaticsPortTab extends EquTab {

  /** The tags of the controls of the tab. */
  public static final String[] TAGS = {"portnr_edit", "inport_check", "port_V0_edit", "port_Q0_edit", "port_I0_edit"};

  public QuasiStaticsPortTab(EquDlg dlg, ApplMode mode) {
    super(dlg, "port_tab", "Port", "Port_settings");
    int bnd = mode.getSDimMax() - 1;
    int row = 0;
    addRow(row++, "#Port number", new EquEdit(dlg, TAGS[0], "portnr"), mode.getCoeffDescr(bnd, "portnr"));
    addRow(row++, new EquCheck(dlg, TAGS[1], "inport", "Use_port_as_input"), null, (EquEdit) null, null);
    String input = mode.getProp("input") == null ? "V" : mode.getProp("input").get();
    String[] coef = {"V0", "Q0", "I0"};
    String[] lbl = {"#<html>V<sub>0", "#<html>Q<sub>0", "#<html>I<sub>0"};
    String[] use = {"V", "Q", "I"};
    for (int k = 0; k < coef.length; k++)
      if (mode.getEqu(bnd).get(coef[k]) != null && (input.equals(use[k]) || input.equals("We") && k == 0))
        addRow(row++, lbl[k], new EquEdit(dlg, TAGS[k + 2], coef[k]), mode.getCoeffDescr(bnd, coef[k]));
  }
}
