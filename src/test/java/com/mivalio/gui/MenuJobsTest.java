/*
 * Drives the Solve, Mesh, File and Draw menu items through the desktop helpers. Each test starts
 * from a new model, mostly the 2 x 1 diffusion rectangle, and then inspects the workspace's
 * meshes, geometries and solutions. mesh() and count() read the mesh under the current mesh tag,
 * so they see whatever the last command made current. Save and open tests write into a JUnit
 * temporary directory. drawn() puts geometry into both the workspace and the drawing layer, as a
 * file read does, so the CAD items have objects to act on.
 */
package com.mivalio.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.MeshMeshCase;
import com.mivalio.cad.Cad3Part;
import com.mivalio.cfd.BubblyFlow;
import com.mivalio.chem.Diffusion;
import com.mivalio.commands.CommandOutput;
import com.mivalio.commands.GeomCreateCmd;
import com.mivalio.commands.SolutionInfoCmd;
import com.mivalio.controls.FlDialog;
import com.mivalio.geom.Block;
import com.mivalio.geom.Geom;
import com.mivalio.geom.JGeom;
import com.mivalio.geom.JPrim2D;
import com.mivalio.geom.SldWorksGeom;
import com.mivalio.gui.dialogs.MessageDlg;
import com.mivalio.mesh.Mesh;
import com.mivalio.server.FL;
import com.mivalio.server.ModelFileHeader;
import com.mivalio.util.CoreUtil;
import com.mivalio.util.EvalConst;
import com.mivalio.util.FlException;
import com.mivalio.util.FlVersion;
import com.mivalio.view.ViewPanel;
import com.mivalio.view.aa;
import com.mivalio.view.u;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.opentest4j.AssertionFailedError;

/** The jobs of the Solve, Mesh and File menus' items, chosen and answered as a user does. */
class MenuJobsTest {

    @BeforeAll
    static void start() throws Exception {
        Desktop.start();
    }

    /** A new 2D diffusion model with a 2-by-1 rectangle. */
    private static void rectangle() throws Exception {
        Desktop.newModel(Diffusion.class);
        Desktop.run(new GeomCreateCmd(new JPrim2D(JPrim2D.RECT, true, 2, 1, JPrim2D.CORNER, 0, 0), "Rectangle", "R1"));
    }

    /**
     * Looks the mesh up again on every call, so after a mesh command it returns the new mesh
     * object rather than one held from before.
     */
    static Mesh mesh() {
        return FL.getWorkSpace().getMesh(CoreUtil.getCurrMeshTag());
    }

    /** The number of elements of the type (e.g. "tri") of the mesh. */
    static int count(Mesh m, String type) throws FlException {
        // Sums the element counts of every type slot whose name matches; a type the mesh lacks
        // gives 0, e.g. count(m, "quad") on an all-triangle mesh.
        int n = 0;
        for (int t = 0; t < m.getNumTypes(); t++)
            if (m.getTypes()[t].equals(type))
                n += m.getNumElem(t);
        return n;
    }

    @Test
    void solveProblemBuildsTheEquationsAndStoresASolution() throws Exception {
        rectangle();
        Desktop.click("Solve", "solve");
        // Info kind 3 is read as a flag for a stored solution (entry 0) and the number of degrees
        // of freedom (entry 1).
        CommandOutput info = Desktop.run(new SolutionInfoCmd(3, "xfem"));
        assertTrue(info.getBoolean(0), "a solution is stored");
        assertTrue(info.getInt(1) > 0, "of the degrees of freedom of the equations");
        assertTrue(CoreUtil.getCurrFem().isSolValid(), "the solution is of the model's equations");
    }

    @Test
    void deleteAndConvertChangeTheCurrentMesh() throws Exception {
        rectangle();
        Desktop.click("Mesh", "meshinit");
        // The edge count is taken before deleting, so the test can show that deleting subdomain 1
        // leaves the boundary elements as they were.
        int edges = mesh().getNumElemEdim(1);
        Desktop.answer("Mesh", "meshdelete", "Subdomains", "1");
        assertEquals(0, mesh().getNumElemEdim(2));
        assertEquals(edges, mesh().getNumElemEdim(1), "the boundary mesh stays");

        // The mapped mesh gives q quadrilaterals, and converting splits each into two triangles,
        // so the result must be exactly 2q triangles and no quads.
        Desktop.click("Mesh", "meshmap");
        int quads = count(mesh(), "quad");
        assertTrue(quads > 0);
        Desktop.answer("Mesh", "meshconvert");
        assertEquals(2 * quads, count(mesh(), "tri"));
        assertEquals(0, count(mesh(), "quad"));
    }

