// Stand-in for the program's native library: mapped, swept and boundary-layer meshes, point search and interpolation.
package com.mivalio.stubs.nat;

import com.mivalio.util.Prop;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Mapped meshes (quadrilaterals by transfinite interpolation in four-sided 2D subdomains),
 * swept meshes (prisms between a face and its translate), boundary-layer meshes (fine edges
 * or faces on the boundaries asked for), boundary mesh copies, Delaunay triangulation, point
 * search and linear interpolation on simplices.
 */
final class MeshShapes {

  private MeshShapes() {
  }

  // ---- mapped -------------------------------------------------------------------------------

  /** Quadrilaterals in the 2D subdomains bounded by four edges, triangles elsewhere. */
  static MeshState mapped(GeomState g, MeshBuilder.Sizes sz, Prop in) {
    if (g.sdim != 2) {
      return MeshBuilder.free(g, sz, null);
    }
    MeshState m = new MeshState(2);
    m.setDomains(g);
    MeshBuilder.Points pts = new MeshBuilder.Points(m, g.extent());
    pts.parts = g.vertexParts();
    int[] vid = MeshBuilder.vertices(g, m, pts);
    int ne = g.edg.size();
    int[] n = new int[ne];
    for (int e = 0; e < ne; e++) {
      n[e] = MeshBuilder.segments(g, e, sz.h);
    }
    int[][] fixed = Props.has(in, "edgelem") ? in.getVector2Int("edgelem") : null;  // edges; counts
    if (fixed != null && fixed.length == 2) {
      for (int k = 0; k < fixed[0].length; k++) {
        if (fixed[0][k] >= 1 && fixed[0][k] <= ne) {
          n[fixed[0][k] - 1] = Math.max(1, fixed[1][k]);
        }
      }
    }
    // four-sided subdomains: opposite sides get the same count
    List<int[]> quads = new ArrayList<>();
    for (int s = 1; s <= g.nSub; s++) {
      List<int[]> loops = g.loops2(s);
      quads.add(loops.size() == 1 && loops.get(0).length == 4 ? loops.get(0) : null);
    }
    for (int pass = 0; pass < 10; pass++) {
      boolean changed = false;
      for (int[] q : quads) {
        if (q == null) {
          continue;
        }
        for (int k = 0; k < 2; k++) {
          int a = Math.abs(q[k]) - 1;
          int b = Math.abs(q[k + 2]) - 1;
          int mx = Math.max(n[a], n[b]);
          if (n[a] != mx || n[b] != mx) {
            n[a] = mx;
            n[b] = mx;
            changed = true;
          }
        }
      }
      if (!changed) {
        break;
      }
    }
    int[][] edgeNodes = new int[ne][];
    MeshState.Builder eb = new MeshState.Builder("edg");
    eb.withUd = true;
    eb.withParam = true;
    for (int e = 0; e < ne; e++) {
      GeomState.Edge x = g.edg.get(e);
      double[][] q = g.edgePoints(e, n[e]);
      int[] ids = new int[n[e] + 1];
      ids[0] = vid[x.v0];
      ids[n[e]] = vid[x.v1];
      for (int k = 1; k < n[e]; k++) {
        ids[k] = pts.of(x.v0).add(q[k]);
      }
      edgeNodes[e] = ids;
      for (int k = 0; k < n[e]; k++) {
        double t0 = x.t0 + (x.t1 - x.t0) * k / n[e];
        double t1 = x.t0 + (x.t1 - x.t0) * (k + 1) / n[e];
        eb.add(new int[] {ids[k], ids[k + 1]}, e, x.up, x.down, new double[] {t0, t1});
      }
    }
    m.add(eb);
    MeshState.Builder qb = new MeshState.Builder("quad");
    MeshState.Builder tb = new MeshState.Builder("tri");
    for (int s = 1; s <= g.nSub; s++) {
      int[] q = quads.get(s - 1);
      if (q == null) {
        MeshBuilder.triangulate2(g, m, s, edgeNodes, sz.ofSub(s), tb);
        continue;
      }
      int[][] side = new int[4][];
      for (int k = 0; k < 4; k++) {
        int[] en = edgeNodes[Math.abs(q[k]) - 1];
        side[k] = q[k] > 0 ? en.clone() : reverse(en);
      }
      // sides 0 and 2 run along i, 1 and 3 along j; side 2 and 3 run backwards
      int ni = side[0].length - 1;
      int nj = side[1].length - 1;
      int[] bottom = side[0];
      int[] right = side[1];
      int[] top = reverse(side[2]);
      int[] left = reverse(side[3]);
      int[][] id = new int[ni + 1][nj + 1];
      for (int i = 0; i <= ni; i++) {
        id[i][0] = bottom[i];
        id[i][nj] = top[i];
      }
      for (int j = 0; j <= nj; j++) {
        id[0][j] = left[j];
        id[ni][j] = right[j];
      }
      for (int i = 1; i < ni; i++) {
        for (int j = 1; j < nj; j++) {
          double u = (double) i / ni;
          double v = (double) j / nj;
          double[] x = new double[2];
          for (int c = 0; c < 2; c++) {
            x[c] = (1 - v) * m.p.get(bottom[i])[c] + v * m.p.get(top[i])[c]
                + (1 - u) * m.p.get(left[j])[c] + u * m.p.get(right[j])[c]
                - ((1 - u) * (1 - v) * m.p.get(bottom[0])[c] + u * (1 - v) * m.p.get(bottom[ni])[c]
                    + (1 - u) * v * m.p.get(top[0])[c] + u * v * m.p.get(top[ni])[c]);
          }
          id[i][j] = m.addPoint(x);
        }
      }
      for (int i = 0; i < ni; i++) {
        for (int j = 0; j < nj; j++) {
          qb.add(new int[] {id[i][j], id[i + 1][j], id[i][j + 1], id[i + 1][j + 1]}, s - 1, 0, 0, null);
        }
      }
    }
    m.add(tb);
    m.add(qb);
    m.markMeshed();
    return m;
  }

