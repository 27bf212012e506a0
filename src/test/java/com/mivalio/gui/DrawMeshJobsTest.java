/*
 * Runs Draw and Mesh menu items in the shared desktop and checks what each leaves behind. The
 * checks cover element counts in the view text, mesh areas and volumes against worked values,
 * object domains, snap points and assembly parts. They also cover the error messages of items
 * whose outside program is absent. Each test makes its own model with newModel, so no test relies
 * on another's drawing. Most tests measure through MenuJobsTest.mesh or through the workspace
 * geometry looked up by tag.
 */
package com.mivalio.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalio.chem.Diffusion;
import com.mivalio.commands.GeomCreateCmd;
import com.mivalio.geom.JGeom;
import com.mivalio.geom.JPrim2D;
import com.mivalio.gui.dialogs.MessageDlg;
import com.mivalio.mesh.Mesh;
import com.mivalio.server.FL;
import com.mivalio.util.CoreUtil;
import com.mivalio.view.ViewPanel;
import com.mivalio.view.u;

import java.io.File;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.opentest4j.AssertionFailedError;

/** The jobs of the Draw and Mesh menus' items that the drawing and the mesh view rest on. */
class DrawMeshJobsTest {

    @BeforeAll
    static void start() throws Exception {
        Desktop.start();
    }


    /**
     * Refreshes the view panel on the event thread first, so the text reflects the latest mesh,
     * then reads the text area in the panel's first component, a scroll pane.
     */
    private static String view() throws Exception {
        Desktop.onEdt(() -> ViewPanel.get().refresh());
        return ((JTextArea) ((JScrollPane) ViewPanel.get().getComponent(0)).getViewport().getView()).getText();
    }

    @Test
    void aNewMeshIsPlottedAtOnce() throws Exception {
        Desktop.newModel(Diffusion.class);
        Desktop.answer("Draw", "rect", "Width", "2");
        Desktop.click("Mesh", "meshinit");
        // The view's element count must equal the mesh's 2D element count; after refining, the
        // same check shows that the view followed the new mesh.
        assertTrue(view().contains("Meshplot 'meshvisplot2': ") && view().contains(MenuJobsTest.mesh().getNumElemEdim(2) + " elements"), view());
        Desktop.click("Mesh", "meshrefine");
        assertTrue(view().contains(MenuJobsTest.mesh().getNumElemEdim(2) + " elements"), "the refined mesh: " + view());
    }

    @Test
    void meshingAfterRedrawingMeshesTheCurrentDrawing() throws Exception {
        Desktop.newModel("diffusion_time", "2D"); // insulated: the time-dependent solve needs no fixed value
        Desktop.answer("Draw", "rect", "Width", "2");
        Desktop.click("Mesh", "meshinit");
        Mesh first = MenuJobsTest.mesh();
        Desktop.onEdt(() -> Gui.getDrawLayer().x().selectAll(true));
        Desktop.click("Solve", "solve");
        // Selecting all objects leaves the geometry unchanged, so the solve reuses the very same
        // mesh object.
        assertSame(first, MenuJobsTest.mesh(), "selecting the objects changes no geometry: the solve keeps the mesh");
        Desktop.run(new GeomCreateCmd(new JPrim2D(JPrim2D.RECT, true, 1, 1, JPrim2D.CORNER, 5, 0), "Rectangle", "R2"));
        Desktop.click("Mesh", "meshinit");
        // The 2-by-1 rectangle plus the new 1-by-1 one at x = 5 give an area of 3.
        assertEquals(3, Arrays.stream(MenuJobsTest.mesh().getVolume()).sum(), 1e-9, "both rectangles are meshed");
        Desktop.answer("Draw", "move", "Objects", "R1", "Displacement", "10 0");
        Desktop.click("Mesh", "meshinit");
        // R1, moved by 10, now spans x = 10..12, so the leftmost vertex is R2's at x = 5.
        assertEquals(5, Arrays.stream(MenuJobsTest.mesh().getVtxCoord()[0]).min().getAsDouble(), 1e-9, "the moved rectangle is meshed where it is");
        Desktop.answer("Draw", "rect", "Corner", "20 0");
        Desktop.click("Solve", "solve");
        // There is no meshinit before this solve: the solve meshes the drawing itself, and the
        // rectangle at (20, 0) raises the area from 3 to 4.
        assertEquals(4, Arrays.stream(MenuJobsTest.mesh().getVolume()).sum(), 1e-9, "the solve meshes the drawing as it is");
    }


