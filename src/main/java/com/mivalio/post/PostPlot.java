package com.mivalio.post;

import com.mivalio.util.FlException;
import com.mivalio.util.Prop;
import com.mivalio.view.PlotMesh;
import com.mivalio.xmesh.Solution;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Builds the plot data of the plot commands on the server. Expressions are evaluated by the
 * extended mesh ("xmesh" in the properties) on the solution ("u"); "solnum" selects solutions.
 */
public class PostPlot {

  /** Properties whose expressions become the data rows of an element plot, in this order. */
  private static final String[] DATA_KEYS = {"colorexpr", "heightexpr"};
  private static final String[] DEFORM_KEYS = {"deformxexpr", "deformyexpr", "deformzexpr"};
  private static final String[] ARROW_KEYS = {"arrowxexpr", "arrowyexpr", "arrowzexpr"};
  private static final String[] ARROW_LEVELS = {"arrowxlevels", "arrowylevels", "arrowzlevels"};
  private static final String[] SLICE_LEVELS = {"slicexlevels", "sliceylevels", "slicezlevels"};

  /**
   * Values of exprs on the geometry (at the points of dimension "edim", default 0):
   * [expression][real part, imaginary part][point].
   */
  public static double[][][] geomEval(String[] exprs, Prop prop) throws FlException {
    int eDim = prop.got("edim") ? prop.getInt("edim") : 0;
    prop.setInt("edim", eDim);
    PostData pd = new PostData(PostUtilServer.sDim(prop), eDim);
    String[] parts = new String[2 * exprs.length];
    for (int j = 0; j < exprs.length; j++) {
      parts[2 * j] = "real(" + exprs[j] + ")";
      parts[2 * j + 1] = "imag(" + exprs[j] + ")";
    }
    PostUtilServer.xmesh(prop).postEval(parts, prop, pd);
    double[][][] res = new double[exprs.length][][];
    for (int j = 0; j < exprs.length; j++)
      res[j] = new double[][] {pd.getD()[2 * j], pd.getD()[2 * j + 1]};
    return res;
  }

  /**
   * Values of global exprs for each solution of "solnum" (all when not given):
   * [expression][0][solution].
   */
  public static double[][][] globalEval(String[] exprs, Prop prop) throws FlException {
    int[] sn = solnums(prop);
    double[][][] res = new double[exprs.length][1][sn.length];
    for (int k = 0; k < sn.length; k++) {
      prop.setVectorInt("solnum", new int[] {sn[k]});
      prop.setInt("edim", 0);
      PostData pd = new PostData(0, 0);
      PostUtilServer.xmesh(prop).postEval(exprs, prop, pd);
      double[][] d = pd.getD();
      for (int j = 0; j < exprs.length; j++)
        res[j][0][k] = j < d.length && d[j].length > 0 ? d[j][0] : Double.NaN;
    }
    return res;
  }

  /**
   * One graph per global expression of "expr" against the solution parameter; null when no
   * expression has a number to plot.
   */
  public static PlotMesh[] globalPlotMulti(Prop prop) throws FlException {
    String[] exprs = exprs(prop, "expr");
    double[] x = parameters(prop, solnums(prop));
    double[][][] v = globalEval(exprs, prop);
    List<PlotMesh> res = new ArrayList<PlotMesh>();
    for (int j = 0; j < exprs.length; j++) {
      PlotMesh m = graph(new double[][] {x}, new double[][] {v[j][0]}, new String[] {exprs[j]});
      if (!m.isEmpty())
        res.add(m);
    }
    return res.isEmpty() ? null : res.toArray(new PlotMesh[res.size()]);
  }

