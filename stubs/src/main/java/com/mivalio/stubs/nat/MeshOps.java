// Stand-in for the program's native library: mesh refinement, conversion, editing and extension.
package com.mivalio.stubs.nat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Operations on a stored mesh: regular refinement (every element split at its edge
 * midpoints), conversions to simplices, smoothing, deleting domains, and the 2D mesh embedded,
 * extruded into prisms or revolved.
 */
final class MeshOps {

  private MeshOps() {
  }

  // ---- refinement -------------------------------------------------------------------------

  /** Splits every element at its edges' midpoints (2^edim children). */
  static void refine(MeshState m) {
    HashMap<Long, Integer> mid = new HashMap<>();
    ArrayList<MeshState.Type> out = new ArrayList<>();
    for (MeshState.Type t : m.types) {
      MeshState.Builder b = new MeshState.Builder(t.base);
      b.withUd = t.hasUd;
      b.withParam = t.hasParam && t.order == 1;
      for (int k = 0; k < t.ne(); k++) {
        int[] c = new int[t.nVert];
        for (int q = 0; q < t.nVert; q++) {
          c[q] = t.elem[MeshState.cornerNode(t, q)][k];
        }
        int d = t.dom[k];
        int u = t.hasUd ? t.ud[0][k] : 0;
        int dn = t.hasUd ? t.ud[1][k] : 0;
        double[] par = b.withParam ? column(t.param, k) : null;
        switch (t.base) {
          case "vtx":
            b.add(c, d, u, dn, par);
            break;
          case "edg": {
            int x = midpoint(m, mid, c[0], c[1]);
            b.add(new int[] {c[0], x}, d, u, dn, half(par, 0, 1, 1));
            b.add(new int[] {x, c[1]}, d, u, dn, half(par, 1, 0, 1));
            break;
          }
          case "tri": {
            int a = midpoint(m, mid, c[0], c[1]);
            int bb = midpoint(m, mid, c[1], c[2]);
            int cc = midpoint(m, mid, c[0], c[2]);
            double[] pa = avg(par, 2, 0, 1);
            double[] pb = avg(par, 2, 1, 2);
            double[] pc = avg(par, 2, 0, 2);
            b.add(new int[] {c[0], a, cc}, d, u, dn, cat(pick(par, 2, 0), pa, pc));
            b.add(new int[] {a, c[1], bb}, d, u, dn, cat(pa, pick(par, 2, 1), pb));
            b.add(new int[] {cc, bb, c[2]}, d, u, dn, cat(pc, pb, pick(par, 2, 2)));
            b.add(new int[] {a, bb, cc}, d, u, dn, cat(pa, pb, pc));
            break;
          }
          case "quad": {
            int e01 = midpoint(m, mid, c[0], c[1]);
            int e02 = midpoint(m, mid, c[0], c[2]);
            int e13 = midpoint(m, mid, c[1], c[3]);
            int e23 = midpoint(m, mid, c[2], c[3]);
            int ce = center(m, c);
            b.add(new int[] {c[0], e01, e02, ce}, d, u, dn, null);
            b.add(new int[] {e01, c[1], ce, e13}, d, u, dn, null);
            b.add(new int[] {e02, ce, c[2], e23}, d, u, dn, null);
            b.add(new int[] {ce, e13, e23, c[3]}, d, u, dn, null);
            b.withParam = false;
            break;
          }
          case "tet": {
            int p01 = midpoint(m, mid, c[0], c[1]);
            int p02 = midpoint(m, mid, c[0], c[2]);
            int p03 = midpoint(m, mid, c[0], c[3]);
            int p12 = midpoint(m, mid, c[1], c[2]);
            int p13 = midpoint(m, mid, c[1], c[3]);
            int p23 = midpoint(m, mid, c[2], c[3]);
            // the inner octahedron in four about its shortest diagonal, the other four corners in turn
            int[][] rings = {{p02, p13, p01, p12, p23, p03}, {p01, p23, p02, p12, p13, p03}, {p03, p12, p01, p13, p23, p02}};
            int[] r = rings[0];
            for (int[] ring : rings) {
              r = Arr.dist(m.pt(ring[0]), m.pt(ring[1])) < Arr.dist(m.pt(r[0]), m.pt(r[1])) ? ring : r;
            }
            int[][] kids = {{c[0], p01, p02, p03}, {p01, c[1], p12, p13}, {p02, p12, c[2], p23}, {p03, p13, p23, c[3]},
                {r[0], r[1], r[2], r[3]}, {r[0], r[1], r[3], r[4]}, {r[0], r[1], r[4], r[5]}, {r[0], r[1], r[5], r[2]}};
            for (int[] kid : kids) {
              b.add(positive(m, kid), d, u, dn, null);
            }
            break;
          }
          default: {
            // prisms and hexahedra: split through all edge, face and body midpoints
            for (int[] kid : splitBlock(m, mid, t, c)) {
              b.add(kid, d, u, dn, null);
            }
          }
        }
      }
      out.add(b.build());
    }
    m.types = out;
  }

