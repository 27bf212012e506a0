// Stand-in for the program's native library: builds geometries (rectangles, ellipses, extrusions, revolutions, embeddings) from their inputs.
package com.mivalio.stubs.nat;

import java.util.ArrayList;
import java.util.List;

/**
 * Geometry builders. Curves are rational Bezier (or B-spline) manifolds and faces tensor
 * patches of them, so moving, rotating and scaling the control points keeps them exact. Blocks,
 * cylinders and cones are extrusions of a 2D base, spheres and tori revolutions of a 2D profile.
 */
final class Shapes {

  static final double W45 = Math.sqrt(0.5);

  private Shapes() {
  }

  // ---- 2D ---------------------------------------------------------------------------------

  static int line(GeomState g, int v0, int v1) {
    int m = g.addMfd(MfdState.bezierCurve(new double[][] {g.vtx.get(v0).x.clone(), g.vtx.get(v1).x.clone()}, null));
    g.addEdge(v0, v1, m, 0, 0);
    return g.edg.size() - 1;
  }

  static int arc(GeomState g, int v0, int v1, double[] mid, double w) {
    int m = g.addMfd(MfdState.bezierCurve(
        new double[][] {g.vtx.get(v0).x.clone(), mid.clone(), g.vtx.get(v1).x.clone()}, new double[] {1, w, 1}));
    g.addEdge(v0, v1, m, 0, 0);
    return g.edg.size() - 1;
  }

  /** A closed counter-clockwise loop of edges: a solid (type 2) gets subdomain 1 on the left. */
  private static void closeLoop(GeomState g, int type) {
    if (type == 2) {
      for (GeomState.Edge e : g.edg) {
        e.up = 1;
        e.down = 0;
      }
      g.setNSub(1);
    }
    if (type == 0) {
      // points only
      g.edg.clear();
      g.mfd.clear();
      for (GeomState.Vtx v : g.vtx) {
        v.sub = 0;
      }
    }
    g.type = type;
    g.canonize();
  }

  static void rect(GeomState g, int type, String base, double x, double y, double a, double b) {
    g.clear();
    double x0 = "center".equals(base) ? x - a / 2 : x;
    double y0 = "center".equals(base) ? y - b / 2 : y;
    int p0 = g.addVtx(new double[] {x0, y0}, -1);
    int p1 = g.addVtx(new double[] {x0 + a, y0}, -1);
    int p2 = g.addVtx(new double[] {x0 + a, y0 + b}, -1);
    int p3 = g.addVtx(new double[] {x0, y0 + b}, -1);
    line(g, p0, p1);
    line(g, p1, p2);
    line(g, p2, p3);
    line(g, p3, p0);
    closeLoop(g, type);
  }

  static void ellipse(GeomState g, int type, String base, double x, double y, double a, double b) {
    g.clear();
    double cx = "corner".equals(base) ? x + a : x;
    double cy = "corner".equals(base) ? y + b : y;
    int[] v = new int[4];
    double[][] pts = {{cx + a, cy}, {cx, cy + b}, {cx - a, cy}, {cx, cy - b}};
    double[][] mids = {{cx + a, cy + b}, {cx - a, cy + b}, {cx - a, cy - b}, {cx + a, cy - b}};
    for (int i = 0; i < 4; i++) {
      v[i] = g.addVtx(pts[i], -1);
    }
    for (int i = 0; i < 4; i++) {
      arc(g, v[i], v[(i + 1) % 4], mids[i], W45);
    }
    closeLoop(g, type);
  }

  /**
   * Subdomains of a 2D geometry from the closed loops of its edges: every bounded face of the
   * edge graph becomes a subdomain (edges then carry it on their left or right). The outer loop
   * of a part lying inside a face of another part (a hole, an island) borders that face.
   */
  static void regions2(GeomState g) {
    int ne = g.edg.size();
    // half-edges 2e (forward) and 2e+1 (backward); outgoing half-edges per vertex sorted by angle
    ArrayList<ArrayList<Integer>> out = new ArrayList<>();
    for (int v = 0; v < g.vtx.size(); v++) {
      out.add(new ArrayList<>());
    }
    double[] ang = new double[2 * ne];
    for (int e = 0; e < ne; e++) {
      GeomState.Edge ed = g.edg.get(e);
      double[][] q = g.edgePoints(e, 16);
      ang[2 * e] = Math.atan2(q[1][1] - q[0][1], q[1][0] - q[0][0]);
      ang[2 * e + 1] = Math.atan2(q[15][1] - q[16][1], q[15][0] - q[16][0]);
      out.get(ed.v0).add(2 * e);
      out.get(ed.v1).add(2 * e + 1);
    }
    for (ArrayList<Integer> o : out) {
      o.sort((p, q) -> Double.compare(ang[p], ang[q]));
    }
    int[] face = new int[2 * ne];
    java.util.Arrays.fill(face, -1);
    ArrayList<Double> areas = new ArrayList<>();
    ArrayList<double[][]> loops = new ArrayList<>();
    for (int h = 0; h < 2 * ne; h++) {
      if (face[h] >= 0) {
        continue;
      }
      int f = areas.size();
      double area = 0;
      ArrayList<double[]> loop = new ArrayList<>();
      int cur = h;
      int guard = 0;
      while (face[cur] < 0 && guard++ < 4 * ne + 4) {
        face[cur] = f;
        int e = cur / 2;
        double[][] q = g.edgePoints(e, 16);
        if (cur % 2 == 1) {
          java.util.Collections.reverse(java.util.Arrays.asList(q));
        }
        for (int k = 0; k < 16; k++) {
          area += 0.5 * (q[k][0] * q[k + 1][1] - q[k + 1][0] * q[k][1]);
          loop.add(q[k]);
        }
        int end = cur % 2 == 0 ? g.edg.get(e).v1 : g.edg.get(e).v0;
        int twin = cur ^ 1;
        ArrayList<Integer> o = out.get(end);
        int i = o.indexOf(twin);
        cur = o.get((i - 1 + o.size()) % o.size());
      }
      areas.add(area);
      loops.add(loop.toArray(new double[0][]));
    }
    // the parts (connected sets of edges), by their vertices
    int[] part = new int[g.vtx.size()];
    for (int v = 0; v < part.length; v++) {
      part[v] = v;
    }
    for (GeomState.Edge ed : g.edg) {
      part[root(part, ed.v0)] = root(part, ed.v1);
    }
    int[] sub = new int[areas.size()];
    int[] partOf = new int[areas.size()];
    int n = 0;
    double small = 1e-14 * g.extent() * g.extent();
    for (int h = 0; h < 2 * ne; h++) {
      partOf[face[h]] = root(part, g.edg.get(h / 2).v0);
    }
    for (int f = 0; f < areas.size(); f++) {
      sub[f] = areas.get(f) > small ? ++n : 0;
    }
    int[] around = sub.clone();
    for (int f = 0; f < areas.size(); f++) {
      // an outer loop takes the smallest face of another part around it
      double best = Double.MAX_VALUE;
      for (int o = 0; sub[f] == 0 && o < areas.size(); o++) {
        if (sub[o] > 0 && partOf[o] != partOf[f] && areas.get(o) < best && insidePoly(loops.get(o), loops.get(f)[0])) {
          best = areas.get(o);
          around[f] = sub[o];
        }
      }
    }
    sub = around;
    for (int e = 0; e < ne; e++) {
      g.edg.get(e).up = sub[face[2 * e]];
      g.edg.get(e).down = sub[face[2 * e + 1]];
    }
    g.setNSub(n);
  }

