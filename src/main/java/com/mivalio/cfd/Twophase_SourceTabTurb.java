/*
 * Builds a plain-tab version of the two-phase Sources/Sinks tab, filled by the same shared helper.
 */
package com.mivalio.cfd;

import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquTab;

public class Twophase_SourceTabTurb extends EquTab {
  public Twophase_SourceTabTurb(EquDlg dlg, NavierStokes appl) {
    super(dlg, "twophase", "Sources/Sinks", "Sources/Sinks");
    
    NavierStokes_Util.addToTwoPhaseSourceTab(this, dlg, appl);
  }
}