  private static double[] column(double[][] a, int k) {
    double[] r = new double[a.length];
    for (int q = 0; q < a.length; q++) {
      r[q] = a[q][k];
    }
    return r;
  }

  private static double[] half(double[] par, int i, int j, int dim) {
    if (par == null) {
      return null;
    }
    double[] a = pick(par, dim, i);
    double[] m = avg(par, dim, 0, 1);
    return i == 0 ? cat(a, m) : cat(m, pick(par, dim, 1));
  }

  private static double[] pick(double[] par, int dim, int node) {
    if (par == null) {
      return null;
    }
    double[] r = new double[dim];
    System.arraycopy(par, node * dim, r, 0, dim);
    return r;
  }

  private static double[] avg(double[] par, int dim, int a, int b) {
    if (par == null) {
      return null;
    }
    double[] r = new double[dim];
    for (int q = 0; q < dim; q++) {
      r[q] = 0.5 * (par[a * dim + q] + par[b * dim + q]);
    }
    return r;
  }

  private static double[] cat(double[]... parts) {
    if (parts[0] == null) {
      return null;
    }
    int n = 0;
    for (double[] p : parts) {
      n += p.length;
    }
    double[] r = new double[n];
    int o = 0;
    for (double[] p : parts) {
      System.arraycopy(p, 0, r, o, p.length);
      o += p.length;
    }
    return r;
  }

  static int midpoint(MeshState m, HashMap<Long, Integer> mid, int a, int b) {
    long key = Mesher.key(a, b);
    Integer x = mid.get(key);
    if (x == null) {
      x = m.addPoint(Arr.mid(m.p.get(a), m.p.get(b)));
      mid.put(key, x);
    }
    return x;
  }

  private static int center(MeshState m, int[] c) {
    double[] x = new double[m.sdim];
    for (int v : c) {
      for (int q = 0; q < m.sdim; q++) {
        x[q] += m.p.get(v)[q] / c.length;
      }
    }
    return m.addPoint(x);
  }

  static int[] positive(MeshState m, int[] t) {
    if (Mesher.tetVolume(m.p, t) < 0) {
      return new int[] {t[0], t[2], t[1], t[3]};
    }
    return t;
  }

  /** The children of a prism or hexahedron cut at the midpoints (shared through mid). */
  private static List<int[]> splitBlock(MeshState m, HashMap<Long, Integer> mid, MeshState.Type t, int[] c) {
    ArrayList<int[]> r = new ArrayList<>();
    if (t.base.equals("hex")) {
      // tensor corners (i, j, k) -> c[i + 2j + 4k]; a 3x3x3 lattice of points
      int[][][] g = new int[3][3][3];
      for (int i = 0; i < 3; i++) {
        for (int j = 0; j < 3; j++) {
          for (int k = 0; k < 3; k++) {
            g[i][j][k] = lattice(m, mid, c, i, j, k);
          }
        }
      }
      for (int i = 0; i < 2; i++) {
        for (int j = 0; j < 2; j++) {
          for (int k = 0; k < 2; k++) {
            r.add(new int[] {g[i][j][k], g[i + 1][j][k], g[i][j + 1][k], g[i + 1][j + 1][k],
                g[i][j][k + 1], g[i + 1][j][k + 1], g[i][j + 1][k + 1], g[i + 1][j + 1][k + 1]});
          }
        }
      }
    } else {
      int[] bot = {c[0], c[1], c[2]};
      int[] top = {c[3], c[4], c[5]};
      int[] mv = new int[3];
      for (int q = 0; q < 3; q++) {
        mv[q] = midpoint(m, mid, bot[q], top[q]);
      }
      for (int[][] layer : new int[][][] {{bot, mv}, {mv, top}}) {
        int[] lo = layer[0];
        int[] hi = layer[1];
        int a = midpoint(m, mid, lo[0], lo[1]);
        int b = midpoint(m, mid, lo[1], lo[2]);
        int cc = midpoint(m, mid, lo[0], lo[2]);
        int a2 = midpoint(m, mid, hi[0], hi[1]);
        int b2 = midpoint(m, mid, hi[1], hi[2]);
        int c2 = midpoint(m, mid, hi[0], hi[2]);
        r.add(new int[] {lo[0], a, cc, hi[0], a2, c2});
        r.add(new int[] {a, lo[1], b, a2, hi[1], b2});
        r.add(new int[] {cc, b, lo[2], c2, b2, hi[2]});
        r.add(new int[] {a, b, cc, a2, b2, c2});
      }
    }
    return r;
  }

