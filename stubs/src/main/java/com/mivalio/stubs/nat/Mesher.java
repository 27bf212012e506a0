// Stand-in for the program's native library: plain triangulation of polygons and tetrahedra of closed surfaces.
package com.mivalio.stubs.nat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 2D: ear clipping of polygons with holes, Delaunay edge flips, bisection of edges longer than
 * the size asked for and smoothing. 3D: layers of a closed triangulated surface shrunk towards its
 * centroid, joined by prisms cut into tetrahedra (for subdomains star-shaped about the centroid).
 */
final class Mesher {

  private Mesher() {
  }

  /** A 2D triangulation: the boundary points come first, in the order of the loops given. */
  static final class Tri2 {
    final ArrayList<double[]> p = new ArrayList<>();
    final ArrayList<int[]> t = new ArrayList<>();
    int nBnd;
  }

  /**
   * Triangulates the region bounded by the closed loops (each a list of distinct points; holes
   * are the loops inside another loop) with triangle edges no longer than h where possible. The
   * boundary segments are kept. Triangles are counter-clockwise.
   */
  static Tri2 triangulate(List<double[][]> loops, double h) {
    Tri2 r = new Tri2();
    ArrayList<int[]> idx = new ArrayList<>();
    HashMap<Long, Boolean> fixed = new HashMap<>();
    for (double[][] loop : loops) {
      int[] ids = new int[loop.length];
      for (int i = 0; i < loop.length; i++) {
        ids[i] = r.p.size();
        r.p.add(loop[i].clone());
      }
      idx.add(ids);
      for (int i = 0; i < ids.length; i++) {
        fixed.put(key(ids[i], ids[(i + 1) % ids.length]), Boolean.TRUE);
      }
    }
    r.nBnd = r.p.size();
    // outer loops and their holes
    int n = idx.size();
    int[] parent = new int[n];
    for (int i = 0; i < n; i++) {
      parent[i] = -1;
      double best = Double.MAX_VALUE;
      for (int j = 0; j < n; j++) {
        if (i != j && idx.get(i).length > 0 && inside(r.p, idx.get(j), r.p.get(idx.get(i)[0]))) {
          double a = Math.abs(area(r.p, idx.get(j)));
          if (a < best) {
            best = a;
            parent[i] = j;
          }
        }
      }
    }
    for (int i = 0; i < n; i++) {
      int depth = 0;
      for (int j = parent[i]; j >= 0; j = parent[j]) {
        depth++;
      }
      if (depth % 2 == 1) {
        continue; // a hole, handled with its outer loop
      }
      int[] outer = orient(r.p, idx.get(i), true);
      ArrayList<int[]> holes = new ArrayList<>();
      for (int j = 0; j < n; j++) {
        if (parent[j] == i) {
          holes.add(orient(r.p, idx.get(j), false));
        }
      }
      int[] poly = bridge(r.p, outer, holes);
      earClip(r.p, poly, r.t);
    }
    Flipper f = new Flipper(r, fixed);
    f.flipAll();
    if (h > 0 && !Double.isInfinite(h)) {
      f.lattice(h, idx);
      f.flipAll();
      f.refine(h);
      f.flipAll();
      smooth(r, 3);
    }
    return r;
  }

  static long key(int a, int b) {
    return a < b ? ((long) a << 32) | b : ((long) b << 32) | a;
  }

  static double area(List<double[]> p, int[] poly) {
    double s = 0;
    for (int i = 0; i < poly.length; i++) {
      double[] a = p.get(poly[i]);
      double[] b = p.get(poly[(i + 1) % poly.length]);
      s += a[0] * b[1] - a[1] * b[0];
    }
    return s / 2;
  }

  static boolean inside(List<double[]> p, int[] poly, double[] q) {
    boolean in = false;
    for (int i = 0, j = poly.length - 1; i < poly.length; j = i++) {
      double[] a = p.get(poly[i]);
      double[] b = p.get(poly[j]);
      if ((a[1] > q[1]) != (b[1] > q[1])
          && q[0] < (b[0] - a[0]) * (q[1] - a[1]) / (b[1] - a[1]) + a[0]) {
        in = !in;
      }
    }
    return in;
  }

  private static int[] orient(List<double[]> p, int[] poly, boolean ccw) {
    if ((area(p, poly) > 0) == ccw) {
      return poly.clone();
    }
    int[] r = new int[poly.length];
    for (int i = 0; i < poly.length; i++) {
      r[i] = poly[poly.length - 1 - i];
    }
    return r;
  }

  static double cross(double[] o, double[] a, double[] b) {
    return (a[0] - o[0]) * (b[1] - o[1]) - (a[1] - o[1]) * (b[0] - o[0]);
  }

  /** Joins holes into the outer polygon through bridges (index sequence with repeats). */
  private static int[] bridge(List<double[]> p, int[] outer, List<int[]> holes) {
    ArrayList<Integer> poly = new ArrayList<>();
    for (int v : outer) {
      poly.add(v);
    }
    holes.sort((a, b) -> Double.compare(maxX(p, b), maxX(p, a)));
    for (int[] hole : holes) {
      int mi = 0;
      for (int i = 1; i < hole.length; i++) {
        if (p.get(hole[i])[0] > p.get(hole[mi])[0]) {
          mi = i;
        }
      }
      double[] m = p.get(hole[mi]);
      int best = -1;
      double bestD = Double.MAX_VALUE;
      for (int k = 0; k < poly.size(); k++) {
        double[] q = p.get(poly.get(k));
        double d = Arr.dist(q, m);
        if (d < bestD && visible(p, poly, holes, m, q, hole[mi], poly.get(k))) {
          bestD = d;
          best = k;
        }
      }
      if (best < 0) {
        best = 0;
      }
      ArrayList<Integer> ins = new ArrayList<>();
      for (int i = 0; i <= hole.length; i++) {
        ins.add(hole[(mi + i) % hole.length]);
      }
      ins.add(poly.get(best));
      poly.addAll(best + 1, ins);
    }
    int[] r = new int[poly.size()];
    for (int i = 0; i < r.length; i++) {
      r[i] = poly.get(i);
    }
    return r;
  }

  private static double maxX(List<double[]> p, int[] poly) {
    double m = Double.NEGATIVE_INFINITY;
    for (int v : poly) {
      m = Math.max(m, p.get(v)[0]);
    }
    return m;
  }

  private static boolean visible(List<double[]> p, List<Integer> poly, List<int[]> holes, double[] a,
      double[] b, int ia, int ib) {
    for (int k = 0; k < poly.size(); k++) {
      int u = poly.get(k);
      int v = poly.get((k + 1) % poly.size());
      if (u == ia || u == ib || v == ia || v == ib) {
        continue;
      }
      if (crosses(a, b, p.get(u), p.get(v))) {
        return false;
      }
    }
    for (int[] h : holes) {
      for (int k = 0; k < h.length; k++) {
        int u = h[k];
        int v = h[(k + 1) % h.length];
        if (u == ia || u == ib || v == ia || v == ib) {
          continue;
        }
        if (crosses(a, b, p.get(u), p.get(v))) {
          return false;
        }
      }
    }
    return true;
  }

  /** Whether cd crosses ab, or an end of cd lies inside ab (a bridge along ab would run through it). */
  private static boolean crosses(double[] a, double[] b, double[] c, double[] d) {
    double d1 = cross(a, b, c);
    double d2 = cross(a, b, d);
    double d3 = cross(c, d, a);
    double d4 = cross(c, d, b);
    return ((d1 > 0) != (d2 > 0)) && ((d3 > 0) != (d4 > 0)) && d1 != 0 && d2 != 0 && d3 != 0 && d4 != 0
        || within(a, b, c) || within(a, b, d);
  }

