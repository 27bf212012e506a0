package com.mivalio.sme;

import com.mivalio.api.server.ApplModeArgs;
import com.mivalio.api.server.EmptyApplModeArgs;

/**
 * Axial symmetry, stress-strain: the structural mode of a solid of revolution in the r-z plane.
 * The dependent variables are uor (the radial displacement over r) and w (the axial
 * displacement), so the radial displacement uaxi = r*uor stays regular on the axis; the strains
 * add the hoop strain uor.
 */
public class SmeAxialSolid extends SmePlaneStrain {

  public SmeAxialSolid(ApplModeArgs args) {
    super(args);
  }

  public SmeAxialSolid(EmptyApplModeArgs args) {
    super(args);
  }

  public String getName() {
    return "Axial_Symmetry_Stress-Strain";
  }

  public String defaultAbbrev() {
    return "smaxi";
  }

  public String[] defaultDim(int n) {
    return new String[] {"uor", "w"};
  }

  /** The radial displacement r*uor and the axial displacement. */
  protected String[] disp(String suffix) {
    String[] d = getDim();
    return new String[] {getSDim().getRadialAxis() + "*" + d[0] + suffix, d[1] + suffix};
  }

  /** The radial acceleration is uaxi_tt in every analysis. */
  protected String[] accelNames() {
    String[] a = super.accelNames();
    a[0] = "uaxi_tt";
    return a;
  }

  protected int nNormalStrains() {
    return 3;
  }

  protected String[][] strains(String[] x, Deriv dv, String r) {
    String[] u = getDim();
    return new String[][] {
        {"e" + x[0], "e" + getSDim().getOutOfPlane(), "e" + x[1], "e" + x[0] + x[1]},
        {u[0] + "+" + r + "*" + dv.d(u[0], 0), u[0], dv.d(u[1], 1),
         "0.5*(" + r + "*" + dv.d(u[0], 1) + "+" + dv.d(u[1], 0) + ")"}};
  }
}
