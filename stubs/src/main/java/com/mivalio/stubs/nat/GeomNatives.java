// Stand-in for the program's native library: the geometry kernel's natives (Geom, Geom0-3, GeomAssoc, the manifolds).
package com.mivalio.stubs.nat;

import static com.mivalio.stubs.nat.Natives.d;
import static com.mivalio.stubs.nat.Natives.geom;
import static com.mivalio.stubs.nat.Natives.i;
import static com.mivalio.stubs.nat.Natives.on;
import static com.mivalio.stubs.nat.Natives.peer;
import static com.mivalio.stubs.nat.Natives.setPeer;

import com.mivalio.util.Prop;
import com.mivalio.util.SparseExch;
import com.mivalio.util.VSparseExch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Geometry natives: creation from the arrays and primitives the Java side hands in, getters
 * from the stored object, transforms of the stored coordinates, and the operations on one or
 * more geometries made plainly from their inputs (2D set operations on the cut edges, 3D
 * unions without intersecting, types raised from closed loops and shells, entities kept or
 * dropped). Each operation reports, when asked,
 * where every entity of its result came from ("ptx", "ctx", "ftx", "stx", and the association
 * data of "geomassoc").
 */
final class GeomNatives {

  /** The out property with an operation's entity origins, read back by the association calls. */
  static final String ASSOC_MAP = "geomassocmap";

  private GeomNatives() {
  }

  /** The space dimension of a Geom object, from its class (Geom0 ... Geom3 or a subclass). */
  static int sdimOf(Object self) {
    for (Class<?> c = self.getClass(); c != null; c = c.getSuperclass()) {
      switch (c.getSimpleName()) {
        case "Geom0":
          return 0;
        case "Geom1":
          return 1;
        case "Geom2":
          return 2;
        case "Geom3":
          return 3;
        default:
          break;
      }
    }
    return 3;
  }

  static GeomState create(Object cp, int sdim, int type) {
    GeomState g = new GeomState(sdim, type);
    setPeer(cp, g);
    return g;
  }

  static GeomState[] geoms(Object cps) throws Throwable {
    Object[] a = (Object[]) cps;
    GeomState[] r = new GeomState[a == null ? 0 : a.length];
    for (int k = 0; k < r.length; k++) {
      r[k] = geom(a[k]);
    }
    return r;
  }

  // ---- reporting origins --------------------------------------------------------------------

  /** Writes the origins of the result's entities into out (one result of nIn inputs). */
  static void report(GeomState r, Object inCp, Object outCp, int nIn) {
    reportPieces(new GeomState[] {r}, inCp, outCp, nIn);
  }

  static void reportPieces(GeomState[] pieces, Object inCp, Object outCp, int nIn) {
    Prop in = Props.opt(inCp);
    Prop out = Props.opt(outCp);
    if (out == null) {
      return;
    }
    int[][] all = new int[8 * pieces.length][];
    for (int p = 0; p < pieces.length; p++) {
      int[][] o = pieces[p].origins();
      System.arraycopy(o, 0, all, 8 * p, 8);
    }
    Props.put(out, ASSOC_MAP, all);
    if (pieces.length == 1) {
      GeomState r = pieces[0];
      String[] keys = {"ptx", "ctx", "ftx", "stx"};
      int[] dims = {0, 1, 2, r.sdim};
      for (int k = 0; k < 4; k++) {
        if (!Props.wants(in, keys[k]) || dims[k] > r.sdim || (k == 2 && r.sdim < 3)) {
          continue;
        }
        int d = dims[k];
        int n = r.nDom(d);
        int[][] t = new int[Math.max(nIn, 1)][n];
        for (int j = 0; j < n; j++) {
          int inp = all[2 * d][j];
          if (inp >= 0 && inp < t.length) {
            t[inp][j] = all[2 * d + 1][j] + 1;
          }
        }
        Props.put(out, keys[k], t);
      }
      if (Props.wants(in, "ct")) {
        // per edge that came from an input: {edge, input} and the input's edge number
        Arr.Ints rows = new Arr.Ints();
        for (int j = 0; j < all[2].length; j++) {
          if (all[2][j] >= 0 && all[3][j] >= 0) {
            rows.add(j);
          }
        }
        int[][] idx = new int[2][rows.n];
        double[] val = new double[rows.n];
        for (int k = 0; k < rows.n; k++) {
          idx[0][k] = rows.get(k);
          idx[1][k] = all[2][rows.get(k)];
          val[k] = all[3][rows.get(k)] + 1;
        }
        Props.put(out, "ct", new SparseExch(r.edg.size(), idx, val));
      }
    }
  }

  /** The origin rows of piece p of an operation's out property (rows 0..7 when there is one). */
  static int[][] origins(Prop out, int p) {
    int[][] all = out == null ? null : out.getVector2Int(ASSOC_MAP);
    if (all == null) {
      return null;
    }
    int base = all.length >= 8 * (p + 1) ? 8 * p : 0;
    return Arrays.copyOfRange(all, base, base + 8);
  }

  // ---- transforms -----------------------------------------------------------------------------

  static void affine(Object h, double[][] a, double[] b, Object in, Object out) throws Throwable {
    GeomState g = geom(h);
    g.tag(0);
    g.transform(a, b);
    report(g, in, out, 1);
  }

  static double[][] rotation(int sdim, double alpha, double[] axis) {
    if (sdim == 2) {
      return new double[][] {{Math.cos(alpha), -Math.sin(alpha)}, {Math.sin(alpha), Math.cos(alpha)}};
    }
    if (sdim == 3) {
      double[] ax = axis;
      if (ax.length == 2) {
        double theta = Math.PI / 2 - ax[0];
        ax = new double[] {Math.cos(theta) * Math.cos(ax[1]), Math.cos(theta) * Math.sin(ax[1]), Math.sin(theta)};
      }
      return GeomState.rotation3(ax, alpha);
    }
    if (sdim == 1) {
      return new double[][] {{Math.cos(alpha) >= 0 ? 1 : -1}};
    }
    return new double[0][0];
  }

  // ---- registration -------------------------------------------------------------------------

  static void register() {
    registerGeom();
    registerGeom0and1();
    registerGeom2();
    registerGeom3();
    registerAssoc();
    MfdNatives.register();
  }