  static int root(int[] p, int x) {
    while (p[x] != x) {
      x = p[x] = p[p[x]];
    }
    return x;
  }

  /**
   * Subdomains of a 3D geometry from its faces. Coincident edges and faces are joined first.
   * Around each edge the faces are ordered by angle, and each gap between two neighbours joins
   * the two face sides that look into it. A set of joined face sides that encloses a positive
   * volume is a subdomain, on those sides of its faces.
   */
  static void regions3(GeomState g) {
    join3(g);
    int nf = g.fac.size();
    Surface[] surf = new Surface[nf];
    ArrayList<ArrayList<Integer>> around = new ArrayList<>();
    for (int e = 0; e < g.edg.size(); e++) {
      around.add(new ArrayList<>());
    }
    for (int f = 0; f < nf; f++) {
      surf[f] = Surface.of(g, f, 4);
      for (int e : g.fac.get(f).edges) {
        if (!surf[f].tris.isEmpty()) {
          around.get(e).add(f);
        }
      }
    }
    // face sides: 2f looks where the normal points (up), 2f+1 the other way (down)
    int[] set = new int[2 * nf];
    for (int k = 0; k < set.length; k++) {
      set[k] = k;
    }
    for (int e = 0; e < around.size(); e++) {
      List<Integer> fs = around.get(e);
      if (fs.isEmpty()) {
        continue;
      }
      GeomState.Edge x = g.edg.get(e);
      double tm = x.t0 + 0.4 * (x.t1 - x.t0);
      double dt = 0.01 * (x.t1 - x.t0);
      double[] m = g.edgePoint(x, tm);
      double[] t = Arr.unit(Arr.sub(g.edgePoint(x, tm + dt), g.edgePoint(x, tm - dt)));
      double[] a = Arr.unit(Arr.cross(t, Math.abs(t[0]) < 0.9 ? new double[] {1, 0, 0} : new double[] {0, 1, 0}));
      double[] b = Arr.cross(t, a);
      int k = fs.size();
      double[] ang = new double[k];
      boolean[] upAhead = new boolean[k];
      Integer[] order = new Integer[k];
      for (int i = 0; i < k; i++) {
        // the face's triangle next to the edge: towards its centre the face leaves the edge
        double[][] p = nearest(surf[fs.get(i)], m);
        double[] d = new double[3];
        for (int q = 0; q < 3; q++) {
          d[q] = (p[0][q] + p[1][q] + p[2][q]) / 3 - m[q];
        }
        ang[i] = Math.atan2(Arr.dot(d, b), Arr.dot(d, a));
        upAhead[i] = Arr.dot(Arr.cross(Arr.sub(p[1], p[0]), Arr.sub(p[2], p[0])), Arr.cross(t, d)) > 0;
        order[i] = i;
      }
      java.util.Arrays.sort(order, (p, q) -> Double.compare(ang[p], ang[q]));
      for (int i = 0; i < k; i++) {
        int f = order[i];
        int h = order[(i + 1) % k];
        int ahead = 2 * fs.get(f) + (upAhead[f] ? 0 : 1);
        int behind = 2 * fs.get(h) + (upAhead[h] ? 1 : 0);
        set[root(set, ahead)] = root(set, behind);
      }
    }
    // the volume of each set: a third of the flux of x through its sides, outwards
    double[] vol = new double[2 * nf];
    for (int f = 0; f < nf; f++) {
      double flux = 0;
      for (int[] tr : surf[f].tris) {
        double[] p0 = surf[f].pts.get(tr[0]);
        double[] p1 = surf[f].pts.get(tr[1]);
        double[] p2 = surf[f].pts.get(tr[2]);
        double[] c = {p0[0] + p1[0] + p2[0], p0[1] + p1[1] + p2[1], p0[2] + p1[2] + p2[2]};
        flux += Arr.dot(c, Arr.cross(Arr.sub(p1, p0), Arr.sub(p2, p0))) / 18;
      }
      vol[root(set, 2 * f)] -= flux;
      vol[root(set, 2 * f + 1)] += flux;
    }
    double ext = g.extent();
    int[] sub = new int[2 * nf];
    int n = 0;
    ArrayList<int[]> orig = new ArrayList<>();
    for (int k = 0; k < 2 * nf; k++) {
      int r = root(set, k);
      GeomState.Face face = g.fac.get(k / 2);
      int old = k % 2 == 0 ? face.up : face.down;
      if (vol[r] > 1e-12 * ext * ext * ext && sub[r] == 0) {
        sub[r] = ++n;
        orig.add(old > 0 ? g.subOrigin(old - 1) : new int[] {-1, -1});
      }
    }
    for (int f = 0; f < nf; f++) {
      g.fac.get(f).up = sub[root(set, 2 * f)];
      g.fac.get(f).down = sub[root(set, 2 * f + 1)];
    }
    g.subOrig = orig;
    g.nSub = n;
  }

  /** The corners of the triangle of s closest to point m. */
  private static double[][] nearest(Surface s, double[] m) {
    double best = Double.MAX_VALUE;
    double[][] r = null;
    for (int[] tr : s.tris) {
      double[][] p = {s.pts.get(tr[0]), s.pts.get(tr[1]), s.pts.get(tr[2])};
      double d = Math.min(segDist(m, p[0], p[1]), Math.min(segDist(m, p[1], p[2]), segDist(m, p[2], p[0])));
      if (d < best) {
        best = d;
        r = p;
      }
    }
    return r;
  }