  private static boolean within(double[] a, double[] b, double[] q) {
    double[] ab = Arr.sub(b, a);
    double l2 = Arr.dot(ab, ab);
    double t = Arr.dot(Arr.sub(q, a), ab);
    return Math.abs(cross(a, b, q)) <= 1e-9 * l2 && t > 1e-9 * l2 && t < (1 - 1e-9) * l2;
  }

  /** Ear clipping of a counter-clockwise polygon given by point indices (repeats allowed). */
  private static void earClip(List<double[]> p, int[] polygon, List<int[]> out) {
    ArrayList<Integer> poly = new ArrayList<>();
    for (int v : polygon) {
      poly.add(v);
    }
    double scale = 0;
    for (int v : polygon) {
      scale = Math.max(scale, Math.abs(p.get(v)[0]) + Math.abs(p.get(v)[1]));
    }
    double eps = 1e-14 * Math.max(scale * scale, 1e-300);
    int guard = 0;
    while (poly.size() > 3 && guard++ < 100000) {
      int m = poly.size();
      int ear = -1;
      int convex = -1;
      double bestCross = 0;
      for (int i = 0; i < m && ear < 0; i++) {
        int a = poly.get((i + m - 1) % m);
        int b = poly.get(i);
        int c = poly.get((i + 1) % m);
        double cr = cross(p.get(a), p.get(b), p.get(c));
        if (cr <= eps) {
          continue;
        }
        if (cr > bestCross) {
          bestCross = cr;
          convex = i;
        }
        boolean empty = true;
        for (int k = 0; k < m && empty; k++) {
          int q = poly.get(k);
          if (q == a || q == b || q == c) {
            continue;
          }
          double[] x = p.get(q);
          if (same(x, p.get(a)) || same(x, p.get(b)) || same(x, p.get(c))) {
            continue;
          }
          if (cross(p.get(a), p.get(b), x) >= -eps && cross(p.get(b), p.get(c), x) >= -eps
              && cross(p.get(c), p.get(a), x) >= -eps) {
            empty = false;
          }
        }
        if (empty) {
          ear = i;
        }
      }
      if (ear < 0) {
        ear = convex >= 0 ? convex : 0;
      }
      int a = poly.get((ear + m - 1) % m);
      int b = poly.get(ear);
      int c = poly.get((ear + 1) % m);
      if (cross(p.get(a), p.get(b), p.get(c)) > eps) {
        out.add(new int[] {a, b, c});
      }
      poly.remove(ear);
    }
    if (poly.size() == 3) {
      int a = poly.get(0);
      int b = poly.get(1);
      int c = poly.get(2);
      if (cross(p.get(a), p.get(b), p.get(c)) > eps) {
        out.add(new int[] {a, b, c});
      }
    }
  }

  private static boolean same(double[] a, double[] b) {
    return a[0] == b[0] && a[1] == b[1];
  }

  /** Edge flips towards Delaunay and bisection of long edges, keeping the fixed edges. */
  private static final class Flipper {
    final Tri2 r;
    final Map<Long, Boolean> fixed;
    final HashMap<Long, int[]> edges = new HashMap<>();

    Flipper(Tri2 r, Map<Long, Boolean> fixed) {
      this.r = r;
      this.fixed = fixed;
      for (int t = 0; t < r.t.size(); t++) {
        link(t);
      }
    }

    void link(int t) {
      int[] tr = r.t.get(t);
      for (int k = 0; k < 3; k++) {
        long e = key(tr[k], tr[(k + 1) % 3]);
        int[] s = edges.computeIfAbsent(e, q -> new int[] {-1, -1});
        if (s[0] < 0) {
          s[0] = t;
        } else if (s[1] < 0 && s[0] != t) {
          s[1] = t;
        }
      }
    }

    void unlink(int t) {
      int[] tr = r.t.get(t);
      for (int k = 0; k < 3; k++) {
        long e = key(tr[k], tr[(k + 1) % 3]);
        int[] s = edges.get(e);
        if (s == null) {
          continue;
        }
        if (s[0] == t) {
          s[0] = s[1];
          s[1] = -1;
        } else if (s[1] == t) {
          s[1] = -1;
        }
        if (s[0] < 0) {
          edges.remove(e);
        }
      }
    }

    void flipAll() {
      for (int pass = 0; pass < 50; pass++) {
        boolean any = false;
        for (Map.Entry<Long, int[]> en : new ArrayList<>(edges.entrySet())) {
          long e = en.getKey();
          int[] s = edges.get(e);
          if (s == null || s[1] < 0 || fixed.containsKey(e)) {
            continue;
          }
          if (flip(e, s[0], s[1])) {
            any = true;
          }
        }
        if (!any) {
          break;
        }
      }
    }

    /** Flips the edge shared by t1 and t2 when the opposite point is in the circumcircle. */
    boolean flip(long e, int t1, int t2) {
      int a = (int) (e >>> 32);
      int b = (int) (e & 0xffffffffL);
      int c = other(r.t.get(t1), a, b);
      int d = other(r.t.get(t2), a, b);
      if (c < 0 || d < 0 || c == d) {
        return false;
      }
      double[] pa = r.p.get(a);
      double[] pb = r.p.get(b);
      double[] pc = r.p.get(c);
      double[] pd = r.p.get(d);
      if (!inCircle(pa, pb, pc, pd)) {
        return false;
      }
      // only a convex quadrilateral can swap its diagonal: c-d must separate a and b
      double s1 = cross(pc, pd, pa);
      double s2 = cross(pc, pd, pb);
      double eps = 1e-12 * (Arr.dist(pc, pd) * (Arr.dist(pa, pb) + Arr.dist(pc, pd)));
      if (!((s1 > eps && s2 < -eps) || (s1 < -eps && s2 > eps))) {
        return false;
      }
      // the new diagonal c-d must leave both triangles positive
      int[] n1 = ccw(c, d, a);
      int[] n2 = ccw(d, c, b);
      if (n1 == null || n2 == null) {
        return false;
      }
      unlink(t1);
      unlink(t2);
      r.t.set(t1, n1);
      r.t.set(t2, n2);
      link(t1);
      link(t2);
      return true;
    }

    int[] ccw(int a, int b, int c) {
      double cr = cross(r.p.get(a), r.p.get(b), r.p.get(c));
      if (cr > 0) {
        return new int[] {a, b, c};
      }
      if (cr < 0) {
        return new int[] {a, c, b};
      }
      return null;
    }

    boolean inCircle(double[] a, double[] b, double[] c, double[] d) {
      // orientation-independent test: d inside the circumcircle of a, b, c
      double o = cross(a, b, c);
      double adx = a[0] - d[0];
      double ady = a[1] - d[1];
      double bdx = b[0] - d[0];
      double bdy = b[1] - d[1];
      double cdx = c[0] - d[0];
      double cdy = c[1] - d[1];
      double det = (adx * adx + ady * ady) * (bdx * cdy - cdx * bdy)
          - (bdx * bdx + bdy * bdy) * (adx * cdy - cdx * ady)
          + (cdx * cdx + cdy * cdy) * (adx * bdy - bdx * ady);
      double scale = (adx * adx + ady * ady + bdx * bdx + bdy * bdy + cdx * cdx + cdy * cdy);
      return o > 0 ? det > 1e-12 * scale * scale : det < -1e-12 * scale * scale;
    }

    int other(int[] t, int a, int b) {
      for (int v : t) {
        if (v != a && v != b) {
          return v;
        }
      }
      return -1;
    }