  /**
   * The elements of dimension evalEDim with the values of "colorexpr" and "heightexpr" (data
   * rows in that order; colorIndex picks the coloring row), displaced by "deformxexpr" ... times
   * "deformscale" (a number, or automatic) when given.
   */
  public static PlotMesh elemPlot(PostServer server, Prop prop, int plotSDim, int evalEDim,
                                  int colorIndex) throws FlException {
    String[] data = present(prop, DATA_KEYS);
    String[] deform = present(prop, DEFORM_KEYS);
    String[] all = new String[data.length + deform.length];
    System.arraycopy(data, 0, all, 0, data.length);
    System.arraycopy(deform, 0, all, data.length, deform.length);
    PostData pd = server.getPostData(server.postEval(all, prop, plotSDim, evalEDim));
    server.clearResults();
    float[][] p = pd.getP();
    double[][] d = pd.getD();
    if (deform.length > 0 && d.length == all.length)
      p = deformed(p, Arrays.copyOfRange(d, data.length, all.length), prop);
    return new PlotMesh(p, pd.getT(), pd.getQ(), Arrays.copyOf(d, Math.min(d.length, data.length)),
                        null, colorIndex, data, null, null);
  }

  /**
   * The first expression of "expr" on the elements of dimension evalEDim. As a graph
   * (plotSDim 1): one line per solution against "xexpr" or the first coordinate, labelled with
   * solLabels; otherwise the elements with the values of the first solution.
   */
  public static PlotMesh domainElemPlot(PostServer server, Prop prop, int plotSDim, int evalEDim,
                                        String[] solLabels) throws FlException {
    String y = exprs(prop, "expr")[0];
    int sDim = PostUtilServer.sDim(prop);
    if (plotSDim >= 2) {
      PostData pd = server.getPostData(server.postEval(new String[] {y}, prop, sDim, evalEDim));
      server.clearResults();
      return new PlotMesh(pd.getP(), pd.getT(), pd.getQ(), pd.getD());
    }
    boolean hasX = prop.got("xexpr");
    String[] ev = hasX ? new String[] {y, prop.getString("xexpr")} : new String[] {y};
    int[] sn = solnums(prop);
    double[][] xs = new double[sn.length][], ys = new double[sn.length][];
    for (int k = 0; k < sn.length; k++) {
      prop.setVectorInt("solnum", new int[] {sn[k]});
      PostData pd = server.getPostData(server.postEval(ev, prop, sDim, evalEDim));
      double[] x = hasX ? pd.getD()[1] : toDouble(pd.getP()[0]);
      double[] v = pd.getD()[0];
      Integer[] order = new Integer[x.length];
      for (int i = 0; i < order.length; i++)
        order[i] = i;
      final double[] xk = x;
      Arrays.sort(order, (a, b) -> Double.compare(xk[a], xk[b]));
      xs[k] = new double[x.length];
      ys[k] = new double[x.length];
      for (int i = 0; i < order.length; i++) {
        xs[k][i] = x[order[i]];
        ys[k][i] = v[order[i]];
      }
    }
    server.clearResults();
    return graph(xs, ys, solLabels);
  }

  /**
   * The first expression of "expr" along the cross-section line (the points of line). As a
   * graph (plotSDim 1): one line per solution against the arc length, labelled with solLabels;
   * otherwise the line with the values of the first solution.
   */
  public static PlotMesh crossLinePlot(PostServer server, Prop prop, int plotSDim, PlotMesh line,
                                       String[] solLabels) throws FlException {
    String[] y = {exprs(prop, "expr")[0]};
    float[][] lp = line.getP();
    int n = lp[0].length;
    double[][] pts = new double[lp.length][];
    for (int i = 0; i < lp.length; i++)
      pts[i] = toDouble(lp[i]);
    double[] arc = new double[n];
    for (int k = 1; k < n; k++) {
      double s = 0;
      for (int i = 0; i < pts.length; i++)
        s += (pts[i][k] - pts[i][k - 1]) * (pts[i][k] - pts[i][k - 1]);
      arc[k] = arc[k - 1] + Math.sqrt(s);
    }
    int[] sn = solnums(prop);
    double[][] xs = new double[sn.length][], ys = new double[sn.length][];
    for (int k = 0; k < sn.length; k++) {
      prop.setVectorInt("solnum", new int[] {sn[k]});
      xs[k] = arc;
      ys[k] = server.getPostData(server.postInterp(y, pts.length, 0, prop, pts, false)).getD()[0];
    }
    server.clearResults();
    if (plotSDim < 2)
      return graph(xs, ys, solLabels);
    int[][] seg = new int[2][Math.max(0, n - 1)];
    for (int k = 0; k + 1 < n; k++) {
      seg[0][k] = k;
      seg[1][k] = k + 1;
    }
    return new PlotMesh(lp, seg, null, new double[][] {ys[0]});
  }