    @Test
    void scalingTheMeshMeshesTheGeometryAnewWithLargerElements() throws Exception {
        rectangle();
        Desktop.click("Mesh", "meshinit");
        // The fine mesh reference is kept to prove the scaled mesh is a different object now
        // current in the workspace.
        Mesh fine = mesh();
        Desktop.answer("Mesh", "meshscale", "Mesh_size_scale", "2");
        Mesh coarse = mesh();
        assertTrue(coarse != fine, "the scaled mesh is the current one");
        // Doubling the element size in 2D cuts the triangle count roughly fourfold, and the check
        // asks only for fewer than half. The coarse elements' areas must still sum to 2, the
        // rectangle's 2 x 1 area.
        assertTrue(coarse.getNumElemEdim(2) < fine.getNumElemEdim(2) / 2,
                   coarse.getNumElemEdim(2) + " of " + fine.getNumElemEdim(2) + " triangles");
        assertEquals(2.0, Arrays.stream(coarse.getVolume()).sum(), 1e-9, "of the whole rectangle");
    }

    @Test
    void statisticsOfADomainAreLoggedAndADomainThatDoesNotExistIsReported() throws Exception {
        rectangle();
        Desktop.click("Mesh", "meshinit");
        // Domain 1 in dimension 2 logs its triangle count as tri=n. The rectangle has one domain,
        // so domain 9 raises an error dialog that fails the answer helper, and the error key
        // carries the 9 after #.
        Desktop.answer("Mesh", "meshdomstat", "Element_dimension", "2", "Domains", "1");
        assertTrue(Gui.getMainGui().getMessageLog().getText().contains("tri=" + count(mesh(), "tri")),
                   Gui.getMainGui().getMessageLog().getText());
        assertThrows(AssertionFailedError.class, () -> Desktop.answer("Mesh", "meshdomstat", "Element_dimension", "2", "Domains", "9"));
        assertEquals("Domain_X_does_not_exist#9", MessageDlg.lastError());
    }

    @Test
    void aGeometryIsMadeFromTheMesh() throws Exception {
        rectangle();
        Desktop.click("Mesh", "meshinit");
        // The next model tag is read before the command, because the geometry made from the mesh
        // is stored under it; its domain counts must equal the mesh's.
        String model = CoreUtil.getXFem().getNextFemTag();
        Desktop.answer("Mesh", "meshtogeom");
        assertArrayEquals(mesh().getNDom(), FL.getWorkSpace().getJGeom(model).getNDom());
    }

    @Test
    void boundaryLayerMeshStartsFromTheMeshersDefaults() throws Exception {
        rectangle();
        // No mesh is made first, so the boundary layer mesher starts from its defaults; with two
        // layers each boundary edge element gives two quads.
        Desktop.answer("Mesh", "meshbndlayer", "Number_of_boundary_layers", "2");
        assertEquals(2 * mesh().getNumElemEdim(1), count(mesh(), "quad"), "two layers on every boundary segment");
    }

    @Test
    void extrudingThe2DMeshMakesA3DModelOfPrismsWhoseGeometryCanBeDrawn() throws Exception {
        rectangle();
        Desktop.click("Mesh", "meshinit");
        // Each extruded layer repeats every triangle as one prism, so the prism count must be a
        // whole multiple of the triangle count.
        int tris = count(mesh(), "tri");
        String model3D = CoreUtil.getXFem().getNextFemTag();
        Desktop.answer("Mesh", "meshextrude");
        // The extruded 3D model's mesh sits under its model tag with the suffix .0.
        Mesh m = FL.getWorkSpace().getMesh(model3D + ".0");
        assertEquals(3, m.getSDim());
        assertTrue(count(m, "prism") > 0 && count(m, "prism") % tris == 0, "whole layers of prisms");
        assertFalse(CoreUtil.getCurrFem().isDrawValid(), "the 3D model has no drawing of its own");
        // The extruded model has no drawing until Draw > useanalyzed builds one from its geometry,
        // giving one drawn block.
        Desktop.click("Draw", "useanalyzed");
        assertTrue(CoreUtil.getCurrFem().isDrawValid());
        assertEquals(1, Gui.getModelManager().b().H().getNChildren(), "the extruded block drawn");
    }