    @Test
    void revolvingTheMeshAboutAnAxisGivesTheLayersAskedFor() throws Exception {
        Desktop.newModel(Diffusion.class);
        Desktop.answer("Draw", "rect", "Width", "2");
        Desktop.click("Mesh", "meshinit");
        int tris = MenuJobsTest.count(MenuJobsTest.mesh(), "tri");
        // The tag is read before revolving because the revolve makes the 3D model under it, and
        // the 3D mesh is then found as tag + ".0".
        String model3D = CoreUtil.getXFem().getNextFemTag();
        Desktop.answer("Mesh", "meshrevolve", "Angles", "0 90", "Axis_point", "-1 0", "Axis_direction", "0 1", "Element_layers", "4");
        Mesh m = FL.getWorkSpace().getMesh(model3D + ".0");
        // Each triangle sweeps into one prism per layer, so 4 layers give 4 times the triangle
        // count; the rectangle spans x = 0..2, clear of the axis x = -1.
        assertEquals(4 * tris, MenuJobsTest.count(m, "prism"), "four layers of prisms about the line x = -1");
        assertEquals(0, MenuJobsTest.count(m, "tet"), "no element on the axis");
    }

    private static double volume() throws Exception {
        return Arrays.stream(MenuJobsTest.mesh().getVolume()).sum();
    }

    /** The geometry of the draw object labelled label. */
    private static JGeom object(String label) {
        return FL.getWorkSpace().getJGeom(Gui.getDrawLayer().x().getTag(label));
    }

    @Test
    void theNewSolidsHaveTheirVolumes() throws Exception {
        String[][] solids = {{"econe", "Semi-axes", "1 1", "Height", "3"}, {"pyramid", "Base_lengths", "2 2", "Height", "3"},
                             {"tetrahedron", "Corners", "0 0 0 2 0 0 0 2 0 0 0 3"},
                             {"hexahedron", "Corners", "0 0 0 0 1 0 1 1 0 1 0 0 0 0 2 0 1 2 2 1 2 2 0 2"}};
        // The cone gives pi*1*1*3/3 = pi and the pyramid 2*2*3/3 = 4. The corner tetrahedron gives
        // 2*2*3/6 = 2. The hexahedron's top widens to x = 2, so its cross-section is 1 + z/2 over
        // z = 0..2, which gives 3.
        double[] volumes = {Math.PI, 4, 2, 3};
        for (int k = 0; k < solids.length; k++) {
            Desktop.newModel(Diffusion.class, "3D");
            Desktop.answer("Draw", solids[k][0], Arrays.copyOfRange(solids[k], 1, solids[k].length));
            Desktop.click("Mesh", "meshinit");
            // The tolerance is 2 percent of each volume, since the mesh only approximates the
            // curved cone.
            assertEquals(volumes[k], volume(), 0.02 * volumes[k], solids[k][0]);
        }
    }

    @Test
    void pointsLinesAndBezierCurvesAreDrawn() throws Exception {
        Desktop.newModel(Diffusion.class);
        Desktop.answer("Draw", "point", "Coordinates", "5 5 6 6");
        Desktop.answer("Draw", "line", "Coordinates", "5 0 6 0 6 1", "Closed", "yes");
        assertArrayEquals(new int[] {2, 0, 0}, object("PT1").getNDom());
        // Three points with Closed set give three segments, the last one returning to the start.
        assertEquals(3, object("CO1").getNDom()[1], "a closed line of three segments");
        // a unit circle of four quadratic segments (their middle weights 1/sqrt(2), as the drawing tool makes them)
        Desktop.answer("Draw", "bezier", "Control_points", "1 0 1 1 0 1 -1 1 -1 0 -1 -1 0 -1 1 -1 1 0", "Degree", "2", "Solid", "yes");
        // The nine control points make four quadratic segments that share their ends (1 + 4*2);
        // deleting PT1 and CO1 leaves only the disc, with area pi, to mesh.
        Desktop.answer("Draw", "delete", "Objects", "PT1 CO1");
        Desktop.click("Mesh", "meshinit");
        assertEquals(Math.PI, volume(), 0.02, "the disc the curve bounds");
    }

    @Test
    void aTangentLineTouchesItsCircle() throws Exception {
        Desktop.newModel(Diffusion.class);
        Desktop.answer("Draw", "circle", "Radius", "1", "Center", "0 0");
        Desktop.answer("Draw", "tangent", "Object", "C1", "Point", "2 0");
        double[][] ends = object("B1").getSnapPoints(); // the point on the circle and (2, 0)
        // Snap points come as a row of x values and a row of y values; the column whose x is not 2
        // is the touch point.
        double[] touch = ends[0][0] == 2 ? new double[] {ends[0][1], ends[1][1]} : new double[] {ends[0][0], ends[1][0]};
        assertEquals(1, Math.hypot(touch[0], touch[1]), 1e-3, "on the circle");
        // With touch point t and P = (2, 0), t.(P - t) = tx(2 - tx) - ty^2 is zero for a tangent:
        // at (1/2, sqrt(3)/2) it is 0.75 - 0.75 = 0.
        assertEquals(0, touch[0] * (2 - touch[0]) - touch[1] * touch[1], 1e-2, "the radius there is normal to the line");
    }

    @Test
    void editingAPointMovesIt() throws Exception {
        Desktop.newModel(Diffusion.class);
        Desktop.answer("Draw", "point", "Coordinates", "1 1");
        Desktop.answer("Draw", "editobject", "Object", "PT1", "Coordinates", "3 4");
        // The x and y values of the moved point come back as separate rows.
        assertEquals("[[3.0], [4.0]]", Arrays.deepToString(object("PT1").getSnapPoints()));
    }

