// Stand-in for the program's native library: meshes of a stored geometry with the sizes asked for, and the rendering mesh.
package com.mivalio.stubs.nat;

import com.mivalio.jni.FlNativeObject;
import com.mivalio.util.Prop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Free meshes: edges divided into segments no longer than the size asked for, 2D subdomains
 * triangulated inside their edge loops, 3D faces triangulated and subdomains filled with
 * tetrahedra. Vertex, edge and boundary elements carry their geometric domain and sides.
 */
final class MeshBuilder {

  private MeshBuilder() {
  }

  /** Element sizes: the global maximum and per-domain maxima (1-based domain -> size). */
  static final class Sizes {
    double h = Double.POSITIVE_INFINITY;
    Map<Integer, Double> sub = new HashMap<>();
    Map<Integer, Double> fac = new HashMap<>();
    Map<Integer, Double> edg = new HashMap<>();
    /** Segments per right angle on curved edges. */
    int perQuarter = 4;

    double ofSub(int s) {
      return Math.min(h, sub.getOrDefault(s, Double.POSITIVE_INFINITY));
    }

    double ofFace(int f) {
      return Math.min(h, fac.getOrDefault(f, Double.POSITIVE_INFINITY));
    }

    double ofEdge(int e) {
      return Math.min(h, edg.getOrDefault(e, Double.POSITIVE_INFINITY));
    }
  }

  /** hauto levels 1 (extremely fine) to 9 (extremely coarse): the factor on the normal size. */
  static final double[] HAUTO = {0.15, 0.25, 0.4, 0.6, 1, 1.5, 2, 3, 4};

  /** The sizes of a mesh property list (hmax, hmaxfact, hauto, hmaxsub/hmaxfac/hmaxedg, hcurve). */
  static Sizes sizes(GeomState g, Prop p) {
    Sizes s = new Sizes();
    int hauto = Math.max(1, Math.min(9, Props.integer(p, "hauto", 5)));
    double normal = g.extent() / (g.sdim == 3 ? 8 : 15) * HAUTO[hauto - 1];
    double fact = Props.dbl(p, "hmaxfact", 1);
    double hmax = Props.dbl(p, "hmax", Double.NaN);
    if (Props.has(p, "hmeshscale") && Double.isInfinite(hmax)) {
      // a scaled copy of the given mesh: its element sizes per domain times the scale
      s.h = Double.POSITIVE_INFINITY;
      s.perQuarter = 2;
      Object given = p.getJObject("mesh");
      if (given instanceof FlNativeObject && Natives.peer(((FlNativeObject) given).getCPointer()) instanceof MeshState) {
        scaled(s, (MeshState) Natives.peer(((FlNativeObject) given).getCPointer()), Props.dbl(p, "hmeshscale", 1));
      }
    } else {
      s.h = (Double.isNaN(hmax) ? normal : Math.min(hmax, Double.isInfinite(hmax) ? normal * 4 : hmax)) * fact;
      if (Double.isInfinite(hmax)) {
        s.h = Double.POSITIVE_INFINITY;
      }
    }
    double hcurve = Props.dbl(p, "hcurve", 0.3);
    if (!Double.isInfinite(hcurve) && hcurve > 0) {
      s.perQuarter = Math.max(s.perQuarter, (int) Math.ceil(0.9 / hcurve));
    }
    local(p, "hmaxsub", s.sub, fact);
    local(p, "hmaxfac", s.fac, fact);
    local(p, "hmaxedg", s.edg, fact);
    return s;
  }

  /**
   * Per-domain sizes from a mesh: the mean of its elements' longest edges in each subdomain, face
   * and edge, times the scale.
   */
  private static void scaled(Sizes s, MeshState m, double scale) {
    for (int d = 1; d <= m.sdim; d++) {
      HashMap<Integer, double[]> acc = new HashMap<>();
      for (MeshState.Type t : m.types) {
        for (int k = 0; t.edim == d && k < t.ne(); k++) {
          double[] a = acc.computeIfAbsent(t.dom[k] + 1, q -> new double[2]);
          a[0] += longestEdge(m, t, k);
          a[1]++;
        }
      }
      Map<Integer, Double> into = d == m.sdim ? s.sub : d == 1 ? s.edg : s.fac;
      acc.forEach((dom, a) -> into.put(dom, a[0] / a[1] * scale));
    }
  }

