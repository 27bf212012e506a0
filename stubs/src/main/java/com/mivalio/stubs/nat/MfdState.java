// Stand-in for the program's native library: a manifold (curve or surface) kept as handed in, with plain evaluation.
package com.mivalio.stubs.nat;

/**
 * One manifold: its Java class's simple name and the data of its create call, echoed by the
 * getters. Bezier, B-spline, polygon-chain and mesh curves and surfaces are evaluated; the
 * analytic kinds (straight, ellipse, plane, sphere, torus, cone) are only stored.
 */
final class MfdState implements java.io.Serializable {

  private static final long serialVersionUID = 1L;

  final String type;
  /** Bezier: control points, one row each, coordinates then weight. */
  double[][] xyzw;
  /** Bezier surface: {udeg, vdeg}. */
  int[] deg;
  /** B-spline. */
  boolean rational;
  int udeg;
  int vdeg;
  double[] uknots;
  double[] vknots;
  double[][] p;
  double[][][] p3;
  double[] w;
  double[][] w2;
  /** Polygon chain [dim][npts]; mesh curve/surface coordinates [dim][npts]. */
  double[][] pol;
  double[][] coord;
  double[] par1;
  double[][] par2;
  int[][] tri;
  /** File curve. */
  String name;
  int ibs;
  double s1;
  double s2;
  /** The analytic kinds: their create arguments. */
  Object[] args = new Object[0];

  MfdState(String type) {
    this.type = type;
  }

  MfdState copy() {
    MfdState m = new MfdState(type);
    m.xyzw = Arr.copy(xyzw);
    m.deg = deg == null ? null : deg.clone();
    m.rational = rational;
    m.udeg = udeg;
    m.vdeg = vdeg;
    m.uknots = uknots == null ? null : uknots.clone();
    m.vknots = vknots == null ? null : vknots.clone();
    m.p = Arr.copy(p);
    if (p3 != null) {
      m.p3 = new double[p3.length][][];
      for (int i = 0; i < p3.length; i++) {
        m.p3[i] = Arr.copy(p3[i]);
      }
    }
    m.w = w == null ? null : w.clone();
    m.w2 = Arr.copy(w2);
    m.pol = Arr.copy(pol);
    m.coord = Arr.copy(coord);
    m.par1 = par1 == null ? null : par1.clone();
    m.par2 = Arr.copy(par2);
    m.tri = Arr.copy(tri);
    m.name = name;
    m.ibs = ibs;
    m.s1 = s1;
    m.s2 = s2;
    m.args = new Object[args.length];
    for (int i = 0; i < args.length; i++) {
      Object a = args[i];
      m.args[i] = a instanceof double[] ? ((double[]) a).clone() : a;
    }
    return m;
  }

  // ---- made by the stand-in ------------------------------------------------------------

  static MfdState bezierCurve(double[][] ctrl, double[] weights) {
    MfdState m = new MfdState("MfdBezierCurve");
    int dim = ctrl[0].length;
    m.xyzw = new double[ctrl.length][dim + 1];
    for (int i = 0; i < ctrl.length; i++) {
      System.arraycopy(ctrl[i], 0, m.xyzw[i], 0, dim);
      m.xyzw[i][dim] = weights == null ? 1 : weights[i];
    }
    return m;
  }

  /** A tensor Bezier surface; ctrl[i + (du+1)*j]. */
  static MfdState bezierSurf(int du, int dv, double[][] ctrl, double[] weights) {
    MfdState m = new MfdState("MfdBezierSurf");
    m.deg = new int[] {du, dv};
    m.xyzw = new double[ctrl.length][4];
    for (int i = 0; i < ctrl.length; i++) {
      System.arraycopy(ctrl[i], 0, m.xyzw[i], 0, 3);
      m.xyzw[i][3] = weights == null ? 1 : weights[i];
    }
    return m;
  }

