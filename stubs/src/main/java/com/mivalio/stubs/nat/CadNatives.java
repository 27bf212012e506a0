// Stand-in for the program's native library: the CAD kernel's natives (Cad3Part, Cad3Assembly, FlCadUtil, XtReader).
package com.mivalio.stubs.nat;

import static com.mivalio.stubs.nat.Natives.geom;
import static com.mivalio.stubs.nat.Natives.i;
import static com.mivalio.stubs.nat.Natives.on;
import static com.mivalio.stubs.nat.Natives.peer;
import static com.mivalio.stubs.nat.Natives.setPeer;

import com.mivalio.util.Prop;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/**
 * A CAD part is a stored geometry marked as CAD. Repair, cleaning and the defect finders work
 * plainly on the stored entities: short edges by length, small and sliver faces by area and
 * width, fillets as faces curved one way, holes as inner loops, gaps as nearby free edges;
 * removing them deletes or collapses those entities. Parasolid files written here carry the parts
 * as the stand-in's own data and are read back from it.
 */
final class CadNatives {

  /** The installation folder the kernel was started from. */
  static String home;

  private static final String XT_HEADER = "**ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz**************************\n"
      + "**PARASOLID !\"#$%&'()*+,-./:;<=>?@[\\]^_`{|}0123456789**************************\n"
      + "**PART1;MC=stand-in;APPL=mivalio;FORMAT=text;\n**END_OF_HEADER*****************************************************************\n";

  private CadNatives() {
  }

