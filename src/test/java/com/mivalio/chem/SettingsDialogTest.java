/*
 * Builds a 2D MaxwStef mode with three coefficient dimensions on a square, opens its EquDlg
 * settings dialog on the Swing event thread, and reads the tab titles and the first equation line
 * of chosen tabs. The dialog is opened twice, with 2 and then with 1 as its third argument, and
 * each tab list is compared with the expected titles. Components are located by a depth-first
 * search of the dialog's component tree, by class and an optional name. Values are gathered inside
 * the event-thread lambdas and asserted only after invokeAndWait returns.
 */
package com.mivalio.chem;

import static com.mivalio.chem.Models.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalio.api.client.EquDlg;
import com.mivalio.api.server.ApplModeArgs;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** The settings dialog of a mode: its tabs and the equation of the selected tab. */
class SettingsDialogTest {

    @Test
    void subdomainSettingsHaveATabPerSpeciesAndShowItsEquation() throws Exception {
        // The anonymous subclass returns 3 from defaultCoeffDims, and the expected titles below
        // list exactly three species, w1 to w3.
        final MaxwStef m = new MaxwStef(new ApplModeArgs(sdim("2D"))) {
            public int defaultCoeffDims() {
                return 3;
            }
        };
        fem(square(), m);
        final List<String> titles = new ArrayList<String>();
        // A captured array, because a lambda can only capture effectively final variables: slot 0
        // takes the w1 tab's first equation line and slot 1 the w3 tab's.
        final String[] equ = new String[2];
        // invokeAndWait blocks until the lambda has run on the event thread, so the lists are
        // filled before the assertions read them.
        SwingUtilities.invokeAndWait(() -> {
            EquDlg dlg = new EquDlg(null, m, 2);
            JTabbedPane tabs = find(dlg, JTabbedPane.class, null);
            for (int k = 0; k < tabs.getTabCount(); k++)
                titles.add(tabs.getTitleAt(k));
            // In the title list, index 1 is w1 and index 3 is w3; the label is looked up again
            // after each selection because its text follows the selected tab.
            tabs.setSelectedIndex(1);
            equ[0] = find(dlg, JLabel.class, "equ_line1").getText();
            tabs.setSelectedIndex(3);
            equ[1] = find(dlg, JLabel.class, "equ_line1").getText();
            // Disposing releases the dialog's window resources, so no open window is left behind.
            dlg.dispose();
        });
        assertEquals(List.of("General", "w1", "w2", "w3", "Init", "Element"), titles);
        assertTrue(equ[0].contains("<I>D</I><sub>1k</sub>") && equ[0].contains(") = R - \u03c1<b>u</b>\u2219\u2207w1"), equ[0]);
        assertTrue(equ[0].startsWith("<html>\u03b4<sub>ts</sub>\u03c1\u2202w1/\u2202t"), equ[0]);
        assertEquals("<html>w3 = 1-w1-w2, w3 = mass fraction", equ[1], "the last species is not solved");

        final List<String> bnd = new ArrayList<String>();
        SwingUtilities.invokeAndWait(() -> {
            EquDlg dlg = new EquDlg(null, m, 1);
            JTabbedPane tabs = find(dlg, JTabbedPane.class, null);
            for (int k = 0; k < tabs.getTabCount(); k++)
                bnd.add(tabs.getTitleAt(k));
            dlg.dispose();
        });
        // The dialog opened with 1 lists tabs only for w1 and w2, not for the last species.
        assertEquals(List.of("w1", "w2"), bnd, "boundary conditions for the solved species");
    }

    /**
     * Pre-order depth-first search: each child is tested before its subtree, so the first match in
     * component order wins; a null name matches any name, and null is returned when nothing
     * matches.
     */
    static <T extends Component> T find(Container root, Class<T> c, String name) {
        for (Component k : root.getComponents()) {
            if (c.isInstance(k) && (name == null || name.equals(k.getName())))
                return c.cast(k);
            if (k instanceof Container) {
                T f = find((Container) k, c, name);
                if (f != null)
                    return f;
            }
        }
        return null;
    }
}
