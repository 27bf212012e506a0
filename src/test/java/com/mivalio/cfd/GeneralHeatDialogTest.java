/*
 * Opens the General Heat Transfer dialogs of the turbulent non-isothermal entry in the running
 * desktop program. The test builds a model with a 4-by-1 rectangle and enters subdomain mode. It
 * makes a domain dialog and a boundary dialog for the heat mode directly, not through a menu. It
 * checks the domain dialog's tabs and the boundary dialog's temperature field. UI work goes
 * through Desktop.onEdt, and both dialogs are disposed at the end.
 */
package com.mivalio.cfd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalio.api.client.EquDlg;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.SDim;
import com.mivalio.commands.GeomCreateCmd;
import com.mivalio.controls.FlComboBox;
import com.mivalio.geom.JPrim2D;
import com.mivalio.gui.Desktop;
import com.mivalio.gui.Gui;
import com.mivalio.heat.GeneralHeat;
import com.mivalio.util.CoreUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The General Heat Transfer settings of the turbulent non-isothermal flow entry. */
class GeneralHeatDialogTest {

    @BeforeAll
    static void start() throws Exception {
        Desktop.start();
    }

    @Test
    void theGeneralHeatDialogsHaveTheirTabsAndConditions() throws Exception {
        // The entry tag names a stationary model; the space dimension comes from the shared SDim
        // table at index 1.
        Desktop.newModel("heatturbthermal_ke_stat", SDim.sDimTypesShort[1]);
        Desktop.run(new GeomCreateCmd(new JPrim2D(JPrim2D.RECT, true, 4, 1, JPrim2D.CORNER, 0, 0), "Rectangle", "R1"));
        Desktop.onEdt(() -> Gui.getModeManager().enter("subdomain"));
        // The heat mode is found by type, not by position; get() throws if the entry has no
        // GeneralHeat mode.
        ApplMode heat = Arrays.stream(CoreUtil.getCurrFem().getAppl()).filter(m -> m instanceof GeneralHeat).findFirst().get();
        // An array lets the event-thread lambda hand the new dialogs back to the test thread.
        final EquDlg[] dlg = new EquDlg[2];
        Desktop.onEdt(() -> {
            dlg[0] = new EquDlg(Gui.getMainGui(), heat, 2);
            dlg[1] = new EquDlg(Gui.getMainGui(), heat, 1);
        });
        // The domain dialog is never made visible; its tab titles can be read all the same.
        JTabbedPane pane = Desktop.find(dlg[0], JTabbedPane.class, null);
        List<String> titles = new ArrayList<String>();
        for (int k = 0; k < pane.getTabCount(); k++)
            titles.add(pane.getTitleAt(k));
        assertEquals(List.of("Physics", "Init", "Element"), titles);
        Desktop.onEdt(() -> {
            // The boundary dialog is shown so that isShowing can be true for the T0 field once
            // type T is picked.
            dlg[1].setVisible(true);
            dlg[1].getDomainSelectionBox().setSelectedIndex(0);
            FlComboBox type = Desktop.find(dlg[1], FlComboBox.class, "type_list");
            type.setSelectedIndex(Arrays.asList(type.getValues()).indexOf("T"));
        });
        assertTrue(Desktop.find(dlg[1], JTextField.class, "T0_edit").isShowing(), "the temperature T0");
        Desktop.onEdt(() -> {
            dlg[0].dispose();
            dlg[1].dispose();
        });
    }
}