  /**
   * Graphs of the first expression of "expr" against the solution parameter, one line per
   * point: the coordinates "pointx", "pointy", "pointz" when atCoords, otherwise the geometry
   * vertices of the domain selection.
   */
  public static PlotMesh crossDomainPointPlot(PostServer server, Prop prop, int plotSDim,
                                              boolean atCoords) throws FlException {
    String[] y = {exprs(prop, "expr")[0]};
    int sDim = PostUtilServer.sDim(prop);
    double[][] coords = null;
    if (atCoords) {
      coords = new double[sDim][];
      for (int i = 0; i < sDim; i++)
        coords[i] = prop.getVectorDouble("point" + "xyz".charAt(i));
    }
    int[] sn = solnums(prop);
    double[][] vals = new double[sn.length][];
    for (int k = 0; k < sn.length; k++) {
      prop.setVectorInt("solnum", new int[] {sn[k]});
      int[] sel = atCoords ? server.postInterp(y, sDim, 0, prop, coords, false)
                           : server.postEval(y, prop, sDim, 0);
      vals[k] = server.getPostData(sel).getD()[0];
    }
    server.clearResults();
    int nPts = sn.length == 0 ? 0 : vals[0].length;
    double[] x = parameters(prop, sn);
    double[][] xs = new double[nPts][], ys = new double[nPts][];
    String[] legend = new String[nPts];
    for (int q = 0; q < nPts; q++) {
      xs[q] = x;
      ys[q] = new double[sn.length];
      for (int k = 0; k < sn.length; k++)
        ys[q][k] = vals[k][q];
      legend[q] = "Point " + (q + 1);
    }
    return graph(xs, ys, legend);
  }

  /**
   * The expressions of "expr" on the regular grid of "slicexlevels", "sliceylevels",
   * "slicezlevels".
   */
  public static PlotMesh crossSlicePlot(PostServer server, Prop prop, int plotSDim)
      throws FlException {
    return gridPlot(server, prop, exprs(prop, "expr"), SLICE_LEVELS);
  }

  /**
   * The arrow components "arrowxexpr" ... on the regular grid of "arrowxlevels" ..., or null
   * when the plot has no arrows.
   */
  static PlotMesh arrowPlot(PostServer server, Prop prop) throws FlException {
    String[] arrows = present(prop, ARROW_KEYS);
    return arrows.length == 0 ? null : gridPlot(server, prop, arrows, ARROW_LEVELS);
  }

  private static PlotMesh gridPlot(PostServer server, Prop prop, String[] exprs,
                                   String[] levelNames) throws FlException {
    int sDim = PostUtilServer.sDim(prop);
    double[][] levels = new double[sDim][];
    double[][] grid = PostUtilServer.regularGrid(prop, sDim, levels, levelNames);
    PostData pd = server.getPostData(server.postInterp(exprs, sDim, 0, prop, grid, false));
    server.clearResults();
    return new PlotMesh(pd.getP(), pd.getT(), pd.getQ(), pd.getD(), null, 0, exprs, null, levels);
  }

  /**
   * The solution numbers of "solnum" (a number or a vector), or every solution.
   */
  static int[] solnums(Prop prop) throws FlException {
    if (prop.got("solnum"))
      return prop.isInt("solnum") ? new int[] {prop.getInt("solnum")}
                                  : prop.getVectorInt("solnum");
    Solution sol = PostUtilServer.solution(prop);
    int[] sn = new int[sol == null ? 1 : Math.max(1, sol.sizeTList())];
    for (int k = 0; k < sn.length; k++)
      sn[k] = k;
    return sn;
  }