  private static int[] reverse(int[] a) {
    int[] r = new int[a.length];
    for (int k = 0; k < a.length; k++) {
      r[k] = a[a.length - 1 - k];
    }
    return r;
  }

  /** "nedgelem" (edge, count pairs) and "edgegroups" (per face or 2D subdomain, four groups of edges, 1-based). */
  static void mapDefaults(GeomState g, Prop mapProp, Prop out) {
    MeshBuilder.Sizes sz = MeshBuilder.sizes(g, mapProp);
    Arr.Ints ne = new Arr.Ints();
    for (int e = 0; e < g.edg.size(); e++) {
      ne.add(e + 1);
      ne.add(MeshBuilder.segments(g, e, sz.h));
    }
    Props.put(out, "nedgelem", ne.toArray());
    int nf = g.nDom(2);
    int[][][] groups = new int[nf][4][];
    for (int f = 0; f < nf; f++) {
      int[] loop;
      if (g.sdim == 2) {
        List<int[]> loops = g.loops2(f + 1);
        loop = loops.isEmpty() ? new int[0] : loops.get(0);
      } else {
        List<int[]> loops = g.loops(g.fac.get(f).edges);
        loop = loops.isEmpty() ? new int[0] : loops.get(0);
      }
      // four groups of consecutive edges with about equal length
      double total = 0;
      double[] len = new double[loop.length];
      for (int k = 0; k < loop.length; k++) {
        len[k] = g.edgeLength(Math.abs(loop[k]) - 1);
        total += len[k];
      }
      ArrayList<ArrayList<Integer>> gr = new ArrayList<>();
      for (int k = 0; k < 4; k++) {
        gr.add(new ArrayList<>());
      }
      double acc = 0;
      for (int k = 0; k < loop.length; k++) {
        int grp = loop.length <= 4 ? k : Math.min(3, (int) Math.floor(4 * (acc + len[k] / 2) / total));
        gr.get(grp).add(Math.abs(loop[k]));
        acc += len[k];
      }
      for (int k = 0; k < 4; k++) {
        groups[f][k] = gr.get(k).stream().mapToInt(Integer::intValue).toArray();
      }
    }
    Props.put(out, "edgegroups", groups);
  }

  // ---- swept ----------------------------------------------------------------------------------

