/*
 * Drives the mesh jobs through the same commands the Mesh menu sends and checks the resulting mesh
 * in the server workspace. The static helpers are shared with other tests: mesh enters the mesh
 * mode, starts a MeshCommand of the given type, waits for the runner, then runs a second
 * MeshCommand whose output carries the element counts and a table handed to the model manager.
 * After that, lookups through meshTag see the new mesh. Each test draws geometry with the base
 * class's rect or block, meshes it and inspects counts, element types, volume, statistics, an
 * export and import round trip or the plot listing.
 */
package com.mivalio.commands;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalio.api.server.MeshMeshCase;
import com.mivalio.gui.Gui;
import com.mivalio.gui.MapMeshParameters;
import com.mivalio.gui.MeshDomainParameters;
import com.mivalio.gui.MeshImportParameters;
import com.mivalio.gui.MeshParamCommon;
import com.mivalio.gui.MeshParameters;
import com.mivalio.gui.SweptMeshParameters;
import com.mivalio.mesh.MeshPlotManager;
import com.mivalio.server.FL;
import com.mivalio.util.CoreUtil;

import java.io.File;
import java.nio.file.Path;
import java.util.HashMap;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The Mesh menu's jobs, run as its items run them. */
class MeshJobsTest extends JobTestBase {

    /**
     * The fem's MeshMeshCase maps the GUI's current mesh case to an index, and the tag at that
     * index names the mesh in the workspace; it is looked up fresh on each call.
     */
    static String meshTag() {
        MeshMeshCase mmc = CoreUtil.getCurrFem().getMeshMeshCase();
        return mmc.getMeshTag(mmc.getIndFor(Gui.getCurrMeshCase()));
    }

    /**
     * As the Mesh menu's items do: analyze the drawing, start the mesher of type, collect the mesh
     * and give it to the mesh mode. Returns the element counts per dimension.
     */
    static int[] mesh(int type, MeshParamCommon param) throws Exception {
        // Entering the mode must succeed; otherwise the assertion stops the test before any
        // command runs.
        assertTrue(Gui.getModeManager().enter("mesh"));
        String fem = Gui.getCurrFem();
        String tag = meshTag();
        // The first command starts the mesher of the given type with an empty domain selection.
        // The wait that follows lets the started job finish before its result is collected.
        run(new MeshCommand(type, fem, tag, param, new MeshDomainParameters(), -1, 0));
        waitForRunner();
        // The second command, type 5 with no parameters, returns the mesh. Entry 0 is the element
        // count per dimension, which mesh returns, and entry 3 is an int[][] given to meshChanged
        // under the same tag.
        CommandOutput out = run(new MeshCommand(5, fem, tag, (MeshParameters) null, -1, 0));
        Gui.getModelManager().b().meshChanged(tag, (int[][]) out.get(3));
        return (int[]) out.get(0);
    }

    @Test
    void initializeMakesTriangles() throws Exception {
        rect("1", "1", "0", "0");
        int[] counts = mesh(1, new MeshParameters(null, 2));
        // The counts are indexed by dimension: the square has exactly 4 vertices, at least 4 edge
        // elements and some triangles, and the triangle count must equal the workspace mesh's
        // count for dimension 2.
        assertEquals(4, counts[0]);
        assertTrue(counts[1] >= 4);
        assertTrue(counts[2] > 0);
        assertEquals(counts[2], FL.getWorkSpace().getMesh(meshTag()).getNumElemEdim(2));
        assertEquals(meshTag(), CoreUtil.getCurrMeshTag());
    }

    @Test
    void refineGivesMoreElements() throws Exception {
        rect("2", "1", "0", "0");
        // Type 2 runs on the mesh just made; the exact factors require each triangle to become
        // four and each edge element two.
        int[] coarse = mesh(1, new MeshParameters(null, 2));
        int[] fine = mesh(2, new MeshParameters(null, 2));
        assertEquals(4 * coarse[2], fine[2]);
        assertEquals(2 * coarse[1], fine[1]);
    }

    @Test
    void mappedAndBoundaryLayerMeshesCoverTheGeometry() throws Exception {
        rect("2", "1", "0", "0");
        // Both the mapped mesher, with null MapMeshParameters settings, and type 33 must give some
        // 2D elements on the 2-by-1 rectangle.
        assertTrue(mesh(8, new MapMeshParameters(null, null))[2] > 0);
        assertTrue(mesh(33, new MeshParameters(null, 2))[2] > 0);
    }