  private static int lattice(MeshState m, HashMap<Long, Integer> mid, int[] c, int i, int j, int k) {
    // corners at even lattice positions, midpoints of edges/faces/body by averaging corners
    ArrayList<Integer> cs = new ArrayList<>();
    for (int a = 0; a < 2; a++) {
      for (int b = 0; b < 2; b++) {
        for (int d = 0; d < 2; d++) {
          if ((i == 1 || a * 2 == i) && (j == 1 || b * 2 == j) && (k == 1 || d * 2 == k)) {
            cs.add(c[a + 2 * b + 4 * d]);
          }
        }
      }
    }
    if (cs.size() == 1) {
      return cs.get(0);
    }
    if (cs.size() == 2) {
      return midpoint(m, mid, cs.get(0), cs.get(1));
    }
    // face and body centres: keyed by the sorted corner list
    java.util.Collections.sort(cs);
    long key = -1;
    for (int x : cs) {
      key = key * 1000003L + x;
    }
    key = -Math.abs(key) - 1;
    Integer x = mid.get(key);
    if (x == null) {
      x = center(m, cs.stream().mapToInt(Integer::intValue).toArray());
      mid.put(key, x);
    }
    return x;
  }

  // ---- conversions --------------------------------------------------------------------------

  /**
   * Quadrilaterals, prisms and hexahedra (of the kinds asked for) to triangles and tetrahedra; with
   * subs (1-based subdomains; null: all) only those in and on the boundaries of these subdomains.
   */
  static void toSimplex(MeshState m, boolean quads, boolean prisms, boolean hexes, int[] subs) {
    ArrayList<MeshState.Type> out = new ArrayList<>();
    HashMap<String, MeshState.Builder> made = new HashMap<>();
    HashSet<Integer> sel = new HashSet<>();
    for (int x : subs == null ? new int[0] : subs) {
      sel.add(x);
    }
    for (MeshState.Type t : m.types) {
      boolean conv = (quads && t.base.equals("quad")) || (prisms && t.base.equals("prism"))
          || (hexes && t.base.equals("hex"));
      if (!conv) {
        out.add(t);
        continue;
      }
      String target = t.edim == 2 ? "tri" : "tet";
      MeshState.Builder b = made.computeIfAbsent(target, MeshState.Builder::new);
      b.withUd |= t.hasUd;
      for (int k = 0; k < t.ne(); k++) {
        int u = t.hasUd ? t.ud[0][k] : 0;
        int dn = t.hasUd ? t.ud[1][k] : 0;
        if (subs != null && !(t.edim == m.sdim ? sel.contains(t.dom[k] + 1) : sel.contains(u) || sel.contains(dn))) {
          MeshState.Builder rest = made.computeIfAbsent(t.name, MeshState.Builder::new);
          rest.withUd |= t.hasUd;
          rest.withParam |= t.hasParam;
          int[] nodes = new int[t.nNodes];
          for (int q = 0; q < nodes.length; q++) {
            nodes[q] = t.elem[q][k];
          }
          rest.add(nodes, t.dom[k], u, dn, t.hasParam ? column(t.param, k) : null);
          continue;
        }
        int[] c = new int[t.nVert];
        for (int q = 0; q < t.nVert; q++) {
          c[q] = t.elem[MeshState.cornerNode(t, q)][k];
        }
        if (t.edim == 2) {
          // diagonal from the smallest corner index, so neighbours agree
          if (Math.min(c[0], c[3]) <= Math.min(c[1], c[2])) {
            b.add(new int[] {c[0], c[1], c[3]}, t.dom[k], u, dn, null);
            b.add(new int[] {c[0], c[3], c[2]}, t.dom[k], u, dn, null);
          } else {
            b.add(new int[] {c[0], c[1], c[2]}, t.dom[k], u, dn, null);
            b.add(new int[] {c[1], c[3], c[2]}, t.dom[k], u, dn, null);
          }
        } else {
          ArrayList<int[]> tets = new ArrayList<>();
          if (t.base.equals("prism")) {
            Mesher.prismTets(m.p, tets, c);
          } else {
            for (int[] tt : MeshState.tets(t)) {
              int[] tet = {c[tt[0]], c[tt[1]], c[tt[2]], c[tt[3]]};
              if (Mesher.tetVolume(m.p, tet) != 0) {
                tets.add(positive(m, tet));
              }
            }
          }
          for (int[] tet : tets) {
            b.add(tet, t.dom[k], u, dn, null);
          }
        }
      }
    }
    m.types = out;
    for (MeshState.Builder b : made.values()) {
      m.add(b);
    }
    m.sortTypes();
  }

  /** Moves interior vertices to their neighbours' mean where no element turns over. */
  static void smooth(MeshState m, int passes) {
    int top = m.sdim;
    HashSet<Integer> fixed = new HashSet<>();
    for (MeshState.Type t : m.types) {
      if (t.edim < top) {
        for (int[] row : t.elem) {
          for (int v : row) {
            fixed.add(v);
          }
        }
      }
    }
    HashMap<Integer, HashSet<Integer>> nb = new HashMap<>();
    HashMap<Integer, ArrayList<int[]>> owner = new HashMap<>();
    for (MeshState.Type t : m.types) {
      if (t.edim != top || !t.simplex()) {
        continue;
      }
      for (int k = 0; k < t.ne(); k++) {
        int[] e = new int[t.nVert];
        for (int q = 0; q < t.nVert; q++) {
          e[q] = t.elem[q][k];
        }
        for (int v : e) {
          owner.computeIfAbsent(v, x -> new ArrayList<>()).add(e);
          for (int w : e) {
            if (w != v) {
              nb.computeIfAbsent(v, x -> new HashSet<>()).add(w);
            }
          }
        }
      }
    }
    for (int pass = 0; pass < passes; pass++) {
      for (int v : nb.keySet()) {
        if (fixed.contains(v)) {
          continue;
        }
        double[] old = m.p.get(v);
        double[] c = new double[old.length];
        for (int w : nb.get(v)) {
          for (int q = 0; q < c.length; q++) {
            c[q] += m.p.get(w)[q] / nb.get(v).size();
          }
        }
        double[] before = signs(m, owner.get(v));
        m.p.set(v, c);
        double[] after = signs(m, owner.get(v));
        for (int k = 0; k < before.length; k++) {
          if (before[k] * after[k] <= 0) {
            m.p.set(v, old);
            break;
          }
        }
      }
    }
  }

