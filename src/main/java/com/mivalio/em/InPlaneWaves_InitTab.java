/*
 * Fills the initial-value tab of the in-plane wave equation dialog; relabeling potential and field
 * components and showing dinit entries both depend on isVectorElementMode, which returns false
 * here.
 */
package com.mivalio.em;

import com.mivalio.api.InitEquTab;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.SDim;

public class InPlaneWaves_InitTab extends InitEquTab {

  public InPlaneWaves_InitTab(EquDlg dlg, ApplMode ap , String[] s) {
    super(dlg, ap, s, true);
  }

  protected String[] predescr(String[] init, ApplMode ap) {
    String[] s = super.predescr(init, ap);
    SDim sd = ap.getSDim();

    // label the potential and electric field components
    if (isVectorElementMode()) {
      if (sd.isAxisymmetric() && init.length != 3)
        s[(init.length == 1 ? 0 : 1)] = "A"+sd.getOutOfPlane();
      // One initial value labels index 1 with the out-of-plane E component; otherwise entries
      // after the init values take in-plane axis names when there are three, or the first axes in
      // order.
      if (init.length == 1)
        s[init.length] = "E"+sd.getSDim()[sd.outOfPlaneIndex()];
      else
        for (int j = 0; j < init.length - 1; j++)
          s[j+init.length] = "E"+sd.getSDim()[init.length == 3 ? sd.inPlaneIndices()[j] : j];
    }
    return s;
  }

  protected boolean addDinit(EquDlg dlg, ApplMode ap) {
    return isVectorElementMode();
  }

  protected boolean isVectorElementMode() {
    return false;
  }
}
