// Stand-in for the program's native library: a geometry object as kept by the stand-in (vertices, edges, faces, subdomains, manifolds).
package com.mivalio.stubs.nat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A geometry of space dimension 0 to 3 as its create call handed it in. Vertices, edges (in 1D
 * the segments of the subdomains), faces (3D) and the subdomain count; each edge and face refers
 * to a manifold. Indices are 0-based here; subdomain numbers on edges and faces are 1-based with 0
 * for outside. In 2D an edge's up side is its left side, in 3D a face's up side is the side its
 * normal (d/du x d/dv) points to.
 */
final class GeomState implements Serializable {

  private static final long serialVersionUID = 1L;

  static final class Vtx implements Serializable {
    private static final long serialVersionUID = 1L;
    double[] x;
    /** -1 on an edge; else the subdomain of an isolated vertex (0 outside). */
    int sub = -1;
    /** Where the entity came from in an operation: input number and entity index there. */
    int oi = -1;
    int oe = -1;

    Vtx(double[] x, int sub) {
      this.x = x;
      this.sub = sub;
    }
  }

  static final class Edge implements Serializable {
    private static final long serialVersionUID = 1L;
    int v0;
    int v1;
    /** The curve manifold, or a face manifold reached through parc; -1 for a straight edge. */
    int mfd = -1;
    /** The parameter curve (index into par), or -1. */
    int parc = -1;
    double t0 = 0;
    double t1 = 1;
    /** 2D: left and right subdomain; 1D: the segment's subdomain in up. */
    int up;
    int down;
    /** 3D: the subdomain of an isolated edge (0 outside), -1 on a face. */
    int sub = -1;
    int oi = -1;
    int oe = -1;

    Edge copy() {
      Edge e = new Edge();
      e.v0 = v0;
      e.v1 = v1;
      e.mfd = mfd;
      e.parc = parc;
      e.t0 = t0;
      e.t1 = t1;
      e.up = up;
      e.down = down;
      e.sub = sub;
      e.oi = oi;
      e.oe = oe;
      return e;
    }
  }

  static final class Face implements Serializable {
    private static final long serialVersionUID = 1L;
    int mfd = -1;
    int up;
    int down;
    /** The edges bounding the face. */
    int[] edges = new int[0];
    int oi = -1;
    int oe = -1;

    Face copy() {
      Face f = new Face();
      f.mfd = mfd;
      f.up = up;
      f.down = down;
      f.edges = edges.clone();
      f.oi = oi;
      f.oe = oe;
      return f;
    }
  }

  int sdim;
  int type;
  boolean assembly;
  /** A CAD part (Cad3Part): its class name in files and proxies. */
  boolean cad;
  double gtol = 1e-10;
  double gscale = 1;
  int nSub;
  /** Per subdomain: where it came from in an operation {input, subdomain index}. */
  ArrayList<int[]> subOrig = new ArrayList<>();
  ArrayList<Vtx> vtx = new ArrayList<>();
  ArrayList<Edge> edg = new ArrayList<>();
  ArrayList<Face> fac = new ArrayList<>();
  ArrayList<MfdState> mfd = new ArrayList<>();
  ArrayList<MfdState> par = new ArrayList<>();
  /** 3D parameter data as handed in by createGeom3f/3a; null when the stand-in made the object. */
  int[][] vtxPre;
  double[][] vtxPar;
  int[][] vtxBase;
  int[][] edgPre;
  Assoc assoc;
  /** An assembly's parts. */
  ArrayList<GeomState> parts;

  GeomState(int sdim, int type) {
    this.sdim = sdim;
    this.type = type;
  }

  GeomState copy() {
    GeomState g = new GeomState(sdim, type);
    g.copyFrom(this);
    return g;
  }

  void copyFrom(GeomState s) {
    sdim = s.sdim;
    type = s.type;
    assembly = s.assembly;
    cad = s.cad;
    gtol = s.gtol;
    gscale = s.gscale;
    nSub = s.nSub;
    subOrig = new ArrayList<>();
    for (int[] o : s.subOrig) {
      subOrig.add(o.clone());
    }
    vtx = new ArrayList<>();
    for (Vtx v : s.vtx) {
      Vtx c = new Vtx(v.x.clone(), v.sub);
      c.oi = v.oi;
      c.oe = v.oe;
      vtx.add(c);
    }
    edg = new ArrayList<>();
    for (Edge e : s.edg) {
      edg.add(e.copy());
    }
    fac = new ArrayList<>();
    for (Face f : s.fac) {
      fac.add(f.copy());
    }
    mfd = new ArrayList<>();
    for (MfdState m : s.mfd) {
      mfd.add(m.copy());
    }
    par = new ArrayList<>();
    for (MfdState m : s.par) {
      par.add(m.copy());
    }
    vtxPre = Arr.copy(s.vtxPre);
    vtxPar = Arr.copy(s.vtxPar);
    vtxBase = Arr.copy(s.vtxBase);
    edgPre = Arr.copy(s.edgPre);
    assoc = s.assoc == null ? null : s.assoc.copy();
    parts = null;
    if (s.parts != null) {
      parts = new ArrayList<>();
      for (GeomState p : s.parts) {
        parts.add(p.copy());
      }
    }
  }