    /**
     * Longest-edge bisection (Rivara's LEPP): for a triangle whose longest edge exceeds h, follow
     * the longest edges to a pair of triangles sharing their longest edge and split that; the kept
     * (boundary) edges are never split.
     */
    void refine(double h) {
      int limit = 400000;
      boolean any = true;
      while (any && r.t.size() < limit) {
        any = false;
        for (int t = 0; t < r.t.size() && r.t.size() < limit; t++) {
          for (int guard = 0; guard < 1000 && longestLen(t) > h * 1.0000001; guard++) {
            int cur = t;
            long e = longest(cur);
            for (int step = 0; step < 1000; step++) {
              int[] s = edges.get(e);
              int nb = s == null ? -1 : (s[0] == cur ? s[1] : s[0]);
              if (nb < 0 || longest(nb) == e) {
                break;
              }
              cur = nb;
              e = longest(cur);
            }
            if (fixed.containsKey(e)) {
              break;
            }
            split(e);
            any = true;
          }
        }
      }
    }

    /**
     * Inserts the points of a triangular lattice of spacing h that lie inside the region and at
     * least about h/2 from its boundary, each splitting the triangle it falls in.
     */
    void lattice(double h, List<int[]> loops) {
      double minx = Double.MAX_VALUE;
      double miny = Double.MAX_VALUE;
      double maxx = -Double.MAX_VALUE;
      double maxy = -Double.MAX_VALUE;
      for (int i = 0; i < r.nBnd; i++) {
        double[] q = r.p.get(i);
        minx = Math.min(minx, q[0]);
        miny = Math.min(miny, q[1]);
        maxx = Math.max(maxx, q[0]);
        maxy = Math.max(maxy, q[1]);
      }
      double dy = h * Math.sqrt(3) / 2;
      long count = (long) ((maxx - minx) / h + 2) * (long) ((maxy - miny) / dy + 2);
      if (count > 200000) {
        return;
      }
      int last = 0;
      for (int j = 1; miny + j * dy < maxy; j++) {
        double y = miny + j * dy;
        for (int i = 0; minx + i * h < maxx; i++) {
          double x = minx + i * h + (j % 2 == 1 ? h / 2 : 0);
          double[] q = {x, y};
          boolean in = false;
          for (int[] loop : loops) {
            if (loop.length > 2 && inside(r.p, loop, q)) {
              in = !in;
            }
          }
          if (!in || nearBoundary(q, loops, 0.45 * h)) {
            continue;
          }
          int t = locate(q, last);
          if (t >= 0) {
            last = insert(t, q);
          }
        }
      }
    }

    private boolean nearBoundary(double[] q, List<int[]> loops, double d) {
      for (int[] loop : loops) {
        for (int k = 0; k < loop.length; k++) {
          double[] a = r.p.get(loop[k]);
          double[] b = r.p.get(loop[(k + 1) % loop.length]);
          double[] ab = Arr.sub(b, a);
          double l2 = Arr.dot(ab, ab);
          double t = l2 == 0 ? 0 : Math.max(0, Math.min(1, Arr.dot(Arr.sub(q, a), ab) / l2));
          double[] c = {a[0] + t * ab[0], a[1] + t * ab[1]};
          if (Arr.dist(c, q) < d) {
            return true;
          }
        }
      }
      return false;
    }

    /** The triangle holding q, walking from triangle start; -1 when none does. */
    private int locate(double[] q, int start) {
      int cur = start < r.t.size() ? start : 0;
      for (int step = 0; step < 4 * r.t.size() + 10; step++) {
        int[] tr = r.t.get(cur);
        int next = -1;
        for (int k = 0; k < 3; k++) {
          if (cross(r.p.get(tr[k]), r.p.get(tr[(k + 1) % 3]), q) < 0) {
            int[] s = edges.get(key(tr[k], tr[(k + 1) % 3]));
            int nb = s == null ? -1 : (s[0] == cur ? s[1] : s[0]);
            if (nb >= 0) {
              next = nb;
              break;
            }
          }
        }
        if (next < 0) {
          break;
        }
        cur = next;
      }
      int[] tr = r.t.get(cur);
      if (cross(r.p.get(tr[0]), r.p.get(tr[1]), q) > 0 && cross(r.p.get(tr[1]), r.p.get(tr[2]), q) > 0
          && cross(r.p.get(tr[2]), r.p.get(tr[0]), q) > 0) {
        return cur;
      }
      for (int t = 0; t < r.t.size(); t++) {
        tr = r.t.get(t);
        if (cross(r.p.get(tr[0]), r.p.get(tr[1]), q) > 0 && cross(r.p.get(tr[1]), r.p.get(tr[2]), q) > 0
            && cross(r.p.get(tr[2]), r.p.get(tr[0]), q) > 0) {
          return t;
        }
      }
      return -1;
    }

    /** Splits triangle t at q into three; returns one of them. */
    private int insert(int t, double[] q) {
      int m = r.p.size();
      r.p.add(q.clone());
      int[] tr = r.t.get(t);
      unlink(t);
      r.t.set(t, new int[] {tr[0], tr[1], m});
      link(t);
      r.t.add(new int[] {tr[1], tr[2], m});
      link(r.t.size() - 1);
      r.t.add(new int[] {tr[2], tr[0], m});
      link(r.t.size() - 1);
      return t;
    }

    long longest(int t) {
      int[] tr = r.t.get(t);
      long best = -1;
      double len = -1;
      for (int k = 0; k < 3; k++) {
        double l = Arr.dist(r.p.get(tr[k]), r.p.get(tr[(k + 1) % 3]));
        if (l > len) {
          len = l;
          best = key(tr[k], tr[(k + 1) % 3]);
        }
      }
      return best;
    }

    double longestLen(int t) {
      int[] tr = r.t.get(t);
      double len = 0;
      for (int k = 0; k < 3; k++) {
        len = Math.max(len, Arr.dist(r.p.get(tr[k]), r.p.get(tr[(k + 1) % 3])));
      }
      return len;
    }

    void split(long e) {
      int a = (int) (e >>> 32);
      int b = (int) (e & 0xffffffffL);
      int m = r.p.size();
      r.p.add(Arr.mid(r.p.get(a), r.p.get(b)));
      int[] s = edges.get(e).clone();
      for (int t : s) {
        if (t < 0) {
          continue;
        }
        int[] tr = r.t.get(t);
        unlink(t);
        // replace b by m in t; add the triangle with a replaced by m
        int[] t1 = tr.clone();
        int[] t2 = tr.clone();
        for (int k = 0; k < 3; k++) {
          if (t1[k] == b) {
            t1[k] = m;
          }
          if (t2[k] == a) {
            t2[k] = m;
          }
        }
        r.t.set(t, t1);
        link(t);
        r.t.add(t2);
        link(r.t.size() - 1);
      }
    }
  }

  /** Moves interior points to the mean of their neighbours where no triangle flips. */
  private static void smooth(Tri2 r, int passes) {
    int np = r.p.size();
    ArrayList<ArrayList<Integer>> nb = new ArrayList<>();
    ArrayList<ArrayList<Integer>> tris = new ArrayList<>();
    for (int i = 0; i < np; i++) {
      nb.add(new ArrayList<>());
      tris.add(new ArrayList<>());
    }
    for (int t = 0; t < r.t.size(); t++) {
      int[] tr = r.t.get(t);
      for (int k = 0; k < 3; k++) {
        nb.get(tr[k]).add(tr[(k + 1) % 3]);
        tris.get(tr[k]).add(t);
      }
    }
    for (int pass = 0; pass < passes; pass++) {
      for (int i = r.nBnd; i < np; i++) {
        if (nb.get(i).isEmpty()) {
          continue;
        }
        double[] old = r.p.get(i);
        double[] c = new double[2];
        for (int j : nb.get(i)) {
          c[0] += r.p.get(j)[0];
          c[1] += r.p.get(j)[1];
        }
        c[0] /= nb.get(i).size();
        c[1] /= nb.get(i).size();
        r.p.set(i, c);
        for (int t : tris.get(i)) {
          int[] tr = r.t.get(t);
          if (cross(r.p.get(tr[0]), r.p.get(tr[1]), r.p.get(tr[2])) <= 0) {
            r.p.set(i, old);
            break;
          }
        }
      }
    }
  }

