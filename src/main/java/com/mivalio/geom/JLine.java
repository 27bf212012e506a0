/*
 * Turns coordinate rows into explicit line segments, and then into either one geometry object or a
 * MATLAB-style command. The constructor checks the point count and stores each segment as a
 * start/end pair per dimension. init later makes a 1D, 2D or 3D object from each stored segment
 * and merges several objects into one. toMatlab writes the matching solid1/curveN calls from the
 * same stored segments.
 */
package com.mivalio.geom;

import com.mivalio.util.CommandUtil;
import com.mivalio.util.FlException;

public class JLine extends JGeom {

  public static final int SEGMENTS = 1;
  public static final int POLYLINE = 2;
  public static final int CLOSED_POLYLINE = 3;
  public static final int SOLID_POLYLINE = 4;

  private double[][][] coords;
  private int sDim;
  private int type;

  public JLine(double[][] coords, int sdim, int type) throws FlException {
    int n = coords[0].length;
    // At least two points are needed, and SEGMENTS pairs consecutive points, so an odd count such
    // as 5 is rejected.
    if (n < 2 || (type == SEGMENTS && n % 2 != 0)) {
      throw new FlException("Invalid_coordinate_array_length.");
    }
    int nSeg = segmentCount(coords, type);
    double[][][] c = new double[nSeg][sdim][2];
    for (int i = 0; i < nSeg; i++) {
      for (int k = 0; k < sdim; k++) {
        switch (type) {
          case SEGMENTS:
            c[i][k][0] = coords[k][2*i];
            c[i][k][1] = coords[k][2*i+1];
            break;
          case POLYLINE:
          case CLOSED_POLYLINE:
          case SOLID_POLYLINE:
            c[i][k][0] = coords[k][i];
            // i+1 runs past the last point only for the extra closing segment of a closed or solid
            // polyline, and then the end wraps to point 0; with 4 points whose ends differ,
            // segment 3 runs from point 3 to point 0.
            if (coords[k].length > (i + 1)) {
              c[i][k][1] = coords[k][i+1];
            }
            else {
              // Loop back to first point
              c[i][k][1] = coords[k][0];
            }
            break;
        }
      }
    }
    this.coords = c;
    this.sDim = sdim;
    this.type = type;
  }

  /**
   * Six points give 3 segments for SEGMENTS and 5 for POLYLINE. Closed and solid types get a
   * sixth, closing segment only when the first and last points differ in some row. Any other type
   * returns -1, and the constructor's allocation then throws NegativeArraySizeException.
   */
  private int segmentCount(double[][] coords, int type) {
    int nC = coords[0].length;
    switch (type) {
      case SEGMENTS:
        return nC / 2;
      case POLYLINE:
        return nC - 1;
      case CLOSED_POLYLINE:
      case SOLID_POLYLINE:
        for (int k = 0; k < coords.length; k++) {
          if (coords[k][0] != coords[k][nC-1]) return nC;
        }
        return nC - 1;
    }
    return -1;
  }

  /**
   * Each segment becomes one object built from its per-dimension start/end pairs. Several objects
   * are merged with csg in 1D and with coerce otherwise, where output kind 2 is picked only for a
   * 2D solid polyline, matching coerceFunctionName.
   */
  public void init(JGeom parent) throws FlException {
    Geom[] objs = new Geom[coords.length];
    switch (sDim) { // Create line segments of desired type
      case 1:
        for (int i = 0; i < objs.length; i++) {
          double[][] seg = coords[i];
          objs[i] = new Geom1(1, seg[0]);
        }
        break;
      case 2:
        for (int i = 0; i < objs.length; i++) {
          double[][] seg = coords[i];
          objs[i] = Geom2.createCurve(seg[0], seg[1],
                                new double[] { 1, 1 });
        }
        break;
      case 3:
        for (int i = 0; i < objs.length; i++) {
          double[][] seg = coords[i];
          objs[i] = Geom3.createLine1(seg[0], seg[1], seg[2]);
        }
        break;
    }
    if (objs.length == 1)
      setGeom(objs[0]);
    else {
      if (sDim == 1) {
        setGeom(Geom.csg(objs, sDim, Geom.getEmptyInProp(), Geom.getOutProp()));
        setGeomType(1);
      }
      else {
        int out = (sDim == 2 && type == SOLID_POLYLINE) ? 2 : 1;
        setGeom(Geom.coerce(objs, sDim, out, Geom.getEmptyInProp(), Geom.getOutProp()));
      }
    }
  }

  /**
   * One segment gives "var=curve2(...);". Several are listed in a cell array named carr, joined by
   * ", ..." continuations, and merged with geomcoerce, whose first argument matches the merge that
   * init performs.
   */
  public String toMatlab(String varName, String parName) {
    StringBuffer sb = new StringBuffer(100);
    if (coords.length == 1) {
      sb.append(varName).append('=');
      appendCoords(matlabFunctionName(), sb);
      sb.append(';');
    }
    else {
      sb.append("carr={");
      appendCoords(matlabFunctionName(), sb);
      sb.append("};").append('\n').append(varName).append('=');
      sb.append("geomcoerce('").append(coerceFunctionName()).append("',carr);");
    }
    return sb.toString();
  }

  private String matlabFunctionName() {
    return (sDim == 1) ? "solid1" : "curve" + sDim;
  }

  private String coerceFunctionName() {
    return (sDim == 1 || (sDim == 2 && type == SOLID_POLYLINE)) ? "solid" : "curve";
  }

  private void appendCoords(String funcName, StringBuffer sb) {
    int nSeg = coords.length;
    for (int i = 0; i < nSeg; i++) {
      double[][] seg = coords[i];
      if (i > 0) sb.append("  ");
      sb.append(funcName).append('(');
      sb.append(formatArray(seg)).append(')');
      if (i < (nSeg - 1)) sb.append(", ...").append('\n');
    }
  }

  private String formatArray(double[][] seg) {
    StringBuffer sb = new StringBuffer();
    sb.append(CommandUtil.array(seg[0]));
    for (int k = 1; k < seg.length; k++) {
      sb.append(',').append(CommandUtil.array(seg[k]));
    }
    return sb.toString();
  }

}