  static void register() {
    on("FlCadUtil", "startParasolid", (s, a) -> {
      home = (String) a[0];
      return null;
    });
    on("Cad3Part", "createCad3Part", (s, a) -> {
      GeomState g = new GeomState(3, i(a[1]));
      g.cad = true;
      setPeer(a[0], g);
      return null;
    });
    on("Cad3Assembly", "createCad3Assembly", (s, a) -> {
      Object p = peer(a[0]);
      GeomState g = p instanceof GeomState ? (GeomState) p : new GeomState(3, i(a[1]));
      g.cad = true;
      g.assembly = true;
      setPeer(a[0], g);
      return null;
    });
    on("Cad3Part", "solidify", CadNatives::solidify);
    on("Cad3Assembly", "solidify", CadNatives::solidify);
    on("Cad3Part", "createNative", (s, a) -> {
      GeomState g = geom(a[0]).copy();
      g.cad = false;
      g.assembly = false;
      g.parts = null;
      g.tag(0);
      setPeer(a[3], g);
      GeomNatives.report(g, a[1], a[2], 1);
      return null;
    });
    on("Cad3Part", "repair", (s, a) -> {
      GeomState g = geom(a[0]);
      g.tag(0);
      double tol = tol(g, Props.opt(a[1]));
      g.gtol = Math.max(g.gtol, tol / Math.max(g.gscale, 1e-300));
      collapseShort(g, tol);
      g.mergeVertices();
      Prop out = Props.opt(a[2]);
      Props.put(out, "checkresult", GeomNatives.valid(g) ? 1 : 0);
      GeomNatives.report(g, a[1], a[2], 1);
      status(out, Props.opt(a[1]), new int[] {1});
      return null;
    });
    on("Cad3Part", "clean", (s, a) -> {
      GeomState g = geom(a[0]);
      g.tag(0);
      g.dropUnusedMfds();
      g.canonize();
      GeomNatives.report(g, a[1], a[2], 1);
      return null;
    });
    on("Cad3Part", "simplify", (s, a) -> {
      GeomState g = geom(a[0]);
      g.tag(0);
      collapseShort(g, tol(g, Props.opt(a[1])));
      GeomNatives.report(g, a[1], a[2], 1);
      return null;
    });
    on("Cad3Part", "check", (s, a) -> {
      boolean ok = GeomNatives.valid(geom(a[0]));
      Props.put(Props.opt(a[2]), "checkresult", ok ? 1 : 0);
      return ok;
    });
    on("Cad3Part", "findShortEdges", (s, a) -> {
      GeomState g = geom(a[0]);
      double tol = tol(g, Props.opt(a[1]));
      ArrayList<double[]> idx = new ArrayList<>();
      ArrayList<double[]> w = new ArrayList<>();
      for (int e = 0; e < g.edg.size(); e++) {
        double len = g.edgeLength(e);
        if (len < tol) {
          idx.add(new double[] {e});
          w.add(new double[] {len});
        }
      }
      return new double[][][] {idx.toArray(new double[0][]), w.toArray(new double[0][])};
    });
    on("Cad3Part", "removeShortEdges", (s, a) -> {
      GeomState g = geom(a[0]);
      g.tag(0);
      double[][][] data = (double[][][]) a[1];
      Arr.Ints es = new Arr.Ints();
      for (double[] grp : data[0]) {
        for (double e : grp) {
          es.add((int) e);
        }
      }
      int[] list = es.toArray();
      collapse(g, list);
      GeomNatives.report(g, a[2], a[3], 1);
      status(Props.opt(a[3]), Props.opt(a[2]), ones(list.length));
      return null;
    });
    on("Cad3Part", "findSpikes", (s, a) -> {
      GeomState g = geom(a[0]);
      double tol = tol(g, Props.opt(a[1]));
      ArrayList<int[]> groups = new ArrayList<>();
      Arr.Ints ws = new Arr.Ints();
      ArrayList<Double> widths = new ArrayList<>();
      for (int f = 0; f < g.fac.size(); f++) {
        double[] aw = areaWidth(g, f);
        if (aw[1] < tol) {
          groups.add(g.fac.get(f).edges.clone());
          widths.add(aw[1]);
        }
      }
      ((double[][]) a[2])[0] = widths.stream().mapToDouble(Double::doubleValue).toArray();
      return groups.toArray(new int[0][]);
    });
    on("Cad3Part", "removeSpikes", (s, a) -> {
      GeomState g = geom(a[0]);
      g.tag(0);
      int[][] groups = (int[][]) a[1];
      Arr.Ints faces = new Arr.Ints();
      for (int[] grp : groups) {
        for (int f = 0; f < g.fac.size(); f++) {
          if (Arrays.equals(GeomState.unique(g.fac.get(f).edges), GeomState.unique(grp))) {
            faces.add(f);
          }
        }
      }
      deleteFaces(g, faces.toArray());
      GeomNatives.report(g, a[3], a[4], 1);
      status(Props.opt(a[4]), Props.opt(a[3]), ones(groups.length));
      return null;
    });
    on("Cad3Part", "findSliverFaces", (s, a) -> {
      GeomState g = geom(a[0]);
      double tol = tol(g, Props.opt(a[1]));
      Arr.Ints r = new Arr.Ints();
      ArrayList<Double> areas = new ArrayList<>();
      for (int f = 0; f < g.fac.size(); f++) {
        double[] aw = areaWidth(g, f);
        if (aw[1] < tol && aw[0] > tol * tol) {
          r.add(f);
          areas.add(aw[0]);
        }
      }
      ((double[][]) a[2])[0] = areas.stream().mapToDouble(Double::doubleValue).toArray();
      return r.toArray();
    });
    on("Cad3Part", "findSmallFaces", (s, a) -> {
      GeomState g = geom(a[0]);
      double tol = tol(g, Props.opt(a[1]));
      Arr.Ints r = new Arr.Ints();
      ArrayList<Double> areas = new ArrayList<>();
      for (int f = 0; f < g.fac.size(); f++) {
        double[] aw = areaWidth(g, f);
        if (aw[0] < tol * tol) {
          r.add(f);
          areas.add(aw[0]);
        }
      }
      ((double[][]) a[2])[0] = areas.stream().mapToDouble(Double::doubleValue).toArray();
      return r.toArray();
    });
    on("Cad3Part", "removeSmallFaces,removeSliverFaces,deleteFaces", (s, a) -> {
      GeomState g = geom(a[0]);
      g.tag(0);
      int[] faces = (int[]) a[1];
      deleteFaces(g, faces);
      GeomNatives.report(g, a[2], a[3], 1);
      status(Props.opt(a[3]), Props.opt(a[2]), ones(faces.length));
      return null;
    });
    on("Cad3Part", "findFillets", (s, a) -> {
      GeomState g = geom(a[0]);
      ArrayList<int[]> r = new ArrayList<>();
      for (int f = 0; f < g.fac.size(); f++) {
        GeomState.Face face = g.fac.get(f);
        MfdState m = face.mfd >= 0 ? g.mfd.get(face.mfd) : null;
        if (m != null && m.type.equals("MfdBezierSurf") && (m.deg[0] == 1) != (m.deg[1] == 1)) {
          r.add(new int[] {f});
        }
      }
      return r.toArray(new int[0][]);
    });
    on("Cad3Part", "removeFillets,removeHoles", (s, a) -> {
      GeomState g = geom(a[0]);
      g.tag(0);
      int[][] groups = (int[][]) a[1];
      Arr.Ints faces = new Arr.Ints();
      for (int[] grp : groups) {
        for (int f : grp) {
          faces.add(f);
        }
      }
      deleteFaces(g, faces.toArray());
      GeomNatives.report(g, a[2], a[3], 1);
      status(Props.opt(a[3]), Props.opt(a[2]), ones(groups.length));
      return null;
    });
    on("Cad3Part", "findHoles", (s, a) -> {
      GeomState g = geom(a[0]);
      ArrayList<int[]> r = new ArrayList<>();
      for (int f = 0; f < g.fac.size(); f++) {
        List<int[]> loops = g.loops(g.fac.get(f).edges);
        if (loops.size() < 2) {
          continue;
        }
        // the loops other than the longest are holes; the faces on their edges form the hole
        int outer = 0;
        double best = -1;
        for (int k = 0; k < loops.size(); k++) {
          double len = 0;
          for (int ref : loops.get(k)) {
            len += g.edgeLength(Math.abs(ref) - 1);
          }
          if (len > best) {
            best = len;
            outer = k;
          }
        }
        for (int k = 0; k < loops.size(); k++) {
          if (k == outer) {
            continue;
          }
          Arr.Ints hole = new Arr.Ints();
          for (int ref : loops.get(k)) {
            int e = Math.abs(ref) - 1;
            for (int h = 0; h < g.fac.size(); h++) {
              if (h != f && contains(g.fac.get(h).edges, e)) {
                hole.add(h);
              }
            }
          }
          int[] faces = GeomState.unique(hole.toArray());
          if (faces.length > 0) {
            r.add(faces);
          }
        }
      }
      return r.toArray(new int[0][]);
    });
    on("Cad3Part", "findGaps", (s, a) -> {
      GeomState g = geom(a[0]);
      double tol = tol(g, Props.opt(a[1])) * 10;
      ArrayList<int[]> r = new ArrayList<>();
      List<Integer> free = freeEdges(g);
      for (int x = 0; x < free.size(); x++) {
        for (int y = x + 1; y < free.size(); y++) {
          int e1 = free.get(x);
          int e2 = free.get(y);
          double[] m1 = g.edgePoints(e1, 2)[1];
          double[] m2 = g.edgePoints(e2, 2)[1];
          if (Arr.dist(m1, m2) < tol) {
            r.add(new int[] {e1, e2});
          }
        }
      }
      return r.toArray(new int[0][]);
    });
    on("Cad3Part", "removeGaps", (s, a) -> {
      GeomState g = geom(a[0]);
      g.tag(0);
      int[][] pairs = (int[][]) a[1];
      for (int[] p : pairs) {
        if (p.length < 2) {
          continue;
        }
        GeomState.Edge keep = g.edg.get(p[0]);
        GeomState.Edge drop = g.edg.get(p[1]);
        // the second edge's ends are moved onto the first's, and its faces use the first
        moveVertex(g, drop.v0, Arr.dist(g.vtx.get(drop.v0).x, g.vtx.get(keep.v0).x)
            <= Arr.dist(g.vtx.get(drop.v0).x, g.vtx.get(keep.v1).x) ? keep.v0 : keep.v1);
        moveVertex(g, drop.v1, Arr.dist(g.vtx.get(drop.v1).x, g.vtx.get(keep.v1).x)
            <= Arr.dist(g.vtx.get(drop.v1).x, g.vtx.get(keep.v0).x) ? keep.v1 : keep.v0);
        for (GeomState.Face f : g.fac) {
          for (int k = 0; k < f.edges.length; k++) {
            if (f.edges[k] == p[1]) {
              f.edges[k] = p[0];
            }
          }
        }
      }
      boolean[] ke = new boolean[g.edg.size()];
      Arrays.fill(ke, true);
      for (int[] p : pairs) {
        if (p.length > 1) {
          ke[p[1]] = false;
        }
      }
      keepAll(g, ke);
      GeomNatives.report(g, a[2], a[3], 1);
      status(Props.opt(a[3]), Props.opt(a[2]), ones(pairs.length));
      return null;
    });
    on("Cad3Part", "detachFaces", (s, a) -> {
      GeomState g = geom(a[0]);
      int[] faces = (int[]) a[1];
      Object[] parts = (Object[]) a[4];
      GeomState rest = g.copy();
      rest.tag(0);
      deleteFaces(rest, faces);
      GeomState det = g.copy();
      det.tag(0);
      boolean[] keepF = new boolean[det.fac.size()];
      for (int f : faces) {
        if (f >= 0 && f < keepF.length) {
          keepF[f] = true;
        }
      }
      boolean[] none = new boolean[det.nSub];
      for (GeomState.Face f : det.fac) {
        f.up = 0;
        f.down = 0;
      }
      det.keep(new boolean[det.vtx.size()], new boolean[det.edg.size()], keepF, none);
      det.type = det.objectType();
      GeomState[] pieces = {rest, det};
      for (int k = 0; k < 2 && k < parts.length; k++) {
        pieces[k].cad = true;
        setPeer(parts[k], pieces[k]);
      }
      GeomNatives.reportPieces(pieces, a[2], a[3], 1);
      return null;
    });
    on("Cad3Part", "knitFaces", (s, a) -> {
      GeomState[] in = GeomNatives.geoms(a[0]);
      Object[] parts = (Object[]) a[3];
      GeomState u = new GeomState(3, -1);
      for (int k = 0; k < in.length; k++) {
        GeomState c = in[k].copy();
        c.tag(k);
        u.append(c);
      }
      u.mergeVertices();
      mergeEdges(u);
      Shapes.regions3(u);
      List<GeomState> comps = components(u);
      int n = Math.min(comps.size(), parts.length);
      GeomState[] pieces = new GeomState[n];
      for (int k = 0; k < n; k++) {
        GeomState c = comps.get(k);
        if (k == n - 1) {
          for (int q = n; q < comps.size(); q++) {
            c.append(comps.get(q));
          }
        }
        c.cad = true;
        c.type = c.objectType();
        setPeer(parts[k], c);
        pieces[k] = c;
      }
      GeomNatives.reportPieces(pieces, a[1], a[2], in.length);
      return n;
    });

    // Parasolid files
    on("XtReader", "createXtReader", (s, a) -> {
      setPeer(a[0], new FileNatives.Reader((String) a[2]));
      return null;
    });
    on("XtReader", "cleanupXtReader", (s, a) -> {
      if (a[0] != null) {
        setPeer(a[0], null);
      }
      return null;
    });
    on("XtReader", "convertToGeoms", (s, a) -> {
      FileNatives.Reader r = FileNatives.reader(a[0]);
      r.objects.clear();
      String text = new String(Formats.read(r.file), StandardCharsets.ISO_8859_1);
      // A Parasolid text file written by the real kernel holds Parasolid's own data after its
      // header. This stub accepts only files that start with "**" and contain a line beginning
      // "DATA ", followed by Base64 of a Java-serialized entry list, as doSave below writes them.
      // Any other Parasolid file therefore fails here as an unrecognized file type.
      int at = text.indexOf("\nDATA ");
      if (!text.startsWith("**") || at < 0) {
        throw Natives.fail("Unrecognized_file_type.");
      }
      @SuppressWarnings("unchecked")
      List<Formats.Entry> entries = (List<Formats.Entry>) new ObjectInputStream(new ByteArrayInputStream(
          Base64.getMimeDecoder().decode(text.substring(at + 6).trim()))).readObject();
      Prop p = Props.opt(a[1]);
      double[][] tr = Props.dbl2(p, "transform");
      for (Formats.Entry e : entries) {
        GeomState g = ((GeomState) e.data).copy();
        g.cad = true;
        if (tr != null && tr.length >= 3) {
          double[][] m = new double[3][3];
          double[] b = new double[3];
          for (int q = 0; q < 3; q++) {
            for (int c = 0; c < 3; c++) {
              m[q][c] = tr[q][c];
            }
            b[q] = tr[q].length > 3 ? tr[q][3] : 0;
          }
          g.transform(m, b);
        }
        r.objects.add(g);
      }
      boolean ok = true;
      for (Object o : r.objects) {
        ok &= GeomNatives.valid((GeomState) o);
      }
      return ok;
    });
    on("XtReader", "getNofGeoms", (s, a) -> FileNatives.reader(a[0]).objects.size());
    on("XtReader", "getGeoms", (s, a) -> {
      FileNatives.fill(FileNatives.reader(a[0]), (Object[]) a[1]);
      for (Object cp : (Object[]) a[1]) {
        Object p = peer(cp);
        if (p instanceof GeomState) {
          ((GeomState) p).cad = true;
        }
      }
      return null;
    });
    on("XtReader", "doSave", (s, a) -> {
      FileNatives.Reader r = FileNatives.reader(a[0]);
      Object[] objs = (Object[]) a[3];
      String[] names = (String[]) a[4];
      ArrayList<Formats.Entry> es = new ArrayList<>();
      for (int k = 0; k < objs.length; k++) {
        Object p = peer(objs[k]);
        if (p instanceof GeomState && ((GeomState) p).sdim == 3) {
          es.add(new Formats.Entry("Cad3Part", names[k], (GeomState) p));
        }
      }
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      try (ObjectOutputStream o = new ObjectOutputStream(bytes)) {
        o.writeObject(es);
      }
      // Unlike a real Parasolid transmit file, the body after the header line is Base64 of the
      // Java-serialized entry list. Only this stub's reader can turn it back into geometries.
      String body = XT_HEADER + "DATA " + Base64.getMimeEncoder().encodeToString(bytes.toByteArray()) + "\n";
      java.nio.file.Files.write(new java.io.File(r.file).toPath(), body.getBytes(StandardCharsets.ISO_8859_1));
      return null;
    });
  }

