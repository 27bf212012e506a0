// Stand-in for the program's native library: the mesher's natives (Mesh), answered from the stored mesh.
package com.mivalio.stubs.nat;

import static com.mivalio.stubs.nat.Natives.d;
import static com.mivalio.stubs.nat.Natives.geom;
import static com.mivalio.stubs.nat.Natives.i;
import static com.mivalio.stubs.nat.Natives.mesh;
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
 * Mesh natives: meshing writes the new mesh onto the target handle (a duplicate of the input
 * mesh) and reports "mesheddom"; the getters fill the arrays the Java side sized from the counts
 * that the same stored mesh gives.
 */
final class MeshNatives {

  private MeshNatives() {
  }

  static void register() {
    on("Mesh", "initWS", (s, a) -> {
      setPeer(a[0], new MeshState(-1));
      return null;
    });
    on("Mesh", "initWS1", (s, a) -> {
      setPeer(a[0], new MeshState(i(a[1])));
      return null;
    });
    on("Mesh", "allocateMeshVtx", (s, a) -> {
      MeshState m = mesh(a[0]);
      m.p.clear();
      for (int k = 0; k < i(a[1]); k++) {
        m.addPoint(new double[Math.max(0, m.sdim)]);
      }
      return null;
    });
    on("Mesh", "allocateElem", (s, a) -> {
      MeshState m = mesh(a[0]);
      MeshState.Type t = new MeshState.Type((String) a[1]);
      int ne = i(a[2]);
      t.elem = new int[t.nNodes][ne];
      t.param = new double[t.nNodes * t.edim][i(a[3])];
      t.hasParam = i(a[3]) > 0;
      t.dom = new int[i(a[4])];
      t.ud = new int[2][i(a[5])];
      t.hasUd = i(a[5]) > 0;
      m.types.add(t);
      return null;
    });
    on("Mesh", "duplicate", (s, a) -> {
      setPeer(a[1], mesh(a[0]).copy());
      return null;
    });
    on("Mesh", "cleanupWS", (s, a) -> {
      if (a[0] != null) {
        setPeer(a[0], null);
      }
      return null;
    });
    on("Mesh", "initProxy", (s, a) -> {
      setPeer(a[1], mesh(a[0]).copy());
      return null;
    });
    on("Mesh", "updateFromProxy", (s, a) -> {
      setPeer(a[0], mesh(a[1]).copy());
      return null;
    });
    on("Mesh", "setMeshVtx", (s, a) -> {
      MeshState m = mesh(a[0]);
      double[][] c = (double[][]) a[1];
      m.p.clear();
      int n = c.length == 0 ? 0 : c[0].length;
      for (int k = 0; k < n; k++) {
        double[] x = new double[c.length];
        for (int q = 0; q < c.length; q++) {
          x[q] = c[q][k];
        }
        m.addPoint(x);
      }
      return null;
    });
    on("Mesh", "setElem", (s, a) -> {
      MeshState m = mesh(a[0]);
      MeshState.Type t = new MeshState.Type((String) a[1]);
      int[][] el = (int[][]) a[2];
      double[][] par = (double[][]) a[3];
      int[] gd = (int[]) a[4];
      int[][] ud = (int[][]) a[5];
      t.elem = Arr.copy(el);
      int ne = el.length == 0 ? 0 : el[0].length;
      t.hasParam = par != null && par.length > 0 && par[0].length == ne && ne > 0;
      t.param = t.hasParam ? Arr.copy(par) : new double[t.nNodes * t.edim][0];
      t.dom = gd == null ? new int[ne] : gd.clone();
      t.hasUd = ud != null && ud.length == 2 && ud[0].length == ne && ne > 0;
      t.ud = t.hasUd ? Arr.copy(ud) : new int[2][0];
      m.types.add(t);
      m.domainsFromElements();
      return null;
    });
    on("Mesh", "mergeMaxDimElem", (s, a) -> {
      MeshState m = mesh(a[0]);
      ArrayList<MeshState.Type> out = new ArrayList<>();
      for (MeshState.Type t : m.types) {
        MeshState.Type same = null;
        for (MeshState.Type o : out) {
          if (o.name.equals(t.name)) {
            same = o;
          }
        }
        if (same != null && t.edim == m.sdim) {
          out.set(out.indexOf(same), MeshState.merge(same, t));
        } else {
          out.add(t);
        }
      }
      m.types = out;
      return null;
    });

    // ---- meshing
    on("Mesh", "init", (s, a) -> {
      GeomState g = geom(a[1]);
      Prop in = Props.opt(a[2]);
      MeshBuilder.Sizes sz = MeshBuilder.sizes(g, in);
      MeshState m = MeshBuilder.free(g, sz, Props.selection(in, "subdomain"));
      keepUnselected(mesh(a[0]), m, in);
      setPeer(a[0], m);
      meshed(m, Props.opt(a[3]));
      return null;
    });
    on("Mesh", "initMap", (s, a) -> {
      GeomState g = geom(a[1]);
      Prop in = Props.opt(a[2]);
      MeshState m = MeshShapes.mapped(g, MeshBuilder.sizes(g, in), in);
      setPeer(a[0], m);
      meshed(m, Props.opt(a[3]));
      return null;
    });
    on("Mesh", "initSweep", (s, a) -> {
      GeomState g = geom(a[1]);
      Prop in = Props.opt(a[2]);
      MeshState m = MeshShapes.swept(g, MeshBuilder.sizes(g, in), in);
      setPeer(a[0], m);
      meshed(m, Props.opt(a[3]));
      return null;
    });
    on("Mesh", "initBndLayer", (s, a) -> {
      GeomState g = geom(a[1]);
      Prop in = Props.opt(a[2]);
      MeshState m = MeshShapes.boundaryLayer(g, MeshBuilder.sizes(g, in), in);
      setPeer(a[0], m);
      meshed(m, Props.opt(a[3]));
      return null;
    });
    on("Mesh", "refine", (s, a) -> {
      MeshState m = mesh(a[0]);
      Prop in = Props.opt(a[2]);
      int times = Math.max(1, Props.integer(in, "rcount", 1));
      for (int k = 0; k < times; k++) {
        MeshOps.refine(m);
      }
      snapToGeometry(m, a[1] == null ? null : peer(a[1]));
      meshed(m, Props.opt(a[3]));
      return null;
    });
    on("Mesh", "getBndLayerDefaults", (s, a) -> {
      GeomState g = geom(a[1]);
      Prop out = Props.of(a[2]);
      Props.put(out, "blbnd", MeshShapes.exterior(g));
      Props.put(out, "blhminfact", 5.0);
      Props.put(out, "blnlayers", new int[] {8});
      Props.put(out, "blstretch", new double[] {1.2});
      return null;
    });
    on("Mesh", "getInitMapDefaults", (s, a) -> {
      GeomState g = geom(a[1]);
      Prop out = Props.of(a[3]);
      MeshShapes.mapDefaults(g, Props.opt(a[2]), out);
      return null;
    });
    on("Mesh", "getExtrudeDefaults", (s, a) -> {
      MeshState m = mesh(a[0]);
      Prop p = Props.opt(a[1]);
      double[][] dist = Props.dbl2(p, "distance");
      double[] dd = dist != null && dist.length > 0 ? dist[0] : new double[] {1};
      double h = meanEdge(m);
      int[] r = new int[dd.length];
      double prev = 0;
      for (int k = 0; k < dd.length; k++) {
        r[k] = Math.max(1, (int) Math.round(Math.abs(dd[k] - prev) / h));
        prev = dd[k];
      }
      return r;
    });
    on("Mesh", "getRevolveDefaults", (s, a) -> {
      MeshState m = mesh(a[0]);
      Prop p = Props.opt(a[1]);
      double[] ang = Props.dbls(p, "angles");
      double span = ang == null || ang.length == 0 ? 2 * Math.PI : ang.length == 1 ? ang[0] : ang[1] - ang[0];
      double r = 0;
      for (double[] x : m.p) {
        r = Math.max(r, Math.abs(x[0]));
      }
      double h = meanEdge(m);
      return Math.max(4, (int) Math.ceil(Math.abs(span) * Math.max(r, h) / h));
    });
    on("Mesh", "embed", (s, a) -> {
      MeshState m2 = mesh(a[0]);
      GeomState g2 = geom(a[2]);
      GeomState t = geom(a[3]);
      Prop p = Props.opt(a[4]);
      double[][] wp = Props.dbl2(p, "wrkpln");
      double[][] frame = wp == null ? new double[][] {{0, 0, 0}, {1, 0, 0}, {0, 1, 0}} : GeomNatives.frame(wp);
      GeomState g3 = Shapes.embed(g2, frame[0], frame[1], frame[2]);
      boolean asm = t.assembly;
      t.copyFrom(g3);
      t.assembly = asm;
      MeshState m3 = MeshOps.embed(m2, t);
      for (int k = 0; k < m3.p.size(); k++) {
        double[] q = m3.p.get(k);
        m3.p.set(k, MeshOps.toFrame(frame, q));
      }
      setPeer(a[1], m3);
      return null;
    });
    on("Mesh", "extrude", (s, a) -> {
      extend(a[0], a[1], Props.opt(a[2]), true);
      return null;
    });
    on("Mesh", "revolve", (s, a) -> {
      extend(a[0], a[1], Props.opt(a[2]), false);
      return null;
    });
    on("Mesh", "toGeom", (s, a) -> {
      MeshState m = mesh(a[0]);
      GeomState g = geom(a[2]);
      MeshOps.toGeom(m, g);
      return null;
    });

    // ---- edits
    on("Mesh", "enrich", (s, a) -> {
      MeshState m = mesh(a[0]);
      for (MeshState.Type t : m.types) {
        if (t.edim >= 1 && t.edim < m.sdim && !t.hasParam) {
          t.param = new double[t.nNodes * t.edim][t.ne()];
          for (int k = 0; k < t.ne(); k++) {
            for (int q = 0; q < t.nNodes; q++) {
              double[] x = m.p.get(t.elem[q][k]);
              for (int c = 0; c < t.edim; c++) {
                t.param[q * t.edim + c][k] = x[Math.min(c, x.length - 1)];
              }
            }
          }
          t.hasParam = true;
        }
        if (t.edim == m.sdim - 1 && !t.hasUd) {
          t.ud = new int[2][t.ne()];
          t.hasUd = true;
          upDownFromElements(m, t);
        }
      }
      return null;
    });
    on("Mesh", "del", (s, a) -> {
      MeshState m = mesh(a[0]);
      Prop in = Props.opt(a[1]);
      boolean[][] drop = new boolean[m.nDom.length][];
      String[] keys = {"point", "edge", m.sdim == 3 ? "face" : "boundary", "subdomain"};
      for (int dd = 0; dd < m.nDom.length; dd++) {
        drop[dd] = new boolean[m.nDom[dd]];
        String key = dd == m.sdim ? "subdomain" : dd == m.sdim - 1 ? "boundary" : keys[dd];
        int[] sel = Props.ints(in, key);
        if (sel == null && dd == 2 && m.sdim == 3) {
          sel = Props.ints(in, "face");
        }
        if ("all".equals(Props.str(in, key, null))) {
          Arrays.fill(drop[dd], true);
        } else if (sel != null) {
          for (int x : sel) {
            if (x >= 1 && x <= drop[dd].length) {
              drop[dd][x - 1] = true;
            }
          }
        }
      }
      MeshOps.deleteDomains(m, drop);
      meshed(m, Props.opt(a[2]));
      return null;
    });
    on("Mesh", "removeUnusedDom", (s, a) -> {
      MeshOps.removeUnusedDom(mesh(a[0]));
      return null;
    });
    on("Mesh", "copy", (s, a) -> {
      MeshState m = mesh(a[0]);
      MeshShapes.copyFace(m, geom(a[1]), Props.opt(a[2]));
      meshed(m, Props.opt(a[3]));
      return null;
    });
    on("Mesh", "delaunay", (s, a) -> {
      MeshState m = mesh(a[0]);
      MeshShapes.delaunay(m, (double[][]) a[1], (int[][]) a[2]);
      return null;
    });
    on("Mesh", "improveQual", (s, a) -> {
      MeshOps.smooth(mesh(a[0]), Math.max(1, Props.integer(Props.opt(a[1]), "niter", 3)));
      return null;
    });
    on("Mesh", "quad2Tri", (s, a) -> {
      MeshOps.toSimplex(mesh(a[0]), true, false, false, null);
      return null;
    });
    on("Mesh", "hex2Tet", (s, a) -> {
      MeshOps.toSimplex(mesh(a[0]), true, true, true, null);
      return null;
    });
    on("Mesh", "prism2Tet", (s, a) -> {
      MeshOps.toSimplex(mesh(a[0]), true, true, false, null);
      return null;
    });
    on("Mesh", "convert", (s, a) -> {
      MeshState m = mesh(a[0]);
      MeshOps.toSimplex(m, true, true, true, Props.ints(Props.opt(a[1]), "subdomain"));
      meshed(m, Props.opt(a[2]));
      return null;
    });

    // ---- getters
    on("Mesh", "getSdim", (s, a) -> mesh(a[0]).sdim);
    on("Mesh", "getNDom", (s, a) -> {
      MeshState m = mesh(a[0]);
      int dim = i(a[1]);
      return dim >= 0 && dim < m.nDom.length ? m.nDom[dim] : 0;
    });
    on("Mesh", "getBndUpDown", (s, a) -> {
      MeshState m = mesh(a[0]);
      int[][] out = (int[][]) a[1];
      for (int b = 0; b < out[0].length; b++) {
        int[] ud = m.upDownOf(b);
        out[0][b] = ud[0];
        out[1][b] = ud[1];
      }
      return null;
    });
    on("Mesh", "getVtxCoord", (s, a) -> {
      MeshState m = mesh(a[0]);
      double[][] out = (double[][]) a[1];
      for (int v = 0; out.length > 0 && v < out[0].length && v < m.vtxCoord.length; v++) {
        for (int q = 0; q < out.length && m.vtxCoord[v] != null && q < m.vtxCoord[v].length; q++) {
          out[q][v] = m.vtxCoord[v][q];
        }
      }
      return null;
    });
    on("Mesh", "getNumTypes", (s, a) -> mesh(a[0]).types.size());
    on("Mesh", "getTypes", (s, a) -> {
      MeshState m = mesh(a[0]);
      String[] r = new String[m.types.size()];
      for (int k = 0; k < r.length; k++) {
        r[k] = m.types.get(k).name;
      }
      return r;
    });
    on("Mesh", "getNumVertices", (s, a) -> mesh(a[0]).type(i(a[1])).nVert);
    on("Mesh", "getNumNodes", (s, a) -> mesh(a[0]).type(i(a[1])).nNodes);
    on("Mesh", "getEDim", (s, a) -> mesh(a[0]).type(i(a[1])).edim);
    on("Mesh", "getNumMeshVtx", (s, a) -> mesh(a[0]).p.size());
    on("Mesh", "getNumElem", (s, a) -> mesh(a[0]).type(i(a[1])).ne());
    on("Mesh", "getNumParam", (s, a) -> {
      MeshState.Type t = mesh(a[0]).type(i(a[1]));
      return t.param.length == 0 ? 0 : t.param[0].length;
    });
    on("Mesh", "getNumDom", (s, a) -> mesh(a[0]).type(i(a[1])).dom.length);
    on("Mesh", "getNumUpDown", (s, a) -> mesh(a[0]).type(i(a[1])).ud[0].length);
    on("Mesh", "getMeshVtx", (s, a) -> {
      MeshState m = mesh(a[0]);
      float[][] out = (float[][]) a[1];
      for (int k = 0; out.length > 0 && k < out[0].length; k++) {
        for (int q = 0; q < out.length; q++) {
          out[q][k] = (float) m.p.get(k)[q];
        }
      }
      return null;
    });
    on("Mesh", "getP", (s, a) -> {
      MeshState m = mesh(a[0]);
      double[][] out = (double[][]) a[1];
      for (int k = 0; out.length > 0 && k < out[0].length; k++) {
        for (int q = 0; q < out.length; q++) {
          out[q][k] = m.p.get(k)[q];
        }
      }
      return null;
    });
    on("Mesh", "getBounds", (s, a) -> {
      MeshState m = mesh(a[0]);
      double[] out = (double[]) a[1];
      for (int q = 0; 2 * q + 1 < out.length; q++) {
        double lo = Double.POSITIVE_INFINITY;
        double hi = Double.NEGATIVE_INFINITY;
        for (double[] x : m.p) {
          lo = Math.min(lo, x[q]);
          hi = Math.max(hi, x[q]);
        }
        out[2 * q] = m.p.isEmpty() ? 0 : lo;
        out[2 * q + 1] = m.p.isEmpty() ? 0 : hi;
      }
      return null;
    });
    on("Mesh", "getElem", (s, a) -> {
      MeshState.Type t = mesh(a[0]).type(i(a[2]));
      copyInto(t.elem, (int[][]) a[1]);
      return null;
    });
    on("Mesh", "getParam", (s, a) -> {
      MeshState.Type t = mesh(a[0]).type(i(a[2]));
      double[][] out = (double[][]) a[1];
      for (int r = 0; r < out.length && r < t.param.length; r++) {
        System.arraycopy(t.param[r], 0, out[r], 0, Math.min(out[r].length, t.param[r].length));
      }
      return null;
    });
    on("Mesh", "getGeomDom", (s, a) -> {
      MeshState.Type t = mesh(a[0]).type(i(a[2]));
      int[] out = (int[]) a[1];
      System.arraycopy(t.dom, 0, out, 0, Math.min(out.length, t.dom.length));
      return null;
    });
    on("Mesh", "getUpDown", (s, a) -> {
      MeshState.Type t = mesh(a[0]).type(i(a[2]));
      copyInto(t.ud, (int[][]) a[1]);
      return null;
    });
    on("Mesh", "getVolume", (s, a) -> {
      MeshState m = mesh(a[0]);
      MeshState.Type t = m.type(i(a[2]));
      double[] out = (double[]) a[1];
      for (int k = 0; k < out.length && k < t.ne(); k++) {
        out[k] = m.measure(t, k);
      }
      return null;
    });
    on("Mesh", "calcQual", (s, a) -> {
      MeshState m = mesh(a[0]);
      MeshState.Type t = m.type(i(a[2]));
      double[] out = (double[]) a[1];
      for (int k = 0; k < out.length && k < t.ne(); k++) {
        out[k] = m.quality(t, k);
      }
      return null;
    });
    on("Mesh", "getStatistics", (s, a) -> {
      MeshState m = mesh(a[0]);
      int dim = i(a[1]);
      int[] doms = (int[]) a[2];
      int[] nTypes = (int[]) a[4];
      int[] itypes = (int[]) a[5];
      int[] nelem = (int[]) a[6];
      double minq = 1;
      double minv = Double.POSITIVE_INFINITY;
      double maxv = 0;
      int n = 0;
      for (int ti = 0; ti < m.types.size(); ti++) {
        MeshState.Type t = m.types.get(ti);
        if (t.edim != dim) {
          continue;
        }
        int cnt = 0;
        for (int k = 0; k < t.ne(); k++) {
          if (contains(doms, t.dom[k])) {
            cnt++;
            minq = Math.min(minq, m.quality(t, k));
            double v = m.measure(t, k);
            minv = Math.min(minv, v);
            maxv = Math.max(maxv, v);
          }
        }
        if (cnt > 0 && n < itypes.length) {
          itypes[n] = ti;
          nelem[n] = cnt;
          n++;
        }
      }
      nTypes[0] = n;
      ((double[]) a[7])[0] = minq;
      ((double[]) a[8])[0] = n == 0 ? 0 : minv;
      ((double[]) a[9])[0] = maxv;
      return null;
    });
    on("Mesh", "adj", (s, a) -> {
      adj(mesh(a[0]), (int[][]) a[1], Props.of(a[2]));
      return null;
    });
    on("Mesh", "isSimplexElem", (s, a) -> mesh(a[0]).type(i(a[1])).simplex());
    on("Mesh", "isBlockElem", (s, a) -> mesh(a[0]).type(i(a[1])).block());
    on("Mesh", "isPrismElem", (s, a) -> mesh(a[0]).type(i(a[1])).prism());
    on("Mesh", "getElemOrder", (s, a) -> mesh(a[0]).type(i(a[1])).order);
    on("Mesh", "meshedDomains", (s, a) -> {
      MeshState m = mesh(a[0]);
      int dim = i(a[1]);
      int[] out = (int[]) a[3];
      for (int k = 0; k < out.length && dim < m.meshed.length && k < m.meshed[dim].length; k++) {
        out[k] = m.meshed[dim][k] ? 1 : 0;
      }
      return null;
    });
    on("Mesh", "enrichedDom", (s, a) -> mesh(a[0]).type(i(a[1])).dom.length == mesh(a[0]).type(i(a[1])).ne());
    on("Mesh", "enrichedUpDown", (s, a) -> mesh(a[0]).type(i(a[1])).hasUd);
    on("Mesh", "enrichedParam", (s, a) -> mesh(a[0]).type(i(a[1])).hasParam);
    on("Mesh", "getShape", (s, a) -> shape(mesh(a[0]), i(a[1]), i(a[2])));
    on("Mesh", "checkAgainstGeom", (s, a) -> {
      checkAgainst(mesh(a[0]), geom(a[1]));
      return null;
    });
    on("Mesh", "checkValidMesh", (s, a) -> {
      checkValid(mesh(a[0]));
      return null;
    });
    on("Mesh", "checkValid", (s, a) -> {
      MeshState m = mesh(a[0]);
      checkValid(m);
      Object g = peer(a[1]);
      if (g instanceof GeomState) {
        checkAgainst(m, (GeomState) g);
      }
      return null;
    });

    // ---- static
    on("Mesh", "tsearch", (s, a) -> MeshShapes.tsearch(i(a[0]), (double[][]) a[1], (int[][]) a[2], (double[][]) a[3], null));
    on("Mesh", "tsearchcoord", (s, a) -> MeshShapes.tsearch(i(a[0]), (double[][]) a[1], (int[][]) a[2], (double[][]) a[3],
        (double[][]) a[4]));
    on("Mesh", "griddata", (s, a) -> MeshShapes.griddata(i(a[0]), (double[][]) a[1], (double[][]) a[2], (int[][]) a[3],
        Natives.z(a[4]), Natives.z(a[5]), (double[]) a[6], (double[][]) a[7]));
    on("Mesh", "getGpNative", (s, a) -> Quadrature.points((String) a[0], i(a[1])));
    on("Mesh", "getGpWNative", (s, a) -> Quadrature.weights((String) a[0], i(a[1])));
    on("Mesh", "getHautoParamsNative", (s, a) -> hautoParams(i(a[0]), i(a[1])));

    // data of a native object by name, for the exchange classes
    on("Vector2DblExch", "getData", (s, a) -> data(peer(a[0]), (String) a[1], double[][].class));
    on("Vector2IntExch", "getData", (s, a) -> data(peer(a[0]), (String) a[1], int[][].class));
    on("Vector3IntExch", "getData", (s, a) -> data(peer(a[0]), (String) a[1], int[][][].class));
    on("Vector3DblExch", "getData", (s, a) -> data(peer(a[0]), (String) a[1], double[][][].class));
  }

