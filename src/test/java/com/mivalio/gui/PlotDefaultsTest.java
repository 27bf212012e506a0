/*
 * Solves small models, then opens Postprocessing dialogs to read the default expressions they
 * offer for the current model's mode. Each dialog is reached by queuing the menu click and polling
 * the showing windows for its option pane; a named text field is read and the dialog is cancelled.
 * The second model checks that the default vector follows the new mode's settings, not just its
 * dependent variables.
 */
package com.mivalio.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalio.aco.AcoPressure;
import com.mivalio.commands.GeomCreateCmd;
import com.mivalio.geom.JPrim2D;
import com.mivalio.view.ViewPanel;

import java.awt.Window;

import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Postprocessing items offer the current model's default plot expression. */
class PlotDefaultsTest {

    @BeforeAll
    static void start() throws Exception {
        Desktop.start();
    }

    @Test
    void aNavierStokesModelIsPlottedByItsVelocityField() throws Exception {
        // File > New: 2D, Chemical Engineering > Momentum Transport > Laminar Flow > Incompressible Navier-Stokes
        Desktop.newModel("NavierStokesChem_stat", "2D");
        Desktop.run(new GeomCreateCmd(new JPrim2D(JPrim2D.RECT, true, 2, 1, JPrim2D.CORNER, 0, 0), "Rectangle", "R1"));
        Desktop.click("Solve", "solve");
        assertEquals("U_chns", offered("plot"), "the mode's default: the velocity field");
        assertEquals("U_chns", offered("animate"));
        // The two arrow fields are joined with a space and compared at once, so u and v must be in
        // this order.
        assertEquals("u v", offered("arrow", "x_component") + " " + offered("arrow", "y_component"),
                     "the mode's default vector: the velocity components");
        Desktop.answer("Postprocessing", "arrow");
        // After the refresh, the view panel's first component is a scroll pane around a text area
        // that lists the plots made, and the arrow plot must be among them.
        Desktop.onEdt(() -> ViewPanel.get().refresh());
        JTextArea text = (JTextArea) ((JScrollPane) ViewPanel.get().getComponent(0)).getViewport().getView();
        assertTrue(text.getText().contains("Arrow 'arrow_arrows'"), text.getText());
        Desktop.newModel(AcoPressure.class); // its default vector, the pressure gradient, is not its dependent variable
        Desktop.run(new GeomCreateCmd(new JPrim2D(JPrim2D.RECT, true, 2, 1, JPrim2D.CORNER, 0, 0), "Rectangle", "R1"));
        Desktop.click("Solve", "solve");
        // For the pressure acoustics model the arrow's x component is the gradient component px.
        assertEquals("px", offered("arrow", "x_component"));
    }

    /** The expression that the item's dialog offers; the dialog is then cancelled. */
    private static String offered(String id) throws Exception {
        return offered(id, "Expression");
    }

    /** The text that the item's dialog offers in field; the dialog is then cancelled. */
    private static String offered(String id, String field) throws Exception {
        final JMenuItem item = Desktop.menuItem("Postprocessing", id);
        // The click is queued rather than waited for, so this thread can go on and look for the
        // dialog it opens.
        SwingUtilities.invokeLater(() -> item.doClick(0));
        JOptionPane pane = null;
        // Polls every 10 ms for about five seconds, until a showing dialog holding an option pane
        // appears.
        for (int k = 0; k < 500 && pane == null; k++) {
            Thread.sleep(10);
            for (Window w : Window.getWindows())
                if (w instanceof JDialog && w.isShowing() && pane == null)
                    pane = Desktop.find(w, JOptionPane.class, null);
        }
        assertNotNull(pane, "a dialog of arguments");
        final JOptionPane p = pane;
        final String[] text = new String[1];
        Desktop.onEdt(() -> {
            // The field is read and the dialog cancelled on the event thread, so nothing is
            // plotted from these checks.
            text[0] = Desktop.find(p, JTextField.class, field).getText();
            p.setValue(Integer.valueOf(JOptionPane.CANCEL_OPTION));
        });
        return text[0];
    }
}
