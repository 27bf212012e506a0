/*
 * Builds the HTML domain equation on each update from the mode's potential name; the thickness
 * factor d appears only in planar, non-axisymmetric 2D.
 */
package com.mivalio.api;

import com.mivalio.api.client.EquDescription;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.server.ApplMode;

/** The domain equation of conductive media DC. */
public class ConductiveMediaDC_EquDescr extends EquDescription {

  private final ApplMode app;

  public ConductiveMediaDC_EquDescr(ApplMode app, EquDlg dlg) {
    super(1);
    this.app = app;
  }

  public void update() {
    String v = app.getDim()[0];
    String d = app.getNSDims() == 2 && !app.getSDim().isAxisymmetric() ? "d" : "";
    setEqu(new String[] {"-\u2207\u2219" + d + "(\u03c3\u2207" + v + " - <b>J</b><sup>e</sup>) = " + d
        + "Q<sub>j</sub>"});
  }
}