  static MfdState plane(double[] point, double[] normal) {
    MfdState m = new MfdState("MfdPlane");
    m.args = new Object[] {point.clone(), normal.clone()};
    return m;
  }

  static MfdState meshSurface(double[][] coord, double[][] par, int[][] tri) {
    MfdState m = new MfdState("MfdMeshSurface");
    m.coord = coord;
    m.par2 = par;
    m.tri = tri;
    return m;
  }

  // ---- kind and domain ----------------------------------------------------------------

  boolean isSurface() {
    switch (type) {
      case "MfdBezierSurf":
      case "MfdBezierTri":
      case "MfdBSplineSurf":
      case "MfdMeshSurface":
      case "MfdPlane":
      case "MfdSphere":
      case "MfdTorus":
      case "MfdCone":
        return true;
      default:
        return false;
    }
  }

  boolean isTriangle() {
    return type.equals("MfdBezierTri");
  }

  /** Whether points can be evaluated from parameters. */
  boolean evaluable() {
    switch (type) {
      case "MfdBezierCurve":
      case "MfdBezierSurf":
      case "MfdBezierTri":
      case "MfdBSplineCurve":
      case "MfdBSplineSurf":
      case "MfdPolChain":
      case "MfdMeshCurve":
      case "MfdStraight":
        return true;
      default:
        return false;
    }
  }

  /** The dimension of the points. */
  int dim() {
    switch (type) {
      case "MfdBezierCurve":
      case "MfdBezierSurf":
      case "MfdBezierTri":
        return xyzw.length == 0 ? 0 : xyzw[0].length - 1;
      case "MfdBSplineCurve":
        return p.length == 0 ? 0 : p[0].length;
      case "MfdBSplineSurf":
        return 3;
      case "MfdPolChain":
        return pol.length;
      case "MfdMeshCurve":
      case "MfdMeshSurface":
        return coord.length;
      case "MfdStraight":
        return ((double[]) args[0]).length;
      default:
        return 3;
    }
  }

  /** Curve: {t0, t1}; surface: {u0, u1, v0, v1}. */
  double[] domain() {
    switch (type) {
      case "MfdBSplineCurve":
        return new double[] {uknots[udeg], uknots[uknots.length - udeg - 1]};
      case "MfdBSplineSurf":
        return new double[] {uknots[udeg], uknots[uknots.length - udeg - 1],
            vknots[vdeg], vknots[vknots.length - vdeg - 1]};
      case "MfdMeshCurve":
        return new double[] {par1[0], par1[par1.length - 1]};
      default:
        return isSurface() ? new double[] {0, 1, 0, 1} : new double[] {0, 1};
    }
  }

  // ---- evaluation ---------------------------------------------------------------------

  double[] at(double t) {
    switch (type) {
      case "MfdBezierCurve":
        return bezier(xyzw, t);
      case "MfdBSplineCurve":
        return deBoor(udeg, uknots, p, w, t);
      case "MfdPolChain":
        return chain(pol, null, t);
      case "MfdMeshCurve":
        return chain(coord, par1, t);
      case "MfdStraight": {
        double[] pt = (double[]) args[0];
        double[] dir = (double[]) args[1];
        double[] r = new double[pt.length];
        for (int k = 0; k < r.length; k++) {
          r[k] = pt[k] + t * dir[k];
        }
        return r;
      }
      default:
        throw new IllegalStateException(type + " is not evaluated by the stand-in");
    }
  }

