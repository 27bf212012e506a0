/*
 * Imports small ECAD files written on the fly (GDS-II as bytes, Netex-G as text and ODB++ as XML)
 * and checks the objects' counts and bounding boxes in metres. importFile passes the space
 * dimension, plus alternating setting names and values, to ECADImportRunnable with no layer table
 * and runs it on the test thread. The nested Gds writer appends records to a byte buffer in call
 * order, so a test opens a cell, adds elements, closes the cell and calls write last. corners
 * reduces each object to its rounded lower-left corner, so results compare regardless of object
 * order.
 */
package com.mivalio.geom.ecad;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalio.geom.Geom;
import com.mivalio.util.Prop;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ECAD import as ECADImportCmd runs it: ECADImportRunnable with the file's own layer table and
 * the dialog's settings (the rest at their defaults).
 */
class ECADImportTest {

  @TempDir
  File dir;

  private static Geom[] importFile(File f, int sdim, String... settings) throws Exception {
    Prop p = new Prop();
    p.set("sdim", sdim);
    for (int i = 0; i < settings.length; i += 2)
      p.set(settings[i], settings[i + 1]);
    ECADImportRunnable r = new ECADImportRunnable(f.getAbsolutePath(), (ECADTable) null, p);
    r.run();
    return r.getGeoms();
  }

  /** The lower-left corners of the objects' bounding boxes in millimetres, rounded. */
  private static TreeSet<String> corners(Geom[] gs) throws Exception {
    // Bounds are in metres: times 1e6, rounded, gives whole micrometres, and dividing by 1e3 gives
    // millimetres, so 0.004 m becomes "4.0".
    TreeSet<String> s = new TreeSet<String>();
    for (Geom g : gs) {
      double[] b = g.getBounds();
      s.add(Math.round(b[0] * 1e6) / 1e3 + "," + Math.round(b[2] * 1e6) / 1e3);
    }
    return s;
  }

  // ---- GDS-II

  /** Writes GDS-II records: a database unit of 1 um, a user unit of 1 mm. */
  static final class Gds {
    final ByteArrayOutputStream out = new ByteArrayOutputStream();

    Gds() {
      rec(0, 2, 600);
      rec(1, 2, new int[12]);
      str(2, "LIB");
      real(3, 1e-3, 1e-6);
    }

    void rec(int type, int dataType, int... v) {
      // Data type 3 takes four bytes per value and type 2 two; any other type takes one byte per
      // value, and type 0 is written with no values.
      int size = dataType == 3 ? 4 : dataType == 2 ? 2 : 1;
      head(type, dataType, v.length * size);
      for (int x : v)
        for (int k = size - 1; k >= 0; k--)
          out.write(x >> (8 * k));
    }

    void str(int type, String s) {
      // Records have even length, so an odd-length string gets a NUL byte.
      if (s.length() % 2 == 1)
        s += "\0";
      head(type, 6, s.length());
      out.writeBytes(s.getBytes(StandardCharsets.US_ASCII));
    }

    /** Eight-byte reals: sign, base-16 exponent offset by 64, 56-bit fraction. */
    void real(int type, double... v) {
      head(type, 5, 8 * v.length);
      for (double d : v) {
        // Normalises the magnitude into [1/16, 1) while moving the exponent from 64: 1e-3 is
        // multiplied by 16 twice to 0.256 with exponent 62, and 90 is divided by 16 twice to
        // 0.3515625 with exponent 66.
        int e = 64;
        double m = Math.abs(d);
        while (m >= 1) {
          m /= 16;
          e++;
        }
        while (m > 0 && m < 1.0 / 16) {
          m *= 16;
          e--;
        }
        long f = Math.round(m * Math.pow(2, 56));
        out.write((d < 0 ? 0x80 : 0) | (d == 0 ? 0 : e));
        for (int k = 6; k >= 0; k--)
          out.write((int) (f >> (8 * k)));
      }
    }

    void head(int type, int dataType, int n) {
      // The two-byte length includes the four header bytes, so one two-byte value makes a record
      // of 6.
      int len = n + 4;
      out.write(len >> 8);
      out.write(len);
      out.write(type);
      out.write(dataType);
    }

    void cell(String name) {
      rec(5, 2, new int[12]);
      str(6, name);
    }

    /** A rectangle boundary in database units. */
    void boundary(int layer, int x0, int y0, int x1, int y1) {
      rec(8, 0);
      rec(13, 2, layer);
      rec(14, 2, 0);
      rec(16, 3, x0, y0, x1, y0, x1, y1, x0, y1, x0, y0);
      rec(17, 0);
    }

