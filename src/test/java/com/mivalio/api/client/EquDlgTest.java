/*
 * Starts the desktop program once for the class and builds a Diffusion model of two separate unit
 * squares. It then opens the subdomain settings dialog and types a different reaction rate for
 * each domain. Switching the domain selection must show each domain's own value, and OK must store
 * both values in the mode's subdomain equation while leaving the other coefficients as they were.
 */
package com.mivalio.api.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.mivalio.api.server.Equ;
import com.mivalio.chem.Diffusion;
import com.mivalio.commands.GeomCreateCmd;
import com.mivalio.geom.JPrim2D;
import com.mivalio.gui.Desktop;
import com.mivalio.gui.Gui;
import com.mivalio.util.CoreUtil;

import javax.swing.JButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A first-commit settings dialog (chem Diffusion's subdomain settings) opened from the Physics menu. */
class EquDlgTest {

    @BeforeAll
    static void start() throws Exception {
        Desktop.start();
    }

    @Test
    void showsTheSelectedDomainsValueAndOkWritesItIntoTheModesEquation() throws Exception {
        Desktop.newModel(Diffusion.class);
        Desktop.run(new GeomCreateCmd(new JPrim2D(JPrim2D.RECT, true, 1, 1, JPrim2D.CORNER, 0, 0), "Rectangle", "R1"));
        // The second square starts at x = 3, so the squares do not touch and form two subdomains.
        Desktop.run(new GeomCreateCmd(new JPrim2D(JPrim2D.RECT, true, 1, 1, JPrim2D.CORNER, 3, 0), "Rectangle", "R2"));
        Desktop.click("Physics", "subdomainsettings");
        final EquDlg dlg = Desktop.showing(EquDlg.class);
        final JTextField rate = Desktop.find(dlg, JTextField.class, "R_edit1");

        // Selecting, typing and posting the action all run in one event-thread task, so the value
        // is committed to domain 1 before any switch.
        Desktop.onEdt(() -> {
            dlg.getDomainSelectionBox().setSelectedIndex(0);
            rate.setText("5");
            rate.postActionEvent();
        });
        // Changing the selection reloads the field, so its text must now be domain 2's value.
        Desktop.onEdt(() -> dlg.getDomainSelectionBox().setSelectedIndex(1));
        assertEquals("0", rate.getText(), "domain 2 shows its own reaction rate");
        Desktop.onEdt(() -> {
            rate.setText("3*c");
            rate.postActionEvent();
        });
        Desktop.onEdt(() -> dlg.getDomainSelectionBox().setSelectedIndex(0));
        assertEquals("5", rate.getText(), "domain 1 shows the value typed for it");

        // doClick(0) presses OK without holding the button down.
        Desktop.onEdt(() -> Desktop.find(dlg, JButton.class, "ok").doClick(0));
        assertFalse(dlg.isShowing());
        // getEqu(2) is the subdomain-level equation, the one the dialog edits.
        Equ equ = CoreUtil.getFem(Gui.getCurrFem()).getAppl()[0].getEqu(2);
        assertArrayEquals(new String[] {"5", "3*c"}, values(equ, "R"));
        assertArrayEquals(new String[] {"1", "1"}, values(equ, "D"), "a coefficient left alone keeps its value");
    }

    /** The coefficient's value of each domain. */
    private static String[] values(Equ equ, String coeff) {
        int[] ind = equ.getInd();
        String[] v = new String[ind.length];
        // Each domain is mapped through ind to its coefficient group, so the result is in domain
        // order, not group order.
        for (int d = 0; d < ind.length; d++)
            v[d] = equ.get(coeff).get(ind[d]).getPlain();
        return v;
    }
}
