package com.mivalio.view;

import java.io.Serializable;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Plot data that the server builds and the client draws: points p (one row per coordinate),
 * elements t (one row per element node, 0-based point indices), element data q, point data (one
 * row per expression) and the element lists of each dimension.
 */
public class PlotMesh implements Serializable {

  private float[][] p;
  private final int[][] t;
  private final double[][] q;
  private final double[][] data;
  private ColorTable colorTable;
  private final int colorIndex;
  private String[] legend;
  private final float[][] normals;
  private double[][] gridLevels;
  private double[][] dataExport;
  private final int[][][] dom = new int[4][][];
  private boolean xLog, yLog;

  public PlotMesh(float[][] p, int[][] t, double[][] q, double[][] data) {
    this(p, t, q, data, null, 0, null, null, null);
  }

  /**
   * colorIndex is the data row that colors the plot.
   */
  public PlotMesh(float[][] p, int[][] t, double[][] q, double[][] data, ColorTable colorTable,
                  int colorIndex, String[] legend, float[][] normals, double[][] gridLevels) {
    this.p = p;
    this.t = t;
    this.q = q;
    this.data = data;
    this.colorTable = colorTable;
    this.colorIndex = colorIndex;
    this.legend = legend;
    this.normals = normals;
    this.gridLevels = gridLevels;
  }

  public float[][] getP() {
    return p;
  }

  public void setP(float[][] p) {
    this.p = p;
  }

  int[][] getT() {
    return t;
  }

  public double[][] getQ() {
    return q;
  }

  public double[][] getData() {
    return data;
  }

  public boolean isEmpty() {
    return p == null || p.length == 0 || p[0].length == 0;
  }

  /**
   * The elements of dimension d: the elements themselves, their boundary facets one dimension
   * lower (faces that only one element has), or every point for dimension 0. Lists set with
   * setDom come first.
   */
  public int[][] getDom(int d) {
    if (dom[d] != null)
      return dom[d];
    int eDim = t == null ? -1 : t.length - 1;
    if (d == eDim)
      return t;
    if (d == 0) {
      int[] all = new int[isEmpty() ? 0 : p[0].length];
      for (int i = 0; i < all.length; i++)
        all[i] = i;
      return new int[][] {all};
    }
    if (d == eDim - 1)
      return boundaryFacets();
    return null;
  }

  public void setDom(int d, int[][] elements) {
    dom[d] = elements;
  }

  private int[][] boundaryFacets() {
    int n = t.length;
    Map<String, int[]> once = new LinkedHashMap<String, int[]>();
    for (int e = 0; e < t[0].length; e++) {
      for (int skip = 0; skip < n; skip++) {
        int[] f = new int[n - 1];
        for (int k = 0, j = 0; k < n; k++)
          if (k != skip)
            f[j++] = t[k][e];
        int[] s = f.clone();
        Arrays.sort(s);
        String key = Arrays.toString(s);
        if (once.remove(key) == null)
          once.put(key, f);
      }
    }
    int[][] res = new int[n - 1][once.size()];
    int e = 0;
    for (int[] f : once.values()) {
      for (int k = 0; k < f.length; k++)
        res[k][e] = f[k];
      e++;
    }
    return res;
  }

  public void setXAxisLog(boolean on) {
    xLog = on;
  }

  public void setYAxisLog(boolean on) {
    yLog = on;
  }

  public void setLegendStrings(String[] legend) {
    this.legend = legend;
  }

  public void setGridLevels(double[][] levels) {
    gridLevels = levels;
  }

  /**
   * Values for export, one row per expression.
   */
  public void setDataExport(double[][] values) {
    dataExport = values;
  }

  public double[][] getDataExport() {
    return dataExport;
  }

  public void setColorTable(ColorTable ct) {
    colorTable = ct;
  }

  public String toString() {
    StringBuffer sb = new StringBuffer();
    sb.append(isEmpty() ? 0 : p[0].length).append(" points, ");
    sb.append(t == null || t.length == 0 ? 0 : t[0].length).append(" elements");
    if (data != null && data.length > colorIndex && data[colorIndex] != null
        && data[colorIndex].length > 0) {
      double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
      for (double v : data[colorIndex]) {
        if (v < min) min = v;
        if (v > max) max = v;
      }
      sb.append(", data ").append(min).append(" to ").append(max);
    }
    if (legend != null)
      sb.append(", legend ").append(Arrays.toString(legend));
    if (colorTable != null)
      sb.append(", colors ").append(colorTable);
    if (dataExport != null)
      sb.append(", ").append(dataExport.length).append(" export rows");
    if (gridLevels != null)
      sb.append(", grid of ").append(gridLevels.length).append(" axes");
    if (normals != null)
      sb.append(", with normals");
    if (xLog || yLog)
      sb.append(", log axes ").append(xLog ? "x" : "").append(yLog ? "y" : "");
    return sb.toString();
  }
}