  /** The longest edge of element k (simplices: all vertex pairs; blocks and prisms: their edges). */
  private static double longestEdge(MeshState m, MeshState.Type t, int k) {
    double h = 0;
    for (int i = 0; i < t.nVert; i++) {
      for (int j = i + 1; j < t.nVert; j++) {
        if (t.simplex() || (t.block() ? Integer.bitCount(i ^ j) == 1 : i / 3 == j / 3 || j == i + 3)) {
          h = Math.max(h, Arr.dist(m.p.get(t.elem[MeshState.cornerNode(t, i)][k]), m.p.get(t.elem[MeshState.cornerNode(t, j)][k])));
        }
      }
    }
    return h;
  }

  private static void local(Prop p, String key, Map<Integer, Double> into, double fact) {
    double[] v = Props.dbls(p, key);
    if (v == null) {
      return;
    }
    for (int k = 0; k + 1 < v.length; k += 2) {
      into.put((int) v[k], v[k + 1] * fact);
    }
  }

  /** Segments for edge e: its length over the size, and enough to follow its curvature. */
  static int segments(GeomState g, int e, double h) {
    double len = g.edgeLength(e);
    int n = Double.isInfinite(h) || h <= 0 ? 1 : (int) Math.ceil(len / h - 1e-9);
    if (g.sdim >= 2 && !g.straight(e)) {
      n = Math.max(n, (int) Math.ceil(turning(g, e) / (Math.PI / 2) * 4 - 1e-9));
    }
    return Math.max(1, Math.min(n, 100000));
  }

  /** The total angle the edge's tangent turns through. */
  static double turning(GeomState g, int e) {
    double[][] q = g.edgePoints(e, 32);
    double a = 0;
    for (int k = 1; k < 32; k++) {
      double[] u = Arr.unit(Arr.sub(q[k], q[k - 1]));
      double[] v = Arr.unit(Arr.sub(q[k + 1], q[k]));
      a += Math.acos(Math.max(-1, Math.min(1, Arr.dot(u, v))));
    }
    return a;
  }

  // ---- points shared between entities -------------------------------------------------------

  /** Finds an existing mesh vertex at a point (within tol) or adds it. */
  static final class Points {
    final MeshState m;
    final double tol;
    final HashMap<String, ArrayList<Integer>> grid = new HashMap<>();
    /** Per geometric vertex its part where the parts of an assembly mesh apart, else null. */
    int[] parts;
    /** The part the points found and added are of (-1: none), and the part of each point. */
    int part = -1;
    final HashMap<Integer, Integer> partOf = new HashMap<>();

    Points(MeshState m, double scale) {
      this.m = m;
      this.tol = 1e-9 * Math.max(scale, 1e-300);
      for (int i = 0; i < m.p.size(); i++) {
        index(i);
      }
    }

    private long[] cell(double[] x) {
      long[] c = new long[x.length];
      for (int k = 0; k < x.length; k++) {
        c[k] = (long) Math.floor(x[k] / (4 * tol));
      }
      return c;
    }

    private void index(int i) {
      long[] c = cell(m.p.get(i));
      grid.computeIfAbsent(key(c), q -> new ArrayList<>()).add(i);
    }

    private static String key(long[] c) {
      StringBuilder b = new StringBuilder();
      for (long v : c) {
        b.append(v).append(',');
      }
      return b.toString();
    }

    int find(double[] x) {
      long[] c = cell(x);
      int dim = c.length;
      int n = (int) Math.pow(3, dim);
      for (int k = 0; k < n; k++) {
        long[] d = c.clone();
        int r = k;
        for (int q = 0; q < dim; q++) {
          d[q] += (r % 3) - 1;
          r /= 3;
        }
        ArrayList<Integer> l = grid.get(key(d));
        if (l != null) {
          for (int i : l) {
            if (Arr.dist(m.p.get(i), x) <= tol && partOf.getOrDefault(i, -1) == part) {
              return i;
            }
          }
        }
      }
      return -1;
    }

    int add(double[] x) {
      int i = find(x);
      if (i >= 0) {
        return i;
      }
      i = m.addPoint(x.clone());
      index(i);
      partOf.put(i, part);
      return i;
    }

    /** These points, adding and finding those of the part of geometric vertex v. */
    Points of(int v) {
      part = parts == null || v < 0 ? -1 : parts[v];
      return this;
    }
  }

