/*
 * Drives the running desktop program through its Physics, Solve and Postprocessing menus to build
 * acoustics models of two touching rectangles. Each test then checks either the equation data of
 * the current model or solved point values read back from the message log. Desktop.start runs once
 * for the class and each test begins with Desktop.newModel, so the tests share one GUI but each
 * works on a fresh model. Dialog edits run on the event-dispatch thread through Desktop.onEdt, and
 * every dialog is closed with its ok button so that its settings reach the model before the next
 * menu command.
 */
package com.mivalio.aco;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalio.api.client.EquDlg;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Fem;
import com.mivalio.commands.GeomCreateCmd;
import com.mivalio.controls.FlComboBox;
import com.mivalio.geom.JPrim2D;
import com.mivalio.gui.Desktop;
import com.mivalio.gui.Gui;
import com.mivalio.util.CoreUtil;

import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Acoustics models of several subdomains, set from the desktop program's Physics menu. */
class AcousticsGroupsTest {

    @BeforeAll
    static void start() throws Exception {
        // Runs once for the class; every test relies on the GUI and on the current model that
        // CoreUtil reads from it.
        Desktop.start();
    }

    /**
     * A shortcut for 0.5-wide rectangles, so rectangles at x=0 and x=0.5 touch along x=0.5.
     */
    private static void rectangle(double x, String tag) throws Exception {
        rectangle(x, 0.5, tag);
    }

    private static void rectangle(double x, double width, String tag) throws Exception {
        // The height is fixed at 0.1 with the lower-left corner at (x, 0), so every point the
        // tests evaluate at y=0.05 lies at mid-height.
        Desktop.run(new GeomCreateCmd(new JPrim2D(JPrim2D.RECT, true, width, 0.1, JPrim2D.CORNER, x, 0), "Rectangle", tag));
    }

    /** Postprocessing > Point Evaluation of expr at the point: the number it logs. */
    private static double pointValue(String expr, String point) throws Exception {
        // The log length is noted first so that only the text appended by this evaluation gets
        // parsed.
        int mark = Gui.getMainGui().getMessageLog().getText().length();
        Desktop.answer("Postprocessing", "interpolate", "Expression", expr, "Point", point);
        // Square brackets are removed before parsing, so a logged [1.98] reads as 1.98; any other
        // extra text makes parseDouble throw NumberFormatException and fails the test.
        return Double.parseDouble(Gui.getMainGui().getMessageLog().getText().substring(mark).trim().replaceAll("[\\[\\]]", ""));
    }

    @Test
    void aPmlSubdomainAbsorbsTheWave() throws Exception {
        // a duct [0,1] driven by p0=2 at x=0, ended by a PML [1,1.3] stretched along x
        Desktop.newModel("pressureAco_harmonic", "2D");
        // R1 spans x in [0,1] and R2 spans [1,1.3], so subdomain index 1 is the PML.
        rectangle(0, 1, "R1");
        rectangle(1, 0.3, "R2");
        Desktop.click("Physics", "subdomainsettings");
        final EquDlg dlg = Desktop.showing(EquDlg.class);
        Desktop.onEdt(() -> {
            dlg.getDomainSelectionBox().setSelectedIndex(1);
            JTabbedPane tabs = Desktop.find(dlg, JTabbedPane.class, null);
            tabs.setSelectedIndex(tabs.indexOfTab("PML"));
            FlComboBox type = Desktop.find(dlg, FlComboBox.class, "PML_type_list");
            // The entry is chosen by its value rather than its position; if coord is absent,
            // indexOf gives -1 and nothing is selected.
            type.setSelectedIndex(Arrays.asList(type.getValues()).indexOf("coord"));
            // doClick(0) presses the button at once, without the visible press delay.
            Desktop.find(dlg, AbstractButton.class, "x_check1").doClick(0);
            JTextField n = Desktop.find(dlg, JTextField.class, "exp_edit");
            n.setText("2");
            // postActionEvent fires the field's action listeners as Enter would, which commits the
            // typed value before ok is pressed.
            n.postActionEvent();
            Desktop.find(dlg, JButton.class, "ok").doClick(0);
        });
        Desktop.click("Physics", "boundarysettings");
        final EquDlg bnd = Desktop.showing(EquDlg.class);
        Desktop.onEdt(() -> {
            // Index 0 is the first boundary in the selection list, the driven end at x=0 described
            // above.
            bnd.getDomainSelectionBox().setSelectedIndex(0);
            FlComboBox type = Desktop.find(bnd, FlComboBox.class, "type_list_boundary");
            type.setSelectedIndex(Arrays.asList(type.getValues()).indexOf("P0"));
            JTextField p0 = Desktop.find(bnd, JTextField.class, "p0_edit");
            p0.setText("2");
            p0.postActionEvent();
            Desktop.find(bnd, JButton.class, "ok").doClick(0);
        });
        Desktop.click("Solve", "solve");
        // a travelling wave of amplitude 2 (a hard end without the PML gives a node near x=0.44)
        for (String x : new String[] {"0.2", "0.44", "0.8"})
            assertEquals(2, pointValue("abs(p)", x + " 0.05"), 0.1, "|p| at x=" + x);
        // x=1.25 lies inside the PML, 0.05 short of its outer end at 1.3.
        assertTrue(pointValue("abs(p)", "1.25 0.05") < 0.3, "damped in the PML");
    }