  /**
   * Prisms between a source face and its translate (the target) for each subdomain that has such
   * a pair of faces; a free mesh when none has.
   */
  static MeshState swept(GeomState g, MeshBuilder.Sizes sz, Prop in) {
    if (g.sdim != 3) {
      return MeshBuilder.free(g, sz, null);
    }
    int[] src = Props.ints(in, "sourceface");
    int[] tgt = Props.ints(in, "targetface");
    int layers = Props.integer(in, "elsweeplayers", 0);
    for (int s = 1; s <= g.nSub; s++) {
      int[] faces = g.facesOfSub(s);
      int sf = -1;
      int tf = -1;
      double[] d = null;
      for (int a : faces) {
        for (int b : faces) {
          if (a == b || (src != null && src.length > 0 && a != src[0] - 1) || (tgt != null && tgt.length > 0 && b != tgt[0] - 1)) {
            continue;
          }
          double[] t = translate(g, a, b);
          if (t != null && (d == null || a < sf)) {
            sf = a;
            tf = b;
            d = t;
          }
        }
      }
      if (d == null) {
        return MeshBuilder.free(g, sz, null);
      }
    }
    // the free surface mesh of every face gives conforming boundaries; the subdomains swept
    MeshState m = MeshBuilder.free(g, sz, null, false);
    MeshBuilder.Points pts = new MeshBuilder.Points(m, g.extent());
    MeshState.Builder pb = new MeshState.Builder("prism");
    MeshState.Builder qb = new MeshState.Builder("quad");
    qb.withUd = true;
    MeshState.Builder copies = new MeshState.Builder("tri");
    copies.withUd = true;
    boolean[] dropFace = new boolean[g.fac.size()];
    for (int s = 1; s <= g.nSub; s++) {
      int[] faces = g.facesOfSub(s);
      int sf = -1;
      int tf = -1;
      double[] d = null;
      for (int a : faces) {
        for (int b : faces) {
          if (a != b && d == null && (src == null || src.length == 0 || a == src[0] - 1)
              && (tgt == null || tgt.length == 0 || b == tgt[0] - 1)) {
            d = translate(g, a, b);
            if (d != null) {
              sf = a;
              tf = b;
            }
          }
        }
      }
      // layers: as asked, else the count of the edges running from the source to the target
      int n = -1;
      for (MeshState.Type t : m.types) {
        if (t.edim != 1) {
          continue;
        }
        java.util.HashMap<Integer, Integer> per = new java.util.HashMap<>();
        for (int k = 0; k < t.ne(); k++) {
          per.merge(t.dom[k], 1, Integer::sum);
        }
        for (int e = 0; e < g.edg.size() && n < 0; e++) {
          GeomState.Edge x = g.edg.get(e);
          double[] dv = Arr.sub(g.vtx.get(x.v1).x, g.vtx.get(x.v0).x);
          if (g.straight(e) && Arr.dist(dv, d) < 1e-9 * g.extent() && per.containsKey(e)) {
            n = per.get(e);
          }
        }
      }
      if (layers > 0 && layers != n) {
        n = layers;
        sideEdges(g, m, pts, faces, d, n);
      }
      n = Math.max(n, 1);
      for (int f : faces) {
        if (f != sf) {
          dropFace[f] = true;
        }
      }
      for (MeshState.Type t : m.types) {
        if (t.base.equals("tri")) {
          for (int k = 0; k < t.ne(); k++) {
            if (t.dom[k] != sf) {
              continue;
            }
            int[][] lay = new int[n + 1][3];
            for (int c = 0; c < 3; c++) {
              double[] x0 = m.p.get(t.elem[c][k]);
              for (int j = 0; j <= n; j++) {
                lay[j][c] = pts.add(moved(x0, d, (double) j / n));
              }
            }
            for (int j = 0; j < n; j++) {
              pb.add(new int[] {lay[j][0], lay[j][1], lay[j][2], lay[j + 1][0], lay[j + 1][1], lay[j + 1][2]}, s - 1, 0, 0, null);
            }
            // the target's copy of the source triangle
            GeomState.Face tface = g.fac.get(tf);
            copies.add(lay[n].clone(), tf, tface.up, tface.down, null);
          }
        } else if (t.edim == 1) {
          for (int k = 0; k < t.ne(); k++) {
            int e = t.dom[k];
            int lateral = -1;
            boolean onSource = false;
            for (int x : g.fac.get(sf).edges) {
              onSource |= x == e;
            }
            if (!onSource) {
              continue;
            }
            for (int f : faces) {
              if (f != sf && f != tf) {
                for (int x : g.fac.get(f).edges) {
                  if (x == e) {
                    lateral = f;
                  }
                }
              }
            }
            if (lateral < 0) {
              continue;
            }
            GeomState.Face lf = g.fac.get(lateral);
            double[] a = m.p.get(t.elem[0][k]);
            double[] b = m.p.get(t.elem[t.nNodes - 1][k]);
            for (int j = 0; j < n; j++) {
              qb.add(new int[] {pts.add(moved(a, d, (double) j / n)), pts.add(moved(b, d, (double) j / n)),
                  pts.add(moved(a, d, (double) (j + 1) / n)), pts.add(moved(b, d, (double) (j + 1) / n))},
                  lateral, lf.up, lf.down, null);
            }
          }
        }
      }
    }
    // the swept faces' free triangles go; their quads and the target copies stay
    for (int ti = 0; ti < m.types.size(); ti++) {
      MeshState.Type t = m.types.get(ti);
      if (!t.base.equals("tri")) {
        continue;
      }
      MeshState.Builder b = new MeshState.Builder("tri");
      b.withUd = true;
      for (int k = 0; k < t.ne(); k++) {
        if (t.dom[k] >= 0 && t.dom[k] < dropFace.length && dropFace[t.dom[k]]) {
          continue;
        }
        b.add(new int[] {t.elem[0][k], t.elem[1][k], t.elem[2][k]}, t.dom[k], t.ud[0][k], t.ud[1][k], null);
      }
      m.types.set(ti, b.build());
    }
    m.add(copies);
    m.add(pb);
    m.add(qb);
    MeshOps.compactPoints(m);
    m.sortTypes();
    m.markMeshed();
    return m;
  }