  // ---- 3D ---------------------------------------------------------------------------------

  /**
   * Tetrahedra filling the closed surface given by triangles over points (indices into pts,
   * which new interior points are appended to). Returns tetrahedra with positive volume.
   */
  static List<int[]> tetrahedra(List<double[]> pts, List<int[]> surface, double h) {
    ArrayList<int[]> tets = new ArrayList<>();
    if (surface.isEmpty()) {
      return tets;
    }
    // the surface's points and their centroid
    HashMap<Integer, Integer> local = new HashMap<>();
    ArrayList<Integer> ids = new ArrayList<>();
    for (int[] t : surface) {
      for (int v : t) {
        if (!local.containsKey(v)) {
          local.put(v, ids.size());
          ids.add(v);
        }
      }
    }
    // centroid of the enclosed volume (divergence theorem), falling back on the points' mean
    double[] c = new double[3];
    double vol = 0;
    for (int[] t : surface) {
      double[] a = pts.get(t[0]);
      double[] b = pts.get(t[1]);
      double[] d = pts.get(t[2]);
      double v = Arr.dot(a, Arr.cross(b, d)) / 6;
      vol += v;
      for (int k = 0; k < 3; k++) {
        c[k] += v * (a[k] + b[k] + d[k]) / 4;
      }
    }
    if (Math.abs(vol) > 1e-300) {
      for (int k = 0; k < 3; k++) {
        c[k] /= vol;
      }
    } else {
      c = new double[3];
      for (int v : ids) {
        for (int k = 0; k < 3; k++) {
          c[k] += pts.get(v)[k] / ids.size();
        }
      }
    }
    double rmean = 0;
    for (int v : ids) {
      rmean += Arr.dist(pts.get(v), c) / ids.size();
    }
    int layers = (h > 0 && !Double.isInfinite(h)) ? (int) Math.ceil(rmean / h) : 1;
    layers = Math.max(1, Math.min(layers, 60));
    int n = ids.size();
    // layer L (0 = surface) of local point j: index layerId[L][j]
    int[][] layerId = new int[layers][n];
    for (int j = 0; j < n; j++) {
      layerId[0][j] = ids.get(j);
    }
    for (int L = 1; L < layers; L++) {
      double f = 1 - (double) L / layers;
      for (int j = 0; j < n; j++) {
        double[] q = pts.get(ids.get(j));
        double[] x = new double[3];
        for (int k = 0; k < 3; k++) {
          x[k] = c[k] + f * (q[k] - c[k]);
        }
        layerId[L][j] = pts.size();
        pts.add(x);
      }
    }
    int center = pts.size();
    pts.add(c);
    for (int[] t : surface) {
      int a = local.get(t[0]);
      int b = local.get(t[1]);
      int d = local.get(t[2]);
      for (int L = 0; L + 1 < layers; L++) {
        prism(pts, tets, new int[] {layerId[L][a], layerId[L][b], layerId[L][d],
            layerId[L + 1][a], layerId[L + 1][b], layerId[L + 1][d]});
      }
      int L = layers - 1;
      addTet(pts, tets, new int[] {layerId[L][a], layerId[L][b], layerId[L][d], center});
    }
    return tets;
  }

  /**
   * Cuts the prism (v0 v1 v2 bottom, v3 v4 v5 top) into 3 tetrahedra, choosing each quad face's
   * diagonal from its smallest vertex index so that neighbouring prisms agree.
   */
  static void prismTets(List<double[]> pts, List<int[]> tets, int[] v) {
    prism(pts, tets, v);
  }

  private static void prism(List<double[]> pts, List<int[]> tets, int[] v) {
    // rotate so that the smallest index is at position 0 or 3
    int m = 0;
    for (int i = 1; i < 6; i++) {
      if (v[i] < v[m]) {
        m = i;
      }
    }
    int[][] rot = {{0, 1, 2, 3, 4, 5}, {1, 2, 0, 4, 5, 3}, {2, 0, 1, 5, 3, 4},
        {3, 5, 4, 0, 2, 1}, {4, 3, 5, 1, 0, 2}, {5, 4, 3, 2, 1, 0}};
    int[] w = new int[6];
    for (int i = 0; i < 6; i++) {
      w[i] = v[rot[m][i]];
    }
    if (Math.min(w[1], w[5]) < Math.min(w[2], w[4])) {
      addTet(pts, tets, new int[] {w[0], w[1], w[2], w[5]});
      addTet(pts, tets, new int[] {w[0], w[1], w[5], w[4]});
      addTet(pts, tets, new int[] {w[0], w[4], w[5], w[3]});
    } else {
      addTet(pts, tets, new int[] {w[0], w[1], w[2], w[4]});
      addTet(pts, tets, new int[] {w[0], w[4], w[2], w[5]});
      addTet(pts, tets, new int[] {w[0], w[4], w[5], w[3]});
    }
  }

  static double tetVolume(List<double[]> pts, int[] t) {
    double[] a = pts.get(t[0]);
    double[] b = Arr.sub(pts.get(t[1]), a);
    double[] c = Arr.sub(pts.get(t[2]), a);
    double[] d = Arr.sub(pts.get(t[3]), a);
    return Arr.dot(b, Arr.cross(c, d)) / 6;
  }

  private static void addTet(List<double[]> pts, List<int[]> tets, int[] t) {
    double v = tetVolume(pts, t);
    if (v < 0) {
      int s = t[1];
      t[1] = t[2];
      t[2] = s;
    }
    if (v != 0) {
      tets.add(t);
    }
  }

  // ---- 3D Delaunay point insertion --------------------------------------------------------

  private static String fkey(int a, int b, int c) {
    int[] s = {a, b, c};
    java.util.Arrays.sort(s);
    return s[0] + "," + s[1] + "," + s[2];
  }

  private static final int[][] FACES = {{1, 2, 3}, {0, 2, 3}, {0, 1, 3}, {0, 1, 2}};

  private static void linkTet(List<int[]> tl, HashMap<String, int[]> faces, int t) {
    int[] tet = tl.get(t);
    for (int[] f : FACES) {
      String k = fkey(tet[f[0]], tet[f[1]], tet[f[2]]);
      int[] s = faces.computeIfAbsent(k, q -> new int[] {-1, -1});
      if (s[0] < 0) {
        s[0] = t;
      } else if (s[1] < 0 && s[0] != t) {
        s[1] = t;
      }
    }
  }

  private static void unlinkTet(List<int[]> tl, HashMap<String, int[]> faces, int t) {
    int[] tet = tl.get(t);
    for (int[] f : FACES) {
      String k = fkey(tet[f[0]], tet[f[1]], tet[f[2]]);
      int[] s = faces.get(k);
      if (s == null) {
        continue;
      }
      if (s[0] == t) {
        s[0] = s[1];
        s[1] = -1;
      } else if (s[1] == t) {
        s[1] = -1;
      }
      if (s[0] < 0) {
        faces.remove(k);
      }
    }
  }

  private static double orient(double[] a, double[] b, double[] c, double[] d) {
    return Arr.dot(Arr.sub(b, a), Arr.cross(Arr.sub(c, a), Arr.sub(d, a)));
  }

