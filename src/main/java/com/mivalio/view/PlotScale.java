package com.mivalio.view;

import java.io.Serializable;

/**
 * Placement of something drawn: a translation added to its coordinates. A plot holder has one for
 * its scene, and each geometry mesh has one for its own placement in the view.
 */
public class PlotScale implements Serializable {

  /** Depth offset unit between plots drawn on top of each other. */
  public static final float OFFSET_UNIT = 0.001f;

  private double[] offset = new double[0];

  /**
   * Moves the placement by d.
   */
  public void translate(double[] d) {
    if (d.length > offset.length) {
      double[] o = new double[d.length];
      System.arraycopy(offset, 0, o, 0, offset.length);
      offset = o;
    }
    for (int i = 0; i < d.length; i++)
      offset[i] += d[i];
  }

  /**
   * The translation along axis i, 0 beyond the given axes.
   */
  double offset(int i) {
    return i < offset.length ? offset[i] : 0;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer("[");
    for (int i = 0; i < offset.length; i++)
      sb.append(i > 0 ? " " : "").append(offset[i]);
    return sb.append("]").toString();
  }
}