  /** Empties the object, keeping sdim, type, the assembly flag and the tolerances. */
  void clear() {
    nSub = 0;
    subOrig.clear();
    vtx.clear();
    edg.clear();
    fac.clear();
    mfd.clear();
    par.clear();
    vtxPre = null;
    vtxPar = null;
    vtxBase = null;
    edgPre = null;
    parts = null;
  }

  // ---- origins (for the associations an operation reports) -------------------------------

  int[] subOrigin(int s) {
    return s < subOrig.size() ? subOrig.get(s).clone() : new int[] {-1, -1};
  }

  /** Marks every entity as coming from input k. */
  void tag(int k) {
    for (int i = 0; i < vtx.size(); i++) {
      vtx.get(i).oi = k;
      vtx.get(i).oe = i;
    }
    for (int i = 0; i < edg.size(); i++) {
      edg.get(i).oi = k;
      edg.get(i).oe = i;
    }
    for (int i = 0; i < fac.size(); i++) {
      fac.get(i).oi = k;
      fac.get(i).oe = i;
    }
    subOrig = new ArrayList<>();
    for (int s = 0; s < nSub; s++) {
      subOrig.add(new int[] {k, s});
    }
  }

  /** Sets the subdomain count, keeping the origins of the subdomains that stay. */
  void setNSub(int n) {
    while (subOrig.size() > n) {
      subOrig.remove(subOrig.size() - 1);
    }
    while (subOrig.size() < n) {
      subOrig.add(new int[] {-1, -1});
    }
    nSub = n;
  }

  /**
   * The origins of this object's entities: per dimension d (0..3) the rows 2d (input) and 2d+1
   * (entity index in that input), -1 where there is none.
   */
  int[][] origins() {
    int[][] r = new int[8][];
    for (int d = 0; d < 4; d++) {
      int n = d <= sdim ? nDom(d) : 0;
      r[2 * d] = new int[n];
      r[2 * d + 1] = new int[n];
      for (int j = 0; j < n; j++) {
        int[] o;
        if (d == sdim) {
          o = subOrigin(j);
        } else if (d == 0) {
          o = new int[] {vtx.get(j).oi, vtx.get(j).oe};
        } else if (d == 1) {
          o = new int[] {edg.get(j).oi, edg.get(j).oe};
        } else {
          o = new int[] {fac.get(j).oi, fac.get(j).oe};
        }
        r[2 * d][j] = o[0];
        r[2 * d + 1][j] = o[1];
      }
    }
    return r;
  }

  // ---- counts ---------------------------------------------------------------------------

  int nDom(int d) {
    if (d == 0) {
      return vtx.size();
    }
    if (d == sdim) {
      return nSub;
    }
    if (d == 1) {
      return edg.size();
    }
    if (d == 2) {
      return fac.size();
    }
    return 0;
  }

  /** The highest dimension with domains, -1 when empty. */
  int objectType() {
    for (int d = sdim; d >= 0; d--) {
      if (nDom(d) > 0) {
        return d;
      }
    }
    return -1;
  }

  int addVtx(double[] x, int sub) {
    vtx.add(new Vtx(x, sub));
    return vtx.size() - 1;
  }

  int addMfd(MfdState m) {
    mfd.add(m);
    return mfd.size() - 1;
  }

  Edge addEdge(int v0, int v1, int mfdIndex, int up, int down) {
    Edge e = new Edge();
    e.v0 = v0;
    e.v1 = v1;
    e.mfd = mfdIndex;
    e.up = up;
    e.down = down;
    if (mfdIndex >= 0) {
      double[] dom = mfd.get(mfdIndex).domain();
      e.t0 = dom[0];
      e.t1 = dom[1];
    }
    edg.add(e);
    return e;
  }

  Face addFace(int mfdIndex, int up, int down, int... edges) {
    Face f = new Face();
    f.mfd = mfdIndex;
    f.up = up;
    f.down = down;
    f.edges = edges;
    fac.add(f);
    return f;
  }