  private static boolean contains(int[] a, int x) {
    if (a == null) {
      return true;
    }
    for (int v : a) {
      if (v == x) {
        return true;
      }
    }
    return false;
  }

  private static void copyInto(int[][] src, int[][] out) {
    for (int r = 0; r < out.length && r < src.length; r++) {
      System.arraycopy(src[r], 0, out[r], 0, Math.min(out[r].length, src[r].length));
    }
  }

  /** "mesheddom": per dimension, the meshed domains (1-based). */
  static void meshed(MeshState m, Prop out) {
    if (out == null || m.sdim < 0) {
      return;
    }
    m.markMeshed();
    int[][] r = new int[m.sdim + 1][];
    for (int d = 0; d <= m.sdim; d++) {
      Arr.Ints l = new Arr.Ints();
      for (int k = 0; k < m.meshed[d].length; k++) {
        if (m.meshed[d][k]) {
          l.add(k + 1);
        }
      }
      r[d] = l.toArray();
    }
    Props.put(out, "mesheddom", r);
  }

  /**
   * When only some subdomains are meshed again, the old mesh's elements of the others stay
   * (where the old mesh has any); their vertices are added to the new mesh.
   */
  private static void keepUnselected(MeshState old, MeshState m, Prop in) {
    int[] sel = Props.selection(in, "subdomain");
    if (sel == null || old == null || old.types.isEmpty() || old.sdim != m.sdim) {
      return;
    }
    boolean[] selected = new boolean[m.nDom[m.sdim]];
    for (int x : sel) {
      if (x >= 1 && x <= selected.length) {
        selected[x - 1] = true;
      }
    }
    MeshBuilder.Points pts = new MeshBuilder.Points(m, MeshOps.extent(m));
    int[] map = new int[old.p.size()];
    for (int k = 0; k < map.length; k++) {
      map[k] = -1;
    }
    for (MeshState.Type t : old.types) {
      if (t.edim != m.sdim) {
        continue;
      }
      MeshState.Builder b = new MeshState.Builder(t.name);
      for (int k = 0; k < t.ne(); k++) {
        int dd = t.dom[k];
        if (dd < 0 || dd >= selected.length || selected[dd]) {
          continue;
        }
        int[] e = new int[t.nNodes];
        for (int q = 0; q < t.nNodes; q++) {
          int v = t.elem[q][k];
          if (map[v] < 0) {
            map[v] = pts.add(old.p.get(v));
          }
          e[q] = map[v];
        }
        b.add(e, dd, 0, 0, null);
      }
      m.add(b);
    }
    m.markMeshed();
  }

