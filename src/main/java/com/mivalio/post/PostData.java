package com.mivalio.post;

import java.io.Serializable;

/**
 * Evaluated post data, filled by Xmesh.postEval: points p (one row per coordinate), elements t
 * (one row per element node, 0-based indices into p), element data q and point values d (one row
 * per expression, one value per point).
 */
public class PostData implements Serializable {

  private float[][] p;
  private int[][] t;
  private double[][] q;
  private double[][] d;

  /**
   * Empty data of space dimension sDim on elements of dimension eDim, until an evaluation fills
   * it.
   */
  public PostData(int sDim, int eDim) {
    this.p = new float[sDim][0];
    this.t = new int[eDim + 1][0];
    this.d = new double[0][];
  }

  public float[][] getP() {
    return p;
  }

  public void setP(float[][] p) {
    this.p = p;
  }

  public int[][] getT() {
    return t;
  }

  public void setT(int[][] t) {
    this.t = t;
  }

  public double[][] getQ() {
    return q;
  }

  public void setQ(double[][] q) {
    this.q = q;
  }

  public double[][] getD() {
    return d;
  }

  public void setD(double[][] d) {
    this.d = d;
  }

  int nPoints() {
    return p.length == 0 ? 0 : p[0].length;
  }
}
