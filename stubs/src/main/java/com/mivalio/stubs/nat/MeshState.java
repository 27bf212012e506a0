// Stand-in for the program's native library: a mesh as kept by the stand-in (vertices, element types, domains).
package com.mivalio.stubs.nat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Mesh vertices and, per element type, the elements ([node][element], 0-based vertices), their
 * parameters, geometric domains (0-based) and, for boundary types, up/down subdomains (1-based,
 * 0 outside). The domain counts per dimension and the geometric vertices' coordinates come from
 * the geometry meshed (or from the elements when read).
 */
final class MeshState implements Serializable {

  private static final long serialVersionUID = 1L;

  static final class Type implements Serializable {
    private static final long serialVersionUID = 1L;
    String name;
    String base;
    int edim;
    int nNodes;
    int nVert;
    int order;
    int[][] elem;
    double[][] param;
    int[] dom;
    int[][] ud;
    boolean hasParam;
    boolean hasUd;

    Type(String name) {
      this.name = name;
      int k = name.length();
      while (k > 0 && Character.isDigit(name.charAt(k - 1))) {
        k--;
      }
      base = name.substring(0, k);
      order = k < name.length() ? Integer.parseInt(name.substring(k)) : 1;
      int o = order;
      switch (base) {
        case "vtx":
          edim = 0;
          nVert = 1;
          nNodes = 1;
          break;
        case "edg":
          edim = 1;
          nVert = 2;
          nNodes = o + 1;
          break;
        case "tri":
          edim = 2;
          nVert = 3;
          nNodes = (o + 1) * (o + 2) / 2;
          break;
        case "quad":
          edim = 2;
          nVert = 4;
          nNodes = (o + 1) * (o + 1);
          break;
        case "tet":
          edim = 3;
          nVert = 4;
          nNodes = (o + 1) * (o + 2) * (o + 3) / 6;
          break;
        case "prism":
          edim = 3;
          nVert = 6;
          nNodes = (o + 1) * (o + 1) * (o + 2) / 2;
          break;
        case "hex":
          edim = 3;
          nVert = 8;
          nNodes = (o + 1) * (o + 1) * (o + 1);
          break;
        default:
          edim = 0;
          nVert = 1;
          nNodes = 1;
      }
      elem = new int[nNodes][0];
      param = new double[nNodes * edim][0];
      dom = new int[0];
      ud = new int[2][0];
    }

    int ne() {
      return dom.length;
    }

    Type copy() {
      Type t = new Type(name);
      t.elem = Arr.copy(elem);
      t.param = Arr.copy(param);
      t.dom = dom.clone();
      t.ud = Arr.copy(ud);
      t.hasParam = hasParam;
      t.hasUd = hasUd;
      return t;
    }

    boolean simplex() {
      return base.equals("vtx") || base.equals("edg") || base.equals("tri") || base.equals("tet");
    }

    boolean block() {
      return base.equals("quad") || base.equals("hex");
    }

    boolean prism() {
      return base.equals("prism");
    }
  }

  /** Elements of one type being collected. */
  static final class Builder {
    final String name;
    final ArrayList<int[]> elem = new ArrayList<>();
    final ArrayList<double[]> param = new ArrayList<>();
    final Arr.Ints dom = new Arr.Ints();
    final Arr.Ints up = new Arr.Ints();
    final Arr.Ints down = new Arr.Ints();
    boolean withUd;
    boolean withParam;

    Builder(String name) {
      this.name = name;
    }

    void add(int[] nodes, int d, int u, int dn, double[] par) {
      elem.add(nodes);
      dom.add(d);
      up.add(u);
      down.add(dn);
      param.add(par);
    }

    Type build() {
      Type t = new Type(name);
      int n = elem.size();
      t.elem = new int[t.nNodes][n];
      for (int k = 0; k < n; k++) {
        for (int q = 0; q < t.nNodes; q++) {
          t.elem[q][k] = elem.get(k)[q];
        }
      }
      t.dom = dom.toArray();
      t.hasUd = withUd;
      t.ud = withUd ? new int[][] {up.toArray(), down.toArray()} : new int[2][0];
      t.hasParam = withParam;
      int rows = t.nNodes * t.edim;
      t.param = new double[rows][withParam ? n : 0];
      if (withParam) {
        for (int k = 0; k < n; k++) {
          double[] p = param.get(k);
          for (int q = 0; q < rows && p != null && q < p.length; q++) {
            t.param[q][k] = p[q];
          }
        }
      }
      return t;
    }
  }

