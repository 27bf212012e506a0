package com.mivalio.post;

import com.mivalio.mesh.Mesh;
import com.mivalio.util.FlException;
import com.mivalio.util.Prop;
import com.mivalio.xmesh.Solution;
import com.mivalio.xmesh.Xmesh;

import java.util.Arrays;

/**
 * Server-side post-processing helpers: grids, bounds, interpolation and automatic scales. The
 * properties carry the extended mesh as "xmesh" and the solution as "u".
 */
public class PostUtilServer {

  /** Levels per axis of a grid whose level property is missing. */
  private static final int DEFAULT_LEVELS = 15;

  static Xmesh xmesh(Prop prop) throws FlException {
    Xmesh xm = (Xmesh) prop.getJObject("xmesh");
    if (xm == null)
      throw new FlException("No_extended_mesh_exists.");
    return xm;
  }

  static Solution solution(Prop prop) throws FlException {
    return prop.got("u") ? (Solution) prop.getJObject("u") : null;
  }

  /**
   * The 1-based geometry numbers of "geomnum" (an integer or a vector), {1} when not given.
   */
  static int[] geomnum(Prop prop) throws FlException {
    if (!prop.got("geomnum"))
      return new int[] {1};
    return prop.isInt("geomnum") ? new int[] {prop.getInt("geomnum")}
                                 : prop.getVectorInt("geomnum");
  }

  static int sDim(Prop prop) throws FlException {
    return xmesh(prop).getGeomSDimNames(geomnum(prop)[0]).length;
  }

  static Mesh mesh(Prop prop, int geomnum) throws FlException {
    Solution sol = solution(prop);
    Mesh m = xmesh(prop).getMesh(geomnum, sol == null ? 0 : sol.getMCase());
    if (m == null)
      throw new FlException("No_mesh_exists.");
    return m;
  }

  /**
   * Whether the geometry has mesh elements of dimension eDim to evaluate on.
   */
  public static boolean okToPostProcessEdim(Prop prop, int eDim) throws FlException {
    int g = geomnum(prop)[0];
    if (eDim < 0 || eDim > xmesh(prop).getGeomSDimNames(g).length)
      return false;
    return mesh(prop, g).getNumElemEdim(eDim) > 0;
  }

  /**
   * The mesh bounds of the geometries, min and max per axis: {xmin, xmax, ymin, ymax, ...}.
   */
  public static double[] computeMeshBounds(Prop prop) throws FlException {
    double[] res = null;
    for (int g : geomnum(prop)) {
      double[] b = mesh(prop, g).getBounds();
      if (res == null) {
        res = b.clone();
      } else {
        for (int i = 0; i + 1 < Math.min(b.length, res.length); i += 2) {
          res[i] = Math.min(res[i], b[i]);
          res[i + 1] = Math.max(res[i + 1], b[i + 1]);
        }
      }
    }
    return res;
  }

  /**
   * The points of a regular grid in sDim dimensions, one row per coordinate. The levels of axis
   * i come from property names[i]: an integer is a number of levels spread over the mesh bounds,
   * a vector gives the levels. levels[i] gets the levels of axis i.
   */
  public static double[][] regularGrid(Prop prop, int sDim, double[][] levels, String[] names)
      throws FlException {
    double[] bounds = null;
    int n = 1;
    for (int i = 0; i < sDim; i++) {
      if (prop.got(names[i]) && !prop.isInt(names[i])) {
        levels[i] = prop.getVectorDouble(names[i]);
      } else {
        if (bounds == null)
          bounds = computeMeshBounds(prop);
        int count = prop.got(names[i]) ? prop.getInt(names[i]) : DEFAULT_LEVELS;
        levels[i] = linspace(bounds[2 * i], bounds[2 * i + 1], count);
      }
      n *= levels[i].length;
    }
    double[][] grid = new double[sDim][n];
    for (int k = 0; k < n; k++) {
      int rest = k;
      for (int i = 0; i < sDim; i++) {
        grid[i][k] = levels[i][rest % levels[i].length];
        rest /= levels[i].length;
      }
    }
    return grid;
  }