  private static double segDist(double[] m, double[] a, double[] b) {
    double[] ab = Arr.sub(b, a);
    double l = Arr.dot(ab, ab);
    double t = l == 0 ? 0 : Math.max(0, Math.min(1, Arr.dot(Arr.sub(m, a), ab) / l));
    double[] q = {a[0] + t * ab[0], a[1] + t * ab[1], a[2] + t * ab[2]};
    return Arr.dist(m, q);
  }

  /**
   * Cuts 3D edges where another vertex lies on them (the faces on such an edge take its pieces),
   * then joins edges between the same vertices that coincide, then faces on the same edges that
   * coincide.
   */
  private static void join3(GeomState g) {
    double tol = Csg2.tol(g);
    ArrayList<GeomState.Edge> cut = new ArrayList<>();
    ArrayList<int[]> pieces = new ArrayList<>();
    for (int e = 0; e < g.edg.size(); e++) {
      GeomState.Edge x = g.edg.get(e);
      double[][] p = g.edgePoints(e, g.straight(e) ? 1 : 16);
      double near = tol;
      for (int i = 0; i + 1 < p.length; i++) {
        near = Math.max(near, tol + 0.1 * Arr.dist(p[i], p[i + 1]));
      }
      ArrayList<double[]> at = new ArrayList<>();
      for (int v = 0; v < g.vtx.size(); v++) {
        double d = Double.MAX_VALUE;
        for (int i = 0; v != x.v0 && v != x.v1 && i + 1 < p.length; i++) {
          d = Math.min(d, segDist(g.vtx.get(v).x, p[i], p[i + 1]));
        }
        double[] tv = d <= near ? g.edgeInvert(e, g.vtx.get(v).x) : null;
        if (tv != null && tv[1] <= tol) {
          at.add(new double[] {(tv[0] - x.t0) / (x.t1 - x.t0), tv[0], v});
        }
      }
      at.sort((a, b) -> Double.compare(a[0], b[0]));
      at.add(new double[] {1, x.t1, x.v1});
      Arr.Ints made = new Arr.Ints();
      int prev = x.v0;
      double tp = x.t0;
      for (double[] a : at) {
        if ((int) a[2] == prev && a != at.get(at.size() - 1)) {
          continue;
        }
        GeomState.Edge c = x.copy();
        c.v0 = prev;
        c.v1 = (int) a[2];
        c.t0 = tp;
        c.t1 = a[1];
        made.add(cut.size());
        cut.add(c);
        prev = c.v1;
        tp = a[1];
      }
      pieces.add(made.toArray());
    }
    g.edg = cut;
    for (GeomState.Face f : g.fac) {
      Arr.Ints es = new Arr.Ints();
      for (int e : f.edges) {
        for (int c : pieces.get(e)) {
          es.add(c);
        }
      }
      f.edges = es.toArray();
    }
    int[] map = new int[g.edg.size()];
    ArrayList<GeomState.Edge> kept = new ArrayList<>();
    ArrayList<double[]> mids = new ArrayList<>();
    for (int e = 0; e < map.length; e++) {
      GeomState.Edge x = g.edg.get(e);
      double[] m = g.edgePoint(x, 0.5 * (x.t0 + x.t1));
      map[e] = -1;
      for (int k = 0; k < kept.size() && map[e] < 0; k++) {
        GeomState.Edge y = kept.get(k);
        boolean ends = (y.v0 == x.v0 && y.v1 == x.v1) || (y.v0 == x.v1 && y.v1 == x.v0);
        if (ends && Arr.dist(mids.get(k), m) <= tol) {
          map[e] = k;
          y.sub = Math.min(y.sub, x.sub) < 0 ? -1 : y.sub;
        }
      }
      if (map[e] < 0) {
        map[e] = kept.size();
        kept.add(x);
        mids.add(m);
      }
    }
    g.edg = kept;
    ArrayList<String> keys = new ArrayList<>();
    boolean[] keepFac = new boolean[g.fac.size()];
    for (int f = 0; f < keepFac.length; f++) {
      GeomState.Face x = g.fac.get(f);
      java.util.TreeSet<Integer> es = new java.util.TreeSet<>();
      for (int e : x.edges) {
        es.add(map[e]);
      }
      x.edges = es.stream().mapToInt(Integer::intValue).toArray();
      double[] c = Surface.of(g, f, 2).centroid();
      String key = es + " " + Math.round(c[0] / tol) + " " + Math.round(c[1] / tol) + " " + Math.round(c[2] / tol);
      keepFac[f] = !keys.contains(key);
      keys.add(key);
    }
    boolean[] all = new boolean[Math.max(g.vtx.size(), Math.max(g.edg.size(), g.nSub))];
    java.util.Arrays.fill(all, true);
    g.keep(java.util.Arrays.copyOf(all, g.vtx.size()), java.util.Arrays.copyOf(all, g.edg.size()), keepFac,
        java.util.Arrays.copyOf(all, g.nSub));
  }

  // ---- curves as splines --------------------------------------------------------------------

  /** A curve as control points, weights and (for B-splines) knots. */
  static final class Spline {
    int deg;
    double[] knots;
    double[][] ctrl;
    double[] w;

    MfdState curve() {
      if (knots == null) {
        return MfdState.bezierCurve(ctrl, w);
      }
      MfdState m = new MfdState("MfdBSplineCurve");
      m.udeg = deg;
      m.uknots = knots.clone();
      m.p = Arr.copy(ctrl);
      m.w = w.clone();
      m.rational = true;
      return m;
    }

    Spline map(java.util.function.UnaryOperator<double[]> f) {
      Spline s = new Spline();
      s.deg = deg;
      s.knots = knots;
      s.w = w.clone();
      s.ctrl = new double[ctrl.length][];
      for (int i = 0; i < ctrl.length; i++) {
        s.ctrl[i] = f.apply(ctrl[i]);
      }
      return s;
    }
  }

