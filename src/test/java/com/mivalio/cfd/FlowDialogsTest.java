/*
 * Opens flow-mode settings dialogs in the running desktop program and checks what they show and
 * what they change. The program is started once for the class. Each test makes a new model with a
 * 1-by-1 rectangle, so there is a domain to select. The first test edits density through the
 * dialog and follows it into the mode and the assembled model. The second presses buttons while
 * the selection changes. The third calls the equation change listener directly, after setting a
 * value in the mode.
 */
package com.mivalio.cfd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.mivalio.api.client.EquDlg;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Fem;
import com.mivalio.commands.GeomCreateCmd;
import com.mivalio.geom.JPrim2D;
import com.mivalio.gui.Desktop;
import com.mivalio.gui.Gui;
import com.mivalio.gui.event.ApplEvent;
import com.mivalio.util.CoreUtil;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The settings dialog of a flow mode, opened from the Physics menu of the desktop program. */
class FlowDialogsTest {

    @BeforeAll
    static void start() throws Exception {
        Desktop.start();
    }

    @Test
    void subdomainSettingsShowTheModesTabsAndSetItsEquation() throws Exception {
        Desktop.newModel(FlNavierStokes.class);
        Desktop.run(new GeomCreateCmd(new JPrim2D(JPrim2D.RECT, true, 1, 1, JPrim2D.CORNER, 0, 0), "Rectangle", "R1"));
        Desktop.click("Physics", "subdomainsettings");
        final EquDlg dlg = Desktop.showing(EquDlg.class);
        // A null name finds the dialog's tabbed pane without naming it.
        JTabbedPane pane = Desktop.find(dlg, JTabbedPane.class, null);
        List<String> titles = new ArrayList<String>();
        for (int k = 0; k < pane.getTabCount(); k++)
            titles.add(pane.getTitleAt(k));
        assertEquals(List.of("Physics", "Stabilization", "Init", "Element"), titles);

        final JTextField rho = Desktop.find(dlg, JTextField.class, "rho_edit");
        // Selecting domain 0, typing and posting the action event happen together on the event
        // thread; postActionEvent makes the field commit its text as Enter would.
        Desktop.onEdt(() -> {
            dlg.getDomainSelectionBox().setSelectedIndex(0);
            rho.setText("1000");
            rho.postActionEvent();
        });
        // doClick(0) presses the button with no hold time.
        Desktop.onEdt(() -> Desktop.find(dlg, JButton.class, "ok").doClick(0));
        assertFalse(dlg.isShowing());
        ApplMode ns = CoreUtil.getFem(Gui.getCurrFem()).getAppl()[0];
        // The value is read through domain 0's group, as the plain string typed into the dialog.
        assertEquals("1000", ns.getEqu(2).get("rho").get(ns.getEqu(2).getInd()[0]).getPlain());
        Fem fem = CoreUtil.getFem(Gui.getCurrFem()).multiphysics();
        // The assembled model exposes the density as rho_ns, with this mode's suffix ns.
        assertEquals("1000", CfdModel.var(fem.getEqu(2), "rho_ns", 0));
    }

    /** The artificial diffusion window of a mode without artstabtype stays usable when no domain is selected. */
    @Test
    void artificialDiffusionWindowOutlivesAnEmptySelection() throws Exception {
        Desktop.newModel(BubblyFlow.class);
        Desktop.run(new GeomCreateCmd(new JPrim2D(JPrim2D.RECT, true, 1, 1, JPrim2D.CORNER, 0, 0), "Rectangle", "R1"));
        Desktop.click("Physics", "subdomainsettings");
        final EquDlg dlg = Desktop.showing(EquDlg.class);
        // The finally block cancels the dialog even when a step throws, so a failure does not
        // leave the window open for the next test.
        try {
            Desktop.onEdt(() -> dlg.getDomainSelectionBox().setSelectedIndex(0));
            Desktop.onEdt(() -> Desktop.find(dlg, JButton.class, "artstab_button").doClick(0));
            // Clearing the selection while the diffusion window is open is the case under test;
            // the test passes if none of these steps throws.
            Desktop.onEdt(() -> dlg.getDomainSelectionBox().clearSelection());
        } finally {
            Desktop.onEdt(() -> Desktop.find(dlg, JButton.class, "cancel").doClick(0));
        }
    }

    /**
     * What the settings dialog must do when it changes an equation: the part's listener switches
     * the interfacial area on for two-film mass transfer and rebuilds the model.
     */
    @Test
    void equationChangeListenerSwitchesTheInterfacialAreaOn() throws Exception {
        Desktop.newModel(BubblyFlow.class);
        Desktop.run(new GeomCreateCmd(new JPrim2D(JPrim2D.RECT, true, 1, 1, JPrim2D.CORNER, 0, 0), "Rectangle", "R1"));
        final ApplMode bf = CoreUtil.getFem(Gui.getCurrFem()).getAppl()[0];
        assertEquals("off", bf.getProp("interfacial").get());
        // masstype of group 0 is set on the mode directly, not through the dialog, before the
        // listener is fired.
        bf.getEqu(2).get("masstype").set(0, new CoeffValue("twofilm"));
        // The listener gets an event for this mode on dimension 2 and runs on the event thread,
        // like a dialog change.
        Desktop.onEdt(() -> new ApplEquChangeHandler().applEquChanged(new ApplEvent(bf, Gui.getModelManager().b()), bf, 2));
        assertEquals("on", bf.getProp("interfacial").get());
        String[] dims = CoreUtil.getFem(Gui.getCurrFem()).getEqu(2).getDim();
        // The rebuilt model's last domain variable is nbub.
        assertEquals("nbub", dims[dims.length - 1], "the model is rebuilt with the interfacial area");
    }
}