    @Test
    void aSubdomainOfItsOwnMediumKeepsTheHarmonicScaling() throws Exception {
        // a duct of two media: subdomain 2 gets its own group, delta_acpr is one value for all
        Desktop.newModel("pressureAco_harmonic", "2D");
        rectangle(0, "R1");
        rectangle(0.5, "R2");
        Desktop.click("Physics", "subdomainsettings");
        final EquDlg dlg = Desktop.showing(EquDlg.class);
        Desktop.onEdt(() -> {
            // Index 1 selects the second subdomain, R2 on [0.5,1].
            dlg.getDomainSelectionBox().setSelectedIndex(1);
            JTextField c = Desktop.find(dlg, JTextField.class, "c_edit");
            c.setText("1000");
            c.postActionEvent();
            Desktop.find(dlg, JButton.class, "ok").doClick(0);
        });
        // multiphysics returns the Fem that holds the written equations, and that Fem is the one
        // read below.
        Fem fem = CoreUtil.getCurrFem().multiphysics();
        // getInd()[1] is the group of subdomain 2; the expected 1 shows that a second group was
        // created beside group 0.
        int g = fem.getEqu(2).getInd()[1];
        assertEquals(1, g, "subdomain 2 in a group of its own");
        assertEquals("1000", fem.getEqu(2).getVar().get("cs_acpr").get(g).getPlain());
        // The new group gets the same delta_acpr expression as the default, not one tied to its
        // own sound speed.
        assertEquals("1/(omega_acpr)^2", fem.getEqu(2).getVar().get("delta_acpr").get(g).getPlain());
    }

    @Test
    void theBoundaryBetweenTwoDrawnPartsTakesTheInteriorDefault() throws Exception {
        Desktop.newModel("pressureAco_harmonic", "2D");
        rectangle(0, "R1");
        rectangle(0.5, "R2");
        // The boundary settings are read only after the GUI has entered boundary mode.
        Desktop.onEdt(() -> Gui.getModeManager().enter("boundary"));
        ApplEqu bnd = CoreUtil.getCurrFem().getAppl()[0].getEqu(1);
        // Index 3 is boundary 4, the shared edge at x=0.5, and keeps cont; index 6, on the
        // outside, keeps SH.
        assertEquals("cont", bnd.get("type").get(bnd.getInd()[3]).getPlain(), "boundary 4, between the parts");
        assertEquals("SH", bnd.get("type").get(bnd.getInd()[6]).getPlain(), "boundary 7, outside");
    }

    /** In the settings of the level of the selected mode: the domain (0-based) into the named group. */
    private static void group(String level, int domain, String name, String... edits) throws Exception {
        // level is prefixed to settings, so "subdomain" opens subdomainsettings and "boundary"
        // opens boundarysettings in the Physics menu.
        Desktop.click("Physics", level + "settings");
        final EquDlg dlg = Desktop.showing(EquDlg.class);
        Desktop.onEdt(() -> {
            dlg.getDomainSelectionBox().setSelectedIndex(domain);
            // A null name leaves the group choice alone, so only the edits apply.
            if (name != null)
                Desktop.find(dlg, JComboBox.class, "group_list").setSelectedItem(name);
            // edits is read in pairs, field name then text, for example "E_edit", "1e6"; an odd
            // count throws ArrayIndexOutOfBoundsException at the last name.
            for (int k = 0; k < edits.length; k += 2) {
                JTextField f = Desktop.find(dlg, JTextField.class, edits[k]);
                f.setText(edits[k + 1]);
                f.postActionEvent();
            }
            Desktop.find(dlg, JButton.class, "ok").doClick(0);
        });
    }