  /** Edge e as a spline over its manifold's parameter. */
  static Spline spline(GeomState g, int e) {
    GeomState.Edge ed = g.edg.get(e);
    MfdState m = ed.mfd >= 0 ? g.mfd.get(ed.mfd) : null;
    Spline s = new Spline();
    if (m != null && m.type.equals("MfdBezierCurve") && ed.parc < 0) {
      int dim = m.dim();
      s.deg = m.xyzw.length - 1;
      s.ctrl = new double[m.xyzw.length][];
      s.w = new double[m.xyzw.length];
      for (int i = 0; i < m.xyzw.length; i++) {
        s.ctrl[i] = java.util.Arrays.copyOf(m.xyzw[i], dim);
        s.w[i] = m.xyzw[i][dim];
      }
      if (ed.t0 != 0 || ed.t1 != 1) {
        clip(s, Math.min(ed.t0, ed.t1), Math.max(ed.t0, ed.t1));
      }
      return s;
    }
    double[] dom = m != null && m.type.equals("MfdBSplineCurve") ? m.domain() : null;
    if (dom != null && ed.parc < 0 && Math.min(ed.t0, ed.t1) == dom[0] && Math.max(ed.t0, ed.t1) == dom[1]) {
      s.deg = m.udeg;
      s.knots = m.uknots.clone();
      s.ctrl = Arr.copy(m.p);
      s.w = m.w == null ? filled(m.p.length, 1) : m.w.clone();
      return s;
    }
    // anything else: the polygon through samples, a degree-1 B-spline over [t0, t1]
    int n = g.straight(e) ? 1 : 32;
    double[][] q = g.edgePoints(e, n);
    s.deg = 1;
    s.ctrl = q;
    s.w = filled(n + 1, 1);
    s.knots = new double[n + 3];
    s.knots[0] = ed.t0;
    for (int i = 0; i <= n; i++) {
      s.knots[i + 1] = ed.t0 + (ed.t1 - ed.t0) * i / n;
    }
    s.knots[n + 2] = ed.t1;
    return s;
  }

  /**
   * The part [a, b] of a Bezier spline (parameters 0..1): its control points by de Casteljau on
   * the weighted points, as a spline of one span over knots a..b (the edge's own parameters).
   */
  private static void clip(Spline s, double a, double b) {
    int n = s.ctrl.length;
    int dim = s.ctrl[0].length;
    double[][] h = new double[n][dim + 1];
    for (int i = 0; i < n; i++) {
      for (int k = 0; k < dim; k++) {
        h[i][k] = s.ctrl[i][k] * s.w[i];
      }
      h[i][dim] = s.w[i];
    }
    h = casteljau(h, a, false);
    h = casteljau(h, a < 1 ? (b - a) / (1 - a) : 0, true);
    for (int i = 0; i < n; i++) {
      s.w[i] = h[i][dim];
      for (int k = 0; k < dim; k++) {
        s.ctrl[i][k] = h[i][k] / h[i][dim];
      }
    }
    s.knots = new double[2 * n];
    for (int i = 0; i < n; i++) {
      s.knots[i] = a;
      s.knots[n + i] = b;
    }
  }

  /** The control points of the part before (left) or after t of a Bezier curve. */
  private static double[][] casteljau(double[][] p, double t, boolean left) {
    int n = p.length;
    double[][] q = Arr.copy(p);
    double[][] r = new double[n][];
    for (int j = 0; j < n; j++) {
      r[left ? j : n - 1 - j] = left ? q[0].clone() : q[n - 1 - j].clone();
      for (int i = 0; i < n - 1 - j; i++) {
        for (int k = 0; k < q[i].length; k++) {
          q[i][k] = (1 - t) * q[i][k] + t * q[i + 1][k];
        }
      }
    }
    return r;
  }

  static double[] filled(int n, double v) {
    double[] r = new double[n];
    java.util.Arrays.fill(r, v);
    return r;
  }

  /** The tensor surface of curve s (u) and the rows of points rows[m] = f(ctrl, m) (v). */
  private static MfdState tensor(Spline s, int vdeg, java.util.function.BiFunction<double[], Integer, double[]> row,
      double[] vw) {
    int nu = s.ctrl.length;
    int nv = vdeg + 1;
    if (s.knots == null) {
      double[][] ctrl = new double[nu * nv][];
      double[] w = new double[nu * nv];
      for (int m = 0; m < nv; m++) {
        for (int i = 0; i < nu; i++) {
          ctrl[i + nu * m] = row.apply(s.ctrl[i], m);
          w[i + nu * m] = s.w[i] * vw[m];
        }
      }
      return MfdState.bezierSurf(s.deg, vdeg, ctrl, w);
    }
    MfdState ms = new MfdState("MfdBSplineSurf");
    ms.rational = true;
    ms.udeg = s.deg;
    ms.vdeg = vdeg;
    ms.uknots = s.knots.clone();
    ms.vknots = new double[2 * nv];
    for (int m = 0; m < nv; m++) {
      ms.vknots[nv + m] = 1;
    }
    ms.p3 = new double[nu][nv][];
    ms.w2 = new double[nu][nv];
    for (int i = 0; i < nu; i++) {
      for (int m = 0; m < nv; m++) {
        ms.p3[i][m] = row.apply(s.ctrl[i], m);
        ms.w2[i][m] = s.w[i] * vw[m];
      }
    }
    return ms;
  }

  /**
   * Which entities an extrusion or revolution made, for meshing it the same way. Extrusion:
   * vid[level][v], eid[level][e], vert[layer][v] (vertical edges), face[layer][e] (lateral),
   * cap[level][subdomain]. Revolution: vid[instance][v], eid[instance][e], vert[piece][v] (arcs),
   * face[e][piece], cap[start/end][subdomain]. -1 where nothing was made.
   */
  static final class Made {
    int[][] vid;
    int[][] eid;
    int[][] vert;
    int[][] face;
    int[][] cap;
    int nb;
    int pieces;
    boolean full;

    void remapVertices(int[] map) {
      for (int[] row : vid) {
        for (int k = 0; k < row.length; k++) {
          row[k] = row[k] >= 0 ? map[row[k]] : -1;
        }
      }
    }
  }

  // ---- 3D: extrusion ----------------------------------------------------------------------