  // ---- evaluation -----------------------------------------------------------------------

  /** The point of edge e at manifold parameter t (between t0 and t1). */
  double[] edgePoint(Edge e, double t) {
    MfdState m = e.mfd >= 0 && e.mfd < mfd.size() ? mfd.get(e.mfd) : null;
    if (m == null || !m.evaluable() || (m.isSurface() && e.parc < 0)) {
      double s = e.t1 == e.t0 ? 0 : (t - e.t0) / (e.t1 - e.t0);
      double[] a = vtx.get(e.v0).x;
      double[] b = vtx.get(e.v1).x;
      double[] r = new double[sdim];
      for (int k = 0; k < sdim; k++) {
        r[k] = (1 - s) * a[k] + s * b[k];
      }
      return r;
    }
    if (e.parc >= 0 && e.parc < par.size()) {
      double[] q = par.get(e.parc).at(t);
      return m.isSurface() ? m.at(q[0], q[1]) : m.at(q[0]);
    }
    return m.at(t);
  }

  /** n+1 points along edge e, uniform in its parameter. */
  double[][] edgePoints(int e, int n) {
    Edge ed = edg.get(e);
    double[][] r = new double[n + 1][];
    for (int i = 0; i <= n; i++) {
      r[i] = edgePoint(ed, ed.t0 + (ed.t1 - ed.t0) * i / n);
    }
    r[0] = vtx.get(ed.v0).x.clone();
    r[n] = vtx.get(ed.v1).x.clone();
    return r;
  }

  double edgeLength(int e) {
    double[][] p = edgePoints(e, 16);
    double s = 0;
    for (int i = 0; i < 16; i++) {
      s += Arr.dist(p[i], p[i + 1]);
    }
    return s;
  }

  /** Whether edge e is straight (within tolerance). */
  boolean straight(int e) {
    double[][] p = edgePoints(e, 4);
    double len = Arr.dist(p[0], p[4]);
    for (int i = 1; i < 4; i++) {
      double[] lin = new double[sdim];
      for (int k = 0; k < sdim; k++) {
        lin[k] = p[0][k] + (p[4][k] - p[0][k]) * i / 4.0;
      }
      if (Arr.dist(lin, p[i]) > 1e-9 * Math.max(1, len)) {
        return false;
      }
    }
    return true;
  }

  /** Derivatives 0..order of edge e at parameter t, by central differences. */
  double[][] edgeDerivs(int e, double t, int order) {
    Edge ed = edg.get(e);
    double scale = Math.max(Math.abs(ed.t1 - ed.t0), 1e-12);
    double h = 1e-3 * scale;
    double[][] r = new double[order + 1][];
    for (int k = 0; k <= order; k++) {
      double[] s = new double[sdim];
      // k-th central difference: sum_j (-1)^j C(k,j) f(t + (k/2 - j) h) / h^k
      for (int j = 0; j <= k; j++) {
        double c = binom(k, j) * ((j % 2 == 0) ? 1 : -1);
        double[] f = edgePoint(ed, t + (k / 2.0 - j) * h);
        for (int q = 0; q < sdim; q++) {
          s[q] += c * f[q];
        }
      }
      for (int q = 0; q < sdim; q++) {
        s[q] /= Math.pow(h, k);
      }
      r[k] = s;
    }
    return r;
  }

  static double binom(int n, int k) {
    double r = 1;
    for (int i = 1; i <= k; i++) {
      r = r * (n - k + i) / i;
    }
    return r;
  }

  /** The parameter of the point of edge e closest to x, and the distance: {t, dist}. */
  double[] edgeInvert(int e, double[] x) {
    Edge ed = edg.get(e);
    int n = 64;
    double best = Double.MAX_VALUE;
    double bt = ed.t0;
    for (int i = 0; i <= n; i++) {
      double t = ed.t0 + (ed.t1 - ed.t0) * i / n;
      double dd = Arr.dist(edgePoint(ed, t), x);
      if (dd < best) {
        best = dd;
        bt = t;
      }
    }
    double step = (ed.t1 - ed.t0) / n;
    for (int it = 0; it < 60; it++) {
      step /= 2;
      for (double t : new double[] {bt - step, bt + step}) {
        double tc = Math.max(Math.min(ed.t0, ed.t1), Math.min(Math.max(ed.t0, ed.t1), t));
        double dd = Arr.dist(edgePoint(ed, tc), x);
        if (dd < best) {
          best = dd;
          bt = tc;
        }
      }
    }
    return new double[] {bt, best};
  }

