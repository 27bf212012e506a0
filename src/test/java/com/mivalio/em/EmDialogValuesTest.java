/*
 * Drives the desktop program's Physics dialogs through Swing. Each test starts a new model of an
 * electromagnetics mode, draws a unit rectangle with GeomCreateCmd and opens subdomain or point
 * settings by menu click. It then edits fields or tables inside Desktop.onEdt tasks and checks
 * what the dialog wrote into the mode's ApplEqu. Desktop.start runs once for the class, so every
 * test shares one desktop.
 */
package com.mivalio.em;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mivalio.api.client.EquDlg;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Fem;
import com.mivalio.commands.GeomCreateCmd;
import com.mivalio.geom.JPrim2D;
import com.mivalio.gui.Desktop;
import com.mivalio.util.CoreUtil;

import java.awt.Component;
import java.awt.GridBagLayout;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Electromagnetics settings as the desktop program's Physics dialogs write them. */
class EmDialogValuesTest {

    @BeforeAll
    static void start() throws Exception {
        Desktop.start();
    }

    @Test
    void anIsotropicConductivityFillsTheTensorsDiagonal() throws Exception {
        Desktop.newModel(InPlaneCurrents.class);
        Desktop.run(new GeomCreateCmd(new JPrim2D(JPrim2D.RECT, true, 1, 1, JPrim2D.CORNER, 0, 0), "Rectangle", "R1"));
        Desktop.click("Physics", "subdomainsettings");
        final EquDlg dlg = Desktop.showing(EquDlg.class);
        // Index 0 selects the rectangle's subdomain, and postActionEvent commits the typed value
        // as Enter would before OK applies the dialog.
        Desktop.onEdt(() -> {
            dlg.getDomainSelectionBox().setSelectedIndex(0);
            JTextField sigma = Desktop.find(dlg, JTextField.class, "sigma_edit");
            sigma.setText("2");
            sigma.postActionEvent();
            Desktop.find(dlg, JButton.class, "ok").doClick(0);
        });
        ApplEqu equ = dlg.getApplMode().getEqu(2);
        // The value is read for the group of the first subdomain. The isotropic 2 must fill both
        // diagonal entries, read at positions 0 and 3.
        CoeffValue sigma = equ.get("sigma").get(equ.getInd()[0]);
        assertEquals("2", sigma.getPlain(0, 0), "sigma xx");
        assertEquals("2", sigma.getPlain(3, 0), "sigma yy");
    }

    @Test
    void theForcesTabTakesTheSourcePointOfAForce() throws Exception {
        Desktop.newModel(EmElectrostatics.class);
        Desktop.run(new GeomCreateCmd(new JPrim2D(JPrim2D.RECT, true, 1, 1, JPrim2D.CORNER, 0, 0), "Rectangle", "R1"));
        Desktop.click("Physics", "subdomainsettings");
        final EquDlg dlg = Desktop.showing(EquDlg.class);
        Desktop.onEdt(() -> {
            dlg.getDomainSelectionBox().setSelectedIndex(0);
            JTabbedPane tabs = Desktop.find(dlg, JTabbedPane.class, null);
            tabs.setSelectedIndex(tabs.indexOfTab("Forces"));
        });
        Desktop.onEdt(() -> {
            JTable t = Desktop.find(dlg, JTable.class, "maxwvartable");
            // The first row gets the name F1 and the point "0.5 0.25". After OK, nTsrcpnt holds
            // the two coordinates as separate entries 0 and 1.
            edit(t, 0, "F1");
            edit(t, 1, "0.5 0.25");
        });
        Desktop.onEdt(() -> Desktop.find(dlg, JButton.class, "ok").doClick(0));
        ApplEqu equ = dlg.getApplMode().getEqu(2);
        CoeffValue point = equ.get("nTsrcpnt").get(equ.getInd()[0]);
        assertEquals("0.5", point.getPlain(0, 0));
        assertEquals("0.25", point.getPlain(0, 1));
    }

    /** Types text into the cell of the table's first row as a user does. */
    private static void edit(JTable t, int column, String text) {
        // editCellAt opens the cell's editor and stopCellEditing commits the editor text into the
        // table model; the text reaches the model only through that commit.
        t.editCellAt(0, column);
        ((JTextField) t.getEditorComponent()).setText(text);
        t.getCellEditor().stopCellEditing();
    }

    @Test
    void thePointSettingsRowsStartBelowTheHeaders() throws Exception {
        Desktop.newModel(ElectrostaticsGeneralized.class);
        Desktop.run(new GeomCreateCmd(new JPrim2D(JPrim2D.RECT, true, 1, 1, JPrim2D.CORNER, 0, 0), "Rectangle", "R1"));
        Desktop.click("Physics", "pointsettings");
        final EquDlg dlg = Desktop.showing(EquDlg.class);
        JTextField v0 = Desktop.find(dlg, JTextField.class, "V0_edit");
        GridBagLayout grid = (GridBagLayout) v0.getParent().getLayout();
        // header stays -1 when no label contains "Quantity", which fails the first assertion. The
        // V0 field must sit in the row just below the header.
        int header = -1;
        for (Component c : v0.getParent().getComponents())
            if (c instanceof JLabel && ((JLabel) c).getText().contains("Quantity"))
                header = grid.getConstraints(c).gridy;
        assertEquals(0, header);
        assertEquals(1, grid.getConstraints(v0).gridy);
        // The dialog was never closed with OK, so it is disposed here on the event thread.
        Desktop.onEdt(() -> dlg.dispose());
    }

    @Test
    void anIsotropicPermittivityIsAVariableOfTheModel() throws Exception {
        // the isotropic equation writes epsilonr_emqv
        Desktop.newModel(ElectrostaticsGeneralized.class);
        Desktop.run(new GeomCreateCmd(new JPrim2D(JPrim2D.RECT, true, 1, 1, JPrim2D.CORNER, 0, 0), "Rectangle", "R1"));
        // The isotropic equation puts epsilonr_emqv into c, and epsilonr_emqv is itself a model
        // variable equal to the xx component.
        Fem fem = CoreUtil.getCurrFem().multiphysics();
        assertEquals("1*(0+epsilon0_emqv*epsilonr_emqv/T_emqv)", fem.getEqu(2).get("c").get(0).getPlain(0, 0));
        assertEquals("epsilonrxx_emqv", fem.getEqu(2).getVar().get("epsilonr_emqv").get(0).getPlain());
    }
}