  /**
   * Extrudes the 2D geometry b through the levels (z[L], scale s[L]) into g: each 2D subdomain
   * gives one subdomain per layer, each edge a face per layer, each level a cap face per 2D
   * subdomain. A level of scale 0 is a single apex vertex.
   */
  static Made extrude(GeomState g, GeomState b, double[] z, double[] s, int type) {
    g.clear();
    g.sdim = 3;
    g.type = type;
    int nl = z.length;
    int nv = b.vtx.size();
    int ne = b.edg.size();
    int nb = b.nSub;
    boolean up = z[nl - 1] >= z[0];
    int[][] vid = new int[nl][nv];
    int[][] eid = new int[nl][ne];
    for (int L = 0; L < nl; L++) {
      int apex = -1;
      for (int v = 0; v < nv; v++) {
        if (s[L] == 0) {
          if (apex < 0) {
            apex = g.addVtx(new double[] {0, 0, z[L]}, -1);
          }
          vid[L][v] = apex;
        } else {
          double[] x = b.vtx.get(v).x;
          vid[L][v] = g.addVtx(new double[] {s[L] * x[0], s[L] * x[1], z[L]}, -1);
        }
      }
      for (int e = 0; e < ne; e++) {
        eid[L][e] = -1;
        if (s[L] != 0) {
          final double sc = s[L];
          final double zz = z[L];
          Spline sp = spline(b, e).map(q -> new double[] {sc * q[0], sc * q[1], zz});
          int m = g.addMfd(sp.curve());
          GeomState.Edge ed = g.addEdge(vid[L][b.edg.get(e).v0], vid[L][b.edg.get(e).v1], m, 0, 0);
          ed.t0 = b.edg.get(e).t0;
          ed.t1 = b.edg.get(e).t1;
          eid[L][e] = g.edg.size() - 1;
        }
      }
    }
    Made made = new Made();
    made.vid = vid;
    made.eid = eid;
    made.nb = nb;
    made.vert = new int[Math.max(0, nl - 1)][];
    made.face = new int[Math.max(0, nl - 1)][ne];
    made.cap = new int[nl][nb];
    // vertical edges and lateral faces per layer
    for (int l = 0; l + 1 < nl; l++) {
      int[] vert = new int[nv];
      made.vert[l] = vert;
      for (int v = 0; v < nv; v++) {
        vert[v] = -1;
        if (b.vtx.get(v).sub < 0 && vid[l][v] != vid[l + 1][v]) {
          vert[v] = line(g, vid[l][v], vid[l + 1][v]);
        }
      }
      for (int e = 0; e < ne; e++) {
        GeomState.Edge be = b.edg.get(e);
        final double s0 = s[l];
        final double s1 = s[l + 1];
        final double z0 = z[l];
        final double z1 = z[l + 1];
        MfdState face = tensor(spline(b, e), 1,
            (q, m) -> m == 0 ? new double[] {s0 * q[0], s0 * q[1], z0} : new double[] {s1 * q[0], s1 * q[1], z1},
            new double[] {1, 1});
        int mi = g.addMfd(face);
        Arr.Ints es = new Arr.Ints();
        for (int x : new int[] {eid[l][e], eid[l + 1][e], vert[be.v0], vert[be.v1]}) {
          if (x >= 0) {
            es.add(x);
          }
        }
        int lu = be.down > 0 ? l * nb + be.down : 0;
        int ld = be.up > 0 ? l * nb + be.up : 0;
        g.addFace(mi, up ? lu : ld, up ? ld : lu, es.toArray());
        made.face[l][e] = g.fac.size() - 1;
      }
    }
    // caps
    for (int L = 0; L < nl; L++) {
      java.util.Arrays.fill(made.cap[L], -1);
      if (s[L] == 0) {
        continue;
      }
      for (int k = 1; k <= nb; k++) {
        Arr.Ints es = new Arr.Ints();
        for (int e = 0; e < ne; e++) {
          GeomState.Edge be = b.edg.get(e);
          if ((be.up == k) != (be.down == k)) {
            es.add(eid[L][e]);
          }
        }
        int above = L + 1 < nl ? L * nb + k : 0;
        int below = L > 0 ? (L - 1) * nb + k : 0;
        int mi = g.addMfd(MfdState.plane(new double[] {0, 0, z[L]}, new double[] {0, 0, 1}));
        g.addFace(mi, up ? above : below, up ? below : above, es.toArray());
        made.cap[L][k - 1] = g.fac.size() - 1;
      }
    }
    g.setNSub(nb * (nl - 1));
    made.remapVertices(g.mergeVertices());
    return made;
  }

  // ---- 3D: revolution ---------------------------------------------------------------------