  private static boolean inTet(List<double[]> p, int[] t, double[] q) {
    double v = orient(p.get(t[0]), p.get(t[1]), p.get(t[2]), p.get(t[3]));
    for (int k = 0; k < 4; k++) {
      int[] f = FACES[k];
      double o = orient(p.get(t[f[0]]), p.get(t[f[1]]), p.get(t[f[2]]), q);
      double ov = orient(p.get(t[f[0]]), p.get(t[f[1]]), p.get(t[f[2]]), p.get(t[k]));
      if (o * ov < 0 || (o == 0 && v != 0)) {
        return false;
      }
    }
    return true;
  }

  private static int locateTet(List<double[]> p, List<int[]> tl, HashMap<String, int[]> faces, double[] q, int start) {
    int cur = start < tl.size() && tl.get(start) != null ? start : -1;
    for (int step = 0; cur >= 0 && step < tl.size() + 10; step++) {
      int[] t = tl.get(cur);
      int next = -1;
      for (int k = 0; k < 4 && next < 0; k++) {
        int[] f = FACES[k];
        double o = orient(p.get(t[f[0]]), p.get(t[f[1]]), p.get(t[f[2]]), q);
        double ov = orient(p.get(t[f[0]]), p.get(t[f[1]]), p.get(t[f[2]]), p.get(t[k]));
        if (o * ov < 0) {
          int[] s = faces.get(fkey(t[f[0]], t[f[1]], t[f[2]]));
          int nb = s == null ? -1 : (s[0] == cur ? s[1] : s[0]);
          next = nb;
          if (nb < 0) {
            next = -2;
          }
        }
      }
      if (next == -1) {
        return cur;
      }
      if (next == -2) {
        break;
      }
      cur = next;
    }
    for (int t = 0; t < tl.size(); t++) {
      if (tl.get(t) != null && inTet(p, tl.get(t), q)) {
        return t;
      }
    }
    return -1;
  }

  private static boolean inSphere(List<double[]> p, int[] t, double[] q) {
    double[] a = p.get(t[0]);
    double[][] m = new double[3][4];
    for (int k = 1; k < 4; k++) {
      double[] d = Arr.sub(p.get(t[k]), a);
      m[k - 1] = new double[] {d[0], d[1], d[2], Arr.dot(d, d) / 2};
    }
    // circumcentre c - a solves M c = rhs
    double det = Arr.det(new double[][] {{m[0][0], m[0][1], m[0][2]}, {m[1][0], m[1][1], m[1][2]}, {m[2][0], m[2][1], m[2][2]}});
    if (Math.abs(det) < 1e-300) {
      return false;
    }
    double[] c = new double[3];
    for (int k = 0; k < 3; k++) {
      double[][] mk = new double[3][3];
      for (int r = 0; r < 3; r++) {
        for (int s = 0; s < 3; s++) {
          mk[r][s] = s == k ? m[r][3] : m[r][s];
        }
      }
      c[k] = Arr.det(mk) / det;
    }
    double r2 = Arr.dot(c, c);
    double[] dq = Arr.sub(q, a);
    double[] e = Arr.sub(dq, c);
    return Arr.dot(e, e) < r2 * (1 - 1e-12);
  }

  /** The Bowyer-Watson cavity of q (from tetrahedron t0) re-filled around q; -1 when q is skipped. */
  private static int cavityInsert(List<double[]> p, List<int[]> tl, HashMap<String, int[]> faces,
      java.util.Set<String> walls, int t0, double[] q) {
    return cavity(p, tl, faces, walls, t0, q, -1);
  }

  private static int cavityInsertAt(List<double[]> p, List<int[]> tl, HashMap<String, int[]> faces,
      java.util.Set<String> walls, int t0, int v) {
    return cavity(p, tl, faces, walls, t0, p.get(v), v);
  }

  private static int cavity(List<double[]> p, List<int[]> tl, HashMap<String, int[]> faces,
      java.util.Set<String> walls, int t0, double[] q, int existing) {
    java.util.LinkedHashSet<Integer> cav = new java.util.LinkedHashSet<>();
    ArrayList<Integer> stack = new ArrayList<>();
    cav.add(t0);
    stack.add(t0);
    while (!stack.isEmpty()) {
      int t = stack.remove(stack.size() - 1);
      int[] tet = tl.get(t);
      for (int[] f : FACES) {
        String k = fkey(tet[f[0]], tet[f[1]], tet[f[2]]);
        if (walls.contains(k)) {
          continue;
        }
        int[] s = faces.get(k);
        int nb = s == null ? -1 : (s[0] == t ? s[1] : s[0]);
        if (nb >= 0 && !cav.contains(nb) && inSphere(p, tl.get(nb), q)) {
          cav.add(nb);
          stack.add(nb);
        }
      }
    }
    // the cavity must be star-shaped about q: its faces seen from inside and its volume filled
    // exactly once by the new tetrahedra; else (rounding, points on a sphere) the tetrahedra
    // behind the faces that q does not see are left out while that helps, else a smaller cavity
    // is taken
    ArrayList<int[]> made = fill(p, tl, faces, cav, q);
    for (boolean dropped = true; made == null && dropped; ) {
      dropped = false;
      for (int t : new ArrayList<>(cav)) {
        if (t != t0 && !sees(p, tl, faces, cav, t, q)) {
          cav.remove(t);
          dropped = true;
        }
      }
      made = dropped ? fill(p, tl, faces, cav, q) : null;
    }
    if (made == null) {
      java.util.LinkedHashSet<Integer> ring = new java.util.LinkedHashSet<>();
      ring.add(t0);
      int[] tet0 = tl.get(t0);
      for (int[] f : FACES) {
        int[] s = faces.get(fkey(tet0[f[0]], tet0[f[1]], tet0[f[2]]));
        int nb = s == null ? -1 : (s[0] == t0 ? s[1] : s[0]);
        if (nb >= 0 && cav.contains(nb)) {
          ring.add(nb);
        }
      }
      made = fill(p, tl, faces, ring, q);
      cav = ring;
      if (made == null) {
        cav = new java.util.LinkedHashSet<>();
        cav.add(t0);
        made = fill(p, tl, faces, cav, q);
      }
      if (made == null) {
        return -1;
      }
    }
    int m = existing;
    if (m < 0) {
      m = p.size();
      p.add(q.clone());
    }
    for (int[] nt : made) {
      nt[3] = m;
    }
    int first = -1;
    for (int t : cav) {
      unlinkTet(tl, faces, t);
    }
    int k = 0;
    for (int t : cav) {
      if (k < made.size()) {
        tl.set(t, made.get(k++));
        linkTet(tl, faces, t);
        first = t;
      } else {
        tl.set(t, null);
      }
    }
    while (k < made.size()) {
      tl.add(made.get(k++));
      linkTet(tl, faces, tl.size() - 1);
    }
    return first;
  }

  /** Whether q sees each face of tetrahedron t on the cavity's boundary from inside (and not edge-on). */
  private static boolean sees(List<double[]> p, List<int[]> tl, HashMap<String, int[]> faces, java.util.Set<Integer> cav, int t, double[] q) {
    int[] tet = tl.get(t);
    for (int k = 0; k < 4; k++) {
      int[] f = FACES[k];
      int[] s = faces.get(fkey(tet[f[0]], tet[f[1]], tet[f[2]]));
      int nb = s == null ? -1 : (s[0] == t ? s[1] : s[0]);
      if (nb >= 0 && cav.contains(nb)) {
        continue;
      }
      double o = orient(p.get(tet[f[0]]), p.get(tet[f[1]]), p.get(tet[f[2]]), q);
      double ov = orient(p.get(tet[f[0]]), p.get(tet[f[1]]), p.get(tet[f[2]]), p.get(tet[k]));
      if (!(o * ov > 0) || Math.abs(o) < 1e-6 * Math.abs(ov)) {
        return false;
      }
    }
    return true;
  }

