/*
 * Builds the one-line boundary formula shown in the dialog. It reads the type coefficient of the
 * local equation at the first selected index and maps it to an HTML formula written with the
 * mode's first dependent variable.
 */
package com.mivalio.api;

import com.mivalio.api.client.EquDescription;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;

/** The boundary condition of electrostatics of the first selected boundary. */
public class Electrostatics_BndDescr extends EquDescription {

  private final ApplMode app;
  private final EquDlg dlg;

  public Electrostatics_BndDescr(ApplMode app, EquDlg dlg) {
    super(1);
    this.app = app;
    this.dlg = dlg;
  }

  public void update() {
    String type = "";
    int[] sel = dlg.getSelInd();
    Coeff c = dlg.getLocalEqu().get("type");
    // With no selection or no type coefficient, type stays empty.
    if (sel.length > 0 && c != null)
      type = c.get(sel[0]).get();
    String v = app.getDim()[0];
    String s = "";
    if (type.equals("(r)"))
      s = "-<b>n</b>\u2219<b>D</b> = \u03c1<sub>s</sub>";
    else if (type.equals("(D)"))
      s = "<b>n</b>\u2219<b>D</b> = <b>n</b>\u2219<b>D</b><sub>0</sub>";
    else if (type.equals("(V)"))
      s = v + " = V<sub>0</sub>";
    else if (type.equals("(V0)"))
      s = v + " = 0";
    else if (type.equals("(n0)") || type.equals("(ax)"))
      s = "<b>n</b>\u2219<b>D</b> = 0";
    else if (type.equals("(cont)"))
      s = "<b>n</b>\u2219(<b>D</b><sub>1</sub> - <b>D</b><sub>2</sub>) = 0";
    else if (type.equals("(fp)"))
      s = "-\u222b<b>n</b>\u2219<b>D</b> dS = Q<sub>0</sub>";
    else if (type.equals("(port)"))
      s = v + " = V<sub>port</sub>";
    // An empty or unknown type still sets one entry, the empty string.
    setEqu(new String[] {s});
  }
}
