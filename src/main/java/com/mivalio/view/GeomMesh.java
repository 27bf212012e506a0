package com.mivalio.view;

import java.io.Serializable;

/**
 * The display mesh of a geometry: points (one row per coordinate) and the point, edge and face
 * rows that draw it. Point rows are {vertex, domain}; edge rows {vertex, vertex, domain}; face
 * rows {vertex x 4 (the fourth -1 for triangles), up, down, domain}. Domains are 0-based.
 */
public class GeomMesh implements Serializable {

  private static final int[] DOM_ROW = {1, 2, 6};

  private final int resolution;
  private float[][] points;
  private final int[][][] data;
  private int[] invisibleDomains;
  private PlotScale placement = new PlotScale();

  public GeomMesh(int resolution, float[][] points, int[][] pointData, int[][] edgeData) {
    this(resolution, points, pointData, edgeData, null);
  }

  public GeomMesh(int resolution, float[][] points, int[][] pointData, int[][] edgeData,
                  int[][] faceData) {
    this.resolution = resolution;
    this.points = points;
    this.data = new int[][][] {pointData, edgeData, faceData};
  }

  /**
   * The resolution the mesh was made with (5 when it fell back to a wireframe).
   */
  public int getResolution() {
    return resolution;
  }

  public int[] getFailedFaces() {
    return invisibleDomains;
  }

  public void setInvisibleDomains(int[] doms) {
    invisibleDomains = doms;
  }

  /**
   * The placement of the mesh in the view; moving it moves the mesh.
   */
  public PlotScale getPlacement() {
    return placement;
  }

  /**
   * Bounds as {min per axis, max per axis}.
   */
  public double[][] getBounds() {
    float[][] p = placedPoints();
    double[][] b = new double[2][p.length];
    for (int i = 0; i < p.length; i++) {
      if (p[i].length == 0)
        continue;
      b[0][i] = Double.POSITIVE_INFINITY;
      b[1][i] = Double.NEGATIVE_INFINITY;
      for (float v : p[i]) {
        b[0][i] = Math.min(b[0][i], v);
        b[1][i] = Math.max(b[1][i], v);
      }
    }
    return b;
  }

  public Object getCopy() {
    GeomMesh m = new GeomMesh(resolution, copy(points), copy(data[0]), copy(data[1]),
                              copy(data[2]));
    m.invisibleDomains = invisibleDomains == null ? null : invisibleDomains.clone();
    m.placement = new PlotScale();
    double[] off = new double[points.length];
    for (int i = 0; i < off.length; i++)
      off[i] = placement.offset(i);
    m.placement.translate(off);
    return m;
  }

  /**
   * A copy with its placement applied to the points, ready to be combined with others.
   */
  public GeomMesh createMesh() {
    GeomMesh m = new GeomMesh(resolution, placedPoints(), copy(data[0]), copy(data[1]),
                              copy(data[2]));
    m.invisibleDomains = invisibleDomains;
    return m;
  }

  /**
   * Renumbers the domains of level (0 points, 1 edges, 2 faces) through map: domain d becomes
   * map[d].
   */
  public void setDomains(int level, int[] map) {
    int[][] rows = data[level];
    if (rows == null || map == null)
      return;
    int[] dom = rows[DOM_ROW[level]];
    for (int i = 0; i < dom.length; i++)
      if (dom[i] >= 0 && dom[i] < map.length)
        dom[i] = map[dom[i]];
  }

  /**
   * Adds the points and rows of other to this mesh.
   */
  public void append(GeomMesh other) {
    float[][] p0 = placedPoints(), p1 = other.placedPoints();
    int n0 = p0.length == 0 ? 0 : p0[0].length;
    float[][] p = new float[Math.max(p0.length, p1.length)][];
    for (int i = 0; i < p.length; i++) {
      float[] a = i < p0.length ? p0[i] : new float[n0];
      float[] b = i < p1.length ? p1[i] : new float[p1.length == 0 ? 0 : p1[0].length];
      p[i] = new float[a.length + b.length];
      System.arraycopy(a, 0, p[i], 0, a.length);
      System.arraycopy(b, 0, p[i], a.length, b.length);
    }
    for (int level = 0; level < 3; level++) {
      int[][] a = data[level], b = other.data[level];
      if (b == null)
        continue;
      int nVtxRows = level == 2 ? 4 : level + 1;
      int[][] c = new int[b.length][];
      for (int r = 0; r < b.length; r++) {
        int[] ar = a == null ? new int[0] : a[r];
        c[r] = new int[ar.length + b[r].length];
        System.arraycopy(ar, 0, c[r], 0, ar.length);
        for (int j = 0; j < b[r].length; j++) {
          int v = b[r][j];
          c[r][ar.length + j] = r < nVtxRows && v >= 0 ? v + n0 : v;
        }
      }
      data[level] = c;
    }
    points = p;
    placement = new PlotScale();
  }

  private float[][] placedPoints() {
    float[][] p = new float[points.length][];
    for (int i = 0; i < p.length; i++) {
      p[i] = points[i].clone();
      float off = (float) placement.offset(i);
      for (int j = 0; j < p[i].length; j++)
        p[i][j] += off;
    }
    return p;
  }

  private static float[][] copy(float[][] a) {
    float[][] c = new float[a.length][];
    for (int i = 0; i < a.length; i++)
      c[i] = a[i].clone();
    return c;
  }

  private static int[][] copy(int[][] a) {
    if (a == null)
      return null;
    int[][] c = new int[a.length][];
    for (int i = 0; i < a.length; i++)
      c[i] = a[i].clone();
    return c;
  }

  public String toString() {
    return (points.length == 0 ? 0 : points[0].length) + " points, "
        + count(0) + " vertices, " + count(1) + " edges, " + count(2) + " faces";
  }

  private int count(int level) {
    return data[level] == null || data[level].length == 0 ? 0 : data[level][0].length;
  }
}