  /** min/max of coordinate dir over vertices and sampled edges and faces. */
  double[] bounds(int dir) {
    double lo = Double.POSITIVE_INFINITY;
    double hi = Double.NEGATIVE_INFINITY;
    for (Vtx v : vtx) {
      lo = Math.min(lo, v.x[dir]);
      hi = Math.max(hi, v.x[dir]);
    }
    for (int e = 0; e < edg.size(); e++) {
      if (sdim > 1) {
        for (double[] q : edgePoints(e, 16)) {
          lo = Math.min(lo, q[dir]);
          hi = Math.max(hi, q[dir]);
        }
      }
    }
    if (sdim == 3) {
      for (int f = 0; f < fac.size(); f++) {
        Surface s = Surface.of(this, f, 8);
        for (double[] q : s.pts) {
          lo = Math.min(lo, q[dir]);
          hi = Math.max(hi, q[dir]);
        }
      }
    }
    if (lo > hi) {
      return new double[] {0, 0};
    }
    return new double[] {lo, hi};
  }

  /**
   * The largest extent of the box around the vertices and the manifolds' control points (which
   * hold the curves and faces); 1 when that is empty or flat.
   */
  double extent() {
    double[] lo = new double[Math.max(sdim, 1)];
    double[] hi = new double[lo.length];
    java.util.Arrays.fill(lo, Double.POSITIVE_INFINITY);
    java.util.Arrays.fill(hi, Double.NEGATIVE_INFINITY);
    java.util.function.Consumer<double[]> take = q -> {
      for (int d = 0; d < sdim && d < q.length; d++) {
        lo[d] = Math.min(lo[d], q[d]);
        hi[d] = Math.max(hi[d], q[d]);
      }
    };
    for (Vtx v : vtx) {
      take.accept(v.x);
    }
    for (MfdState m : mfd) {
      if (m.xyzw != null && m.dim() == sdim) {
        for (double[] q : m.xyzw) {
          take.accept(q);
        }
      }
      if (m.p != null && m.dim() == sdim) {
        for (double[] q : m.p) {
          take.accept(q);
        }
      }
      if (m.p3 != null && sdim == 3) {
        for (double[][] row : m.p3) {
          for (double[] q : row) {
            take.accept(q);
          }
        }
      }
      double[][] cols = m.coord != null ? m.coord : m.type.equals("MfdPolChain") ? m.pol : null;
      if (cols != null && cols.length == sdim) {
        for (int k = 0; k < cols[0].length; k++) {
          double[] q = new double[sdim];
          for (int d = 0; d < sdim; d++) {
            q[d] = cols[d][k];
          }
          take.accept(q);
        }
      }
    }
    double m = 0;
    for (int d = 0; d < sdim; d++) {
      if (hi[d] >= lo[d]) {
        m = Math.max(m, hi[d] - lo[d]);
      }
    }
    return m > 0 ? m : 1;
  }

  // ---- transforms -----------------------------------------------------------------------

  /** x -> a x + b on every stored coordinate; a mirror (det < 0) swaps the sides. */
  void transform(double[][] a, double[] b) {
    for (Vtx v : vtx) {
      Arr.affineInto(a, b, v.x);
    }
    for (MfdState m : mfd) {
      m.transform(a, b);
    }
    if (Arr.det(a) < 0) {
      if (sdim == 2) {
        for (Edge e : edg) {
          int t = e.up;
          e.up = e.down;
          e.down = t;
        }
      } else if (sdim == 3) {
        for (Face f : fac) {
          int t = f.up;
          f.up = f.down;
          f.down = t;
        }
      }
    }
    if (parts != null) {
      for (GeomState p : parts) {
        p.transform(a, b);
      }
    }
  }

  static double[][] identity(int n) {
    double[][] a = new double[n][n];
    for (int i = 0; i < n; i++) {
      a[i][i] = 1;
    }
    return a;
  }

  /** Rotation by alpha about the unit axis n (Rodrigues). */
  static double[][] rotation3(double[] axis, double alpha) {
    double[] n = Arr.unit(axis);
    double c = Math.cos(alpha);
    double s = Math.sin(alpha);
    double t = 1 - c;
    return new double[][] {
        {c + n[0] * n[0] * t, n[0] * n[1] * t - n[2] * s, n[0] * n[2] * t + n[1] * s},
        {n[1] * n[0] * t + n[2] * s, c + n[1] * n[1] * t, n[1] * n[2] * t - n[0] * s},
        {n[2] * n[0] * t - n[1] * s, n[2] * n[1] * t + n[0] * s, c + n[2] * n[2] * t}};
  }