  private static void registerGeom() {
    on("Geom", "createGeom", (s, a) -> {
      create(a[0], sdimOf(s), -1);
      return null;
    });
    on("Geom", "duplicate", (s, a) -> {
      setPeer(a[1], geom(a[0]).copy());
      return null;
    });
    on("Geom", "convertToBSplines", (s, a) -> {
      GeomState g = geom(a[0]);
      for (int k = 0; k < g.mfd.size(); k++) {
        MfdState m = g.mfd.get(k);
        if (m.type.equals("MfdBezierCurve")) {
          g.mfd.set(k, MfdNatives.bezierToBSpline(m));
        } else if (m.type.equals("MfdBezierSurf")) {
          g.mfd.set(k, MfdNatives.bezierSurfToBSpline(m));
        }
      }
      return null;
    });
    on("Geom", "move", (s, a) -> {
      double[] r = (double[]) a[1];
      GeomState g = geom(a[0]);
      affine(a[0], GeomState.identity(g.sdim), r.clone(), a[2], a[3]);
      return null;
    });
    on("Geom", "scale", (s, a) -> {
      double[] f = (double[]) a[1];
      double[] r0 = (double[]) a[2];
      int n = f.length;
      double[][] m = new double[n][n];
      for (int k = 0; k < n; k++) {
        m[k][k] = f[k];
      }
      affine(a[0], m, GeomState.fixing(m, r0), a[3], a[4]);
      return null;
    });
    on("Geom", "mirror", (s, a) -> {
      double[] r0 = (double[]) a[1];
      double[] nrm = Arr.unit((double[]) a[2]);
      int n = nrm.length;
      double[][] m = GeomState.identity(n);
      for (int r = 0; r < n; r++) {
        for (int c = 0; c < n; c++) {
          m[r][c] -= 2 * nrm[r] * nrm[c];
        }
      }
      affine(a[0], m, GeomState.fixing(m, r0), a[3], a[4]);
      return null;
    });
    on("Geom", "rotate", (s, a) -> {
      GeomState g = geom(a[0]);
      double[] r0 = (double[]) a[2];
      double[][] m = rotation(g.sdim, d(a[1]), (double[]) a[3]);
      affine(a[0], m, GeomState.fixing(m, r0), a[4], a[5]);
      return null;
    });
    on("Geom", "transform", (s, a) -> {
      GeomState g = geom(a[0]);
      double[][] mat = (double[][]) a[1];
      int n = g.sdim;
      double[][] m = new double[n][n];
      double[] b = new double[n];
      for (int r = 0; r < n; r++) {
        for (int c = 0; c < n; c++) {
          m[r][c] = mat[r][c];
        }
        b[r] = mat[r].length > n ? mat[r][n] : 0;
      }
      affine(a[0], m, b, a[2], a[3]);
      return null;
    });
    on("Geom", "chamfer", (s, a) -> {
      corners(a[0], a[1], a[2], false);
      return null;
    });
    on("Geom", "fillet", (s, a) -> {
      corners(a[0], a[1], a[2], true);
      return null;
    });
    on("Geom", "coerce", (s, a) -> {
      if (a[1] instanceof Integer) {
        GeomState g = geom(a[0]);
        g.tag(0);
        Shapes.coerce(g, i(a[1]), new GeomState[] {g.copy()});
        report(g, a[2], a[3], 1);
      } else {
        GeomState g = union(a[0], a[1]);
        Shapes.coerce(g, g.type, geoms(a[1]));
        report(g, a[2], a[3], ((Object[]) a[1]).length);
      }
      return null;
    });
    on("Geom", "connect", (s, a) -> {
      GeomState g = union(a[0], a[1]);
      Shapes.coerce(g, g.sdim, geoms(a[1]));
      report(g, a[2], a[3], ((Object[]) a[1]).length);
      return null;
    });
    on("Geom", "group,merge", (s, a) -> {
      // with pair candidates the parts stay apart, vertices too, and their touching boundaries pair
      Prop in = Props.opt(a[2]);
      String[] cand = Props.has(in, "paircand") && !in.isString("paircand") ? Props.strs(in, "paircand") : null;
      GeomState g = union(a[0], a[1], cand == null);
      g.assembly = true;
      g.parts = new ArrayList<>();
      for (GeomState p : geoms(a[1])) {
        GeomState c = p.copy();
        c.parts = null;
        c.assembly = false;
        g.parts.add(c);
      }
      if (Props.wants(in, "pairs")) {
        Props.put(Props.opt(a[3]), "pairs", pairs(g, ((Object[]) a[1]).length, cand, Props.strs(in, "ns")));
      }
      report(g, a[2], a[3], ((Object[]) a[1]).length);
      return null;
    });
    on("Geom", "comp", (s, a) -> {
      // "edge" (2D) and "face" (3D) "all": the interior boundaries go; "edge" (3D) "all": the
      // edges between neighbouring faces in one plane go
      GeomState g = union(a[0], a[1]);
      Prop in = Props.opt(a[2]);
      repair(g, in);
      boolean allEdges = "all".equals(Props.str(in, "edge", null));
      if (g.sdim == 1) {
        setOp1(g, geoms(a[1]), Props.str(in, "sf", null), Props.strs(in, "ns"), !allEdges);
      } else if (g.sdim == 2) {
        Csg2.setOp(g, geoms(a[1]), Props.str(in, "sf", null), Props.strs(in, "ns"), false);
        if (allEdges) {
          interiorBoundaries(g);
        }
      } else if (g.sdim == 3 && !Csg3.setOp(g, geoms(a[1]), Props.str(in, "sf", null), Props.strs(in, "ns"),
            !"all".equals(Props.str(in, "face", null)), !allEdges)) {
        Csg3.embed(g);
      }
      report(g, a[2], a[3], ((Object[]) a[1]).length);
      return null;
    });
    on("Geom", "csg", (s, a) -> {
      csg(a[0], a[1], a[2], a[3]);
      return null;
    });
    on("Geom", "getParts", (s, a) -> {
      GeomState g = geom(a[0]);
      Object[] targets = (Object[]) a[1];
      Prop in = Props.opt(a[2]);
      int[] sel = null;
      if (Props.has(in, "part") && !in.isString("part")) {
        sel = Props.ints(in, "part");
      }
      List<GeomState> parts = parts(g);
      GeomState[] pieces = new GeomState[targets.length];
      for (int k = 0; k < targets.length; k++) {
        int idx = sel == null ? k : sel[k] - 1;
        if (idx < 0 || idx >= parts.size()) {
          throw Natives.fail("Part_number_out_of_range");
        }
        GeomState t = geom(targets[k]);
        GeomState c = parts.get(idx).copy();
        c.tag(0);
        c.assembly = false;
        c.type = t.type >= 0 ? t.type : c.type;
        c.cad = t.cad;
        t.copyFrom(c);
        t.type = c.type;
        pieces[k] = t;
      }
      reportPieces(pieces, a[2], a[3], 1);
      return null;
    });
    on("Geom", "del", (s, a) -> {
      del(a[0], a[1], a[2]);
      return null;
    });
    on("Geom", "canonize", (s, a) -> {
      geom(a[0]).canonize();
      return null;
    });
    on("Geom", "renameSub", (s, a) -> {
      GeomState g = geom(a[0]);
      int[] nw = (int[]) a[1];
      java.util.function.IntUnaryOperator r = x -> x > 0 && x <= nw.length ? nw[x - 1] : x;
      for (GeomState.Edge e : g.edg) {
        e.up = r.applyAsInt(e.up);
        e.down = r.applyAsInt(e.down);
        e.sub = r.applyAsInt(e.sub);
      }
      for (GeomState.Face f : g.fac) {
        f.up = r.applyAsInt(f.up);
        f.down = r.applyAsInt(f.down);
      }
      for (GeomState.Vtx v : g.vtx) {
        v.sub = r.applyAsInt(v.sub);
      }
      int max = 0;
      for (int x : nw) {
        max = Math.max(max, x);
      }
      ArrayList<int[]> so = new ArrayList<>();
      for (int k = 0; k < max; k++) {
        so.add(new int[] {-1, -1});
      }
      for (int k = 0; k < nw.length; k++) {
        if (nw[k] > 0) {
          so.set(nw[k] - 1, g.subOrigin(k));
        }
      }
      g.subOrig = so;
      g.setNSub(max);
      return null;
    });
    on("Geom", "split", (s, a) -> {
      split(a[0], a[1], a[2], a[3], false);
      return null;
    });
    on("Geom", "splitToPrim", (s, a) -> {
      split(a[0], a[1], a[2], a[3], true);
      return null;
    });
    on("Geom", "adj", (s, a) -> {
      adj(geom(a[0]), (int[][]) a[1], Props.of(a[2]));
      return null;
    });
    on("Geom", "getNDom", (s, a) -> geom(a[0]).nDom(i(a[1])));
    on("Geom", "getNPrimEnt", (s, a) -> primitives(geom(a[0])).size());
    on("Geom", "getType", (s, a) -> geom(a[0]).type);
    on("Geom", "isAssembly", (s, a) -> geom(a[0]).assembly);
    on("Geom", "setType", (s, a) -> {
      geom(a[0]).type = i(a[1]);
      return null;
    });
    on("Geom", "getGTol", (s, a) -> geom(a[0]).gtol);
    on("Geom", "getGScale", (s, a) -> geom(a[0]).gscale);
    on("Geom", "getNumVtx", (s, a) -> geom(a[0]).vtx.size());
    on("Geom", "getNumEdg", (s, a) -> geom(a[0]).edg.size());
    on("Geom", "getNumSub", (s, a) -> geom(a[0]).nSub);
    on("Geom", "getNumParts", (s, a) -> parts(geom(a[0])).size());
    on("Geom", "getVtxCoord", (s, a) -> {
      GeomState g = geom(a[0]);
      ArrayList<double[]> x = new ArrayList<>();
      for (GeomState.Vtx v : g.vtx) {
        x.add(v.x);
      }
      return Arr.columns(x, g.sdim);
    });
    on("Geom", "getVtxSub", (s, a) -> {
      GeomState g = geom(a[0]);
      int[] out = (int[]) a[1];
      for (int k = 0; k < out.length && k < g.vtx.size(); k++) {
        out[k] = g.vtx.get(k).sub;
      }
      return null;
    });
    on("Geom", "getEdgParam", (s, a) -> {
      GeomState g = geom(a[0]);
      double[][] r = new double[2][g.edg.size()];
      for (int e = 0; e < g.edg.size(); e++) {
        r[0][e] = g.edg.get(e).t0;
        r[1][e] = g.edg.get(e).t1;
      }
      return r;
    });
    on("Geom", "getEdgVtx", (s, a) -> {
      GeomState g = geom(a[0]);
      int[][] r = new int[2][g.edg.size()];
      for (int e = 0; e < g.edg.size(); e++) {
        r[0][e] = g.edg.get(e).v0;
        r[1][e] = g.edg.get(e).v1;
      }
      return r;
    });
    on("Geom", "getUpDown", (s, a) -> upDown(geom(a[0])));
    on("Geom", "cleanupWS", (s, a) -> {
      if (a[0] != null) {
        setPeer(a[0], null);
      }
      return null;
    });
    on("Geom", "checkValidity", (s, a) -> valid(geom(a[0])) ? 1 : 0);
    on("Geom", "createReconstructMap", (s, a) -> {
      Prop out = Props.of(a[0]);
      Prop del = Props.opt(a[1]);
      Prop coerce = Props.opt(a[2]);
      for (Prop p : new Prop[] {coerce, del}) {
        if (p != null) {
          for (String k : p.getPropNames()) {
            out.entries().put(k, p.entries().get(k));
          }
        }
      }
      return null;
    });
    on("Geom", "createNativeCurve", (s, a) -> {
      GeomState g = geom(a[0]);
      Shapes.curve(g, Natives.mfd(a[1]));
      return null;
    });
    on("Geom", "createNativeSurface", (s, a) -> {
      GeomState g = geom(a[0]);
      Shapes.surface(g, Natives.mfd(a[1]));
      return null;
    });
    on("Geom", "getVtxInt", (s, a) -> {
      GeomState g = geom(a[0]);
      int[][] r = new int[1][g.vtx.size()];
      for (int v = 0; v < g.vtx.size(); v++) {
        r[0][v] = g.vtx.get(v).sub;
      }
      return r;
    });
    on("Geom", "getVtxDbl", (s, a) -> {
      GeomState g = geom(a[0]);
      double[][] r = new double[g.sdim + 1][g.vtx.size()];
      for (int v = 0; v < g.vtx.size(); v++) {
        for (int c = 0; c < g.sdim; c++) {
          r[c][v] = g.vtx.get(v).x[c];
        }
        r[g.sdim][v] = Double.NaN;
      }
      return r;
    });
    on("Geom", "getEdgInt", (s, a) -> {
      GeomState g = geom(a[0]);
      int rows = g.sdim == 2 ? 5 : 3;
      int[][] r = new int[rows][g.edg.size()];
      for (int e = 0; e < g.edg.size(); e++) {
        GeomState.Edge x = g.edg.get(e);
        r[0][e] = x.v0 + 1;
        r[1][e] = x.v1 + 1;
        if (g.sdim == 2) {
          r[2][e] = x.up;
          r[3][e] = x.down;
          r[4][e] = x.mfd + 1;
        } else {
          r[2][e] = g.sdim == 1 ? x.up : x.sub;
        }
      }
      return r;
    });
    on("Geom", "getEdgDbl", (s, a) -> {
      GeomState g = geom(a[0]);
      double[][] r = new double[3][g.edg.size()];
      for (int e = 0; e < g.edg.size(); e++) {
        r[0][e] = g.edg.get(e).t0;
        r[1][e] = g.edg.get(e).t1;
        r[2][e] = Double.NaN;
      }
      return r;
    });
    on("Geom", "getMfdTypes", (s, a) -> {
      GeomState g = geom(a[0]);
      String[] r = new String[g.mfd.size()];
      for (int k = 0; k < r.length; k++) {
        r[k] = g.mfd.get(k).type;
      }
      return r;
    });
    on("Geom", "getMfd", (s, a) -> {
      GeomState g = geom(a[0]);
      Object[] t = (Object[]) a[1];
      for (int k = 0; k < t.length && k < g.mfd.size(); k++) {
        setPeer(t[k], g.mfd.get(k).copy());
      }
      return null;
    });
    on("Geom", "getMinCoord", (s, a) -> geom(a[0]).bounds(i(a[1]))[0]);
    on("Geom", "getMaxCoord", (s, a) -> geom(a[0]).bounds(i(a[1]))[1]);
    on("Geom", "getGeomAssoc", (s, a) -> {
      GeomState g = geom(a[0]);
      if (g.assoc == null) {
        return 0;
      }
      setPeer(a[1], g.assoc.copy());
      return 1;
    });
    on("Geom", "gotGeomAssoc", (s, a) -> geom(a[0]).assoc != null ? 1 : 0);
    on("Geom", "setGeomAssoc", (s, a) -> {
      Object p = peer(a[1]);
      geom(a[0]).assoc = p instanceof Assoc ? ((Assoc) p).copy() : null;
      return null;
    });
    on("Geom", "clearGeomAssoc", (s, a) -> {
      geom(a[0]).assoc = null;
      return null;
    });
    on("Geom", "checkAssocCompat", (s, a) -> {
      GeomState g = geom(a[0]);
      GeomState other = geom(a[1]);
      return g.assoc != null && Arrays.equals(g.assoc.refCounts, Assoc.counts(other));
    });
    on("Geom", "updateExtAssoc", (s, a) -> {
      GeomState[] gs = geoms(a[0]);
      GeomState[] os = geoms(a[1]);
      for (int k = 0; k < gs.length && k < os.length; k++) {
        if (os[k].assoc != null && Arrays.equals(Assoc.counts(gs[k]), Assoc.counts(os[k]))) {
          gs[k].assoc = os[k].assoc.copy();
        } else if (os[k].assoc != null) {
          gs[k].assoc = null;
        }
      }
      return null;
    });
    on("Geom", "getRenderingMesh", (s, a) -> {
      GeomState g = geom(a[0]);
      MeshState m = MeshBuilder.rendering(g, i(a[2]), i(a[3]) != 0);
      setPeer(a[1], m);
      return null;
    });
    on("Geom", "initProxy", (s, a) -> {
      setPeer(a[1], geom(a[0]).copy());
      return null;
    });
    on("Geom", "updateFromProxy", (s, a) -> {
      GeomState p = geom(a[1]).copy();
      setPeer(a[0], p);
      return null;
    });
  }

  // ---- 0D and 1D ------------------------------------------------------------------------

  private static void registerGeom0and1() {
    on("Geom0", "createGeom0,createGeom0f", (s, a) -> {
      GeomState g = create(a[0], 0, i(a[1]));
      int n = i(a[2]);
      for (int k = 0; k < n; k++) {
        g.addVtx(new double[0], k + 1);
      }
      g.setNSub(n);
      if (a.length > 3) {
        tolerances(g, d(a[3]), d(a[4]));
      }
      return null;
    });
    on("Geom1", "createGeom1", (s, a) -> {
      GeomState g = create(a[0], 1, i(a[1]));
      double[] x = (double[]) a[2];
      int[][] seg = (int[][]) a[3];
      for (double v : x) {
        g.addVtx(new double[] {v}, g.type == 0 ? 0 : -1);
      }
      int n = seg.length < 2 ? 0 : seg[0].length;
      for (int k = 0; k < n; k++) {
        GeomState.Edge e = g.addEdge(seg[0][k], seg[1][k], -1, g.type == 0 ? 0 : k + 1, 0);
        e.t0 = 0;
        e.t1 = 1;
      }
      if (g.type == 0) {
        g.edg.clear();
      }
      g.setNSub(g.edg.size());
      markIsolated(g);
      return null;
    });
    on("Geom1", "createGeom1s", (s, a) -> {
      GeomState g = create(a[0], 1, i(a[1]));
      solid1(g, (double[]) a[2]);
      return null;
    });
    on("Geom1", "createGeom1g", (s, a) -> {
      GeomState g = create(a[0], 1, 1);
      String str = (String) a[1];
      ArrayList<Double> nums = new ArrayList<>();
      for (String t : str.split("[^0-9eE+\\-.]+")) {
        if (!t.isEmpty()) {
          try {
            nums.add(Double.parseDouble(t));
          } catch (NumberFormatException e) {
            throw Natives.fail("Invalid_geometry_string");
          }
        }
      }
      double[] x = new double[nums.size()];
      for (int k = 0; k < x.length; k++) {
        x[k] = nums.get(k);
      }
      solid1(g, x);
      return null;
    });
    on("Geom1", "createGeom1f", (s, a) -> {
      GeomState g = create(a[0], 1, i(a[1]));
      double[] x = (double[]) a[2];
      int[][] ud = (int[][]) a[3];
      Integer[] order = new Integer[x.length];
      for (int k = 0; k < x.length; k++) {
        order[k] = k;
        g.addVtx(new double[] {x[k]}, -1);
      }
      Arrays.sort(order, (p, q) -> Double.compare(x[p], x[q]));
      int max = 0;
      for (int k = 0; k + 1 < order.length; k++) {
        int p = order[k];
        int q = order[k + 1];
        int sub = ud.length > 1 ? ud[0][p] : 0;
        if (sub > 0 && ud[1][q] == sub) {
          GeomState.Edge e = g.addEdge(p, q, -1, sub, 0);
          e.t0 = 0;
          e.t1 = 1;
          max = Math.max(max, sub);
        }
      }
      g.setNSub(max);
      markIsolated(g);
      tolerances(g, d(a[4]), d(a[5]));
      return null;
    });
    on("Geom1", "createAssembly1", (s, a) -> {
      GeomState g = create(a[0], 1, i(a[1]));
      g.assembly = true;
      return null;
    });
    on("Geom1", "embed", (s, a) -> {
      GeomState g1 = geom(a[0]);
      GeomState g2 = geom(a[1]);
      g2.clear();
      g2.sdim = 2;
      for (GeomState.Vtx v : g1.vtx) {
        GeomState.Vtx n = new GeomState.Vtx(new double[] {v.x[0], 0}, v.sub >= 0 ? 0 : -1);
        g2.vtx.add(n);
      }
      for (GeomState.Edge e : g1.edg) {
        Shapes.line(g2, e.v0, e.v1);
      }
      g2.gtol = g1.gtol;
      g2.gscale = g1.gscale;
      return null;
    });
  }

  private static void solid1(GeomState g, double[] x) {
    double[] sx = x.clone();
    Arrays.sort(sx);
    for (double v : sx) {
      g.addVtx(new double[] {v}, g.type == 0 ? 0 : -1);
    }
    if (g.type != 0) {
      for (int k = 0; k + 1 < sx.length; k++) {
        GeomState.Edge e = g.addEdge(k, k + 1, -1, k + 1, 0);
        e.t0 = 0;
        e.t1 = 1;
      }
    }
    g.setNSub(g.edg.size());
    markIsolated(g);
  }

