/*
 * Runs the Draw menu's jobs through the command manager, each on JobTestBase's fresh model. These
 * are create, transform, mirror, copy and paste, array, delete, Boolean operations, coerce, fillet
 * and chamfer, analysis, extrude and revolve, and export and import. Results are checked in two
 * places: the geometry stored in the work space under each tag (bounds and per-dimension domain
 * counts from getNDom), and the drawing's child objects returned by views(). The 1D and 3D tests
 * first switch to a new model of that dimension. The mesh-mode tests read the geometry stored
 * under the current fem's name.
 */
package com.mivalio.commands;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalio.geom.Geom;
import com.mivalio.geom.JSolid1D;
import com.mivalio.geom.WorkPlane;
import com.mivalio.gui.CadImportParameters;
import com.mivalio.gui.Gui;
import com.mivalio.gui.bp;
import com.mivalio.server.FL;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Draw menu's jobs, run as its items run them. */
class GeometryJobsTest extends JobTestBase {

    /**
     * Only the rows in expected are compared, each within 1e-9, so a 3D bounds array can be
     * checked against two rows.
     */
    private static void assertBounds(double[][] expected, double[][] actual) {
        for (int i = 0; i < expected.length; i++)
            assertArrayEquals(expected[i], actual[i], 1e-9);
    }

    @Test
    void rectangleIsStoredAndShown() throws Exception {
        // A rectangle 1 wide and 2 high with its corner at (0.5, 0) spans x 0.5..1.5 and y 0..2.
        String tag = rect("1", "2", "0.5", "0");
        assertBounds(new double[][] {{0.5, 0}, {1.5, 2}}, stored(tag).getBounds());
        assertEquals(tag, views().getTag("R1"));
        assertEquals(2, views().a(new String[] {tag})[0].h());
    }

    @Test
    void moveRotateScaleChangeTheStoredGeometry() throws Exception {
        String tag = rect("2", "1", "0", "0");
        String[] tags = {tag};
        // Moving by (1, 0.5) shifts x 0..2 to 1..3 and y 0..1 to 0.5..1.5.
        run(new GeomMoveCmd(tags, new String[] {"1", "0.5"}));
        assertBounds(new double[][] {{1, 0.5}, {3, 1.5}}, stored(tag).getBounds());
        // A 90 degree turn about (1, 0.5) maps (x, y) to (1-(y-0.5), 0.5+(x-1)), so x becomes 0..1
        // and y becomes 0.5..2.5.
        run(new GeomRotateCmd(tags, "90", null, new String[] {"1", "0.5"}));
        assertBounds(new double[][] {{0, 0.5}, {1, 2.5}}, stored(tag).getBounds());
        // Scaling by (2, 3) about the origin maps x 0..1 to 0..2 and y 0.5..2.5 to 1.5..7.5.
        run(new GeomScaleCmd(tags, new String[] {"2", "3"}, new String[] {"0", "0"}));
        assertBounds(new double[][] {{0, 1.5}, {2, 7.5}}, stored(tag).getBounds());
        // The view object is the same one, under the same tag.
        assertEquals(tag, views().getTag("R1"));
    }

    @Test
    void mirrorMakesANewObject() throws Exception {
        String tag = rect("1", "1", "1", "0");
        // With point (0, 0) and vector (1, 0), the square at x 1..2 is reflected to -2..-1 with y
        // unchanged, and the original stays as it was.
        run(new GeomMirrorCmd(new String[] {tag}, new String[] {"0", "0"}, new String[] {"1", "0"}));
        assertEquals(2, views().getNChildren());
        String copy = views().getChildTags()[1];
        assertBounds(new double[][] {{-2, 0}, {-1, 1}}, stored(copy).getBounds());
        assertBounds(new double[][] {{1, 0}, {2, 1}}, stored(tag).getBounds());
    }

    @Test
    void copyThenPasteAddsAMovedCopy() throws Exception {
        String tag = rect("1", "1", "0", "0");
        // Copying with 1 only fills the clipboard, so the drawing still has a single child.
        run(new GeomCopyPasteCmd(new String[] {tag}, 1));
        assertEquals(1, views().getNChildren());
        String clip = com.mivalio.gui.FlClipboard.getGeomModels(2)[0].g().getTag();
        // Pasting with offset (3, 0) places the copy at x 3..4.
        run(new GeomCopyPasteCmd(new String[] {clip}, new double[] {3, 0}, 2));
        assertEquals(2, views().getNChildren());
        String pasted = views().getChildTags()[1];
        assertBounds(new double[][] {{3, 0}, {4, 1}}, stored(pasted).getBounds());
    }

