/*
 * Couples two AcdcApplMode instances as a multiphysics pair and offers linear, quadratic and cubic
 * element choices. The constructor builds the short names for these choices once, from the include
 * flags. getElemInfo hands both name arrays to the element list and makes quadratic the default.
 * addNamedIndGroups points the second mode's bias property at the first mode.
 */
package com.mivalio.em;

import com.mivalio.api.client.MultiphysicsCpl;
import com.mivalio.api.client.MultiphysicsCplElemInfo;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.ElemInfo;
import com.mivalio.util.FlApiUtil;
import com.mivalio.util.FlStringUtil;

public class AcdcCoupling extends MultiphysicsCpl {

  /**
   * These are positions in the mode array: index 0 is the first constructor argument's class and
   * index 1 the second, matching the order passed to super.
   */
  protected int primaryIndex = 0;
  protected int secondaryIndex = 1;
  protected String[] orderNames = new String[] { "Linear", "Quadratic", "Cubic" };
  protected String[] shortOrderNames;

  public AcdcCoupling(AcdcApplMode acdc, AcdcApplMode rf, String name) {
    this(acdc, rf, name, true, false);
  }
  public AcdcCoupling(AcdcApplMode acdc, AcdcApplMode rf, String name, boolean includeLag) {
    this(acdc, rf, name, includeLag, true);
  }
  public AcdcCoupling(AcdcApplMode acdc, AcdcApplMode rf, String name, 
		  		boolean includeLag, boolean includeVec) {
    super(new Class[] { acdc.getClass(), rf.getClass() }, name);
    String mark = "";
    if (includeVec) mark = "Vec#";
    // Both flags give the pattern Vec#_lag#, only includeLag gives Lag#, and neither flag leaves
    // the pattern empty, so every short name is then empty.
    if (includeLag) mark += (mark.length()>0 ? "_lag#" : "Lag#");
    shortOrderNames = FlApiUtil.emptyStringArray(orderNames.length);
    // Each short name is the pattern with # replaced by the 1-based order, e.g. Lag# becomes Lag2
    // for Quadratic.
    for (int i = 0; i < orderNames.length; i++)
      shortOrderNames[i] = FlStringUtil.strReplace(mark, "#", String.valueOf(i+1));
  }
  
  public ElemInfo getElemInfo() {
    return new MultiphysicsCplElemInfo() {
      public String[] getDescriptions() {
        return orderNames;
      }
      public String[] getShortDescr() {
        return shortOrderNames;
      }
      public String getDefault() {
        return shortOrderNames[1]; // Quadratic
      }
    };
  }
  
  public void addNamedIndGroups(int equInd, ApplEqu equ, ApplMode[] mode) {
    // Only the secondary mode's equation of full space dimension is handled; every other call
    // returns without change.
    if (equInd != secondaryIndex || equ.getEDim() != mode[equInd].getSDimMax())
      return;
    ApplProp prop = mode[equInd].getProp("biasapplmode");
    // A mode without a biasapplmode property is left as it is.
    if (prop != null)
      prop.set(mode[primaryIndex].getAbbrev());
  }
}