  private static double[] signs(MeshState m, List<int[]> els) {
    double[] r = new double[els.size()];
    for (int k = 0; k < r.length; k++) {
      int[] e = els.get(k);
      if (e.length == 3) {
        double[] a = m.pt(e[0]);
        double[] b = m.pt(e[1]);
        double[] c = m.pt(e[2]);
        r[k] = (b[0] - a[0]) * (c[1] - a[1]) - (b[1] - a[1]) * (c[0] - a[0]);
      } else {
        r[k] = Mesher.tetVolume(m.p, e);
      }
    }
    return r;
  }

  /** Removes the elements of the domains listed per dimension (0-based); they become unmeshed. */
  static void deleteDomains(MeshState m, boolean[][] drop) {
    ArrayList<MeshState.Type> out = new ArrayList<>();
    for (MeshState.Type t : m.types) {
      boolean[] dd = t.edim < drop.length ? drop[t.edim] : new boolean[0];
      MeshState.Builder b = new MeshState.Builder(t.name);
      b.withUd = t.hasUd;
      b.withParam = t.hasParam;
      for (int k = 0; k < t.ne(); k++) {
        if (t.dom[k] >= 0 && t.dom[k] < dd.length && dd[t.dom[k]]) {
          continue;
        }
        int[] e = new int[t.nNodes];
        for (int q = 0; q < t.nNodes; q++) {
          e[q] = t.elem[q][k];
        }
        b.add(e, t.dom[k], t.hasUd ? t.ud[0][k] : 0, t.hasUd ? t.ud[1][k] : 0, t.hasParam ? column(t.param, k) : null);
      }
      if (!b.elem.isEmpty()) {
        out.add(b.build());
      }
    }
    m.types = out;
    for (int d = 0; d < drop.length && d < m.meshed.length; d++) {
      for (int k = 0; k < drop[d].length && k < m.meshed[d].length; k++) {
        if (drop[d][k]) {
          m.meshed[d][k] = false;
        }
      }
    }
    compactPoints(m);
  }

  /** Drops the vertices no element uses and renumbers the rest. */
  static void compactPoints(MeshState m) {
    int[] map = new int[m.p.size()];
    java.util.Arrays.fill(map, -1);
    for (MeshState.Type t : m.types) {
      for (int[] row : t.elem) {
        for (int v : row) {
          map[v] = 0;
        }
      }
    }
    ArrayList<double[]> np = new ArrayList<>();
    for (int v = 0; v < map.length; v++) {
      if (map[v] == 0) {
        map[v] = np.size();
        np.add(m.p.get(v));
      }
    }
    for (MeshState.Type t : m.types) {
      for (int[] row : t.elem) {
        for (int k = 0; k < row.length; k++) {
          row[k] = map[row[k]];
        }
      }
    }
    m.p = np;
  }

  /** Renumbers the domains of each dimension to those elements use. */
  static void removeUnusedDom(MeshState m) {
    int[][] map = new int[m.nDom.length][];
    for (int d = 0; d < m.nDom.length; d++) {
      boolean[] used = new boolean[m.nDom[d]];
      for (MeshState.Type t : m.types) {
        if (t.edim == d) {
          for (int x : t.dom) {
            if (x >= 0 && x < used.length) {
              used[x] = true;
            }
          }
        }
      }
      map[d] = new int[used.length];
      int n = 0;
      for (int k = 0; k < used.length; k++) {
        map[d][k] = used[k] ? n++ : -1;
      }
      boolean[] meshed = new boolean[n];
      for (int k = 0; k < used.length; k++) {
        if (used[k]) {
          meshed[map[d][k]] = k < m.meshed[d].length && m.meshed[d][k];
        }
      }
      if (d == 0) {
        double[][] vc = new double[n][];
        for (int k = 0; k < used.length; k++) {
          if (used[k] && k < m.vtxCoord.length) {
            vc[map[d][k]] = m.vtxCoord[k];
          }
        }
        m.vtxCoord = vc;
      }
      m.nDom[d] = n;
      m.meshed[d] = meshed;
    }
    int top = m.sdim;
    for (MeshState.Type t : m.types) {
      for (int k = 0; k < t.ne(); k++) {
        t.dom[k] = t.dom[k] >= 0 && t.dom[k] < map[t.edim].length ? map[t.edim][t.dom[k]] : t.dom[k];
        if (t.hasUd) {
          for (int r = 0; r < 2; r++) {
            int s = t.ud[r][k];
            t.ud[r][k] = s > 0 && s <= map[top].length ? map[top][s - 1] + 1 : 0;
          }
        }
      }
    }
  }

