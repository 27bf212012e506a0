/*
 * Turns a set of points into point geometry or into a MATLAB-style command. init makes one point
 * object per column, passes the parent's geometry only in the 2D case, and coerces several points
 * into one object. toMatlab writes the matching pointN calls, wrapped in a geomcoerce cell array
 * when there is more than one point.
 */
package com.mivalio.geom;

import com.mivalio.util.FlException;
import com.mivalio.util.FlStringUtil;

public class JPoint extends JGeom {

  private double[][] coords;
  private int sDim;

  public JPoint(double[][] coords, int sdim) {
    this.coords = coords;
    this.sDim = sdim;
  }

  public void init(JGeom parent) throws FlException {
    Geom[] objs = new Geom[coords[0].length];
    Geom geom = (parent == null) ? null : parent.getGeom();
    switch (sDim) { // Create point of desired type
      case 1:
        for (int i = 0; i < objs.length; i++) {
          objs[i] = new Geom1(0, new double[] { coords[0][i] });
        }
        break;
      case 2:
        for (int i = 0; i < objs.length; i++) {
          objs[i] = Geom2.createPoint(coords[0][i], coords[1][i], geom);
        }
        break;
      case 3:
        for (int i = 0; i < objs.length; i++) {
          objs[i] = Geom3.createPoint(coords[0][i], coords[1][i], coords[2][i]);
        }
        break;
    }
    if (objs.length == 1)
      setGeom(objs[0]);
    else
      setGeom(Geom.coerce(objs, sDim, 0,
                          Geom.getEmptyInProp(), Geom.getOutProp()));
  }

  public String toMatlab(String varName, String parName) {
    StringBuffer sb = new StringBuffer(100);
    // coords holds one row per dimension; the columns are the points
    if (coords[0].length == 1) {
      sb.append(varName).append('=');
      appendPoints("point" + sDim, sb);
      sb.append(';');
    }
    else {
      sb.append("parr={");
      appendPoints("point" + sDim, sb);
      sb.append("};").append('\n').append(varName).append('=');
      sb.append("geomcoerce('point',parr);");
    }
    return sb.toString();
  }

  private void appendPoints(String funcName, StringBuffer sb) {
    int nPoint = coords[0].length;
    // Each call lists one column, so two 2D points give "point2(x0,y0), ...\n  point2(x1,y1)".
    for (int i = 0; i < nPoint; i++) {
      if (i > 0) sb.append("  ");
      sb.append(funcName).append('(');
      sb.append(FlStringUtil.valueOf(coords[0][i]));
      for (int k = 1; k < sDim; k++) {
        sb.append(',').append(FlStringUtil.valueOf(coords[k][i]));
      }
      sb.append(')');
      if (i < (nPoint - 1)) sb.append(", ...").append('\n');
    }
  }

}