  private static Object solidify(Object self, Object[] a) throws Throwable {
    GeomState g = geom(a[0]);
    Shapes.regions3(g);
    if (g.nSub > 0) {
      g.type = 3;
    }
    if (g.parts != null) {
      for (GeomState p : g.parts) {
        Shapes.regions3(p);
      }
    }
    return null;
  }

  /**
   * The tolerance of a repair property list: entsize (the finders), repairtol, importtol or a
   * thousandth of the size.
   */
  private static double tol(GeomState g, Prop p) {
    double t = Props.dbl(p, "entsize", Double.NaN);
    if (Double.isNaN(t)) {
      t = Props.dbl(p, "repairtol", Double.NaN);
    }
    if (Double.isNaN(t)) {
      t = Props.dbl(p, "importtol", Double.NaN);
    }
    if (Double.isNaN(t)) {
      t = Props.dbl(p, "tol", Double.NaN);
    }
    return Double.isNaN(t) || t <= 0 ? 1e-3 * g.extent() : t;
  }

  private static void status(Prop out, Prop in, int[] st) {
    if (out != null && (in == null || Props.wants(in, "status") || !Props.has(in, "out"))) {
      Props.put(out, "status", st);
    }
  }

  private static int[] ones(int n) {
    int[] r = new int[n];
    Arrays.fill(r, 1);
    return r;
  }

