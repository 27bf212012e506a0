/*
 * Checks which tabs the settings dialogs of an electromagnetics mode show. The desktop is started
 * once for the class. Each test builds a fresh model with initFem on the event thread, draws one
 * rectangle or block, enters subdomain mode and adds the mode from its navigator entry. The tabs
 * helper then clicks a Physics menu item, reads the titles of the dialog's tabbed pane, and
 * disposes of the dialog before the next click.
 */
package com.mivalio.em;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mivalio.api.client.EquDlg;
import com.mivalio.commands.GeomCreateCmd;
import com.mivalio.geom.JPrim2D;
import com.mivalio.geom.JPrim3D;
import com.mivalio.gui.Desktop;
import com.mivalio.gui.Gui;
import com.mivalio.gui.Mivalio;
import com.mivalio.gui.ModelNavigator;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTabbedPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The settings dialogs of an electromagnetics mode, opened from the desktop program's Physics menu. */
class EmSettingsDialogTest {

    /**
     * Runs once for the class; both tests share this desktop and start their own model in it.
     */
    @BeforeAll
    static void start() throws Exception {
        Desktop.start();
    }

    @Test
    void electrostaticsDialogsOpenWithTheTabsOfTheMode() throws Exception {
        final int t = EmModels.type("2D");
        // Swing state is changed on the event dispatch thread.
        Desktop.onEdt(() -> Mivalio.initFem("geom1", t, false));
        Desktop.run(new GeomCreateCmd(new JPrim2D(JPrim2D.RECT, true, 1, 1, JPrim2D.CORNER, 0, 0), "Rectangle", "R1"));
        Desktop.onEdt(() -> Gui.getModeManager().enter("subdomain"));
        Desktop.onEdt(() -> ModelNavigator.addModes(ModelNavigator.createModes(EmModels.entry("2D", "electrostatics"), t)));
        // The domains: the equation, infinite elements, Maxwell stress forces, initial values and
        // elements; the boundaries: the conditions and the terminals.
        assertEquals(List.of("Physics", "Infinite element", "Forces", "Init", "Element"), tabs("subdomainsettings"));
        assertEquals(List.of("Conditions", "Port"), tabs("boundarysettings"));
        assertEquals(List.of("Coefficients"), tabs("pointsettings"));
    }

    @Test
    void quasiStaticsBoundariesHaveTheirConditionsAndPorts() throws Exception {
        final int t = EmModels.type("3D");
        Desktop.onEdt(() -> Mivalio.initFem("geom1", t, false));
        Desktop.run(new GeomCreateCmd(new JPrim3D(JPrim3D.BLOCK, true, new String[] {"1", "1", "1", "corner"},
            new String[] {"0", "0", "0"}, new String[] {"0", "0", "1"}, "0"), "Block", "BLK1"));
        Desktop.onEdt(() -> Gui.getModeManager().enter("subdomain"));
        Desktop.onEdt(() -> ModelNavigator.addModes(ModelNavigator.createModes(EmModels.entry("3D", "quasistatics"), t)));
        assertEquals(List.of("Conditions", "Port"), tabs("boundarysettings"));
    }

    /** The tab titles of the settings dialog that the Physics menu item opens; closes it. */
    private static List<String> tabs(String item) throws Exception {
        Desktop.click("Physics", item);
        final EquDlg dlg = Desktop.showing(EquDlg.class);
        JTabbedPane pane = Desktop.find(dlg, JTabbedPane.class, null);
        List<String> titles = new ArrayList<String>();
        // Titles are collected in tab order, and the assertions compare that order exactly.
        for (int k = 0; k < pane.getTabCount(); k++)
            titles.add(pane.getTitleAt(k));
        // The dialog is disposed on the event thread, so the next menu click opens a new dialog
        // rather than finding this one.
        Desktop.onEdt(() -> dlg.dispose());
        return titles;
    }
}
