package com.mivalio.cad;

import static com.mivalio.cad.CadParts.block;
import static com.mivalio.cad.CadParts.entsize;
import static com.mivalio.cad.CadParts.holedPlate;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalio.geom.Geom;
import com.mivalio.geom.Geom3;
import com.mivalio.geom.GeomImportRunnable;
import com.mivalio.jni.FlNativeSerializable;
import com.mivalio.server.FlObjectInputStream;
import com.mivalio.util.FlException;
import com.mivalio.util.FlVersion;
import com.mivalio.util.Prop;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * One test a job of the CAD part, through the calls that the program's commands make: the XT
 * reader behind File > Import and Export geometry, the part operations behind CadRepairCommand,
 * and the model file's serialisation.
 */
class CadPartJobsTest {

  private static final String LICENCE = "This_file_requires_license_for_the_CAD_Import_Module";

  @Test
  void parasolidFilesAreReadAndWrittenOnlyUnderTheCadImportLicence(@TempDir Path dir) throws Exception {
    // a part of the model has the kernel running already; the licence is still checked
    Cad3Part part = block("1", "1", "1");
    File in = dir.resolve("part.x_t").toFile();
    Files.write(in.toPath(), new byte[0]);
    FlException read = assertThrows(FlException.class,
        () -> new GeomImportRunnable(in.getPath(), new Prop()).run());
    assertEquals(LICENCE, read.getMessage());

    File out = dir.resolve("export.x_t").toFile();
    FlException write = assertThrows(FlException.class,
        () -> new GeomImportRunnable(out.getPath(), new FlNativeSerializable[] {part},
                                     new String[] {"CO1"}, null, new Prop()).run());
    assertEquals(LICENCE, write.getMessage());
    assertFalse(out.exists());
  }

  @Test
  void repairsAPart() throws Exception {
    // a 1 by 1 plate 0.0005 thick: its four edges across the thickness are shorter than the tolerance
    Cad3Part plate = block("1", "1", "0.0005");
    Prop in = new Prop();
    in.initDouble("repairtol", 0.001);
    Prop out = new Prop();
    Geom repaired = plate.repair(in, out);
    assertTrue(repaired.isCad3Part());
    assertArrayEquals(new int[] {4, 8, 6, 1}, repaired.getNDom());
    assertEquals(1, out.getInt("checkresult"));
    assertArrayEquals(new int[] {8, 12, 6, 1}, plate.getNDom());
  }

  @Test
  void findsAndRemovesShortEdgesAndSpikes() throws Exception {
    Cad3Part plate = block("1", "1", "0.0005");
    // short edges: the indices and their lengths, both as doubles; the removal takes them as ints
    double[][][] found = plate.findShortEdges(entsize(0.001));
    assertEquals(2, found.length);
    assertEquals(4, found[0].length);
    int[][] edges = new int[found[0].length][];
    for (int i = 0; i < edges.length; i++) {
      edges[i] = new int[found[0][i].length];
      for (int j = 0; j < edges[i].length; j++)
        edges[i][j] = (int) found[0][i][j];
      assertEquals(0.0005, found[1][i][0], 1e-9);
    }
    Geom collapsed = plate.removeShortEdges(edges, found[1], entsize(0.001), new Prop());
    assertArrayEquals(new int[] {4, 8, 6, 1}, collapsed.getNDom());

    // spikes: the four narrow side faces, each with its width
    Cad3Part.Spike[] spikes = plate.findSpikes(entsize(0.001));
    assertEquals(4, spikes.length);
    int[][] spikeEdges = new int[spikes.length][];
    double[] widths = new double[spikes.length];
    for (int i = 0; i < spikes.length; i++) {
      assertEquals(4, spikes[i].edges.length);
      assertEquals(0.0005, spikes[i].width, 1e-5);
      spikeEdges[i] = spikes[i].edges;
      widths[i] = spikes[i].width;
    }
    Geom trimmed = plate.removeSpikes(spikeEdges, widths, entsize(0.001), new Prop());
    assertEquals(2, trimmed.getNDom(2));
    assertArrayEquals(new int[] {8, 12, 6, 1}, plate.getNDom());
  }

  @Test
  void findsAndRemovesSmallAndSliverFaces() throws Exception {
    // a needle 1 long and 0.0005 square: its ends are small faces, its sides slivers
    Cad3Part needle = block("1", "0.0005", "0.0005");
    int[] small = needle.findSmallFaces(entsize(0.001));
    assertEquals(2, small.length);
    assertEquals(4, needle.removeSmallFaces(small, entsize(0.001), new Prop()).getNDom(2));
    int[] slivers = needle.findSliverFaces(entsize(0.001));
    assertEquals(4, slivers.length);
    assertEquals(2, needle.removeSliverFaces(slivers, entsize(0.001), new Prop()).getNDom(2));
    assertEquals(6, needle.getNDom(2));
  }