  private static boolean contains(int[] a, int x) {
    for (int v : a) {
      if (v == x) {
        return true;
      }
    }
    return false;
  }

  /** Area and width (2 area / perimeter) of a face. */
  private static double[] areaWidth(GeomState g, int f) {
    double area = Surface.of(g, f, 8).area();
    double per = 0;
    for (int e : g.fac.get(f).edges) {
      per += g.edgeLength(e);
    }
    return new double[] {area, per > 0 ? 2 * area / per : Double.MAX_VALUE};
  }

  /** Collapses the edges shorter than tol. */
  private static void collapseShort(GeomState g, double tol) {
    Arr.Ints es = new Arr.Ints();
    for (int e = 0; e < g.edg.size(); e++) {
      if (g.edgeLength(e) < tol) {
        es.add(e);
      }
    }
    if (es.n > 0) {
      collapse(g, es.toArray());
    }
  }

  /** Collapses each edge listed onto its first vertex. */
  private static void collapse(GeomState g, int[] edges) {
    boolean[] ke = new boolean[g.edg.size()];
    Arrays.fill(ke, true);
    for (int e : edges) {
      if (e < 0 || e >= ke.length) {
        continue;
      }
      GeomState.Edge x = g.edg.get(e);
      ke[e] = false;
      if (x.v0 != x.v1) {
        moveVertex(g, x.v1, x.v0);
      }
    }
    keepAll(g, ke);
  }

