package com.mivalio.aco;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mivalio.api.client.EquDlg;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.Fem;
import com.mivalio.commands.GeomCreateCmd;
import com.mivalio.geom.JPrim2D;
import com.mivalio.gui.Desktop;
import com.mivalio.gui.Gui;
import com.mivalio.util.CoreUtil;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Acoustics models of several subdomains, set from the desktop program's Physics menu. */
class AcousticsGroupsTest {

    @BeforeAll
    static void start() throws Exception {
        Desktop.start();
    }

    private static void rectangle(double x, String tag) throws Exception {
        Desktop.run(new GeomCreateCmd(new JPrim2D(JPrim2D.RECT, true, 0.5, 0.1, JPrim2D.CORNER, x, 0), "Rectangle", tag));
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
            dlg.getDomainSelectionBox().setSelectedIndex(1);
            JTextField c = Desktop.find(dlg, JTextField.class, "c_edit");
            c.setText("1000");
            c.postActionEvent();
            Desktop.find(dlg, JButton.class, "ok").doClick(0);
        });
        Fem fem = CoreUtil.getCurrFem().multiphysics();
        int g = fem.getEqu(2).getInd()[1];
        assertEquals(1, g, "subdomain 2 in a group of its own");
        assertEquals("1000", fem.getEqu(2).getVar().get("cs_acpr").get(g).getPlain());
        assertEquals("1/(omega_acpr)^2", fem.getEqu(2).getVar().get("delta_acpr").get(g).getPlain());
    }

    @Test
    void theBoundaryBetweenTwoDrawnPartsTakesTheInteriorDefault() throws Exception {
        Desktop.newModel("pressureAco_harmonic", "2D");
        rectangle(0, "R1");
        rectangle(0.5, "R2");
        Desktop.onEdt(() -> Gui.getModeManager().enter("boundary"));
        ApplEqu bnd = CoreUtil.getCurrFem().getAppl()[0].getEqu(1);
        assertEquals("cont", bnd.get("type").get(bnd.getInd()[3]).getPlain(), "boundary 4, between the parts");
        assertEquals("SH", bnd.get("type").get(bnd.getInd()[6]).getPlain(), "boundary 7, outside");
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
        ApplEqu equ = dlg.getApplMode().getEqu(2);
        int g = equ.getInd()[1];
        assertEquals("Fluid domain", equ.get("name").get(g).getPlain());
        assertEquals(0, equ.get("usage").get(g).getInt(), "the structure is off in the fluid");
        assertEquals("", equ.get("name").get(equ.getInd()[0]).getPlain(), "subdomain 1 stays");
        Fem fem = CoreUtil.getCurrFem().multiphysics();
        assertEquals("0", AcousticsModesTest.value(fem, 2, "shape", fem.getEqu(2).getInd()[1]), "no displacement in the fluid");
        ApplEqu bnd = CoreUtil.getCurrFem().getAppl()[1].getEqu(1);
        assertEquals("cont", bnd.get("type").get(bnd.getInd()[3]).getPlain(), "the pressure's interior boundary, not the coupling's group");
    }
}