  /**
   * Revolves the 2D geometry b (in the plane z = 0) about the axis through ap with direction ad
   * (both in the plane) from angle a0 to a1 into g.
   */
  static Made revolve(GeomState g, GeomState b, double[] ap, double[] ad, double a0, double a1, int type) {
    g.clear();
    g.sdim = 3;
    g.type = type;
    double[] uu = Arr.unit(new double[] {ad[0], ad[1], 0});
    double[] w0 = {-uu[1], uu[0], 0};
    double[] zz = {0, 0, 1};
    double[] a3 = {ap[0], ap[1], 0};
    boolean full = Math.abs(a1 - a0) >= 2 * Math.PI - 1e-12;
    int k = Math.max(1, (int) Math.ceil(Math.abs(a1 - a0) / (Math.PI / 2) - 1e-9));
    double dth = (a1 - a0) / k;
    double cw = Math.cos(dth / 2);
    int inst = full ? k : k + 1;
    int nv = b.vtx.size();
    int ne = b.edg.size();
    double tol = 1e-9 * Math.max(1, b.extent());
    // (s, r) of a 2D point
    java.util.function.Function<double[], double[]> sr = p -> {
      double[] d = {p[0] - a3[0], p[1] - a3[1], 0};
      return new double[] {Arr.dot(d, uu), Arr.dot(d, w0)};
    };
    java.util.function.BiFunction<double[], Double, double[]> at = (q, th) -> {
      double[] r = new double[3];
      for (int c = 0; c < 3; c++) {
        r[c] = a3[c] + q[0] * uu[c] + q[1] * (Math.cos(th) * w0[c] + Math.sin(th) * zz[c]);
      }
      return r;
    };
    boolean[] onAxis = new boolean[nv];
    int[][] vid = new int[inst][nv];
    for (int v = 0; v < nv; v++) {
      double[] q = sr.apply(b.vtx.get(v).x);
      onAxis[v] = Math.abs(q[1]) <= tol;
      for (int j = 0; j < inst; j++) {
        vid[j][v] = onAxis[v] && j > 0 ? vid[0][v] : g.addVtx(at.apply(q, a0 + j * dth), -1);
      }
    }
    boolean[] axisEdge = new boolean[ne];
    int[][] eid = new int[inst][ne];
    for (int e = 0; e < ne; e++) {
      GeomState.Edge be = b.edg.get(e);
      axisEdge[e] = onAxis[be.v0] && onAxis[be.v1] && b.straight(e);
      for (int j = 0; j < inst; j++) {
        if (axisEdge[e] && (full || j > 0)) {
          // an edge on the axis sweeps nothing; it stays (once) only as the caps' common edge
          eid[j][e] = full ? -1 : eid[0][e];
          continue;
        }
        final double th = a0 + j * dth;
        Spline sp = spline(b, e).map(q -> at.apply(sr.apply(q), th));
        int m = g.addMfd(sp.curve());
        GeomState.Edge ed = g.addEdge(vid[j][be.v0], vid[j][be.v1], m, 0, 0);
        ed.t0 = be.t0;
        ed.t1 = be.t1;
        eid[j][e] = g.edg.size() - 1;
      }
    }
    int[][] arcs = new int[k][nv];
    for (int j = 0; j < k; j++) {
      for (int v = 0; v < nv; v++) {
        arcs[j][v] = -1;
        if (onAxis[v] || b.vtx.get(v).sub >= 0) {
          continue;
        }
        double[] q = sr.apply(b.vtx.get(v).x);
        double[] mid = at.apply(new double[] {q[0], q[1] / cw}, a0 + (j + 0.5) * dth);
        arcs[j][v] = arc(g, vid[j][v], vid[(j + 1) % inst][v], mid, cw);
      }
    }
    Made made = new Made();
    made.vid = vid;
    made.eid = eid;
    made.vert = arcs;
    made.face = new int[ne][k];
    made.cap = new int[2][b.nSub];
    made.nb = b.nSub;
    made.pieces = k;
    made.full = full;
    for (int[] row : made.face) {
      java.util.Arrays.fill(row, -1);
    }
    for (int[] row : made.cap) {
      java.util.Arrays.fill(row, -1);
    }
    for (int e = 0; e < ne; e++) {
      if (axisEdge[e]) {
        continue;
      }
      GeomState.Edge be = b.edg.get(e);
      Spline prof = spline(b, e);
      for (int j = 0; j < k; j++) {
        final double t0 = a0 + j * dth;
        MfdState face = tensor(prof, 2, (p, m) -> {
          double[] q = sr.apply(p);
          double f = m == 1 ? 1 / cw : 1;
          return at.apply(new double[] {q[0], q[1] * f}, t0 + m * dth / 2);
        }, new double[] {1, cw, 1});
        int mi = g.addMfd(face);
        Arr.Ints es = new Arr.Ints();
        for (int x : new int[] {eid[j][e], eid[(j + 1) % inst][e], arcs[j][be.v0], arcs[j][be.v1]}) {
          if (x >= 0) {
            es.add(x);
          }
        }
        GeomState.Face fc = g.addFace(mi, 0, 0, es.toArray());
        made.face[e][j] = g.fac.size() - 1;
        // which 2D side does the face's normal point to?
        double[] box = face.domain();
        double um = 0.5 * (box[0] + box[1]);
        double vm = 0.5 * (box[2] + box[3]);
        double hh = 1e-5;
        double[] c = face.at(um, vm);
        double[] n = Arr.cross(Arr.sub(face.at(um + hh, vm), c), Arr.sub(face.at(um, vm + hh), c));
        double[] qq = c.clone();
        double eps = 1e-4 * b.extent() / Math.max(Arr.norm(n), 1e-300);
        for (int q = 0; q < 3; q++) {
          qq[q] += eps * n[q];
        }
        double s3 = Arr.dot(Arr.sub(qq, a3), uu);
        double[] rad = Arr.sub(Arr.sub(qq, a3), new double[] {s3 * uu[0], s3 * uu[1], s3 * uu[2]});
        double dt = 1e-4 * (box[1] - box[0]);
        double[] pc = sr.apply(b.edgePoint(be, um));
        double sign = pc[1] >= 0 ? 1 : -1;
        double[] back = {s3, sign * Arr.norm(rad)};
        double[] pd = sr.apply(b.edgePoint(be, um + dt));
        double[] pm = sr.apply(b.edgePoint(be, um - dt));
        // the (s, r) frame has the same handedness as (x, y): left of the edge is positive cross
        double cr = (pd[0] - pm[0]) * (back[1] - pc[1]) - (pd[1] - pm[1]) * (back[0] - pc[0]);
        fc.up = cr > 0 ? be.up : be.down;
        fc.down = cr > 0 ? be.down : be.up;
      }
    }
    if (!full) {
      for (int kk = 1; kk <= b.nSub; kk++) {
        for (int j : new int[] {0, k}) {
          Arr.Ints es = new Arr.Ints();
          for (int e = 0; e < ne; e++) {
            GeomState.Edge be = b.edg.get(e);
            if ((be.up == kk) != (be.down == kk)) {
              es.add(eid[j][e]);
            }
          }
          double th = a0 + j * dth;
          double[] t = {-Math.sin(th) * w0[0], -Math.sin(th) * w0[1], Math.cos(th)};
          double[] pt = at.apply(new double[] {0, 0}, th);
          int mi = g.addMfd(MfdState.plane(pt, t));
          boolean start = j == 0;
          boolean pos = dth > 0;
          int upSide = start == pos ? kk : 0;
          g.addFace(mi, upSide, upSide == kk ? 0 : kk, es.toArray());
          made.cap[start ? 0 : 1][kk - 1] = g.fac.size() - 1;
        }
      }
    }
    g.setNSub(b.nSub);
    made.remapVertices(g.mergeVertices());
    return made;
  }

  // ---- 3D primitives --------------------------------------------------------------------

  static void block(GeomState g, int type, String base, double lx, double ly, double lz) {
    GeomState r = new GeomState(2, 2);
    rect(r, 2, "center".equals(base) ? "center" : "corner", 0, 0, lx, ly);
    double z0 = "center".equals(base) ? -lz / 2 : 0;
    extrude(g, r, new double[] {z0, z0 + lz}, new double[] {1, 1}, 3);
    finish3(g, type);
  }

  static void sphere(GeomState g, int type, String base) {
    GeomState p = new GeomState(2, 2);
    int s = p.addVtx(new double[] {0, -1}, -1);
    int e = p.addVtx(new double[] {1, 0}, -1);
    int n = p.addVtx(new double[] {0, 1}, -1);
    arc(p, s, e, new double[] {1, -1}, W45);
    arc(p, e, n, new double[] {1, 1}, W45);
    line(p, n, s);
    for (GeomState.Edge ed : p.edg) {
      ed.up = 1;
    }
    p.setNSub(1);
    revolve(g, p, new double[] {0, 0}, new double[] {0, 1}, 0, 2 * Math.PI, 3);
    yToZ(g);
    if ("corner".equals(base)) {
      g.transform(GeomState.identity(3), new double[] {1, 1, 1});
    }
    finish3(g, type);
  }

  static void torus(GeomState g, int type, String base, double rmaj, double rmin, double ang) {
    GeomState c = new GeomState(2, 2);
    ellipse(c, 2, "center", rmaj, 0, rmin, rmin);
    double a = ang == 0 ? 2 * Math.PI : ang;
    revolve(g, c, new double[] {0, 0}, new double[] {0, 1}, 0, a, 3);
    yToZ(g);
    if ("corner".equals(base)) {
      g.transform(GeomState.identity(3), new double[] {rmaj + rmin, rmaj + rmin, rmin});
    }
    finish3(g, type);
  }