  /**
   * Interpolates exprs at points (one row per coordinate) into out: out gets the points, one
   * point element each, and one value row per expression. The expressions are evaluated on the
   * elements of each geometry in geomnum and interpolated linearly inside them. A point outside
   * every element gets NaN ("usenan" "off": 0), or the values of the nearest evaluated point
   * when extrapolate is set.
   */
  public static void postInterpD(String[] exprs, Xmesh xmesh, Prop prop, PostData out,
                                 double[][] points, int[] geomnum, boolean extrapolate)
      throws FlException {
    int sDim = points.length;
    int np = sDim == 0 ? 0 : points[0].length;
    int eDim = prop.got("edim") ? prop.getInt("edim") : sDim;
    double outside = prop.got("usenan") && "off".equals(prop.getString("usenan")) ? 0 : Double.NaN;
    double[][] vals = new double[exprs.length][np];
    for (double[] v : vals)
      Arrays.fill(v, outside);
    boolean[] found = new boolean[np];
    double[] nearDist = new double[np];
    Arrays.fill(nearDist, Double.POSITIVE_INFINITY);
    double[][] nearVals = new double[np][];
    for (int g : geomnum) {
      prop.setVectorInt("geomnum", new int[] {g});
      prop.setInt("edim", eDim);
      PostData pd = new PostData(sDim, eDim);
      xmesh.postEval(exprs, prop, pd);
      float[][] p = pd.getP();
      int[][] t = pd.getT();
      double[][] d = pd.getD();
      if (d.length < exprs.length)
        continue;
      for (int k = 0; k < np; k++) {
        if (found[k])
          continue;
        double[] x = new double[sDim];
        for (int i = 0; i < sDim; i++)
          x[i] = points[i][k];
        if (eDim == sDim && t.length == sDim + 1) {
          for (int e = 0; e < t[0].length && !found[k]; e++) {
            double[] w = barycentric(p, t, e, x);
            if (w != null) {
              for (int j = 0; j < exprs.length; j++) {
                double v = 0;
                for (int c = 0; c < w.length; c++)
                  v += w[c] * d[j][t[c][e]];
                vals[j][k] = v;
              }
              found[k] = true;
            }
          }
        }
        if (!found[k] && extrapolate) {
          for (int q = 0; q < pd.nPoints(); q++) {
            double dist = 0;
            for (int i = 0; i < sDim; i++)
              dist += (p[i][q] - x[i]) * (p[i][q] - x[i]);
            if (dist < nearDist[k]) {
              nearDist[k] = dist;
              nearVals[k] = new double[exprs.length];
              for (int j = 0; j < exprs.length; j++)
                nearVals[k][j] = d[j][q];
            }
          }
        }
      }
    }
    for (int k = 0; k < np; k++)
      if (!found[k] && nearVals[k] != null)
        for (int j = 0; j < exprs.length; j++)
          vals[j][k] = nearVals[k][j];
    float[][] fp = new float[sDim][np];
    int[][] pts = new int[1][np];
    for (int k = 0; k < np; k++) {
      pts[0][k] = k;
      for (int i = 0; i < sDim; i++)
        fp[i][k] = (float) points[i][k];
    }
    out.setP(fp);
    out.setT(pts);
    out.setD(vals);
  }

  /**
   * The barycentric weights of x in simplex e, or null when x is outside it.
   */
  private static double[] barycentric(float[][] p, int[][] t, int e, double[] x) {
    int n = x.length;
    double[][] a = new double[n][n + 1];
    for (int i = 0; i < n; i++) {
      for (int c = 0; c < n; c++)
        a[i][c] = p[i][t[c + 1][e]] - p[i][t[0][e]];
      a[i][n] = x[i] - p[i][t[0][e]];
    }
    for (int c = 0; c < n; c++) {
      int piv = c;
      for (int r = c + 1; r < n; r++)
        if (Math.abs(a[r][c]) > Math.abs(a[piv][c]))
          piv = r;
      double[] tmp = a[c]; a[c] = a[piv]; a[piv] = tmp;
      if (Math.abs(a[c][c]) < 1e-300)
        return null;
      for (int r = 0; r < n; r++) {
        if (r == c)
          continue;
        double f = a[r][c] / a[c][c];
        for (int k = c; k <= n; k++)
          a[r][k] -= f * a[c][k];
      }
    }
    double[] w = new double[n + 1];
    double sum = 0;
    for (int c = 0; c < n; c++) {
      w[c + 1] = a[c][n] / a[c][c];
      sum += w[c + 1];
    }
    w[0] = 1 - sum;
    for (double v : w)
      if (v < -1e-5)
        return null;
    return w;
  }

  static double[] linspace(double a, double b, int n) {
    double[] v = new double[n];
    for (int i = 0; i < n; i++)
      v[i] = n == 1 ? (a + b) / 2 : a + (b - a) * i / (n - 1);
    return v;
  }

  /**
   * n levels spread evenly strictly between min and max.
   */
  public static double[] positioningArray(double min, double max, int n) {
    double[] v = new double[n];
    for (int i = 0; i < n; i++)
      v[i] = min + (max - min) * (i + 1) / (n + 1);
    return v;
  }

  /**
   * Particle radius scale: the largest radius value becomes 2% of the mean box size.
   */
  public static double computeRadiusAutoScale(float avgBoxDim, double maxVal) {
    return maxVal > 0 ? 0.02 * avgBoxDim / maxVal : 0.01 * avgBoxDim;
  }

  /**
   * Arrow scale: the longest arrow becomes the mean spacing of nNodes arrows in nBoxDim
   * dimensions.
   */
  public static double computeArrowAutoScale(float avgBoxDim, int nNodes, int nBoxDim,
                                             double maxVal) {
    double spacing = avgBoxDim / Math.max(1, Math.pow(nNodes, 1.0 / nBoxDim));
    return maxVal > 0 ? spacing / maxVal : 1;
  }

  /**
   * Deformation scale: the given scale, or automatically one making the largest deformation 10%
   * of the mean box size.
   */
  public static double computeDeformScale(float avgBoxDim, double maxVal, boolean autoScale,
                                          double scale) {
    if (!autoScale)
      return scale;
    return maxVal > 0 ? 0.1 * avgBoxDim / maxVal : 1;
  }
}