  // ---- rendering --------------------------------------------------------------------------

  /** Vertex and edge elements (and in 3D, with faces, boundary triangles) of the geometry. */
  static MeshState rendering(GeomState g, int resolution, boolean faces) {
    int n = resolution == 1 ? 32 : resolution == 2 ? 16 : 8;
    int nf = resolution == 1 ? 16 : resolution == 2 ? 10 : 6;
    MeshState m = new MeshState(g.sdim);
    m.setDomains(g);
    Points pts = new Points(m, g.extent());
    MeshState.Builder vb = new MeshState.Builder("vtx");
    int[] vid = new int[g.vtx.size()];
    for (int v = 0; v < vid.length; v++) {
      vid[v] = pts.add(g.vtx.get(v).x);
      vb.add(new int[] {vid[v]}, v, 0, 0, null);
    }
    MeshState.Builder eb = new MeshState.Builder("edg");
    eb.withUd = g.sdim == 2;
    for (int e = 0; e < g.edg.size(); e++) {
      GeomState.Edge x = g.edg.get(e);
      int ns = g.sdim == 1 ? 1 : (g.straight(e) ? 1 : n);
      double[][] q = g.edgePoints(e, ns);
      int prev = vid[x.v0];
      for (int k = 1; k <= ns; k++) {
        int id = k == ns ? vid[x.v1] : pts.add(q[k]);
        // 1D: the segments are subdomains, numbered from 1 here
        eb.add(new int[] {prev, id}, g.sdim == 1 ? x.up : e, x.up, x.down, null);
        prev = id;
      }
    }
    m.add(vb);
    m.add(eb);
    if (g.sdim == 3 && faces) {
      MeshState.Builder tb = new MeshState.Builder("tri");
      tb.withUd = true;
      for (int f = 0; f < g.fac.size(); f++) {
        Surface s = Surface.of(g, f, nf);
        int[] map = new int[s.pts.size()];
        for (int k = 0; k < map.length; k++) {
          map[k] = pts.add(s.pts.get(k));
        }
        GeomState.Face face = g.fac.get(f);
        for (int[] t : s.tris) {
          int a = map[t[0]];
          int b = map[t[1]];
          int c = map[t[2]];
          if (a != b && b != c && a != c) {
            tb.add(new int[] {a, b, c}, f, face.up, face.down, null);
          }
        }
      }
      m.add(tb);
    }
    m.markMeshed();
    return m;
  }

  // ---- free meshes --------------------------------------------------------------------------

  /**
   * A free mesh of the geometry's domains selected (null: all subdomains). Returns the mesh;
   * sel holds 1-based subdomain numbers.
   */
  static MeshState free(GeomState g, Sizes sz, int[] sel) {
    return free(g, sz, sel, true);
  }