  double[] at(double u, double v) {
    switch (type) {
      case "MfdBezierSurf": {
        int nu = deg[0] + 1;
        int nv = deg[1] + 1;
        double[][] col = new double[nv][];
        double[][] row = new double[nu][];
        for (int j = 0; j < nv; j++) {
          for (int i = 0; i < nu; i++) {
            row[i] = xyzw[i + nu * j];
          }
          col[j] = homog(row, u);
        }
        return cart(casteljau(col, v));
      }
      case "MfdBezierTri":
        return bezierTri(u, v);
      case "MfdBSplineSurf": {
        int nu = p3.length;
        double[][] col = new double[nu][];
        for (int i = 0; i < nu; i++) {
          double[] wi = w2 == null ? null : w2[i];
          double[] h = deBoorH(vdeg, vknots, p3[i], wi, v);
          col[i] = h;
        }
        // col holds homogeneous points: interpolate them in u with unit weights
        double[][] pts = new double[nu][];
        double[] ws = new double[nu];
        for (int i = 0; i < nu; i++) {
          double wt = col[i][col[i].length - 1];
          ws[i] = wt;
          pts[i] = new double[col[i].length - 1];
          for (int k = 0; k < pts[i].length; k++) {
            pts[i][k] = col[i][k] / wt;
          }
        }
        return deBoor(udeg, uknots, pts, ws, u);
      }
      default:
        throw new IllegalStateException(type + " is not evaluated by the stand-in");
    }
  }

  private double[] bezierTri(double u, double v) {
    int n = xyzw.length;
    int d = 0;
    while ((d + 1) * (d + 2) / 2 < n) {
      d++;
    }
    // rows j = 0..d, i = 0..d-j: control point (i, j) at barycentric (i/d, j/d)
    double[][][] net = new double[d + 1][][];
    int k = 0;
    for (int j = 0; j <= d; j++) {
      net[j] = new double[d + 1 - j][];
      for (int i = 0; i <= d - j; i++) {
        double[] q = xyzw[k++];
        double wt = q[q.length - 1];
        double[] h = new double[q.length];
        for (int c = 0; c < q.length - 1; c++) {
          h[c] = q[c] * wt;
        }
        h[q.length - 1] = wt;
        net[j][i] = h;
      }
    }
    double s = 1 - u - v;
    for (int level = d; level > 0; level--) {
      double[][][] next = new double[level][][];
      for (int j = 0; j < level; j++) {
        next[j] = new double[level - j][];
        for (int i = 0; i < level - j; i++) {
          double[] a = net[j][i];
          double[] b = net[j][i + 1];
          double[] c = net[j + 1][i];
          double[] h = new double[a.length];
          for (int q = 0; q < h.length; q++) {
            h[q] = s * a[q] + u * b[q] + v * c[q];
          }
          next[j][i] = h;
        }
      }
      net = next;
    }
    return cart(net[0][0]);
  }

  static double[] bezier(double[][] ctrl, double t) {
    return cart(homog(ctrl, t));
  }

  /** de Casteljau of rational control rows (coords, weight); returns the homogeneous point. */
  private static double[] homog(double[][] ctrl, double t) {
    double[][] h = new double[ctrl.length][];
    for (int i = 0; i < ctrl.length; i++) {
      double[] q = ctrl[i];
      double wt = q[q.length - 1];
      h[i] = new double[q.length];
      for (int c = 0; c < q.length - 1; c++) {
        h[i][c] = q[c] * wt;
      }
      h[i][q.length - 1] = wt;
    }
    return casteljau(h, t);
  }

  private static double[] casteljau(double[][] h, double t) {
    double[][] a = new double[h.length][];
    for (int i = 0; i < h.length; i++) {
      a[i] = h[i].clone();
    }
    for (int r = 1; r < a.length; r++) {
      for (int i = 0; i < a.length - r; i++) {
        for (int c = 0; c < a[i].length; c++) {
          a[i][c] = (1 - t) * a[i][c] + t * a[i + 1][c];
        }
      }
    }
    return a[0];
  }

  private static double[] cart(double[] h) {
    double wt = h[h.length - 1];
    double[] r = new double[h.length - 1];
    for (int c = 0; c < r.length; c++) {
      r[c] = h[c] / wt;
    }
    return r;
  }

  private static double[] deBoor(int deg, double[] knots, double[][] pts, double[] wts, double t) {
    return cart(deBoorH(deg, knots, pts, wts, t));
  }

