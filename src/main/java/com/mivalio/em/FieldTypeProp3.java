/*
 * Defines the field-type choice property: TE, TM and hybrid TETM waves, plus scattered variants
 * when hasScattered is set. propConvert converts material coefficients between the current value
 * and a tag. It applies one rewrite to the domain equation and to the boundary equation, the
 * latter with names derived by adding bnd. The rewrite copies tensor diagonal entries between the
 * in-plane and out-of-plane slots.
 */
package com.mivalio.em;

import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Fem;
import com.mivalio.util.FlApiUtil;

import java.util.HashMap;

public class FieldTypeProp3 extends ApplProp {

  public FieldTypeProp3(String name, boolean hasScattered) {
    super("field", "Field_type", 
        hasScattered ? new String[] {"TE", "TM", "TETM", "TES", "TMS", "TETMS"} : 
          new String[] {"TE", "TM", "TETM"}, 
        hasScattered ? new String[] {"TE_waves", "TM_waves", "Hybrid-mode_waves", 
            "Scattered_TE_waves", "Scattered_TM_waves", "Scattered_hybrid-mode_waves"} :
          new String[] {"TE_waves", "TM_waves", "Hybrid-mode_waves"}, 
        name);
  }
  
  public boolean needElementReset() {
    return true;
  }  

  // Convert material properties
  public void propConvert(Fem fem, ApplMode appl, String tag, HashMap vc) {
    ApplEqu equ = appl.getEqu(appl.getSDimMax());
    ApplEqu bequ = appl.getEqu(appl.getSDimMax()-1);

    String[] coeffName = new String[] {"mur", "epsilonr", "sigma", "n"};
    setFieldCoeffs(appl, equ, coeffName, tag);
    setFieldCoeffs(appl, bequ, FlApiUtil.addStringAfter(coeffName, "bnd"), tag);
  }

  private void setFieldCoeffs(ApplMode appl, ApplEqu equ, String[] coeffName, String tag) {
    // In flat 3x3 storage, diagonal k sits at (copies+1)*k = 4*k. For example, out-of-plane index
    // 2 gives zInd 8, and in-plane indices 0 and 1 give 0 and 4.
    int copies = 3;
    int zInd = (copies+1)*appl.getSDim().outOfPlaneIndex();
    int[] xyInds = new int[] {(copies+1)*appl.getSDim().inPlaneIndices()[0],
        (copies+1)*appl.getSDim().inPlaneIndices()[1]};
    // Loop over all coefficient entries
    int n = equ.coeffLength();
    for (int i = 0; i < n; i++) {
      // val follows coeffName order, so val[0] is the mur entry (or its boundary counterpart), and
      // the rest are epsilonr, sigma and n.
      CoeffValue[] val = new CoeffValue[coeffName.length];
      for (int j = 0; j < coeffName.length; j++) {
        val[j] = equ.get(coeffName[j]).get(i);
      }
      // TE or TETM against TM: the in-plane mur diagonal takes the z value, and the other
      // coefficients set their z diagonal from entry 0. TETM with a TM tag stops here, so the next
      // branch handles TETM or TM with a TE tag.
      if ((isTETM(get()) || isTE(get())) && isTM(tag)) {
        val[0].set(xyInds[0], 0, val[0].getPlain(zInd, 0));
        val[0].set(xyInds[1], 0, val[0].getPlain(zInd, 0));
        for (int j = 1; j < val.length; j++) {
          val[j].set(zInd, 0, val[j].getPlain(0,0));
        }
      } else if ((isTETM(get()) || isTM(get())) && isTE(tag)) {
        val[0].set(zInd, 0, val[0].getPlain(0, 0));
        for (int j = 1; j < val.length; j++) {
          val[j].set(xyInds[0], 0, val[j].getPlain(zInd, 0));
          val[j].set(xyInds[1], 0, val[j].getPlain(zInd, 0));
        }
      }
    }
    return;
  }
  
  /**
   * Scattered variants count as the same wave type, so TES is handled like TE and TMS like TM.
   */
  private boolean isTE(String fieldStr) {
    return (fieldStr.equals("TE") || fieldStr.equals("TES"));
  }

  private boolean isTM(String fieldStr) {
    return (fieldStr.equals("TM") || fieldStr.equals("TMS"));
  }

  private boolean isTETM(String fieldStr) {
    return (fieldStr.equals("TETM") || fieldStr.equals("TETMS"));
  }
}
