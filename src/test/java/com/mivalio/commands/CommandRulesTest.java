/*
 * Checks the rules the command manager keeps: commands parse their input and produce output, undo
 * and redo move the model back and forth, and the MATLAB-style history follows the model. Failing
 * commands must leave the geometry, the history, the undo label and the file system as they were.
 * Each test starts from JobTestBase's fresh 2D model, draws its own rectangles and reads the
 * stored bounds back to see what the server did. The mesh test also checks that undo swaps a mesh
 * with its backup, and that dropping the redo step removes that backup.
 */
package com.mivalio.commands;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalio.gui.CommandManager;
import com.mivalio.gui.Gui;
import com.mivalio.gui.MeshParameters;
import com.mivalio.gui.ModelNavigator;
import com.mivalio.server.FL;
import com.mivalio.util.CoreUtil;
import com.mivalio.util.FlException;

import java.io.File;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The rules the jobs rest on: the command life cycle, undo data and error paths. */
class CommandRulesTest extends JobTestBase {

    /**
     * Bounds of the unit square drawn at the origin, as {{xmin, ymin}, {xmax, ymax}}.
     */
    private static final double[][] UNIT = {{0, 0}, {1, 1}};

    /**
     * Only the rows given in expected are compared, each within 1e-9.
     */
    private static void assertBounds(double[][] expected, String tag) throws FlException {
        double[][] b = stored(tag).getBounds();
        for (int i = 0; i < expected.length; i++)
            assertArrayEquals(expected[i], b[i], 1e-9);
    }

    @Test
    void serverRunsOnACopyAndTheClientReadsItsOutput() throws Exception {
        String tag = rect("1", "1", "0", "0");
        // The offset is given as expressions, and "1+1" must come back as 2.
        GeomMoveCmd move = new GeomMoveCmd(new String[] {tag}, new String[] {"1+1", "0"});
        CommandOutput out = run(move);
        // The server parsed the expressions; the client side took the numbers from the output.
        assertArrayEquals(new double[] {2, 0}, (double[]) out.get(0));
        // The unit square moved by (2, 0) spans x 2 to 3 and y 0 to 1.
        assertBounds(new double[][] {{2, 0}, {3, 1}}, tag);
        // The output is the server's, and the command no longer holds it.
        assertNull(move.getCommandOutput());
        assertFalse(move.isOnServer());
        // The history keeps the expressions as typed, not the evaluated numbers.
        assertEquals(tag + "=move(" + tag + ",[1+1,0]);", move.toMatlab());
    }

    @Test
    void aServerErrorReachesTheClientAndLeavesNoTrace() throws Exception {
        String tag = rect("1", "1", "0", "0");
        CommandManager cm = Gui.getCommandManager();
        // The history and the undo label are saved before the failing command, so the assertions
        // after it can show that nothing changed.
        String history = cm.toMatlab();
        String undoLabel = cm.getUndoLabel();
        // "1+" is an incomplete expression, so the server rejects the move.
        assertThrows(FlException.class, () -> run(new GeomMoveCmd(new String[] {tag}, new String[] {"1+", "0"})));
        assertBounds(UNIT, tag);
        assertEquals(history, cm.toMatlab());
        assertEquals(undoLabel, cm.getUndoLabel());
    }

    @Test
    void undoAndRedoOfAMove() throws Exception {
        String tag = rect("1", "1", "0", "0");
        CommandManager cm = Gui.getCommandManager();
        run(new GeomMoveCmd(new String[] {tag}, new String[] {"3", "1"}));
        assertEquals("Move", cm.getUndoLabel());
        cm.undo();
        assertBounds(UNIT, tag);
        assertTrue(cm.canRedo());
        cm.redo();
        // Redo applies the offset (3, 1) again: x 0..1 becomes 3..4 and y 0..1 becomes 1..2.
        assertBounds(new double[][] {{3, 1}, {4, 2}}, tag);
        cm.undo();
        assertBounds(UNIT, tag);
        // The history describes the model as it is: the move and its reverse.
        assertTrue(cm.toMatlab().endsWith(tag + "=move(" + tag + ",[3,1]);\n" + tag + "=move(" + tag + ",[-3,-1]);\n"), cm.toMatlab());
    }

    @Test
    void undoOfACreateRemovesTheObjectAndRedoBringsItBack() throws Exception {
        String tag = rect("1", "1", "0", "0");
        CommandManager cm = Gui.getCommandManager();
        // Undoing the creating command leaves the drawing empty; redo restores the object under
        // label R1 with its old tag.
        cm.undo();
        assertEquals(0, views().getNChildren());
        cm.redo();
        assertEquals(tag, views().getTag("R1"));
        // After the redo the redo stack is empty, so another redo throws.
        assertThrows(FlException.class, () -> {
            cm.redo();
        });
    }