  /**
   * The tetrahedra joining q (index left as -1) to the cavity's boundary faces, or null when q
   * does not see every face from inside or they would not fill the cavity's volume once.
   */
  private static ArrayList<int[]> fill(List<double[]> p, List<int[]> tl, HashMap<String, int[]> faces,
      java.util.Set<Integer> cav, double[] q) {
    ArrayList<int[]> made = new ArrayList<>();
    double cavVol = 0;
    double madeVol = 0;
    for (int t : cav) {
      int[] tet = tl.get(t);
      cavVol += Math.abs(tetVolume(p, tet));
      for (int k = 0; k < 4; k++) {
        int[] f = FACES[k];
        String key = fkey(tet[f[0]], tet[f[1]], tet[f[2]]);
        int[] s = faces.get(key);
        int nb = s == null ? -1 : (s[0] == t ? s[1] : s[0]);
        if (nb >= 0 && cav.contains(nb)) {
          continue;
        }
        double[] a = p.get(tet[f[0]]);
        double[] b = p.get(tet[f[1]]);
        double[] c = p.get(tet[f[2]]);
        double o = orient(a, b, c, q);
        double ov = orient(a, b, c, p.get(tet[k]));
        if (!(o * ov > 0) || Math.abs(o) < 1e-6 * Math.abs(ov)) {
          return null;
        }
        madeVol += Math.abs(o) / 6;
        made.add(o > 0 ? new int[] {tet[f[0]], tet[f[1]], tet[f[2]], -1} : new int[] {tet[f[0]], tet[f[2]], tet[f[1]], -1});
      }
    }
    return Math.abs(madeVol - cavVol) <= 1e-9 * Math.max(cavVol, 1e-300) ? made : null;
  }

  /** Ray casting along a direction skew to the axes and their diagonals (which a ray along would hit edges). */
  static boolean insidePolyhedron(List<double[]> p, List<int[]> surface, double[] q) {
    double[] dir = Arr.unit(new double[] {0.3721, 0.6158, 0.6947});
    int hits = 0;
    for (int[] f : surface) {
      double[] a = p.get(f[0]);
      double[] e1 = Arr.sub(p.get(f[1]), a);
      double[] e2 = Arr.sub(p.get(f[2]), a);
      double[] pv = Arr.cross(dir, e2);
      double det = Arr.dot(e1, pv);
      if (Math.abs(det) < 1e-300) {
        continue;
      }
      double[] tv = Arr.sub(q, a);
      double u = Arr.dot(tv, pv) / det;
      if (u < 0 || u > 1) {
        continue;
      }
      double[] qv = Arr.cross(tv, e1);
      double v = Arr.dot(dir, qv) / det;
      if (v < 0 || u + v > 1) {
        continue;
      }
      if (Arr.dot(e2, qv) / det > 0) {
        hits++;
      }
    }
    return hits % 2 == 1;
  }

  private static boolean nearSurface(List<double[]> p, List<int[]> surface, double[] q, double d) {
    for (int[] f : surface) {
      if (pointTriangle(q, p.get(f[0]), p.get(f[1]), p.get(f[2])) < d) {
        return true;
      }
    }
    return false;
  }

  /**
   * Whether q lies within d of the plane of a surface triangle at most reach from it (near a
   * re-entrant edge the faces' planes run on into the solid, and a point near them would make
   * tetrahedra across the edge).
   */
  private static boolean nearPlane(List<double[]> p, List<int[]> surface, double[] q, double d, double reach) {
    for (int[] f : surface) {
      double[] a = p.get(f[0]);
      double[] n = Arr.cross(Arr.sub(p.get(f[1]), a), Arr.sub(p.get(f[2]), a));
      double nn = Arr.norm(n);
      if (nn > 0 && Math.abs(Arr.dot(Arr.sub(q, a), n)) / nn < d && pointTriangle(q, a, p.get(f[1]), p.get(f[2])) < reach) {
        return true;
      }
    }
    return false;
  }

  /** Whether q lies within d of a chain's point or segment, or inside a segment's diametral sphere. */
  private static boolean nearChain(List<double[]> p, List<int[]> chains, double[] q, double d) {
    for (int[] ch : chains) {
      for (int k = 0; k < ch.length; k++) {
        double[] a = p.get(ch[k]);
        double[] b = p.get(ch[Math.min(k + 1, ch.length - 1)]);
        if (segment(q, a, b) < d || Arr.dist(q, Arr.mid(a, b)) < 0.51 * Arr.dist(a, b)) {
          return true;
        }
      }
    }
    return false;
  }

  /** Distance from q to triangle abc (projection, else the nearest edge). */
  static double pointTriangle(double[] q, double[] a, double[] b, double[] c) {
    double[] n = Arr.cross(Arr.sub(b, a), Arr.sub(c, a));
    double nn = Arr.norm(n);
    if (nn > 0) {
      double dist = Arr.dot(Arr.sub(q, a), n) / nn;
      double[] pr = {q[0] - dist * n[0] / nn, q[1] - dist * n[1] / nn, q[2] - dist * n[2] / nn};
      double c1 = Arr.dot(Arr.cross(Arr.sub(b, a), Arr.sub(pr, a)), n);
      double c2 = Arr.dot(Arr.cross(Arr.sub(c, b), Arr.sub(pr, b)), n);
      double c3 = Arr.dot(Arr.cross(Arr.sub(a, c), Arr.sub(pr, c)), n);
      if (c1 >= 0 && c2 >= 0 && c3 >= 0) {
        return Math.abs(dist);
      }
    }
    return Math.min(segment(q, a, b), Math.min(segment(q, b, c), segment(q, c, a)));
  }

  private static double segment(double[] q, double[] a, double[] b) {
    double[] ab = Arr.sub(b, a);
    double l2 = Arr.dot(ab, ab);
    double t = l2 == 0 ? 0 : Math.max(0, Math.min(1, Arr.dot(Arr.sub(q, a), ab) / l2));
    return Arr.dist(q, new double[] {a[0] + t * ab[0], a[1] + t * ab[1], a[2] + t * ab[2]});
  }