  // ---- embedding, extrusion and revolution of 2D meshes ------------------------------------

  /** The 2D mesh lifted into the plane z = 0: triangles become boundary elements of the faces. */
  static MeshState embed(MeshState m2, GeomState g3) {
    MeshState m = new MeshState(3);
    m.setDomains(g3);
    for (double[] q : m2.p) {
      m.addPoint(new double[] {q[0], q[1], 0});
    }
    for (MeshState.Type t : m2.types) {
      MeshState.Type c = t.copy();
      if (t.edim == 2) {
        c.hasUd = true;
        c.ud = new int[2][t.ne()];
        c.hasParam = true;
        c.param = new double[t.nNodes * 2][t.ne()];
        for (int k = 0; k < t.ne(); k++) {
          for (int q = 0; q < t.nNodes; q++) {
            double[] x = m2.p.get(t.elem[q][k]);
            c.param[2 * q][k] = x[0];
            c.param[2 * q + 1][k] = x[1];
          }
        }
      } else if (t.edim == 1) {
        c.hasUd = false;
        c.ud = new int[2][0];
      }
      m.types.add(c);
    }
    m.markMeshed();
    return m;
  }

  /**
   * The 2D mesh of an extrusion's base (points in the frame's plane) swept through the levels:
   * prisms (hexahedra from quadrilaterals) in the layers, element domains from the tables that
   * built the geometry.
   */
  static MeshState extrude(MeshState base, GeomState g3, Shapes.Made made, double[] z, double[] s,
      int[] layers, double[][] frame) throws Throwable {
    MeshState m = new MeshState(3);
    m.setDomains(g3);
    int np = base.p.size();
    ArrayList<double[]> lz = new ArrayList<>();
    ArrayList<Integer> levelOf = new ArrayList<>();
    for (int l = 0; l + 1 < z.length; l++) {
      int n = layers[Math.min(l, layers.length - 1)];
      for (int k = 0; k < n; k++) {
        double f = (double) k / n;
        lz.add(new double[] {z[l] + f * (z[l + 1] - z[l]), s[l] + f * (s[l + 1] - s[l])});
        levelOf.add(k == 0 ? l : -1);
      }
    }
    lz.add(new double[] {z[z.length - 1], s[s.length - 1]});
    levelOf.add(z.length - 1);
    for (double[] q : lz) {
      if (q[1] == 0) {
        throw Natives.fail("Mesh_extrusion_to_a_point_not_supported");
      }
    }
    int nsl = lz.size();
    for (int j = 0; j < nsl; j++) {
      for (double[] q : base.p) {
        m.addPoint(toFrame(frame, new double[] {lz.get(j)[1] * q[0], lz.get(j)[1] * q[1], lz.get(j)[0]}));
      }
    }
    int layerOfSub = 0;
    MeshState.Builder vb = new MeshState.Builder("vtx");
    MeshState.Builder eb = new MeshState.Builder("edg");
    MeshState.Builder tb = new MeshState.Builder("tri");
    tb.withUd = true;
    MeshState.Builder qb = new MeshState.Builder("quad");
    qb.withUd = true;
    MeshState.Builder pb = new MeshState.Builder("prism");
    MeshState.Builder hb = new MeshState.Builder("hex");
    int nb = made.nb;
    // sublevel j lies in layer l
    int[] layerOfSl = new int[nsl];
    int l = -1;
    for (int j = 0; j < nsl; j++) {
      if (levelOf.get(j) >= 0 && j < nsl - 1) {
        l = levelOf.get(j);
      }
      layerOfSl[j] = Math.max(l, 0);
    }
    for (MeshState.Type t : base.types) {
      for (int k = 0; k < t.ne(); k++) {
        int d = t.dom[k];
        if (t.edim == 0) {
          for (int j = 0; j < nsl; j++) {
            int L = levelOf.get(j);
            if (L >= 0 && made.vid[L][d] >= 0) {
              vb.add(new int[] {j * np + t.elem[0][k]}, made.vid[L][d], 0, 0, null);
            }
            if (j + 1 < nsl && made.vert[layerOfSl[j]][d] >= 0) {
              eb.add(new int[] {j * np + t.elem[0][k], (j + 1) * np + t.elem[0][k]}, made.vert[layerOfSl[j]][d], 0, 0, null);
            }
          }
        } else if (t.edim == 1) {
          int a = t.elem[0][k];
          int b = t.elem[t.nNodes - 1][k];
          for (int j = 0; j < nsl; j++) {
            int L = levelOf.get(j);
            if (L >= 0) {
              eb.add(new int[] {j * np + a, j * np + b}, made.eid[L][d], 0, 0, null);
            }
            if (j + 1 < nsl) {
              int f = made.face[layerOfSl[j]][d];
              GeomState.Face face = g3.fac.get(f);
              qb.add(new int[] {j * np + a, j * np + b, (j + 1) * np + a, (j + 1) * np + b}, f, face.up, face.down, null);
            }
          }
        } else {
          int[] c = new int[t.nVert];
          for (int q = 0; q < t.nVert; q++) {
            c[q] = t.elem[MeshState.cornerNode(t, q)][k];
          }
          for (int j = 0; j < nsl; j++) {
            int L = levelOf.get(j);
            if (L >= 0 && made.cap[L][d] >= 0) {
              int f = made.cap[L][d];
              GeomState.Face face = g3.fac.get(f);
              int[] e = new int[c.length];
              for (int q = 0; q < c.length; q++) {
                e[q] = j * np + c[q];
              }
              (c.length == 3 ? tb : qb).add(e, f, face.up, face.down, null);
            }
            if (j + 1 < nsl) {
              int sub = layerOfSl[j] * nb + d;
              int[] e = new int[2 * c.length];
              for (int q = 0; q < c.length; q++) {
                e[q] = j * np + c[q];
                e[q + c.length] = (j + 1) * np + c[q];
              }
              if (c.length == 3) {
                pb.add(e, sub, 0, 0, null);
              } else {
                hb.add(e, sub, 0, 0, null);
              }
            }
          }
        }
      }
    }
    layerOfSub++;
    for (MeshState.Builder b : new MeshState.Builder[] {vb, eb, tb, qb, pb, hb}) {
      m.add(b);
    }
    m.markMeshed();
    return m;
  }

