/*
 * Creates models from navigator entries and the Physics menu, then checks what each entry's modes
 * set up: coupled coefficients, dependent variables, axisymmetric boundaries, element defaults,
 * settings tabs, switched-off subdomains, scalar variables and listeners. Coefficients are edited
 * directly or through the settings dialogs on the event thread, the model is solved, and results
 * are read back through Postprocessing > Interpolate, the message log or Desktop.at. In these
 * tests getEqu(2) holds the subdomain settings and getEqu(1) the boundary settings of a 2D model.
 * The helpers find a navigator entry by tag, draw a rectangle, and fill in the Scalar Variables
 * dialog by polling the windows for its table.
 */
package com.mivalio.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalio.api.client.EquDlg;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.cfd.BubblyFlow;
import com.mivalio.chem.Diffusion;
import com.mivalio.commands.GeomCreateCmd;
import com.mivalio.geom.JPrim2D;
import com.mivalio.gui.dialogs.MessageDlg;
import com.mivalio.util.CoreUtil;

import java.awt.Container;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTabbedPane;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The model navigator's models and the Physics menu's settings, as the parts' modes need them. */
class PhysicsJobsTest {

    @BeforeAll
    static void start() throws Exception {
        Desktop.start();
    }

    private static ModelNavigator.Entry entry(String tag) {
        // Only the 2D entries are searched; the first entry whose tag matches is returned, and an
        // unknown tag fails the test with an AssertionError.
        for (ModelNavigator.Entry e : ModelNavigator.getEntries(1)) // 2D
            if (e.node.getTag().equals(tag))
                return e;
        throw new AssertionError("no navigator entry " + tag);
    }

    private static void rectangle() throws Exception {
        // Both size arguments are 1 and the corner is at the origin; the probe at (0.5, 0.5) in
        // the tests below lies inside it.
        Desktop.run(new GeomCreateCmd(new JPrim2D(JPrim2D.RECT, true, 1, 1, JPrim2D.CORNER, 0, 0), "Rectangle", "R1"));
    }

    @Test
    void aCouplingPutsTheDomainsInItsDefaultGroup() throws Exception {
        // fluid-thermal interaction: the conduction mode's domains take the flow's velocity
        Desktop.onEdt(() -> ModelNavigator.newModel(entry("fluidthermal_stat"), 1));
        // Index 1 is the conduction mode and index 0 the flow mode, whose first dependent variable
        // is the velocity name expected in u.
        ApplMode cond = CoreUtil.getFem(Gui.getCurrFem()).getAppl()[1];
        String velocity = CoreUtil.getFem(Gui.getCurrFem()).getAppl()[0].getDim()[0];
        // Group 0 of the subdomain settings must carry the group name "default" and the flow's
        // velocity as its u.
        assertEquals("default", cond.getEqu(2).get("name").get(0).getPlain());
        assertEquals(velocity, cond.getEqu(2).get("u").get(0).getPlain());
    }

    @Test
    void newSolvesTheDependentVariablesTypedInTheNavigator() throws Exception {
        // The third argument is what is typed as the dependent variables; its two names become c1
        // and c2.
        Desktop.newModel("convdifftimeChem", "2D", "c1 c2");
        rectangle(); // insulated, from c1 = 0.25, c2 = 0.5: both stay
        // The init coefficient of subdomain group 0 gets one initial value for each dependent
        // variable, in the order typed.
        Desktop.onEdt(() -> CoreUtil.getCurrFem().getAppl()[0].getEqu(2).get("init").set(0, new CoeffValue(new String[] {"0.25", "0.5"})));
        Desktop.click("Solve", "solve");
        // The log's length is noted before interpolating, so only the two results written after it
        // are compared.
        int mark = Gui.getMainGui().getMessageLog().getText().length();
        Desktop.answer("Postprocessing", "interpolate", "Expression", "c1", "Point", "0.5 0.5");
        Desktop.answer("Postprocessing", "interpolate", "Expression", "c2", "Point", "0.5 0.5");
        // Each interpolation writes one bracketed line; trimming drops the surrounding whitespace
        // before the two lines are compared.
        assertEquals("[[0.25]]\n[[0.5]]", Gui.getMainGui().getMessageLog().getText().substring(mark).trim());
    }

    @Test
    void anAxisymmetricBoundaryModeLeavesTheAxisOutAndSolves() throws Exception {
        Desktop.newModel("boundary_mode", "axi2d"); // its terms divide by r
        Desktop.run(new GeomCreateCmd(new JPrim2D(JPrim2D.RECT, true, 0.1, 0.3, JPrim2D.CORNER, 0, 0), "Rectangle", "R1"));
        Desktop.click("Solve", "solve"); // a pipe touching the axis
        // Of the rectangle's four boundaries, only the first is expected to be switched off; the
        // test's own comments say the axis is left out.
        assertEquals("[false, true, true, true]", Arrays.toString(CoreUtil.getCurrFem().getAppl()[0].getEqu(1).getUsage()));
    }