    @Test
    void meshPlotSettingsApplyToTheModelsMeshPlots() throws Exception {
        rectangle();
        Desktop.click("Mesh", "meshinit");
        Desktop.click("Mesh", "meshplotsettings");
        FlDialog dlg = (FlDialog) Desktop.showing("meshvisdlg2");
        // Pressing OK on the event thread applies the settings. The refresh then makes the view
        // show its text listing, which must name meshvisplot2.
        Desktop.onEdt(() -> Desktop.find(dlg, JButton.class, "ok").doClick(0));
        Desktop.onEdt(() -> ViewPanel.get().refresh());
        JTextArea text = (JTextArea) ((JScrollPane) ViewPanel.get().getComponent(0)).getViewport().getView();
        assertTrue(text.getText().contains("Meshplot 'meshvisplot2':"), text.getText());
        // Two calls returning the same instance shows the manager is kept, not rebuilt on each
        // call.
        assertTrue(MenuManager.meshPlots() == MenuManager.meshPlots(), "one mesh plot manager per model");
    }

    @Test
    void nastranImportAsksForTheReadersSettingsAndDrawModeComesBack(@TempDir Path dir) throws Exception {
        Desktop.newModel(Diffusion.class, "3D");
        // Five grid points and two tetrahedra with property IDs 1 and 2. Splitting on material
        // data would make two domains, so with splitting off there must be one.
        File f = Files.writeString(dir.resolve("two.nas"), "BEGIN BULK\nGRID,1,,0.,0.,0.\nGRID,2,,1.,0.,0.\n"
            + "GRID,3,,0.,1.,0.\nGRID,4,,0.,0.,1.\nGRID,5,,1.,1.,1.\nCTETRA,1,1,1,2,3,4\nCTETRA,2,2,2,3,4,5\nENDDATA\n").toFile();
        Desktop.answer("Mesh", "meshimport", "File", f.getAbsolutePath());
        Desktop.answerDialog("Split_on_material_data", "off");
        MeshMeshCase mmc = CoreUtil.getCurrFem().getMeshMeshCase();
        Mesh m = FL.getWorkSpace().getMesh(mmc.getMeshTag(mmc.getIndFor(Gui.getCurrMeshCase())));
        assertEquals(2, count(m, "tet"));
        assertEquals(1, m.getNDom(3), "the materials not split");
        // An empty event thread task waits until the tasks already queued have run, including the
        // switch to mesh mode.
        Desktop.onEdt(() -> { }); // the mode manager shows the mesh mode later on the event thread
        assertEquals("mesh", Gui.getModeManager().c().getName(), "the imported mesh is the model's geometry");
        assertFalse(CoreUtil.getCurrFem().isDrawValid());
        // Because the imported mesh is the model's geometry, going back to Draw mode with
        // useoriginal must keep the same two-tetrahedron mesh.
        Desktop.click("Draw", "useoriginal");
        assertTrue(CoreUtil.getCurrFem().isDrawValid(), "Draw mode again");
        assertEquals(2, count(FL.getWorkSpace().getMesh(mmc.getMeshTag(mmc.getIndFor(Gui.getCurrMeshCase()))), "tet"),
                     "with no drawing of its own the model keeps the imported geometry and mesh");
    }