  /**
   * g (the union of the inputs in) becomes the set the formula sf gives over the inputs named ns
   * (none: the union of all), cut at every vertex on a segment. borders: every piece kept is a
   * subdomain; otherwise neighbouring pieces join. Isolated vertices stay.
   */
  static void setOp1(GeomState g, GeomState[] in, String sf, String[] ns, boolean borders) throws Throwable {
    ArrayList<GeomState.Vtx> cuts = new ArrayList<>();
    ArrayList<GeomState.Vtx> isolated = new ArrayList<>();
    for (GeomState.Vtx v : g.vtx) {
      (v.sub < 0 ? cuts : isolated).add(v);
    }
    cuts.sort((p, q) -> Double.compare(p.x[0], q.x[0]));
    GeomState r = new GeomState(1, g.type);
    r.gtol = g.gtol;
    r.gscale = g.gscale;
    boolean joined = false;
    for (int i = 0; i + 1 < cuts.size(); i++) {
      double m = 0.5 * (cuts.get(i).x[0] + cuts.get(i + 1).x[0]);
      int[] mem = new int[in.length];
      int[] o = {-1, -1};
      for (int k = 0; k < in.length; k++) {
        for (int e = 0; e < in[k].edg.size(); e++) {
          GeomState.Edge x = in[k].edg.get(e);
          double a = in[k].vtx.get(x.v0).x[0];
          double b = in[k].vtx.get(x.v1).x[0];
          if (x.up > 0 && Math.min(a, b) < m && m < Math.max(a, b)) {
            mem[k] = x.up;
            o = o[0] < 0 ? new int[] {k, e} : o;
          }
        }
      }
      boolean kept = Csg2.eval(sf, ns, mem, -1);
      if (kept && joined && !borders) {
        r.vtx.set(r.vtx.size() - 1, copyVtx(cuts.get(i + 1)));
      } else if (kept) {
        if (!joined) {
          r.vtx.add(copyVtx(cuts.get(i)));
        }
        r.vtx.add(copyVtx(cuts.get(i + 1)));
        GeomState.Edge e = r.addEdge(r.vtx.size() - 2, r.vtx.size() - 1, -1, r.edg.size() + 1, 0);
        e.oi = o[0];
        e.oe = o[1];
        r.subOrig.add(new int[] {o[0], o[0] < 0 ? -1 : mem[o[0]] - 1});
      }
      joined = kept;
    }
    r.nSub = r.edg.size();
    for (GeomState.Vtx v : isolated) {
      GeomState.Vtx c = copyVtx(v);
      c.sub = 0;
      for (GeomState.Edge e : r.edg) {
        if (r.vtx.get(e.v0).x[0] < v.x[0] && v.x[0] < r.vtx.get(e.v1).x[0]) {
          c.sub = e.up;
        }
      }
      r.vtx.add(c);
    }
    r.canonize();
    r.assembly = g.assembly;
    r.cad = g.cad;
    g.copyFrom(r);
  }

  private static GeomState.Vtx copyVtx(GeomState.Vtx v) {
    GeomState.Vtx c = new GeomState.Vtx(v.x.clone(), v.sub);
    c.oi = v.oi;
    c.oe = v.oe;
    return c;
  }

  /** Vertices on no edge are isolated (subdomain 0). */
  static void markIsolated(GeomState g) {
    boolean[] used = new boolean[g.vtx.size()];
    for (GeomState.Edge e : g.edg) {
      used[e.v0] = true;
      used[e.v1] = true;
    }
    for (int v = 0; v < used.length; v++) {
      if (!used[v] && g.vtx.get(v).sub < 0) {
        g.vtx.get(v).sub = 0;
      } else if (used[v]) {
        g.vtx.get(v).sub = -1;
      }
    }
  }

  static void tolerances(GeomState g, double gtol, double gscale) {
    if (gtol > 0) {
      g.gtol = gtol;
    }
    if (gscale > 0) {
      g.gscale = gscale;
    } else {
      g.gscale = g.extent();
    }
  }

  // ---- 2D ---------------------------------------------------------------------------------

  private static void registerGeom2() {
    on("Geom2", "createGeom2", (s, a) -> {
      create(a[0], 2, i(a[1]));
      return null;
    });
    on("Geom2", "createAssembly2", (s, a) -> {
      create(a[0], 2, i(a[1])).assembly = true;
      return null;
    });
    on("Geom2", "createGeom2s", (s, a) -> {
      GeomState g = create(a[0], 2, i(a[1]));
      GeomState r = Formats.readDxf((String) a[2]);
      GeomState all = new GeomState(2, i(a[1]));
      for (GeomState p : r.parts) {
        all.append(p);
      }
      g.copyFrom(all);
      g.type = i(a[1]);
      tolerances(g, d(a[3]), 0);
      return null;
    });
    on("Geom2", "createGeom2m", (s, a) -> {
      GeomState g = create(a[0], 2, i(a[1]));
      double[][] vtx = (double[][]) a[2];
      int[][][] vs = {(int[][]) a[3], (int[][]) a[4], (int[][]) a[5], (int[][]) a[6]};
      double[][][] ps = {(double[][]) a[7], (double[][]) a[8], (double[][]) a[9], (double[][]) a[10]};
      int[][][] ms = {(int[][]) a[11], (int[][]) a[12], (int[][]) a[13], (int[][]) a[14]};
      fromMeshArrays(g, vtx, vs, ps, ms);
      return null;
    });
    on("Geom2", "createGeom2a", (s, a) -> {
      GeomState g = create(a[0], 2, i(a[1]));
      double[][] vtx = (double[][]) a[2];
      int[][] vi = (int[][]) a[3];
      double[][] ed = (double[][]) a[4];
      int[][] ei = (int[][]) a[5];
      addMfds(g, a[6]);
      int nv = vtx[0].length;
      for (int v = 0; v < nv; v++) {
        g.addVtx(new double[] {vtx[0][v], vtx[1][v]}, vi.length > 0 ? vi[0][v] : -1);
      }
      for (int e = 0; e < ei[0].length; e++) {
        GeomState.Edge x = new GeomState.Edge();
        x.v0 = ei[0][e] - 1;
        x.v1 = ei[1][e] - 1;
        x.up = ei[2][e];
        x.down = ei[3][e];
        x.mfd = ei[4][e] - 1;
        x.t0 = ed[0][e];
        x.t1 = ed[1][e];
        g.edg.add(x);
      }
      finishSubs(g);
      tolerances(g, 0, 0);
      return null;
    });
    on("Geom2", "createGeom2f", (s, a) -> {
      GeomState g = create(a[0], 2, i(a[1]));
      double[][] vtx = (double[][]) a[2];
      int[] vtxc = (int[]) a[3];
      int[][] evtx = (int[][]) a[4];
      double[][] par = (double[][]) a[5];
      int[] euv = (int[]) a[6];
      int[][] updn = (int[][]) a[7];
      addMfds(g, a[8]);
      for (int v = 0; v < vtx[0].length; v++) {
        g.addVtx(new double[] {vtx[0][v], vtx[1][v]}, vtxc == null || v >= vtxc.length ? -1 : vtxc[v]);
      }
      for (int e = 0; e < evtx[0].length; e++) {
        GeomState.Edge x = new GeomState.Edge();
        x.v0 = evtx[0][e];
        x.v1 = evtx[1][e];
        x.t0 = par[0][e];
        x.t1 = par[1][e];
        x.mfd = euv == null ? -1 : euv[e];
        x.up = updn[0][e];
        x.down = updn[1][e];
        g.edg.add(x);
      }
      finishSubs(g);
      tolerances(g, d(a[9]), d(a[10]));
      return null;
    });
    on("Geom2", "createNativeRect", (s, a) -> {
      GeomState g = create(a[0], 2, i(a[1]));
      Shapes.rect(g, i(a[1]), (String) a[2], d(a[3]), d(a[4]), d(a[5]), d(a[6]));
      tolerances(g, 0, 0);
      return null;
    });
    on("Geom2", "createNativeEllip", (s, a) -> {
      GeomState g = create(a[0], 2, i(a[1]));
      Shapes.ellipse(g, i(a[1]), (String) a[2], d(a[3]), d(a[4]), d(a[5]), d(a[6]));
      tolerances(g, 0, 0);
      return null;
    });
    on("Geom2", "defastget", (s, a) -> {
      GeomState g = geom(a[0]);
      Prop p = Props.of(a[1]);
      Props.put(p, "gtol", g.gtol);
      Props.put(p, "gscale", g.gscale);
      Props.put(p, "sdim", g.sdim);
      Props.put(p, "type", g.type);
      return null;
    });
    on("Geom2", "getCopyMapping", (s, a) -> {
      copyMapping(geom(a[0]), Props.opt(a[1]), Props.of(a[2]));
      return null;
    });
    on("Geom2", "embed", (s, a) -> {
      GeomState g2 = geom(a[0]);
      Prop p = Props.opt(a[2]);
      double[][] wp = Props.dbl2(p, "wrkpln");
      double[][] frame = wp == null ? new double[][] {{0, 0, 0}, {1, 0, 0}, {0, 1, 0}} : frame(wp);
      GeomState g3 = Shapes.embed(g2, frame[0], frame[1], frame[2]);
      GeomState t = geom(a[1]);
      boolean asm = t.assembly;
      t.copyFrom(g3);
      t.assembly = asm;
      report(t, a[2], a[2], 1);
      return null;
    });
    on("Geom2", "calcTangent", (s, a) -> {
      tangent(geom(a[0]), a[1] == null ? null : Natives.peer(a[1]), (double[]) a[2], Props.opt(a[3]), Props.of(a[4]));
      return null;
    });
    on("Geom2", "edgeInvert", (s, a) -> {
      GeomState g = geom(a[0]);
      int e = i(a[1]);
      double[][][] q = (double[][][]) a[2];
      double[] p1 = (double[]) a[3];
      double[] p2 = (double[]) a[4];
      for (int k = 0; k < p1.length; k++) {
        double[] r = g.edgeInvert(e, new double[] {q[0][k][0], q[1][k][0]});
        p1[k] = r[0];
        p2[k] = r[1];
      }
      return null;
    });
    on("Geom2", "edgeDeriv", (s, a) -> {
      GeomState g = geom(a[0]);
      int[] edges = (int[]) a[1];
      double[] t = (double[]) a[2];
      int n = i(a[3]);
      double[][][] out = (double[][][]) a[4];
      for (int k = 0; k < t.length; k++) {
        double[][] dv = g.edgeDerivs(edges[Math.min(k, edges.length - 1)], t[k], n);
        for (int c = 0; c < 2; c++) {
          for (int o = 0; o <= n; o++) {
            out[c][k][o] = dv[o][c];
          }
        }
      }
      return null;
    });
    on("Geom2", "getEdgMfd", (s, a) -> {
      GeomState g = geom(a[0]);
      int[] out = (int[]) a[1];
      for (int e = 0; e < out.length && e < g.edg.size(); e++) {
        out[e] = g.edg.get(e).mfd;
      }
      return null;
    });
  }

  /** The mesh-array form: group 0 the vertices, group k the Bezier edges of degree k. */
  static void fromMeshArrays(GeomState g, double[][] vtx, int[][][] vs, double[][][] ps, int[][][] ms) {
    int nv = vtx[0].length;
    int[] map = new int[nv];
    Arrays.fill(map, -1);
    if (vs[0] != null && vs[0].length > 0) {
      for (int k = 0; k < vs[0][0].length; k++) {
        int v = vs[0][0][k];
        int sub = ms[0] != null && ms[0].length > 0 && k < ms[0][0].length ? ms[0][0][k] : -1;
        map[v] = g.addVtx(new double[] {vtx[0][v], vtx[1][v]}, sub);
      }
    }
    for (int deg = 1; deg <= 3; deg++) {
      int[][] ctrl = vs[deg];
      if (ctrl == null || ctrl.length < deg + 1 || ctrl[0].length == 0) {
        continue;
      }
      for (int e = 0; e < ctrl[0].length; e++) {
        double[][] pts = new double[deg + 1][];
        double[] w = new double[deg + 1];
        for (int c = 0; c <= deg; c++) {
          int v = ctrl[c][e];
          pts[c] = new double[] {vtx[0][v], vtx[1][v]};
          double[][] pw = ps[deg];
          w[c] = pw != null && pw.length > c && pw[c].length > e ? pw[c][e] : 1;
        }
        int a = ctrl[0][e];
        int b = ctrl[deg][e];
        for (int v : new int[] {a, b}) {
          if (map[v] < 0) {
            map[v] = g.addVtx(new double[] {vtx[0][v], vtx[1][v]}, -1);
          }
        }
        int m = g.addMfd(MfdState.bezierCurve(pts, w));
        int[][] ud = ms[deg];
        int up = ud != null && ud.length > 1 && ud[0].length > e ? ud[0][e] : 0;
        int down = ud != null && ud.length > 1 && ud[1].length > e ? ud[1][e] : 0;
        g.addEdge(map[a], map[b], m, up, down);
      }
    }
    finishSubs(g);
    tolerances(g, 0, 0);
  }

  private static void addMfds(GeomState g, Object cps) throws Throwable {
    Object[] m = (Object[]) cps;
    if (m == null) {
      return;
    }
    for (Object cp : m) {
      Object p = peer(cp);
      g.mfd.add(p instanceof MfdState ? ((MfdState) p).copy() : new MfdState("MfdStraight"));
    }
  }

  /** The subdomain count from the largest subdomain number used; isolated vertices marked. */
  static void finishSubs(GeomState g) {
    int max = 0;
    for (GeomState.Edge e : g.edg) {
      max = Math.max(max, Math.max(Math.max(e.up, e.down), e.sub));
    }
    for (GeomState.Face f : g.fac) {
      max = Math.max(max, Math.max(f.up, f.down));
    }
    for (GeomState.Vtx v : g.vtx) {
      max = Math.max(max, v.sub);
    }
    g.setNSub(max);
  }

