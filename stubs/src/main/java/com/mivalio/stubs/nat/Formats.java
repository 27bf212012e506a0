// Stand-in for the program's native library: reading and writing STL, VRML, Nastran bulk data, DXF and the program's own data file.
package com.mivalio.stubs.nat;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The simple file formats, read and written for real: STL (ASCII and binary) and VRML
 * IndexedFaceSets as triangulated surfaces (geometry or mesh), Nastran bulk data (GRID and the
 * common element cards) as a mesh, DXF lines, arcs, circles and polylines as a 2D geometry,
 * and the program's own file of native objects.
 */
final class Formats {

  /**
   * Reads and writes files: read fails on a path that is not a file, and the STL and VRML parsers
   * turn files into Soups of points and triangles. STL is taken as binary when its size is 84 plus
   * 50 bytes per declared triangle. weld merges coincident points, components groups triangles
   * that share edges, and borders walks the edges used by one triangle only. surfaceGeom and
   * surfaceMesh build on those steps and give each closed part a subdomain on the side its signed
   * volume picks. Nastran cards become mesh domains by property id, and DXF entities become a 2D
   * geometry. The program's own file is a fixed header followed by a serialized list of entries.
   */
  private Formats() {
  }

  // ---- triangulated surfaces ----------------------------------------------------------------

  /** Triangles of a surface file: points and 0-based triangles, per solid/shape. */
  static final class Soup {
    final ArrayList<double[]> pts = new ArrayList<>();
    final ArrayList<int[]> tris = new ArrayList<>();
  }