  /** Moves refined boundary vertices of curved edges onto the geometry (2D). */
  private static void snapToGeometry(MeshState m, Object g) {
    if (!(g instanceof GeomState) || m.sdim != 2) {
      return;
    }
    GeomState geo = (GeomState) g;
    for (MeshState.Type t : m.types) {
      if (t.edim != 1) {
        continue;
      }
      for (int k = 0; k < t.ne(); k++) {
        int e = t.dom[k];
        if (e < 0 || e >= geo.edg.size() || geo.straight(e)) {
          continue;
        }
        for (int q = 0; q < t.nNodes; q++) {
          int v = t.elem[q][k];
          double[] r = geo.edgeInvert(e, m.p.get(v));
          m.p.set(v, geo.edgePoint(geo.edg.get(e), r[0]));
        }
      }
    }
  }

  /** Extrudes or revolves the embedded 2D mesh and its geometry (both replaced in place). */
  private static void extend(Object meshCp, Object geomCp, Prop p, boolean extrude) throws Throwable {
    MeshState m3 = mesh(meshCp);
    GeomState g3 = geom(geomCp);
    double[][] frame = new double[3][];
    GeomState b = Shapes.planar(g3, frame);
    double[][] wp = Props.dbl2(p, "wrkpln");
    double[][] outFrame = wp != null ? GeomNatives.frame(wp) : frame;
    // the base mesh in the plane's coordinates
    MeshState base = new MeshState(2);
    for (double[] x : m3.p) {
      double[] d = Arr.sub(x, frame[0]);
      base.addPoint(new double[] {Arr.dot(d, frame[1]), Arr.dot(d, frame[2])});
    }
    for (MeshState.Type t : m3.types) {
      base.types.add(t.copy());
    }
    int type = b.nSub > 0 ? 3 : 2;
    GeomState r = new GeomState(3, type);
    MeshState out;
    if (extrude) {
      double[][] dist = Props.dbl2(p, "distance");
      double[] dd = dist != null && dist.length > 0 ? dist[0] : new double[] {1};
      double[][] sc = Props.dbl2(p, "scale");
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
      Shapes.Made made = Shapes.extrude(r, b, z, s, type);
      int[] layers = layers(p, m3, dd);
      Shapes.toFrame(r, outFrame);
      out = MeshOps.extrude(base, r, made, z, s, layers, outFrame);
    } else {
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
      double[] ap = {ax[0][0], ax[1][0]};
      double[] ad = {ax[0][1], ax[1][1]};
      Shapes.Made made = Shapes.revolve(r, b, ap, ad, ang[0], ang[1], type);
      double[] rev = Props.dbls(p, "elrevlayers");
      int n = rev != null && rev.length > 0 ? rev.length : Math.max(4, (int) Math.ceil(Math.abs(ang[1] - ang[0]) / (Math.PI / 8)));
      int per = Math.max(1, (int) Math.ceil((double) n / made.pieces));
      Shapes.toFrame(r, outFrame);
      out = MeshOps.revolve(base, r, made, ap, ad, ang[0], ang[1], per, outFrame);
    }
    boolean asm = g3.assembly;
    g3.copyFrom(r);
    g3.assembly = asm;
    g3.gscale = g3.extent();
    setPeer(meshCp, out);
  }

