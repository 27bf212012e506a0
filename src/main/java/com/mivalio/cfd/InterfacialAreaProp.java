package com.mivalio.cfd;

import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Fem;

import java.util.HashMap;

public class InterfacialAreaProp extends ApplProp {

  public InterfacialAreaProp() {
    super("interfacial", "Solve_for_interfacial_area/volume", new String[] {"on", "off"}, new String[] {"On", "Off"}, "off");
  }

  public boolean needElementReset() { return true; }
  
  public void propConvert(Fem fem, ApplMode am, String oldState, HashMap userSpec) {
    // Acts on the domain equation.
    resetTwoFilmMass(am, am.getEqu(am.getSDimMax()), oldState);   
}
  
  
  private void resetTwoFilmMass(ApplMode am, ApplEqu equ, String oldValue) {
    Coeff ct = equ.get("masstype");
    // get() already holds the new state, so this runs only when switching from on to off. Domains
    // with two-film mass transfer are then set to "no"; other switches leave masstype unchanged.
    if (get().equals("off")&&oldValue.equals("on")) {
      for (int i=0; i<ct.length(); i++) {
        if (ct.get(i).getPlain(0, 0).equals("twofilm")) {
          ct.set(i, new CoeffValue("no"));
        }
      }
    }
  }
}