    @Test
    void aMeshImportedIntoADrawnModelIsItsGeometry(@TempDir Path dir) throws Exception {
        rectangle();
        Desktop.click("Mesh", "meshinit");
        int tris = count(mesh(), "tri");
        // The one-rectangle mesh is exported and then imported into a model drawn with two
        // rectangles. The import replaces that model's geometry, giving the mesh's 4 vertices, 4
        // edges and 1 domain rather than the drawing's counts.
        File f = dir.resolve("rect.mphtxt").toFile();
        Desktop.answer("Mesh", "meshexport", "File", f.getAbsolutePath());
        rectangle();
        Desktop.run(new GeomCreateCmd(new JPrim2D(JPrim2D.RECT, true, 1, 1, JPrim2D.CORNER, 2, 0), "Rectangle", "R2"));
        Desktop.click("Mesh", "meshinit");
        Desktop.answer("Mesh", "meshimport", "File", f.getAbsolutePath());
        assertArrayEquals(new int[] {4, 4, 1}, CoreUtil.getCurrFem().getGeomInfo().getNDom(), "the mesh's, not the drawing's");
        // Solving must not rebuild geometry from the drawing, so the domain counts and the
        // triangle count stay those of the imported mesh.
        Desktop.click("Solve", "solve");
        assertArrayEquals(new int[] {4, 4, 1}, CoreUtil.getCurrFem().getGeomInfo().getNDom(), "solved on the mesh's geometry");
        assertEquals(tris, count(mesh(), "tri"), "and on the imported mesh");
    }

    @Test
    void openBringsBackTheSavedModelsModesSettingsAndConstants(@TempDir Path dir) throws Exception {
        rectangle();
        Desktop.onEdt(() -> {
            // The rate refers to constant k1, so the reopened model must restore both the
            // expression text and the constant's value.
            CoreUtil.getCurrFem().getAppl()[0].getEqu(2).get("R").set(0, new CoeffValue("3*k1"));
            CoreUtil.getXFem().getConst().set("k1", "5");
        });
        // The assembly setting is set before saving so the test can check that opening restores
        // it.
        Gui.getModelManager().b().i().putBoolean("draw.assembly", true);
        File f = dir.resolve("model.mvl").toFile();
        Desktop.answer("File", "save", "File", f.getAbsolutePath());
        // A different 3D model is opened in between, so everything checked after open must come
        // from the file.
        Desktop.newModel(BubblyFlow.class, "3D");

        Desktop.answer("File", "open", "File", f.getAbsolutePath());
        ApplMode am = CoreUtil.getCurrFem().getAppl()[0];
        assertEquals("chdi", am.getAbbrev());
        assertEquals("3*k1", am.getEqu(2).get("R").get(0).getPlain());
        assertEquals("5", CoreUtil.getXFem().getConst().getScalarValue("k1"));
        assertEquals(2, Gui.getModelManager().b().getSDim().getNSDims(), "the model manager's model is the saved 2D one");
        assertEquals(1, Gui.getDrawLayer().x().getNChildren(), "with its drawing");
        assertTrue(Gui.getModelManager().b().i().getBoolean("draw.assembly"), "an assembly");
    }

