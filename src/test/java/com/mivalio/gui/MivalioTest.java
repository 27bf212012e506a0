/*
 * Checks the started desktop program through the Desktop helpers: its opening windows and menus,
 * new models made from the navigator, and geometry commands undone and redone from the Edit menu.
 * Each move is checked twice, on the server's geometry and on the drawn object, so both sides must
 * follow the command manager's stacks. All tests share one started program, so each model test
 * first calls Desktop.newModel, which also clears the undo and redo stacks, as undoStackRules
 * checks.
 */
package com.mivalio.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalio.api.client.EquDlg;
import com.mivalio.api.server.ApplMode;
import com.mivalio.chem.ConvDiff;
import com.mivalio.chem.Diffusion;
import com.mivalio.commands.GeomCreateCmd;
import com.mivalio.commands.GeomMoveCmd;
import com.mivalio.controls.FlMenu;
import com.mivalio.geom.JPrim2D;
import com.mivalio.geom.JSolid1D;
import com.mivalio.gui.actions.FlAction;
import com.mivalio.server.FL;
import com.mivalio.util.CoreUtil;
import com.mivalio.view.u;

import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuBar;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The desktop program's start, its model navigator, its Edit menu's undo and redo (the command
 * manager's stacks) and the Physics menu's settings levels.
 */
class MivalioTest {

    /**
     * Runs once, before any test of the class, so every test uses the same windows, menus and
     * command manager.
     */
    @BeforeAll
    static void start() throws Exception {
        Desktop.start();
    }

    @Test
    void startShowsTheMainWindowWithItsMenusAndTheNavigator() {
        // The navigator is found by its window name "modelnavigator", not by its class.
        List<Window> shown = Desktop.getStartWindows();
        assertTrue(shown.contains(Gui.getMainGui()), "main window shows");
        assertTrue(shown.stream().anyMatch(w -> "modelnavigator".equals(w.getName())), "model navigator shows");
        assertEquals(2, Desktop.getStartNSDims(), "the empty model is 2D, as the navigator offers");
        JMenuBar bar = Gui.getMainGui().getJMenuBar();
        List<String> menus = new ArrayList<String>();
        // Titles are compared by containsAll, so their order and any extra menus don't fail the
        // check.
        for (int k = 0; k < bar.getMenuCount(); k++)
            menus.add(bar.getMenu(k).getText());
        assertTrue(menus.containsAll(List.of("File", "Edit", "Draw", "Physics", "Mesh", "Solve", "Postprocessing")),
                   menus.toString());
        // The returned items aren't used here; the calls only look each item up by menu title and
        // id.
        Desktop.menuItem("Physics", "subdomainsettings");
        Desktop.menuItem("Physics", "boundarysettings");
        Desktop.menuItem("Edit", "undo");
    }

    @Test
    void navigatorCreatesAModelWithTheChosenApplicationMode() throws Exception {
        // A mode whose equations need the geometry: the model has none yet.
        Desktop.newModel(ConvDiff.class);

        assertFalse(Desktop.getStartWindows().stream().anyMatch(w -> "modelnavigator".equals(w.getName()) && w.isShowing()),
                    "OK closes the navigator");
        // The mode array of the current model must hold just the one mode the navigator created.
        ApplMode[] appl = CoreUtil.getFem(Gui.getCurrFem()).getAppl();
        assertEquals(1, appl.length);
        assertTrue(appl[0] instanceof ConvDiff);
        assertEquals(2, Gui.getMainGui().n());
        // The new ConvDiff mode has one dependent variable, c.
        assertArrayEquals(new String[] {"c"}, appl[0].getDim());
        assertSame(appl[0], Gui.getModelManager().getModelNavigator().getSelectedMode(),
                   "the Physics menu works on the new mode");
    }

    @Test
    void editMenuUndoesAndRedoesAMove() throws Exception {
        Desktop.newModel(Diffusion.class);
        // The first element of the command's result list is the new object's tag, used by every
        // later move and check.
        String tag = (String) Desktop.run(new GeomCreateCmd(new JPrim2D(JPrim2D.RECT, true, 1, 2, JPrim2D.CORNER, 0, 0),
                                                            "Rectangle", "R1")).get(0);
        // Moving by (1, 2) takes the lower-left corner from (0, 0) to (1, 2); the offsets are
        // given as strings here and as numbers in undoStackRules.
        Desktop.run(new GeomMoveCmd(new String[] {tag}, new String[] {"1", "2"}));
        assertAt(tag, 1, 2);

        assertTrue(Desktop.menuItem("Edit", "undo").isEnabled(), "undo is offered after the move");
        Desktop.click("Edit", "undo");
        assertAt(tag, 0, 0);
        assertTrue(Desktop.menuItem("Edit", "redo").isEnabled(), "redo is offered after the undo");

        Desktop.click("Edit", "redo");
        assertAt(tag, 1, 2);
        // After undo and redo the history must end with exactly this move, for example
        // R1=move(R1,[1,2]);, so the redone command is written back once.
        assertTrue(Gui.getCommandManager().toMatlab().endsWith(tag + "=move(" + tag + ",[1,2]);\n"),
                   "the history describes the model as it is");
    }

    @Test
    void undoStackRules() throws Exception {
        Desktop.newModel(Diffusion.class);
        CommandManager cm = Gui.getCommandManager();
        String tag = (String) Desktop.run(new GeomCreateCmd(new JPrim2D(JPrim2D.RECT, true, 1, 1, JPrim2D.CORNER, 0, 0),
                                                            "Rectangle", "R1")).get(0);
        // Both moves add up: (0, 0) becomes (1, 0) and then (1, 5).
        Desktop.run(new GeomMoveCmd(new String[] {tag}, new double[] {1, 0}));
        Desktop.run(new GeomMoveCmd(new String[] {tag}, new double[] {0, 5}));

        // Undo takes the last command first.
        Desktop.click("Edit", "undo");
        // Undoing only the (0, 5) move leaves the corner at (1, 0).
        assertAt(tag, 1, 0);
        // A new reversible command drops what could be redone.
        Desktop.run(new GeomMoveCmd(new String[] {tag}, new double[] {2, 0}));
        // The new (2, 0) move starts from (1, 0), giving (3, 0), and the undone (0, 5) move can no
        // longer be redone.
        assertAt(tag, 3, 0);
        assertFalse(cm.canRedo());
        // A new model starts without the old one's undo.
        Desktop.newModel(Diffusion.class);
        // Both the manager and the Edit menu item must report that nothing can be undone in the
        // new model.
        assertFalse(cm.canUndo());
        assertFalse(Desktop.menuItem("Edit", "undo").isEnabled());
    }

    @Test
    void boundarySettingsOfA1DModelAreThoseOfItsPoints() throws Exception {
        Desktop.newModel(Diffusion.class, "1D");
        Desktop.run(new GeomCreateCmd(new JSolid1D(0, 1), "Interval", "I1"));
        // The loop skips null entries and items whose action isn't an FlAction, and checks the id
        // of all the others.
        FlMenu physics = MenuManager.getMenu("Physics", 1);
        for (int k = 0; k < physics.getItemCount(); k++)
            if (physics.getItem(k) != null && physics.getItem(k).getAction() instanceof FlAction)
                assertFalse(((FlAction) physics.getItem(k).getAction()).getId().equals("pointsettings"),
                            "in 1D the points are the boundaries");

        Desktop.click("Physics", "boundarysettings");
        EquDlg dlg = Desktop.showing(EquDlg.class);
        // The box lists the boundaries to choose from; an interval has two, its end points.
        assertEquals(2, dlg.getDomainSelectionBox().getModel().getSize(), "the interval's two ends");
        // Disposed on the event thread so the dialog doesn't stay open for later tests that look
        // for showing dialogs.
        Desktop.onEdt(() -> dlg.dispose());
    }

    /** The object's lower-left corner, on the server's geometry and on the drawn object. */
    private static void assertAt(String tag, double x, double y) throws Exception {
        // Row 0 of the bounds is read as the lower-left corner (x, y); the drawn copy is checked
        // with the looser 1e-6 tolerance.
        double[][] b = FL.getWorkSpace().getJGeom(tag).getBounds();
        assertEquals(x, b[0][0], 1e-9, "geometry x");
        assertEquals(y, b[0][1], 1e-9, "geometry y");
        u[] drawn = Gui.getDrawLayer().x().a(new String[] {tag});
        double[][] d = drawn[0].getMesh().getBounds();
        assertEquals(x, d[0][0], 1e-6, "drawn x");
        assertEquals(y, d[0][1], 1e-6, "drawn y");
    }
}
