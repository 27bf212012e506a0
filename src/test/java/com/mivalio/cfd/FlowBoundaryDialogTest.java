/*
 * Drives the desktop program's Navier-Stokes boundary dialog. The program is started once for the
 * class, and a 4-by-1 rectangle gives the model its boundaries. The test selects boundaries and
 * picks values in combo boxes by their value strings through choose. Every Swing change runs
 * through Desktop.onEdt.
 */
package com.mivalio.cfd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalio.api.client.EquDlg;
import com.mivalio.commands.GeomCreateCmd;
import com.mivalio.controls.FlComboBox;
import com.mivalio.geom.JPrim2D;
import com.mivalio.gui.Desktop;

import java.util.Arrays;

import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The Navier-Stokes boundary settings dialog, opened from the Physics menu of the desktop program. */
class FlowBoundaryDialogTest {

    @BeforeAll
    static void start() throws Exception {
        Desktop.start();
    }

    private static void choose(EquDlg dlg, String list, String value) {
        FlComboBox b = Desktop.find(dlg, FlComboBox.class, list);
        // The selection is by position in getValues, so value must be one of the listed values for
        // the intended item to be picked.
        b.setSelectedIndex(Arrays.asList(b.getValues()).indexOf(value));
    }

    @Test
    void anInletTakesItsPressureAndAWallItsOwnConditions() throws Exception {
        Desktop.newModel(NavierStokes.class);
        Desktop.run(new GeomCreateCmd(new JPrim2D(JPrim2D.RECT, true, 4, 1, JPrim2D.CORNER, 0, 0), "Rectangle", "R1"));
        Desktop.click("Physics", "boundarysettings");
        final EquDlg dlg = Desktop.showing(EquDlg.class);
        // A boundary has to be selected before the type list is expected to be enabled.
        Desktop.onEdt(() -> dlg.getDomainSelectionBox().setSelectedIndex(0));
        assertTrue(Desktop.find(dlg, FlComboBox.class, "type_list").isEnabled(), "the boundary type can be chosen");
        Desktop.onEdt(() -> choose(dlg, "type_list", "inlet"));
        Desktop.onEdt(() -> choose(dlg, "in_list", "p"));
        assertTrue(Desktop.find(dlg, JTextField.class, "p0_edit").isShowing(), "the inlet pressure p0");
        // Switching to boundary 1 and choosing the wall type run in one event-thread task, so
        // nothing runs between the two steps.
        Desktop.onEdt(() -> {
            dlg.getDomainSelectionBox().setSelectedIndex(1);
            choose(dlg, "type_list", "walltype");
        });
        assertTrue(Arrays.asList(Desktop.find(dlg, FlComboBox.class, "wall_list").getValues()).contains("noslip"));
        // indexOf gives -1, so the wall list does not offer inlet.
        assertEquals(-1, Arrays.asList(Desktop.find(dlg, FlComboBox.class, "wall_list").getValues()).indexOf("inlet"));
        Desktop.onEdt(() -> dlg.dispose());
    }
}
