package com.mivalio.sme;

import com.mivalio.api.server.ApplModeArgs;
import com.mivalio.api.server.EmptyApplModeArgs;

/**
 * Plane strain: the structural mode of a 2D cross-section of a long solid, with the in-plane
 * displacements u, v; the out-of-plane strains vanish.
 */
public class SmePlaneStrain extends SmeSolid3 {

  public SmePlaneStrain(ApplModeArgs args) {
    super(args);
  }

  public SmePlaneStrain(EmptyApplModeArgs args) {
    super(args);
  }

  public String getName() {
    return "Plane_Strain";
  }

  public String defaultAbbrev() {
    return "smpn";
  }

  protected int nNormalStrains() {
    return 2;
  }

  protected String[][] strains(String[] x, Deriv dv, String r) {
    String[] u = getDim();
    return new String[][] {{"e" + x[0], "e" + x[1], "e" + x[0] + x[1]},
                           {dv.d(u[0], 0), dv.d(u[1], 1), shear(dv, u[0], 1, u[1], 0)}};
  }
}