  /** The generalized cylinder of the 2D base: extruded by height with the top scaled. */
  static void cone(GeomState g, int type, String base, GeomState b2, double height, double topScale) {
    GeomState b = b2.copy();
    double z0 = "center".equals(base) ? -height / 2 : 0;
    extrude(g, b, new double[] {z0, z0 + height}, new double[] {1, topScale}, b.nSub > 0 ? 3 : 2);
    finish3(g, type);
  }

  /** Rotation taking the y axis to the z axis: (x, y, z) -> (x, -z, y). */
  private static void yToZ(GeomState g) {
    g.transform(new double[][] {{1, 0, 0}, {0, 0, -1}, {0, 1, 0}}, new double[3]);
  }

  /** Lowers a solid to the type asked for (2: faces only, 1: edges, 0: points). */
  static void finish3(GeomState g, int type) {
    coerceDown(g, type);
    g.canonize();
  }

  /** Drops the entities above the type: subdomains, then faces, then edges. */
  static void coerceDown(GeomState g, int type) {
    g.type = type;
    if (type < 0) {
      return;
    }
    if (type < g.sdim) {
      for (GeomState.Edge e : g.edg) {
        if (g.sdim == 2) {
          e.up = 0;
          e.down = 0;
        }
        if (g.sdim == 3 && e.sub > 0) {
          e.sub = 0;
        }
      }
      for (GeomState.Face f : g.fac) {
        f.up = 0;
        f.down = 0;
      }
      for (GeomState.Vtx v : g.vtx) {
        if (v.sub > 0) {
          v.sub = 0;
        }
      }
      if (g.sdim == 1) {
        // 1D points: the segments go
        g.edg.clear();
        for (GeomState.Vtx v : g.vtx) {
          v.sub = 0;
        }
      }
      g.setNSub(0);
    }
    if (g.sdim == 3 && type < 2) {
      for (GeomState.Edge e : g.edg) {
        e.sub = 0;
      }
      g.fac.clear();
      g.dropUnusedMfds();
    }
    if (type < 1 && g.sdim >= 2) {
      g.edg.clear();
      for (GeomState.Vtx v : g.vtx) {
        v.sub = 0;
      }
      g.dropUnusedMfds();
    }
  }

  /**
   * Raises the entities to the type: closed loops (2D, the edges cut where they cross) or shells
   * (3D) become subdomains. in: the inputs whose entities g's come from (oi, oe).
   */
  static void coerce(GeomState g, int type, GeomState[] in) throws Throwable {
    if (type >= 0 && type < g.objectType()) {
      coerceDown(g, type);
      return;
    }
    g.type = type;
    if (type == g.sdim && g.sdim == 2) {
      Csg2.setOp(g, in, null, null, true);
      g.type = type;
    } else if (type == g.sdim && g.sdim == 3 && !Csg3.setOp(g, in, null, null, true, true)) {
      regions3(g);
    } else if (type == g.sdim && g.sdim == 1) {
      int n = 0;
      for (GeomState.Edge e : g.edg) {
        e.up = ++n;
      }
      g.setNSub(n);
    }
  }

  // ---- embedding and planes ---------------------------------------------------------------

  /** The 3D copy of a 2D geometry in the plane o + x ax + y ay; each subdomain becomes a face. */
  static GeomState embed(GeomState b, double[] o, double[] ax, double[] ay) {
    GeomState g = new GeomState(3, b.type);
    g.gtol = b.gtol;
    g.gscale = b.gscale;
    g.assembly = b.assembly;
    java.util.function.UnaryOperator<double[]> lift = q -> {
      double[] r = new double[3];
      for (int c = 0; c < 3; c++) {
        r[c] = o[c] + q[0] * ax[c] + (q.length > 1 ? q[1] * ay[c] : 0);
      }
      return r;
    };
    for (GeomState.Vtx v : b.vtx) {
      GeomState.Vtx n = new GeomState.Vtx(lift.apply(v.x), v.sub > 0 ? 0 : v.sub);
      n.oi = 0;
      n.oe = g.vtx.size();
      g.vtx.add(n);
    }
    for (int e = 0; e < b.edg.size(); e++) {
      GeomState.Edge be = b.edg.get(e);
      int m = g.addMfd(spline(b, e).map(lift).curve());
      GeomState.Edge ed = g.addEdge(be.v0, be.v1, m, 0, 0);
      ed.t0 = be.t0;
      ed.t1 = be.t1;
      ed.sub = (be.up > 0 || be.down > 0) ? -1 : 0;
      ed.oi = 0;
      ed.oe = e;
    }
    double[] nrm = Arr.unit(Arr.cross(ax, ay));
    for (int k = 1; k <= b.nSub; k++) {
      Arr.Ints es = new Arr.Ints();
      for (int e = 0; e < b.edg.size(); e++) {
        if (b.edg.get(e).up == k || b.edg.get(e).down == k) {
          es.add(e);
        }
      }
      int mi = g.addMfd(MfdState.plane(o, nrm));
      GeomState.Face f = g.addFace(mi, 0, 0, es.toArray());
      f.oi = 0;
      f.oe = k - 1;
    }
    g.type = b.type;
    return g;
  }