  /** b such that a x + b keeps the point c fixed. */
  static double[] fixing(double[][] a, double[] c) {
    double[] b = c.clone();
    double[] ac = c.clone();
    Arr.affineInto(a, new double[a.length], ac);
    for (int i = 0; i < b.length; i++) {
      b[i] -= ac[i];
    }
    return b;
  }

  // ---- combining ------------------------------------------------------------------------

  /**
   * Appends the entities of g, renumbering its subdomains after this object's. Returns the
   * offsets {vertex, edge, face, subdomain} at which g's entities start.
   */
  int[] append(GeomState g) {
    setNSub(nSub);
    int[] off = {vtx.size(), edg.size(), fac.size(), nSub};
    int mo = mfd.size();
    int po = par.size();
    for (Vtx v : g.vtx) {
      Vtx c = new Vtx(v.x.clone(), v.sub > 0 ? v.sub + off[3] : v.sub);
      c.oi = v.oi;
      c.oe = v.oe;
      vtx.add(c);
    }
    for (int s = 0; s < g.nSub; s++) {
      subOrig.add(g.subOrigin(s));
    }
    for (MfdState m : g.mfd) {
      mfd.add(m.copy());
    }
    for (MfdState m : g.par) {
      par.add(m.copy());
    }
    for (Edge e : g.edg) {
      Edge c = e.copy();
      c.v0 += off[0];
      c.v1 += off[0];
      c.mfd = c.mfd >= 0 ? c.mfd + mo : -1;
      c.parc = c.parc >= 0 ? c.parc + po : -1;
      c.up = c.up > 0 ? c.up + off[3] : c.up;
      c.down = c.down > 0 ? c.down + off[3] : c.down;
      c.sub = c.sub > 0 ? c.sub + off[3] : c.sub;
      edg.add(c);
    }
    for (Face f : g.fac) {
      Face c = f.copy();
      c.mfd = c.mfd >= 0 ? c.mfd + mo : -1;
      c.up = c.up > 0 ? c.up + off[3] : c.up;
      c.down = c.down > 0 ? c.down + off[3] : c.down;
      for (int k = 0; k < c.edges.length; k++) {
        c.edges[k] += off[1];
      }
      fac.add(c);
    }
    nSub += g.nSub;
    // parameter data is only kept for objects handed in whole
    vtxPre = null;
    vtxPar = null;
    vtxBase = null;
    edgPre = null;
    gtol = Math.max(gtol, g.gtol);
    return off;
  }

  // ---- selection ------------------------------------------------------------------------

  /**
   * Keeps only the entities flagged; lower-dimensional entities that a kept entity uses are
   * kept too. Subdomains not kept are cleared from the sides and the rest renumbered. Returns the
   * new index (or -1) per old entity, per dimension.
   */
  int[][] keep(boolean[] keepVtx, boolean[] keepEdg, boolean[] keepFac, boolean[] keepSub) {
    // closure: a kept face keeps its edges, a kept edge keeps its vertices
    for (int f = 0; f < fac.size(); f++) {
      if (keepFac[f]) {
        for (int e : fac.get(f).edges) {
          keepEdg[e] = true;
        }
      }
    }
    for (int e = 0; e < edg.size(); e++) {
      if (keepEdg[e]) {
        keepVtx[edg.get(e).v0] = true;
        keepVtx[edg.get(e).v1] = true;
      }
    }
    int[] subMap = renumber(keepSub);
    int[] vMap = renumber(keepVtx);
    int[] eMap = renumber(keepEdg);
    int[] fMap = renumber(keepFac);
    ArrayList<Vtx> nv = new ArrayList<>();
    for (int v = 0; v < vtx.size(); v++) {
      if (keepVtx[v]) {
        Vtx x = vtx.get(v);
        x.sub = x.sub > 0 ? subMap[x.sub - 1] + 1 : x.sub;
        nv.add(x);
      }
    }
    ArrayList<Edge> ne = new ArrayList<>();
    for (int e = 0; e < edg.size(); e++) {
      if (keepEdg[e]) {
        Edge x = edg.get(e);
        x.v0 = vMap[x.v0];
        x.v1 = vMap[x.v1];
        x.up = x.up > 0 ? subMap[x.up - 1] + 1 : 0;
        x.down = x.down > 0 ? subMap[x.down - 1] + 1 : 0;
        x.sub = x.sub > 0 ? subMap[x.sub - 1] + 1 : x.sub;
        ne.add(x);
      }
    }
    ArrayList<Face> nf = new ArrayList<>();
    for (int f = 0; f < fac.size(); f++) {
      if (keepFac[f]) {
        Face x = fac.get(f);
        x.up = x.up > 0 ? subMap[x.up - 1] + 1 : 0;
        x.down = x.down > 0 ? subMap[x.down - 1] + 1 : 0;
        Arr.Ints es = new Arr.Ints();
        for (int e : x.edges) {
          if (eMap[e] >= 0) {
            es.add(eMap[e]);
          }
        }
        x.edges = es.toArray();
        nf.add(x);
      }
    }
    int n = 0;
    ArrayList<int[]> so = new ArrayList<>();
    for (int k = 0; k < keepSub.length; k++) {
      if (keepSub[k]) {
        n++;
        so.add(subOrigin(k));
      }
    }
    subOrig = so;
    vtx = nv;
    edg = ne;
    fac = nf;
    nSub = n;
    if (sdim == 1) {
      // in 1D the segments are the subdomains
      ArrayList<Edge> segs = new ArrayList<>();
      for (Edge e : edg) {
        if (e.up > 0) {
          segs.add(e);
        }
      }
      edg = segs;
    }
    vtxPre = null;
    vtxPar = null;
    vtxBase = null;
    edgPre = null;
    dropUnusedMfds();
    return new int[][] {vMap, eMap, fMap, subMap};
  }