  int sdim;
  ArrayList<double[]> p = new ArrayList<>();
  ArrayList<Type> types = new ArrayList<>();
  int[] nDom = new int[0];
  double[][] vtxCoord = new double[0][];
  boolean[][] meshed = new boolean[0][];

  MeshState(int sdim) {
    this.sdim = sdim;
    nDom = new int[Math.max(0, sdim + 1)];
    meshed = new boolean[Math.max(0, sdim + 1)][0];
  }

  MeshState copy() {
    MeshState m = new MeshState(sdim);
    for (double[] q : p) {
      m.p.add(q.clone());
    }
    for (Type t : types) {
      m.types.add(t.copy());
    }
    m.nDom = nDom.clone();
    m.vtxCoord = Arr.copy(vtxCoord);
    m.meshed = new boolean[meshed.length][];
    for (int d = 0; d < meshed.length; d++) {
      m.meshed[d] = meshed[d].clone();
    }
    return m;
  }

  void copyFrom(MeshState s) {
    MeshState c = s.copy();
    sdim = c.sdim;
    p = c.p;
    types = c.types;
    nDom = c.nDom;
    vtxCoord = c.vtxCoord;
    meshed = c.meshed;
  }

  int addPoint(double[] x) {
    p.add(x);
    return p.size() - 1;
  }

  Type type(int i) {
    return types.get(i);
  }

  /** The domain counts from the geometry; all domains unmeshed. */
  void setDomains(GeomState g) {
    nDom = new int[sdim + 1];
    meshed = new boolean[sdim + 1][];
    for (int d = 0; d <= sdim; d++) {
      nDom[d] = g.nDom(d);
      meshed[d] = new boolean[nDom[d]];
    }
    vtxCoord = new double[g.vtx.size()][];
    for (int v = 0; v < vtxCoord.length; v++) {
      vtxCoord[v] = g.vtx.get(v).x.clone();
    }
  }

  /**
   * Domain counts from the elements (the largest domain index + 1 per element dimension), the
   * geometric vertices from the vertex elements, and every domain with elements meshed.
   */
  void domainsFromElements() {
    if (sdim < 0) {
      return;
    }
    int[] n = new int[sdim + 1];
    for (Type t : types) {
      if (t.edim <= sdim) {
        for (int d : t.dom) {
          n[t.edim] = Math.max(n[t.edim], d + 1);
        }
      }
    }
    // subdomains that boundary elements name on their sides count too
    for (Type t : types) {
      if (t.hasUd && sdim >= 1) {
        for (int[] row : t.ud) {
          for (int x : row) {
            n[sdim] = Math.max(n[sdim], x);
          }
        }
      }
    }
    nDom = n;
    meshed = new boolean[sdim + 1][];
    for (int d = 0; d <= sdim; d++) {
      meshed[d] = new boolean[n[d]];
    }
    vtxCoord = new double[n[0]][];
    for (int v = 0; v < n[0]; v++) {
      vtxCoord[v] = new double[sdim];
    }
    for (Type t : types) {
      if (t.edim <= sdim) {
        for (int k = 0; k < t.ne(); k++) {
          meshed[t.edim][t.dom[k]] = true;
          if (t.edim == 0) {
            vtxCoord[t.dom[k]] = p.get(t.elem[0][k]).clone();
          }
        }
      }
    }
  }

  /** Marks the domains that have elements as meshed. */
  void markMeshed() {
    for (Type t : types) {
      if (t.edim < meshed.length) {
        for (int d : t.dom) {
          if (d >= 0 && d < meshed[t.edim].length) {
            meshed[t.edim][d] = true;
          }
        }
      }
    }
  }

  /** Adds the elements of a builder (merged into an existing type of that name). */
  void add(Builder b) {
    if (b.elem.isEmpty()) {
      return;
    }
    Type nt = b.build();
    for (int i = 0; i < types.size(); i++) {
      Type t = types.get(i);
      if (t.name.equals(nt.name)) {
        types.set(i, merge(t, nt));
        return;
      }
    }
    types.add(nt);
  }

