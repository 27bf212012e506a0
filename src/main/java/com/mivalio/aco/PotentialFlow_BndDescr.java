/*
 * Shows the boundary equation for the current dialog selection as one line of HTML, chosen from
 * the type coefficient of the dialog's local equation.
 */
package com.mivalio.aco;

import com.mivalio.api.client.EquDescription;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.Equ;

public class PotentialFlow_BndDescr extends EquDescription{
  private ApplMode app;
  private EquDlg dlg;

  public PotentialFlow_BndDescr(ApplMode app, EquDlg dlg) {
    super(1);
    this.app = app;
    this.dlg = dlg;
  }

  public void update()
  {
    String eq = "";
    Equ equ = dlg.getLocalEqu();
    int[] ids = dlg.getSelInd();
        
    Coeff type = equ.get("type");
    if (type != null) {
      String mType = "";
      // Only the first selected index counts. With nothing selected, or with a null type
      // coefficient, the displayed equation is empty.
      if (ids.length > 0) {
        mType = type.get(ids[0]).get();
      }
      if (mType.equals("(slip)")) {
        eq = "<b>n</b>\u2219\u03c1<b>v</b> = 0, <b>v</b> = \u2207\u03a6";
      } else if (mType.equals("(strout)")) {
        eq = "\u03a6= 0, <b>t</b>\u2219<b>v</b> = 0, <b>v</b> = \u2207\u03a6";
      } else if (mType.equals("(m)")) {
        eq = "<b>n</b>\u2219\u03c1<b>v</b> = \u03c1<sub>bnd</sub>v<sub>n</sub>, <b>v</b> = \u2207\u03a6";
      } else if (mType.equals("(ax)")) {
        // Axial symmetry shows the radial axis set to zero instead of a flux equation. An unknown
        // type leaves the line empty.
        eq = app.getSDim().getRadialAxis() + "= 0";
      } else if (mType.equals("(cont)")) {
        eq = "(<b>n</b>\u2219\u03c1<b>v</b>)<sub>1</sub> - (<b>n</b>\u2219\u03c1<b>v</b>)<sub>2</sub>= 0, <b>v</b> = \u2207\u03a6";
      }
    }
    setEqu(new String[]{eq});
  }

}
