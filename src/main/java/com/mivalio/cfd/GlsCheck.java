/*
 * Enables the check box only when the parent check is enabled and the first selected entry has
 * sdon equal to (1) and sdtype equal to (gls); with nothing selected it stays disabled.
 */
package com.mivalio.cfd;

import com.mivalio.api.client.EquCheck;
import com.mivalio.api.client.EquFrame;
import com.mivalio.api.server.Coeff;

public class GlsCheck extends EquCheck {

  public GlsCheck(EquFrame dlg, String key, String l, String h) {
    super(dlg, key, l, h);
  }

  public boolean isEnabled() {
    if (!super.isEnabled()) {
      return false;
    }
    Coeff sdon = dlg.getLocalEqu().get("sdon");
    Coeff sdtype = dlg.getLocalEqu().get("sdtype");
    int[] sel = dlg.getSelInd();
    if (sel.length > 0) {
      return sdon.get(sel[0]).get().equals("(1)")
              && sdtype.get(sel[0]).get().equals("(gls)");
    } else {
      return false;
    }
  }
}