  static Type merge(Type a, Type b) {
    Type t = new Type(a.name);
    int n = a.ne() + b.ne();
    t.elem = new int[a.nNodes][n];
    for (int q = 0; q < a.nNodes; q++) {
      System.arraycopy(a.elem[q], 0, t.elem[q], 0, a.ne());
      System.arraycopy(b.elem[q], 0, t.elem[q], a.ne(), b.ne());
    }
    t.dom = new int[n];
    System.arraycopy(a.dom, 0, t.dom, 0, a.ne());
    System.arraycopy(b.dom, 0, t.dom, a.ne(), b.ne());
    t.hasUd = a.hasUd || b.hasUd;
    t.ud = new int[2][t.hasUd ? n : 0];
    if (t.hasUd) {
      for (int r = 0; r < 2; r++) {
        if (a.hasUd) {
          System.arraycopy(a.ud[r], 0, t.ud[r], 0, a.ne());
        }
        if (b.hasUd) {
          System.arraycopy(b.ud[r], 0, t.ud[r], a.ne(), b.ne());
        }
      }
    }
    t.hasParam = a.hasParam && b.hasParam;
    t.param = new double[a.param.length][t.hasParam ? n : 0];
    if (t.hasParam) {
      for (int r = 0; r < a.param.length; r++) {
        System.arraycopy(a.param[r], 0, t.param[r], 0, a.ne());
        System.arraycopy(b.param[r], 0, t.param[r], a.ne(), b.ne());
      }
    }
    return t;
  }

  /** Sorts the types by dimension, then name (vtx, edg, tri/quad, tet/prism/hex). */
  void sortTypes() {
    types.sort((a, b) -> a.edim != b.edim ? Integer.compare(a.edim, b.edim) : a.name.compareTo(b.name));
  }

  // ---- measures ---------------------------------------------------------------------------

  double[] pt(int i) {
    double[] q = p.get(i);
    double[] r = new double[3];
    System.arraycopy(q, 0, r, 0, Math.min(3, q.length));
    return r;
  }

  /** Length, area or volume of element k of type t (from its corners). */
  double measure(Type t, int k) {
    switch (t.base) {
      case "vtx":
        return 1;
      case "edg":
        return Arr.dist(pt(t.elem[0][k]), pt(t.elem[t.nNodes - 1][k]));
      case "tri":
        return triArea(corner(t, k, 0), corner(t, k, 1), corner(t, k, 2));
      case "quad":
        return triArea(corner(t, k, 0), corner(t, k, 1), corner(t, k, 3))
            + triArea(corner(t, k, 0), corner(t, k, 3), corner(t, k, 2));
      default:
        double v = 0;
        for (int[] tet : tets(t)) {
          v += Math.abs(tetVol(corner(t, k, tet[0]), corner(t, k, tet[1]), corner(t, k, tet[2]), corner(t, k, tet[3])));
        }
        return v;
    }
  }

  /** Quality in [0, 1]: 1 for equilateral simplices, 0 for degenerate ones. */
  double quality(Type t, int k) {
    switch (t.base) {
      case "vtx":
      case "edg":
        return 1;
      case "tri":
        return triQual(corner(t, k, 0), corner(t, k, 1), corner(t, k, 2));
      case "quad": {
        double q = 1;
        int[][] tris = {{0, 1, 3}, {0, 3, 2}, {0, 1, 2}, {1, 3, 2}};
        for (int[] tr : tris) {
          q = Math.min(q, triQual(corner(t, k, tr[0]), corner(t, k, tr[1]), corner(t, k, tr[2])));
        }
        return Math.min(1, q / triQual(new double[] {0, 0, 0}, new double[] {1, 0, 0}, new double[] {0, 1, 0}));
      }
      case "tet":
        return tetQual(corner(t, k, 0), corner(t, k, 1), corner(t, k, 2), corner(t, k, 3));
      default: {
        double q = 1;
        for (int[] tet : tets(t)) {
          q = Math.min(q, tetQual(corner(t, k, tet[0]), corner(t, k, tet[1]), corner(t, k, tet[2]), corner(t, k, tet[3])));
        }
        return q;
      }
    }
  }

  /** The corner c (vertex numbering of the linear element) of element k. */
  double[] corner(Type t, int k, int c) {
    return pt(t.elem[cornerNode(t, c)][k]);
  }

  /** The node index of corner c (the corners lead the node list for order 1). */
  static int cornerNode(Type t, int c) {
    if (t.order == 1) {
      return c;
    }
    int o = t.order;
    switch (t.base) {
      case "edg":
        return c == 0 ? 0 : o;
      case "tri":
        return c == 0 ? 0 : c == 1 ? o : t.nNodes - 1;
      case "quad":
        return c == 0 ? 0 : c == 1 ? o : c == 2 ? o * (o + 1) : t.nNodes - 1;
      default:
        return c;
    }
  }