  /** As above; without volume, only the boundary mesh of every face (3D). */
  static MeshState free(GeomState g, Sizes sz, int[] sel, boolean volume) {
    MeshState m = new MeshState(g.sdim);
    m.setDomains(g);
    boolean[] subs = new boolean[g.nSub];
    for (int s = 0; s < subs.length; s++) {
      subs[s] = sel == null;
    }
    if (sel != null) {
      for (int s : sel) {
        if (s >= 1 && s <= subs.length) {
          subs[s - 1] = true;
        }
      }
    }
    Points pts = new Points(m, g.extent());
    pts.parts = g.vertexParts();
    int[] vid = vertices(g, m, pts);
    if (g.sdim == 0) {
      m.markMeshed();
      return m;
    }
    // the edges (1D: the segments) bounding selected subdomains, or all when nothing is selected
    boolean[] useEdge = new boolean[g.edg.size()];
    for (int e = 0; e < useEdge.length; e++) {
      GeomState.Edge x = g.edg.get(e);
      useEdge[e] = sel == null || (x.up > 0 && x.up <= subs.length && subs[x.up - 1])
          || (x.down > 0 && x.down <= subs.length && subs[x.down - 1])
          || (g.sdim == 3 && x.sub > 0 && x.sub <= subs.length && subs[x.sub - 1]);
    }
    boolean[] useFace = new boolean[g.fac.size()];
    for (int f = 0; f < useFace.length; f++) {
      GeomState.Face x = g.fac.get(f);
      useFace[f] = sel == null || (x.up > 0 && subs[x.up - 1]) || (x.down > 0 && subs[x.down - 1]);
      if (useFace[f]) {
        for (int e : x.edges) {
          useEdge[e] = true;
        }
      }
    }
    // edge segment counts; patch faces make their opposite sides agree
    HashMap<Integer, Integer> edgeN = new HashMap<>();
    for (int e = 0; e < g.edg.size(); e++) {
      edgeN.put(e, edgeSegments(g, e, sz));
    }
    if (g.sdim == 3) {
      for (int pass = 0; pass < 8; pass++) {
        boolean changed = false;
        for (int f = 0; f < g.fac.size(); f++) {
          GeomState.Face face = g.fac.get(f);
          MfdState mf = face.mfd >= 0 ? g.mfd.get(face.mfd) : null;
          if (mf == null || !mf.evaluable() || !mf.isSurface()) {
            continue;
          }
          int base = 1;
          int[] nn = Surface.patchCounts(g, face, mf, edgeN, base);
          for (int[] side : Surface.sides(g, face, mf)) {
            int want = nn[side[1]];
            if (edgeN.getOrDefault(side[0], 1) < want) {
              edgeN.put(side[0], want);
              changed = true;
            }
          }
        }
        if (!changed) {
          break;
        }
      }
    }
    int[][] edgeNodes = new int[g.edg.size()][];
    MeshState.Builder eb = new MeshState.Builder(g.sdim == 1 ? "edg" : "edg");
    eb.withUd = g.sdim == 2;
    eb.withParam = g.sdim >= 2;
    for (int e = 0; e < g.edg.size(); e++) {
      if (!useEdge[e]) {
        continue;
      }
      GeomState.Edge x = g.edg.get(e);
      int n = edgeN.get(e);
      double[][] q = g.edgePoints(e, n);
      int[] ids = new int[n + 1];
      ids[0] = vid[x.v0];
      ids[n] = vid[x.v1];
      for (int k = 1; k < n; k++) {
        ids[k] = pts.of(x.v0).add(q[k]);
      }
      edgeNodes[e] = ids;
      if (g.sdim == 3 && volume && x.sub > 0) {
        // an edge inside a solid: its elements follow the tetrahedra, which may split its segments
        continue;
      }
      for (int k = 0; k < n; k++) {
        double t0 = x.t0 + (x.t1 - x.t0) * k / n;
        double t1 = x.t0 + (x.t1 - x.t0) * (k + 1) / n;
        int d = g.sdim == 1 ? x.up - 1 : e;
        if (g.sdim == 1 && d < 0) {
          continue;
        }
        eb.add(new int[] {ids[k], ids[k + 1]}, d, x.up, x.down, new double[] {t0, t1});
      }
    }
    m.add(eb);
    if (g.sdim == 1) {
      m.markMeshed();
      return m;
    }
    if (g.sdim == 2) {
      MeshState.Builder tb = new MeshState.Builder("tri");
      for (int s = 1; s <= g.nSub; s++) {
        if (!subs[s - 1]) {
          continue;
        }
        triangulate2(g, m, s, edgeNodes, sz.ofSub(s), tb);
      }
      m.add(tb);
      m.markMeshed();
      return m;
    }
    // 3D: faces, then tetrahedra per subdomain
    MeshState.Builder fb = new MeshState.Builder("tri");
    fb.withUd = true;
    fb.withParam = true;
    ArrayList<ArrayList<int[]>> faceTris = new ArrayList<>();
    for (int f = 0; f < g.fac.size(); f++) {
      ArrayList<int[]> tris = new ArrayList<>();
      faceTris.add(tris);
      if (!useFace[f]) {
        continue;
      }
      GeomState.Face face = g.fac.get(f);
      double h = sz.ofFace(f + 1);
      if (face.up > 0) {
        h = Math.min(h, sz.ofSub(face.up));
      }
      if (face.down > 0) {
        h = Math.min(h, sz.ofSub(face.down));
      }
      Surface s = Surface.of(g, f, edgeN, 1, h);
      int[] map = new int[s.pts.size()];
      for (int k = 0; k < map.length; k++) {
        map[k] = pts.of(face.edges.length > 0 ? g.edg.get(face.edges[0]).v0 : -1).add(s.pts.get(k));
      }
      for (int[] t : s.tris) {
        int a = map[t[0]];
        int b = map[t[1]];
        int c = map[t[2]];
        if (a == b || b == c || a == c) {
          continue;
        }
        tris.add(new int[] {a, b, c});
        double[] ua = s.uv.get(t[0]);
        double[] ub = s.uv.get(t[1]);
        double[] uc = s.uv.get(t[2]);
        fb.add(new int[] {a, b, c}, f, face.up, face.down, new double[] {ua[0], ua[1], ub[0], ub[1], uc[0], uc[1]});
      }
    }
    if (!volume) {
      m.add(fb);
      m.markMeshed();
      return m;
    }
    // the subdomains' closed surfaces, then Delaunay tetrahedra of their points and interior points
    ArrayList<List<int[]>> surfaces = new ArrayList<>();
    ArrayList<Integer> subOf = new ArrayList<>();
    ArrayList<Integer> partOf = new ArrayList<>();
    double h = Double.POSITIVE_INFINITY;
    for (int s = 1; s <= g.nSub; s++) {
      if (!subs[s - 1]) {
        continue;
      }
      ArrayList<int[]> surface = new ArrayList<>();
      int part = -1;
      for (int f = 0; f < g.fac.size(); f++) {
        GeomState.Face face = g.fac.get(f);
        if ((face.up == s) != (face.down == s)) {
          surface.addAll(faceTris.get(f));
          part = pts.parts == null || face.edges.length == 0 ? part : pts.parts[g.edg.get(face.edges[0]).v0];
        }
      }
      surfaces.add(surface);
      subOf.add(s);
      partOf.add(part);
      h = Math.min(h, sz.ofSub(s));
    }
    if (Double.isInfinite(h)) {
      h = g.extent() / 4;
    }
    // the edges (their node chains) and points inside a selected solid, built into its tetrahedra
    ArrayList<int[]> chains = new ArrayList<>();
    ArrayList<Integer> chainEdge = new ArrayList<>();
    ArrayList<Integer> chainSub = new ArrayList<>();
    for (int e = 0; e < g.edg.size(); e++) {
      if (g.edg.get(e).sub > 0 && edgeNodes[e] != null && subOf.contains(g.edg.get(e).sub)) {
        chains.add(edgeNodes[e]);
        chainEdge.add(e);
        chainSub.add(g.edg.get(e).sub);
      }
    }
    for (int v = 0; v < g.vtx.size(); v++) {
      if (g.vtx.get(v).sub > 0 && subOf.contains(g.vtx.get(v).sub)) {
        chains.add(new int[] {vid[v]});
        chainEdge.add(-1);
        chainSub.add(g.vtx.get(v).sub);
      }
    }
    // the parts of an assembly that mesh apart each on their own
    List<int[]> tets = new ArrayList<>();
    for (int part : new java.util.TreeSet<>(partOf)) {
      ArrayList<List<int[]>> some = new ArrayList<>();
      ArrayList<Integer> idx = new ArrayList<>();
      for (int k = 0; k < surfaces.size(); k++) {
        if (partOf.get(k) == part) {
          some.add(surfaces.get(k));
          idx.add(k);
        }
      }
      ArrayList<int[]> inner = new ArrayList<>();
      ArrayList<Integer> innerIdx = new ArrayList<>();
      for (int c = 0; c < chains.size(); c++) {
        if (partOf.get(subOf.indexOf(chainSub.get(c))) == part) {
          inner.add(chains.get(c));
          innerIdx.add(c);
        }
      }
      for (int[] t : Mesher.delaunay3(m.p, some, inner, h)) {
        t[4] = idx.get(t[4] - 1) + 1;
        tets.add(t);
      }
      for (int c = 0; c < inner.size(); c++) {
        chains.set(innerIdx.get(c), inner.get(c));
      }
    }
    // the inner edges' elements along their (split) chains, each node's parameter by its place
    // between the edge's first nodes
    MeshState.Builder ib = new MeshState.Builder("edg");
    ib.withParam = true;
    for (int c = 0; c < chains.size(); c++) {
      int e = chainEdge.get(c);
      if (e < 0) {
        continue;
      }
      GeomState.Edge x = g.edg.get(e);
      int[] first = edgeNodes[e];
      int[] ids = chains.get(c);
      int n = first.length - 1;
      HashMap<Integer, Integer> at = new HashMap<>();
      for (int k = 1; k < n; k++) {
        at.put(first[k], k);
      }
      double[] t = new double[ids.length];
      for (int k = 0, j = 0; k < ids.length; k++) {
        Integer o = k == 0 ? Integer.valueOf(0) : k == ids.length - 1 ? Integer.valueOf(n) : at.get(ids[k]);
        if (o != null) {
          j = o;
        }
        double f = o != null ? 0 : Arr.dist(m.p.get(first[j]), m.p.get(ids[k])) / Arr.dist(m.p.get(first[j]), m.p.get(first[j + 1]));
        t[k] = x.t0 + (x.t1 - x.t0) * (j + f) / n;
      }
      for (int k = 0; k + 1 < ids.length; k++) {
        ib.add(new int[] {ids[k], ids[k + 1]}, e, x.up, x.down, new double[] {t[k], t[k + 1]});
      }
    }
    MeshState.Builder kb = new MeshState.Builder("tet");
    for (int[] t : tets) {
      kb.add(new int[] {t[0], t[1], t[2], t[3]}, subOf.get(t[4] - 1) - 1, 0, 0, null);
    }
    // the boundary elements: the tetrahedra's faces between subdomains or to the outside, each
    // on the face whose triangle it is (or the nearest)
    MeshState.Type fref = fb.build();
    java.util.HashMap<String, Integer> byKey = new java.util.HashMap<>();
    for (int k = 0; k < fref.ne(); k++) {
      byKey.put(key3(fref.elem[0][k], fref.elem[1][k], fref.elem[2][k]), k);
    }
    java.util.HashMap<String, int[]> owner = new java.util.HashMap<>();
    for (int[] t : tets) {
      int[][] fs = {{t[1], t[2], t[3], t[0]}, {t[0], t[3], t[2], t[1]}, {t[0], t[1], t[3], t[2]}, {t[0], t[2], t[1], t[3]}};
      for (int[] f : fs) {
        String key = key3(f[0], f[1], f[2]);
        int[] o = owner.get(key);
        if (o == null) {
          owner.put(key, new int[] {f[0], f[1], f[2], t[4], 0});
        } else {
          o[4] = t[4];
        }
      }
    }
    MeshState.Builder nb = new MeshState.Builder("tri");
    nb.withUd = true;
    nb.withParam = true;
    for (int[] o : owner.values()) {
      int s1 = subOf.get(o[3] - 1);
      int s2 = o[4] == 0 ? 0 : subOf.get(o[4] - 1);
      if (s1 == s2) {
        continue;
      }
      // o[0..2] turn outwards from the first tetrahedron (subdomain s1)
      Integer k = byKey.get(key3(o[0], o[1], o[2]));
      int f;
      double[] par;
      if (k != null) {
        f = fref.dom[k];
        par = new double[6];
        for (int q = 0; q < 3; q++) {
          int node = o[q];
          int col = 0;
          for (int c = 0; c < 3; c++) {
            if (fref.elem[c][k] == node) {
              col = c;
            }
          }
          par[2 * q] = fref.param[2 * col][k];
          par[2 * q + 1] = fref.param[2 * col + 1][k];
        }
      } else {
        f = nearestFace(m, fref, o, g, s1);
        par = new double[6];
      }
      GeomState.Face face = g.fac.get(f);
      // the element's normal points to the face's up side
      boolean outwardIsUp = face.up != s1;
      int[] tri = outwardIsUp ? new int[] {o[0], o[1], o[2]} : new int[] {o[0], o[2], o[1]};
      if (!outwardIsUp) {
        double[] t = {par[2], par[3]};
        par[2] = par[4];
        par[3] = par[5];
        par[4] = t[0];
        par[5] = t[1];
      }
      nb.add(tri, f, face.up, face.down, par);
    }
    m.add(ib);
    m.add(nb);
    m.add(kb);
    // the surrounding tetrahedron's corners are left unused: drop them
    MeshOps.compactPoints(m);
    m.markMeshed();
    return m;
  }