  /** Every edge end at vertex from moves to vertex to. */
  private static void moveVertex(GeomState g, int from, int to) {
    if (from == to) {
      return;
    }
    for (GeomState.Edge e : g.edg) {
      if (e.v0 == from) {
        e.v0 = to;
      }
      if (e.v1 == from) {
        e.v1 = to;
      }
    }
  }

  /** Keeps the edges flagged, the faces, subdomains and the vertices still used. */
  private static void keepAll(GeomState g, boolean[] ke) {
    boolean[] kv = new boolean[g.vtx.size()];
    for (int v = 0; v < kv.length; v++) {
      kv[v] = g.vtx.get(v).sub >= 0;
    }
    boolean[] kf = new boolean[g.fac.size()];
    Arrays.fill(kf, true);
    boolean[] ks = new boolean[g.nSub];
    Arrays.fill(ks, true);
    for (GeomState.Face f : g.fac) {
      Arr.Ints es = new Arr.Ints();
      for (int e : f.edges) {
        if (ke[e]) {
          es.add(e);
        }
      }
      f.edges = es.toArray();
    }
    g.keep(kv, ke, kf, ks);
  }

  /** Removes the faces (0-based) and what only they used; subdomains they bounded go too. */
  static void deleteFaces(GeomState g, int[] faces) {
    boolean[] kf = new boolean[g.fac.size()];
    Arrays.fill(kf, true);
    boolean[] ks = new boolean[g.nSub];
    Arrays.fill(ks, true);
    for (int f : faces) {
      if (f >= 0 && f < kf.length) {
        kf[f] = false;
        GeomState.Face x = g.fac.get(f);
        if (x.up > 0) {
          ks[x.up - 1] = false;
        }
        if (x.down > 0) {
          ks[x.down - 1] = false;
        }
      }
    }
    boolean[] ke = new boolean[g.edg.size()];
    for (int e = 0; e < ke.length; e++) {
      ke[e] = g.edg.get(e).sub >= 0;
    }
    g.keep(new boolean[g.vtx.size()], ke, kf, ks);
    g.type = g.objectType();
  }