  /** Tetrahedra (by corner numbers) of a prism or hexahedron. */
  static int[][] tets(Type t) {
    if (t.base.equals("prism")) {
      return new int[][] {{0, 1, 2, 3}, {1, 2, 3, 4}, {2, 3, 4, 5}};
    }
    if (t.base.equals("hex")) {
      return new int[][] {{0, 1, 3, 7}, {0, 1, 7, 5}, {0, 5, 7, 4}, {0, 3, 2, 7}, {0, 2, 6, 7}, {0, 6, 4, 7}};
    }
    return new int[][] {{0, 1, 2, 3}};
  }

  static double triArea(double[] a, double[] b, double[] c) {
    return 0.5 * Arr.norm(Arr.cross(Arr.sub(b, a), Arr.sub(c, a)));
  }

  static double tetVol(double[] a, double[] b, double[] c, double[] d) {
    return Arr.dot(Arr.sub(b, a), Arr.cross(Arr.sub(c, a), Arr.sub(d, a))) / 6;
  }

  static double triQual(double[] a, double[] b, double[] c) {
    double l = sq(Arr.dist(a, b)) + sq(Arr.dist(b, c)) + sq(Arr.dist(c, a));
    return l == 0 ? 0 : 4 * Math.sqrt(3) * triArea(a, b, c) / l;
  }

  static double tetQual(double[] a, double[] b, double[] c, double[] d) {
    double l = sq(Arr.dist(a, b)) + sq(Arr.dist(a, c)) + sq(Arr.dist(a, d)) + sq(Arr.dist(b, c))
        + sq(Arr.dist(b, d)) + sq(Arr.dist(c, d));
    return l == 0 ? 0 : 72 * Math.sqrt(3) * Math.abs(tetVol(a, b, c, d)) / Math.pow(l, 1.5);
  }

  private static double sq(double x) {
    return x * x;
  }

  // ---- domains and adjacency ---------------------------------------------------------------

  /** The mesh vertices used by the elements of domain d of dimension dim. */
  HashSet<Integer> nodesOf(int dim, int d) {
    HashSet<Integer> r = new HashSet<>();
    for (Type t : types) {
      if (t.edim != dim) {
        continue;
      }
      for (int k = 0; k < t.ne(); k++) {
        if (t.dom[k] == d) {
          for (int q = 0; q < t.nNodes; q++) {
            r.add(t.elem[q][k]);
          }
        }
      }
    }
    return r;
  }

  /** The mesh vertex of vertex domain v, or -1. */
  int vtxNode(int v) {
    for (Type t : types) {
      if (t.edim == 0) {
        for (int k = 0; k < t.ne(); k++) {
          if (t.dom[k] == v) {
            return t.elem[0][k];
          }
        }
      }
    }
    return -1;
  }

  /** The up/down subdomains of boundary b (dimension sdim-1), from its first element. */
  int[] upDownOf(int b) {
    for (Type t : types) {
      if (t.edim != sdim - 1 || !t.hasUd) {
        continue;
      }
      for (int k = 0; k < t.ne(); k++) {
        if (t.dom[k] == b) {
          return new int[] {t.ud[0][k], t.ud[1][k]};
        }
      }
    }
    return new int[] {0, 0};
  }

  /** Whether domain lo (dimension dl) bounds or touches domain hi (dimension dh > dl). */
  List<int[]> incidence(int dl, int dh) {
    ArrayList<int[]> r = new ArrayList<>();
    HashMap<Integer, HashSet<Integer>> hiNodes = new HashMap<>();
    for (int j = 0; j < nDom[dh]; j++) {
      hiNodes.put(j, nodesOf(dh, j));
    }
    if (dh == sdim && dl == sdim - 1 && sdim >= 1) {
      for (int b = 0; b < nDom[dl]; b++) {
        int[] ud = upDownOf(b);
        for (int s : ud) {
          if (s > 0) {
            r.add(new int[] {b, s - 1});
          }
        }
      }
      return r;
    }
    for (int i = 0; i < nDom[dl]; i++) {
      HashSet<Integer> lo = nodesOf(dl, i);
      if (lo.isEmpty()) {
        continue;
      }
      for (int j = 0; j < nDom[dh]; j++) {
        HashSet<Integer> hi = hiNodes.get(j);
        boolean all = !hi.isEmpty();
        for (int x : lo) {
          if (!hi.contains(x)) {
            all = false;
            break;
          }
        }
        if (all) {
          r.add(new int[] {i, j});
        }
      }
    }
    return r;
  }
}
