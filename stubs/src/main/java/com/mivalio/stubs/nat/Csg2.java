// Stand-in for the program's native library: 2D set operations (union, difference, intersection) of stored geometries.
package com.mivalio.stubs.nat;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * 2D set operations done plainly. The edges are cut where they cross or touch one another (found
 * on sampled polylines, then put on the curves), the faces of the edge graph become subdomains
 * ({@link Shapes#regions2}), and a set formula keeps the faces that lie in the inputs it asks
 * for. A face learns the input subdomain it lies in from the original sides of the edges around
 * it; an input with no edge there is asked by a point test.
 */
final class Csg2 {

  private static final int SAMPLES = 32;

  private Csg2() {
  }

  /** The distance below which two points are the same (as mergeVertices). */
  static double tol(GeomState g) {
    return Math.max(g.gtol, 1e-10) * g.gscale * 10;
  }

  /**
   * Cuts the edges of g at their crossings and contacts (an edge is cut at its manifold's
   * parameter, so that a curve stays the curve), and joins edges that then coincide. Returns the
   * originals {input, edge, direction (1 or -1)} of every edge (from oi/oe).
   */
  static Map<GeomState.Edge, List<int[]>> cut(GeomState g) {
    double tol = tol(g);
    Map<GeomState.Edge, List<int[]>> from = new IdentityHashMap<>();
    for (GeomState.Edge e : g.edg) {
      List<int[]> o = new ArrayList<>();
      o.add(new int[] {e.oi, e.oe, 1});
      from.put(e, o);
    }
    join(g, from, tol);
    int ne = g.edg.size();
    double[][][] poly = new double[ne][][];
    double[][] box = new double[ne][];
    for (int e = 0; e < ne; e++) {
      poly[e] = g.edgePoints(e, g.straight(e) ? 1 : SAMPLES);
      box[e] = new double[] {Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE};
      for (double[] q : poly[e]) {
        box[e][0] = Math.min(box[e][0], q[0] - tol);
        box[e][1] = Math.max(box[e][1], q[0] + tol);
        box[e][2] = Math.min(box[e][2], q[1] - tol);
        box[e][3] = Math.max(box[e][3], q[1] + tol);
      }
    }
    // cut points per edge: {parameter, x, y}
    List<List<double[]>> cuts = new ArrayList<>();
    for (int e = 0; e < ne; e++) {
      cuts.add(new ArrayList<>());
    }
    for (int e = 0; e < ne; e++) {
      for (int f = e + 1; f < ne; f++) {
        if (box[e][0] > box[f][1] || box[f][0] > box[e][1] || box[e][2] > box[f][3] || box[f][2] > box[e][3]) {
          continue;
        }
        for (int i = 0; i + 1 < poly[e].length; i++) {
          for (int j = 0; j + 1 < poly[f].length; j++) {
            meet(g, e, i, f, j, poly, cuts, tol);
          }
        }
      }
    }
    ArrayList<GeomState.Edge> edges = new ArrayList<>();
    for (int e = 0; e < ne; e++) {
      GeomState.Edge x = g.edg.get(e);
      List<double[]> c = cuts.get(e);
      c.sort((p, q) -> Double.compare((p[0] - x.t0) / (x.t1 - x.t0), (q[0] - x.t0) / (x.t1 - x.t0)));
      int prev = x.v0;
      double tp = x.t0;
      for (int k = 0; k <= c.size(); k++) {
        int v = k < c.size() ? vertex(g, new double[] {c.get(k)[1], c.get(k)[2]}, tol) : x.v1;
        double t = k < c.size() ? c.get(k)[0] : x.t1;
        if (v == prev && k < c.size()) {
          continue;
        }
        GeomState.Edge p = x.copy();
        p.v0 = prev;
        p.v1 = v;
        p.t0 = tp;
        p.t1 = t;
        from.put(p, from.get(x));
        edges.add(p);
        prev = v;
        tp = t;
      }
    }
    g.edg = edges;
    join(g, from, tol);
    return from;
  }

  /** The vertex at q (an existing one within tol, else a new one). */
  private static int vertex(GeomState g, double[] q, double tol) {
    for (int v = 0; v < g.vtx.size(); v++) {
      if (Arr.dist(g.vtx.get(v).x, q) <= tol) {
        return v;
      }
    }
    return g.addVtx(q, -1);
  }

  /** Joins edges between the same vertices that coincide (their midpoints within tol). */
  private static void join(GeomState g, Map<GeomState.Edge, List<int[]>> from, double tol) {
    ArrayList<GeomState.Edge> kept = new ArrayList<>();
    ArrayList<double[]> mids = new ArrayList<>();
    for (GeomState.Edge e : g.edg) {
      double[] m = g.edgePoint(e, 0.5 * (e.t0 + e.t1));
      GeomState.Edge same = null;
      for (int k = 0; k < kept.size() && same == null; k++) {
        GeomState.Edge x = kept.get(k);
        boolean ends = (x.v0 == e.v0 && x.v1 == e.v1) || (x.v0 == e.v1 && x.v1 == e.v0);
        if (ends && Arr.dist(mids.get(k), m) <= tol) {
          same = x;
        }
      }
      if (same == null) {
        if (e.v0 != e.v1 || g.edgeLength(g.edg.indexOf(e)) > tol) {
          kept.add(e);
          mids.add(m);
        }
        continue;
      }
      double[] q = g.edgePoint(e, e.t0 + 0.25 * (e.t1 - e.t0));
      double[] ahead = g.edgePoint(same, same.t0 + 0.25 * (same.t1 - same.t0));
      double[] back = g.edgePoint(same, same.t0 + 0.75 * (same.t1 - same.t0));
      int dir = Arr.dist(q, ahead) <= Arr.dist(q, back) ? 1 : -1;
      List<int[]> o = new ArrayList<>(from.get(same));
      for (int[] x : from.get(e)) {
        o.add(new int[] {x[0], x[1], x[2] * dir});
      }
      from.put(same, o);
    }
    g.edg = kept;
  }

  /**
   * Where segment i of edge e's polyline and segment j of edge f's meet: cuts each edge there
   * unless it is at one of its ends. A crossing is put on both curves (Newton), a touch of one
   * polyline's point on the other edge is projected onto that edge.
   */
  private static void meet(GeomState g, int e, int i, int f, int j, double[][][] poly, List<List<double[]>> cuts,
      double tol) {
    double[][] a = poly[e];
    double[][] b = poly[f];
    double[] a0 = a[i];
    double[] a1 = a[i + 1];
    double[] b0 = b[j];
    double[] b1 = b[j + 1];
    double[] r = Arr.sub(a1, a0);
    double[] s = Arr.sub(b1, b0);
    double lr = Arr.norm(r);
    double ls = Arr.norm(s);
    if (lr == 0 || ls == 0) {
      return;
    }
    double den = r[0] * s[1] - r[1] * s[0];
    double[] w = Arr.sub(b0, a0);
    if (Math.abs(den) > 1e-12 * lr * ls) {
      double t = (w[0] * s[1] - w[1] * s[0]) / den;
      double u = (w[0] * r[1] - w[1] * r[0]) / den;
      if (t < -tol / lr || t > 1 + tol / lr || u < -tol / ls || u > 1 + tol / ls) {
        return;
      }
      t = Math.max(0, Math.min(1, t));
      u = Math.max(0, Math.min(1, u));
      if (u * ls <= tol || (1 - u) * ls <= tol) {
        touch(g, e, param(g, e, i + t, a.length), f, j + (u * ls <= tol ? 0 : 1), poly, cuts, tol);
      } else if (t * lr <= tol || (1 - t) * lr <= tol) {
        touch(g, f, param(g, f, j + u, b.length), e, i + (t * lr <= tol ? 0 : 1), poly, cuts, tol);
      } else {
        double[] tt = newton(g, e, param(g, e, i + t, a.length), f, param(g, f, j + u, b.length));
        double[] q = g.edgePoint(g.edg.get(e), tt[0]);
        add(g, e, tt[0], q, cuts, tol);
        add(g, f, tt[1], q, cuts, tol);
      }
      return;
    }
    // parallel: only collinear overlaps meet, at the segments' ends
    if (Math.abs(w[0] * r[1] - w[1] * r[0]) / lr > tol) {
      return;
    }
    for (int k = 0; k < 2; k++) {
      double ta = Arr.dot(Arr.sub(b[j + k], a0), r) / (lr * lr);
      if (ta > tol / lr && ta < 1 - tol / lr) {
        touch(g, e, param(g, e, i + ta, a.length), f, j + k, poly, cuts, tol);
      }
      double tb = Arr.dot(Arr.sub(a[i + k], b0), s) / (ls * ls);
      if (tb > tol / ls && tb < 1 - tol / ls) {
        touch(g, f, param(g, f, j + tb, b.length), e, i + k, poly, cuts, tol);
      }
    }
  }

  /** Point k of edge f's polyline lies on edge e near parameter te: cuts both there. */
  private static void touch(GeomState g, int e, double te, int f, int k, double[][][] poly, List<List<double[]>> cuts,
      double tol) {
    double[] q = poly[f][k];
    add(g, f, param(g, f, k, poly[f].length), q, cuts, tol);
    add(g, e, project(g, e, te, q), q, cuts, tol);
  }

  /** The parameter of edge e at position pos along its polyline of n points. */
  private static double param(GeomState g, int e, double pos, int n) {
    GeomState.Edge x = g.edg.get(e);
    return x.t0 + (x.t1 - x.t0) * pos / (n - 1);
  }

  private static void add(GeomState g, int e, double t, double[] q, List<List<double[]>> cuts, double tol) {
    GeomState.Edge x = g.edg.get(e);
    if (Arr.dist(q, g.vtx.get(x.v0).x) > tol && Arr.dist(q, g.vtx.get(x.v1).x) > tol) {
      cuts.get(e).add(new double[] {t, q[0], q[1]});
    }
  }

  /** The parameters near te and tf where edges e and f cross (Newton). */
  private static double[] newton(GeomState g, int e, double te, int f, double tf) {
    GeomState.Edge x = g.edg.get(e);
    GeomState.Edge y = g.edg.get(f);
    for (int it = 0; it < 30; it++) {
      double[] r = Arr.sub(g.edgePoint(x, te), g.edgePoint(y, tf));
      double[] dx = slope(g, x, te);
      double[] dy = slope(g, y, tf);
      double det = -dx[0] * dy[1] + dx[1] * dy[0];
      if (det == 0) {
        break;
      }
      // [dx, -dy] (de, df) = -r
      double de = (r[0] * dy[1] - r[1] * dy[0]) / det;
      double df = (r[0] * dx[1] - dx[0] * r[1]) / det;
      te = clamp(x, te + de);
      tf = clamp(y, tf + df);
      if (Math.abs(de) + Math.abs(df) < 1e-14 * (Math.abs(x.t1 - x.t0) + Math.abs(y.t1 - y.t0))) {
        break;
      }
    }
    return new double[] {te, tf};
  }

  /** The parameter of edge e nearest to q, from t (Newton). */
  private static double project(GeomState g, int e, double t, double[] q) {
    GeomState.Edge x = g.edg.get(e);
    for (int it = 0; it < 30; it++) {
      double[] r = Arr.sub(g.edgePoint(x, t), q);
      double[] d = slope(g, x, t);
      double dd = Arr.dot(d, d);
      if (dd == 0) {
        break;
      }
      double step = Arr.dot(r, d) / dd;
      t = clamp(x, t - step);
      if (Math.abs(step) < 1e-14 * Math.abs(x.t1 - x.t0)) {
        break;
      }
    }
    return t;
  }

  private static double[] slope(GeomState g, GeomState.Edge x, double t) {
    double h = 1e-6 * (x.t1 - x.t0);
    double[] p = g.edgePoint(x, t + h);
    double[] m = g.edgePoint(x, t - h);
    return new double[] {(p[0] - m[0]) / (2 * h), (p[1] - m[1]) / (2 * h)};
  }

  private static double clamp(GeomState.Edge x, double t) {
    return Math.max(Math.min(x.t0, x.t1), Math.min(Math.max(x.t0, x.t1), t));
  }

  // ---- set formula ------------------------------------------------------------------------------

  /**
   * g (the union of the inputs, each tagged by its position) becomes the set the formula sf
   * gives over the inputs named ns ('+' union, '-' difference, '*' intersection, parentheses;
   * without a formula, the union of all). Faces inside the result are subdomains; the edges
   * between them stay. Edges of curve objects stay where the formula keeps their object; points
   * stay, in the subdomain around them. With all set (coercion to a solid), every face and every
   * edge stays.
   */
  static void setOp(GeomState g, GeomState[] in, String sf, String[] ns, boolean all) throws Throwable {
    Map<GeomState.Edge, List<int[]>> from = cut(g);
    Shapes.regions2(g);
    int n = g.nSub;
    int[][] mem = new int[n + 1][in.length];
    boolean[][] known = new boolean[n + 1][in.length];
    for (GeomState.Edge e : g.edg) {
      for (int[] o : from.get(e)) {
        if (o[0] < 0 || o[0] >= in.length || o[1] < 0 || o[1] >= in[o[0]].edg.size()) {
          continue;
        }
        GeomState.Edge x = in[o[0]].edg.get(o[1]);
        int left = o[2] > 0 ? x.up : x.down;
        int right = o[2] > 0 ? x.down : x.up;
        mem[e.up][o[0]] = left;
        known[e.up][o[0]] = true;
        mem[e.down][o[0]] = right;
        known[e.down][o[0]] = true;
      }
    }
    boolean[] keepSub = new boolean[n];
    ArrayList<int[]> orig = new ArrayList<>();
    for (int s = 1; s <= n; s++) {
      double[] q = null;
      for (int k = 0; k < in.length; k++) {
        if (!known[s][k]) {
          if (q == null) {
            for (GeomState.Edge e : g.edg) {
              if (q == null && (e.up == s || e.down == s)) {
                q = g.edgePoint(e, 0.5 * (e.t0 + e.t1));
              }
            }
          }
          mem[s][k] = q == null ? 0 : subAt(in[k], q);
        }
      }
      keepSub[s - 1] = all || eval(sf, ns, mem[s], -1);
      int[] o = {-1, -1};
      for (int k = 0; k < in.length && o[0] < 0; k++) {
        if (mem[s][k] > 0) {
          o = new int[] {k, mem[s][k] - 1};
        }
      }
      orig.add(o);
    }
    g.subOrig = orig;
    boolean[] keepEdg = new boolean[g.edg.size()];
    for (int e = 0; e < keepEdg.length; e++) {
      GeomState.Edge x = g.edg.get(e);
      keepEdg[e] = all || (x.up > 0 && keepSub[x.up - 1]) || (x.down > 0 && keepSub[x.down - 1]);
      for (int[] o : from.get(x)) {
        GeomState.Edge y = o[0] >= 0 && o[0] < in.length && o[1] >= 0 && o[1] < in[o[0]].edg.size()
            ? in[o[0]].edg.get(o[1]) : null;
        keepEdg[e] |= y != null && y.up == 0 && y.down == 0 && eval(sf, ns, mem[x.up], o[0]);
      }
    }
    boolean[] keepVtx = new boolean[g.vtx.size()];
    for (int v = 0; v < keepVtx.length; v++) {
      GeomState.Vtx x = g.vtx.get(v);
      keepVtx[v] = x.sub >= 0;
      if (x.sub >= 0) {
        x.sub = subAt(g, x.x);
      }
    }
    g.keep(keepVtx, keepEdg, new boolean[g.fac.size()], keepSub);
    g.canonize();
  }

  /**
   * The subdomain of a 2D geometry that holds point q (0: none), by the winding of each
   * subdomain's boundary (its edges sampled).
   */
  static int subAt(GeomState g, double[] q) {
    int[] wind = new int[g.nSub + 1];
    for (int e = 0; e < g.edg.size(); e++) {
      GeomState.Edge x = g.edg.get(e);
      if (x.up == x.down) {
        continue;
      }
      double[][] p = g.straight(e) ? new double[][] {g.vtx.get(x.v0).x, g.vtx.get(x.v1).x} : g.edgePoints(e, SAMPLES);
      int w = 0;
      for (int i = 0; i + 1 < p.length; i++) {
        double[] a = p[i];
        double[] b = p[i + 1];
        if ((a[1] <= q[1]) != (b[1] <= q[1])) {
          double xc = a[0] + (q[1] - a[1]) * (b[0] - a[0]) / (b[1] - a[1]);
          if (xc > q[0]) {
            w += b[1] > a[1] ? 1 : -1;
          }
        }
      }
      wind[x.up] += w;
      wind[x.down] -= w;
    }
    for (int s = 1; s <= g.nSub; s++) {
      if (wind[s] != 0) {
        return s;
      }
    }
    return 0;
  }

  /**
   * The formula's value where input k lies in its subdomain mem[k] (0: outside); input self
   * (a curve object's) counts as inside. No formula: the union of all inputs.
   */
  static boolean eval(String sf, String[] ns, int[] mem, int self) throws Throwable {
    boolean[] in = new boolean[mem.length];
    for (int k = 0; k < mem.length; k++) {
      in[k] = mem[k] > 0 || k == self;
    }
    if (sf == null || ns == null) {
      boolean any = false;
      for (boolean b : in) {
        any |= b;
      }
      return any;
    }
    int[] pos = {0};
    boolean r = sum(sf.replace(" ", ""), pos, ns, in);
    if (pos[0] != sf.replace(" ", "").length()) {
      throw Natives.fail("Invalid_set_formula#" + sf);
    }
    return r;
  }

  private static boolean sum(String f, int[] pos, String[] ns, boolean[] in) throws Throwable {
    boolean r = product(f, pos, ns, in);
    while (pos[0] < f.length() && (f.charAt(pos[0]) == '+' || f.charAt(pos[0]) == '-')) {
      char op = f.charAt(pos[0]++);
      boolean b = product(f, pos, ns, in);
      r = op == '+' ? r || b : r && !b;
    }
    return r;
  }

  private static boolean product(String f, int[] pos, String[] ns, boolean[] in) throws Throwable {
    boolean r = factor(f, pos, ns, in);
    while (pos[0] < f.length() && f.charAt(pos[0]) == '*') {
      pos[0]++;
      r &= factor(f, pos, ns, in);
    }
    return r;
  }

  private static boolean factor(String f, int[] pos, String[] ns, boolean[] in) throws Throwable {
    if (pos[0] < f.length() && f.charAt(pos[0]) == '(') {
      pos[0]++;
      boolean r = sum(f, pos, ns, in);
      if (pos[0] >= f.length() || f.charAt(pos[0]) != ')') {
        throw Natives.fail("Invalid_set_formula#" + f);
      }
      pos[0]++;
      return r;
    }
    int start = pos[0];
    while (pos[0] < f.length() && (Character.isLetterOrDigit(f.charAt(pos[0])) || f.charAt(pos[0]) == '_')) {
      pos[0]++;
    }
    String name = f.substring(start, pos[0]);
    for (int k = 0; k < ns.length; k++) {
      if (ns[k].equals(name)) {
        return k < in.length && in[k];
      }
    }
    throw Natives.fail("Unknown_object_name_in_formula#" + name);
  }
}