  private static int[] layers(Prop p, MeshState m, double[] dd) {
    Object v = p == null ? null : p.entries().get("elextlayers");
    if (v instanceof double[][]) {
      double[][] l = (double[][]) v;
      int[] r = new int[l.length];
      for (int k = 0; k < l.length; k++) {
        r[k] = Math.max(1, l[k].length);
      }
      return r;
    }
    double h = meanEdge(m);
    int[] r = new int[dd.length];
    double prev = 0;
    for (int k = 0; k < dd.length; k++) {
      r[k] = Math.max(1, (int) Math.round(Math.abs(dd[k] - prev) / h));
      prev = dd[k];
    }
    return r;
  }

  static double meanEdge(MeshState m) {
    double s = 0;
    int n = 0;
    for (MeshState.Type t : m.types) {
      if (t.edim == 1) {
        for (int k = 0; k < t.ne(); k++) {
          s += Arr.dist(m.p.get(t.elem[0][k]), m.p.get(t.elem[t.nNodes - 1][k]));
          n++;
        }
      }
    }
    return n == 0 ? 1 : s / n;
  }

  /** The sides of boundary elements: the subdomains of the elements sharing their vertices. */
  private static void upDownFromElements(MeshState m, MeshState.Type bt) {
    java.util.HashMap<String, ArrayList<Integer>> owners = new java.util.HashMap<>();
    for (MeshState.Type t : m.types) {
      if (t.edim != m.sdim) {
        continue;
      }
      for (int k = 0; k < t.ne(); k++) {
        int[] c = new int[t.nVert];
        for (int q = 0; q < t.nVert; q++) {
          c[q] = t.elem[MeshState.cornerNode(t, q)][k];
        }
        for (int[] face : facets(t, c)) {
          owners.computeIfAbsent(key(face), x -> new ArrayList<>()).add(t.dom[k] + 1);
        }
      }
    }
    for (int k = 0; k < bt.ne(); k++) {
      int[] c = new int[bt.nVert];
      for (int q = 0; q < bt.nVert; q++) {
        c[q] = bt.elem[MeshState.cornerNode(bt, q)][k];
      }
      ArrayList<Integer> o = owners.getOrDefault(key(c), new ArrayList<>());
      bt.ud[0][k] = o.size() > 0 ? o.get(0) : 0;
      bt.ud[1][k] = o.size() > 1 ? o.get(1) : 0;
    }
  }