  static double[] toFrame(double[][] frame, double[] x) {
    double[] az = Arr.cross(frame[1], frame[2]);
    double[] r = new double[3];
    for (int q = 0; q < 3; q++) {
      r[q] = frame[0][q] + x[0] * frame[1][q] + x[1] * frame[2][q] + x[2] * az[q];
    }
    return r;
  }

  /**
   * The 2D mesh revolved: each piece of the revolution gets the same number of element layers;
   * elements touching the axis collapse into tetrahedra.
   */
  static MeshState revolve(MeshState base, GeomState g3, Shapes.Made made, double[] ap, double[] ad, double a0,
      double a1, int perPiece, double[][] frame) {
    MeshState m = new MeshState(3);
    m.setDomains(g3);
    double[] uu = Arr.unit(new double[] {ad[0], ad[1], 0});
    double[] w0 = {-uu[1], uu[0], 0};
    int k = made.pieces;
    boolean full = made.full;
    int nsl = k * perPiece + (full ? 0 : 1);
    double dth = (a1 - a0) / (k * perPiece);
    int np = base.p.size();
    double tol = 1e-9 * Math.max(1, extent(base));
    boolean[] onAxis = new boolean[np];
    double[][] sr = new double[np][];
    for (int v = 0; v < np; v++) {
      double[] q = base.p.get(v);
      double[] d = {q[0] - ap[0], q[1] - ap[1], 0};
      sr[v] = new double[] {Arr.dot(d, uu), Arr.dot(d, w0)};
      onAxis[v] = Math.abs(sr[v][1]) <= tol;
    }
    int[][] id = new int[nsl][np];
    for (int v = 0; v < np; v++) {
      for (int j = 0; j < nsl; j++) {
        if (onAxis[v] && j > 0) {
          id[j][v] = id[0][v];
          continue;
        }
        double th = a0 + j * dth;
        double[] x = new double[3];
        for (int q = 0; q < 3; q++) {
          x[q] = ap[0] * (q == 0 ? 1 : 0) + ap[1] * (q == 1 ? 1 : 0) + sr[v][0] * uu[q]
              + sr[v][1] * (Math.cos(th) * w0[q] + Math.sin(th) * (q == 2 ? 1 : 0));
        }
        id[j][v] = m.addPoint(toFrame(frame, x));
      }
    }
    java.util.function.IntUnaryOperator next = j -> (j + 1) % (full ? nsl : Integer.MAX_VALUE);
    MeshState.Builder vb = new MeshState.Builder("vtx");
    MeshState.Builder eb = new MeshState.Builder("edg");
    MeshState.Builder tb = new MeshState.Builder("tri");
    tb.withUd = true;
    MeshState.Builder qb = new MeshState.Builder("quad");
    qb.withUd = true;
    MeshState.Builder pb = new MeshState.Builder("prism");
    MeshState.Builder kb = new MeshState.Builder("tet");
    int layersTotal = k * perPiece;
    for (MeshState.Type t : base.types) {
      for (int e = 0; e < t.ne(); e++) {
        int d = t.dom[e];
        if (t.edim == 0) {
          int v = t.elem[0][e];
          for (int j = 0; j < nsl; j++) {
            if (j % perPiece == 0 && (j / perPiece) < made.vid.length && made.vid[j / perPiece][d] >= 0
                && (!onAxis[v] || j == 0)) {
              vb.add(new int[] {id[j][v]}, made.vid[j / perPiece][d], 0, 0, null);
            }
          }
          if (!onAxis[v]) {
            for (int j = 0; j < layersTotal; j++) {
              int arc = made.vert[j / perPiece][d];
              if (arc >= 0) {
                eb.add(new int[] {id[j][v], id[next.applyAsInt(j)][v]}, arc, 0, 0, null);
              }
            }
          }
        } else if (t.edim == 1) {
          int a = t.elem[0][e];
          int b = t.elem[t.nNodes - 1][e];
          for (int j = 0; j < nsl; j++) {
            if (j % perPiece == 0 && j / perPiece < made.eid.length && made.eid[j / perPiece][d] >= 0) {
              eb.add(new int[] {id[j][a], id[j][b]}, made.eid[j / perPiece][d], 0, 0, null);
            }
          }
          if (onAxis[a] && onAxis[b]) {
            continue;
          }
          for (int j = 0; j < layersTotal; j++) {
            int f = made.face[d][j / perPiece];
            if (f < 0) {
              continue;
            }
            GeomState.Face face = g3.fac.get(f);
            int jn = next.applyAsInt(j);
            if (onAxis[a] || onAxis[b]) {
              int ax = onAxis[a] ? a : b;
              int o = onAxis[a] ? b : a;
              tb.add(new int[] {id[0][ax], id[j][o], id[jn][o]}, f, face.up, face.down, null);
            } else {
              qb.add(new int[] {id[j][a], id[j][b], id[jn][a], id[jn][b]}, f, face.up, face.down, null);
            }
          }
        } else {
          int[] c = new int[t.nVert];
          for (int q = 0; q < t.nVert; q++) {
            c[q] = t.elem[MeshState.cornerNode(t, q)][e];
          }
          if (!full) {
            for (int j : new int[] {0, nsl - 1}) {
              int piece = j == 0 ? 0 : made.cap.length - 1;
              int f = made.cap[piece][d];
              if (f < 0) {
                continue;
              }
              GeomState.Face face = g3.fac.get(f);
              int[] el = new int[c.length];
              for (int q = 0; q < c.length; q++) {
                el[q] = id[j][c[q]];
              }
              (c.length == 3 ? tb : qb).add(el, f, face.up, face.down, null);
            }
          }
          for (int j = 0; j < layersTotal; j++) {
            int jn = next.applyAsInt(j);
            if (c.length == 3) {
              int[] pr = {id[j][c[0]], id[j][c[1]], id[j][c[2]], id[jn][c[0]], id[jn][c[1]], id[jn][c[2]]};
              boolean degenerate = onAxis[c[0]] || onAxis[c[1]] || onAxis[c[2]];
              if (degenerate) {
                ArrayList<int[]> tets = new ArrayList<>();
                Mesher.prismTets(m.p, tets, pr);
                for (int[] tet : tets) {
                  kb.add(tet, d, 0, 0, null);
                }
              } else {
                pb.add(pr, d, 0, 0, null);
              }
            } else {
              ArrayList<int[]> tets = new ArrayList<>();
              Mesher.prismTets(m.p, tets, new int[] {id[j][c[0]], id[j][c[1]], id[j][c[3]], id[jn][c[0]], id[jn][c[1]], id[jn][c[3]]});
              Mesher.prismTets(m.p, tets, new int[] {id[j][c[0]], id[j][c[3]], id[j][c[2]], id[jn][c[0]], id[jn][c[3]], id[jn][c[2]]});
              for (int[] tet : tets) {
                kb.add(tet, d, 0, 0, null);
              }
            }
          }
        }
      }
    }
    for (MeshState.Builder b : new MeshState.Builder[] {vb, eb, tb, qb, pb, kb}) {
      m.add(b);
    }
    m.markMeshed();
    return m;
  }