  /**
   * The solution parameter (time or parameter value) of each solution number, the number
   * itself when the solution has no list.
   */
  private static double[] parameters(Prop prop, int[] sn) throws FlException {
    Solution sol = PostUtilServer.solution(prop);
    double[] tl = sol == null ? null : sol.getTListRe();
    double[] x = new double[sn.length];
    for (int k = 0; k < sn.length; k++)
      x[k] = tl != null && sn[k] < tl.length ? tl[sn[k]] : sn[k];
    return x;
  }

  private static String[] exprs(Prop prop, String key) throws FlException {
    if (!prop.got(key))
      throw new FlException("No_expression_given.");
    return prop.isString(key) ? new String[] {prop.getString(key)} : prop.getVectorString(key);
  }

  private static String[] present(Prop prop, String[] keys) throws FlException {
    List<String> res = new ArrayList<String>();
    for (String k : keys)
      if (prop.got(k))
        res.add(prop.getString(k));
    return res.toArray(new String[res.size()]);
  }

  private static float[][] deformed(float[][] p, double[][] u, Prop prop) throws FlException {
    double scale;
    if (prop.got("deformscale") && !prop.isString("deformscale")) {
      scale = prop.getDouble("deformscale");
    } else {
      float ext = 0;
      for (float[] row : p) {
        float min = Float.POSITIVE_INFINITY, max = Float.NEGATIVE_INFINITY;
        for (float v : row) {
          min = Math.min(min, v);
          max = Math.max(max, v);
        }
        if (row.length > 0)
          ext = Math.max(ext, max - min);
      }
      double maxDisp = 0;
      for (int k = 0; p.length > 0 && k < p[0].length; k++) {
        double s = 0;
        for (double[] c : u)
          s += c[k] * c[k];
        maxDisp = Math.max(maxDisp, Math.sqrt(s));
      }
      scale = PostUtilServer.computeDeformScale(ext, maxDisp, true, 0);
    }
    float[][] q = new float[p.length][];
    for (int i = 0, j = 0; i < p.length; i++) {
      q[i] = p[i].clone();
      if (i < DEFORM_KEYS.length && prop.got(DEFORM_KEYS[i]) && j < u.length) {
        for (int k = 0; k < q[i].length; k++)
          q[i][k] += (float) (scale * u[j][k]);
        j++;
      }
    }
    return q;
  }

  /**
   * Lines through the points (xs[k], ys[k]) as a graph mesh: points (x, y), segments between
   * consecutive points of a line (none across a NaN) and the y values as data; empty when no
   * y is a number.
   */
  public static PlotMesh graph(double[][] xs, double[][] ys, String[] legend) {
    int n = 0;
    for (double[] x : xs)
      n += x.length;
    float[][] p = new float[2][n];
    double[] y = new double[n];
    List<int[]> seg = new ArrayList<int[]>();
    boolean finite = false;
    int o = 0;
    for (int k = 0; k < xs.length; k++) {
      for (int i = 0; i < xs[k].length; i++) {
        p[0][o + i] = (float) xs[k][i];
        p[1][o + i] = (float) ys[k][i];
        y[o + i] = ys[k][i];
        finite |= !Double.isNaN(ys[k][i]);
        if (i > 0 && !Double.isNaN(ys[k][i]) && !Double.isNaN(ys[k][i - 1]))
          seg.add(new int[] {o + i - 1, o + i});
      }
      o += xs[k].length;
    }
    if (!finite)
      return new PlotMesh(new float[2][0], new int[2][0], null, new double[][] {new double[0]});
    int[][] t = new int[2][seg.size()];
    for (int e = 0; e < seg.size(); e++) {
      t[0][e] = seg.get(e)[0];
      t[1][e] = seg.get(e)[1];
    }
    return new PlotMesh(p, t, null, new double[][] {y}, null, 0, legend, null, null);
  }

  private static double[] toDouble(float[] a) {
    double[] d = new double[a.length];
    for (int i = 0; i < a.length; i++)
      d[i] = a[i];
    return d;
  }
}