    @Test
    void rectangularArrayAddsTheCopies() throws Exception {
        String tag = rect("1", "1", "0", "0");
        // With (2, 3) as displacement and 2 by 2 places, the copies sit at x offsets 0 or 2 and y
        // offsets 0 or 3. That gives a largest x of 1+2 = 3 and a largest y of 1+3 = 4, and the
        // drawing then holds exactly the four listed objects.
        CommandOutput out = run(new GeomArrayCmd(new String[] {tag}, new String[] {"2", "3"}, new String[] {"2", "2"}));
        String[][] added = (String[][]) out.get(0);
        assertEquals(4, added[0].length);
        assertEquals(4, views().getNChildren());
        double maxX = 0, maxY = 0;
        for (String t : added[0]) {
            maxX = Math.max(maxX, stored(t).getBounds()[1][0]);
            maxY = Math.max(maxY, stored(t).getBounds()[1][1]);
        }
        assertEquals(3, maxX, 1e-9);
        assertEquals(4, maxY, 1e-9);
    }

    @Test
    void deleteRemovesTheObjectFromTheDrawingOnly() throws Exception {
        String tag = rect("1", "1", "0", "0");
        // The object leaves the drawing, but its stored geometry stays in the work space, and undo
        // shows it again under R1.
        run(new GeomRemoveCmd(new String[] {tag}));
        assertEquals(0, views().getNChildren());
        assertNotNull(stored(tag));
        Gui.getCommandManager().undo();
        assertEquals(tag, views().getTag("R1"));
    }

    @Test
    void unionJoinsAndSplitSeparatesTheParts() throws Exception {
        String r1 = rect("1", "1", "0", "0");
        String r2 = rect("1", "1", "2", "0");
        String[] tags = {r1, r2};
        // The squares at x 0..1 and 2..3 do not touch, so the union is one object with two 2D
        // domains.
        String union = run(new GeomCompCmd("Union", tags, "R1+R2", new String[] {"R1", "R2"}, false, null)).getString(0);
        assertEquals(1, views().getNChildren());
        assertEquals(2, stored(union).getNDom()[2]);
        // Split gives one object for each domain.
        String[][] parts = (String[][]) run(new GeomSplitCmd(new String[] {union})).get(0);
        assertEquals(2, parts[0].length);
        assertEquals(1, stored(parts[0][0]).getNDom()[2]);
        assertEquals(2, views().getNChildren());
    }

    @Test
    void differenceRemovesTheOverlap() throws Exception {
        String r1 = rect("2", "1", "0", "0");
        String r2 = rect("1", "1", "1", "0");
        // The 2 by 1 rectangle minus the square at x 1..2 leaves x 0..1.
        String diff = run(new GeomCompCmd("Difference", new String[] {r1, r2}, "R1-R2", new String[] {"R1", "R2"},
                                          false, null)).getString(0);
        assertBounds(new double[][] {{0, 0}, {1, 1}}, stored(diff).getBounds());
        assertEquals(1, views().getNChildren());
    }

    @Test
    void coerceAndDeleteInteriorBoundariesJoinTouchingSolids() throws Exception {
        String r1 = rect("1", "1", "0", "0");
        String r2 = rect("1", "1", "1", "0");
        // Coercing the touching squares keeps both domains in one object; deleting the interior
        // boundaries then merges them into a single domain.
        String co = run(new GeomCoerceCmd(new String[] {r1, r2}, 4, null)).getString(0);
        assertEquals(2, stored(co).getNDom()[2]);
        assertEquals(1, views().getNChildren());
        String[] joined = (String[]) run(new GeomDelCmd(new String[] {co})).get(0);
        assertEquals(1, stored(joined[0]).getNDom()[2]);
    }

    @Test
    void overlappingIntervalsAnalyzedCoverTheirUnion() throws Exception {
        newModel("1D");
        // The intervals 0..2 and 1..3 overlap on 1..2.
        run(new GeomCreateCmd(new JSolid1D(0, 2), "Interval", views().getUniqueLabel("I")));
        run(new GeomCreateCmd(new JSolid1D(1, 3), "Interval", views().getUniqueLabel("I")));
        assertTrue(Gui.getModeManager().enter("mesh"));
        Geom g = stored(Gui.getCurrFem()).getGeom();
        // Analysis splits the line at 0, 1, 2 and 3, giving four vertices and three intervals.
        assertArrayEquals(new int[] {4, 3}, g.getNDom());
        assertArrayEquals(new double[] {0, 1, 2, 3}, g.getVtxCoord()[0], 1e-12);
    }

    @Test
    void overlappingBlocksCoerceToOneSolid() throws Exception {
        newModel("3D");
        String[] one = {"1", "1", "1"};
        // Blocks at x 0..1 and 0.5..1.5 overlap on 0.5..1, so coercing them gives three solid
        // domains.
        String co = run(new GeomCoerceCmd(new String[] {block(one, "0", "0", "0"), block(one, "0.5", "0", "0")}, 4, null)).getString(0);
        assertEquals(3, stored(co).getObjectType());
        assertEquals(3, stored(co).getNDom()[3]);
    }