  private static String key(int[] c) {
    int[] s = c.clone();
    Arrays.sort(s);
    return Arrays.toString(s);
  }

  /** The corner sets of an element's facets. */
  static List<int[]> facets(MeshState.Type t, int[] c) {
    ArrayList<int[]> r = new ArrayList<>();
    switch (t.base) {
      case "edg":
        r.add(new int[] {c[0]});
        r.add(new int[] {c[1]});
        break;
      case "tri":
        r.add(new int[] {c[0], c[1]});
        r.add(new int[] {c[1], c[2]});
        r.add(new int[] {c[2], c[0]});
        break;
      case "quad":
        r.add(new int[] {c[0], c[1]});
        r.add(new int[] {c[1], c[3]});
        r.add(new int[] {c[3], c[2]});
        r.add(new int[] {c[2], c[0]});
        break;
      case "tet":
        r.add(new int[] {c[0], c[1], c[2]});
        r.add(new int[] {c[0], c[1], c[3]});
        r.add(new int[] {c[0], c[2], c[3]});
        r.add(new int[] {c[1], c[2], c[3]});
        break;
      case "prism":
        r.add(new int[] {c[0], c[1], c[2]});
        r.add(new int[] {c[3], c[4], c[5]});
        r.add(new int[] {c[0], c[1], c[3], c[4]});
        r.add(new int[] {c[1], c[2], c[4], c[5]});
        r.add(new int[] {c[0], c[2], c[3], c[5]});
        break;
      case "hex":
        r.add(new int[] {c[0], c[1], c[2], c[3]});
        r.add(new int[] {c[4], c[5], c[6], c[7]});
        r.add(new int[] {c[0], c[1], c[4], c[5]});
        r.add(new int[] {c[2], c[3], c[6], c[7]});
        r.add(new int[] {c[0], c[2], c[4], c[6]});
        r.add(new int[] {c[1], c[3], c[5], c[7]});
        break;
      default:
        break;
    }
    return r;
  }