  /** The edge elements of the subdomain's straight edges along d (the sweep's sides) made n segments. */
  private static void sideEdges(GeomState g, MeshState m, MeshBuilder.Points pts, int[] faces, double[] d, int n) {
    java.util.HashSet<Integer> side = new java.util.HashSet<>();
    for (int f : faces) {
      for (int e : g.fac.get(f).edges) {
        GeomState.Edge x = g.edg.get(e);
        double[] dv = Arr.sub(g.vtx.get(x.v1).x, g.vtx.get(x.v0).x);
        if (g.straight(e) && Math.min(Arr.dist(dv, d), Arr.dist(Arr.sub(new double[3], dv), d)) < 1e-9 * g.extent()) {
          side.add(e);
        }
      }
    }
    for (int ti = 0; ti < m.types.size(); ti++) {
      MeshState.Type t = m.types.get(ti);
      if (t.edim != 1) {
        continue;
      }
      MeshState.Builder b = new MeshState.Builder(t.name);
      b.withUd = t.hasUd;
      b.withParam = t.hasParam;
      for (int k = 0; k < t.ne(); k++) {
        if (!side.contains(t.dom[k])) {
          b.add(new int[] {t.elem[0][k], t.elem[1][k]}, t.dom[k], t.hasUd ? t.ud[0][k] : 0, t.hasUd ? t.ud[1][k] : 0,
              t.hasParam ? new double[] {t.param[0][k], t.param[1][k]} : null);
        }
      }
      for (int e : side) {
        GeomState.Edge x = g.edg.get(e);
        double[] a = g.vtx.get(x.v0).x;
        double[] dv = Arr.sub(g.vtx.get(x.v1).x, a);
        for (int j = 0; j < n; j++) {
          b.add(new int[] {pts.add(moved(a, dv, (double) j / n)), pts.add(moved(a, dv, (double) (j + 1) / n))}, e, x.up, x.down,
              new double[] {x.t0 + (x.t1 - x.t0) * j / n, x.t0 + (x.t1 - x.t0) * (j + 1) / n});
        }
      }
      m.types.set(ti, b.build());
    }
  }

  private static double[] moved(double[] x, double[] d, double f) {
    return new double[] {x[0] + f * d[0], x[1] + f * d[1], x[2] + f * d[2]};
  }

  /** The translation taking face a onto face b (their boundary samples), or null. */
  static double[] translate(GeomState g, int a, int b) {
    Surface sa = Surface.of(g, a, 4);
    Surface sb = Surface.of(g, b, 4);
    if (sa.pts.isEmpty() || sb.pts.isEmpty()) {
      return null;
    }
    double[] d = Arr.sub(sb.centroid(), sa.centroid());
    if (Arr.norm(d) < 1e-9 * g.extent()) {
      return null;
    }
    double tol = 1e-6 * g.extent();
    for (double[] x : sa.pts) {
      double[] y = {x[0] + d[0], x[1] + d[1], x[2] + d[2]};
      double best = Double.MAX_VALUE;
      for (double[] z : sb.pts) {
        best = Math.min(best, Arr.dist(y, z));
      }
      if (best > tol) {
        return null;
      }
    }
    return Math.abs(Surface.of(g, a, 8).area() - Surface.of(g, b, 8).area()) <= 1e-6 * Math.max(1, Surface.of(g, a, 8).area()) ? d : null;
  }

  // ---- boundary layers ----------------------------------------------------------------------

  /** The boundaries with a subdomain on one side only (1-based). */
  static int[] exterior(GeomState g) {
    int[][] ud = GeomNatives.upDown(g);
    Arr.Ints ext = new Arr.Ints();
    for (int k = 0; k < ud[0].length; k++) {
      if (ud[0][k] == 0 || ud[1][k] == 0) {
        ext.add(k + 1);
      }
    }
    return ext.toArray();
  }