  /** The frame {origin, x axis, y axis} of a work plane given as three points (columns). */
  static double[][] frame(double[][] wp) {
    double[] o = {wp[0][0], wp[1][0], wp[2][0]};
    double[] p1 = {wp[0][1], wp[1][1], wp[2][1]};
    double[] p2 = {wp[0][2], wp[1][2], wp[2][2]};
    double[] ax = Arr.unit(Arr.sub(p1, o));
    double[] v = Arr.sub(p2, o);
    double[] ay = Arr.sub(v, new double[] {Arr.dot(v, ax) * ax[0], Arr.dot(v, ax) * ax[1], Arr.dot(v, ax) * ax[2]});
    ay = Arr.unit(ay);
    return new double[][] {o, ax, ay};
  }

  /** The tangent segment from a point (or from this geometry's edges to another's), in coord1/coord2. */
  private static void tangent(GeomState g, Object other, double[] at, Prop in, Prop out) throws Throwable {
    if (other == null && at == null) {
      Props.put(out, "edim1", 1);
      Props.put(out, "dom1", 1);
      Props.put(out, "param1", 0.0);
      Props.put(out, "edim2", 0);
      Props.put(out, "dom2", 1);
      Props.put(out, "param2", 0.0);
      return;
    }
    GeomState h = other instanceof GeomState ? (GeomState) other : null;
    double best = Double.MAX_VALUE;
    double[] pa = null;
    double[] pb = null;
    int ea = 0;
    int eb = 0;
    double ta = 0;
    double tb = 0;
    int n = 128;
    for (int e = 0; e < g.edg.size(); e++) {
      GeomState.Edge x = g.edg.get(e);
      for (int k = 0; k <= n; k++) {
        double t = x.t0 + (x.t1 - x.t0) * k / n;
        double[][] dv = g.edgeDerivs(e, t, 1);
        double[] p = dv[0];
        double[] tn = Arr.unit(dv[1]);
        if (h == null) {
          double[] d = Arr.sub(at, p);
          double err = Math.abs(tn[0] * d[1] - tn[1] * d[0]);
          if (err < best) {
            best = err;
            pa = p;
            pb = at;
            ea = e;
            ta = t;
          }
        } else {
          for (int f = 0; f < h.edg.size(); f++) {
            GeomState.Edge y = h.edg.get(f);
            for (int q = 0; q <= 32; q++) {
              double u = y.t0 + (y.t1 - y.t0) * q / 32;
              double[][] dw = h.edgeDerivs(f, u, 1);
              double[] d = Arr.unit(Arr.sub(dw[0], p));
              double[] tm = Arr.unit(dw[1]);
              double err = Math.abs(tn[0] * d[1] - tn[1] * d[0]) + Math.abs(tm[0] * d[1] - tm[1] * d[0]);
              if (err < best && Arr.dist(dw[0], p) > 1e-12) {
                best = err;
                pa = p;
                pb = dw[0];
                ea = e;
                eb = f;
                ta = t;
                tb = u;
              }
            }
          }
        }
      }
    }
    if (pa == null) {
      throw Natives.fail("No_tangent_found");
    }
    Props.put(out, "coord1", new double[] {pa[0], pa[1]});
    Props.put(out, "coord2", new double[] {pb[0], pb[1]});
    Props.put(out, "dom1", ea + 1);
    Props.put(out, "param1", ta);
    Props.put(out, "dom2", h == null ? 0 : eb + 1);
    Props.put(out, "param2", tb);
  }

  /** edgmap: for a source and a target boundary with as many edges, the edges paired in order. */
  private static void copyMapping(GeomState g, Prop in, Prop out) throws Throwable {
    int[] src = Props.ints(in, "source");
    int[] tgt = Props.ints(in, "target");
    int[] se;
    int[] te;
    if (g.sdim == 3) {
      se = src == null || src.length == 0 ? new int[0] : g.fac.get(src[0] - 1).edges.clone();
      te = tgt == null || tgt.length == 0 ? new int[0] : g.fac.get(tgt[0] - 1).edges.clone();
    } else {
      se = src == null ? new int[0] : minus1(src);
      te = tgt == null ? new int[0] : minus1(tgt);
    }
    int n = Math.min(se.length, te.length);
    int[][] map = new int[2][n];
    for (int k = 0; k < n; k++) {
      map[0][k] = se[k] + 1;
      map[1][k] = te[k] + 1;
    }
    Props.put(out, "edgmap", map);
  }

  private static int[] minus1(int[] a) {
    int[] r = new int[a.length];
    for (int k = 0; k < a.length; k++) {
      r[k] = a[k] - 1;
    }
    return r;
  }

  // ---- 3D ---------------------------------------------------------------------------------

  private static void registerGeom3() {
    on("Geom3", "createGeom3", (s, a) -> {
      create(a[0], 3, i(a[1]));
      return null;
    });
    on("Geom3", "createAssembly3", (s, a) -> {
      create(a[0], 3, i(a[1])).assembly = true;
      return null;
    });
    on("Geom3", "createGeom3f", (s, a) -> {
      GeomState g = create(a[0], 3, i(a[1]));
      fromArrays3(g, (double[][]) a[2], (int[]) a[3], (int[][]) a[4], (double[][]) a[5], (int[][]) a[6],
          (int[][]) a[7], (int[][]) a[8], (int[][]) a[9], a[10], a[11]);
      tolerances(g, d(a[12]), d(a[13]));
      return null;
    });
    on("Geom3", "createGeom3a", (s, a) -> {
      GeomState g = create(a[0], 3, i(a[1]));
      double[][] vd = (double[][]) a[2];
      int[][] vi = (int[][]) a[3];
      double[][] ed = (double[][]) a[4];
      int[][] ei = (int[][]) a[5];
      int[][] fi = (int[][]) a[7];
      double[][] pvd = (double[][]) a[8];
      int[][] pvi = (int[][]) a[9];
      int[][] pei = (int[][]) a[11];
      int nv = vd[0].length;
      double[][] coord = {vd[0], vd[1], vd[2]};
      int[] vsub = vi.length > 0 ? vi[0] : new int[nv];
      int npv = pvd == null || pvd.length == 0 ? 0 : pvd[0].length;
      int[][] vpre = new int[2][npv];
      double[][] vpar = new double[2][npv];
      int[][] vbase = new int[1][npv];
      for (int k = 0; k < npv; k++) {
        vpre[0][k] = pvi[0][k] - 1;
        vpre[1][k] = -1;
        vbase[0][k] = pvi[1][k] - 1;
        vpar[0][k] = pvd[0][k];
        vpar[1][k] = pvd.length > 1 ? pvd[1][k] : Double.NaN;
      }
      int ne = ei[0].length;
      int[][] evtx = new int[3][ne];
      for (int e = 0; e < ne; e++) {
        evtx[0][e] = ei[0][e] - 1;
        evtx[1][e] = ei[1][e] - 1;
        evtx[2][e] = ei.length > 2 ? ei[2][e] : -1;
      }
      int npe = pei == null || pei.length == 0 ? 0 : pei[0].length;
      int[][] epre = new int[5][npe];
      for (int k = 0; k < npe; k++) {
        epre[0][k] = pei[0][k] - 1;
        epre[1][k] = pei[1][k];
        epre[2][k] = pei[2][k];
        epre[3][k] = pei[3][k] - 1;
        epre[4][k] = pei[4][k] - 1;
      }
      int nf = fi == null || fi.length == 0 ? 0 : fi[0].length;
      int[][] ud = new int[3][nf];
      for (int f = 0; f < nf; f++) {
        ud[0][f] = fi[0][f];
        ud[1][f] = fi[1][f];
        ud[2][f] = fi[2][f] - 1;
      }
      fromArrays3(g, coord, vsub, vpre, vpar, vbase, evtx, epre, ud, a[12], a[13]);
      tolerances(g, 0, 0);
      if (ed != null && ed.length >= 2) {
        for (int e = 0; e < ne && e < ed[0].length; e++) {
          g.edg.get(e).t0 = ed[0][e];
          g.edg.get(e).t1 = ed[1][e];
        }
      }
      return null;
    });
    on("Geom3", "createNativeBlock", (s, a) -> {
      GeomState g = create(a[0], 3, i(a[1]));
      Shapes.block(g, i(a[1]), (String) a[2], d(a[3]), d(a[4]), d(a[5]));
      tolerances(g, 0, 0);
      return null;
    });
    on("Geom3", "createNativeSphere", (s, a) -> {
      GeomState g = create(a[0], 3, i(a[1]));
      Shapes.sphere(g, i(a[1]), (String) a[2]);
      tolerances(g, 0, 0);
      return null;
    });
    on("Geom3", "createNativeTorus", (s, a) -> {
      GeomState g = create(a[0], 3, i(a[1]));
      Shapes.torus(g, i(a[1]), (String) a[2], d(a[3]), d(a[4]), d(a[5]));
      tolerances(g, 0, 0);
      return null;
    });
    on("Geom3", "createNativeCone", (s, a) -> {
      GeomState g = create(a[0], 3, i(a[1]));
      Shapes.cone(g, i(a[1]), (String) a[2], geom(a[3]), d(a[4]), d(a[5]));
      tolerances(g, 0, 0);
      return null;
    });
    on("Geom3", "getNumFac", (s, a) -> geom(a[0]).fac.size());
    on("Geom3", "getVtxFac", (s, a) -> {
      GeomState g = geom(a[0]);
      int[][] r = new int[g.vtx.size()][];
      for (int v = 0; v < r.length; v++) {
        Arr.Ints fs = new Arr.Ints();
        for (int f = 0; f < g.fac.size(); f++) {
          for (int x : g.vertsOf(2, f)) {
            if (x == v) {
              fs.add(f + 1);
              break;
            }
          }
        }
        r[v] = fs.toArray();
      }
      return r;
    });
    on("Geom3", "getVtxFacPar", (s, a) -> {
      GeomState g = geom(a[0]);
      double[][] r = new double[g.vtx.size()][];
      for (int v = 0; v < r.length; v++) {
        ArrayList<Double> uv = new ArrayList<>();
        for (int f = 0; f < g.fac.size(); f++) {
          for (int x : g.vertsOf(2, f)) {
            if (x == v) {
              double[] q = facePar(g, f, g.vtx.get(v).x);
              uv.add(q[0]);
              uv.add(q[1]);
              break;
            }
          }
        }
        r[v] = new double[uv.size()];
        for (int k = 0; k < r[v].length; k++) {
          r[v][k] = uv.get(k);
        }
      }
      return r;
    });
    on("Geom3", "getVtxPre", (s, a) -> par3(geom(a[0]))[0]);
    on("Geom3", "getVtxPar", (s, a) -> par3(geom(a[0]))[1]);
    on("Geom3", "getVtxBase", (s, a) -> par3(geom(a[0]))[2]);
    on("Geom3", "getEdgPre", (s, a) -> par3(geom(a[0]))[3]);
    on("Geom3", "getVtxCoord", (s, a) -> geom(a[0]).vtx.get(i(a[1])).x.clone());
    on("Geom3", "getEdgSub", (s, a) -> {
      GeomState g = geom(a[0]);
      int[] out = (int[]) a[1];
      for (int e = 0; e < out.length && e < g.edg.size(); e++) {
        out[e] = g.edg.get(e).sub;
      }
      return null;
    });
    on("Geom3", "getEdgFac", (s, a) -> edgFac(geom(a[0])));
    on("Geom3", "getEdgFacPar", (s, a) -> {
      GeomState g = geom(a[0]);
      double[][] r = new double[g.edg.size()][];
      for (int e = 0; e < r.length; e++) {
        GeomState.Edge x = g.edg.get(e);
        double[] mid = g.edgePoint(x, 0.5 * (x.t0 + x.t1));
        ArrayList<Double> uv = new ArrayList<>();
        for (int f = 0; f < g.fac.size(); f++) {
          for (int y : g.fac.get(f).edges) {
            if (y == e) {
              double[] q = facePar(g, f, mid);
              uv.add(q[0]);
              uv.add(q[1]);
            }
          }
        }
        r[e] = new double[uv.size()];
        for (int k = 0; k < r[e].length; k++) {
          r[e][k] = uv.get(k);
        }
      }
      return r;
    });
    on("Geom3", "getFacInt", (s, a) -> {
      GeomState g = geom(a[0]);
      int[][] r = new int[3][g.fac.size()];
      for (int f = 0; f < g.fac.size(); f++) {
        r[0][f] = g.fac.get(f).up;
        r[1][f] = g.fac.get(f).down;
        r[2][f] = g.fac.get(f).mfd + 1;
      }
      return r;
    });
    on("Geom3", "getFacDbl", (s, a) -> {
      double[][] r = new double[1][geom(a[0]).fac.size()];
      Arrays.fill(r[0], Double.NaN);
      return r;
    });
    on("Geom3", "getParVtxInt", (s, a) -> {
      int[][][] p = par3(geom(a[0]));
      int n = p[0][0].length;
      int[][] r = new int[2][n];
      for (int k = 0; k < n; k++) {
        r[0][k] = p[0][0][k] + 1;
        r[1][k] = p[2][0][k] + 1;
      }
      return r;
    });
    on("Geom3", "getParVtxDbl", (s, a) -> par3Dbl(geom(a[0])));
    on("Geom3", "getParEdgInt", (s, a) -> {
      int[][] e = par3(geom(a[0]))[3];
      int n = e[0].length;
      int[][] r = new int[5][n];
      for (int k = 0; k < n; k++) {
        r[0][k] = e[0][k] + 1;
        r[1][k] = e[1][k];
        r[2][k] = e[2][k];
        r[3][k] = e[3][k] + 1;
        r[4][k] = e[4][k] + 1;
      }
      return r;
    });
    on("Geom3", "getParEdgDbl", (s, a) -> {
      GeomState g = geom(a[0]);
      int[][] e = par3(g)[3];
      int n = e[0].length;
      double[][] r = new double[2][n];
      for (int k = 0; k < n; k++) {
        r[0][k] = g.edg.get(e[0][k]).t0;
        r[1][k] = g.edg.get(e[0][k]).t1;
      }
      return r;
    });
    on("Geom3", "getFacParBox", (s, a) -> {
      GeomState g = geom(a[0]);
      Surface sf = Surface.of(g, i(a[1]), 4);
      double[] box = {Double.MAX_VALUE, -Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE};
      for (double[] q : sf.uv) {
        box[0] = Math.min(box[0], q[0]);
        box[1] = Math.max(box[1], q[0]);
        box[2] = Math.min(box[2], q[1]);
        box[3] = Math.max(box[3], q[1]);
      }
      return new double[][] {{box[0], box[1]}, {box[2], box[3]}};
    });
    on("Geom3", "transform", (s, a) -> {
      // a primitive made along z at the origin: turned by angle about z, its z axis turned onto
      // axis, then moved
      GeomState g = geom(a[0]);
      double[] mv = (double[]) a[1];
      double[] axis = Arr.unit((double[]) a[2]);
      double[][] m = GeomState.rotation3(new double[] {0, 0, 1}, d(a[3]));
      double[] z = {0, 0, 1};
      double[] turn = Arr.cross(z, axis);
      double c = Arr.dot(z, axis);
      if (Arr.norm(turn) > 1e-15) {
        m = mul(GeomState.rotation3(turn, Math.atan2(Arr.norm(turn), c)), m);
      } else if (c < 0) {
        m = mul(GeomState.rotation3(new double[] {1, 0, 0}, Math.PI), m);
      }
      g.transform(m, mv.clone());
      return null;
    });
    on("Geom3", "extrude", (s, a) -> {
      extrude3(geom(a[0]), Props.opt(a[1]));
      return null;
    });
    on("Geom3", "revolve", (s, a) -> {
      revolve3(geom(a[0]), Props.opt(a[1]));
      return null;
    });
    on("Geom3", "getFacMfd", (s, a) -> {
      GeomState g = geom(a[0]);
      int[] out = (int[]) a[1];
      for (int f = 0; f < out.length && f < g.fac.size(); f++) {
        out[f] = g.fac.get(f).mfd;
      }
      return null;
    });
    on("Geom3", "getParCurveTypes", (s, a) -> {
      GeomState g = geom(a[0]);
      String[] r = new String[g.par.size()];
      for (int k = 0; k < r.length; k++) {
        r[k] = g.par.get(k).type;
      }
      return r;
    });
    on("Geom3", "getParCurves", (s, a) -> {
      GeomState g = geom(a[0]);
      Object[] t = (Object[]) a[1];
      for (int k = 0; k < t.length && k < g.par.size(); k++) {
        setPeer(t[k], g.par.get(k).copy());
      }
      return null;
    });
    on("Geom3", "getIsoCurve", (s, a) -> {
      isoCurve(geom(a[0]), i(a[1]), i(a[2]), d(a[3]), geom(a[4]));
      return null;
    });
    on("Geom3", "subDivideParMfd", (s, a) -> {
      GeomState g = geom(a[0]);
      for (MfdState m : g.par) {
        if (m.type.equals("MfdPolChain") && m.pol[0].length > 1) {
          int n = m.pol[0].length;
          double[][] np = new double[m.pol.length][2 * n - 1];
          for (int c = 0; c < m.pol.length; c++) {
            for (int k = 0; k < n; k++) {
              np[c][2 * k] = m.pol[c][k];
              if (k + 1 < n) {
                np[c][2 * k + 1] = 0.5 * (m.pol[c][k] + m.pol[c][k + 1]);
              }
            }
          }
          m.pol = np;
        }
      }
      return null;
    });
    on("Geom3", "getCopyMapping", (s, a) -> {
      copyMapping(geom(a[0]), Props.opt(a[1]), Props.of(a[2]));
      return null;
    });
    on("Geom3", "edgeDeriv", (s, a) -> {
      GeomState g = geom(a[0]);
      int[] edges = (int[]) a[1];
      double[] t = ((double[][]) a[2])[0];
      int n = i(a[3]);
      double[][][] out = (double[][][]) a[4];
      for (int k = 0; k < edges.length; k++) {
        double[][] dv = g.edgeDerivs(edges[k], t[Math.min(k, t.length - 1)], n);
        for (int c = 0; c < 3; c++) {
          for (int o = 0; o <= n; o++) {
            out[c][k][o] = dv[o][c];
          }
        }
      }
      return null;
    });
    on("Geom3", "faceDeriv", (s, a) -> {
      faceDeriv(geom(a[0]), (int[]) a[1], (double[][]) a[2], i(a[3]), (double[][][]) a[4]);
      return null;
    });
    on("Geom3", "faceParallelWorkPlane", (s, a) -> {
      GeomState g = geom(a[0]);
      int f = i(a[1]);
      double[][] fr = faceFrame(g, f);
      return planePoints(fr[0], fr[1], fr[2]);
    });
    on("Geom3", "edgeFaceWorkPlane", (s, a) -> {
      GeomState g = geom(a[0]);
      int e = i(a[1]);
      int f = i(a[2]);
      double angle = d(a[3]);
      GeomState.Edge x = g.edg.get(e);
      double[] p0 = g.vtx.get(x.v0).x;
      double[] ax = Arr.unit(Arr.sub(g.vtx.get(x.v1).x, p0));
      if (Arr.norm(ax) == 0) {
        double[][] dv = g.edgeDerivs(e, x.t0, 1);
        ax = Arr.unit(dv[1]);
      }
      double[][] fr = faceFrame(g, f);
      double[] nrm = Arr.cross(fr[1], fr[2]);
      double[] ay = Arr.unit(Arr.cross(nrm, ax));
      if (Arr.dot(ay, Arr.sub(fr[0], p0)) < 0 && !z(a[4])) {
        ay = new double[] {-ay[0], -ay[1], -ay[2]};
      }
      double[][] rot = GeomState.rotation3(ax, angle);
      Arr.affineInto(rot, new double[3], ay);
      return planePoints(p0, ax, ay);
    });
  }