  private static String key3(int a, int b, int c) {
    int[] s = {a, b, c};
    java.util.Arrays.sort(s);
    return s[0] + "," + s[1] + "," + s[2];
  }

  /** The face of the surface triangle nearest the triangle's centre, among the faces of subdomain s. */
  private static int nearestFace(MeshState m, MeshState.Type fref, int[] o, GeomState g, int s) {
    double[] c = new double[3];
    for (int q = 0; q < 3; q++) {
      for (int k = 0; k < 3; k++) {
        c[k] += m.p.get(o[q])[k] / 3;
      }
    }
    double best = Double.MAX_VALUE;
    int f = fref.ne() > 0 ? fref.dom[0] : 0;
    for (int k = 0; k < fref.ne(); k++) {
      if (g.fac.get(fref.dom[k]).up != s && g.fac.get(fref.dom[k]).down != s) {
        continue;
      }
      double d = Mesher.pointTriangle(c, m.p.get(fref.elem[0][k]), m.p.get(fref.elem[1][k]), m.p.get(fref.elem[2][k]));
      if (d < best) {
        best = d;
        f = fref.dom[k];
      }
    }
    return f;
  }

  /** The segments of edge e in a free mesh: its size, or that of the 1D or 2D subdomains beside it. */
  static int edgeSegments(GeomState g, int e, Sizes sz) {
    double h = sz.ofEdge(e + 1);
    if (g.sdim == 2) {
      GeomState.Edge x = g.edg.get(e);
      if (x.up > 0) {
        h = Math.min(h, sz.ofSub(x.up));
      }
      if (x.down > 0) {
        h = Math.min(h, sz.ofSub(x.down));
      }
    }
    if (g.sdim == 1) {
      h = Math.min(h, sz.ofSub(g.edg.get(e).up));
    }
    return segmentsFor(g, e, h, sz);
  }