    @Test
    void touchingBlocksAnalyzedShareTheirFace() throws Exception {
        newModel("3D");
        String[] one = {"1", "1", "1"};
        block(one, "0", "0", "0");
        block(one, "1", "0", "0");
        assertTrue(Gui.getModeManager().enter("mesh"));
        Geom g = stored(Gui.getCurrFem()).getGeom();
        // Two unit blocks sharing one face have 8+8-4 = 12 vertices, 12+12-4 = 20 edges, 6+6-1 =
        // 11 faces and 2 domains.
        assertArrayEquals(new int[] {12, 20, 11, 2}, g.getNDom());
        int[][] ud = g.getUpDown();
        int shared = 0;
        for (int f = 0; f < ud[0].length; f++)
            shared += ud[0][f] * ud[1][f] == 2 ? 1 : 0;
        assertEquals(1, shared);
    }

    @Test
    void filletAndChamferReplaceACorner() throws Exception {
        String tag = rect("1", "1", "0", "0");
        // Each corner replaced below adds one edge to the rectangle's count.
        int edges = stored(tag).getNDom()[1];
        // Mode 1 with "0.2" on vertex 0 of the object; its result is then given to mode 2 on
        // vertex 1, so the final object has two more edges than the plain rectangle.
        String[] filleted = (String[]) run(new FilletChamferCmd(1, "0.2", new String[] {tag}, new int[][] {{0}},
                                                                new int[] {2})).get(0);
        assertEquals(edges + 1, stored(filleted[0]).getNDom()[1]);
        String[] chamfered = (String[]) run(new FilletChamferCmd(2, "0.2", filleted, new int[][] {{1}},
                                                                 new int[] {2})).get(0);
        assertEquals(edges + 2, stored(chamfered[0]).getNDom()[1]);
        assertEquals(1, views().getNChildren());
    }

    @Test
    void analyzingTheDrawingStoresTheModelGeometry() throws Exception {
        rect("1", "1", "0", "0");
        // The squares overlap on 0.5..1 in both directions, so analysis gives three domains: the
        // overlap and the rest of each square.
        rect("1", "1", "0.5", "0.5");
        assertTrue(Gui.getModeManager().enter("mesh"));
        assertEquals(3, stored(Gui.getCurrFem()).getNDom()[2]);
    }

    @Test
    void extrudeAndRevolveMake3DObjectsInANewModel() throws Exception {
        String tag = rect("1", "1", "1", "0");
        String[] tags = {tag};
        // The extrusion goes into a new 3D model, geom2, which becomes the current model; the
        // extruded object is found there under label EXT1 and reaches z = 2.
        run(new GeomExtrudeCmd(tags, "geom2", "2", new String[] {"1", "1"}, new String[] {"0", "0"}, "0", true,
                               "EXT1", new WorkPlane()));
        bp model3 = Gui.getModelManager().b("geom2");
        assertEquals(3, model3.getSDim().getNSDims());
        assertEquals("geom2", Gui.getModelManager().b().c());
        String ext = model3.H().getTag("EXT1");
        assertEquals(3, stored(ext).getSDim());
        assertEquals(2, stored(ext).getBounds()[1][2], 1e-9);

        // geom1 is made current again so that the revolve takes its rectangle from the 2D model
        // and adds the result to geom2.
        Gui.getModelManager().setCurrentModel("geom1");
        // A full turn about the axis through (0, 0) along (0, 1) sweeps the square at x 1..2 out
        // to x = -2.
        run(new GeomRevolveCmd(tags, "geom2", new String[] {"0", "360"}, new String[] {"0", "0"},
                               new String[] {"0", "1"}, "REV1", new WorkPlane()));
        String rev = model3.H().getTag("REV1");
        assertEquals(3, stored(rev).getSDim());
        assertEquals(-2, stored(rev).getBounds()[0][0], 1e-9);
    }

    @Test
    void exportedGeometryImportsAgain(@TempDir Path dir) throws Exception {
        String tag = rect("2", "1", "0", "0");
        File file = dir.resolve("rect.dxf").toFile();
        // The rectangle is exported to a DXF file, and the non-empty file is then read back by the
        // import command.
        run(new GeomMeshExportCmd(GeomMeshExportCmd.GEOM, file, new String[] {tag}, new String[] {"R1"}));
        assertTrue(file.length() > 0);
        String[] path = {file.getAbsolutePath()};
        CadImportParameters param = new CadImportParameters();
        // The import runs in two steps: the command with 2 starts the reading on the server, the
        // test waits for it to end, and the command with 3 returns the imported tags.
        run(new CadImportCmd(param, 2, 2, path, file, "Import"));
        waitForRunner();
        String[] imported = (String[]) run(new CadImportCmd(param, 3, 2, path, file, "Import")).get(0);
        assertEquals(2, views().getNChildren());
        assertBounds(stored(tag).getBounds(), stored(imported[0]).getBounds());
        // After the import, getRunner returns null.
        assertNull(FL.getRunner());
    }
}