  /** de Boor in homogeneous coordinates; pts[i] are the control points. */
  private static double[] deBoorH(int deg, double[] knots, double[][] pts, double[] wts, double t) {
    int n = pts.length;
    int dim = pts[0].length;
    double lo = knots[deg];
    double hi = knots[n];
    t = Math.max(lo, Math.min(hi, t));
    int k = deg;
    while (k < n - 1 && t >= knots[k + 1]) {
      k++;
    }
    double[][] d = new double[deg + 1][dim + 1];
    for (int j = 0; j <= deg; j++) {
      int idx = j + k - deg;
      double wt = wts == null ? 1 : wts[idx];
      for (int c = 0; c < dim; c++) {
        d[j][c] = pts[idx][c] * wt;
      }
      d[j][dim] = wt;
    }
    for (int r = 1; r <= deg; r++) {
      for (int j = deg; j >= r; j--) {
        double den = knots[j + 1 + k - r] - knots[j + k - deg];
        double alpha = den == 0 ? 0 : (t - knots[j + k - deg]) / den;
        for (int c = 0; c <= dim; c++) {
          d[j][c] = (1 - alpha) * d[j - 1][c] + alpha * d[j][c];
        }
      }
    }
    return d[deg];
  }

  /** Piecewise linear through columns of pts, at s in [0,1] (uniform) or at par values. */
  private static double[] chain(double[][] pts, double[] par, double s) {
    int n = pts[0].length;
    double[] r = new double[pts.length];
    if (n == 1) {
      for (int c = 0; c < r.length; c++) {
        r[c] = pts[c][0];
      }
      return r;
    }
    double x;
    int i;
    if (par == null) {
      x = Math.max(0, Math.min(1, s)) * (n - 1);
      i = Math.min((int) Math.floor(x), n - 2);
      x -= i;
    } else {
      i = 0;
      while (i < n - 2 && s > par[i + 1]) {
        i++;
      }
      double den = par[i + 1] - par[i];
      x = den == 0 ? 0 : (s - par[i]) / den;
    }
    for (int c = 0; c < r.length; c++) {
      r[c] = (1 - x) * pts[c][i] + x * pts[c][i + 1];
    }
    return r;
  }

  // ---- transform ----------------------------------------------------------------------

  /** Applies x -> a x + b to the stored points of a manifold of dimension a.length. */
  void transform(double[][] a, double[] b) {
    int sd = a.length;
    switch (type) {
      case "MfdBezierCurve":
      case "MfdBezierSurf":
      case "MfdBezierTri":
        if (dim() == sd) {
          for (double[] q : xyzw) {
            Arr.affineInto(a, b, q);
          }
        }
        break;
      case "MfdBSplineCurve":
        if (dim() == sd) {
          for (double[] q : p) {
            Arr.affineInto(a, b, q);
          }
        }
        break;
      case "MfdBSplineSurf":
        if (sd == 3) {
          for (double[][] row : p3) {
            for (double[] q : row) {
              Arr.affineInto(a, b, q);
            }
          }
        }
        break;
      case "MfdPolChain":
        if (pol.length == sd) {
          Arr.affineColumns(a, b, pol);
        }
        break;
      case "MfdMeshCurve":
      case "MfdMeshSurface":
        if (coord.length == sd) {
          Arr.affineColumns(a, b, coord);
        }
        break;
      case "MfdStraight":
      case "MfdPlane":
      case "MfdTorus":
        if (((double[]) args[0]).length == sd) {
          Arr.affineInto(a, b, (double[]) args[0]);
          Arr.affineInto(a, new double[sd], (double[]) args[1]);
        }
        break;
      case "MfdSphere":
        if (((double[]) args[0]).length == sd) {
          Arr.affineInto(a, b, (double[]) args[0]);
        }
        break;
      default:
        break;
    }
  }
}