  /** The edges on at most one face. */
  private static List<Integer> freeEdges(GeomState g) {
    int[] uses = new int[g.edg.size()];
    for (GeomState.Face f : g.fac) {
      for (int e : f.edges) {
        uses[e]++;
      }
    }
    ArrayList<Integer> r = new ArrayList<>();
    for (int e = 0; e < uses.length; e++) {
      if (uses[e] == 1) {
        r.add(e);
      }
    }
    return r;
  }

  /** Edges with the same ends and middle become one. */
  private static void mergeEdges(GeomState g) {
    int n = g.edg.size();
    int[] map = new int[n];
    boolean[] ke = new boolean[n];
    double tol = 1e-9 * g.extent();
    for (int e = 0; e < n; e++) {
      map[e] = e;
      ke[e] = true;
      GeomState.Edge x = g.edg.get(e);
      for (int f = 0; f < e; f++) {
        GeomState.Edge y = g.edg.get(f);
        if (!ke[f]) {
          continue;
        }
        boolean ends = (x.v0 == y.v0 && x.v1 == y.v1) || (x.v0 == y.v1 && x.v1 == y.v0);
        if (ends && Arr.dist(g.edgePoints(e, 2)[1], g.edgePoints(f, 2)[1]) <= tol) {
          map[e] = f;
          ke[e] = false;
          break;
        }
      }
    }
    for (GeomState.Face f : g.fac) {
      for (int k = 0; k < f.edges.length; k++) {
        f.edges[k] = map[f.edges[k]];
      }
    }
    keepAll(g, ke);
  }

  /** The connected parts (faces joined by edges) as separate geometries. */
  private static List<GeomState> components(GeomState g) {
    int nf = g.fac.size();
    int[] comp = new int[nf];
    Arrays.fill(comp, -1);
    int nc = 0;
    for (int f = 0; f < nf; f++) {
      if (comp[f] >= 0) {
        continue;
      }
      ArrayList<Integer> stack = new ArrayList<>();
      stack.add(f);
      comp[f] = nc;
      while (!stack.isEmpty()) {
        int x = stack.remove(stack.size() - 1);
        for (int y = 0; y < nf; y++) {
          if (comp[y] < 0) {
            for (int e : g.fac.get(y).edges) {
              if (contains(g.fac.get(x).edges, e)) {
                comp[y] = nc;
                stack.add(y);
                break;
              }
            }
          }
        }
      }
      nc++;
    }
    ArrayList<GeomState> r = new ArrayList<>();
    for (int c = 0; c < Math.max(nc, 1); c++) {
      GeomState p = g.copy();
      boolean[] kf = new boolean[nf];
      for (int f = 0; f < nf; f++) {
        kf[f] = comp[f] == c;
      }
      boolean[] ks = new boolean[p.nSub];
      for (int f = 0; f < nf; f++) {
        if (kf[f]) {
          GeomState.Face x = p.fac.get(f);
          if (x.up > 0) {
            ks[x.up - 1] = true;
          }
          if (x.down > 0) {
            ks[x.down - 1] = true;
          }
        }
      }
      p.keep(new boolean[p.vtx.size()], new boolean[p.edg.size()], kf, ks);
      r.add(p);
    }
    return r;
  }
}
