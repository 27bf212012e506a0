package com.mivalio.api.client;

import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ElemInfo;
import com.mivalio.util.CoreUtil;

/** The combined element choices of a multiphysics coupling. */
public abstract class MultiphysicsCplElemInfo extends ElemInfo {

  /**
   * The partner mode of a coupling: its second mode, from the coupling's modes or, before they
   * are set, the mode of the current model that is of the coupling's second class.
   */
  public ApplMode getPartnerMode(MultiphysicsCpl cpl) {
    ApplMode[] modes = cpl.getModes();
    if (modes != null && modes.length > 1) {
      return modes[1];
    }
    Class partner = cpl.getModeClasses()[1];
    for (ApplMode m : CoreUtil.getCurrFem().getAppl()) {
      if (m.getClass() == partner) {
        return m;
      }
    }
    return null;
  }
}
