/*
 * Property switching non-Newtonian flow on or off; a change asks for an element reset and, through
 * propConvert, returns boundary groups of laminar type to the default type when the mode no longer
 * allows laminar inflow.
 */
package com.mivalio.cfd;

import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.Fem;

import java.util.HashMap;

public class NonNewtonianProp extends ApplProp {

  public NonNewtonianProp(String defval) {
    super("nonnewtonian", "Non-Newtonian_flow", new String[] {"On", "Off"}, new String[] {"On", "Off"}, defval);
  }

  public boolean needElementReset() { return true; }
  
  public void propConvert(Fem fem, ApplMode am, String newState, HashMap userSpec) {
    resetLaminarInflow(am, am.getEqu(am.getSDimMax()-1), newState);
}
  
  private void resetLaminarInflow(ApplMode am, ApplEqu equ, String newValue) {
    Coeff tc = equ.get("type");
    int groups = tc.length();
    // am must be a CfdApplMode or this cast throws.
    if (! ((CfdApplMode)am).useLaminarInflowBc() ) {
      for (int i=0; i<groups; i++) {
        if (tc.get(i).get().equals("(laminar)")) {
          tc.set(i, tc.getDefault());
        }
      }
    }
}

}