  /** One VSparse block per (from, to) pair of dimensions, from the elements' shared vertices. */
  private static void adj(MeshState m, int[][] ijc, Prop out) {
    SparseExch[] parts = new SparseExch[ijc[0].length];
    for (int k = 0; k < parts.length; k++) {
      int from = ijc[0][k];
      int to = ijc[1][k];
      int lo = Math.min(from, to);
      int hi = Math.max(from, to);
      Arr.Ints ri = new Arr.Ints();
      Arr.Ints ci = new Arr.Ints();
      ArrayList<Double> vals = new ArrayList<>();
      if (lo == hi) {
        for (int j = 0; j < m.nDom[lo]; j++) {
          ri.add(j);
          ci.add(j);
          vals.add(1.0);
        }
      } else {
        for (int[] pair : m.incidence(lo, hi)) {
          double v = 1;
          if (lo == 0 && hi == 1) {
            List<Integer> ch = MeshOps.chain(m, pair[1]);
            int node = m.vtxNode(pair[0]);
            boolean first = !ch.isEmpty() && ch.get(0) == node;
            boolean last = !ch.isEmpty() && ch.get(ch.size() - 1) == node;
            v = first && last ? 2 : first ? 1 : -1;
          }
          ri.add(from <= to ? pair[0] : pair[1]);
          ci.add(from <= to ? pair[1] : pair[0]);
          vals.add(v);
        }
      }
      double[] vv = new double[vals.size()];
      for (int q = 0; q < vv.length; q++) {
        vv[q] = vals.get(q);
      }
      parts[k] = new SparseExch(m.nDom[from], new int[][] {ri.toArray(), ci.toArray()}, vv);
    }
    Props.put(out, "adj", new VSparseExch(parts));
  }