    @Test
    void aCopyIsNotUndoneAndANewCommandDropsTheRedo() throws Exception {
        String tag = rect("1", "1", "0", "0");
        CommandManager cm = Gui.getCommandManager();
        // A copy (second argument 1) adds no undo step, so the label still names the Rectangle
        // from rect.
        run(new GeomCopyPasteCmd(new String[] {tag}, 1));
        assertEquals("Rectangle", cm.getUndoLabel());
        cm.undo();
        assertTrue(cm.canRedo());
        // Any new command clears the redo stack.
        rect("1", "1", "2", "0");
        assertFalse(cm.canRedo());
    }

    @Test
    void meshUndoSwapsTheBackupAndDroppedUndoDataLeavesTheServer() throws Exception {
        rect("1", "1", "0", "0");
        // Index 2 of the returned counts is compared below with the number of 2D mesh elements.
        int[] coarse = MeshJobsTest.mesh(1, new MeshParameters(null, 2));
        String fem = Gui.getCurrFem();
        String tag = CoreUtil.getCurrMeshTag();
        // The command with 2 leaves work running on the server, so the test waits for it to end
        // before running the command with 5. That command returns the element counts in slot 0 and
        // the backup tag in slot 1.
        run(new MeshCommand(2, fem, tag, new MeshParameters(null, 2), -1, 0));
        waitForRunner();
        CommandOutput refined = run(new MeshCommand(5, fem, tag, (MeshParameters) null, -1, 0));
        int fine = ((int[]) refined.get(0))[2];
        String backup = refined.getString(1);
        CommandManager cm = Gui.getCommandManager();
        assertEquals("Mesh", cm.getUndoLabel());
        // Undo swaps the two meshes: the current tag holds the coarse mesh again and the backup
        // tag holds the fine one.
        cm.undo();
        assertEquals(coarse[2], FL.getWorkSpace().getMesh(tag).getNumElemEdim(2));
        assertEquals(fine, FL.getWorkSpace().getMesh(backup).getNumElemEdim(2));
        cm.redo();
        assertEquals(fine, FL.getWorkSpace().getMesh(tag).getNumElemEdim(2));
        cm.undo();
        // A new mesh drops the undone refinement, and with it the backup on the server.
        MeshJobsTest.mesh(1, new MeshParameters(null, 2));
        assertFalse(cm.canRedo());
        assertNull(FL.getWorkSpace().getMesh(backup));
    }

    @Test
    void extendingAModelWithoutAMeshFails() throws Exception {
        ModelNavigator.Entry diffusion = null;
        // Takes the last navigator entry tagged diffusion_stat, and the assertion after the loop
        // requires that one exists.
        for (ModelNavigator.Entry e : ModelNavigator.getEntries(sdimType("2D")))
            if (e.node.getTag().equals("diffusion_stat"))
                diffusion = e;
        assertNotNull(diffusion);
        ModelNavigator.newModel(diffusion, sdimType("2D"));
        rect("1", "1", "0", "0");
        // No mesh has been made, so building the extend command itself throws, before it is run.
        int[] mcases = CoreUtil.getXFem().getXMeshCases();
        int[] geoms = CoreUtil.getXFem().getActiveGeoms(true, mcases);
        assertArrayEquals(new int[] {0}, geoms);
        FlException e = assertThrows(FlException.class,
            () -> new MeshExtendCommand(1, CoreUtil.getXFem(), geoms, "xfem", mcases, -1, -1, -1));
        assertTrue(e.getMessage().startsWith("No_mesh_exists"), e.getMessage());
    }

    @Test
    void nothingToUndoAndAFailedSaveLeavesNoFile(@TempDir Path dir) throws Exception {
        // The fresh program has nothing on its undo stack.
        FlException e = assertThrows(FlException.class, () -> Gui.getCommandManager().undo());
        assertEquals("Nothing_to_undo.", e.getMessage());
        File file = dir.resolve("model.mvl").toFile();
        FlException save = assertThrows(FlException.class,
            () -> run(new SaveCommand(file, null, new String[][] {{"nosuchtag"}, {"draw"}})));
        assertTrue(save.getMessage().startsWith("Failed_to_save_model."), save.getMessage());
        assertFalse(file.exists());
    }
}