  private static int[] renumber(boolean[] keep) {
    int[] map = new int[keep.length];
    int n = 0;
    for (int i = 0; i < keep.length; i++) {
      map[i] = keep[i] ? n++ : -1;
    }
    return map;
  }

  void dropUnusedMfds() {
    boolean[] used = new boolean[mfd.size()];
    boolean[] usedPar = new boolean[par.size()];
    for (Edge e : edg) {
      if (e.mfd >= 0) {
        used[e.mfd] = true;
      }
      if (e.parc >= 0) {
        usedPar[e.parc] = true;
      }
    }
    for (Face f : fac) {
      if (f.mfd >= 0) {
        used[f.mfd] = true;
      }
    }
    int[] mMap = renumber(used);
    int[] pMap = renumber(usedPar);
    ArrayList<MfdState> nm = new ArrayList<>();
    for (int i = 0; i < mfd.size(); i++) {
      if (used[i]) {
        nm.add(mfd.get(i));
      }
    }
    ArrayList<MfdState> np = new ArrayList<>();
    for (int i = 0; i < par.size(); i++) {
      if (usedPar[i]) {
        np.add(par.get(i));
      }
    }
    for (Edge e : edg) {
      e.mfd = e.mfd >= 0 ? mMap[e.mfd] : -1;
      e.parc = e.parc >= 0 ? pMap[e.parc] : -1;
    }
    for (Face f : fac) {
      f.mfd = f.mfd >= 0 ? mMap[f.mfd] : -1;
    }
    mfd = nm;
    par = np;
  }

  /**
   * Of an assembly whose parts' vertices stay apart: per vertex its part, the vertices joined by
   * edges; null for other objects.
   */
  int[] vertexParts() {
    if (!assembly || parts == null) {
      return null;
    }
    int[] r = new int[vtx.size()];
    for (int v = 0; v < r.length; v++) {
      r[v] = v;
    }
    for (boolean changed = true; changed; ) {
      changed = false;
      for (Edge e : edg) {
        int p = Math.min(r[e.v0], r[e.v1]);
        changed |= r[e.v0] != p || r[e.v1] != p;
        r[e.v0] = p;
        r[e.v1] = p;
      }
    }
    return r;
  }

  /** Merges vertices closer than the tolerance (keeping the first); returns old -> new index. */
  int[] mergeVertices() {
    double tol = Math.max(gtol, 1e-10) * gscale * 10;
    int n = vtx.size();
    int[] map = new int[n];
    ArrayList<Vtx> nv = new ArrayList<>();
    for (int i = 0; i < n; i++) {
      map[i] = -1;
      for (int j = 0; j < nv.size(); j++) {
        if (Arr.dist(nv.get(j).x, vtx.get(i).x) <= tol) {
          map[i] = j;
          if (vtx.get(i).sub == -1) {
            nv.get(j).sub = -1;
          }
          break;
        }
      }
      if (map[i] < 0) {
        map[i] = nv.size();
        nv.add(vtx.get(i));
      }
    }
    for (Edge e : edg) {
      e.v0 = map[e.v0];
      e.v1 = map[e.v1];
    }
    vtx = nv;
    return map;
  }

  // ---- canonical order --------------------------------------------------------------------