    @Test
    void theAcousticStructureEigenmodeCouplesTheFluidsPressureAndTheSolidsDisplacement() throws Exception {
        // a soft solid [0,0.1] clamped at x=0, the fluid [0.1,1.1]; each mode's domains and the
        // interface put into the coupling's groups
        Desktop.newModel("acopn_eigen", "2D");
        // The solid R1 spans [0,0.1] and the fluid R2 spans [0.1,1.1], so boundary index 3 is the
        // interface at x=0.1.
        rectangle(0, 0.1, "R1");
        rectangle(0.1, 1, "R2");
        ApplMode[] modes = CoreUtil.getCurrFem().getAppl();
        // The interface group has a different name in each mode: modes[0] uses Fluid load and
        // modes[1] uses Structural acceleration.
        String[] bnd = {"Fluid load", "Structural acceleration"};
        for (int k = 0; k < 2; k++) {
            ApplMode m = modes[k];
            // Selecting the mode in the navigator makes the Physics menu commands act on it; m is
            // a fresh variable each pass, so the lambda can capture it.
            Desktop.onEdt(() -> Gui.getModelManager().getModelNavigator().select(m));
            group("subdomain", 0, "Solid domain");
            group("subdomain", 1, "Fluid domain");
            group("boundary", 3, bnd[k]);
        }
        Desktop.onEdt(() -> Gui.getModelManager().getModelNavigator().select(modes[0]));
        // Sets E to 1e6 on subdomain index 0 of modes[0] and leaves its group unchanged.
        group("subdomain", 0, null, "E_edit", "1e6");
        Desktop.click("Physics", "boundarysettings");
        final EquDlg dlg = Desktop.showing(EquDlg.class);
        Desktop.onEdt(() -> {
            // No boundary is chosen here, so the checks go to the dialog's default selection.
            Desktop.find(dlg, AbstractButton.class, "Hx_check").doClick(0);
            Desktop.find(dlg, AbstractButton.class, "Hy_check").doClick(0);
            Desktop.find(dlg, JButton.class, "ok").doClick(0);
        });
        Desktop.click("Solve", "solve");
        // the first mode: a uniform pressure in the fluid that pushes the solid back
        double p = pointValue("p", "0.6 0.05");
        // With no delta, the value has to be exactly 0.
        assertEquals(0, pointValue("p", "0.01 0.05"), "no pressure in the solid");
        assertEquals(0, pointValue("u", "0.6 0.05"), "no displacement in the fluid");
        // p != 0 guards the division; a ratio below -1e-9 needs u near the interface and p in the
        // fluid to have opposite signs.
        assertTrue(p != 0 && pointValue("u", "0.099 0.05") / p < -1e-9, "the interface moves against the pressure");
    }

    @Test
    void theSubdomainSettingsPutTheSelectedDomainIntoACouplingsGroup() throws Exception {
        // acoustic-structure interaction: subdomain 2 into the fluid domain, where the structure is off
        Desktop.newModel("acosmepn", "2D");
        rectangle(0, "R1");
        rectangle(0.5, "R2");
        Desktop.click("Physics", "subdomainsettings");
        final EquDlg dlg = Desktop.showing(EquDlg.class);
        Desktop.onEdt(() -> {
            dlg.getDomainSelectionBox().setSelectedIndex(1);
            Desktop.find(dlg, JComboBox.class, "group_list").setSelectedItem("Fluid domain");
            Desktop.find(dlg, JButton.class, "ok").doClick(0);
        });
        // equ is the subdomain level of whichever mode the dialog edited, read after ok has
        // applied the change.
        ApplEqu equ = dlg.getApplMode().getEqu(2);
        int g = equ.getInd()[1];
        assertEquals("Fluid domain", equ.get("name").get(g).getPlain());
        // A usage of 0 in the Fluid domain group means the structure is off there.
        assertEquals(0, equ.get("usage").get(g).getInt(), "the structure is off in the fluid");
        // Subdomain 1 stays in a group with an empty name.
        assertEquals("", equ.get("name").get(equ.getInd()[0]).getPlain(), "subdomain 1 stays");
        Fem fem = CoreUtil.getCurrFem().multiphysics();
        // The shape list of subdomain 2's group is joined with commas, so a second shape function
        // would show up as an extra entry and fail the comparison.
        assertEquals("shlag(2,'p')", String.join(",", fem.getEqu(2).get("shape").get(fem.getEqu(2).getInd()[1]).getPlain(0)),
                     "the pressure's shape alone in the fluid: no displacement");
        ApplEqu bnd = CoreUtil.getCurrFem().getAppl()[1].getEqu(1);
        // getAppl()[1] is the pressure mode named in the message; boundary 4 (index 3) keeps the
        // interior cont type instead of a coupling group.
        assertEquals("cont", bnd.get("type").get(bnd.getInd()[3]).getPlain(), "the pressure's interior boundary, not the coupling's group");
    }
}