  static List<Soup> readStl(String file) throws Throwable {
    byte[] data = read(file);
    ArrayList<Soup> r = new ArrayList<>();
    boolean binary = data.length >= 84
        && 84L + 50L * (ByteBuffer.wrap(data, 80, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xffffffffL) == data.length;
    if (binary) {
      ByteBuffer b = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
      int n = b.getInt(80);
      Soup s = new Soup();
      for (int t = 0; t < n; t++) {
        int o = 84 + 50 * t + 12;
        int[] tri = new int[3];
        for (int c = 0; c < 3; c++) {
          tri[c] = s.pts.size();
          s.pts.add(new double[] {b.getFloat(o + 12 * c), b.getFloat(o + 12 * c + 4), b.getFloat(o + 12 * c + 8)});
        }
        s.tris.add(tri);
      }
      r.add(s);
      return r;
    }
    Soup s = null;
    ArrayList<double[]> facet = new ArrayList<>();
    for (String line : new String(data, StandardCharsets.ISO_8859_1).split("\r?\n")) {
      String[] w = line.trim().split("\\s+");
      if (w.length == 0) {
        continue;
      }
      switch (w[0].toLowerCase()) {
        case "solid":
          s = new Soup();
          r.add(s);
          break;
        case "outer":
          facet.clear();
          break;
        case "vertex":
          facet.add(new double[] {Double.parseDouble(w[1]), Double.parseDouble(w[2]), Double.parseDouble(w[3])});
          break;
        case "endloop":
          if (s == null) {
            s = new Soup();
            r.add(s);
          }
          for (int k = 1; k + 1 < facet.size(); k++) {
            int base = s.pts.size();
            s.pts.add(facet.get(0));
            s.pts.add(facet.get(k));
            s.pts.add(facet.get(k + 1));
            s.tris.add(new int[] {base, base + 1, base + 2});
          }
          break;
        default:
          break;
      }
    }
    r.removeIf(x -> x.tris.isEmpty());
    if (r.isEmpty()) {
      throw Natives.fail("No_triangles_found_in_file");
    }
    return r;
  }

  /** The IndexedFaceSets of a VRML file (coordinates and coordIndex polygons, fan-triangulated). */
  static List<Soup> readVrml(String file) throws Throwable {
    String text = new String(read(file), StandardCharsets.ISO_8859_1).replaceAll("#[^\n]*", " ");
    ArrayList<Soup> r = new ArrayList<>();
    int at = 0;
    while ((at = text.indexOf("IndexedFaceSet", at)) >= 0) {
      int next = text.indexOf("IndexedFaceSet", at + 1);
      String node = text.substring(at, next < 0 ? text.length() : next);
      at += 14;
      double[] coords = numbers(block(node, "point"));
      double[] index = numbers(block(node, "coordIndex"));
      if (coords.length < 9 || index.length < 3) {
        continue;
      }
      Soup s = new Soup();
      for (int k = 0; k + 2 < coords.length; k += 3) {
        s.pts.add(new double[] {coords[k], coords[k + 1], coords[k + 2]});
      }
      ArrayList<Integer> poly = new ArrayList<>();
      for (int k = 0; k <= index.length; k++) {
        int v = k < index.length ? (int) index[k] : -1;
        if (v >= 0) {
          poly.add(v);
          continue;
        }
        for (int q = 1; q + 1 < poly.size(); q++) {
          s.tris.add(new int[] {poly.get(0), poly.get(q), poly.get(q + 1)});
        }
        poly.clear();
      }
      r.add(s);
    }
    if (r.isEmpty()) {
      throw Natives.fail("No_IndexedFaceSet_found_in_file");
    }
    return r;
  }

  private static String block(String node, String key) {
    int k = node.indexOf(key);
    if (k < 0) {
      return "";
    }
    int a = node.indexOf('[', k);
    int b = node.indexOf(']', a);
    return a < 0 || b < 0 ? "" : node.substring(a + 1, b);
  }

  private static double[] numbers(String s) {
    ArrayList<Double> r = new ArrayList<>();
    for (String t : s.split("[\\s,]+")) {
      if (!t.isEmpty()) {
        r.add(Double.parseDouble(t));
      }
    }
    double[] a = new double[r.size()];
    for (int k = 0; k < a.length; k++) {
      a[k] = r.get(k);
    }
    return a;
  }

  /** Welds coincident points; returns the new triangles over the kept points. */
  static Soup weld(Soup s) {
    Soup r = new Soup();
    MeshState tmp = new MeshState(3);
    double ext = 0;
    for (double[] q : s.pts) {
      ext = Math.max(ext, Math.abs(q[0]) + Math.abs(q[1]) + Math.abs(q[2]));
    }
    MeshBuilder.Points pts = new MeshBuilder.Points(tmp, Math.max(ext, 1e-300) * 1e3);
    int[] map = new int[s.pts.size()];
    for (int k = 0; k < map.length; k++) {
      map[k] = pts.add(s.pts.get(k));
    }
    r.pts.addAll(tmp.p);
    for (int[] t : s.tris) {
      int a = map[t[0]];
      int b = map[t[1]];
      int c = map[t[2]];
      if (a != b && b != c && a != c) {
        r.tris.add(new int[] {a, b, c});
      }
    }
    return r;
  }

  /** Connected components (by shared edges) of the triangles. */
  static List<List<int[]>> components(Soup s) {
    HashMap<Long, List<Integer>> byEdge = new HashMap<>();
    for (int t = 0; t < s.tris.size(); t++) {
      int[] tr = s.tris.get(t);
      for (int k = 0; k < 3; k++) {
        byEdge.computeIfAbsent(Mesher.key(tr[k], tr[(k + 1) % 3]), q -> new ArrayList<>()).add(t);
      }
    }
    int[] comp = new int[s.tris.size()];
    java.util.Arrays.fill(comp, -1);
    ArrayList<List<int[]>> r = new ArrayList<>();
    for (int t0 = 0; t0 < comp.length; t0++) {
      if (comp[t0] >= 0) {
        continue;
      }
      ArrayList<int[]> part = new ArrayList<>();
      ArrayList<Integer> stack = new ArrayList<>();
      stack.add(t0);
      comp[t0] = r.size();
      while (!stack.isEmpty()) {
        int t = stack.remove(stack.size() - 1);
        int[] tr = s.tris.get(t);
        part.add(tr);
        for (int k = 0; k < 3; k++) {
          for (int u : byEdge.get(Mesher.key(tr[k], tr[(k + 1) % 3]))) {
            if (comp[u] < 0) {
              comp[u] = r.size();
              stack.add(u);
            }
          }
        }
      }
      r.add(part);
    }
    return r;
  }

  /** Boundary loops (edges on one triangle) of a component, as vertex chains. */
  static List<List<Integer>> borders(List<int[]> tris) {
    HashMap<Long, Integer> count = new HashMap<>();
    HashMap<Long, int[]> dir = new HashMap<>();
    for (int[] t : tris) {
      for (int k = 0; k < 3; k++) {
        long key = Mesher.key(t[k], t[(k + 1) % 3]);
        count.merge(key, 1, Integer::sum);
        dir.put(key, new int[] {t[k], t[(k + 1) % 3]});
      }
    }
    HashMap<Integer, Integer> next = new HashMap<>();
    for (Map.Entry<Long, Integer> en : count.entrySet()) {
      if (en.getValue() == 1) {
        int[] d = dir.get(en.getKey());
        next.put(d[0], d[1]);
      }
    }
    ArrayList<List<Integer>> r = new ArrayList<>();
    HashSet<Integer> used = new HashSet<>();
    for (int start : next.keySet()) {
      if (used.contains(start)) {
        continue;
      }
      ArrayList<Integer> loop = new ArrayList<>();
      int cur = start;
      while (cur >= 0 && used.add(cur)) {
        loop.add(cur);
        Integer n = next.get(cur);
        cur = n == null ? -1 : n;
      }
      loop.add(loop.get(0));
      r.add(loop);
    }
    return r;
  }

  private static double signedVolume(List<double[]> pts, List<int[]> tris) {
    double v = 0;
    for (int[] t : tris) {
      v += Arr.dot(pts.get(t[0]), Arr.cross(pts.get(t[1]), pts.get(t[2]))) / 6;
    }
    return v;
  }

  /**
   * A 3D geometry of a triangulated surface: one face (mesh surface) per connected part, an edge
   * (mesh curve) per border loop, and a subdomain inside each closed part.
   */
  static GeomState surfaceGeom(Soup raw) {
    Soup s = weld(raw);
    GeomState g = new GeomState(3, -1);
    for (List<int[]> part : components(s)) {
      HashMap<Integer, Integer> local = new HashMap<>();
      ArrayList<Integer> ids = new ArrayList<>();
      for (int[] t : part) {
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
        double[] x = s.pts.get(ids.get(k));
        for (int q = 0; q < 3; q++) {
          coord[q][k] = x[q];
        }
        par[0][k] = x[0];
        par[1][k] = x[1];
      }
      int[][] tri = new int[3][part.size()];
      for (int k = 0; k < part.size(); k++) {
        for (int q = 0; q < 3; q++) {
          tri[q][k] = local.get(part.get(k)[q]);
        }
      }
      int mi = g.addMfd(MfdState.meshSurface(coord, par, tri));
      Arr.Ints es = new Arr.Ints();
      List<List<Integer>> loops = borders(part);
      for (List<Integer> loop : loops) {
        int v = g.addVtx(s.pts.get(loop.get(0)).clone(), -1);
        MfdState c = new MfdState("MfdMeshCurve");
        c.coord = new double[3][loop.size()];
        c.par1 = new double[loop.size()];
        double len = 0;
        for (int k = 0; k < loop.size(); k++) {
          double[] x = s.pts.get(loop.get(k));
          if (k > 0) {
            len += Arr.dist(x, s.pts.get(loop.get(k - 1)));
          }
          for (int q = 0; q < 3; q++) {
            c.coord[q][k] = x[q];
          }
          c.par1[k] = len;
        }
        int ci = g.addMfd(c);
        g.addEdge(v, v, ci, 0, 0);
        es.add(g.edg.size() - 1);
      }
      if (loops.isEmpty()) {
        int sub = g.nSub + 1;
        boolean outward = signedVolume(s.pts, part) > 0;
        g.addFace(mi, outward ? 0 : sub, outward ? sub : 0, es.toArray());
        g.setNSub(sub);
      } else {
        g.addFace(mi, 0, 0, es.toArray());
      }
    }
    g.type = g.objectType();
    g.gscale = g.extent();
    return g;
  }

  /** A surface mesh of the triangles: boundary triangles per part, edges along the border loops. */
  static MeshState surfaceMesh(Soup raw) {
    Soup s = weld(raw);
    MeshState m = new MeshState(3);
    m.p.addAll(s.pts);
    MeshState.Builder tb = new MeshState.Builder("tri");
    tb.withUd = true;
    MeshState.Builder eb = new MeshState.Builder("edg");
    MeshState.Builder vb = new MeshState.Builder("vtx");
    int face = 0;
    int sub = 0;
    int edge = 0;
    for (List<int[]> part : components(s)) {
      List<List<Integer>> loops = borders(part);
      int up = 0;
      int down = 0;
      if (loops.isEmpty()) {
        sub++;
        boolean outward = signedVolume(s.pts, part) > 0;
        up = outward ? 0 : sub;
        down = outward ? sub : 0;
      }
      for (int[] t : part) {
        tb.add(t.clone(), face, up, down, null);
      }
      for (List<Integer> loop : loops) {
        vb.add(new int[] {loop.get(0)}, edge, 0, 0, null);
        for (int k = 0; k + 1 < loop.size(); k++) {
          eb.add(new int[] {loop.get(k), loop.get(k + 1)}, edge, 0, 0, null);
        }
        edge++;
      }
      face++;
    }
    m.add(vb);
    m.add(eb);
    m.add(tb);
    m.domainsFromElements();
    return m;
  }

  // ---- Nastran --------------------------------------------------------------------------------

  /** The Nastran bulk data's GRID points and elements as a mesh (domains by property id). */
  static MeshState readNastran(String file, boolean materialSplit) throws Throwable {
    List<String[]> cards = nastranCards(new String(read(file), StandardCharsets.ISO_8859_1));
    LinkedHashMap<Integer, Integer> grid = new LinkedHashMap<>();
    MeshState m = new MeshState(3);
    ArrayList<String[]> elems = new ArrayList<>();
    for (String[] c : cards) {
      String name = c[0].toUpperCase().replace("*", "");
      if (name.equals("GRID")) {
        int id = Integer.parseInt(c[1].trim());
        double[] x = {num(c, 3), num(c, 4), num(c, 5)};
        grid.put(id, m.addPoint(x));
      } else if (name.startsWith("C")) {
        elems.add(c);
      }
    }
    LinkedHashMap<Integer, Integer> pidDom = new LinkedHashMap<>();
    LinkedHashMap<Integer, Integer> shellDom = new LinkedHashMap<>();
    MeshState.Builder tet = new MeshState.Builder("tet");
    MeshState.Builder hex = new MeshState.Builder("hex");
    MeshState.Builder pri = new MeshState.Builder("prism");
    MeshState.Builder tri = new MeshState.Builder("tri");
    tri.withUd = true;
    MeshState.Builder quad = new MeshState.Builder("quad");
    quad.withUd = true;
    MeshState.Builder edg = new MeshState.Builder("edg");
    ArrayList<int[]> vol = new ArrayList<>();
    ArrayList<Integer> volDom = new ArrayList<>();
    for (String[] c : elems) {
      String name = c[0].toUpperCase().replace("*", "");
      int pid = c.length > 2 && !c[2].trim().isEmpty() ? Integer.parseInt(c[2].trim()) : 1;
      int nn;
      switch (name) {
        case "CTETRA":
          nn = 4;
          break;
        case "CPENTA":
          nn = 6;
          break;
        case "CHEXA":
          nn = 8;
          break;
        case "CTRIA3":
        case "CTRIA6":
          nn = 3;
          break;
        case "CQUAD4":
        case "CQUAD8":
          nn = 4;
          break;
        case "CBAR":
        case "CROD":
        case "CBEAM":
          nn = 2;
          break;
        default:
          continue;
      }
      int[] n = new int[nn];
      for (int k = 0; k < nn; k++) {
        Integer v = grid.get(Integer.parseInt(c[3 + k].trim()));
        if (v == null) {
          throw Natives.fail("Nastran_element_refers_to_a_missing_GRID");
        }
        n[k] = v;
      }
      if (nn >= 4 && (name.equals("CTETRA") || name.equals("CPENTA") || name.equals("CHEXA"))) {
        int d = materialSplit ? pidDom.computeIfAbsent(pid, q -> pidDom.size()) : 0;
        if (!materialSplit) {
          pidDom.putIfAbsent(0, 0);
        }
        if (name.equals("CTETRA")) {
          tet.add(n, d, 0, 0, null);
        } else if (name.equals("CPENTA")) {
          pri.add(n, d, 0, 0, null);
        } else {
          // Nastran's hexahedron runs round each face; the mesh's is tensor ordered
          hex.add(new int[] {n[0], n[1], n[3], n[2], n[4], n[5], n[7], n[6]}, d, 0, 0, null);
        }
        vol.add(n);
        volDom.add(d);
      } else if (nn == 3 || name.startsWith("CQUAD")) {
        int d = shellDom.computeIfAbsent(materialSplit ? pid : 0, q -> shellDom.size());
        if (nn == 3) {
          tri.add(n, d, 0, 0, null);
        } else {
          quad.add(new int[] {n[0], n[1], n[3], n[2]}, d, 0, 0, null);
        }
      } else {
        edg.add(n, 0, 0, 0, null);
      }
    }
    // the volume's boundary: facets on one element, a face domain per pair of sides
    if (!vol.isEmpty()) {
      HashMap<String, int[]> facets = new HashMap<>();
      HashMap<String, Integer> uses = new HashMap<>();
      HashMap<String, Integer> owner = new HashMap<>();
      HashMap<String, Integer> other = new HashMap<>();
      for (MeshState.Builder b : new MeshState.Builder[] {tet, pri, hex}) {
        MeshState.Type t = new MeshState.Type(b.name);
        for (int k = 0; k < b.elem.size(); k++) {
          for (int[] f : MeshNatives.facets(t, b.elem.get(k))) {
            int[] sorted = f.clone();
            java.util.Arrays.sort(sorted);
            String key = java.util.Arrays.toString(sorted);
            facets.putIfAbsent(key, f);
            int u = uses.merge(key, 1, Integer::sum);
            if (u == 1) {
              owner.put(key, b.dom.get(k) + 1);
            } else {
              other.put(key, b.dom.get(k) + 1);
            }
          }
        }
      }
      HashMap<String, Integer> faceDom = new HashMap<>();
      int base = shellDom.size();
      for (Map.Entry<String, int[]> en : facets.entrySet()) {
        String key = en.getKey();
        int a = owner.get(key);
        int b = other.getOrDefault(key, 0);
        if (b == a) {
          continue;
        }
        String pair = a + "/" + b;
        int d = faceDom.computeIfAbsent(pair, q -> base + faceDom.size());
        int[] f = en.getValue();
        if (f.length == 3) {
          tri.add(f, d, b, a, null);
        } else {
          quad.add(f, d, b, a, null);
        }
      }
    }
    for (MeshState.Builder b : new MeshState.Builder[] {edg, tri, quad, tet, pri, hex}) {
      m.add(b);
    }
    m.domainsFromElements();
    return m;
  }

  private static double num(String[] c, int k) {
    String s = k < c.length ? c[k].trim() : "";
    if (s.isEmpty()) {
      return 0;
    }
    // Nastran shorthand exponents: 1.5-3 is 1.5e-3
    s = s.replaceAll("([0-9.])([+-][0-9]+)$", "$1e$2");
    return Double.parseDouble(s.replace('D', 'e').replace('d', 'e'));
  }

  /** The bulk data cards: fields of small (8), large (16, name*) and free (comma) format, continuations joined. */
  static List<String[]> nastranCards(String text) {
    ArrayList<String[]> cards = new ArrayList<>();
    ArrayList<String> cur = null;
    for (String raw : text.split("\r?\n")) {
      if (raw.startsWith("$") || raw.trim().isEmpty()) {
        continue;
      }
      String line = raw.replace("\t", "        ");
      boolean cont = line.startsWith("+") || line.startsWith("*") || line.startsWith(" ") || line.startsWith(",");
      ArrayList<String> fields = new ArrayList<>();
      if (line.contains(",")) {
        for (String f : line.split(",", -1)) {
          fields.add(f.trim());
        }
        fields.remove(0);
        if (!cont) {
          fields.add(0, line.split(",", -1)[0].trim());
        }
      } else {
        boolean large = line.length() > 0 && (line.substring(0, Math.min(8, line.length())).trim().endsWith("*") || line.startsWith("*"));
        int w = large ? 16 : 8;
        int nf = large ? 4 : 8;
        String head = line.substring(0, Math.min(8, line.length())).trim();
        for (int k = 0; k < nf; k++) {
          int a = 8 + k * w;
          if (a >= line.length()) {
            break;
          }
          fields.add(line.substring(a, Math.min(a + w, line.length())).trim());
        }
        if (!cont) {
          fields.add(0, head);
        }
      }
      if (cont && cur != null) {
        cur.addAll(fields);
      } else {
        if (cur != null) {
          cards.add(cur.toArray(new String[0]));
        }
        cur = new ArrayList<>(fields);
      }
    }
    if (cur != null) {
      cards.add(cur.toArray(new String[0]));
    }
    // drop blank fields left by continuation markers in the middle of a card
    ArrayList<String[]> r = new ArrayList<>();
    for (String[] c : cards) {
      if (c.length > 0 && c[0].length() > 0 && Character.isLetter(c[0].charAt(0))) {
        r.add(c);
      }
    }
    return r;
  }

  // ---- DXF ------------------------------------------------------------------------------------

  /** A DXF file's entities: code/value pairs per entity, with the layers met. */
  static final class Dxf {
    final ArrayList<String> layers = new ArrayList<>();
    final ArrayList<List<String[]>> entities = new ArrayList<>();
  }

  static Dxf parseDxf(String file) throws Throwable {
    String[] lines = new String(read(file), StandardCharsets.ISO_8859_1).split("\r?\n");
    Dxf d = new Dxf();
    boolean inEntities = false;
    List<String[]> cur = null;
    for (int k = 0; k + 1 < lines.length; k += 2) {
      String code = lines[k].trim();
      String val = lines[k + 1].trim();
      if (code.equals("2") && (val.equals("ENTITIES") || val.equals("BLOCKS"))) {
        inEntities = true;
        continue;
      }
      if (code.equals("0") && val.equals("ENDSEC")) {
        inEntities = false;
        cur = null;
        continue;
      }
      if (!inEntities) {
        continue;
      }
      if (code.equals("0")) {
        cur = new ArrayList<>();
        cur.add(new String[] {"0", val});
        d.entities.add(cur);
      } else if (cur != null) {
        cur.add(new String[] {code, val});
        if (code.equals("8") && !d.layers.contains(val)) {
          d.layers.add(val);
        }
      }
    }
    return d;
  }

  /** The 2D geometry of a DXF file's entities on the layers given (null: all). */
  static GeomState readDxf(String file) throws Throwable {
    return dxfGeom(parseDxf(file), null);
  }

  static GeomState dxfGeom(Dxf d, String[] layers) throws Throwable {
    GeomState g = new GeomState(2, -1);
    ArrayList<double[]> ptsAll = new ArrayList<>();
    MeshState tmp = new MeshState(2);
    MeshBuilder.Points pts = null;
    // first the extent, for the welding tolerance
    for (List<String[]> e : d.entities) {
      for (String[] cv : e) {
        if (cv[0].equals("10") || cv[0].equals("20") || cv[0].equals("40")) {
          ptsAll.add(new double[] {Math.abs(Double.parseDouble(cv[1]))});
        }
      }
    }
    double ext = 1;
    for (double[] q : ptsAll) {
      ext = Math.max(ext, q[0]);
    }
    pts = new MeshBuilder.Points(tmp, ext * 1e2);
    final MeshBuilder.Points fp = pts;
    java.util.function.Function<double[], Integer> vtx = x -> {
      int before = tmp.p.size();
      int i = fp.add(x);
      if (i == before) {
        g.addVtx(x.clone(), -1);
      }
      return i;
    };
    String lastPolyFlag = "0";
    ArrayList<double[]> poly = null;
    for (List<String[]> e : d.entities) {
      String type = e.get(0)[1];
      String layer = get(e, "8", "0");
      if (layers != null && !java.util.Arrays.asList(layers).contains(layer)) {
        continue;
      }
      switch (type) {
        case "LINE": {
          int a = vtx.apply(new double[] {dbl(e, "10"), dbl(e, "20")});
          int b = vtx.apply(new double[] {dbl(e, "11"), dbl(e, "21")});
          if (a != b) {
            Shapes.line(g, a, b);
          }
          break;
        }
        case "CIRCLE":
          arcs(g, vtx, dbl(e, "10"), dbl(e, "20"), dbl(e, "40"), 0, 360);
          break;
        case "ARC":
          arcs(g, vtx, dbl(e, "10"), dbl(e, "20"), dbl(e, "40"), dbl(e, "50"), dbl(e, "51"));
          break;
        case "POINT":
          vtx.apply(new double[] {dbl(e, "10"), dbl(e, "20")});
          break;
        case "LWPOLYLINE": {
          ArrayList<double[]> vs = new ArrayList<>();
          double[] cur = null;
          for (String[] cv : e) {
            if (cv[0].equals("10")) {
              cur = new double[] {Double.parseDouble(cv[1]), 0, 0};
              vs.add(cur);
            } else if (cv[0].equals("20") && cur != null) {
              cur[1] = Double.parseDouble(cv[1]);
            } else if (cv[0].equals("42") && cur != null) {
              cur[2] = Double.parseDouble(cv[1]);
            }
          }
          polyline(g, vtx, vs, (Integer.parseInt(get(e, "70", "0")) & 1) == 1);
          break;
        }
        case "POLYLINE":
          poly = new ArrayList<>();
          lastPolyFlag = get(e, "70", "0");
          break;
        case "VERTEX":
          if (poly != null) {
            poly.add(new double[] {dbl(e, "10"), dbl(e, "20"), Double.parseDouble(get(e, "42", "0"))});
          }
          break;
        case "SEQEND":
          if (poly != null) {
            polyline(g, vtx, poly, (Integer.parseInt(lastPolyFlag.trim()) & 1) == 1);
            poly = null;
          }
          break;
        case "SPLINE": {
          MfdState m = new MfdState("MfdBSplineCurve");
          m.udeg = Integer.parseInt(get(e, "71", "3"));
          ArrayList<Double> kn = new ArrayList<>();
          ArrayList<double[]> cp = new ArrayList<>();
          ArrayList<Double> w = new ArrayList<>();
          double[] cur = null;
          for (String[] cv : e) {
            switch (cv[0]) {
              case "40":
                kn.add(Double.parseDouble(cv[1]));
                break;
              case "10":
                cur = new double[] {Double.parseDouble(cv[1]), 0};
                cp.add(cur);
                break;
              case "20":
                if (cur != null) {
                  cur[1] = Double.parseDouble(cv[1]);
                }
                break;
              case "41":
                w.add(Double.parseDouble(cv[1]));
                break;
              default:
                break;
            }
          }
          if (cp.size() <= m.udeg || kn.size() != cp.size() + m.udeg + 1) {
            break;
          }
          m.uknots = kn.stream().mapToDouble(Double::doubleValue).toArray();
          m.p = cp.toArray(new double[0][]);
          m.w = w.size() == cp.size() ? w.stream().mapToDouble(Double::doubleValue).toArray() : Shapes.filled(cp.size(), 1);
          m.rational = w.size() == cp.size();
          double[] dom = m.domain();
          int a = vtx.apply(m.at(dom[0]));
          int b = vtx.apply(m.at(dom[1]));
          int mi = g.addMfd(m);
          g.addEdge(a, b, mi, 0, 0);
          break;
        }
        default:
          break;
      }
    }
    GeomNatives.markIsolated(g);
    Shapes.regions2(g);
    g.type = -1;
    g.gscale = g.extent();
    return g;
  }

  private static void polyline(GeomState g, java.util.function.Function<double[], Integer> vtx, List<double[]> vs,
      boolean closed) {
    int n = vs.size();
    int segs = closed ? n : n - 1;
    for (int k = 0; k < segs && n > 1; k++) {
      double[] a = vs.get(k);
      double[] b = vs.get((k + 1) % n);
      if (a[2] == 0) {
        int va = vtx.apply(new double[] {a[0], a[1]});
        int vb = vtx.apply(new double[] {b[0], b[1]});
        if (va != vb) {
          Shapes.line(g, va, vb);
        }
        continue;
      }
      // bulge = tan(angle/4); a positive bulge turns left (counter-clockwise) from a to b
      double ang = 4 * Math.atan(a[2]);
      double chord = Math.hypot(b[0] - a[0], b[1] - a[1]);
      double r = chord / (2 * Math.sin(Math.abs(ang) / 2));
      double h = r * Math.cos(ang / 2) * Math.signum(ang);
      double nx = -(b[1] - a[1]) / chord;
      double ny = (b[0] - a[0]) / chord;
      double cx = (a[0] + b[0]) / 2 + nx * h;
      double cy = (a[1] + b[1]) / 2 + ny * h;
      double a0 = Math.toDegrees(Math.atan2(a[1] - cy, a[0] - cx));
      double a1 = a0 + Math.toDegrees(ang);
      arcs(g, vtx, cx, cy, r, Math.min(a0, a1), Math.max(a0, a1));
    }
  }

  /** A counter-clockwise circular arc (degrees) as quadratic rational pieces of at most 90 degrees. */
  static void arcs(GeomState g, java.util.function.Function<double[], Integer> vtx, double cx, double cy, double r,
      double from, double to) {
    while (to <= from) {
      to += 360;
    }
    int n = Math.max(1, (int) Math.ceil((to - from) / 90 - 1e-9));
    double step = Math.toRadians((to - from) / n);
    double a = Math.toRadians(from);
    for (int k = 0; k < n; k++) {
      double b = a + step;
      int va = vtx.apply(new double[] {cx + r * Math.cos(a), cy + r * Math.sin(a)});
      int vb = vtx.apply(new double[] {cx + r * Math.cos(b), cy + r * Math.sin(b)});
      double rm = r / Math.cos(step / 2);
      Shapes.arc(g, va, vb, new double[] {cx + rm * Math.cos(a + step / 2), cy + rm * Math.sin(a + step / 2)}, Math.cos(step / 2));
      a = b;
    }
  }

  private static String get(List<String[]> e, String code, String def) {
    for (String[] cv : e) {
      if (cv[0].equals(code)) {
        return cv[1];
      }
    }
    return def;
  }

  private static double dbl(List<String[]> e, String code) {
    return Double.parseDouble(get(e, code, "0"));
  }

  /** Writes the 2D geometries' edges: lines, circular arcs, and other curves as polylines. */
  static void writeDxf(List<GeomState> geoms, String file) throws IOException {
    try (PrintWriter w = new PrintWriter(file, "ISO-8859-1")) {
      w.print("0\nSECTION\n2\nENTITIES\n");
      int layer = 0;
      for (GeomState g : geoms) {
        String lay = geoms.size() > 1 ? "G" + (++layer) : "0";
        for (int e = 0; e < g.edg.size(); e++) {
          GeomState.Edge x = g.edg.get(e);
          double[] a = g.vtx.get(x.v0).x;
          double[] b = g.vtx.get(x.v1).x;
          double[] arc = circular(g, e);
          if (g.straight(e)) {
            w.printf(java.util.Locale.ROOT, "0\nLINE\n8\n%s\n10\n%.15g\n20\n%.15g\n30\n0.0\n11\n%.15g\n21\n%.15g\n31\n0.0\n",
                lay, a[0], a[1], b[0], b[1]);
          } else if (arc != null) {
            w.printf(java.util.Locale.ROOT, "0\nARC\n8\n%s\n10\n%.15g\n20\n%.15g\n30\n0.0\n40\n%.15g\n50\n%.15g\n51\n%.15g\n",
                lay, arc[0], arc[1], arc[2], arc[3], arc[4]);
          } else {
            double[][] q = g.edgePoints(e, 32);
            w.printf("0\nLWPOLYLINE\n8\n%s\n90\n%d\n70\n0\n", lay, q.length);
            for (double[] p : q) {
              w.printf(java.util.Locale.ROOT, "10\n%.15g\n20\n%.15g\n", p[0], p[1]);
            }
          }
        }
      }
      w.print("0\nENDSEC\n0\nEOF\n");
    }
  }

  /** {cx, cy, r, start, end} (degrees, counter-clockwise) when edge e is a circular arc. */
  private static double[] circular(GeomState g, int e) {
    double[][] q = g.edgePoints(e, 8);
    double[] a = q[0];
    double[] b = q[4];
    double[] c = q[8];
    double d = 2 * (a[0] * (b[1] - c[1]) + b[0] * (c[1] - a[1]) + c[0] * (a[1] - b[1]));
    if (Math.abs(d) < 1e-14) {
      return null;
    }
    double ux = ((a[0] * a[0] + a[1] * a[1]) * (b[1] - c[1]) + (b[0] * b[0] + b[1] * b[1]) * (c[1] - a[1])
        + (c[0] * c[0] + c[1] * c[1]) * (a[1] - b[1])) / d;
    double uy = ((a[0] * a[0] + a[1] * a[1]) * (c[0] - b[0]) + (b[0] * b[0] + b[1] * b[1]) * (a[0] - c[0])
        + (c[0] * c[0] + c[1] * c[1]) * (b[0] - a[0])) / d;
    double r = Math.hypot(a[0] - ux, a[1] - uy);
    for (double[] p : q) {
      if (Math.abs(Math.hypot(p[0] - ux, p[1] - uy) - r) > 1e-9 * Math.max(1, r)) {
        return null;
      }
    }
    boolean ccw = Mesher.cross(a, b, c) > 0;
    double s = Math.toDegrees(Math.atan2(a[1] - uy, a[0] - ux));
    double t = Math.toDegrees(Math.atan2(c[1] - uy, c[0] - ux));
    return ccw ? new double[] {ux, uy, r, s, t} : new double[] {ux, uy, r, t, s};
  }

  // ---- the program's own file -----------------------------------------------------------------

  private static final String MAGIC = "MIVALIO-NATIVE-DATA 1\n";

  /** One stored object: its class name, its name, and the native data. */
  static final class Entry implements Serializable {
    private static final long serialVersionUID = 1L;
    final String className;
    final String name;
    final Serializable data;

    Entry(String className, String name, Serializable data) {
      this.className = className;
      this.name = name;
      this.data = data;
    }
  }

  static void writeOwn(String file, List<Entry> entries) throws IOException {
    try (FileOutputStream f = new FileOutputStream(file)) {
      f.write(MAGIC.getBytes(StandardCharsets.US_ASCII));
      ObjectOutputStream o = new ObjectOutputStream(f);
      o.writeObject(new ArrayList<>(entries));
      o.flush();
    }
  }

  @SuppressWarnings("unchecked")
  static List<Entry> readOwn(String file) throws Throwable {
    byte[] data = read(file);
    byte[] magic = MAGIC.getBytes(StandardCharsets.US_ASCII);
    if (data.length < magic.length || !new String(data, 0, magic.length, StandardCharsets.US_ASCII).equals(MAGIC)) {
      throw Natives.fail("Unrecognized_file_type.");
    }
    try (ObjectInputStream o = new ObjectInputStream(new ByteArrayInputStream(data, magic.length, data.length - magic.length))) {
      return (List<Entry>) o.readObject();
    }
  }

  /** The class name under which the program knows a native object's data. */
  static String className(Object state) {
    if (state instanceof MeshState) {
      return "Mesh";
    }
    GeomState g = (GeomState) state;
    if (g.cad) {
      return "Cad3Part";
    }
    return "Geom" + Math.max(0, g.sdim) + (g.assembly && g.sdim > 0 ? "Assembly" : "");
  }

  static byte[] read(String file) throws Throwable {
    File f = new File(file);
    if (!f.isFile()) {
      throw Natives.fail("File_not_found#" + file);
    }
    return Files.readAllBytes(f.toPath());
  }
}