  /** The vertex chains of a domain's boundary (or the edge's own chain), each closed by -1. */
  private static int[] shape(MeshState m, int dim, int dom) {
    Arr.Ints r = new Arr.Ints();
    if (dim == 0) {
      for (int x : m.nodesOf(0, dom)) {
        r.add(x);
      }
      r.add(-1);
      return r.toArray();
    }
    if (dim == 1) {
      for (int x : MeshOps.chain(m, dom)) {
        r.add(x);
      }
      r.add(-1);
      return r.toArray();
    }
    // dim >= 2: the edge domains bounding it, one chain each
    for (int[] pair : m.incidence(1, dim)) {
      if (pair[1] == dom) {
        for (int x : MeshOps.chain(m, pair[0])) {
          r.add(x);
        }
        r.add(-1);
      }
    }
    return r.toArray();
  }

  private static void checkValid(MeshState m) throws Throwable {
    for (MeshState.Type t : m.types) {
      for (int[] row : t.elem) {
        for (int v : row) {
          if (v < 0 || v >= m.p.size()) {
            throw Natives.fail("Invalid_mesh");
          }
        }
      }
      for (int k = 0; k < t.ne(); k++) {
        if (t.edim <= m.sdim && t.edim < m.nDom.length && (t.dom[k] < 0 || t.dom[k] >= m.nDom[t.edim])) {
          throw Natives.fail("Invalid_mesh");
        }
      }
    }
  }

