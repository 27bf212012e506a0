/*
 * Static helpers that build expression strings from the conductivity-plus-permittivity matrix
 * returned by Em_Util.sigPlusjOmegaEps. sigmacInverse inverts that matrix. sigmacInverseSigmaVel
 * multiplies the inverse by the bname matrix and combines the product with the velocity
 * components. sigPlusjOmegaEpsTilde applies transposeDividedByDeterminant to the matrix instead.
 */
package com.mivalio.em;

import com.mivalio.api.Em_Util;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.util.FlApiUtil;

public class InPlaneCurrents_Util
{
  private InPlaneCurrents_Util() {}

  public static String[] sigPlusjOmegaEpsTilde(int ndim, ApplEqu ac, ApplMode ap, String bname, String matchdefault, boolean hasnodes)
  {
    // The final argument passes true for the assignment flag, so this variant has no useassign
    // parameter.
    return Em_Util.transposeDividedByDeterminant(Em_Util.sigPlusjOmegaEps(ndim, ac, ap, bname, matchdefault, hasnodes, true));
  }

  public static String[] sigmacInverseSigmaVel(int ndim, ApplEqu ac, ApplMode ap, String bname, String matchdefault, boolean hasnodes, boolean useassign)
  {
    // Only the first two suffixes are used, as the in-plane row and column names.
    String[] sd = ap.getSDim().sDimCompute();
    String[] sigmac_inv = sigmacInverse(ndim, ac, ap, bname, matchdefault, hasnodes, useassign);
    // Each entry combines sigmac_inv entries 0 and 2, or 1 and 3, with the bname components named
    // bname plus two suffixes. For example, entry 0 is inv[0]*b(0,0) + inv[2]*b(1,0), written with
    // the sd suffixes.
    String[] tempSV = { "(" + sigmac_inv[0] + "*" + FlApiUtil.getAssign(ac, ap, bname + sd[0] + sd[0], ndim, useassign) + "+" + sigmac_inv[2] + "*" + FlApiUtil.getAssign(ac, ap, bname + sd[1] + sd[0], ndim, useassign) + ")", "(" + sigmac_inv[1] + "*" + FlApiUtil.getAssign(ac, ap, bname + sd[0] + sd[0], ndim, useassign) + "+" + sigmac_inv[3] + "*" + FlApiUtil.getAssign(ac, ap, bname + sd[1] + sd[0], ndim, useassign) + ")", "(" + sigmac_inv[0] + "*" + FlApiUtil.getAssign(ac, ap, bname + sd[0] + sd[1], ndim, useassign) + "+" + sigmac_inv[2] + "*" + FlApiUtil.getAssign(ac, ap, bname + sd[1] + sd[1], ndim, useassign) + ")", "(" + sigmac_inv[1] + "*" + FlApiUtil.getAssign(ac, ap, bname + sd[0] + sd[1], ndim, useassign) + "+" + sigmac_inv[3] + "*" + FlApiUtil.getAssign(ac, ap, bname + sd[1] + sd[1], ndim, useassign) + ")" };
    // Returns two components: the first is t1*v1 - t3*v0 and the second is t2*v0 - t0*v1, where t
    // is tempSV and v0 and v1 are the velocity components named by sd.
    return new String[] { tempSV[1] + "*" + FlApiUtil.getAssign(ac, ap, "v" + sd[1], ndim, useassign) + "-" + tempSV[3] + "*" + FlApiUtil.getAssign(ac, ap, "v" + sd[0], ndim, useassign), tempSV[2] + "*" + FlApiUtil.getAssign(ac, ap, "v" + sd[0], ndim, useassign) + "-" + tempSV[0] + "*" + FlApiUtil.getAssign(ac, ap, "v" + sd[1], ndim, useassign) };
  }

  public static String[] sigmacInverse(int ndim, ApplEqu ac, ApplMode ap, String bname, String matchdefault, boolean hasnodes, boolean useassign)
  {
    return FlApiUtil.inverse(Em_Util.sigPlusjOmegaEps(ndim, ac, ap, bname, matchdefault, hasnodes, useassign));
  }
}
