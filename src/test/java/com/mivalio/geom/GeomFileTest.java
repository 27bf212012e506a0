/*
 * Writes geometry to files and reads it back, and also reads hand-written files, checking the
 * objects by counts, vertex sets and bounding boxes. Reading and writing both go through
 * GeomImportRunnable, run on the test thread: the path-only constructor reads, the one taking
 * objects writes, and the file's extension picks the format. Files live in a JUnit temporary
 * directory, and error cases are checked by their exact FlException message key.
 */
package com.mivalio.geom;

import static com.mivalio.geom.GeomTesting.assertBounds;
import static com.mivalio.geom.GeomTesting.points;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.mivalio.jni.FlNativeSerializable;
import com.mivalio.jni.FlNativeUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.Prop;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Geometry files, read and written as CadImportCmd and GeomMeshExportCmd run them: through
 * GeomImportRunnable, which picks the reader or writer from the file's type.
 */
class GeomFileTest {

  @TempDir
  File dir;

  private static Geom[] importFile(File f) throws FlException {
    GeomImportRunnable r = new GeomImportRunnable(f.getAbsolutePath(), new Prop());
    r.run();
    return r.getGeoms();
  }

  /**
   * Names the objects g1, g2 and so on in order; the same array fills both name arguments.
   */
  private static void export(File f, Geom... geoms) throws FlException {
    String[] names = new String[geoms.length];
    for (int i = 0; i < names.length; i++)
      names[i] = "g" + (i + 1);
    new GeomImportRunnable(f.getAbsolutePath(), geoms, names, names,
                           new Prop()).run();
  }

  /**
   * A rectangle from (0,0) to (1,2) and a circle of radius 0.5 about (3,0), so together they span
   * x 0..3.5 and y -0.5..2.
   */
  private static Geom[] twoObjects() throws FlException {
    return new Geom[] {new Rect(2, 1, 2, "corner", new double[] {0, 0}, 0, null),
                       new Circ(2, 0.5, "center", new double[] {3, 0}, 0, null)};
  }

  @Test
  void exportsDxfAndImportsItBack() throws Exception {
    File f = new File(dir, "two.dxf");
    export(f, twoObjects());
    // the rectangle's and the circle's faces, however the reader groups them into objects
    Geom[] in = importFile(f);
    int faces = 0;
    // The box starts inverted at plus and minus 1e9 so the first object's bounds replace it; the
    // loop then totals faces and widens the box over however many objects the reader returns.
    double[] box = {1e9, -1e9, 1e9, -1e9};
    for (Geom g : in) {
      faces += g.getNDom(2);
      double[] b = g.getBounds();
      box = new double[] {Math.min(box[0], b[0]), Math.max(box[1], b[1]),
                          Math.min(box[2], b[2]), Math.max(box[3], b[3])};
    }
    assertEquals(2, faces);
    assertArrayEquals(new double[] {0, 3.5, -0.5, 2}, box, 1e-9);
    // a tolerance for a CAD kernel's import has no meaning for DXF
    Prop p = new Prop();
    // With importtol set, the DXF run is refused with the not-supported key followed by # and the
    // property name.
    p.set("importtol", 1e-3);
    FlException ex = assertThrows(FlException.class,
        () -> new GeomImportRunnable(f.getAbsolutePath(), p).run());
    assertEquals("The_property_X_is_not_supported_for_this_file_format#importtol", ex.getMessage());
  }

  @Test
  void savesAndLoadsItsOwnGeometryFile() throws Exception {
    Geom[] out = twoObjects();
    File f = new File(dir, "two.mphbin");
    export(f, out);
    Geom[] in = importFile(f);
    assertEquals(2, in.length);
    for (int i = 0; i < 2; i++) {
      // The native format keeps objects in order, so each object read back is compared with the
      // one written at the same index.
      assertArrayEquals(out[i].getNDom(), in[i].getNDom());
      assertEquals(points(out[i].getVtxCoord()), points(in[i].getVtxCoord()));
    }
  }

  @Test
  void importsStlAndVrmlAsSolids() throws Exception {
    File stl = new File(dir, "tet.stl");
    // Four triangles over (0,0,0), (1,0,0), (0,1,0) and (0,0,1) close a unit tetrahedron, which
    // must be read as one solid domain.
    Files.write(stl.toPath(), ("solid tet\n" + facet(0, 0, 0, 0, 1, 0, 1, 0, 0)
        + facet(0, 0, 0, 1, 0, 0, 0, 0, 1) + facet(0, 0, 0, 0, 0, 1, 0, 1, 0)
        + facet(1, 0, 0, 0, 1, 0, 0, 0, 1) + "endsolid tet\n").getBytes());
    File wrl = new File(dir, "tet.wrl");
    // The same tetrahedron at twice the size, as an indexed face set in which -1 ends each face.
    Files.write(wrl.toPath(), ("#VRML V2.0 utf8\nShape { geometry IndexedFaceSet {\n"
        + " coord Coordinate { point [ 0 0 0, 2 0 0, 0 2 0, 0 0 2 ] }\n"
        + " coordIndex [ 0 2 1 -1, 0 1 3 -1, 0 3 2 -1, 1 2 3 -1 ] } }\n").getBytes());
    Geom[] s = importFile(stl);
    assertEquals(1, s.length);
    assertEquals(1, s[0].getNDom(3));
    assertBounds(s[0], 0, 1, 0, 1, 0, 1);
    Geom[] v = importFile(wrl);
    assertEquals(1, v.length);
    assertEquals(1, v[0].getNDom(3));
    assertBounds(v[0], 0, 2, 0, 2, 0, 2);
  }

  private static String facet(double... v) {
    return "facet normal 0 0 0\nouter loop\nvertex " + v[0] + " " + v[1] + " " + v[2]
        + "\nvertex " + v[3] + " " + v[4] + " " + v[5] + "\nvertex " + v[6] + " " + v[7] + " "
        + v[8] + "\nendloop\nendfacet\n";
  }

  @Test
  void cadKernelFormatsAreRefusedWithoutTheirLicence() throws Exception {
    // an XT file is read by the CAD kernel, whose licence the program lacks
    File xt = new File(dir, "part.x_t");
    Files.write(xt.toPath(), "**PART1;\n".getBytes());
    FlException x = assertThrows(FlException.class, () -> importFile(xt));
    assertEquals("This_file_requires_license_for_the_CAD_Import_Module", x.getMessage());
    // IGES (as STEP, SAT, ...) first goes through an external translator to XT, which exists
    // only for some platforms
    File igs = new File(dir, "part.igs");
    Files.write(igs.toPath(), "S      1\n".getBytes());
    FlException iges = assertThrows(FlException.class, () -> importFile(igs));
    // The translator's presence depends on the platform, so the message is checked only where it
    // is absent; elsewhere any FlException passes.
    if (!FlNativeUtil.isCadSupported(true))
      assertEquals("CAD_Import_Module_is_not_supported_on_this_platform", iges.getMessage());
  }
}
