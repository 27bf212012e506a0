/*
 * Weak-constraint property for acoustics that starts "off" and hides every entity dimension when
 * the ultraweak formulation is active.
 */
package com.mivalio.aco;

import com.mivalio.api.WeakConstrProp;
import com.mivalio.api.server.ApplMode;
import com.mivalio.util.FlArrayUtil;

public class AcoWeakConstrProp extends WeakConstrProp {

  public AcoWeakConstrProp(int[] edims, ApplMode mode) {
    super(edims, mode, "off");
  }

  // Weak constraints are not available with the ultraweak formulation.
  protected boolean hasEDim(int iedim) {
    // A dimension counts only if it is in edims and the mode is not ultraweak.
    boolean UW = ((AcoApplMode) app).isUW();
    return FlArrayUtil.contains(edims, iedim) && !UW;
  }

}
