/*
 * Builds the HTML boundary equation shown for the first selected boundary. update reads the
 * dialog's selection and its local "type" coefficient, picks a formula by the type value, and
 * hands it to setEqu as a single-entry array. The potential's name is the mode's first dependent
 * variable.
 */
package com.mivalio.api;

import com.mivalio.api.client.EquDescription;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;

/** The boundary condition of conductive media DC of the first selected boundary. */
public class ConductiveMediaDC_BndDescr extends EquDescription {

  private final ApplMode app;
  private final EquDlg dlg;

  public ConductiveMediaDC_BndDescr(ApplMode app, EquDlg dlg) {
    super(1);
    this.app = app;
    this.dlg = dlg;
  }

  public void update() {
    // Stays empty when nothing is selected or the dialog has no type coefficient, so no branch
    // below matches and the equation shown is empty.
    String type = "";
    int[] sel = dlg.getSelInd();
    Coeff c = dlg.getLocalEqu().get("type");
    if (sel.length > 0 && c != null)
      type = c.get(sel[0]).get();
    String v = app.getDim()[0];
    String s = "";
    // Type values are compared with their surrounding parentheses, as the coefficient stores them.
    // For example, "(V)" gives "V = V0", with V the mode's potential name; any unlisted type
    // leaves s empty.
    if (type.equals("(J)"))
      s = "<b>n</b>\u2219<b>J</b> = <b>n</b>\u2219<b>J</b><sub>0</sub>";
    else if (type.equals("(nJ)"))
      s = "-<b>n</b>\u2219<b>J</b> = J<sub>n</sub>";
    else if (type.equals("(nJ0)") || type.equals("(ax)"))
      s = "<b>n</b>\u2219<b>J</b> = 0";
    else if (type.equals("(ss)"))
      s = "-<b>n</b>\u2219<b>J</b> = \u03c3/d(" + v + " - V<sub>ref</sub>)";
    else if (type.equals("(V)"))
      s = v + " = V<sub>0</sub>";
    else if (type.equals("(V0)"))
      s = v + " = 0";
    else if (type.equals("(cont)"))
      s = "<b>n</b>\u2219(<b>J</b><sub>1</sub> - <b>J</b><sub>2</sub>) = 0";
    else if (type.equals("(fp)"))
      s = "-\u222b<b>n</b>\u2219<b>J</b> dS = I<sub>0</sub>";
    else if (type.equals("(port)"))
      s = v + " = V<sub>port</sub>";
    setEqu(new String[] {s});
  }
}
