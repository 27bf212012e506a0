package com.mivalio.cfd;

import com.mivalio.api.server.ApplProp;

/*
 * Property that turns the swirl velocity on or off.
 */
public class SwirlProp extends ApplProp {

  public SwirlProp(String defval) {
    super("swirl", "Swirl_velocity", new String[] {"On", "Off"}, new String[] {"On", "Off"}, defval);
  }

  /**
   * Switching swirl on or off changes the element set, so elements are reset and conflicts
   * resolved.
   */
  public boolean needElementReset() { return true; }

  public boolean needResolveConflicts() { return true; }

}