  /**
   * 2D: "blnlayers" layers of quadrilaterals on the subdomain side(s) of the boundaries of "blbnd"
   * (default: the exterior ones), each layer "blstretch" times as thick as the one before and the
   * first the boundary's element size over "blhminfact" (the layers together at most half an
   * element size thick). Where a layer ends at a boundary without layers, that boundary takes the layers'
   * nodes (or, meeting it at a flat angle, the layers narrow to the vertex in triangles). The rest
   * of each subdomain is meshed freely. 3D: a free mesh with the faces of "blbnd" divided finer.
   */
  static MeshState boundaryLayer(GeomState g, MeshBuilder.Sizes sz, Prop in) {
    int[] bnd = Props.has(in, "blbnd") ? Props.ints(in, "blbnd") : exterior(g);
    double fact = Props.dbl(in, "blhminfact", 5);
    int nl = Props.integer(in, "blnlayers", 8);
    double r = Props.dbl(in, "blstretch", 1.2);
    if (g.sdim == 3) {
      double h = Double.isInfinite(sz.h) ? g.extent() / 10 : sz.h;
      for (int b : bnd == null ? new int[0] : bnd) {
        sz.fac.put(b, h / Math.max(1, Math.min(fact * nl / 4, 50)));
      }
    }
    if (g.sdim != 2 || bnd == null || nl < 1) {
      return MeshBuilder.free(g, sz, null);
    }
    int ne = g.edg.size();
    boolean[] lay = new boolean[ne];
    for (int b : bnd) {
      if (b >= 1 && b <= ne) {
        lay[b - 1] = true;
      }
    }
    // the free mesh's segments; the edges where a layer ends take the layers' nodes at that end
    int[] n = new int[ne];
    double hb = Double.POSITIVE_INFINITY;
    for (int e = 0; e < ne; e++) {
      n[e] = MeshBuilder.edgeSegments(g, e, sz);
      if (lay[e]) {
        hb = Math.min(hb, g.edgeLength(e) / n[e]);
      }
    }
    if (Double.isInfinite(hb)) {
      return MeshBuilder.free(g, sz, null);
    }
    boolean[][] takes = new boolean[ne][2];
    double room = hb / 2;
    for (int s = 1; s <= g.nSub; s++) {
      for (int[] loop : g.loops2(s)) {
        for (int i = 0; i < loop.length; i++) {
          int a = loop[i];
          int b = loop[(i + 1) % loop.length];
          double[] ta = dir(g, a, false);
          double[] tb = dir(g, b, true);
          // the edge without layers takes the nodes at the shared vertex if it leaves the layer inwards
          if (lay[Math.abs(a) - 1] && !lay[Math.abs(b) - 1] && Arr.dot(left(ta), tb) > 0.5) {
            takes[Math.abs(b) - 1][b > 0 ? 0 : 1] = true;
            room = Math.min(room, 0.3 * g.edgeLength(Math.abs(b) - 1));
          }
          if (!lay[Math.abs(a) - 1] && lay[Math.abs(b) - 1] && -Arr.dot(left(tb), ta) > 0.5) {
            takes[Math.abs(a) - 1][a > 0 ? 1 : 0] = true;
            room = Math.min(room, 0.3 * g.edgeLength(Math.abs(a) - 1));
          }
        }
      }
    }
    // the layers' distances from the boundary
    double[] c = new double[nl + 1];
    for (int k = 1; k <= nl; k++) {
      c[k] = c[k - 1] + hb / fact * Math.pow(r, k - 1);
    }
    for (int k = 1; k <= nl; k++) {
      c[k] *= Math.min(1, room / c[nl]);
    }
    MeshState m = new MeshState(2);
    m.setDomains(g);
    MeshBuilder.Points pts = new MeshBuilder.Points(m, g.extent());
    int[] vid = MeshBuilder.vertices(g, m, pts);
    int[][] edgeNodes = new int[ne][];
    MeshState.Builder eb = new MeshState.Builder("edg");
    eb.withUd = true;
    eb.withParam = true;
    for (int e = 0; e < ne; e++) {
      GeomState.Edge x = g.edg.get(e);
      double len = g.edgeLength(e);
      double last = takes[e][0] ? c[nl] / len + 0.5 / n[e] : 0;
      double first = takes[e][1] ? 1 - c[nl] / len - 0.5 / n[e] : 1;
      ArrayList<Double> f = new ArrayList<>();
      for (int k = 0; k <= nl && takes[e][0]; k++) {
        f.add(c[k] / len);
      }
      for (int k = takes[e][0] ? 1 : 0; k <= n[e] - (takes[e][1] ? 1 : 0); k++) {
        if ((double) k / n[e] >= last && (double) k / n[e] <= first) {
          f.add((double) k / n[e]);
        }
      }
      for (int k = nl; k >= 0 && takes[e][1]; k--) {
        f.add(1 - c[k] / len);
      }
      int[] ids = new int[f.size()];
      for (int k = 0; k < ids.length; k++) {
        ids[k] = k == 0 ? vid[x.v0] : k == ids.length - 1 ? vid[x.v1] : pts.add(g.edgePoint(x, x.t0 + (x.t1 - x.t0) * f.get(k)));
      }
      edgeNodes[e] = ids;
      for (int k = 0; k + 1 < ids.length; k++) {
        eb.add(new int[] {ids[k], ids[k + 1]}, e, x.up, x.down,
            new double[] {x.t0 + (x.t1 - x.t0) * f.get(k), x.t0 + (x.t1 - x.t0) * f.get(k + 1)});
      }
    }
    m.add(eb);
    MeshState.Builder qb = new MeshState.Builder("quad");
    MeshState.Builder tb = new MeshState.Builder("tri");
    for (int s = 1; s <= g.nSub; s++) {
      ArrayList<double[][]> polys = new ArrayList<>();
      Arr.Ints inner = new Arr.Ints();
      for (int[] loop : g.loops2(s)) {
        // the loop's nodes (with the loop position of the edge after each) and each node's rows
        Arr.Ints node = new Arr.Ints();
        Arr.Ints refOf = new Arr.Ints();
        for (int j = 0; j < loop.length; j++) {
          int[] en = edgeNodes[Math.abs(loop[j]) - 1];
          for (int k = 0; k < en.length - 1; k++) {
            node.add(loop[j] > 0 ? en[k] : en[en.length - 1 - k]);
            refOf.add(j);
          }
        }
        int len = node.n;
        boolean[] on = new boolean[len];
        for (int i = 0; i < len; i++) {
          on[i] = lay[Math.abs(loop[refOf.get(i)]) - 1];
        }
        int[][] row = new int[nl + 1][len];
        int[] rep = node.toArray();
        for (int i = 0; i < len; i++) {
          int ra = loop[refOf.get((i + len - 1) % len)];
          int rb = loop[refOf.get(i)];
          boolean before = on[(i + len - 1) % len];
          // a layer's end runs along the edge before (after) it that takes its nodes, else narrows
          int step = on[i] && !before && takes[Math.abs(ra) - 1][ra > 0 ? 1 : 0] ? -1
              : before && !on[i] && takes[Math.abs(rb) - 1][rb > 0 ? 0 : 1] ? 1 : 0;
          double[] x = m.p.get(node.get(i));
          double[] n1 = left(Arr.unit(Arr.sub(x, m.p.get(node.get((i + len - 1) % len)))));
          double[] n2 = left(Arr.unit(Arr.sub(m.p.get(node.get((i + 1) % len)), x)));
          double w = Math.max(1 + Arr.dot(n1, n2), 0.2);
          for (int k = 0; k <= nl; k++) {
            row[k][i] = before && on[i] && k > 0
                ? m.addPoint(new double[] {x[0] + c[k] * (n1[0] + n2[0]) / w, x[1] + c[k] * (n1[1] + n2[1]) / w})
                : node.get(((i + step * k) % len + len) % len);
          }
          for (int k = 0; k <= nl && (step != 0 || (before && on[i])); k++) {
            rep[((i + step * k) % len + len) % len] = row[nl][i];
          }
        }
        for (int i = 0; i < len; i++) {
          int j = (i + 1) % len;
          for (int k = 0; k < nl && on[i]; k++) {
            boolean ni = row[k][i] == row[k + 1][i];
            boolean nj = row[k][j] == row[k + 1][j];
            if (ni && !nj) {
              tb.add(new int[] {row[k][i], row[k][j], row[k + 1][j]}, s - 1, 0, 0, null);
            } else if (nj && !ni) {
              tb.add(new int[] {row[k][i], row[k][j], row[k + 1][i]}, s - 1, 0, 0, null);
            } else if (!ni) {
              qb.add(new int[] {row[k][i], row[k][j], row[k + 1][i], row[k + 1][j]}, s - 1, 0, 0, null);
            }
          }
        }
        // the rest's boundary: the loop with the layers' last rows in place of what they cover
        ArrayList<double[]> poly = new ArrayList<>();
        Arr.Ints ids = new Arr.Ints();
        for (int i = 0; i < len; i++) {
          if (rep[i] != rep[(i + len - 1) % len]) {
            ids.add(rep[i]);
            poly.add(m.p.get(rep[i]).clone());
          }
        }
        if (poly.size() >= 3) {
          polys.add(poly.toArray(new double[0][]));
          for (int id : ids.toArray()) {
            inner.add(id);
          }
        }
      }
      if (polys.isEmpty()) {
        continue;
      }
      Mesher.Tri2 t = Mesher.triangulate(polys, sz.ofSub(s));
      int[] map = new int[t.p.size()];
      for (int k = 0; k < map.length; k++) {
        map[k] = k < t.nBnd ? inner.get(k) : m.addPoint(t.p.get(k).clone());
      }
      for (int[] tr : t.t) {
        tb.add(new int[] {map[tr[0]], map[tr[1]], map[tr[2]]}, s - 1, 0, 0, null);
      }
    }
    m.add(tb);
    m.add(qb);
    m.markMeshed();
    return m;
  }

