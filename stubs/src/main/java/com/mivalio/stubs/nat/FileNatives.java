// Stand-in for the program's native library: the file readers' and writers' natives (STL, VRML, DXF, Nastran, the own file).
package com.mivalio.stubs.nat;

import static com.mivalio.stubs.nat.Natives.on;
import static com.mivalio.stubs.nat.Natives.peer;
import static com.mivalio.stubs.nat.Natives.setPeer;

import com.mivalio.util.Prop;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A reader's handle keeps the file name and, once converted, the objects read; getGeoms and
 * getMeshes copy them onto the empty objects the Java side made for them.
 */
final class FileNatives {

  /**
   * Registers handlers, keyed by class and method name through on, for the file readers and
   * writers. Each create method stores a Reader holding the file name as the handle's peer, and a
   * convert or readFile call fills its objects through Formats; the count and get methods then
   * copy those objects onto target handles through fill, so counts stay zero until a conversion
   * has run. The DXF readers parse the file once into Reader.dxf, which getLayers and
   * convertToGeoms share. The getDefaults handlers add only the properties that are missing, and
   * writeDxf uses only the 2D geometries it is given.
   */
  private FileNatives() {
  }

  /** A reader: the file and what was read from it. */
  static final class Reader {
    final String file;
    final List<Object> objects = new ArrayList<>();
    final List<String> classes = new ArrayList<>();
    Formats.Dxf dxf;

    Reader(String file) {
      this.file = file;
    }
  }

  static Reader reader(Object cp) throws Throwable {
    Object p = peer(cp);
    if (!(p instanceof Reader)) {
      throw Natives.fail("No_file_reader");
    }
    return (Reader) p;
  }