  static double extent(MeshState m) {
    double e = 0;
    for (int q = 0; q < Math.max(m.sdim, 0); q++) {
      double lo = Double.MAX_VALUE;
      double hi = -Double.MAX_VALUE;
      for (double[] x : m.p) {
        lo = Math.min(lo, x[q]);
        hi = Math.max(hi, x[q]);
      }
      e = Math.max(e, hi - lo);
    }
    return e > 0 ? e : 1;
  }

  // ---- mesh to geometry -------------------------------------------------------------------

  /** The geometry of a mesh: edges along its edge domains, faces on its boundary triangles. */
  static void toGeom(MeshState m, GeomState g) {
    g.clear();
    g.sdim = m.sdim;
    int[] vOf = new int[m.p.size()];
    java.util.Arrays.fill(vOf, -1);
    for (int v = 0; v < m.nDom[0]; v++) {
      double[] x = v < m.vtxCoord.length && m.vtxCoord[v] != null ? m.vtxCoord[v] : new double[m.sdim];
      g.addVtx(x.clone(), -1);
    }
    for (MeshState.Type t : m.types) {
      if (t.edim == 0) {
        for (int k = 0; k < t.ne(); k++) {
          vOf[t.elem[0][k]] = t.dom[k];
        }
      }
    }
    if (m.sdim >= 1 && m.nDom.length > 1) {
      for (int e = 0; e < m.nDom[1]; e++) {
        List<Integer> chain = chain(m, e);
        if (chain.size() < 2) {
          continue;
        }
        int v0 = vOf[chain.get(0)];
        int v1 = vOf[chain.get(chain.size() - 1)];
        if (v0 < 0) {
          v0 = g.addVtx(m.p.get(chain.get(0)).clone(), -1);
        }
        if (v1 < 0) {
          v1 = g.addVtx(m.p.get(chain.get(chain.size() - 1)).clone(), -1);
        }
        int[] ud = m.sdim == 2 ? m.upDownOf(e) : new int[] {0, 0};
        if (m.sdim == 1) {
          GeomState.Edge x = g.addEdge(v0, v1, -1, e + 1, 0);
          x.t0 = 0;
          x.t1 = 1;
          continue;
        }
        MfdState c = new MfdState("MfdMeshCurve");
        c.coord = new double[m.sdim][chain.size()];
        c.par1 = new double[chain.size()];
        double len = 0;
        for (int k = 0; k < chain.size(); k++) {
          double[] x = m.p.get(chain.get(k));
          if (k > 0) {
            len += Arr.dist(x, m.p.get(chain.get(k - 1)));
          }
          for (int q = 0; q < m.sdim; q++) {
            c.coord[q][k] = x[q];
          }
          c.par1[k] = len;
        }
        int mi = g.addMfd(c);
        GeomState.Edge x = g.addEdge(v0, v1, mi, ud[0], ud[1]);
        if (m.sdim == 3) {
          x.sub = -1;
        }
      }
    }
    if (m.sdim == 3) {
      for (int f = 0; f < m.nDom[2]; f++) {
        ArrayList<int[]> tris = new ArrayList<>();
        for (MeshState.Type t : m.types) {
          if (t.edim == 2 && t.base.equals("tri")) {
            for (int k = 0; k < t.ne(); k++) {
              if (t.dom[k] == f) {
                tris.add(new int[] {t.elem[0][k], t.elem[1][k], t.elem[2][k]});
              }
            }
          }
        }
        HashMap<Integer, Integer> local = new HashMap<>();
        ArrayList<Integer> ids = new ArrayList<>();
        for (int[] t : tris) {
          for (int v : t) {
            if (!local.containsKey(v)) {
              local.put(v, ids.size());
              ids.add(v);
            }
          }
        }
        double[][] coord = new double[3][ids.size()];
        double[][] par = new double[2][ids.size()];
        for (int k = 0; k < ids.size(); k++) {
          double[] x = m.p.get(ids.get(k));
          for (int q = 0; q < 3; q++) {
            coord[q][k] = x[q];
          }
          par[0][k] = x[0];
          par[1][k] = x[1];
        }
        int[][] tri = new int[3][tris.size()];
        for (int k = 0; k < tris.size(); k++) {
          for (int q = 0; q < 3; q++) {
            tri[q][k] = local.get(tris.get(k)[q]);
          }
        }
        int mi = g.addMfd(MfdState.meshSurface(coord, par, tri));
        HashSet<Integer> nodes = new HashSet<>(ids);
        Arr.Ints es = new Arr.Ints();
        for (int e = 0; e < m.nDom[1]; e++) {
          List<Integer> chain = chain(m, e);
          if (!chain.isEmpty() && nodes.containsAll(chain)) {
            es.add(e);
          }
        }
        int[] ud = m.upDownOf(f);
        g.addFace(mi, ud[0], ud[1], es.toArray());
      }
    }
    int max = 0;
    for (int d = 0; d <= m.sdim && d < m.nDom.length; d++) {
      if (d == m.sdim) {
        max = m.nDom[d];
      }
    }
    g.setNSub(max);
    GeomNatives.markIsolated(g);
    g.type = g.objectType();
    g.gscale = g.extent();
  }

  /** The vertices of edge domain e in order along it. */
  static List<Integer> chain(MeshState m, int e) {
    HashMap<Integer, Integer> next = new HashMap<>();
    HashMap<Integer, Integer> prevCount = new HashMap<>();
    for (MeshState.Type t : m.types) {
      if (t.edim != 1) {
        continue;
      }
      for (int k = 0; k < t.ne(); k++) {
        if (t.dom[k] == e) {
          int a = t.elem[0][k];
          int b = t.elem[t.nNodes - 1][k];
          next.put(a, b);
          prevCount.merge(b, 1, Integer::sum);
        }
      }
    }
    ArrayList<Integer> r = new ArrayList<>();
    if (next.isEmpty()) {
      return r;
    }
    int start = next.keySet().iterator().next();
    for (int a : next.keySet()) {
      if (!prevCount.containsKey(a)) {
        start = a;
        break;
      }
    }
    int cur = start;
    r.add(cur);
    HashSet<Integer> seen = new HashSet<>();
    seen.add(cur);
    while (next.containsKey(cur)) {
      cur = next.get(cur);
      r.add(cur);
      if (!seen.add(cur)) {
        break;
      }
    }
    return r;
  }
}