  /** The unit tangent of edge ref (signed, 1-based) in the loop's direction, at its start or its end. */
  private static double[] dir(GeomState g, int ref, boolean atStart) {
    double[][] q = g.edgePoints(Math.abs(ref) - 1, 16);
    boolean first = atStart == ref > 0;
    double[] t = first ? Arr.sub(q[1], q[0]) : Arr.sub(q[16], q[15]);
    return Arr.unit(ref > 0 ? t : Arr.sub(new double[2], t));
  }

  /** The direction turned a right angle to the left (into the subdomain of a 2D loop). */
  private static double[] left(double[] t) {
    return new double[] {-t[1], t[0]};
  }

  // ---- copies of boundary meshes -------------------------------------------------------------

  /** The source boundary's elements copied (moved) onto the target boundary. */
  static void copyFace(MeshState m, GeomState g, Prop in) throws Throwable {
    int[] src = Props.ints(in, "source");
    int[] tgt = Props.ints(in, "target");
    if (src == null || tgt == null || src.length == 0 || tgt.length == 0) {
      throw Natives.fail("Source_and_target_boundaries_must_be_given");
    }
    int bdim = m.sdim - 1;
    int sf = src[0] - 1;
    int tf = tgt[0] - 1;
    double[] d;
    if (m.sdim == 3) {
      d = translate(g, sf, tf);
    } else {
      double[] a = g.edgePoints(sf, 2)[1];
      double[] b = g.edgePoints(tf, 2)[1];
      d = Arr.sub(b, a);
    }
    if (d == null) {
      throw Natives.fail("Boundaries_are_not_translates_of_each_other");
    }
    MeshBuilder.Points pts = new MeshBuilder.Points(m, g.extent());
    for (int ti = 0; ti < m.types.size(); ti++) {
      MeshState.Type t = m.types.get(ti);
      if (t.edim != bdim) {
        continue;
      }
      MeshState.Builder b = new MeshState.Builder(t.name);
      b.withUd = t.hasUd;
      int[] tud = m.upDownOf(tf);
      for (int k = 0; k < t.ne(); k++) {
        if (t.dom[k] == tf) {
          continue;
        }
        int[] e = new int[t.nNodes];
        for (int q = 0; q < t.nNodes; q++) {
          e[q] = t.elem[q][k];
        }
        b.add(e, t.dom[k], t.hasUd ? t.ud[0][k] : 0, t.hasUd ? t.ud[1][k] : 0, null);
        if (t.dom[k] == sf) {
          int[] moved = new int[t.nNodes];
          for (int q = 0; q < t.nNodes; q++) {
            double[] x = m.p.get(e[q]);
            double[] y = new double[x.length];
            for (int c = 0; c < x.length; c++) {
              y[c] = x[c] + d[c];
            }
            moved[q] = pts.add(y);
          }
          b.add(moved, tf, tud[0], tud[1], null);
        }
      }
      m.types.set(ti, b.build());
    }
    MeshOps.compactPoints(m);
  }