  /**
   * Delaunay tetrahedra of the surfaces' points and points inside the subdomains (one over
   * each surface triangle, and a lattice's), each tetrahedron labelled by the subdomain holding
   * its centre (surfaces.get(s) closes subdomain s+1): {v0, v1, v2, v3, subdomain}; then the
   * inside points of poor tetrahedra are moved to better them. New points are appended to pts.
   * The chains (node indices of the edges and points inside a subdomain) are built in: their
   * points are vertices and their segments edges of the tetrahedra, a segment that is not one
   * being split at its midpoint (the chain in the list is replaced by the split one).
   */
  static List<int[]> delaunay3(List<double[]> pts, List<List<int[]>> surfaces, List<int[]> chains, double h) {
    java.util.TreeSet<Integer> surf = new java.util.TreeSet<>();
    for (List<int[]> sf : surfaces) {
      for (int[] f : sf) {
        for (int v : f) {
          surf.add(v);
        }
      }
    }
    double[] lo = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
    double[] hi = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
    for (int v : surf) {
      for (int k = 0; k < 3; k++) {
        lo[k] = Math.min(lo[k], pts.get(v)[k]);
        hi[k] = Math.max(hi[k], pts.get(v)[k]);
      }
    }
    double ext = Math.max(hi[0] - lo[0], Math.max(hi[1] - lo[1], hi[2] - lo[2]));
    if (!(h > 0) || Double.isInfinite(h)) {
      h = ext;
    }
    // over each surface triangle's centroid a point inside, at half its mean edge (nearer where
    // another surface or such point is near): the tetrahedron on the triangle has its apex over
    // the triangle's middle, so that its gradient, the field at the boundary, is the middle's and
    // not that of a point off to one side (a boundary flux came out 10% high)
    ArrayList<double[]> inner = new ArrayList<>();
    HashMap<Long, List<double[]>> over = new HashMap<>();
    // (and the subdomains' volumes, of their triangles turned outwards)
    double[] vol = new double[surfaces.size()];
    for (int s = 0; s < surfaces.size(); s++) {
      List<int[]> sf = surfaces.get(s);
      for (int[] f : sf) {
        double[] a = pts.get(f[0]);
        double[] b = pts.get(f[1]);
        double[] d = pts.get(f[2]);
        double depth = (Arr.dist(a, b) + Arr.dist(b, d) + Arr.dist(d, a)) / 6;
        double[] c = {(a[0] + b[0] + d[0]) / 3, (a[1] + b[1] + d[1]) / 3, (a[2] + b[2] + d[2]) / 3};
        double[] n = Arr.unit(Arr.cross(Arr.sub(b, a), Arr.sub(d, a)));
        double side = insidePolyhedron(pts, sf, new double[] {c[0] + 0.01 * depth * n[0], c[1] + 0.01 * depth * n[1], c[2] + 0.01 * depth * n[2]}) ? 1 : -1;
        vol[s] -= side * Arr.dot(a, Arr.cross(b, d)) / 6;
        for (double t : new double[] {depth, 0.8 * depth, 0.6 * depth}) {
          double[] q = {c[0] + side * t * n[0], c[1] + side * t * n[1], c[2] + side * t * n[2]};
          if (insidePolyhedron(pts, sf, q) && !nearSurface(pts, sf, q, 0.7 * t) && !nearChain(pts, chains, q, 0.45 * h)) {
            if (!near(over, h, q, 0.5 * depth)) {
              inner.add(q);
              over.computeIfAbsent(cell(q, h, 0, 0, 0), k -> new ArrayList<>()).add(q);
            }
            break;
          }
        }
      }
    }
    // the points of a body-centred cubic lattice, as many as a cubic one's of spacing h (whose
    // cubes, all eight corners on a sphere, split into slivers), inside a subdomain and away from
    // its surface, the points over it and the chains, slightly jittered
    java.util.Random rnd = new java.util.Random(12345);
    long count = 1;
    for (int k = 0; k < 3; k++) {
      count *= (long) ((hi[k] - lo[k]) / h + 2);
    }
    if (count < 80000) {
      int layer = 0;
      double a = h * Math.cbrt(2);
      for (double z = lo[2] + a / 2; z < hi[2]; z += a / 2, layer++) {
        double off = layer % 2 * a / 2;
        for (double y = lo[1] + a / 2 + off; y < hi[1]; y += a) {
          for (double x = lo[0] + a / 2 + off; x < hi[0]; x += a) {
            double[] q = {x + 1e-3 * h * rnd.nextDouble(), y + 1e-3 * h * rnd.nextDouble(), z + 1e-3 * h * rnd.nextDouble()};
            for (List<int[]> sf : near(over, h, q, 0.75 * h) ? List.<List<int[]>>of() : surfaces) {
              if (insidePolyhedron(pts, sf, q) && !nearPlane(pts, sf, q, 0.45 * h, h) && !nearChain(pts, chains, q, 0.45 * h)) {
                inner.add(q);
                break;
              }
            }
          }
        }
      }
    }
    return build(pts, surfaces, chains, h, lo, hi, surf, inner, vol, 0);
  }

  /**
   * The Delaunay tetrahedra of delaunay3 of the surfaces' points surf and the inside points given
   * (pass: how often these were thinned out before).
   */
  private static List<int[]> build(List<double[]> pts, List<List<int[]>> surfaces, List<int[]> chains, double h,
      double[] lo, double[] hi, java.util.Set<Integer> surf, List<double[]> inner, double[] vol, int pass) {
    int n0 = pts.size();
    ArrayList<int[]> chains0 = new ArrayList<>(chains);
    double ext = Math.max(hi[0] - lo[0], Math.max(hi[1] - lo[1], hi[2] - lo[2]));
    // a tetrahedron around everything
    double[] c = {(lo[0] + hi[0]) / 2, (lo[1] + hi[1]) / 2, (lo[2] + hi[2]) / 2};
    double r = 10 * (ext + h);
    int base = pts.size();
    pts.add(new double[] {c[0] - r, c[1] - r, c[2] - r});
    pts.add(new double[] {c[0] + 3 * r, c[1] - r, c[2] - r});
    pts.add(new double[] {c[0] - r, c[1] + 3 * r, c[2] - r});
    pts.add(new double[] {c[0] - r, c[1] - r, c[2] + 3 * r});
    ArrayList<int[]> tl = new ArrayList<>();
    tl.add(new int[] {base, base + 1, base + 2, base + 3});
    if (tetVolume(pts, tl.get(0)) < 0) {
      tl.set(0, new int[] {base, base + 2, base + 1, base + 3});
    }
    HashMap<String, int[]> faces = new HashMap<>();
    linkTet(tl, faces, 0);
    java.util.Set<String> walls = new java.util.HashSet<>();
    int last = 0;
    java.util.LinkedHashSet<Integer> order = new java.util.LinkedHashSet<>(surf);
    for (int[] ch : chains) {
      for (int v : ch) {
        order.add(v);
      }
    }
    for (int v : order) {
      last = insertExisting(pts, tl, faces, walls, v, last);
    }
    int innerFrom = pts.size();
    for (double[] q : inner) {
      int t = locateTet(pts, tl, faces, q, last);
      if (t >= 0) {
        int made = cavityInsert(pts, tl, faces, walls, t, q);
        if (made >= 0) {
          last = made;
        }
      }
    }
    int innerTo = pts.size();
    for (int round = 0; round < 10; round++) {
      java.util.HashSet<Long> edges = new java.util.HashSet<>();
      for (int[] t : tl) {
        for (int a = 0; t != null && a < 4; a++) {
          for (int b = a + 1; b < 4; b++) {
            edges.add(key(t[a], t[b]));
          }
        }
      }
      boolean split = false;
      for (int i = 0; i < chains.size(); i++) {
        int[] ch = chains.get(i);
        Arr.Ints out = new Arr.Ints();
        out.add(ch[0]);
        for (int k = 0; k + 1 < ch.length; k++) {
          if (!edges.contains(key(ch[k], ch[k + 1]))) {
            double[] q = Arr.mid(pts.get(ch[k]), pts.get(ch[k + 1]));
            int t = locateTet(pts, tl, faces, q, last);
            int made = t < 0 ? -1 : cavityInsert(pts, tl, faces, walls, t, q);
            if (made >= 0) {
              last = made;
              out.add(pts.size() - 1);
              split = true;
            }
          }
          out.add(ch[k + 1]);
        }
        chains.set(i, out.toArray());
      }
      if (!split) {
        break;
      }
    }
    ArrayList<int[]> out = new ArrayList<>();
    for (int[] t : tl) {
      if (t == null || t[0] >= base && t[0] < base + 4 || t[1] >= base && t[1] < base + 4
          || t[2] >= base && t[2] < base + 4 || t[3] >= base && t[3] < base + 4) {
        continue;
      }
      double[] g = new double[3];
      for (int v : t) {
        for (int k = 0; k < 3; k++) {
          g[k] += pts.get(v)[k] / 4;
        }
      }
      for (int s = 0; s < surfaces.size(); s++) {
        if (insidePolyhedron(pts, surfaces.get(s), g)) {
          out.add(new int[] {t[0], t[1], t[2], t[3], s + 1});
          break;
        }
      }
    }
    // tetrahedra across the surface (the subdomains' volumes differ: an inside point near a
    // re-entrant edge kept a surface triangle from being a tetrahedron's face): the inside
    // points in the diametral spheres of such triangles (then in twice their size) are left
    // out and all is built anew (twice at most)
    double[] made = new double[vol.length];
    for (int[] t : out) {
      made[t[4] - 1] += tetVolume(pts, t);
    }
    boolean across = false;
    for (int k = 0; k < vol.length; k++) {
      across |= Math.abs(made[k] - vol[k]) > 1e-9 * Math.abs(vol[k]);
    }
    ArrayList<double[]> keep = new ArrayList<>();
    for (double[] q : across ? inner : List.<double[]>of()) {
      boolean in = false;
      for (List<int[]> sf : surfaces) {
        for (int k = 0; k < sf.size() && !in; k++) {
          int[] f = sf.get(k);
          double[] cc = circumcentre(pts, f);
          in = !faces.containsKey(fkey(f[0], f[1], f[2])) && Arr.dist(q, cc) < (pass + 1) * Arr.dist(pts.get(f[0]), cc);
        }
      }
      if (!in) {
        keep.add(q);
      }
    }
    if (across && pass < 2 && keep.size() < inner.size()) {
      pts.subList(n0, pts.size()).clear();
      chains.clear();
      chains.addAll(chains0);
      return build(pts, surfaces, chains, h, lo, hi, surf, keep, vol, pass + 1);
    }
    // the surrounding tetrahedron's corners stay as unused points at the end
    smooth(pts, out, innerFrom, innerTo, 0.2);
    return out;
  }