  static double[][] mul(double[][] a, double[][] b) {
    int n = a.length;
    double[][] r = new double[n][n];
    for (int i = 0; i < n; i++) {
      for (int j = 0; j < n; j++) {
        for (int k = 0; k < n; k++) {
          r[i][j] += a[i][k] * b[k][j];
        }
      }
    }
    return r;
  }

  private static boolean z(Object o) {
    return o instanceof Boolean && (Boolean) o;
  }

  static double[][] planePoints(double[] o, double[] ax, double[] ay) {
    double[][] r = new double[3][3];
    for (int c = 0; c < 3; c++) {
      r[c][0] = o[c];
      r[c][1] = o[c] + ax[c];
      r[c][2] = o[c] + ay[c];
    }
    return r;
  }

  /** A point of the face and two unit vectors in its tangent plane at that point. */
  static double[][] faceFrame(GeomState g, int f) {
    Surface sf = Surface.of(g, f, 4);
    double[] c = sf.centroid();
    double[] nrm = new double[3];
    for (int[] t : sf.tris) {
      double[] a = sf.pts.get(t[0]);
      double[] n = Arr.cross(Arr.sub(sf.pts.get(t[1]), a), Arr.sub(sf.pts.get(t[2]), a));
      for (int k = 0; k < 3; k++) {
        nrm[k] += n[k];
      }
    }
    nrm = Arr.unit(nrm);
    if (Arr.norm(nrm) == 0) {
      nrm = new double[] {0, 0, 1};
    }
    double[] ax = Arr.unit(Arr.cross(Math.abs(nrm[0]) < 0.9 ? new double[] {1, 0, 0} : new double[] {0, 1, 0}, nrm));
    double[] ay = Arr.cross(nrm, ax);
    // the point of the face nearest its centroid
    double[] best = c;
    double bd = Double.MAX_VALUE;
    for (double[] q : sf.pts) {
      if (Arr.dist(q, c) < bd) {
        bd = Arr.dist(q, c);
        best = q;
      }
    }
    return new double[][] {best.clone(), ax, ay};
  }

  /** The parameters of the face's sample nearest x. */
  static double[] facePar(GeomState g, int f, double[] x) {
    Surface sf = Surface.of(g, f, 16);
    double bd = Double.MAX_VALUE;
    double[] r = {0, 0};
    for (int k = 0; k < sf.pts.size(); k++) {
      double dd = Arr.dist(sf.pts.get(k), x);
      if (dd < bd) {
        bd = dd;
        r = sf.uv.get(k);
      }
    }
    return r.clone();
  }

  /** Per edge: {faces where it runs forward, faces where it runs backward}, 1-based, padded with 0. */
  static int[][][] edgFac(GeomState g) {
    int[][][] r = new int[g.edg.size()][2][];
    for (int e = 0; e < g.edg.size(); e++) {
      Arr.Ints fs = new Arr.Ints();
      for (int f = 0; f < g.fac.size(); f++) {
        for (int y : g.fac.get(f).edges) {
          if (y == e) {
            fs.add(f);
            break;
          }
        }
      }
      int[] faces = fs.toArray();
      r[e][0] = new int[faces.length];
      r[e][1] = new int[faces.length];
      GeomState.Edge x = g.edg.get(e);
      double tm = 0.5 * (x.t0 + x.t1);
      double[][] dv = g.edgeDerivs(e, tm, 1);
      for (int k = 0; k < faces.length; k++) {
        double[][] fr = faceFrame(g, faces[k]);
        double[] nrm = Arr.cross(fr[1], fr[2]);
        double[] inward = Arr.cross(nrm, dv[1]);
        boolean fwd = Arr.dot(inward, Arr.sub(fr[0], dv[0])) >= 0;
        r[e][fwd ? 0 : 1][k] = faces[k] + 1;
      }
    }
    return r;
  }

  static void faceDeriv(GeomState g, int[] faces, double[][] params, int order, double[][][] out) {
    double h = 1e-4;
    for (int k = 0; k < faces.length; k++) {
      GeomState.Face f = g.fac.get(faces[k]);
      MfdState m = f.mfd >= 0 ? g.mfd.get(f.mfd) : null;
      double u = params[0][k];
      double v = params.length > 1 ? params[1][k] : 0;
      int idx = 0;
      for (int o = 0; o <= order; o++) {
        for (int j = 0; j <= o; j++) {
          // d^o / du^(o-j) dv^j by central differences
          double[] acc = new double[3];
          int ou = o - j;
          for (int a = 0; a <= ou; a++) {
            for (int b = 0; b <= j; b++) {
              double c = GeomState.binom(ou, a) * GeomState.binom(j, b) * (((a + b) % 2 == 0) ? 1 : -1);
              double[] p = surfacePoint(g, faces[k], m, u + (ou / 2.0 - a) * h, v + (j / 2.0 - b) * h);
              for (int q = 0; q < 3; q++) {
                acc[q] += c * p[q];
              }
            }
          }
          for (int q = 0; q < 3; q++) {
            out[q][k][idx] = acc[q] / Math.pow(h, o);
          }
          idx++;
        }
      }
    }
  }

  /** A point of face f at (u, v): the manifold's, or the plane's through the face's frame. */
  static double[] surfacePoint(GeomState g, int f, MfdState m, double u, double v) {
    if (m != null && m.evaluable() && m.isSurface()) {
      return m.at(u, v);
    }
    double[][] fr = faceFrame(g, f);
    Surface sf = Surface.of(g, f, 2);
    double[] o = sf.pts.isEmpty() ? fr[0] : sf.pts.get(0);
    double[] uv0 = sf.uv.isEmpty() ? new double[2] : sf.uv.get(0);
    double[] r = new double[3];
    for (int q = 0; q < 3; q++) {
      r[q] = o[q] + (u - uv0[0]) * fr[1][q] + (v - uv0[1]) * fr[2][q];
    }
    return r;
  }

  /** The curve of a face at constant u (dir 1) or v (dir 2) into target. */
  private static void isoCurve(GeomState g, int f, int dir, double param, GeomState target) throws Throwable {
    GeomState.Face face = g.fac.get(f);
    MfdState m = face.mfd >= 0 ? g.mfd.get(face.mfd) : null;
    if (m == null || !m.evaluable() || !m.isSurface() || m.isTriangle()) {
      throw Natives.fail("Face_has_no_parameterization");
    }
    double[] box = m.domain();
    int n = 32;
    MfdState c = new MfdState("MfdBSplineCurve");
    c.udeg = 1;
    c.p = new double[n + 1][];
    c.w = Shapes.filled(n + 1, 1);
    c.uknots = new double[n + 3];
    double lo = dir == 1 ? box[2] : box[0];
    double hi = dir == 1 ? box[3] : box[1];
    c.uknots[0] = lo;
    for (int k = 0; k <= n; k++) {
      double t = lo + (hi - lo) * k / n;
      c.p[k] = dir == 1 ? m.at(param, t) : m.at(t, param);
      c.uknots[k + 1] = t;
    }
    c.uknots[n + 2] = hi;
    target.type = 1;
    Shapes.curve(target, c);
  }

  /** The parameter data of a 3D geometry: as handed in, else one entry per edge end on its curve. */
  static int[][][] par3(GeomState g) {
    if (g.vtxPre != null && g.edgPre != null) {
      return new int[][][] {g.vtxPre, null, g.vtxBase, g.edgPre};
    }
    int ne = g.edg.size();
    int[][] vpre = new int[2][2 * ne];
    int[][] vbase = new int[1][2 * ne];
    int[][] epre = new int[5][ne];
    for (int e = 0; e < ne; e++) {
      GeomState.Edge x = g.edg.get(e);
      vpre[0][2 * e] = x.v0;
      vpre[0][2 * e + 1] = x.v1;
      vpre[1][2 * e] = -1;
      vpre[1][2 * e + 1] = -1;
      vbase[0][2 * e] = x.mfd;
      vbase[0][2 * e + 1] = x.mfd;
      epre[0][e] = e;
      epre[3][e] = x.parc;
      epre[4][e] = x.mfd;
    }
    return new int[][][] {vpre, null, vbase, epre};
  }