  // ---- Delaunay -------------------------------------------------------------------------------

  /** The points given, with the simplices given (0-based) or their Delaunay triangulation (2D). */
  static void delaunay(MeshState m, double[][] pts, int[][] elems) throws Throwable {
    m.p.clear();
    int n = pts.length == 0 ? 0 : pts[0].length;
    for (int k = 0; k < n; k++) {
      double[] x = new double[pts.length];
      for (int q = 0; q < pts.length; q++) {
        x[q] = pts[q][k];
      }
      m.addPoint(x);
    }
    m.types.clear();
    String type = m.sdim == 3 ? "tet" : m.sdim == 2 ? "tri" : "edg";
    MeshState.Builder b = new MeshState.Builder(type);
    if (elems != null && elems.length > 0 && elems[0].length > 0) {
      for (int k = 0; k < elems[0].length; k++) {
        int[] e = new int[elems.length];
        for (int q = 0; q < elems.length; q++) {
          e[q] = elems[q][k];
        }
        b.add(e, 0, 0, 0, null);
      }
    } else if (m.sdim == 2) {
      for (int[] t : bowyerWatson(m.p)) {
        b.add(t, 0, 0, 0, null);
      }
    } else {
      throw Natives.fail("Delaunay_triangulation_needs_the_elements_in_this_dimension");
    }
    m.add(b);
    m.domainsFromElements();
  }

  /** Delaunay triangles of 2D points (incremental, with a surrounding triangle). */
  static List<int[]> bowyerWatson(List<double[]> p) {
    int n = p.size();
    double minx = Double.MAX_VALUE;
    double miny = Double.MAX_VALUE;
    double maxx = -Double.MAX_VALUE;
    double maxy = -Double.MAX_VALUE;
    for (double[] q : p) {
      minx = Math.min(minx, q[0]);
      miny = Math.min(miny, q[1]);
      maxx = Math.max(maxx, q[0]);
      maxy = Math.max(maxy, q[1]);
    }
    double dm = Math.max(maxx - minx, maxy - miny) * 20 + 1;
    ArrayList<double[]> all = new ArrayList<>(p);
    all.add(new double[] {minx - dm, miny - dm});
    all.add(new double[] {maxx + dm, miny - dm});
    all.add(new double[] {(minx + maxx) / 2, maxy + dm});
    ArrayList<int[]> tris = new ArrayList<>();
    tris.add(new int[] {n, n + 1, n + 2});
    for (int i = 0; i < n; i++) {
      double[] q = all.get(i);
      ArrayList<int[]> bad = new ArrayList<>();
      for (int[] t : tris) {
        if (inCircum(all.get(t[0]), all.get(t[1]), all.get(t[2]), q)) {
          bad.add(t);
        }
      }
      HashMap<Long, int[]> edges = new HashMap<>();
      for (int[] t : bad) {
        for (int k = 0; k < 3; k++) {
          int a = t[k];
          int b = t[(k + 1) % 3];
          long key = Mesher.key(a, b);
          if (edges.containsKey(key)) {
            edges.remove(key);
          } else {
            edges.put(key, new int[] {a, b});
          }
        }
      }
      tris.removeAll(bad);
      for (int[] e : edges.values()) {
        int[] t = {e[0], e[1], i};
        if (Mesher.cross(all.get(t[0]), all.get(t[1]), all.get(t[2])) < 0) {
          t = new int[] {e[1], e[0], i};
        }
        tris.add(t);
      }
    }
    ArrayList<int[]> r = new ArrayList<>();
    for (int[] t : tris) {
      if (t[0] < n && t[1] < n && t[2] < n) {
        r.add(t);
      }
    }
    return r;
  }