  /**
   * A planar 3D geometry as 2D in its plane: {o, ax, ay} of the frame is put in frame. Faces
   * become subdomains; an edge carries a face on its left or right as seen in the frame.
   */
  static GeomState planar(GeomState g, double[][] frame) throws Throwable {
    double[] o;
    double[] nrm = null;
    for (GeomState.Face f : g.fac) {
      MfdState m = f.mfd >= 0 ? g.mfd.get(f.mfd) : null;
      if (m != null && m.type.equals("MfdPlane")) {
        nrm = Arr.unit((double[]) m.args[1]);
        break;
      }
    }
    if (nrm == null) {
      double[][] lp = new double[g.vtx.size()][];
      for (int v = 0; v < lp.length; v++) {
        lp[v] = g.vtx.get(v).x;
      }
      nrm = lp.length >= 3 ? Arr.unit(Surface.newell(lp)) : new double[] {0, 0, 1};
      if (Arr.norm(nrm) == 0) {
        nrm = new double[] {0, 0, 1};
      }
    }
    double[] ax;
    double[] ay;
    if (Math.abs(nrm[2]) > 1 - 1e-12) {
      // a plane z = c keeps x and y (the coordinates an embedded 2D geometry had)
      ax = new double[] {1, 0, 0};
      ay = new double[] {0, 1, 0};
      nrm = new double[] {0, 0, 1};
    } else {
      ax = Arr.unit(Arr.cross(new double[] {0, 0, 1}, nrm));
      ay = Arr.cross(nrm, ax);
    }
    o = new double[3];
    if (!g.vtx.isEmpty()) {
      double d = Arr.dot(g.vtx.get(0).x, nrm);
      for (int c = 0; c < 3; c++) {
        o[c] = d * nrm[c];
      }
    }
    frame[0] = o;
    frame[1] = ax;
    frame[2] = ay;
    final double[] fo = o;
    final double[] fx = ax;
    final double[] fy = ay;
    java.util.function.UnaryOperator<double[]> proj = q -> {
      double[] d = Arr.sub(q, fo);
      return new double[] {Arr.dot(d, fx), Arr.dot(d, fy)};
    };
    GeomState b = new GeomState(2, g.type);
    b.gtol = g.gtol;
    b.gscale = g.gscale;
    for (GeomState.Vtx v : g.vtx) {
      b.addVtx(proj.apply(v.x), v.sub >= 0 ? 0 : -1);
    }
    for (int e = 0; e < g.edg.size(); e++) {
      GeomState.Edge ge = g.edg.get(e);
      int m = b.addMfd(spline(g, e).map(proj).curve());
      GeomState.Edge ed = b.addEdge(ge.v0, ge.v1, m, 0, 0);
      ed.t0 = ge.t0;
      ed.t1 = ge.t1;
    }
    for (int f = 0; f < g.fac.size(); f++) {
      List<double[][]> polys = new ArrayList<>();
      for (int[] loop : b.loops(g.fac.get(f).edges)) {
        ArrayList<double[]> pts = new ArrayList<>();
        for (int ref : loop) {
          double[][] q = b.edgePoints(Math.abs(ref) - 1, 16);
          if (ref > 0) {
            for (int i = 0; i < 16; i++) {
              pts.add(q[i]);
            }
          } else {
            for (int i = 16; i > 0; i--) {
              pts.add(q[i]);
            }
          }
        }
        polys.add(pts.toArray(new double[0][]));
      }
      for (int e : g.fac.get(f).edges) {
        GeomState.Edge be = b.edg.get(e);
        double tm = 0.5 * (be.t0 + be.t1);
        double dt = 1e-4 * (be.t1 - be.t0);
        double[] c = b.edgePoint(be, tm);
        double[] t = Arr.sub(b.edgePoint(be, tm + dt), b.edgePoint(be, tm - dt));
        double eps = 1e-5 * b.extent() / Math.max(Arr.norm(t), 1e-300);
        double[] left = {c[0] - eps * t[1], c[1] + eps * t[0]};
        boolean in = false;
        for (double[][] poly : polys) {
          if (insidePoly(poly, left)) {
            in = !in;
          }
        }
        if (in) {
          be.up = f + 1;
        } else {
          be.down = f + 1;
        }
      }
    }
    b.setNSub(g.fac.size());
    return b;
  }

  static boolean insidePoly(double[][] poly, double[] q) {
    boolean in = false;
    for (int i = 0, j = poly.length - 1; i < poly.length; j = i++) {
      double[] a = poly[i];
      double[] b = poly[j];
      if ((a[1] > q[1]) != (b[1] > q[1]) && q[0] < (b[0] - a[0]) * (q[1] - a[1]) / (b[1] - a[1]) + a[0]) {
        in = !in;
      }
    }
    return in;
  }

  /** Moves a geometry made in the frame's plane coordinates into the frame. */
  static void toFrame(GeomState g, double[][] frame) {
    double[] o = frame[0];
    double[] ax = frame[1];
    double[] ay = frame[2];
    double[] az = Arr.cross(ax, ay);
    double[][] a = new double[3][3];
    for (int r = 0; r < 3; r++) {
      a[r][0] = ax[r];
      a[r][1] = ay[r];
      a[r][2] = az[r];
    }
    g.transform(a, o.clone());
  }

  // ---- one curve or surface -----------------------------------------------------------------

  /** A geometry of one edge along the curve manifold m (one vertex when it is closed). */
  static void curve(GeomState g, MfdState m) {
    int type = g.type;
    g.clear();
    double[] dom = m.domain();
    double[] a = m.at(dom[0]);
    double[] b = m.at(dom[1]);
    g.sdim = a.length;
    int v0 = g.addVtx(a, -1);
    int v1 = Arr.dist(a, b) <= 1e-12 * (1 + Arr.norm(a)) ? v0 : g.addVtx(b, -1);
    int mi = g.addMfd(m.copy());
    GeomState.Edge e = g.addEdge(v0, v1, mi, 0, 0);
    if (g.sdim == 3) {
      e.sub = 0;
    }
    g.type = type;
  }

  /** A 3D geometry of one face on the surface m, bounded by the patch's sides. */
  static void surface(GeomState g, MfdState m) {
    int type = g.type;
    g.clear();
    g.sdim = 3;
    int mi = g.addMfd(m.copy());
    Arr.Ints es = new Arr.Ints();
    if (m.evaluable()) {
      double[] box = m.domain();
      double[][] corners = m.isTriangle()
          ? new double[][] {{0, 0}, {1, 0}, {0, 1}}
          : new double[][] {{box[0], box[2]}, {box[1], box[2]}, {box[1], box[3]}, {box[0], box[3]}};
      int[] vid = new int[corners.length];
      for (int i = 0; i < corners.length; i++) {
        double[] x = m.at(corners[i][0], corners[i][1]);
        vid[i] = -1;
        for (int j = 0; j < g.vtx.size(); j++) {
          if (Arr.dist(g.vtx.get(j).x, x) <= 1e-12 * (1 + Arr.norm(x))) {
            vid[i] = j;
          }
        }
        if (vid[i] < 0) {
          vid[i] = g.addVtx(x, -1);
        }
      }
      for (int i = 0; i < corners.length; i++) {
        int j = (i + 1) % corners.length;
        if (vid[i] == vid[j]) {
          continue;
        }
        // the side as a polygon through samples: a degree-1 B-spline in the patch's parameters
        final double[] c0 = corners[i];
        final double[] c1 = corners[j];
        MfdState side = new MfdState("MfdPolChain");
        int n = 16;
        side.pol = new double[2][n + 1];
        for (int k = 0; k <= n; k++) {
          side.pol[0][k] = c0[0] + (c1[0] - c0[0]) * k / n;
          side.pol[1][k] = c0[1] + (c1[1] - c0[1]) * k / n;
        }
        g.par.add(side);
        GeomState.Edge e = g.addEdge(vid[i], vid[j], mi, 0, 0);
        e.parc = g.par.size() - 1;
        e.t0 = 0;
        e.t1 = 1;
        es.add(g.edg.size() - 1);
      }
    }
    g.addFace(mi, 0, 0, es.toArray());
    g.type = type;
  }
}