  private static int segmentsFor(GeomState g, int e, double h, Sizes sz) {
    int n = segments(g, e, h);
    if (g.sdim >= 2 && !g.straight(e)) {
      n = Math.max(n, (int) Math.ceil(turning(g, e) / (Math.PI / 2) * sz.perQuarter - 1e-9));
    }
    return n;
  }

  /** The vertex elements: one mesh vertex per geometric vertex. */
  static int[] vertices(GeomState g, MeshState m, Points pts) {
    MeshState.Builder vb = new MeshState.Builder("vtx");
    vb.withUd = g.sdim == 1;
    int[] vid = new int[g.vtx.size()];
    int[][] ud = g.sdim == 1 ? GeomNatives.upDown(g) : null;
    for (int v = 0; v < vid.length; v++) {
      vid[v] = pts.of(v).add(g.vtx.get(v).x);
      vb.add(new int[] {vid[v]}, v, ud == null ? 0 : ud[0][v], ud == null ? 0 : ud[1][v], null);
    }
    m.add(vb);
    return vid;
  }

  /** Triangles of 2D subdomain s inside the loops of its edges' nodes. */
  static void triangulate2(GeomState g, MeshState m, int s, int[][] edgeNodes, double h, MeshState.Builder tb) {
    List<int[]> loops = g.loops2(s);
    ArrayList<double[][]> polys = new ArrayList<>();
    ArrayList<Integer> ids = new ArrayList<>();
    for (int[] loop : loops) {
      ArrayList<double[]> poly = new ArrayList<>();
      for (int ref : loop) {
        int[] en = edgeNodes[Math.abs(ref) - 1];
        if (en == null) {
          continue;
        }
        int n = en.length;
        for (int k = 0; k < n - 1; k++) {
          int id = ref > 0 ? en[k] : en[n - 1 - k];
          ids.add(id);
          poly.add(m.p.get(id).clone());
        }
      }
      if (poly.size() >= 3) {
        polys.add(poly.toArray(new double[0][]));
      } else {
        for (int k = 0; k < poly.size(); k++) {
          ids.remove(ids.size() - 1);
        }
      }
    }
    if (polys.isEmpty()) {
      return;
    }
    Mesher.Tri2 t = Mesher.triangulate(polys, h);
    int[] map = new int[t.p.size()];
    for (int k = 0; k < t.nBnd; k++) {
      map[k] = ids.get(k);
    }
    for (int k = t.nBnd; k < t.p.size(); k++) {
      map[k] = m.addPoint(t.p.get(k).clone());
    }
    for (int[] tr : t.t) {
      tb.add(new int[] {map[tr[0]], map[tr[1]], map[tr[2]]}, s - 1, 0, 0, null);
    }
  }
}