    void endCell() {
      rec(7, 0);
    }

    File write(File f) throws Exception {
      // Appends a final empty record before saving, so nothing may be added after write.
      rec(4, 0);
      Files.write(f.toPath(), out.toByteArray());
      return f;
    }
  }

  @Test
  void importsGdsLayoutAsOneObjectPerLayer() throws Exception {
    Gds gds = new Gds();
    gds.cell("TOP");
    gds.boundary(1, 0, 0, 2000, 1000);
    // Layer 1 gets two overlapping boundaries, 0..2 and 1..3 mm, which grouping by layer puts in
    // one object beside the layer-2 box at 4..5 by 0..1.5 mm.
    gds.boundary(1, 1000, 0, 3000, 1000);
    // a box: two corners, with its box type
    gds.rec(45, 0);
    gds.rec(13, 2, 2);
    gds.rec(46, 2, 0);
    gds.rec(16, 3, 4000, 0, 5000, 1500);
    gds.rec(17, 0);
    gds.endCell();
    Geom[] g = importFile(gds.write(new File(dir, "chip.gds")), 2, "grouping", "layer");
    assertEquals(2, g.length);
    assertEquals("[0.0,0.0, 4.0,0.0]", corners(g).toString());
    // The objects' order is not fixed, so the layer-1 object is the one whose x starts at 0.
    double[] metal = g[0].getBounds()[0] == 0 ? g[0].getBounds() : g[1].getBounds();
    double[] box = g[0].getBounds()[0] == 0 ? g[1].getBounds() : g[0].getBounds();
    assertEquals(3e-3, metal[1], 1e-12);
    assertEquals(1.5e-3, box[3], 1e-12);
  }

  @Test
  void arrayReferenceRepeatsEveryElementOfItsCellOnEveryLayer() throws Exception {
    Gds gds = new Gds();
    gds.cell("A");
    gds.boundary(1, 0, 0, 1000, 1000);
    gds.boundary(1, 2000, 0, 3000, 1000);
    gds.boundary(2, 0, 2000, 1000, 3000);
    gds.endCell();
    // three columns 10 mm apart, turned a quarter about the first point
    gds.cell("TOP");
    // The reference names cell A, writes two zero bytes and a 90-degree angle, 3 columns by 1 row,
    // then three points: the origin, the column end 30000 um away and the row end; 30 mm over 3
    // columns is a 10 mm pitch.
    gds.rec(11, 0);
    gds.str(18, "A");
    gds.rec(26, 1, 0, 0);
    gds.real(28, 90);
    gds.rec(19, 2, 3, 1);
    gds.rec(16, 3, 0, 0, 30000, 0, 0, 10000);
    gds.rec(17, 0);
    gds.endCell();
    // Three elements in each of three copies, with grouping none, give nine objects.
    Geom[] g = importFile(gds.write(new File(dir, "array.gds")), 2, "grouping", "none");
    assertEquals(9, g.length);
    TreeSet<String> expected = new TreeSet<String>();
    for (int c = 0; c < 3; c++) {
      // (x, y) turned a quarter is (-y, x): the columns run along y
      expected.add("-1.0," + (10.0 * c));
      expected.add("-1.0," + (10.0 * c + 2));
      expected.add("-3.0," + (10.0 * c));
    }
    assertEquals(expected, corners(g));
  }

  // ---- Netex-G

  private static final String LAYERS = "BGNLAYERS\n1 TOP METAL 0.035 Copper\n"
      + "2 SUB DIELECTRIC 1.6 FR4\nENDLAYERS\n";

  @Test
  void importsNetexBoardAsStackedSolids() throws Exception {
    File f = new File(dir, "board.nex");
    Files.write(f.toPath(), (LAYERS + "BGNLIB board UNIT:mm GRID:1\nBGNSTR net1\nBOUNDARY 1\n"
        + "0 0\n10 0\n10 5\n0 5\n0 0\nENDEL\nENDSTR\nENDLIB\n").getBytes());
    Geom[] g = importFile(f, 3);
    assertEquals(1, g.length);
    assertEquals(1, g[0].getNDom(3));
    // the copper lies on top of the 1.6 mm substrate
    double[] b = g[0].getBounds();
    // In metres: 0..10 by 0..5 mm, and z from the substrate top at 1.6 mm to 1.6 + 0.035 = 1.635
    // mm.
    double[] expected = {0, 0.01, 0, 0.005, 0.0016, 0.001635};
    for (int i = 0; i < 6; i++)
      assertEquals(expected[i], b[i], 1e-12, Arrays.toString(b));
  }

