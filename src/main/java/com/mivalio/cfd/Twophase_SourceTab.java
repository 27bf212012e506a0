/*
 * Builds the two-phase Sources/Sinks tab as a library-enabled frame, filling its rows through the
 * shared NavierStokes_Util helper.
 */
package com.mivalio.cfd;

import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.LibFrameEquTab;

public class Twophase_SourceTab extends LibFrameEquTab {
  public Twophase_SourceTab(EquDlg dlg, NavierStokes appl) {
    super(dlg, "twophase", "Sources/Sinks", "Sources/Sinks", "material", "",
            -1, "Library_coefficient:");
    
    NavierStokes_Util.addToTwoPhaseSourceTab(this, dlg, appl);
  }
}