    @Test
    void convertingOneSubdomainLeavesTheOthersQuads() throws Exception {
        rect("1", "1", "0", "0");
        rect("1", "1", "2", "0");
        // Two separate squares are mapped, then command 35 runs with only subdomain 1 selected in
        // the current mesh case.
        mesh(8, new MapMeshParameters(null, null));
        MeshDomainParameters first = new MeshDomainParameters();
        first.select("subdomain", new int[] {1});
        run(new MeshCommand(35, meshTag(), first, Gui.getCurrFem(), -1, Gui.getCurrMeshCase()));
        com.mivalio.mesh.Mesh m = FL.getWorkSpace().getMesh(meshTag());
        // quadsAndTris[k][d] counts elements: k is 0 for quad and 1 for tri, d the geometry domain
        // from getGeomDom. Other element types get an empty array, so index -1 is never used.
        int[][] quadsAndTris = new int[2][2];
        for (int t = 0; t < m.getNumTypes(); t++) {
            int k = java.util.Arrays.asList("quad", "tri").indexOf(m.getTypes()[t]);
            for (int d : k < 0 ? new int[0] : m.getGeomDom(t))
                quadsAndTris[k][d]++;
        }
        // Domain 0, the selected subdomain, now has only triangles and domain 1 only quads.
        assertEquals(0, quadsAndTris[0][0]);
        assertTrue(quadsAndTris[1][0] > 0);
        assertTrue(quadsAndTris[0][1] > 0);
        assertEquals(0, quadsAndTris[1][1]);
    }

    @Test
    void sweptMeshOfABlock() throws Exception {
        newModel("3D");
        block(new String[] {"1", "1", "2"}, "0", "0", "0");
        // In 3D the counts have four entries, dimensions 0 to 3, and the swept block must have
        // volume elements.
        int[] counts = mesh(30, new SweptMeshParameters(new int[] {1}, new int[] {6}, "4"));
        assertEquals(4, counts.length);
        assertTrue(counts[3] > 0);
    }

    @Test
    void separateCubesMeshToTheirVolume() throws Exception {
        newModel("3D");
        block(new String[] {"1", "1", "1"}, "0", "0", "0");
        block(new String[] {"1", "1", "1"}, "0", "0", "5");
        // The second block sits apart from the first, so summing the element volumes gives 1 + 1 =
        // 2, to 1e-9.
        mesh(1, new MeshParameters(null, 3));
        double v = 0;
        for (double x : FL.getWorkSpace().getMesh(meshTag()).getVolume())
            v += x;
        assertEquals(2, v, 1e-9);
    }

    @Test
    void statisticsCountTheMesh() throws Exception {
        rect("1", "1", "0", "0");
        int[] counts = mesh(1, new MeshParameters(null, 2));
        // The statistics command finds the mesh through the "meshTag" key. Its first output is a
        // map whose "tri" and "vtx" values must equal the mesh counts and whose "minqual" must lie
        // in (0, 1].
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("meshTag", meshTag());
        HashMap<?, ?> stats = (HashMap<?, ?>) run(new MeshStatisticsCommand(1, params)).get(0);
        assertEquals(counts[2], ((Number) stats.get("tri")).intValue());
        assertEquals(counts[0], ((Number) stats.get("vtx")).intValue());
        double q = ((Number) stats.get("minqual")).doubleValue();
        assertTrue(q > 0 && q <= 1);
    }

    @Test
    void exportedMeshImportsAgain(@TempDir Path dir) throws Exception {
        rect("1", "1", "0", "0");
        int[] counts = mesh(1, new MeshParameters(null, 2));
        // The exported file is written to JUnit's temporary directory. The mesh is then removed
        // from the workspace by setting its tag to null, so the final count can only come from the
        // import.
        File file = dir.resolve("mesh.mphtxt").toFile();
        run(new GeomMeshExportCmd(GeomMeshExportCmd.MESH, file, new String[] {meshTag()}, null));
        assertTrue(file.length() > 0);
        FL.getWorkSpace().setMesh(meshTag(), null);

        // The import takes three commands. The first reads the file with default parameters and
        // runs on the runner, hence the wait. The second yields an index as output 2, and the
        // third takes that index.
        run(new MeshImportCmd(new MeshImportParameters(), new String[] {file.getAbsolutePath()}, file));
        waitForRunner();
        int index = run(new MeshImportCmd(4, 2)).getInt(2);
        run(new MeshImportCmd(3, index));
        assertEquals(counts[2], FL.getWorkSpace().getMesh(meshTag()).getNumElemEdim(2));
    }

    @Test
    void plotShowsTheMesh() throws Exception {
        rect("1", "1", "0", "0");
        mesh(1, new MeshParameters(null, 2));
        // updatePlots must report true. invokeAndWait with an empty task lets the Swing events
        // queued before it run, so the view panel's text area holds the new listing.
        assertTrue(new MeshPlotManager(Gui.getModelManager().b()).updatePlots(Gui.getMeshLayer(), false));
        SwingUtilities.invokeAndWait(() -> { });
        JTextArea text = (JTextArea) ((JScrollPane) Gui.getMainGui().getViewPanel().getComponent(0)).getViewport().getView();
        // The text from the "Plots:" heading on must span more than one line, and it is used as
        // the failure message. With no heading, indexOf gives -1, substring throws and the test
        // fails.
        String plots = text.getText().substring(text.getText().indexOf("Plots:"));
        assertTrue(plots.split("\n").length > 1, plots);
    }
}
