// Stand-in for the program's native library: 3D set operations (union, difference, intersection) of solids with planar faces (curved ones faceted).
package com.mivalio.stubs.nat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * 3D set operations done plainly, for solids bounded by planar faces with straight edges (blocks,
 * prisms, pyramids, polyhedra). Each face is cut, in its plane, where the other solids' faces meet
 * that plane ({@link Csg2#cut}, {@link Shapes#regions2}); a piece stays where the formula differs
 * on its two sides or, with borders kept, where either side is in the result and the inputs
 * differ. The subdomains follow from the pieces kept ({@link Shapes#regions3}); those outside the
 * result go. A formula with '-' or '*' over a solid with curved faces works on its faceted form.
 */
final class Csg3 {

  /** The direction of the rays that tell a point's subdomain (skew to the axes). */
  private static final double[] RAY = Arr.unit(new double[] {0.3721, 0.6158, 0.6947});

  /** Segments per side of a curved face in its faceted form. */
  private static final int FACETS = 8;

  private Csg3() {
  }

  /** An input with, per face, its triangles and its unit normal (towards the up side). */
  private static final class Solid {
    final GeomState g;
    final Surface[] surf;
    final double[][] normal;

    Solid(GeomState g) {
      this.g = g;
      surf = new Surface[g.fac.size()];
      normal = new double[surf.length][];
      for (int f = 0; f < surf.length; f++) {
        surf[f] = Surface.of(g, f, 2);
        double[] n = new double[3];
        for (int[] t : surf[f].tris) {
          double[] a = surf[f].pts.get(t[0]);
          double[] c = Arr.cross(Arr.sub(surf[f].pts.get(t[1]), a), Arr.sub(surf[f].pts.get(t[2]), a));
          for (int k = 0; k < 3; k++) {
            n[k] += c[k];
          }
        }
        normal[f] = Arr.unit(n);
      }
    }

    /** Whether this is a solid with straight edges and every face in its plane. */
    boolean planar(double tol) {
      boolean ok = g.sdim == 3 && g.nSub > 0;
      for (int e = 0; ok && e < g.edg.size(); e++) {
        ok = g.straight(e);
      }
      for (int f = 0; ok && f < surf.length; f++) {
        ok = !surf[f].tris.isEmpty();
        for (double[] q : surf[f].pts) {
          ok &= Math.abs(Arr.dot(Arr.sub(q, surf[f].pts.get(0)), normal[f])) <= tol;
        }
      }
      return ok;
    }

    /** The subdomain holding q (0: none): the one a ray from q leaves once more than it enters. */
    int subAt(double[] q) {
      int[] out = new int[g.nSub + 1];
      for (int f = 0; f < surf.length; f++) {
        for (int[] t : surf[f].tris) {
          int s = hit(q, surf[f].pts.get(t[0]), surf[f].pts.get(t[1]), surf[f].pts.get(t[2]));
          out[g.fac.get(f).down] += s;
          out[g.fac.get(f).up] -= s;
        }
      }
      for (int s = 1; s <= g.nSub; s++) {
        if (out[s] > 0) {
          return s;
        }
      }
      return 0;
    }
  }

  /** 1 where the ray from q passes triangle abc from its back to its front, -1 the other way, else 0. */
  private static int hit(double[] q, double[] a, double[] b, double[] c) {
    double[] e1 = Arr.sub(b, a);
    double[] e2 = Arr.sub(c, a);
    double[] p = Arr.cross(RAY, e2);
    double det = Arr.dot(e1, p);
    if (det == 0) {
      return 0;
    }
    double[] s = Arr.sub(q, a);
    double[] r = Arr.cross(s, e1);
    double u = Arr.dot(s, p) / det;
    double v = Arr.dot(RAY, r) / det;
    if (u < 0 || v < 0 || u + v > 1 || Arr.dot(e2, r) / det <= 0) {
      return 0;
    }
    return det < 0 ? 1 : -1;
  }

  /**
   * g (the union of the inputs in) becomes the set the formula sf gives over the inputs named ns
   * (none: the union of all). borders: the faces between subdomains of different inputs stay;
   * edges: the edges between neighbouring faces in one plane stay. Returns false, leaving g, when
   * an input is not a solid with planar faces and the formula only unites.
   */
  static boolean setOp(GeomState g, GeomState[] in, String sf, String[] ns, boolean borders, boolean edges)
      throws Throwable {
    double tol = Csg2.tol(g);
    boolean cuts = sf != null && (sf.contains("-") || sf.contains("*"));
    Solid[] sol = new Solid[in.length];
    int[][][] facetOrig = new int[in.length][][];
    for (int k = 0; k < in.length; k++) {
      sol[k] = new Solid(in[k]);
      if (cuts && in[k].nSub > 0 && !sol[k].planar(tol)) {
        facetOrig[k] = new int[3][];
        sol[k] = new Solid(facets(in[k], facetOrig[k], tol));
      }
      if (!sol[k].planar(tol)) {
        if (cuts) {
          throw Natives.fail("Set_operation_needs_solids_with_planar_faces#" + sf);
        }
        return false;
      }
    }
    GeomState r = new GeomState(3, g.type);
    r.gtol = g.gtol;
    r.gscale = g.gscale;
    Map<GeomState.Face, Piece> sides = new IdentityHashMap<>();
    Map<String, Integer> made = new HashMap<>();
    for (int k = 0; k < in.length; k++) {
      for (int f = 0; f < sol[k].g.fac.size(); f++) {
        pieces(r, sol, k, f, sf, ns, borders, tol, sides, made);
      }
    }
    // the entities of a faceted input come from the entities of the input it was made of
    for (GeomState.Vtx x : r.vtx) {
      x.oe = x.oi >= 0 && facetOrig[x.oi] != null && x.oe >= 0 ? facetOrig[x.oi][0][x.oe] : x.oe;
    }
    for (GeomState.Edge x : r.edg) {
      x.oe = x.oi >= 0 && facetOrig[x.oi] != null && x.oe >= 0 ? facetOrig[x.oi][1][x.oe] : x.oe;
    }
    for (GeomState.Face x : r.fac) {
      x.oe = x.oi >= 0 && facetOrig[x.oi] != null && x.oe >= 0 ? facetOrig[x.oi][2][x.oe] : x.oe;
    }
    Shapes.regions3(r);
    // a shell inside a subdomain (a cavity's wall) takes on its outer side the subdomain around it
    // (all looked up before any face changes, as the look-up counts the faces' sides)
    Solid whole = new Solid(r);
    int[][] ud = new int[r.fac.size()][];
    for (int f = 0; f < ud.length; f++) {
      GeomState.Face x = r.fac.get(f);
      Piece pc = sides.get(x);
      ud[f] = new int[] {x.up == 0 && Csg2.eval(sf, ns, pc.mem[0], -1) ? whole.subAt(pc.at[0]) : x.up,
          x.down == 0 && Csg2.eval(sf, ns, pc.mem[1], -1) ? whole.subAt(pc.at[1]) : x.down};
    }
    for (int f = 0; f < ud.length; f++) {
      r.fac.get(f).up = ud[f][0];
      r.fac.get(f).down = ud[f][1];
    }
    boolean[] keepSub = new boolean[r.nSub];
    ArrayList<int[]> orig = new ArrayList<>();
    for (int s = 0; s < r.nSub; s++) {
      orig.add(new int[] {-1, -1});
    }
    for (GeomState.Face x : r.fac) {
      for (int side = 0; side < 2; side++) {
        int s = side == 0 ? x.up : x.down;
        int[] mem = sides.get(x).mem[side];
        if (s > 0 && Csg2.eval(sf, ns, mem, -1)) {
          keepSub[s - 1] = true;
          for (int j = 0; j < mem.length && orig.get(s - 1)[0] < 0; j++) {
            if (mem[j] > 0) {
              orig.set(s - 1, new int[] {j, mem[j] - 1});
            }
          }
        }
      }
    }
    r.subOrig = orig;
    boolean[] keepFac = new boolean[r.fac.size()];
    for (int f = 0; f < keepFac.length; f++) {
      GeomState.Face x = r.fac.get(f);
      keepFac[f] = (x.up > 0 && keepSub[x.up - 1]) || (x.down > 0 && keepSub[x.down - 1]);
    }
    r.keep(new boolean[r.vtx.size()], new boolean[r.edg.size()], keepFac, keepSub);
    if (!edges) {
      merge(r, tol);
    }
    r.canonize();
    r.assembly = g.assembly;
    r.cad = g.cad;
    g.copyFrom(r);
    return true;
  }

  /** The edges and vertices of g on no face (edge) take the subdomain that holds them (0: none). */
  static void embed(GeomState g) {
    Solid whole = new Solid(g);
    for (GeomState.Edge x : g.edg) {
      x.sub = x.sub < 0 ? x.sub : whole.subAt(g.edgePoint(x, (x.t0 + x.t1) / 2));
    }
    for (GeomState.Vtx x : g.vtx) {
      x.sub = x.sub < 0 ? x.sub : whole.subAt(x.x);
    }
  }

  /**
   * The faceted form of solid g: the triangles of its faces (FACETS segments per side of a patch)
   * as planar faces with straight edges. orig gets, per vertex, edge and face, the entity of g it
   * comes from (-1: none).
   */
  private static GeomState facets(GeomState g, int[][] orig, double tol) {
    GeomState r = new GeomState(3, g.type);
    r.gtol = g.gtol;
    r.gscale = g.gscale;
    r.setNSub(g.nSub);
    Map<String, Integer> made = new HashMap<>();
    Arr.Ints from = new Arr.Ints();
    for (int f = 0; f < g.fac.size(); f++) {
      Surface s = Surface.of(g, f, FACETS);
      int[] id = new int[s.pts.size()];
      for (int i = 0; i < id.length; i++) {
        id[i] = vertex(r, s.pts.get(i), -1, -1, tol);
      }
      for (int[] t : s.tris) {
        int[] v = {id[t[0]], id[t[1]], id[t[2]]};
        if (v[0] == v[1] || v[1] == v[2] || v[2] == v[0]) {
          continue;
        }
        int[] es = new int[3];
        for (int q = 0; q < 3; q++) {
          int a = v[q];
          int b = v[(q + 1) % 3];
          es[q] = made.computeIfAbsent(Math.min(a, b) + "," + Math.max(a, b), x -> Shapes.line(r, a, b));
        }
        double[] o = r.vtx.get(v[0]).x;
        double[] n = Arr.unit(Arr.cross(Arr.sub(r.vtx.get(v[1]).x, o), Arr.sub(r.vtx.get(v[2]).x, o)));
        r.addFace(r.addMfd(MfdState.plane(o, n)), g.fac.get(f).up, g.fac.get(f).down, es);
        from.add(f);
      }
    }
    orig[0] = new int[r.vtx.size()];
    for (int v = 0; v < orig[0].length; v++) {
      orig[0][v] = -1;
      for (int w = 0; w < g.vtx.size(); w++) {
        orig[0][v] = Arr.dist(g.vtx.get(w).x, r.vtx.get(v).x) <= tol ? w : orig[0][v];
      }
    }
    orig[1] = new int[r.edg.size()];
    Arrays.fill(orig[1], -1);
    orig[2] = from.toArray();
    return r;
  }

  /** A piece of a face: the inputs' subdomains on its up and down sides, and a point just off each. */
  private static final class Piece {
    final int[][] mem;
    final double[][] at;

    Piece(int[] up, int[] down, double[] above, double[] below) {
      mem = new int[][] {up, down};
      at = new double[][] {above, below};
    }
  }

  /**
   * Cuts face f of input k by the other inputs' faces in its plane and adds to r the pieces that
   * stay (in sides, each with its Piece).
   */
  private static void pieces(GeomState r, Solid[] sol, int k, int f, String sf, String[] ns, boolean borders,
      double tol, Map<GeomState.Face, Piece> sides, Map<String, Integer> made) throws Throwable {
    GeomState src = sol[k].g;
    double[] n = sol[k].normal[f];
    double[] o = sol[k].surf[f].pts.get(0);
    double[] ax = Arr.unit(Arr.cross(n, Math.abs(n[0]) < 0.9 ? new double[] {1, 0, 0} : new double[] {0, 1, 0}));
    double[][] frame = {o, ax, Arr.cross(n, ax)};
    GeomState p = new GeomState(2, 2);
    p.gtol = r.gtol;
    p.gscale = r.gscale;
    for (int e : src.fac.get(f).edges) {
      GeomState.Edge x = src.edg.get(e);
      segment(p, frame, src.vtx.get(x.v0).x, src.vtx.get(x.v1).x, new int[] {k, e, x.v0, x.v1}, tol);
    }
    for (int j = 0; j < sol.length; j++) {
      GeomState gj = sol[j].g;
      for (int h = 0; j != k && h < gj.fac.size(); h++) {
        // where the face meets the plane: its edges' crossings, paired along the line of meeting
        double[] dir = Arr.cross(n, sol[j].normal[h]);
        boolean coplanar = Arr.norm(dir) < 1e-9
            && Math.abs(Arr.dot(Arr.sub(sol[j].surf[h].pts.get(0), o), n)) <= tol;
        ArrayList<double[]> at = new ArrayList<>();
        for (int e : gj.fac.get(h).edges) {
          double[] a = gj.vtx.get(gj.edg.get(e).v0).x;
          double[] b = gj.vtx.get(gj.edg.get(e).v1).x;
          double da = Arr.dot(Arr.sub(a, o), n);
          double db = Arr.dot(Arr.sub(b, o), n);
          if (coplanar) {
            segment(p, frame, a, b, new int[] {-1, -1, -1, -1}, tol);
          } else if ((da < -tol) != (db < -tol)) {
            double w = Math.abs(da) <= tol ? 0 : Math.abs(db) <= tol ? 1 : da / (da - db);
            at.add(new double[] {a[0] + w * (b[0] - a[0]), a[1] + w * (b[1] - a[1]), a[2] + w * (b[2] - a[2])});
          }
        }
        at.sort((u, v) -> Double.compare(Arr.dot(u, dir), Arr.dot(v, dir)));
        for (int i = 0; i + 1 < at.size(); i += 2) {
          segment(p, frame, at.get(i), at.get(i + 1), new int[] {-1, -1, -1, -1}, tol);
        }
      }
    }
    Csg2.cut(p);
    Shapes.regions2(p);
    for (int s = 1; s <= p.nSub; s++) {
      List<int[]> loops = p.loops2(s);
      ArrayList<double[][]> pts = new ArrayList<>();
      for (int[] loop : loops) {
        double[][] q = new double[loop.length][];
        for (int i = 0; i < loop.length; i++) {
          GeomState.Edge x = p.edg.get(Math.abs(loop[i]) - 1);
          q[i] = p.vtx.get(loop[i] > 0 ? x.v0 : x.v1).x;
        }
        pts.add(q);
      }
      // a point well inside the piece: the centre of its largest triangle
      Mesher.Tri2 t = Mesher.triangulate(pts, Double.POSITIVE_INFINITY);
      double[] c = null;
      double area = 0;
      for (int[] tr : t.t) {
        double[] a = t.p.get(tr[0]);
        double[] b = t.p.get(tr[1]);
        double[] d = t.p.get(tr[2]);
        double ar = 0.5 * Math.abs((b[0] - a[0]) * (d[1] - a[1]) - (b[1] - a[1]) * (d[0] - a[0]));
        if (ar > area) {
          area = ar;
          c = new double[] {(a[0] + b[0] + d[0]) / 3, (a[1] + b[1] + d[1]) / 3};
        }
      }
      if (c == null || !inside(p, k, c)) {
        continue;
      }
      double[] c3 = lift(frame, c);
      double hh = Math.max(1e-3 * Math.sqrt(area), 100 * tol);
      double[] above = {c3[0] + hh * n[0], c3[1] + hh * n[1], c3[2] + hh * n[2]};
      double[] below = {c3[0] - hh * n[0], c3[1] - hh * n[1], c3[2] - hh * n[2]};
      int[] up = new int[sol.length];
      int[] down = new int[sol.length];
      for (int j = 0; j < sol.length; j++) {
        up[j] = sol[j].subAt(above);
        down[j] = sol[j].subAt(below);
      }
      boolean eu = Csg2.eval(sf, ns, up, -1);
      if (eu == Csg2.eval(sf, ns, down, -1) && !(borders && eu && !Arrays.equals(up, down))) {
        continue;
      }
      Arr.Ints es = new Arr.Ints();
      for (int[] loop : loops) {
        for (int ref : loop) {
          es.add(edge(r, p, p.edg.get(Math.abs(ref) - 1), frame, tol, made));
        }
      }
      int[] ids = GeomState.unique(es.toArray());
      if (made.put(Arrays.toString(ids), -1) == null) {
        GeomState.Face x = r.addFace(r.addMfd(MfdState.plane(c3, n)), 0, 0, ids);
        x.oi = k;
        x.oe = f;
        sides.put(x, new Piece(up, down, above, below));
      }
    }
  }

  /** Adds the segment ab (3D) to the plane's 2D geometry p; o: its origins {input, edge, v0, v1}. */
  private static void segment(GeomState p, double[][] frame, double[] a, double[] b, int[] o, double tol) {
    int va = vertex(p, plane(frame, a), o[0], o[2], tol);
    int vb = vertex(p, plane(frame, b), o[0], o[3], tol);
    if (va != vb) {
      GeomState.Edge e = p.addEdge(va, vb, -1, 0, 0);
      e.oi = o[0];
      e.oe = o[1];
    }
  }

  /** The vertex of g at x (one within tol, else a new one with origin {oi, oe}). */
  private static int vertex(GeomState g, double[] x, int oi, int oe, double tol) {
    for (int v = 0; v < g.vtx.size(); v++) {
      if (Arr.dist(g.vtx.get(v).x, x) <= tol) {
        return v;
      }
    }
    int v = g.addVtx(x, -1);
    g.vtx.get(v).oi = oi;
    g.vtx.get(v).oe = oi < 0 ? -1 : oe;
    return v;
  }

  /**
   * The edge of r that edge x of the plane's geometry p becomes: made once, kept in made under its
   * vertices (made also holds the faces, under their edges).
   */
  private static int edge(GeomState r, GeomState p, GeomState.Edge x, double[][] frame, double tol,
      Map<String, Integer> made) {
    GeomState.Vtx a = p.vtx.get(x.v0);
    GeomState.Vtx b = p.vtx.get(x.v1);
    int va = vertex(r, lift(frame, a.x), a.oi, a.oe, tol);
    int vb = vertex(r, lift(frame, b.x), b.oi, b.oe, tol);
    String key = Math.min(va, vb) + "," + Math.max(va, vb);
    Integer e = made.get(key);
    if (e == null) {
      e = Shapes.line(r, va, vb);
      made.put(key, e);
    }
    if (r.edg.get(e).oi < 0) {
      r.edg.get(e).oi = x.oi;
      r.edg.get(e).oe = x.oe;
    }
    return e;
  }

  /** Whether q lies inside face k's own edges in p (even-odd). */
  private static boolean inside(GeomState p, int k, double[] q) {
    boolean in = false;
    for (GeomState.Edge e : p.edg) {
      double[] a = p.vtx.get(e.v0).x;
      double[] b = p.vtx.get(e.v1).x;
      if (e.oi == k && (a[1] > q[1]) != (b[1] > q[1])
          && q[0] < a[0] + (q[1] - a[1]) * (b[0] - a[0]) / (b[1] - a[1])) {
        in = !in;
      }
    }
    return in;
  }

  private static double[] plane(double[][] frame, double[] x) {
    double[] d = Arr.sub(x, frame[0]);
    return new double[] {Arr.dot(d, frame[1]), Arr.dot(d, frame[2])};
  }

  private static double[] lift(double[][] frame, double[] q) {
    double[] x = new double[3];
    for (int k = 0; k < 3; k++) {
      x[k] = frame[0][k] + q[0] * frame[1][k] + q[1] * frame[2][k];
    }
    return x;
  }

  /** Joins neighbouring faces in one plane with the same subdomains on their sides. */
  private static void merge(GeomState r, double tol) {
    int nf = r.fac.size();
    int[] root = new int[nf];
    List<List<Integer>> on = new ArrayList<>();
    for (int e = 0; e < r.edg.size(); e++) {
      on.add(new ArrayList<>());
    }
    for (int f = 0; f < nf; f++) {
      root[f] = f;
      for (int e : r.fac.get(f).edges) {
        on.get(e).add(f);
      }
    }
    boolean[] drop = new boolean[r.edg.size()];
    for (int e = 0; e < drop.length; e++) {
      if (on.get(e).size() != 2) {
        continue;
      }
      GeomState.Face a = r.fac.get(on.get(e).get(0));
      GeomState.Face b = r.fac.get(on.get(e).get(1));
      double[] na = (double[]) r.mfd.get(a.mfd).args[1];
      double[] nb = (double[]) r.mfd.get(b.mfd).args[1];
      double[] pb = (double[]) r.mfd.get(b.mfd).args[0];
      boolean same = Arr.dot(na, nb) > 0 ? a.up == b.up && a.down == b.down : a.up == b.down && a.down == b.up;
      drop[e] = same && Arr.norm(Arr.cross(na, nb)) < 1e-9
          && Math.abs(Arr.dot(Arr.sub(pb, (double[]) r.mfd.get(a.mfd).args[0]), na)) <= tol;
      if (drop[e]) {
        root[Shapes.root(root, on.get(e).get(0))] = Shapes.root(root, on.get(e).get(1));
      }
    }
    Arr.Ints[] es = new Arr.Ints[nf];
    for (int f = 0; f < nf; f++) {
      int q = Shapes.root(root, f);
      es[q] = es[q] == null ? new Arr.Ints() : es[q];
      for (int e : r.fac.get(f).edges) {
        if (!drop[e]) {
          es[q].add(e);
        }
      }
    }
    boolean[] keepFac = new boolean[nf];
    for (int f = 0; f < nf; f++) {
      keepFac[f] = Shapes.root(root, f) == f;
      r.fac.get(f).edges = keepFac[f] ? GeomState.unique(es[f].toArray()) : r.fac.get(f).edges;
    }
    boolean[] keepSub = new boolean[r.nSub];
    Arrays.fill(keepSub, true);
    r.keep(new boolean[r.vtx.size()], new boolean[r.edg.size()], keepFac, keepSub);
  }
}