  /** Orders vertices by coordinates (x, then y, then z) and edges and faces by their vertices. */
  void canonize() {
    int nv = vtx.size();
    Integer[] vo = new Integer[nv];
    for (int i = 0; i < nv; i++) {
      vo[i] = i;
    }
    Arrays.sort(vo, (a, b) -> compare(vtx.get(a).x, vtx.get(b).x));
    int[] vMap = new int[nv];
    ArrayList<Vtx> newVtx = new ArrayList<>();
    for (int i = 0; i < nv; i++) {
      vMap[vo[i]] = i;
      newVtx.add(vtx.get(vo[i]));
    }
    vtx = newVtx;
    for (Edge e : edg) {
      e.v0 = vMap[e.v0];
      e.v1 = vMap[e.v1];
    }
    int ne = edg.size();
    Integer[] eo = new Integer[ne];
    for (int i = 0; i < ne; i++) {
      eo[i] = i;
    }
    Arrays.sort(eo, (a, b) -> {
      Edge x = edg.get(a);
      Edge y = edg.get(b);
      int c = Integer.compare(Math.min(x.v0, x.v1), Math.min(y.v0, y.v1));
      if (c == 0) {
        c = Integer.compare(Math.max(x.v0, x.v1), Math.max(y.v0, y.v1));
      }
      if (c == 0 && sdim > 1) {
        c = compare(edgePoint(x, 0.5 * (x.t0 + x.t1)), edgePoint(y, 0.5 * (y.t0 + y.t1)));
      }
      return c;
    });
    int[] eMap = new int[ne];
    ArrayList<Edge> newEdg = new ArrayList<>();
    for (int i = 0; i < ne; i++) {
      eMap[eo[i]] = i;
      newEdg.add(edg.get(eo[i]));
    }
    edg = newEdg;
    for (Face f : fac) {
      for (int k = 0; k < f.edges.length; k++) {
        f.edges[k] = eMap[f.edges[k]];
      }
    }
    int nf = fac.size();
    Integer[] fo = new Integer[nf];
    double[][] key = new double[nf][];
    for (int i = 0; i < nf; i++) {
      fo[i] = i;
      key[i] = Surface.of(this, i, 2).centroid();
    }
    Arrays.sort(fo, (a, b) -> compare(key[a], key[b]));
    ArrayList<Face> newFac = new ArrayList<>();
    for (int i = 0; i < nf; i++) {
      newFac.add(fac.get(fo[i]));
    }
    fac = newFac;
    vtxPre = null;
    vtxPar = null;
    vtxBase = null;
    edgPre = null;
  }

  private static int compare(double[] a, double[] b) {
    for (int k = 0; k < a.length; k++) {
      double d = a[k] - b[k];
      if (Math.abs(d) > 1e-12 * (1 + Math.abs(a[k]) + Math.abs(b[k]))) {
        return d < 0 ? -1 : 1;
      }
    }
    return 0;
  }

  // ---- adjacency --------------------------------------------------------------------------

  /** The vertices of an entity of dimension d (d = sdim: a subdomain). */
  int[] vertsOf(int d, int i) {
    if (d == 0) {
      return new int[] {i};
    }
    Arr.Ints r = new Arr.Ints();
    for (int e : edgesOf(d, i)) {
      r.add(edg.get(e).v0);
      r.add(edg.get(e).v1);
    }
    if (d == sdim) {
      for (int v = 0; v < vtx.size(); v++) {
        if (vtx.get(v).sub == i + 1) {
          r.add(v);
        }
      }
    }
    return unique(r.toArray());
  }

  /** The edges (dimension 1) of an entity of dimension d >= 1. */
  int[] edgesOf(int d, int i) {
    if (d == 1) {
      return new int[] {i};
    }
    Arr.Ints r = new Arr.Ints();
    if (d == 2 && sdim == 3) {
      for (int e : fac.get(i).edges) {
        r.add(e);
      }
    } else if (d == sdim && sdim == 2) {
      for (int e = 0; e < edg.size(); e++) {
        Edge x = edg.get(e);
        if (x.up == i + 1 || x.down == i + 1) {
          r.add(e);
        }
      }
    } else if (d == 3) {
      for (int f : facesOfSub(i + 1)) {
        for (int e : fac.get(f).edges) {
          r.add(e);
        }
      }
      for (int e = 0; e < edg.size(); e++) {
        if (edg.get(e).sub == i + 1) {
          r.add(e);
        }
      }
    }
    return unique(r.toArray());
  }