  static void register() {
    // geometry readers
    for (String c : new String[] {"StlReader", "VrmlReader", "DxfReader"}) {
      String stem = c.replace("Reader", "");
      on(c, "create" + stem + "Reader", (s, a) -> {
        setPeer(a[0], new Reader((String) a[1]));
        return null;
      });
      on(c, "cleanup" + stem + "Reader", (s, a) -> {
        if (a[0] != null) {
          setPeer(a[0], null);
        }
        return null;
      });
      on(c, "getNofGeoms", (s, a) -> reader(a[0]).objects.size());
      on(c, "getGeoms", (s, a) -> {
        fill(reader(a[0]), (Object[]) a[1]);
        return null;
      });
    }
    on("StlReader", "convertToGeoms", (s, a) -> {
      Reader r = reader(a[0]);
      r.objects.clear();
      for (Formats.Soup soup : Formats.readStl(r.file)) {
        r.objects.add(Formats.surfaceGeom(soup));
      }
      return null;
    });
    on("VrmlReader", "convertToGeoms", (s, a) -> {
      Reader r = reader(a[0]);
      r.objects.clear();
      for (Formats.Soup soup : Formats.readVrml(r.file)) {
        r.objects.add(Formats.surfaceGeom(soup));
      }
      return null;
    });
    on("DxfReader", "convertToGeoms", (s, a) -> {
      Reader r = reader(a[0]);
      Prop p = Props.opt(a[1]);
      if (r.dxf == null) {
        r.dxf = Formats.parseDxf(r.file);
      }
      String[] layers = Props.strs(p, "layers");
      if (layers != null && layers.length == 1 && "all".equals(layers[0])) {
        layers = null;
      }
      r.objects.clear();
      GeomState g = Formats.dxfGeom(r.dxf, layers);
      if (!g.vtx.isEmpty()) {
        r.objects.add(g);
      }
      return null;
    });
    on("DxfReader", "getLayers", (s, a) -> {
      Reader r = reader(a[0]);
      if (r.dxf == null) {
        r.dxf = Formats.parseDxf(r.file);
      }
      Props.put(Props.of(a[1]), "layers", r.dxf.layers.toArray(new String[0]));
      return null;
    });
    on("DxfWriter", "writeDxf", (s, a) -> {
      ArrayList<GeomState> gs = new ArrayList<>();
      for (Object cp : (Object[]) a[0]) {
        Object p = peer(cp);
        if (p instanceof GeomState && ((GeomState) p).sdim == 2) {
          gs.add((GeomState) p);
        }
      }
      if (gs.isEmpty()) {
        throw Natives.fail("Only_2D_geometries_can_be_exported_to_DXF");
      }
      Formats.writeDxf(gs, (String) a[1]);
      return null;
    });
    on("GeomImporter", "getDefaults", (s, a) -> {
      Prop p = Props.of(a[0]);
      Object[][] defs = {
          {"keepsolid", 1}, {"keepbnd", 1}, {"keepfree", 0}, {"repair", 1}, {"check", 1}, {"importtol", 1e-5},
          {"neighangle", Math.toRadians(10)}, {"minareaplane", 0.01}, {"planarangle", Math.toRadians(2)},
          {"minareaextr", 0.01}, {"minareacurv", 0.01}, {"facecurv", 0.05}, {"facecleanup", 0.2},
          {"extrangle", Math.toRadians(1)}, {"faceangle", Math.toRadians(20)}, {"cell", ""},
          {"importtype", "full3d"}, {"bondtype", "edge"}, {"grouping", "layer"}, {"importdielectrics", 0},
          {"leftmargin", 0.0}, {"rightmargin", 0.0}, {"topmargin", 0.0}, {"bottommargin", 0.0},
          {"abovemargin", 0.0}, {"belowmargin", 0.0}, {"edge", "all"}, {"sdim", 3}, {"findarcs", 1},
          {"arcminangle", Math.toRadians(1)}, {"arcmaxangle", Math.toRadians(30)}, {"arcradiustol", 0.05},
          {"arcdistancetol", 0.01}, {"findlines", 1}, {"ignoretext", 1}};
      for (Object[] d : defs) {
        if (!Props.has(p, (String) d[0])) {
          Props.put(p, (String) d[0], d[1]);
        }
      }
      return null;
    });

    // mesh readers
    on("StlMeshReader", "createStlMeshReader", (s, a) -> {
      setPeer(a[0], new Reader((String) a[1]));
      return null;
    });
    on("VrmlMeshReader", "createVrmlMeshReader", (s, a) -> {
      setPeer(a[0], new Reader((String) a[1]));
      return null;
    });
    on("NastranReader", "createNastranReader", (s, a) -> {
      setPeer(a[0], new Reader((String) a[1]));
      return null;
    });
    on("StlMeshReader", "cleanupStlMeshReader", FileNatives::release);
    on("VrmlMeshReader", "cleanupVrmlMeshReader", FileNatives::release);
    on("NastranReader", "cleanupNastranReader", FileNatives::release);
    on("NastranReader", "getDefaults", (s, a) -> {
      Prop p = Props.of(a[0]);
      Object[][] defs = {
          {"materialsplit", 1}, {"elemsplit", 0}, {"linearelem", 1}, {"faceangle", Math.toRadians(20)},
          {"neighangle", Math.toRadians(10)}, {"planarangle", Math.toRadians(2)}, {"extrangle", Math.toRadians(1)},
          {"minareaplane", 0.01}, {"minareaextr", 0.01}, {"minareacurv", 0.01}, {"facecurv", 0.05},
          {"facecleanup", 0.2}};
      for (Object[] d : defs) {
        if (!Props.has(p, (String) d[0])) {
          Props.put(p, (String) d[0], d[1]);
        }
      }
      return null;
    });
    on("MeshImporter", "convertToMeshes", (s, a) -> {
      Reader r = reader(a[0]);
      Prop p = Props.opt(a[1]);
      r.objects.clear();
      String kind = s.getClass().getSimpleName();
      if (kind.startsWith("Nastran")) {
        r.objects.add(Formats.readNastran(r.file, Props.integer(p, "materialsplit", 1) == 1));
      } else if (kind.startsWith("Vrml")) {
        for (Formats.Soup soup : Formats.readVrml(r.file)) {
          r.objects.add(Formats.surfaceMesh(soup));
        }
      } else {
        for (Formats.Soup soup : Formats.readStl(r.file)) {
          r.objects.add(Formats.surfaceMesh(soup));
        }
      }
      return null;
    });
    on("MeshImporter", "getNofMeshes", (s, a) -> reader(a[0]).objects.size());
    on("MeshImporter", "getMeshes", (s, a) -> {
      fill(reader(a[0]), (Object[]) a[1]);
      return null;
    });

    // the program's own file
    on("FlLoad", "readFile", (s, a) -> {
      String type = (String) a[2];
      Reader r = new Reader((String) a[1]);
      for (Formats.Entry e : Formats.readOwn(r.file)) {
        if (type == null || type.isEmpty() || type.equals(e.className)) {
          r.objects.add(e.data);
          r.classes.add(e.className);
        }
      }
      setPeer(a[0], r);
      return r.classes.toArray(new String[0]);
    });
    on("FlLoad", "getObjects", (s, a) -> {
      fill(reader(a[0]), (Object[]) a[1]);
      return null;
    });
    on("FlLoad", "writeFile", (s, a) -> {
      Object[] objs = (Object[]) a[2];
      String[] names = (String[]) a[3];
      ArrayList<Formats.Entry> es = new ArrayList<>();
      for (int k = 0; k < objs.length; k++) {
        Object p = peer(objs[k]);
        if (!(p instanceof Serializable)) {
          throw Natives.fail("Nothing_to_save.");
        }
        es.add(new Formats.Entry(Formats.className(p), names[k], (Serializable) p));
      }
      try {
        Formats.writeOwn((String) a[1], es);
      } catch (java.io.IOException e) {
        throw Natives.fail("Could_not_write_file#" + a[1]);
      }
      return null;
    });
  }

  private static Object release(Object self, Object[] a) {
    if (a[0] != null) {
      setPeer(a[0], null);
    }
    return null;
  }

  /** Copies the objects read onto the handles given (geometries keep the handle's CAD flag). */
  static void fill(Reader r, Object[] targets) {
    for (int k = 0; k < targets.length && k < r.objects.size(); k++) {
      Object o = r.objects.get(k);
      Object t = peer(targets[k]);
      if (o instanceof GeomState) {
        GeomState c = ((GeomState) o).copy();
        if (t instanceof GeomState) {
          c.cad = ((GeomState) t).cad;
        }
        setPeer(targets[k], c);
      } else if (o instanceof MeshState) {
        setPeer(targets[k], ((MeshState) o).copy());
      }
    }
  }
}
