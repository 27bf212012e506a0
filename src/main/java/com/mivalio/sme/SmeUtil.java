package com.mivalio.sme;

import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.SDim;

/**
 * Coordinate systems of the structural modes. Every entity has the global system; a coordinate
 * system of another name s is given by the model's variables s_T&lt;x&gt;&lt;y&gt;, row x of its
 * transformation matrix being its local axis x in global components.
 */
public class SmeUtil {

  /** The name of the global coordinate system. */
  public static final String GLOBAL = "global";

  private SmeUtil() {
  }

  /**
   * {names, descriptions} of the coordinate systems every entity has, whatever the model holds:
   * the global one.
   *
   * @param edim   the entity dimension of the settings
   * @param nsdims the number of space dimensions
   * @param sdimMax the top entity dimension of the mode
   * @param ndims  the number of dependent variables of the mode
   */
  public static String[][] getFixedCoordSysNamesAndDescr(int edim, int nsdims, int sdimMax,
                                                         int ndims) {
    return new String[][] {{GLOBAL}, {"Global_coordinate_system"}};
  }

  /**
   * {names, descriptions} of the coordinate systems a settings dialog offers: the fixed ones (the
   * model has no others to list).
   */
  public static String[][] getCoordSysNamesAndDescr(int edim, int nsdims, int sdimMax, int ndims) {
    return getFixedCoordSysNamesAndDescr(edim, nsdims, sdimMax, ndims);
  }

  /**
   * The text appended to direction labels, per direction i: {i in a fixed system, i in another
   * (local) system}, e.g. {"x", "xl"}.
   */
  public static String[][] getAppendString(int edim, int nsdims, int sdimMax, String[] sdims) {
    String[][] s = new String[sdimMax][];
    for (int i = 0; i < sdimMax; i++)
      s[i] = new String[] {sdims[i], sdims[i] + "l"};
    return s;
  }

  /**
   * The transformation matrix of the coordinate system transf in the mode's frame, as
   * expressions: its columns are the local axes, entry [q][p] being global component q of local
   * axis p. The global system gives the identity.
   */
  public static String[][] addTransfString(SDim sdim, String transf, ApplMode app) {
    String[] x = sdim.sDimCompute();
    String[][] t = new String[x.length][x.length];
    for (int q = 0; q < x.length; q++)
      for (int p = 0; p < x.length; p++)
        t[q][p] = transf.equals(GLOBAL) ? (p == q ? "1" : "0") : transf + "_T" + x[p] + x[q];
    return t;
  }
}