    @Test
    void anAssemblyKeepsOverlappingObjectsApart() throws Exception {
        Desktop.newModel(Diffusion.class);
        Desktop.answer("Draw", "rect", "Width", "2");
        Desktop.answer("Draw", "rect", "Corner", "1 0");
        Desktop.click("Mesh", "meshinit");
        // The second rectangle lies inside the first (x = 1..2), so the union keeps an area of 2.
        assertEquals(2, volume(), 1e-9, "the union of the two rectangles");
        Desktop.answer("Draw", "assembly", "Assembly", "on");
        Desktop.click("Mesh", "meshinit");
        assertEquals(2, FL.getWorkSpace().getJGeom(CoreUtil.getCurrFem().getTag()).getNumParts());
        // As an assembly, each rectangle is meshed on its own and the overlap counts twice: 2 + 1
        // = 3.
        assertEquals(3, volume(), 1e-9, "each rectangle a part of its own");
    }

    @Test
    void aGeometryMadeFromTheMeshIsDrawnAndTheFirstCanBeChosenAgain() throws Exception {
        Desktop.newModel(Diffusion.class);
        Desktop.answer("Draw", "rect", "Width", "2");
        Desktop.click("Mesh", "meshinit");
        Desktop.answer("Mesh", "meshtogeom");
        // Kept so the last assert can check that choosing this name switches back to the geometry
        // made from the mesh.
        String name = Gui.getModelManager().b().c();
        u made = (u) Gui.getDrawLayer().x().getChildren()[0];
        assertTrue(made.toString().contains("from (0.0, 0.0) to (2.0, 1.0)"), "its display geometry: " + made);
        // Choosing geom1 shows the first drawing again, with R1 among its labels.
        Desktop.answer("Draw", "geometry", "Geometry", "geom1");
        assertEquals("geom1", Gui.getModelManager().b().c());
        assertTrue(Gui.getDrawLayer().x().getTag("R1") != null, "the rectangle's drawing is shown again");
        Desktop.answer("Draw", "geometry", "Geometry", name);
        assertEquals(name, Gui.getModelManager().b().c());
    }

    @Test
    void insertingAModelFilesGeometryAddsItsObjectsAsParts(@TempDir Path dir) throws Exception {
        Desktop.newModel(Diffusion.class);
        Desktop.answer("Draw", "rect", "Width", "2");
        File f = dir.resolve("part.mvl").toFile();
        Desktop.answer("File", "save", "File", f.getAbsolutePath());
        Desktop.newModel(Diffusion.class);
        Desktop.answer("Draw", "circle", "Center", "1 0");
        Desktop.answer("File", "insertgeom", "File", f.getAbsolutePath());
        assertEquals(2, Gui.getDrawLayer().x().getNChildren(), "the circle and the file's rectangle");
        Desktop.click("Mesh", "meshinit");
        assertEquals(2, FL.getWorkSpace().getJGeom(CoreUtil.getCurrFem().getTag()).getNumParts());
        // The parts are summed separately even though they overlap: 2 for the rectangle plus pi/4
        // for the circle.
        assertEquals(2 + Math.PI / 4, volume(), 0.02, "the overlapping objects are parts of an assembly");
        Desktop.newModel(Diffusion.class, "3D");
        // A 2D geometry cannot go into a 3D model: answer fails with an assertion error once the
        // program reports the error, and lastError keeps the message.
        assertThrows(AssertionFailedError.class, () -> Desktop.answer("File", "insertgeom", "File", f.getAbsolutePath()));
        assertTrue(MessageDlg.lastError().contains("Imported_geometry_has_different_space_dimension"), MessageDlg.lastError());
        assertEquals(0, Gui.getDrawLayer().x().getNChildren(), "the 2D objects stay out of the 3D drawing");
    }

    @Test
    void matlabItemsReportThatMatlabIsNotThere() throws Exception {
        Desktop.newModel(Diffusion.class);
        Desktop.answer("Draw", "rect");
        String[][] items = {{"femexport"}, {"geomexportml", "Objects", "R1"}, {"geomimportml", "Variables", "g1"}};
        for (String[] item : items) {
            // Each item fails once the program reports that MATLAB is absent, and the message is
            // checked after the failure.
            assertThrows(AssertionFailedError.class, () -> Desktop.answer("File", item[0], Arrays.copyOfRange(item, 1, item.length)));
            assertTrue(MessageDlg.lastError().contains("MATLAB_is_not_available"), item[0] + ": " + MessageDlg.lastError());
        }
    }

    @Test
    void cadLiveLinkReportsThatNoCadProgramRuns() throws Exception {
        Desktop.newModel(Diffusion.class, "3D");
        // The live link reports that no CAD program is running, which makes answer fail.
        assertThrows(AssertionFailedError.class, () -> Desktop.answer("Draw", "cadsync", "CAD_program", "SolidWorks"));
        assertTrue(MessageDlg.lastError().contains("The_CAD_program_is_not_running"), MessageDlg.lastError());
    }
}