  /** The centre of the triangle's circumcircle. */
  static double[] circumcentre(List<double[]> p, int[] f) {
    double[] a = p.get(f[0]);
    double[] ab = Arr.sub(p.get(f[1]), a);
    double[] ad = Arr.sub(p.get(f[2]), a);
    double[] n = Arr.cross(ab, ad);
    double[] nab = Arr.cross(n, ab);
    double[] nad = Arr.cross(ad, n);
    double w = 2 * Arr.dot(n, n);
    double[] cc = new double[3];
    for (int k = 0; k < 3; k++) {
      cc[k] = a[k] + (Arr.dot(ad, ad) * nab[k] + Arr.dot(ab, ab) * nad[k]) / w;
    }
    return cc;
  }

  /** The key of the cell (of a grid of size h) that holds q, moved by i, j, k cells. */
  private static long cell(double[] q, double h, int i, int j, int k) {
    return ((long) Math.floor(q[0] / h) + i) * 73856093L ^ ((long) Math.floor(q[1] / h) + j) * 19349663L
        ^ ((long) Math.floor(q[2] / h) + k) * 83492791L;
  }

  /** Whether a point of the grid (cells of size h) lies within d of q. */
  private static boolean near(Map<Long, List<double[]>> grid, double h, double[] q, double d) {
    int r = (int) Math.ceil(d / h);
    for (int i = -r; i <= r; i++) {
      for (int j = -r; j <= r; j++) {
        for (int k = -r; k <= r; k++) {
          for (double[] x : grid.getOrDefault(cell(q, h, i, j, k), List.of())) {
            if (Arr.dist(x, q) < d) {
              return true;
            }
          }
        }
      }
    }
    return false;
  }

  /** The least quality of the tetrahedra (-1 when one is turned inside out). */
  private static double worst(List<double[]> p, List<int[]> tets) {
    double w = 1;
    for (int[] t : tets) {
      w = Math.min(w, tetVolume(p, t) <= 0 ? -1 : MeshState.tetQual(p.get(t[0]), p.get(t[1]), p.get(t[2]), p.get(t[3])));
    }
    return w;
  }

  /**
   * Moves each of the points from..to-1 whose tetrahedra are worse than below towards the mean
   * of its neighbours, or to where it would make its worst tetrahedron regular, as far as that
   * makes the worst of its tetrahedra better (a few rounds).
   */
  private static void smooth(List<double[]> pts, List<int[]> tets, int from, int to, double below) {
    HashMap<Integer, List<int[]>> ball = new HashMap<>();
    for (int[] t : tets) {
      for (int k = 0; k < 4; k++) {
        if (t[k] >= from && t[k] < to) {
          ball.computeIfAbsent(t[k], q -> new ArrayList<>()).add(t);
        }
      }
    }
    for (int round = 0; round < 4; round++) {
      for (Map.Entry<Integer, List<int[]>> e : ball.entrySet()) {
        int v = e.getKey();
        List<int[]> b = e.getValue();
        double best = worst(pts, b);
        if (best >= below) {
          continue;
        }
        double[] x = pts.get(v);
        double[] mean = new double[3];
        java.util.HashSet<Integer> nb = new java.util.HashSet<>();
        int[] wt = b.get(0);
        for (int[] t : b) {
          for (int k = 0; k < 4; k++) {
            nb.add(t[k]);
          }
          wt = worst(pts, List.of(t)) < worst(pts, List.of(wt)) ? t : wt;
        }
        nb.remove(v);
        for (int u : nb) {
          for (int k = 0; k < 3; k++) {
            mean[k] += pts.get(u)[k] / nb.size();
          }
        }
        // the worst tetrahedron's face opposite v, and the place over it that makes it regular
        ArrayList<double[]> f = new ArrayList<>();
        for (int k = 0; k < 4; k++) {
          if (wt[k] != v) {
            f.add(pts.get(wt[k]));
          }
        }
        double[] n = Arr.unit(Arr.cross(Arr.sub(f.get(1), f.get(0)), Arr.sub(f.get(2), f.get(0))));
        double edge = (Arr.dist(f.get(0), f.get(1)) + Arr.dist(f.get(1), f.get(2)) + Arr.dist(f.get(2), f.get(0))) / 3;
        double[] c = new double[3];
        for (int k = 0; k < 3; k++) {
          c[k] = (f.get(0)[k] + f.get(1)[k] + f.get(2)[k]) / 3;
        }
        double up = (Arr.dot(Arr.sub(x, c), n) >= 0 ? 1 : -1) * Math.sqrt(2.0 / 3) * edge;
        double[] regular = {c[0] + up * n[0], c[1] + up * n[1], c[2] + up * n[2]};
        double[] at = x;
        for (double[] goal : new double[][] {mean, regular}) {
          for (double s : new double[] {1, 0.5, 0.25, 0.1}) {
            double[] y = {x[0] + s * (goal[0] - x[0]), x[1] + s * (goal[1] - x[1]), x[2] + s * (goal[2] - x[2])};
            pts.set(v, y);
            double w = worst(pts, b);
            if (w > best) {
              best = w;
              at = y;
            }
          }
        }
        pts.set(v, at);
      }
    }
  }

  /** Inserts the existing point v (a surface point) into the tetrahedralization. */
  private static int insertExisting(List<double[]> pts, List<int[]> tl, HashMap<String, int[]> faces,
      java.util.Set<String> walls, int v, int last) {
    double[] q = pts.get(v);
    int t = locateTet(pts, tl, faces, q, last);
    if (t < 0) {
      return last;
    }
    int made = cavityInsertAt(pts, tl, faces, walls, t, v);
    return made >= 0 ? made : last;
  }
}
