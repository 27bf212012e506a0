package com.mivalio.aco;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mivalio.api.client.EquDlg;
import com.mivalio.commands.GeomCreateCmd;
import com.mivalio.geom.JPrim2D;
import com.mivalio.gui.Desktop;
import com.mivalio.gui.Gui;
import com.mivalio.gui.Mivalio;
import com.mivalio.gui.ModelNavigator;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The pressure acoustics settings dialogs opened from the desktop program's Physics menu. */
class AcousticsSettingsDialogTest {

    @BeforeAll
    static void start() throws Exception {
        Desktop.start();
    }

    @Test
    void timeHarmonicPressureDialogsOpenWithTheirTabs() throws Exception {
        final int t = AcousticsModesTest.type("2D");
        // A new 2D geometry with a square, its subdomains shown, then the navigator's entry
        // added to it.
        Desktop.onEdt(() -> Mivalio.initFem("geom1", t, false));
        Desktop.run(new GeomCreateCmd(new JPrim2D(JPrim2D.RECT, true, 1, 1, JPrim2D.CORNER, 0, 0), "Rectangle", "R1"));
        Desktop.onEdt(() -> Gui.getModeManager().enter("subdomain"));
        Desktop.onEdt(() -> ModelNavigator.addModes(ModelNavigator.createModes(AcousticsModesTest.entry("2D", "pressureAco_harmonic"), t)));
        assertEquals(List.of("Physics", "PML", "Init", "Element"), tabs("subdomainsettings"));
        assertEquals("<html>\u2207\u2219(-(1/\u03c1<sub>0</sub>)(\u2207p - q)) - (\u03c9<sup>2</sup>/(\u03c1<sub>0</sub>c<sub>s</sub><sup>2</sup>)"
            + " - k<sub>z</sub><sup>2</sup>/\u03c1<sub>0</sub>)p = Q", equation);
        assertEquals(List.of("Source"), tabs("pointsettings"));
    }

    /** The first equation line the last dialog showed. */
    private static String equation;

    /**
     * The tab titles of the settings dialog that the Physics menu item opens, keeping its first
     * equation line; closes it.
     */
    private static List<String> tabs(String item) throws Exception {
        Desktop.click("Physics", item);
        final EquDlg dlg = Desktop.showing(EquDlg.class);
        JTabbedPane pane = Desktop.find(dlg, JTabbedPane.class, null);
        List<String> titles = new ArrayList<String>();
        for (int k = 0; k < pane.getTabCount(); k++)
            titles.add(pane.getTitleAt(k));
        equation = firstEquation(dlg);
        Desktop.onEdt(() -> dlg.dispose());
        return titles;
    }

    private static String firstEquation(Container c) {
        for (Component k : c.getComponents()) {
            if (k instanceof JLabel && ((JLabel) k).getText().startsWith("<html>"))
                return ((JLabel) k).getText();
            if (k instanceof Container) {
                String s = firstEquation((Container) k);
                if (s != null)
                    return s;
            }
        }
        return null;
    }
}