  static double[][] par3Dbl(GeomState g) {
    if (g.vtxPar != null && g.vtxPre != null) {
      return Arr.copy(g.vtxPar);
    }
    int ne = g.edg.size();
    double[][] r = new double[2][2 * ne];
    for (int e = 0; e < ne; e++) {
      r[0][2 * e] = g.edg.get(e).t0;
      r[0][2 * e + 1] = g.edg.get(e).t1;
      r[1][2 * e] = Double.NaN;
      r[1][2 * e + 1] = Double.NaN;
    }
    return r;
  }

  /** The createGeom3f arrays: vertices, parameter data, edges (with their curves) and faces. */
  static void fromArrays3(GeomState g, double[][] coord, int[] vsub, int[][] vpre, double[][] vpar,
      int[][] vbase, int[][] evtx, int[][] epre, int[][] ud, Object parCps, Object mfdCps) throws Throwable {
    int nv = coord[0].length;
    for (int v = 0; v < nv; v++) {
      g.addVtx(new double[] {coord[0][v], coord[1][v], coord[2][v]}, vsub != null && v < vsub.length ? vsub[v] : -1);
    }
    addMfds(g, mfdCps);
    Object[] pc = (Object[]) parCps;
    if (pc != null) {
      for (Object cp : pc) {
        Object p = peer(cp);
        g.par.add(p instanceof MfdState ? ((MfdState) p).copy() : new MfdState("MfdPolChain"));
      }
    }
    int ne = evtx[0].length;
    int npe = epre == null || epre.length < 5 ? 0 : epre[0].length;
    for (int e = 0; e < ne; e++) {
      GeomState.Edge x = new GeomState.Edge();
      x.v0 = evtx[0][e];
      x.v1 = evtx[1][e];
      x.sub = evtx.length > 2 ? evtx[2][e] : -1;
      int curve = -1;
      int any = -1;
      for (int k = 0; k < npe; k++) {
        if (epre[0][k] == e) {
          if (epre[1][k] == 0 && epre[2][k] == 0) {
            curve = k;
            break;
          }
          if (any < 0) {
            any = k;
          }
        }
      }
      int k = curve >= 0 ? curve : any;
      x.t0 = 0;
      x.t1 = 1;
      if (k >= 0) {
        x.mfd = epre[4][k] >= 0 && epre[4][k] < g.mfd.size() ? epre[4][k] : -1;
        x.parc = epre[3][k] >= 0 && epre[3][k] < g.par.size() ? epre[3][k] : -1;
        if (curve >= 0 && vpre != null && vpar != null) {
          for (int q = 0; q < vpre[0].length; q++) {
            if (vbase != null && vbase[0][q] == x.mfd) {
              if (vpre[0][q] == x.v0) {
                x.t0 = vpar[0][q];
              }
              if (vpre[0][q] == x.v1) {
                x.t1 = vpar[0][q];
              }
            }
          }
          if (x.t0 == x.t1) {
            x.t0 = 0;
            x.t1 = 1;
          }
        } else if (x.mfd >= 0 && !g.mfd.get(x.mfd).isSurface() && x.parc < 0) {
          double[] dom = g.mfd.get(x.mfd).domain();
          x.t0 = dom[0];
          x.t1 = dom[1];
        }
      }
      g.edg.add(x);
    }
    int nf = ud == null || ud.length == 0 ? 0 : ud[0].length;
    for (int f = 0; f < nf; f++) {
      Arr.Ints es = new Arr.Ints();
      for (int k = 0; k < npe; k++) {
        if (epre[1][k] == f + 1 || epre[2][k] == f + 1) {
          es.add(epre[0][k]);
        }
      }
      GeomState.Face face = g.addFace(ud.length > 2 ? ud[2][f] : -1, ud[0][f], ud[1][f], GeomState.unique(es.toArray()));
      if (face.mfd >= g.mfd.size()) {
        face.mfd = -1;
      }
    }
    finishSubs(g);
    g.vtxPre = Arr.copy(vpre);
    g.vtxPar = Arr.copy(vpar);
    g.vtxBase = Arr.copy(vbase);
    g.edgPre = Arr.copy(epre);
  }

  /** Extrudes the planar object in place; "distance", "scale", "displ", "twist", "wrkpln". */
  static void extrude3(GeomState g, Prop p) throws Throwable {
    double[][] frame = new double[3][];
    GeomState b = Shapes.planar(g, frame);
    double[][] wp = Props.dbl2(p, "wrkpln");
    if (wp != null) {
      frame = frame(wp);
    }
    double[][] dist = Props.dbl2(p, "distance");
    double[] dd = dist != null && dist.length > 0 ? dist[0] : Props.dbls(p, "distance");
    if (dd == null || dd.length == 0) {
      dd = new double[] {1};
    }
    double[][] sc = Props.dbl2(p, "scale");
    double[][] dp = Props.dbl2(p, "displ");
    double[] tw = Props.dbls(p, "twist");
    int nl = dd.length + 1;
    double[] z = new double[nl];
    double[] s = new double[nl];
    s[0] = 1;
    for (int k = 1; k < nl; k++) {
      z[k] = dd[k - 1];
      double sx = sc != null && sc.length > 0 && sc[0].length >= k ? sc[0][k - 1] : 1;
      double sy = sc != null && sc.length > 1 && sc[1].length >= k ? sc[1][k - 1] : sx;
      s[k] = Math.sqrt(Math.abs(sx * sy));
    }
    int type = b.nSub > 0 ? 3 : 2;
    GeomState r = new GeomState(3, type);
    Shapes.extrude(r, b, z, s, type);
    // displacements and twists of the levels, applied to the top level's points as a plain shift
    if (dp != null || tw != null) {
      double ux = dp != null && dp.length > 0 && dp[0].length > 0 ? dp[0][dp[0].length - 1] : 0;
      double uy = dp != null && dp.length > 1 && dp[1].length > 0 ? dp[1][dp[1].length - 1] : 0;
      double top = z[nl - 1];
      if (ux != 0 || uy != 0) {
        // a shear taking the top level by (ux, uy)
        double[][] m = GeomState.identity(3);
        if (top != 0) {
          m[0][2] = ux / top;
          m[1][2] = uy / top;
        }
        r.transform(m, new double[3]);
      }
    }
    Shapes.toFrame(r, frame);
    r.tag(0);
    keepFlags(g, r);
  }

  /** Revolves the planar object in place; "revaxis", "angles", "wrkpln". */
  static void revolve3(GeomState g, Prop p) throws Throwable {
    double[][] frame = new double[3][];
    GeomState b = Shapes.planar(g, frame);
    double[][] wp = Props.dbl2(p, "wrkpln");
    if (wp != null) {
      frame = frame(wp);
    }
    double[][] ax = Props.dbl2(p, "revaxis");
    if (ax == null || ax.length != 2 || ax[0].length != 2) {
      ax = new double[][] {{0, 0}, {0, 1}};
    }
    double[] ang = Props.dbls(p, "angles");
    if (ang == null || ang.length == 0) {
      ang = new double[] {0, 2 * Math.PI};
    } else if (ang.length == 1) {
      ang = new double[] {0, ang[0]};
    }
    int type = b.nSub > 0 ? 3 : 2;
    GeomState r = new GeomState(3, type);
    Shapes.revolve(r, b, new double[] {ax[0][0], ax[1][0]}, new double[] {ax[0][1], ax[1][1]}, ang[0], ang[1], type);
    Shapes.toFrame(r, frame);
    r.tag(0);
    keepFlags(g, r);
  }

  /** Replaces g's content by r, keeping g's assembly flag and tolerances. */
  private static void keepFlags(GeomState g, GeomState r) {
    boolean asm = g.assembly;
    double gtol = g.gtol;
    g.copyFrom(r);
    g.assembly = asm;
    g.gtol = gtol;
    g.gscale = g.extent();
  }

  // ---- operations on several geometries --------------------------------------------------

  /** The target (its type kept) filled with the union of the inputs, each tagged by position. */
  static GeomState union(Object target, Object inputs) throws Throwable {
    return union(target, inputs, true);
  }

  /** As above; without merge, the vertices of different inputs stay apart where they coincide. */
  static GeomState union(Object target, Object inputs, boolean merge) throws Throwable {
    GeomState t = geom(target);
    GeomState u = new GeomState(t.sdim, t.type);
    int k = 0;
    for (GeomState p : geoms(inputs)) {
      GeomState c = p.copy();
      c.tag(k++);
      if (c.sdim != u.sdim && c.sdim < u.sdim) {
        throw Natives.fail("Geometries_of_different_dimensions");
      }
      u.append(c);
    }
    if (merge) {
      u.gscale = u.extent();
      u.mergeVertices();
    }
    u.assembly = t.assembly;
    u.cad = t.cad;
    t.copyFrom(u);
    t.gscale = t.extent();
    return t;
  }

  /**
   * The "pairs" of a group whose parts stay apart: per two pair candidates (paircand among the
   * inputs' names ns, all inputs without ns), in input order, one pair of the first's exterior
   * boundaries (source) that lie on exterior boundaries of the second (destination); pairs that
   * share a boundary are one. One level, the boundaries: rows {source, destination}, 0-based,
   * valued with the pair number.
   */
  static VSparseExch pairs(GeomState g, int nIn, String[] cand, String[] ns) {
    int d = g.sdim - 1;
    double tol = Math.max(g.gtol, 1e-10) * g.gscale * 10;
    List<List<Integer>> bnd = new ArrayList<>();
    for (int k = 0; k < nIn; k++) {
      bnd.add(new ArrayList<>());
    }
    int[][] ud = d >= 0 ? upDown(g) : new int[2][0];
    for (int b = 0; b < ud[0].length; b++) {
      int oi = d == 0 ? g.vtx.get(b).oi : d == 1 ? g.edg.get(b).oi : g.fac.get(b).oi;
      if (oi >= 0 && oi < nIn && (ud[0][b] > 0) != (ud[1][b] > 0)
          && (ns == null || oi >= ns.length || Arrays.asList(cand).contains(ns[oi]))) {
        bnd.get(oi).add(b);
      }
    }
    Arr.Ints src = new Arr.Ints();
    Arr.Ints dst = new Arr.Ints();
    Arr.Ints num = new Arr.Ints();
    java.util.Map<Integer, Surface> faces = new java.util.HashMap<>();
    int n = 0;
    for (int i = 0; i < nIn; i++) {
      for (int j = i + 1; j < nIn; j++) {
        boolean any = false;
        for (int b : bnd.get(i)) {
          for (int c : bnd.get(j)) {
            if (lies(g, b, c, tol, faces) || lies(g, c, b, tol, faces)) {
              src.add(b);
              dst.add(c);
              num.add(n + 1);
              any = true;
            }
          }
        }
        n += any ? 1 : 0;
      }
    }
    // pairs sharing a boundary on one side become one (a boundary is in one pair only)
    int[] to = new int[n + 1];
    for (int p = 0; p <= n; p++) {
      to[p] = p;
    }
    for (int x = 0; x < num.n; x++) {
      for (int y = 0; y < x; y++) {
        if (src.get(x) == src.get(y) || dst.get(x) == dst.get(y)) {
          int a = root(to, num.get(x));
          int b = root(to, num.get(y));
          to[Math.max(a, b)] = Math.min(a, b);
        }
      }
    }
    int[] made = new int[n + 1];
    int m = 0;
    double[] val = new double[num.n];
    for (int k = 0; k < num.n; k++) {
      int r = root(to, num.get(k));
      made[r] = made[r] > 0 ? made[r] : ++m;
      val[k] = made[r];
    }
    return new VSparseExch(new SparseExch[] {
      new SparseExch(Math.max(g.nDom(Math.max(d, 0)), 1), new int[][] {src.toArray(), dst.toArray()}, val)});
  }

  private static int root(int[] to, int p) {
    while (to[p] != p) {
      p = to[p];
    }
    return p;
  }