    @Test
    void anEntrysPropertiesResetTheElementsTheyChange() throws Exception {
        // The modes are only created from the entry here; no model is opened.
        ApplMode uw = ModelNavigator.createModes(entry("pressureAco_uw"), 1)[0];
        assertEquals("on", uw.getProp("UW").get());
        // The entry's properties must leave the element default equal to what elemInfo reports,
        // and that default is not Lag2.
        assertEquals(uw.elemInfo().getDefault(), uw.getElemDefault());
        assertNotEquals("Lag2", uw.getElemDefault());
    }

    @Test
    void navigatorShowsTheGroupsTheEntriesNameAsParent() throws Exception {
        Desktop.click("File", "new");
        JTree tree = Desktop.find(Desktop.showing("modelnavigator"), JTree.class, null);
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
        List<String> top = new ArrayList<String>();
        for (int k = 0; k < root.getChildCount(); k++)
            top.add(((ModelNavigator.Entry) ((DefaultMutableTreeNode) root.getChildAt(k)).getUserObject()).node.getTag());
        assertTrue(top.containsAll(List.of("chem", "mivalio")), top.toString());
        // Every top-level node must have children, unless its entry doesn't name diffusiongroup as
        // its parent: entries of that group may not sit at the top as leaves.
        for (Object o : Collections.list(root.children()))
            assertTrue(((DefaultMutableTreeNode) o).getChildCount() > 0
                       || !"diffusiongroup".equals(((ModelNavigator.Entry) ((DefaultMutableTreeNode) o).getUserObject()).node.getParent()),
                       "no entry of a group at the top");
        // The navigator opened by File > New is hidden again so later tests don't find it showing.
        Desktop.onEdt(() -> Desktop.showing("modelnavigator").setVisible(false));
    }

    @Test
    void aPropertysTabShowsInTheSettingsDialog() throws Exception {
        Desktop.newModel(Diffusion.class);
        rectangle();
        ApplMode di = CoreUtil.getFem(Gui.getCurrFem()).getAppl()[0];
        // The equilibrium property is set to on before the dialog opens, so the dialog is built
        // with that setting.
        Desktop.onEdt(() -> PhysicsSettings.setProperties(di, new ApplProp[] {di.getProp("equilibrium")}, new String[] {"on"}));
        Desktop.click("Physics", "subdomainsettings");
        EquDlg dlg = Desktop.showing(EquDlg.class);
        JTabbedPane tabs = Desktop.find(dlg, JTabbedPane.class, null);
        List<String> titles = new ArrayList<String>();
        for (int k = 0; k < tabs.getTabCount(); k++)
            titles.add(tabs.getTitleAt(k));
        // Disposed before the assertion, so a failing check doesn't leave the dialog open.
        Desktop.onEdt(() -> dlg.dispose());
        assertTrue(titles.contains("Stoichiometry"), titles.toString());
    }

    @Test
    void aSubdomainSwitchedOffHasNoEquationsThere() throws Exception {
        // conductive media DC in two squares, the second switched off: V = 1 at x = 0, 0 at x = 1
        Desktop.newModel("condmediaDC", "2D");
        ApplMode dc = Desktop.squares(2, false);
        ApplEqu bnd = dc.getEqu(1);
        // The boundary settings use their last two groups: g gets a fixed potential V0 = 1, and g
        // + 1 gets type V0.
        int g = bnd.length() - 2;
        bnd.get("type").set(g, new CoeffValue("V"));
        bnd.get("V0").set(g, new CoeffValue("1"));
        bnd.get("type").set(g + 1, new CoeffValue("V0"));
        double[][] x = CoreUtil.getCurrFem().getGeomInfo().getVtxCoord();
        int[][] ends = CoreUtil.getCurrFem().getGeomInfo().getAdj().getAdjacent(1, 0);
        // The index array is edited as a copy and handed back through setInd.
        int[] ind = bnd.getInd().clone();
        // Each boundary whose two end vertices both lie at x = 1 moves to group g + 1; any other
        // boundary that was in g + 1 falls back to group 0, and the rest keep their group. So the
        // edge shared by the two squares becomes the ground, and the edge at x = 2 loses it.
        for (int b = 0; b < ind.length; b++) // ground at x = 1 instead of 2
            ind[b] = x[0][ends[b][0]] == 1 && x[0][ends[b][1]] == 1 ? g + 1 : ind[b] == g + 1 ? 0 : ind[b];
        bnd.setInd(ind);
        Desktop.click("Physics", "subdomainsettings");
        EquDlg dlg = Desktop.showing(EquDlg.class);
        Desktop.onEdt(() -> {
            // Index 1 selects the second square, whose usage box starts checked; clicking it
            // switches the square off before OK applies the change.
            dlg.getDomainSelectionBox().setSelectedIndex(1);
            JCheckBox active = Desktop.find(dlg, JCheckBox.class, "usage_check");
            assertTrue(active.isSelected());
            active.doClick(0);
            Desktop.find(dlg, JButton.class, "ok").doClick(0);
        });
        assertEquals("[true, false]", Arrays.toString(dc.getEqu(2).getUsage()));
        Desktop.click("Solve", "solve");
        // With V = 1 at x = 0 and 0 at x = 1 on the first square, V falls linearly, so the
        // midpoint gives 0.5.
        assertEquals(0.5, Desktop.at("V", 0.5, 0.5), 1e-3);
        // The switched-off square's subdomain index becomes -1.
        assertEquals(-1, CoreUtil.getCurrFem().getEqu(2).getInd()[1]);
        // No solution is defined in the switched-off square, so the value read there is NaN.
        assertTrue(Double.isNaN(Desktop.at("V", 1.5, 0.5)));
    }

