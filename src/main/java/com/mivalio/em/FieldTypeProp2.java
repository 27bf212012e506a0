/*
 * Defines the field-type property with the choices TE, TM and hybrid TETM. Changing it resets
 * elements. In modes with fewer than three space dims, propConvert copies material coefficients
 * between tensor diagonal entries for each group, according to the pair formed by the current
 * value and prop.
 */
package com.mivalio.em;

import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Fem;

import java.util.HashMap;

public class FieldTypeProp2 extends ApplProp {

    public FieldTypeProp2(String def) {
        super("field", "Field_type",
              new String[] {"TE", "TM", "TETM"},
              new String[] {"TE_waves", "TM_waves", "Hybrid-mode_waves"},
              def);
    }

  public boolean needElementReset() {
    return true;
  }

  public void propConvert(Fem fem, ApplMode amd, String prop, HashMap processedSubsOnParent) {
    // Nothing is converted when the mode has three space dims.
    if (amd.getNSDims() == 3)
      return;

    int nDim = 3;
    // Diagonal entry k of a 3x3 tensor flattened to 9 entries sits at k*4. If the out-of-plane
    // index is 2, outDim is 8; in-plane indices 0 and 1 give 0 and 4.
    int outDim = (nDim + 1) * amd.getSDim().outOfPlaneIndex();
    int[] planeDim = {(nDim + 1) * amd.getSDim().inPlaneIndices()[0],
                      (nDim + 1) * amd.getSDim().inPlaneIndices()[1]};
    ApplEqu equ = amd.getEqu(amd.getSDimMax());
    int nGroups = equ.coeffLength();
    for (int i = 0; i < nGroups; i++) {
      CoeffValue[] nar =
        {equ.get("mur").get(i),
         equ.get("epsilonr").get(i),
         equ.get("sigma").get(i),
         equ.get("n").get(i)};

      // Only three pairs change anything: TM with TETM copies mur only, TETM with TM or TE fills
      // the in-plane entries of all four, and TE with TETM fills out-of-plane for all but mur.
      // Every other pair leaves the coefficients unchanged.
      if (get().equals("TM")  &&  prop.equals("TETM")) {
        // Out-of-plane component of mur from the first component
        nar[0].set(outDim, 0, nar[0].getPlain(0, 0));
      }
      else if (get().equals("TETM")  &&  (prop.equals("TM") || prop.equals("TE")))
      {
        // In-plane components from the out-of-plane component
        for (int j = 0; j < nar.length; j++) {
          // Both in-plane entries take the out-of-plane value, for example the value at flat index
          // 8 is copied to 0 and 4.
          nar[j].set(planeDim[0], 0, nar[j].getPlain(outDim, 0));
          nar[j].set(planeDim[1], 0, nar[j].getPlain(outDim, 0));
        }
      }
      else if (get().equals("TE")  &&  prop.equals("TETM"))  {
        // Out-of-plane component from the first component, except mur
        for (int j = 1; j < nar.length; j++) {
          // The loop starts at 1, so mur at index 0 is skipped.
          nar[j].set(outDim, 0, nar[j].getPlain(0, 0));
        }
      }
    }

  }


}