  /**
   * Whether boundary b (1D vertex, 2D edge, 3D face) has points inside it on boundary c, off c's
   * ends (faces: their triangulations, kept in faces).
   */
  private static boolean lies(GeomState g, int b, int c, double tol, java.util.Map<Integer, Surface> faces) {
    if (g.sdim == 1) {
      return Arr.dist(g.vtx.get(b).x, g.vtx.get(c).x) <= tol;
    }
    if (g.sdim == 2) {
      double[][] q = g.edgePoints(b, 8);
      for (int k = 1; k < 8; k++) {
        if (g.edgeInvert(c, q[k])[1] <= tol && Arr.dist(q[k], g.vtx.get(g.edg.get(c).v0).x) > tol
            && Arr.dist(q[k], g.vtx.get(g.edg.get(c).v1).x) > tol) {
          return true;
        }
      }
      return false;
    }
    Surface sb = faces.computeIfAbsent(b, f -> Surface.of(g, f, 2));
    Surface sc = faces.computeIfAbsent(c, f -> Surface.of(g, f, 2));
    double[] lo = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
    double[] hi = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
    for (double[] q : sc.pts) {
      for (int k = 0; k < 3; k++) {
        lo[k] = Math.min(lo[k], q[k] - tol);
        hi[k] = Math.max(hi[k], q[k] + tol);
      }
    }
    for (int[] t : sb.tris) {
      double[] m = new double[3];
      for (int k = 0; k < 3; k++) {
        for (int q = 0; q < 3; q++) {
          m[q] += sb.pts.get(t[k])[q] / 3;
        }
      }
      if (m[0] < lo[0] || m[0] > hi[0] || m[1] < lo[1] || m[1] > hi[1] || m[2] < lo[2] || m[2] > hi[2]) {
        continue;
      }
      for (int[] u : sc.tris) {
        if (Mesher.pointTriangle(m, sc.pts.get(u[0]), sc.pts.get(u[1]), sc.pts.get(u[2])) <= tol) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * A set formula ("sf" over the names "ns"; none: the union). In 1D and 2D the set operations are
   * done ({@link #setOp1}, {@link Csg2}), in 3D for solids with planar faces and, faceted, for
   * curved solids under '-' or '*' ({@link Csg3}). Otherwise the inputs named with a leading '+'
   * (or first) are unioned; a formula with '-' or '*' is refused.
   */
  private static void csg(Object target, Object inputs, Object inCp, Object outCp) throws Throwable {
    Prop in = Props.opt(inCp);
    Object[] all = (Object[]) inputs;
    String sf = Props.str(in, "sf", null);
    String[] ns = Props.strs(in, "ns");
    Object[] keep = all;
    if (geom(target).sdim == 1 || geom(target).sdim == 2) {
      GeomState t = union(target, all);
      repair(t, in);
      if (t.sdim == 1) {
        setOp1(t, geoms(all), sf, ns, true);
      } else {
        Csg2.setOp(t, geoms(all), sf, ns, false);
      }
      t.type = Math.max(t.type, t.objectType());
      report(t, inCp, outCp, all.length);
      return;
    }
    if (geom(target).sdim == 3 && (sf != null || all.length > 1)) {
      GeomState t = union(target, all);
      repair(t, in);
      if (Csg3.setOp(t, geoms(all), sf, ns, true, true)) {
        t.type = Math.max(t.type, t.objectType());
        report(t, inCp, outCp, all.length);
        return;
      }
    }
    if (sf != null && (sf.contains("-") || sf.contains("*"))) {
      throw Natives.fail("Set_operation_needs_solids_with_planar_faces#" + sf);
    }
    if (sf != null && ns != null) {
      ArrayList<Object> kept = new ArrayList<>();
      java.util.regex.Matcher m = java.util.regex.Pattern.compile("([+\\-*]?)\\s*([A-Za-z_][A-Za-z0-9_]*)").matcher(sf);
      boolean first = true;
      while (m.find()) {
        String op = m.group(1);
        int idx = Arrays.asList(ns).indexOf(m.group(2));
        if (idx >= 0 && idx < all.length && (first || op.equals("+"))) {
          if (!kept.contains(all[idx])) {
            kept.add(all[idx]);
          }
        }
        first = false;
      }
      if (!kept.isEmpty()) {
        keep = kept.toArray();
      }
    }
    GeomState t = union(target, keep);
    repair(t, in);
    // origins refer to positions in the full input list
    if (keep != all) {
      int[] pos = new int[keep.length];
      for (int k = 0; k < keep.length; k++) {
        pos[k] = Arrays.asList(all).indexOf(keep[k]);
      }
      for (GeomState.Vtx v : t.vtx) {
        v.oi = v.oi >= 0 ? pos[v.oi] : -1;
      }
      for (GeomState.Edge e : t.edg) {
        e.oi = e.oi >= 0 ? pos[e.oi] : -1;
      }
      for (GeomState.Face f : t.fac) {
        f.oi = f.oi >= 0 ? pos[f.oi] : -1;
      }
      for (int[] o : t.subOrig) {
        o[0] = o[0] >= 0 ? pos[o[0]] : -1;
      }
    }
    if (t.sdim == 3) {
      Csg3.embed(t);
    }
    int type = t.objectType();
    if (t.type >= 0) {
      type = t.type;
    }
    t.type = Math.max(type, t.objectType());
    report(t, inCp, outCp, all.length);
  }

  /** Merges the vertices closer than the relative repair tolerance "repairtol" (when given). */
  private static void repair(GeomState g, Prop in) {
    g.gtol = Math.max(g.gtol, Props.dbl(in, "repairtol", 0) / 10);
    g.mergeVertices();
  }

  /** An assembly's parts, or the object itself. */
  static List<GeomState> parts(GeomState g) {
    if (g.parts != null && !g.parts.isEmpty()) {
      return g.parts;
    }
    ArrayList<GeomState> r = new ArrayList<>();
    r.add(g);
    return r;
  }

  /** Deletes the entities listed (0-based) in "subdomain", "face", "edge", "point". */
  private static void del(Object h, Object inCp, Object outCp) throws Throwable {
    GeomState g = geom(h);
    Prop in = Props.opt(inCp);
    g.tag(0);
    boolean[] kv = filled(g.vtx.size());
    boolean[] ke = filled(g.edg.size());
    boolean[] kf = filled(g.fac.size());
    boolean[] ks = filled(g.nSub);
    String[] keys = {"point", "edge", "face", "subdomain", "boundary"};
    boolean[][] keep = {kv, ke, kf, ks, g.sdim == 3 ? kf : g.sdim == 2 ? ke : kv};
    boolean any = false;
    for (int k = 0; k < keys.length; k++) {
      any |= Props.has(in, keys[k]);
    }
    if (!any) {
      interiorBoundaries(g);
      report(g, inCp, outCp, 1);
      return;
    }
    for (int k = 0; k < keys.length; k++) {
      int[] sel = Props.ints(in, keys[k]);
      String all = Props.str(in, keys[k], null);
      boolean[] kk = k == 3 || (k == 2 && g.sdim == 2) || (k == 1 && g.sdim == 1) ? ks : keep[k];
      if (k == 4) {
        kk = keep[4];
      }
      if ("all".equals(all)) {
        Arrays.fill(kk, false);
      } else if (sel != null && !"none".equals(all)) {
        for (int x : sel) {
          if (x >= 0 && x < kk.length) {
            kk[x] = false;
          }
        }
      }
    }
    // a 2D subdomain goes with any of its edges, a 3D one with any of its faces
    for (int e = 0; e < g.edg.size(); e++) {
      if (!ke[e] && g.sdim == 2) {
        GeomState.Edge x = g.edg.get(e);
        if (x.up > 0) {
          ks[x.up - 1] = false;
        }
        if (x.down > 0) {
          ks[x.down - 1] = false;
        }
      }
    }
    for (int f = 0; f < g.fac.size(); f++) {
      if (!kf[f]) {
        GeomState.Face x = g.fac.get(f);
        if (x.up > 0) {
          ks[x.up - 1] = false;
        }
        if (x.down > 0) {
          ks[x.down - 1] = false;
        }
      }
    }
    // only what is still used stays: drop entities no longer bounding anything kept
    boolean[] kv2 = new boolean[kv.length];
    for (int v = 0; v < kv.length; v++) {
      kv2[v] = kv[v] && g.vtx.get(v).sub >= 0 && (g.vtx.get(v).sub == 0 || ks[g.vtx.get(v).sub - 1]);
    }
    boolean[] ke2 = new boolean[ke.length];
    for (int e = 0; e < ke.length; e++) {
      GeomState.Edge x = g.edg.get(e);
      boolean onKept = (x.up > 0 && ks[x.up - 1]) || (x.down > 0 && ks[x.down - 1]) || x.sub >= 0
          || (g.sdim == 2 && x.up == 0 && x.down == 0);
      ke2[e] = ke[e] && (g.sdim == 3 || onKept);
    }
    boolean[] kf2 = new boolean[kf.length];
    for (int f = 0; f < kf.length; f++) {
      GeomState.Face x = g.fac.get(f);
      kf2[f] = kf[f];
      if (x.up > 0 && !ks[x.up - 1]) {
        x.up = 0;
      }
      if (x.down > 0 && !ks[x.down - 1]) {
        x.down = 0;
      }
    }
    if (g.sdim == 3) {
      // edges stay when a kept face uses them or they were isolated
      for (int e = 0; e < ke2.length; e++) {
        ke2[e] = ke[e] && g.edg.get(e).sub >= 0;
      }
    }
    for (int e = 0; e < ke2.length; e++) {
      if (!ke2[e] || g.sdim != 2) {
        continue;
      }
      GeomState.Edge x = g.edg.get(e);
      if (x.up > 0 && !ks[x.up - 1]) {
        x.up = 0;
      }
      if (x.down > 0 && !ks[x.down - 1]) {
        x.down = 0;
      }
    }
    if (g.sdim == 1) {
      for (int e = 0; e < ke2.length; e++) {
        GeomState.Edge x = g.edg.get(e);
        ke2[e] = x.up > 0 && ks[x.up - 1];
      }
    }
    g.keep(kv2, ke2, kf2, ks);
    markIsolated(g);
    report(g, inCp, outCp, 1);
  }

  /**
   * Removes the boundaries between subdomains (2D edges, 3D faces with a subdomain on each side),
   * joining the subdomains they separated.
   */
  private static void interiorBoundaries(GeomState g) {
    int[] root = new int[g.nSub + 1];
    for (int k = 0; k < root.length; k++) {
      root[k] = k;
    }
    java.util.function.IntUnaryOperator find = x -> {
      while (root[x] != x) {
        x = root[x];
      }
      return x;
    };
    boolean[] ke = filled(g.edg.size());
    boolean[] kf = filled(g.fac.size());
    if (g.sdim == 2) {
      for (int e = 0; e < g.edg.size(); e++) {
        GeomState.Edge x = g.edg.get(e);
        if (x.up > 0 && x.down > 0) {
          ke[e] = false;
          root[find.applyAsInt(Math.max(x.up, x.down))] = find.applyAsInt(Math.min(x.up, x.down));
        }
      }
    } else if (g.sdim == 3) {
      for (int e = 0; e < ke.length; e++) {
        ke[e] = g.edg.get(e).sub >= 0;
      }
      for (int f = 0; f < g.fac.size(); f++) {
        GeomState.Face x = g.fac.get(f);
        if (x.up > 0 && x.down > 0) {
          kf[f] = false;
          root[find.applyAsInt(Math.max(x.up, x.down))] = find.applyAsInt(Math.min(x.up, x.down));
        }
      }
    }
    java.util.function.IntUnaryOperator to = x -> x > 0 ? find.applyAsInt(x) : x;
    for (GeomState.Edge x : g.edg) {
      x.up = to.applyAsInt(x.up);
      x.down = to.applyAsInt(x.down);
      x.sub = to.applyAsInt(x.sub);
    }
    for (GeomState.Face x : g.fac) {
      x.up = to.applyAsInt(x.up);
      x.down = to.applyAsInt(x.down);
    }
    boolean[] ks = new boolean[g.nSub];
    for (int k = 1; k <= g.nSub; k++) {
      ks[k - 1] = find.applyAsInt(k) == k;
    }
    boolean[] kv = new boolean[g.vtx.size()];
    for (int v = 0; v < kv.length; v++) {
      kv[v] = g.vtx.get(v).sub >= 0;
    }
    g.keep(kv, ke, kf, ks);
  }

  private static boolean[] filled(int n) {
    boolean[] r = new boolean[n];
    Arrays.fill(r, true);
    return r;
  }

  /** The primitive entities: vertices (0D, 1D points), edges (2D and 3D curves) or faces. */
  static List<int[]> primitives(GeomState g) {
    ArrayList<int[]> r = new ArrayList<>();
    int d = g.sdim == 3 && !g.fac.isEmpty() ? 2 : (g.sdim >= 2 && !g.edg.isEmpty()) ? 1 : g.sdim == 1 && !g.edg.isEmpty() ? 1 : 0;
    for (int k = 0; k < g.nDom(d == 1 && g.sdim == 1 ? 1 : d); k++) {
      r.add(new int[] {d, k});
    }
    return r;
  }

  /** Splits into one object per domain of the object's type, or per primitive entity. */
  private static void split(Object h, Object targets, Object inCp, Object outCp, boolean prim) throws Throwable {
    GeomState g = geom(h);
    Object[] t = (Object[]) targets;
    List<int[]> doms = new ArrayList<>();
    if (prim) {
      doms = primitives(g);
    } else {
      int d = Math.max(0, g.type >= 0 ? g.type : g.objectType());
      for (int k = 0; k < g.nDom(d); k++) {
        doms.add(new int[] {d, k});
      }
    }
    GeomState[] pieces = new GeomState[t.length];
    for (int k = 0; k < t.length && k < doms.size(); k++) {
      GeomState c = g.copy();
      c.parts = null;
      c.assembly = false;
      c.tag(0);
      int d = doms.get(k)[0];
      int idx = doms.get(k)[1];
      boolean[] kv = new boolean[c.vtx.size()];
      boolean[] ke = new boolean[c.edg.size()];
      boolean[] kf = new boolean[c.fac.size()];
      boolean[] ks = new boolean[c.nSub];
      if (d == c.sdim && d > 0) {
        ks[idx] = true;
        for (int e : c.edgesOf(d, idx)) {
          ke[e] = true;
        }
        if (d == 3) {
          for (int f : c.facesOfSub(idx + 1)) {
            kf[f] = true;
          }
        }
        for (int v : c.vertsOf(d, idx)) {
          kv[v] = true;
        }
      } else if (d == 2) {
        kf[idx] = true;
      } else if (d == 1) {
        ke[idx] = true;
      } else {
        kv[idx] = true;
      }
      if (d < c.sdim) {
        for (GeomState.Edge e : c.edg) {
          if (c.sdim == 2) {
            e.up = 0;
            e.down = 0;
          }
        }
        for (GeomState.Face f : c.fac) {
          f.up = 0;
          f.down = 0;
        }
        Arrays.fill(ks, false);
      }
      c.keep(kv, ke, kf, ks);
      markIsolated(c);
      if (d == 0) {
        for (GeomState.Vtx v : c.vtx) {
          v.sub = 0;
        }
      }
      GeomState tg = geom(t[k]);
      c.type = prim ? d : (tg.type >= 0 ? tg.type : d);
      c.cad = tg.cad;
      tg.copyFrom(c);
      pieces[k] = tg;
    }
    for (int k = 0; k < pieces.length; k++) {
      if (pieces[k] == null) {
        pieces[k] = geom(t[k]);
      }
    }
    reportPieces(pieces, inCp, outCp, 1);
  }

  /** One block of the VSparse "adj" per (from, to) pair of dimensions. */
  private static void adj(GeomState g, int[][] ijc, Prop out) {
    int np = ijc[0].length;
    SparseExch[] parts = new SparseExch[np];
    for (int k = 0; k < np; k++) {
      int from = ijc[0][k];
      int to = ijc[1][k];
      Arr.Ints ri = new Arr.Ints();
      Arr.Ints ci = new Arr.Ints();
      ArrayList<Double> val = new ArrayList<>();
      int lo = Math.min(from, to);
      int hi = Math.max(from, to);
      for (int j = 0; j < g.nDom(hi); j++) {
        int[] low = lo == hi ? new int[] {j} : lowerOf(g, lo, hi, j);
        for (int x : low) {
          double v = 1;
          if (lo == 0 && hi == 1 && g.sdim >= 1) {
            GeomState.Edge e = g.edg.get(j);
            v = e.v0 == e.v1 ? 2 : x == e.v0 ? 1 : -1;
          }
          ri.add(from <= to ? x : j);
          ci.add(from <= to ? j : x);
          val.add(v);
        }
      }
      double[] vals = new double[val.size()];
      for (int q = 0; q < vals.length; q++) {
        vals[q] = val.get(q);
      }
      parts[k] = new SparseExch(g.nDom(from), new int[][] {ri.toArray(), ci.toArray()}, vals);
    }
    Props.put(out, "adj", new VSparseExch(parts));
  }

  /** The entities of dimension lo in the closure of entity j of dimension hi. */
  static int[] lowerOf(GeomState g, int lo, int hi, int j) {
    if (lo == 0) {
      return g.vertsOf(hi, j);
    }
    if (lo == 1) {
      if (g.sdim == 1) {
        return new int[] {j};
      }
      return g.edgesOf(hi, j);
    }
    // lo == 2, hi == 3
    return g.facesOfSub(j + 1);
  }

  /** Rows up and down: 1D per vertex, 2D per edge, 3D per face. */
  static int[][] upDown(GeomState g) {
    if (g.sdim == 1) {
      int[][] r = new int[2][g.vtx.size()];
      for (GeomState.Edge e : g.edg) {
        boolean inc = g.vtx.get(e.v1).x[0] >= g.vtx.get(e.v0).x[0];
        int lo = inc ? e.v0 : e.v1;
        int hi = inc ? e.v1 : e.v0;
        r[0][lo] = e.up;
        r[1][hi] = e.up;
      }
      return r;
    }
    if (g.sdim == 2) {
      int[][] r = new int[2][g.edg.size()];
      for (int e = 0; e < g.edg.size(); e++) {
        r[0][e] = g.edg.get(e).up;
        r[1][e] = g.edg.get(e).down;
      }
      return r;
    }
    if (g.sdim == 3) {
      int[][] r = new int[2][g.fac.size()];
      for (int f = 0; f < g.fac.size(); f++) {
        r[0][f] = g.fac.get(f).up;
        r[1][f] = g.fac.get(f).down;
      }
      return r;
    }
    return new int[2][0];
  }

  /** Every index within range. */
  static boolean valid(GeomState g) {
    for (GeomState.Edge e : g.edg) {
      if (e.v0 < 0 || e.v0 >= g.vtx.size() || e.v1 < 0 || e.v1 >= g.vtx.size()) {
        return false;
      }
      if (e.up > g.nSub || e.down > g.nSub || e.mfd >= g.mfd.size()) {
        return false;
      }
    }
    for (GeomState.Face f : g.fac) {
      if (f.up > g.nSub || f.down > g.nSub || f.mfd >= g.mfd.size()) {
        return false;
      }
      for (int e : f.edges) {
        if (e < 0 || e >= g.edg.size()) {
          return false;
        }
      }
    }
    return true;
  }

  // ---- 2D fillets and chamfers ------------------------------------------------------------

  /** Rounds (fillet) or cuts (chamfer) the listed vertices between two straight edges. */
  private static void corners(Object h, Object inCp, Object outCp, boolean round) throws Throwable {
    GeomState g = geom(h);
    Prop in = Props.opt(inCp);
    g.tag(0);
    if (g.sdim != 2) {
      throw Natives.fail("Fillet_and_chamfer_only_in_2D");
    }
    int[] pts = Props.ints(in, "point");
    double[] r = Props.dbls(in, round ? "radii" : "dist1");
    if (pts == null || r == null || r.length == 0) {
      report(g, inCp, outCp, 1);
      return;
    }
    for (int k = 0; k < pts.length; k++) {
      int v = pts[k];
      double rad = r[Math.min(k, r.length - 1)];
      ArrayList<Integer> inc = new ArrayList<>();
      for (int e = 0; e < g.edg.size(); e++) {
        if (g.edg.get(e).v0 == v || g.edg.get(e).v1 == v) {
          inc.add(e);
        }
      }
      if (inc.size() != 2 || !g.straight(inc.get(0)) || !g.straight(inc.get(1))) {
        continue;
      }
      int e1 = inc.get(0);
      int e2 = inc.get(1);
      double[] p = g.vtx.get(v).x;
      double[] q1 = g.vtx.get(other(g.edg.get(e1), v)).x;
      double[] q2 = g.vtx.get(other(g.edg.get(e2), v)).x;
      double[] u1 = Arr.unit(Arr.sub(q1, p));
      double[] u2 = Arr.unit(Arr.sub(q2, p));
      double cos = Math.max(-1, Math.min(1, Arr.dot(u1, u2)));
      double half = Math.acos(cos) / 2;
      double t = round ? rad / Math.tan(half) : rad;
      if (t <= 0 || t >= Arr.dist(p, q1) || t >= Arr.dist(p, q2) || half <= 1e-9) {
        throw Natives.fail("Fillet_radius_too_large");
      }
      double[] a = {p[0] + t * u1[0], p[1] + t * u1[1]};
      double[] b = {p[0] + t * u2[0], p[1] + t * u2[1]};
      // the vertex moves to a; a new vertex at b; the two edges now end there
      g.vtx.get(v).x = a;
      int vb = g.addVtx(b, -1);
      GeomState.Edge ed2 = g.edg.get(e2);
      if (ed2.v0 == v) {
        ed2.v0 = vb;
      } else {
        ed2.v1 = vb;
      }
      retrace(g, e1);
      retrace(g, e2);
      GeomState.Edge ed1 = g.edg.get(e1);
      // the new edge runs from a to b with the sides of the first edge as they face the corner
      boolean e1IntoV = ed1.v1 == v;
      int up = e1IntoV ? ed1.up : ed1.down;
      int down = e1IntoV ? ed1.down : ed1.up;
      int ne = round ? Shapes.arc(g, v, vb, p, Math.sin(half)) : Shapes.line(g, v, vb);
      g.edg.get(ne).up = up;
      g.edg.get(ne).down = down;
    }
    report(g, inCp, outCp, 1);
  }

  private static int other(GeomState.Edge e, int v) {
    return e.v0 == v ? e.v1 : e.v0;
  }

  /** Makes edge e a straight line between its (moved) vertices again. */
  private static void retrace(GeomState g, int e) {
    GeomState.Edge x = g.edg.get(e);
    MfdState m = MfdState.bezierCurve(new double[][] {g.vtx.get(x.v0).x.clone(), g.vtx.get(x.v1).x.clone()}, null);
    if (x.mfd >= 0) {
      g.mfd.set(x.mfd, m);
    } else {
      x.mfd = g.addMfd(m);
    }
    x.t0 = 0;
    x.t1 = 1;
  }

  // ---- associations ---------------------------------------------------------------------

  private static void registerAssoc() {
    on("GeomAssoc", "createAssoc", (s, a) -> {
      setPeer(a[0], new Assoc());
      return null;
    });
    on("GeomAssoc", "createUpdate1", (s, a) -> {
      Assoc src = (Assoc) peer(a[1]);
      setPeer(a[0], inherit(new Assoc[] {src}, Props.opt(a[2]), i(a[3])));
      return null;
    });
    on("GeomAssoc", "createUpdate2", (s, a) -> {
      setPeer(a[0], inherit(assocs(a[1]), Props.opt(a[2]), 0));
      return null;
    });
    on("GeomAssoc", "createUpdate4", (s, a) -> {
      setPeer(a[0], inherit(assocs(a[1]), Props.opt(a[2]), i(a[3])));
      return null;
    });
    on("GeomAssoc", "createUpdate3", (s, a) -> {
      Object p1 = peer(a[1]);
      Object p2 = peer(a[2]);
      Assoc x = p1 instanceof Assoc ? (Assoc) p1 : new Assoc();
      Assoc y = p2 instanceof Assoc ? (Assoc) p2 : new Assoc();
      setPeer(a[0], x.then(y));
      return null;
    });
    on("GeomAssoc", "createInit1", (s, a) -> {
      GeomState ref = geom(a[1]);
      Prop pg = Props.opt(a[2]);
      int index = i(a[3]);
      boolean splitting = Natives.z(a[4]);
      Assoc r = new Assoc();
      r.refCounts = Assoc.counts(ref);
      int[][] o = origins(pg, splitting ? index : 0);
      if (o != null) {
        for (int d = 0; d < 4; d++) {
          int[] inp = o[2 * d];
          int[] ent = o[2 * d + 1];
          if (splitting) {
            r.map[d] = new int[inp.length];
            for (int j = 0; j < inp.length; j++) {
              r.map[d][j] = inp[j] >= 0 ? ent[j] + 1 : 0;
            }
          } else {
            int n = 0;
            for (int j = 0; j < inp.length; j++) {
              if (inp[j] == index) {
                n = Math.max(n, ent[j] + 1);
              }
            }
            r.map[d] = new int[n];
            if (r.inv == null) {
              r.inv = new int[4][];
            }
            r.inv[d] = new int[inp.length];
            for (int j = 0; j < inp.length; j++) {
              if (inp[j] == index && ent[j] >= 0) {
                r.map[d][ent[j]] = j + 1;
                r.inv[d][j] = ent[j] + 1;
              }
            }
          }
        }
      }
      setPeer(a[0], r);
      return null;
    });
    on("GeomAssoc", "createInit2", (s, a) -> {
      Assoc r = new Assoc();
      int d = i(a[1]);
      int[] vt = (int[]) a[11];
      int[] et = (int[]) a[12];
      int[] st = (int[]) a[13];
      r.map[0] = vt == null ? new int[0] : vt.clone();
      if (d >= 2) {
        r.map[1] = et == null ? new int[0] : et.clone();
      }
      if (d >= 1) {
        r.map[d] = st == null ? new int[0] : st.clone();
      }
      setPeer(a[0], r);
      return null;
    });
    on("GeomAssoc", "createFromSerialization", (s, a) -> {
      setPeer(a[0], Assoc.deserialize((int[]) a[1]));
      return null;
    });
    on("GeomAssoc", "cleanupNative", (s, a) -> {
      setPeer(a[0], null);
      return null;
    });
    on("GeomAssoc", "duplicate", (s, a) -> {
      Object p = peer(a[0]);
      setPeer(a[1], p instanceof Assoc ? ((Assoc) p).copy() : new Assoc());
      return null;
    });
    on("GeomAssoc", "getInd", (s, a) -> {
      Assoc r = assoc(a[0]);
      int d = i(a[3]);
      return Assoc.row(r.ind(d, geom(a[1]).nDom(d)), d, geom(a[1]).sdim);
    });
    on("GeomAssoc", "getInvertInd", (s, a) -> {
      Assoc r = assoc(a[0]);
      int d = i(a[3]);
      return Assoc.row(r.invert(d, geom(a[2]).nDom(d)), d, geom(a[2]).sdim);
    });
    on("GeomAssoc", "getSerialization", (s, a) -> assoc(a[0]).serialize());
    on("GeomAssoc", "checkCompatibility", (s, a) -> Arrays.equals(assoc(a[0]).refCounts, Assoc.counts(geom(a[1]))));
  }

  private static Assoc assoc(Object cp) {
    Object p = peer(cp);
    return p instanceof Assoc ? (Assoc) p : new Assoc();
  }

  private static Assoc[] assocs(Object cps) {
    Object[] a = (Object[]) cps;
    Assoc[] r = new Assoc[a.length];
    for (int k = 0; k < a.length; k++) {
      Object p = peer(a[k]);
      r[k] = p instanceof Assoc ? (Assoc) p : null;
    }
    return r;
  }

  /** A result's association through its entities' origins to the inputs' associations. */
  private static Assoc inherit(Assoc[] src, Prop out, int piece) {
    Assoc r = new Assoc();
    for (Assoc x : src) {
      if (x != null) {
        r.refCounts = x.refCounts.clone();
        break;
      }
    }
    int[][] o = origins(out, piece);
    if (o == null) {
      return r;
    }
    for (int d = 0; d < 4; d++) {
      int[] inp = o[2 * d];
      int[] ent = o[2 * d + 1];
      r.map[d] = new int[inp.length];
      for (int j = 0; j < inp.length; j++) {
        Assoc x = inp[j] >= 0 && inp[j] < src.length ? src[inp[j]] : null;
        r.map[d][j] = x != null && ent[j] >= 0 && ent[j] < x.map[d].length ? x.map[d][ent[j]] : 0;
      }
    }
    return r;
  }
}