  @Test
  void findsAndRemovesFilletsHolesAndGaps() throws Exception {
    Cad3Part plate = holedPlate();
    assertEquals(10, plate.getNDom(2));
    // the hole: the four faces around it, found once from each of the two faces it goes through
    int[][] holes = plate.findHoles(entsize(0.001));
    assertTrue(holes.length > 0);
    assertEquals(4, holes[0].length);
    Cad3Part unholed = (Cad3Part) plate.removeHoles(holes, new Prop(), new Prop());
    assertEquals(6, unholed.getNDom(2));
    assertEquals(0, unholed.findHoles(new Prop()).length);
    // fillets: the faces curved one way, the same four
    int[][] fillets = plate.findFillets(entsize(0.001));
    assertEquals(4, fillets.length);
    assertEquals(6, plate.removeFillets(fillets, new Prop(), new Prop()).getNDom(2));

    // gaps: a box whose lid was detached, grouped again; the lid's edges lie on the box's free edges
    Geom[] pieces = block("1", "1", "1").detachFaces(new int[] {0}, new Prop(), new Prop());
    Cad3Part opened = (Cad3Part) Geom.group(pieces, 3, new Prop(), new Prop());
    int[][] gaps = opened.findGaps(new Prop());
    assertTrue(gaps.length >= 4);
    int edges = opened.getNumEdg();
    assertEquals(edges - gaps.length, opened.removeGaps(gaps, new Prop(), new Prop()).getNumEdg());
    Geom filled = opened.fillGaps(new Prop(), new Prop());
    assertNotEquals(opened, filled);
    assertEquals(edges - gaps.length, filled.getNumEdg());
  }

  @Test
  void detachesDeletesAndKnitsFaces() throws Exception {
    Cad3Part box = block("1", "1", "1");
    Geom[] detached = box.detachFaces(new int[] {0}, new Prop(), new Prop());
    assertEquals(2, detached.length);
    assertArrayEquals(new int[] {8, 12, 5, 0}, detached[0].getNDom());
    assertArrayEquals(new int[] {4, 4, 1, 0}, detached[1].getNDom());

    Geom deleted = box.deleteFaces(new int[] {0}, new Prop(), new Prop());
    assertArrayEquals(new int[] {8, 12, 5, 0}, deleted.getNDom());
    assertEquals(2, deleted.getType());

    Geom[] knit = ((Cad3Part) detached[0]).knitFaces(detached, new Prop(), new Prop());
    assertEquals(1, knit.length);
    assertArrayEquals(new int[] {8, 12, 6, 1}, knit[0].getNDom());
    assertEquals(3, knit[0].getType());
    assertTrue(knit[0].isCad3Part());
    assertArrayEquals(new int[] {8, 12, 6, 1}, box.getNDom());
  }

  @Test
  void convertsAPartToPlainGeometry() throws Exception {
    Geom part = block("1", "2", "3");
    Geom plain = part.convertToComsol(new Prop(), new Prop());
    assertSame(Geom3.class, plain.getClass());
    assertFalse(plain.hasCadRep());
    assertArrayEquals(new int[] {8, 12, 6, 1}, plain.getNDom());
    assertArrayEquals(part.getBounds(), plain.getBounds(), 1e-12);
    assertTrue(part.isCad3Part());
  }

  @Test
  void solidifiesAnAssembly() throws Exception {
    // the faces of a box without its solid, grouped: a CAD assembly with no subdomain
    Geom shell = block("1", "1", "1").coerce(2, new Prop(), new Prop());
    Geom assembly = Geom.group(new Geom[] {shell}, 3, new Prop(), new Prop());
    assertTrue(assembly.isAssembly());
    assertEquals(0, assembly.getNumSub());
    // as loading an old model does it: through a handle on the same native object
    Cad3Assembly.getCad3AssemblyHandle(assembly).solidify();
    assertEquals(1, assembly.getNumSub());
    assertEquals(3, assembly.getType());
  }

  @Test
  void savesAndLoadsPartsWithAModel() throws Exception {
    Cad3Part part = block("1", "2", "3");
    Geom assembly = Geom.group(new Geom[] {block("1", "1", "1"), block("1", "1", "1").move(
        new double[] {2, 0, 0}, new Prop(), new Prop())}, 3, new Prop(), new Prop());
    // as File > Save writes the geometries and File > Open reads them back
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      out.writeObject(part);
      out.writeObject(assembly);
    }
    Geom readPart;
    Geom readAssembly;
    try (ObjectInputStream in = new FlObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
      readPart = (Geom) in.readObject();
      readAssembly = (Geom) in.readObject();
    }
    readPart.backComp(FlVersion.currentVersion());
    readAssembly.backComp(FlVersion.currentVersion());
    assertSame(Cad3Part.class, readPart.getClass());
    assertArrayEquals(part.getNDom(), readPart.getNDom());
    assertArrayEquals(part.getBounds(), readPart.getBounds(), 1e-12);
    assertSame(Cad3Part.class, readAssembly.getClass());
    assertTrue(readAssembly.isAssembly());
    assertArrayEquals(assembly.getNDom(), readAssembly.getNDom());
  }
}