    @Test
    void openReadsAnOlderVersionsModelText(@TempDir Path dir) throws Exception {
        File f = dir.resolve("old.mvl").toFile();
        // An older file is written as a serialized header followed by an array of script lines
        // that define a 2D Diffusion mode with source Q = 3.
        ModelFileHeader header = new ModelFileHeader(new FlVersion("3.2", 0, 300));
        header.a("fem", "femstruct");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f))) {
            out.writeObject(header);
            out.writeObject(new String[] {"fem.sdim = {'x','y'};", "fem.appl{1}.mode.class = 'Diffusion';",
                                          "fem.appl{1}.dim = {'c'};", "fem.appl{1}.equ.Q = {'3'};"});
        }
        Desktop.answer("File", "open", "File", f.getAbsolutePath());
        ApplMode am = CoreUtil.getCurrFem().getAppl()[0];
        assertEquals("chdi", am.getAbbrev());
        assertEquals("3", am.getEqu(2).get("R").get(0).getPlain(), "the old name Q is read as R");
    }

    /** A block of the sides given, its corner at the origin. */
    private static Block block(String lx, String ly, String lz) throws FlException {
        // The sides are strings evaluated against an empty set of constants, with the corner at
        // the origin.
        return new Block(3, lx, ly, lz, "corner", new String[] {"0", "0", "0"}, new String[] {"0", "0", "1"}, "0",
                         new EvalConst(), null);
    }

    /** Puts g into the drawing as the object label (tag in the workspace), as a file read puts it. */
    private static void drawn(Geom g, String tag, String label) throws Exception {
        // Runs on the event thread because it adds a child to the drawing layer.
        Desktop.onEdt(() -> {
            FL.getWorkSpace().setJGeom(tag, new JGeom(g));
            aa v = Gui.getDrawLayer().x();
            v.add(new u(v, v.getDrawLayer(), tag, label));
        });
    }

    @Test
    void openBringsBackASolidWorksBodyThatConvertsToGeometryObjects(@TempDir Path dir) throws Exception {
        // an older model file's drawing: a SolidWorks body, as the live link once stored one
        Desktop.newModel(Diffusion.class, "3D");
        // A 1 x 2 x 3 block wrapped as a CAD body. After open and conversion it must become one
        // plain 3D geometry with 8 vertices, 12 edges, 6 faces and 1 domain.
        drawn(new SldWorksGeom(block("1", "2", "3")), "sw1", "SW1");
        File f = dir.resolve("sw.mvl").toFile();
        Desktop.answer("File", "save", "File", f.getAbsolutePath());
        Desktop.newModel(Diffusion.class, "2D");

        Desktop.answer("File", "open", "File", f.getAbsolutePath());
        assertTrue(FL.getWorkSpace().getJGeom("sw1").getGeom() instanceof SldWorksGeom);
        Desktop.answer("Draw", "cadconvert", "Objects", "SW1");
        String[] tags = Gui.getDrawLayer().x().getChildTags();
        assertEquals(1, tags.length);
        assertArrayEquals(new int[] {8, 12, 6, 1}, FL.getWorkSpace().getJGeom(tags[0]).getNDom());
        assertEquals("Geom3", FL.getWorkSpace().getJGeom(tags[0]).getGeom().getClass().getSimpleName());
    }

    @Test
    void convertingASelectionKeepsItsObjectsThatHaveNoCadForm() throws Exception {
        Desktop.newModel(Diffusion.class, "3D");
        drawn(new SldWorksGeom(block("1", "2", "3")), "sw1", "SW1");
        drawn(block("1", "1", "1"), "blk1", "BLK1");
        // The plain block has no CAD form, so converting both objects replaces only the body, and
        // the block keeps its tag blk1.
        Desktop.answer("Draw", "cadconvert", "Objects", "SW1 BLK1");
        assertEquals(2, Gui.getDrawLayer().x().getNChildren(), "the part converted, the block kept");
        assertEquals("blk1", Gui.getDrawLayer().x().getTag("BLK1"));
    }

    @Test
    void cadDefeaturingRemovesTheShortEdgesOfAPart() throws Exception {
        // a 1 by 1 plate 0.0005 thick, as a CAD part read from a file holds it
        Desktop.newModel(Diffusion.class, "3D");
        drawn(new Cad3Part(block("1", "1", "0.0005")), "cad1", "CO1");
        // A maximum size of 0.001 exceeds the 0.0005 thickness, so the four short edges across the
        // plate go. That leaves 12 - 4 = 8 edges and 8 - 4 = 4 vertices, with 6 faces and 1 domain
        // kept.
        Desktop.answer("Draw", "cadremove0", "Objects", "CO1", "Maximum_size", "0.001");
        String[] tags = Gui.getDrawLayer().x().getChildTags();
        assertEquals(1, tags.length);
        assertArrayEquals(new int[] {4, 8, 6, 1}, FL.getWorkSpace().getJGeom(tags[0]).getNDom());
    }

    @Test
    void ecadImportBringsTheBoardsObjects(@TempDir Path dir) throws Exception {
        Desktop.newModel(Diffusion.class, "3D");
        // The board file has a metal and a dielectric layer and one closed 10 by 5 boundary in
        // net1; accepting the layer dialog as it stands keeps every layer and yields one drawn
        // object.
        File f = Files.writeString(dir.resolve("board.nex"), "BGNLAYERS\n1 TOP METAL 0.035 Copper\n"
            + "2 SUB DIELECTRIC 1.6 FR4\nENDLAYERS\nBGNLIB board UNIT:mm GRID:1\nBGNSTR net1\nBOUNDARY 1\n"
            + "0 0\n10 0\n10 5\n0 5\n0 0\nENDEL\nENDSTR\nENDLIB\n").toFile();
        Desktop.answer("File", "importecad", "File", f.getAbsolutePath());
        Desktop.answerDialog(); // the file's layers, all kept
        assertEquals(1, Gui.getDrawLayer().x().getNChildren());
    }
}