    @Test
    void theScalarVariablesSetTheModesFrequency() throws Exception {
        Desktop.newModel("in_plane_waves_TE_harm", "2D");
        rectangle();
        scalarVariable("nu_rfwe", "2e8");
        Desktop.click("Solve", "solve");
        // k0 is 2π times the frequency over the speed of light: 2π × 2e8 / 299792458 ≈ 4.19.
        assertEquals(2 * Math.PI * 2e8 / 299792458, Desktop.at("k0_rfwe", 0.5, 0.5), 1e-9);
        // an empty value is refused, the value set stays
        scalarVariable("nu_rfwe", " ");
        // A blank expression is refused with this error text.
        assertEquals("Invalid_value_of_X#nu_rfwe\nExpression_must_not_be_empty", MessageDlg.lastError());
        // The mode stores the variable under the name nu; the table shows it as nu_rfwe.
        assertEquals("2e8", CoreUtil.getFem(Gui.getCurrFem()).getAppl()[0].getVar().getScalarValue("nu"));
        // a model constant of the same name (Options > Constants) is reported
        Desktop.answer("Options", "constants", "Constants", "nu_rfwe=3e8");
        // Solving now fails and the click reports it as an AssertionError.
        assertThrows(AssertionError.class, () -> Desktop.click("Solve", "solve"));
        assertTrue(MessageDlg.lastError().startsWith("Duplicate_variable_name\nVariable: nu_rfwe"), MessageDlg.lastError());
        // Clearing the constants again keeps the duplicate name from reaching later tests.
        Desktop.answer("Options", "constants", "Constants", "");
    }

    /** Physics > Scalar Variables: the expression of the variable called name set to value, OK. */
    private static void scalarVariable(String name, String value) throws Exception {
        JMenuItem item = Desktop.menuItem("Physics", "scalarvariables");
        // Cleared first, so MessageDlg.lastError shows only an error raised by this edit.
        MessageDlg.clearLastError();
        // The click is queued rather than waited for, so this thread can go on and look for the
        // dialog the item opens.
        SwingUtilities.invokeLater(() -> item.doClick(0));
        JTable[] table = new JTable[1];
        // Polls every 10 ms for about five seconds, searching the showing windows on the event
        // thread; the one-element array lets the lambda store the table it finds.
        for (int k = 0; k < 500 && table[0] == null; k++) {
            Thread.sleep(10);
            Desktop.onEdt(() -> {
                for (java.awt.Window w : java.awt.Window.getWindows())
                    if (w.isShowing() && table[0] == null)
                        table[0] = findTable(w);
            });
        }
        SwingUtilities.invokeAndWait(() -> {
            for (int r = 0; r < table[0].getRowCount(); r++)
                if (name.equals(table[0].getValueAt(r, 0)))
                    table[0].setValueAt(value, r, 1);
            JOptionPane pane = (JOptionPane) SwingUtilities.getAncestorOfClass(JOptionPane.class, table[0]);
            // Setting OK as the pane's value ends the dialog as if OK had been pressed.
            pane.setValue(Integer.valueOf(JOptionPane.OK_OPTION));
        });
        // An empty task waits until the events queued before it, including those from closing the
        // dialog, have run.
        SwingUtilities.invokeAndWait(() -> { });
    }

    /**
     * Searches depth first through nested containers and returns the first table named
     * scalarvariables, or null when none is found.
     */
    private static JTable findTable(Container c) {
        for (java.awt.Component k : c.getComponents()) {
            if (k instanceof JTable && "scalarvariables".equals(k.getName()))
                return (JTable) k;
            JTable t = k instanceof Container ? findTable((Container) k) : null;
            if (t != null)
                return t;
        }
        return null;
    }

    @Test
    void applyingTheSettingsTellsTheModesListeners() throws Exception {
        // two-film mass transfer needs the interfacial area: the flow part's listener switches it on
        Desktop.newModel(BubblyFlow.class);
        rectangle();
        ApplMode bf = CoreUtil.getFem(Gui.getCurrFem()).getAppl()[0];
        Desktop.click("Physics", "subdomainsettings");
        EquDlg dlg = Desktop.showing(EquDlg.class);
        Desktop.onEdt(() -> {
            // Subdomain group 0's mass-transfer type is set to twofilm in the dialog's local copy;
            // OK applies it, and the mode's listener is expected to switch the interfacial
            // property on.
            dlg.getLocalEqu().get("masstype").set(0, new CoeffValue("twofilm"));
            Desktop.find(dlg, JButton.class, "ok").doClick(0);
        });
        assertEquals("on", bf.getProp("interfacial").get());
    }
}
