/*
 * Checks how undo, redo, save, open and reset treat the command history, read as the command
 * manager's MATLAB-style text. Each test starts from a fresh 2D diffusion model holding one 2-by-1
 * rectangle, made before each test in the desktop started once. Steps go through menu items so
 * that the command manager records them.
 */
package com.mivalio.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalio.api.client.FlProperties;
import com.mivalio.api.client.MFileInfo;
import com.mivalio.chem.Diffusion;
import com.mivalio.commands.CommandOutput;
import com.mivalio.commands.GeomCreateCmd;
import com.mivalio.commands.LoadCommand;
import com.mivalio.commands.PlotCommand;
import com.mivalio.geom.JPrim2D;
import com.mivalio.server.FL;
import com.mivalio.util.CoreUtil;
import com.mivalio.util.FlStringUtil;
import com.mivalio.util.FlUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** What the command manager does with the commands' hooks, through the desktop's menus. */
class CommandManagerTest {

    @BeforeAll
    static void start() throws Exception {
        Desktop.start();
    }

    /** A new 2D diffusion model with a 2-by-1 rectangle. */
    @BeforeEach
    void rectangle() throws Exception {
        Desktop.newModel(Diffusion.class);
        Desktop.run(new GeomCreateCmd(new JPrim2D(JPrim2D.RECT, true, 2, 1, JPrim2D.CORNER, 0, 0), "Rectangle", "R1"));
    }

    /**
     * Gives the whole recorded history as text; the tests search it for step names such as
     * meshinit or postplot.
     */
    private static String history() throws Exception {
        return Gui.getCommandManager().toMatlab();
    }

    /**
     * Counts the 2D elements of the current mesh, which shows whether undo brought back the coarse
     * mesh.
     */
    private static int triangles() throws Exception {
        return FL.getWorkSpace().getMesh(CoreUtil.getCurrMeshTag()).getNumElemEdim(2);
    }

    @Test
    void undoingAMeshStepTakesItAndItsMesherStartOutOfTheHistory() throws Exception {
        Desktop.click("Mesh", "meshinit");
        int coarse = triangles();
        Desktop.click("Mesh", "meshrefine");
        // Undo takes back only the last step, the refinement, so the count must match the coarse
        // one.
        Desktop.click("Edit", "undo");
        assertEquals(coarse, triangles());
        assertFalse(history().contains("meshrefine"), history());
        assertTrue(history().contains("meshinit"), "the step before stays: " + history());
        Desktop.click("Edit", "redo");
        assertTrue(history().contains("meshrefine"), history());
    }

    @Test
    void undoingAMeshDropsThePlotsMadeOnItForGood() throws Exception {
        Desktop.click("Mesh", "meshinit");
        FlProperties props = new FlProperties();
        props.addProp("expr", "u");
        PlotCommand plot = new PlotCommand(props, 0, false, false); // a plot the history records
        Desktop.run(plot);
        assertTrue(history().contains("postplot"), history());
        // Undoing the mesh also removes the plot made on it; the redo below brings back only the
        // mesh, because the plot has left the history for good.
        Desktop.click("Edit", "undo");
        assertFalse(history().contains("postplot"), history());
        assertFalse(history().contains("meshinit"), history());
        assertFalse(plot.doHistory(), "the plot left the history");
        Desktop.click("Edit", "redo");
        assertTrue(history().contains("meshinit"), history());
        assertFalse(history().contains("postplot"), history());
    }

    @Test
    void saveKeepsTheHistoryBesideTheModelWhereOpenReadsIt(@TempDir Path dir) throws Exception {
        File file = dir.resolve("model.mvl").toFile();
        Desktop.answer("File", "save", "File", file.getPath());
        String saved = history();
        assertTrue(saved.contains("rect2("), saved);
        // The history file beside the model holds exactly the text the history showed at save
        // time.
        assertEquals(saved, new String(Files.readAllBytes(FlUtil.getHistoryFile(file).toPath()), "UTF-8"));
        CommandOutput loaded = Desktop.run(new LoadCommand(LoadCommand.READFILE, file));
        // The MFileInfo follows the string array at slot 6, so its slot is 7 plus that array's
        // length: a two-name array puts it at slot 9.
        MFileInfo info = (MFileInfo) loaded.get(7 + ((String[]) loaded.get(6)).length);
        assertEquals(saved, FlStringUtil.concat(info.getHistory()));
    }

    @Test
    void resettingTheHistoryRestartsItFromTheDrawingAndSaveKeepsTheOldHistoryAfterIt(@TempDir Path dir) throws Exception {
        Desktop.click("Mesh", "meshinit");
        String before = history();
        // Reset rebuilds the history from the drawing: it loads the drawn object with flbinary,
        // lists it in s.objs and drops the mesh step.
        Desktop.click("File", "resethistory");
        // This is the first child tag reached through the model manager, which the rebuilt history
        // must name.
        String tag = Gui.getModelManager().b().H().getChildTags()[0];
        String hist = history();
        assertTrue(hist.contains("rect2(") && hist.contains(tag + "=flbinary('" + tag + "','draw',flbinaryfile);")
            && hist.contains("% Geometry objects\nclear s\ns.objs={" + tag + "};"), hist);
        assertFalse(hist.contains("meshinit"), hist);
        File file = dir.resolve("model.mvl").toFile();
        Desktop.answer("File", "save", "File", file.getPath());
        // Save writes the new history, then the separator lines, then the history as it stood
        // before the reset.
        String saved = hist + String.join("\n", MFileInfo.HISTORYSEPARATOR) + "\n" + before;
        assertEquals(saved, new String(Files.readAllBytes(FlUtil.getHistoryFile(file).toPath()), "UTF-8"));
        Desktop.click("Edit", "undo"); // the mesh, which the history no longer holds, goes
        Desktop.click("Mesh", "meshinit");
        assertTrue(triangles() > 0 && history().contains("meshinit"), history());
        // Opening puts back only the part before the separator, yet saving again still writes the
        // old history after it.
        Desktop.answer("File", "open", "File", file.getPath());
        assertEquals(hist, history());
        File again = dir.resolve("again.mvl").toFile();
        Desktop.answer("File", "save", "File", again.getPath());
        assertEquals(saved, new String(Files.readAllBytes(FlUtil.getHistoryFile(again).toPath()), "UTF-8"));
    }
}
