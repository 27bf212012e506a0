/*
 * Checks the energy transport modes. ConvCondPseudo's coefficients are checked on a model built in
 * code. Through the desktop's subdomain dialog, choosing a diffusing species from a ConvDiffPseudo
 * mode adds that mode's enthalpy tab and a heat source. The dialog test does its Swing work inside
 * Desktop.onEdt and reads the result from the current fem afterwards.
 */
package com.mivalio.chem;

import static com.mivalio.chem.Models.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mivalio.api.client.EquDlg;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.commands.GeomCreateCmd;
import com.mivalio.controls.FlComboBox;
import com.mivalio.geom.JPrim2D;
import com.mivalio.gui.Desktop;
import com.mivalio.gui.Gui;
import com.mivalio.gui.ModelNavigator;
import com.mivalio.util.CoreUtil;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/** Energy transport: the pseudo-dimension mode and the enthalpy the diffusing species carry. */
class ConvCondTest {

    /** The pseudo coordinate moves at udl: it scales the time term, and nothing is convected. */
    @Test
    void pseudoEnergyTransportHasAPseudoTimeAndNoConvection() throws Exception {
        ConvCondPseudo m = mode(ConvCondPseudo.class, "2D");
        Fem fem = fem(square(), m);
        set(m, 2, "udl", 0, "3");
        set(m, 2, "convOn", 0, "1");
        set(m, 2, "u", 0, "2");
        set(m, 1, "type", 0, "T");
        // Assembles the model, so the settings just made appear in fem.getEqu.
        fem.multiphysics();

        FemEqu d = fem.getEqu(2);
        // The time coefficient is udl*rho*C: the pseudo coordinate's speed scales the heat
        // capacity term.
        assertEquals("1*udl_chccp*rho_chccp*C_chccp", at(d, "da", 0, 0, 0));
        assertEquals("3", var(d, "udl_chccp", 0));
        // be is zero even though convOn = 1 and u = 2.
        assertEquals("0,0", row(d, "be", 0, 0));
        assertEquals("1*(k_chccp)", at(d, "c", 0, 0, 0));
        // On the boundary, the T condition's r entry is T0_chccp.
        assertEquals("T0_chccp", at(fem.getEqu(1), "r", 0, 0, 0));
    }

    /**
     * In the heat mode's subdomain settings, choosing a mass-transport mode for species diffusion
     * shows that mode's enthalpy tab; its Hp makes the heat source of the diffusive flux.
     */
    @Test
    void speciesDiffusionTabSetsTheEnthalpyTheFluxCarries() throws Exception {
        Desktop.start();
        Desktop.newModel(ConvCondPseudo.class, "2D");
        // The mass-transport mode is added to the model's modes on the event dispatch thread.
        Desktop.onEdt(() -> ModelNavigator.addModes(new ApplMode[] {mode(ConvDiffPseudo.class, "2D")}));
        Desktop.run(new GeomCreateCmd(new JPrim2D(JPrim2D.RECT, true, 1, 1, JPrim2D.CORNER, 0, 0), "Rectangle", "R1"));
        Desktop.click("Physics", "subdomainsettings");
        final EquDlg dlg = Desktop.showing(EquDlg.class);
        final JTabbedPane pane = Desktop.find(dlg, JTabbedPane.class, null);
        final List<String> off = new ArrayList<String>();
        final List<String> on = new ArrayList<String>();
        Desktop.onEdt(() -> {
            // Selecting the first domain before reading the tab titles makes both lists describe
            // the same domain.
            dlg.getDomainSelectionBox().setSelectedIndex(0);
            for (int k = 0; k < pane.getTabCount(); k++)
                off.add(pane.getTitleAt(k));
            // Choosing chcdp in the species diffusion list inserts a tab for it right after
            // Physics, as the on list shows.
            Desktop.find(dlg, FlComboBox.class, "sdiff_list").setSelectedValue("chcdp");
            for (int k = 0; k < pane.getTabCount(); k++)
                on.add(pane.getTitleAt(k));
            JTextField hp = Desktop.find(dlg, JTextField.class, "Hp_edit_chcdp_0");
            hp.setText("7*T");
            // postActionEvent commits the typed Hp before OK closes the dialog.
            hp.postActionEvent();
            Desktop.find(dlg, JButton.class, "ok").doClick(0);
        });
        assertEquals(List.of("Physics", "Init", "Element"), off);
        assertEquals(List.of("Physics", "sdiff chcdp tab", "Init", "Element"), on);

        Fem fem = CoreUtil.getFem(Gui.getCurrFem()).multiphysics();
        FemEqu d = fem.getEqu(2);
        // The heat source is the species-diffusion term Q_spec_diff_chccp alone, added to a zero
        // source.
        assertEquals("1*0+1*Q_spec_diff_chccp", at(d, "f", 0, 0, 0));
        // Q is the gradient of Hp = 7*T dotted with chcdp's diffusive flux.
        assertEquals("+d(7*T,x)*dflux_c_x_chcdp+d(7*T,y)*dflux_c_y_chcdp", var(d, "Q_spec_diff_chccp", 0));
    }
}