  int[] facesOfSub(int sub) {
    Arr.Ints r = new Arr.Ints();
    for (int f = 0; f < fac.size(); f++) {
      if (fac.get(f).up == sub || fac.get(f).down == sub) {
        r.add(f);
      }
    }
    return r.toArray();
  }

  /** The entities of dimension dHi that have entity i of dimension dLo in their closure. */
  int[] upper(int dLo, int i, int dHi) {
    Arr.Ints r = new Arr.Ints();
    for (int j = 0; j < nDom(dHi); j++) {
      int[] low = dLo == 0 ? vertsOf(dHi, j) : dLo == 1 ? edgesOf(dHi, j) : facesOfSub(j + 1);
      if (dLo == 1 && dHi == 1) {
        low = new int[] {j};
      }
      for (int x : low) {
        if (x == i) {
          r.add(j);
          break;
        }
      }
    }
    return r.toArray();
  }

  static int[] unique(int[] a) {
    int[] s = a.clone();
    Arrays.sort(s);
    Arr.Ints r = new Arr.Ints();
    for (int i = 0; i < s.length; i++) {
      if (i == 0 || s[i] != s[i - 1]) {
        r.add(s[i]);
      }
    }
    return r.toArray();
  }

  /**
   * Closed loops of directed edges with subdomain sub on the left (2D). Each loop lists signed
   * edge references: e+1 forward, -(e+1) reversed.
   */
  List<int[]> loops2(int sub) {
    ArrayList<int[]> dir = new ArrayList<>();
    for (int e = 0; e < edg.size(); e++) {
      Edge x = edg.get(e);
      if (x.up == sub && x.down != sub) {
        dir.add(new int[] {e + 1, x.v0, x.v1});
      } else if (x.down == sub && x.up != sub) {
        dir.add(new int[] {-(e + 1), x.v1, x.v0});
      }
    }
    return chain(dir);
  }

  /**
   * Closed loops through the given edges, each used once in either direction: signed edge
   * references (e+1 forward, -(e+1) reversed).
   */
  List<int[]> loops(int[] edges) {
    ArrayList<int[]> loops = new ArrayList<>();
    Map<Integer, List<Integer>> at = new HashMap<>();
    for (int e : edges) {
      at.computeIfAbsent(edg.get(e).v0, q -> new ArrayList<>()).add(e);
      at.computeIfAbsent(edg.get(e).v1, q -> new ArrayList<>()).add(e);
    }
    HashMap<Integer, Boolean> used = new HashMap<>();
    for (int s : edges) {
      if (used.containsKey(s)) {
        continue;
      }
      Arr.Ints loop = new Arr.Ints();
      int start = edg.get(s).v0;
      int cur = s;
      int from = start;
      boolean closed = false;
      while (true) {
        used.put(cur, Boolean.TRUE);
        Edge x = edg.get(cur);
        boolean fwd = x.v0 == from;
        loop.add(fwd ? cur + 1 : -(cur + 1));
        int to = fwd ? x.v1 : x.v0;
        if (to == start) {
          closed = true;
          break;
        }
        int next = -1;
        for (int c : at.get(to)) {
          if (!used.containsKey(c)) {
            next = c;
            break;
          }
        }
        if (next < 0) {
          break;
        }
        from = to;
        cur = next;
      }
      if (closed) {
        loops.add(loop.toArray());
      }
    }
    return loops;
  }

  /** Chains directed pieces {ref, from, to} into closed loops; open chains are dropped. */
  static List<int[]> chain(List<int[]> dir) {
    ArrayList<int[]> loops = new ArrayList<>();
    boolean[] used = new boolean[dir.size()];
    Map<Integer, List<Integer>> from = new HashMap<>();
    for (int k = 0; k < dir.size(); k++) {
      from.computeIfAbsent(dir.get(k)[1], q -> new ArrayList<>()).add(k);
    }
    for (int k = 0; k < dir.size(); k++) {
      if (used[k]) {
        continue;
      }
      Arr.Ints loop = new Arr.Ints();
      int cur = k;
      int start = dir.get(k)[1];
      boolean closed = false;
      while (true) {
        used[cur] = true;
        loop.add(dir.get(cur)[0]);
        int to = dir.get(cur)[2];
        if (to == start) {
          closed = true;
          break;
        }
        int next = -1;
        for (int c : from.getOrDefault(to, new ArrayList<>())) {
          if (!used[c]) {
            next = c;
            break;
          }
        }
        if (next < 0) {
          break;
        }
        cur = next;
      }
      if (closed) {
        loops.add(loop.toArray());
      }
    }
    return loops;
  }
}