  @Test
  void jedec3BondWireRisesFromTheDieRunsLevelThenFallsToItsPad() throws Exception {
    File f = new File(dir, "wire.nex");
    Files.write(f.toPath(), (LAYERS + "BGNWIREMODEL\n1 W1 0.025 JEDEC3 0.2 0.5 0 0\n"
        + "ENDWIREMODEL\nDIE 1 0.3\nBGNLIB board UNIT:mm GRID:1\nBGNSTR net1\n"
        + "WIRE 1 0.025 W1\n0 0\n2 0\n2\nENDEL\nENDSTR\nENDLIB\n").getBytes());
    Geom[] g = importFile(f, 3, "bondtype", "edge");
    Geom wire = null;
    // The wire is taken to be the object with edges but no domains; if several match, the last one
    // wins.
    for (Geom x : g)
      if (x.getNDom(3) == 0 && x.getNDom(1) > 0)
        wire = x;
    assertTrue(wire != null, "no wire among " + g.length + " objects");
    // the die's top is 1.6 + 0.035 + 0.3 mm up; the wire rises h1 = 0.2 mm, runs L1 = 0.5 mm
    // level, then falls to the pad on the copper layer
    double[][] v = wire.getVtxCoord();
    TreeSet<String> pts = new TreeSet<String>();
    for (int j = 0; j < v[0].length; j++)
      pts.add(Math.round(v[0][j] * 1e6) / 1e3 + "," + Math.round(v[1][j] * 1e6) / 1e3 + ","
              + Math.round(v[2][j] * 1e6) / 1e3);
    assertEquals(new TreeSet<String>(Arrays.asList("0.0,0.0,1.935", "0.0,0.0,2.135",
                                                   "0.5,0.0,2.135", "2.0,0.0,1.6")), pts);
    assertEquals(3, wire.getNDom(1));
  }

  // ---- ODB++(X)

  /** A metric board 1.6 mm thick: on its one copper layer a 10 x 5 mm surface and a 2 mm pad. */
  @Test
  void importsOdbLayerWithItsSurfaceAndPadOnTopOfTheBoard() throws Exception {
    File f = new File(dir, "board.xml");
    Files.write(f.toPath(), ("<ODX><ODX_CAD><CAD_DATA><CAD_DATA_HEADER UNITS=\"METRIC\" THICKNESS=\"1.6\"/>\n"
        + "<CAD_LAYER_LIST><CAD_LAYER NAME=\"TOP\" TYPE=\"SIGNAL\" SIDE=\"TOP\" POLARITY=\"P\"/></CAD_LAYER_LIST>\n"
        + "<CAD_STEP_LIST><CAD_STEP NAME=\"PCB\"><CAD_LYR_F_LIST><CAD_LYR_F LYR_NAME=\"TOP\">\n"
        + "<CAD_S><ISLAND><POLYGON><OB X=\"0\" Y=\"0\"/><OS X=\"10\" Y=\"0\"/><OS X=\"10\" Y=\"5\"/>"
        + "<OS X=\"0\" Y=\"5\"/><OS X=\"0\" Y=\"0\"/></POLYGON></ISLAND></CAD_S>\n"
        + "<CAD_P X=\"20\" Y=\"0\" SYM=\"R2\"/>\n"
        + "</CAD_LYR_F></CAD_LYR_F_LIST></CAD_STEP></CAD_STEP_LIST></CAD_DATA></ODX_CAD></ODX>\n").getBytes());
    Geom[] g = importFile(f, 2);
    assertEquals(1, g.length);
    assertEquals(2, g[0].getNDom(2));
    // The surface spans 0..10 by 0..5 mm and the 2 mm pad about (20,0) spans 19..21 by -1..1, so
    // in metres x runs 0..0.021 and y -0.001..0.005.
    double[] expected = {0, 0.021, -0.001, 0.005};
    for (int i = 0; i < 4; i++)
      assertEquals(expected[i], g[0].getBounds()[i], 1e-12, Arrays.toString(g[0].getBounds()));
    // in 3D the copper lies on the board, 1 oz thick (0.0343 mm)
    double[] b = importFile(f, 3)[0].getBounds();
    assertEquals(0.0016, b[4], 1e-12, Arrays.toString(b));
    assertEquals(3.43e-5, b[5] - b[4], 1e-7, Arrays.toString(b));
  }
}
