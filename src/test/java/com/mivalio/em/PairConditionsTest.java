package com.mivalio.em;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalio.api.client.EquDlg;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.commands.GeomCreateCmd;
import com.mivalio.controls.FlComboBox;
import com.mivalio.geom.JPrim3D;
import com.mivalio.gui.Desktop;

import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

/**
 * Pair types of the potential modes on an identity pair: two unit squares side by side drawn as
 * an assembly (Draw > Use Assembly), V = 1 at x = 0, ground at x = 2. An electric potential on
 * the pair holds on both its sides, as on the union's inner boundary; a contact resistance passes
 * the current sigma/d times the jump in V. The boundary settings dialog sets a pair's condition.
 */
class PairConditionsTest {

    /** The squares of the mode (navigator tag), V = 1 at x = 0 and ground at x = 2; the mode. */
    private static ApplMode model(String tag, boolean assembly) throws Exception {
        Desktop.start();
        Desktop.newModel(tag, "2D");
        ApplMode m = Desktop.squares(2, assembly);
        // the fourth boundary is the side at x = 1
        ApplEqu bnd = m.getEqu(1);
        int n = bnd.length() - 2;
        bnd.get("type").set(n, new CoeffValue("V"));
        bnd.get("V0").set(n, new CoeffValue("1"));
        bnd.get("type").set(n + 1, new CoeffValue("V0"));
        return m;
    }

    @Test
    void aPotentialOnThePairHoldsOnBothSides() throws Exception {
        ApplMode m = model("electrostatics", false);
        ApplEqu bnd = m.getEqu(1);
        int[] ind = bnd.getInd().clone();
        ind[3] = bnd.length();
        bnd.setInd(ind);
        bnd.get("type").set(ind[3], new CoeffValue("V"));
        bnd.get("V0").set(ind[3], new CoeffValue("0.2"));
        Desktop.click("Solve", "solve");
        double[] union = {Desktop.at("V", 0.5, 0.5), Desktop.at("V", 0.99, 0.3), Desktop.at("V", 1.5, 0.5)};
        assertEquals(0.2, Desktop.at("V", 1, 0.5), 1e-9);

        ApplEqu pair = model("electrostatics", true).getPairEqu(1);
        pair.get("type").set(0, new CoeffValue("V"));
        pair.get("V0").set(0, new CoeffValue("0.2"));
        Desktop.click("Solve", "solve");
        assertEquals(union[0], Desktop.at("V", 0.5, 0.5), 1e-9);
        assertEquals(union[1], Desktop.at("V", 0.99, 0.3), 1e-9);
        assertEquals(union[2], Desktop.at("V", 1.5, 0.5), 1e-9);
    }

    @Test
    void aContactResistancePassesTheCurrentOfItsJump() throws Exception {
        ApplEqu pair = model("condmediaDC", true).getPairEqu(1);
        pair.get("type").set(0, new CoeffValue("cr"));
        pair.get("sigmabnd").set(0, new CoeffValue("0.5"));
        pair.get("d").set(0, new CoeffValue("1"));
        Desktop.click("Solve", "solve");
        // sigma = 1: the current 1 - V(1-) = 0.5 (V(1-) - V(1+)) = V(1+), so V(1+) = 0.25
        assertEquals(0.75, Desktop.at("V", 0.999, 0.5), 1e-3);
        assertEquals(0.25, Desktop.at("V", 1.001, 0.5), 1e-3);
    }

    /**
     * The boundary dialog of two unit blocks [0,1] and [1,2] drawn as an assembly in a new 3D
     * model of the entry: faces 1 to 12 (each block's x = 0 first, x = 1 last), then pair p1.
     */
    private static EquDlg blocks(String tag) throws Exception {
        Desktop.start();
        Desktop.newModel(tag, "3D");
        Desktop.answer("Draw", "assembly", "Assembly", "on");
        for (int k = 0; k < 2; k++)
            Desktop.run(new GeomCreateCmd(new JPrim3D(JPrim3D.BLOCK, true, new String[] {"1", "1", "1", "corner"},
                new String[] {"" + k, "0", "0"}, new String[] {"0", "0", "1"}, "0"), "Block", "BLK" + (k + 1)));
        Desktop.click("Physics", "boundarysettings");
        EquDlg dlg = Desktop.showing(EquDlg.class);
        assertEquals(13, dlg.getDomainSelectionBox().getModel().getSize());
        return dlg;
    }

    /** Selects entry k of the dialog and chooses the condition type with the fields' values (tag, value, ...). */
    private static void set(EquDlg dlg, int k, String type, String... fields) {
        dlg.getDomainSelectionBox().setSelectedIndex(k);
        FlComboBox list = Desktop.find(dlg, FlComboBox.class, "type_list_boundary");
        list.setSelectedIndex(Arrays.asList(list.getValues()).indexOf(type));
        for (int i = 0; i + 1 < fields.length; i += 2) {
            JTextField f = Desktop.find(dlg, JTextField.class, fields[i]);
            f.setText(fields[i + 1]);
            f.postActionEvent();
        }
    }

    @Test
    void theBoundaryDialogSetsThePairsCondition() throws Exception {
        EquDlg dlg = blocks("condmediaDC");
        Desktop.onEdt(() -> {
            set(dlg, 0, "V", "V0_edit", "1");
            set(dlg, 11, "V0");
            set(dlg, 12, "cr", "sigmabnd_edit", "1", "dbnd_edit", "1");
            Desktop.find(dlg, JButton.class, "ok").doClick(0);
        });
        Desktop.click("Solve", "solve");
        // sigma = 1: the current 1 - V(1-) = V(1-) - V(1+) = V(1+)
        assertEquals(2.0 / 3, Desktop.at("V", 0.999, 0.5, 0.5), 1e-3);
        assertEquals(1.0 / 3, Desktop.at("V", 1.001, 0.5, 0.5), 1e-3);

        EquDlg mag = blocks("magnetostatics_nocurr_total");
        Desktop.onEdt(() -> {
            FlComboBox list = Desktop.find(mag, FlComboBox.class, "type_list_boundary");
            mag.getDomainSelectionBox().setSelectedIndex(5);
            assertFalse(Arrays.asList(list.getValues()).contains("sector"), "a face of the pair is no pair");
            mag.getDomainSelectionBox().setSelectedIndex(12);
            assertTrue(Arrays.asList(list.getValues()).contains("sector"), "the pair offers sector symmetry");
            mag.dispose();
        });
    }
}
