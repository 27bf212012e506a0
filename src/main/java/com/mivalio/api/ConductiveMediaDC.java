package com.mivalio.api;

import com.mivalio.api.server.ApplModeArgs;
import com.mivalio.api.server.EmptyApplModeArgs;
import com.mivalio.em.EmConductiveMediaDC;

/**
 * Conductive media DC of the base product: the equations, settings and variables of the module's
 * mode without the module's infinite elements and ports.
 */
public class ConductiveMediaDC extends EmConductiveMediaDC {
  private static final long serialVersionUID = 1L;

  public ConductiveMediaDC(EmptyApplModeArgs args) {
    super(args);
  }

  public ConductiveMediaDC(ApplModeArgs args) {
    super(args);
  }

  public String[] getModules() {
    return new String[0];
  }
}