  private static void checkAgainst(MeshState m, GeomState g) throws Throwable {
    if (m.sdim != g.sdim) {
      throw Natives.fail("Mesh_and_geometry_have_different_space_dimensions");
    }
    for (int d = 0; d <= m.sdim; d++) {
      if (d < m.nDom.length && m.nDom[d] != g.nDom(d)) {
        throw Natives.fail("Mesh_and_geometry_are_not_compatible");
      }
    }
  }

  /** The size parameters of a predefined mesh size (hauto 1 to 9) for a space dimension. */
  static String[] hautoParams(int hauto, int sdim) {
    int h = Math.max(1, Math.min(9, hauto));
    double f = MeshBuilder.HAUTO[h - 1];
    double grow = 1.1 + 0.05 * h;
    double curve = 0.1 + 0.05 * h;
    return new String[] {"hmaxfact", fmt(f), "hcurve", fmt(curve), "hgrad", fmt(grow), "hcutoff", fmt(0.0005 * h),
        "hnarrow", fmt(Math.max(0.1, 1.0 / h))};
  }

  private static String fmt(double v) {
    return String.valueOf(Math.round(v * 1e6) / 1e6);
  }

  /** The mesh's (or geometry's) data by name, for Vector*Exch. */
  private static Object data(Object peer, String name, Class<?> kind) throws Throwable {
    if (peer instanceof MeshState) {
      MeshState m = (MeshState) peer;
      if (kind == double[][].class && (name.equals("p") || name.equals("vtx"))) {
        return Arr.columns(m.p, Math.max(m.sdim, 0));
      }
      for (MeshState.Type t : m.types) {
        if (t.name.equals(name)) {
          if (kind == int[][].class) {
            return Arr.copy(t.elem);
          }
          if (kind == double[][].class) {
            return Arr.copy(t.param);
          }
        }
      }
      if (kind == int[][][].class && name.equals("elem")) {
        int[][][] r = new int[m.types.size()][][];
        for (int k = 0; k < r.length; k++) {
          r[k] = Arr.copy(m.types.get(k).elem);
        }
        return r;
      }
      if (kind == double[][][].class && name.equals("param")) {
        double[][][] r = new double[m.types.size()][][];
        for (int k = 0; k < r.length; k++) {
          r[k] = Arr.copy(m.types.get(k).param);
        }
        return r;
      }
      if (kind == int[][].class && name.equals("geomdom")) {
        int[][] r = new int[m.types.size()][];
        for (int k = 0; k < r.length; k++) {
          r[k] = m.types.get(k).dom.clone();
        }
        return r;
      }
    }
    throw Natives.fail("No_data_named_" + name);
  }
}