  private static boolean inCircum(double[] a, double[] b, double[] c, double[] d) {
    double adx = a[0] - d[0];
    double ady = a[1] - d[1];
    double bdx = b[0] - d[0];
    double bdy = b[1] - d[1];
    double cdx = c[0] - d[0];
    double cdy = c[1] - d[1];
    double det = (adx * adx + ady * ady) * (bdx * cdy - cdx * bdy) - (bdx * bdx + bdy * bdy) * (adx * cdy - cdx * ady)
        + (cdx * cdx + cdy * cdy) * (adx * bdy - bdx * ady);
    return Mesher.cross(a, b, c) > 0 ? det > 0 : det < 0;
  }

  // ---- point search and interpolation ---------------------------------------------------------

  /** Barycentric coordinates of x in simplex t (columns of pts). */
  static double[] bary(int edim, double[][] pts, int[] t, double[] x) {
    int n = edim;
    double[][] a = new double[n][n];
    double[] rhs = new double[n];
    for (int r = 0; r < n; r++) {
      for (int c = 0; c < n; c++) {
        a[r][c] = pts[r][t[c + 1]] - pts[r][t[0]];
      }
      rhs[r] = x[r] - pts[r][t[0]];
    }
    double[] l = solve(a, rhs);
    if (l == null) {
      return null;
    }
    double[] b = new double[n + 1];
    double s = 0;
    for (int c = 0; c < n; c++) {
      b[c + 1] = l[c];
      s += l[c];
    }
    b[0] = 1 - s;
    return b;
  }

  private static double[] solve(double[][] a, double[] b) {
    int n = b.length;
    double[][] m = new double[n][n + 1];
    for (int r = 0; r < n; r++) {
      System.arraycopy(a[r], 0, m[r], 0, n);
      m[r][n] = b[r];
    }
    for (int c = 0; c < n; c++) {
      int piv = c;
      for (int r = c + 1; r < n; r++) {
        if (Math.abs(m[r][c]) > Math.abs(m[piv][c])) {
          piv = r;
        }
      }
      if (Math.abs(m[piv][c]) < 1e-300) {
        return null;
      }
      double[] t = m[c];
      m[c] = m[piv];
      m[piv] = t;
      for (int r = 0; r < n; r++) {
        if (r != c) {
          double f = m[r][c] / m[c][c];
          for (int k = c; k <= n; k++) {
            m[r][k] -= f * m[c][k];
          }
        }
      }
    }
    double[] x = new double[n];
    for (int r = 0; r < n; r++) {
      x[r] = m[r][n] / m[r][r];
    }
    return x;
  }

  /**
   * For each search point, the 1-based number of the simplex containing it (NaN outside); the
   * barycentric coordinates go into corner when given.
   */
  static double[] tsearch(int edim, double[][] pts, int[][] elems, double[][] match, double[][] corner) {
    int np = match[0].length;
    int ne = elems[0].length;
    double[] r = new double[np];
    for (int k = 0; k < np; k++) {
      double[] x = new double[edim];
      for (int q = 0; q < edim; q++) {
        x[q] = match[q][k];
      }
      r[k] = Double.NaN;
      for (int e = 0; e < ne; e++) {
        int[] t = new int[edim + 1];
        for (int q = 0; q <= edim; q++) {
          t[q] = elems[q][e];
        }
        double[] b = bary(edim, pts, t, x);
        if (b != null && min(b) >= -1e-12) {
          r[k] = e + 1;
          if (corner != null) {
            for (int q = 0; q <= edim; q++) {
              corner[q][k] = b[q];
            }
          }
          break;
        }
      }
    }
    return r;
  }

  /** The point values interpolated linearly at the search points (nearest simplex outside with extrapolate). */
  static double[] griddata(int edim, double[][] pts, double[][] match, int[][] elems, boolean extrapolate,
      boolean allowMissing, double[] vals, double[][] corner) throws Throwable {
    int np = match[0].length;
    int ne = elems[0].length;
    double[] r = new double[np];
    for (int k = 0; k < np; k++) {
      double[] x = new double[edim];
      for (int q = 0; q < edim; q++) {
        x[q] = match[q][k];
      }
      int best = -1;
      double bestMin = -Double.MAX_VALUE;
      double[] bestB = null;
      for (int e = 0; e < ne; e++) {
        int[] t = new int[edim + 1];
        for (int q = 0; q <= edim; q++) {
          t[q] = elems[q][e];
        }
        double[] b = bary(edim, pts, t, x);
        if (b != null && min(b) > bestMin) {
          bestMin = min(b);
          best = e;
          bestB = b;
        }
      }
      if (best < 0 || (bestMin < -1e-12 && !extrapolate)) {
        if (!allowMissing) {
          throw Natives.fail("Point_outside_the_mesh");
        }
        r[k] = Double.NaN;
        continue;
      }
      double v = 0;
      for (int q = 0; q <= edim; q++) {
        v += bestB[q] * vals[elems[q][best]];
        if (corner != null) {
          corner[q][k] = bestB[q];
        }
      }
      r[k] = v;
    }
    return r;
  }

  private static double min(double[] a) {
    double m = Double.MAX_VALUE;
    for (double v : a) {
      m = Math.min(m, v);
    }
    return m;
  }
}
