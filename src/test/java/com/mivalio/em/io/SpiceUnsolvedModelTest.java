/*
 * Draws a unit square in a new DC conduction model, then writes a four-device netlist into the
 * SPICE editor and confirms it, without meshing or solving first. The import must already have put
 * the voltage source's circuit equation into the model, and solving then gives R1's voltage.
 */
package com.mivalio.em.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalio.commands.GeomCreateCmd;
import com.mivalio.controls.FlTextArea;
import com.mivalio.geom.JPrim2D;
import com.mivalio.gui.Desktop;
import com.mivalio.util.CoreUtil;

import javax.swing.JButton;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The SPICE circuit editor on a model that was drawn but not yet solved, and the circuit solved with it. */
class SpiceUnsolvedModelTest {

    @BeforeAll
    static void start() throws Exception {
        Desktop.start();
    }

    @Test
    void okAddsTheCircuitToAModelNotYetSolvedAndItSolves() throws Exception {
        Desktop.newModel("condmediaDC", "2D");
        Desktop.run(new GeomCreateCmd(new JPrim2D(JPrim2D.RECT, true, 1, 1, JPrim2D.CORNER, 0, 0), "Rectangle", "R1"));
        Desktop.onEdt(() -> SpiceImportDlg.open());
        SpiceImportDlg editor = Desktop.showing(SpiceImportDlg.class);
        Desktop.onEdt(() -> {
            Desktop.find(editor, FlTextArea.class, "spicecommands").setText("* divider\nR1 n1 0 1k\nC1 n1 0 1u\nV1 n2 0 5\nR2 n2 n1 500\n");
            Desktop.find(editor, JButton.class, "ok").doClick(0);
        });
        assertFalse(editor.isShowing());
        String equations = CoreUtil.getXFem().getODEEquations().values().toString();
        assertTrue(equations.contains("sim_V1_v-(sim_V1_ARG)"), equations);
        Desktop.click("Solve", "solve");
        // At DC, C1 draws no current, so V1's 5 V divides over R2 (500) and R1 (1k): 5 * 1000 /
        // 1500 = 10/3 V.
        assertEquals(10 / 3.0, Desktop.at("sim_R1_v", 0.5, 0.5), 1e-3);
    }
}
