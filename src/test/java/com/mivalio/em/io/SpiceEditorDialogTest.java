package com.mivalio.em.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.SDim;
import com.mivalio.api.server.XFem;
import com.mivalio.commands.GeomCreateCmd;
import com.mivalio.controls.FlButton;
import com.mivalio.controls.FlTextArea;
import com.mivalio.geom.JPrim2D;
import com.mivalio.gui.Desktop;
import com.mivalio.gui.Gui;
import com.mivalio.gui.Mivalio;
import com.mivalio.gui.ModelNavigator;
import com.mivalio.util.CoreUtil;

import java.awt.Window;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The SPICE circuit editor opened in the desktop program: its toolbar writes a link to the
 * model's floating potentials and a voltage source, and OK imports the netlist into the model.
 */
class SpiceEditorDialogTest {

    @BeforeAll
    static void start() throws Exception {
        Desktop.start();
    }

    @Test
    void theEditorLinksASubcircuitToTheFloatingPotentialsOfTheModelAndImportsIt() throws Exception {
        final int t = Arrays.asList(SDim.sDimTypesShort).indexOf("2D");
        Desktop.onEdt(() -> Mivalio.initFem("geom1", t, false));
        Desktop.run(new GeomCreateCmd(new JPrim2D(JPrim2D.RECT, true, 1, 1, JPrim2D.CORNER, 0, 0), "Rectangle", "R1"));
        // The boundaries shown: the geometry is analyzed, then the navigator's entry is added.
        Desktop.onEdt(() -> Gui.getModeManager().enter("boundary"));
        Desktop.onEdt(() -> {
            for (ModelNavigator.Entry e : ModelNavigator.getEntries(t))
                if (e.node.getTag().equals("electrostatics"))
                    ModelNavigator.addModes(ModelNavigator.createModes(e, t));
        });
        // Two boundaries are floating potentials 1 and 2, the terminals of the circuit.
        ApplMode es = CoreUtil.getFem(Gui.getCurrFem()).getAppl()[0];
        ApplEqu bnd = es.getEqu(1);
        bnd.setInd(new int[] {0, 1, 2, 2});
        bnd.get("type").set(0, new CoeffValue("fp"));
        bnd.get("index").set(0, new CoeffValue("1"));
        bnd.get("type").set(1, new CoeffValue("fp"));
        bnd.get("index").set(1, new CoeffValue("2"));

        Desktop.onEdt(() -> SpiceImportDlg.open());
        SpiceImportDlg editor = Desktop.showing(SpiceImportDlg.class);
        final FlTextArea text = Desktop.find(editor, FlTextArea.class, "spicecommands");
        Desktop.onEdt(() -> text.setText("* coupled circuit"));
        // The toolbar's link to the current model: a subcircuit whose pins are the terminals.
        addDevice(editor, "addlink", "DEV", "1 2", null);
        addDevice(editor, "addvsource", "V1", "10 0", "1");
        addDevice(editor, "addsubckt", "X1", "10 0", "DEV");
        String netlist = text.getText();
        assertTrue(netlist.contains(".SUBCKT DEV 1 2 "), netlist);
        assertTrue(netlist.contains("\n.ENDS\n"), netlist);
        assertTrue(netlist.endsWith("\nV1 10 0 1\n\nX1 10 0 DEV\n"), netlist);

        Desktop.onEdt(() -> Desktop.find(editor, JButton.class, "ok").doClick(0));
        XFem xfem = CoreUtil.getXFem();
        assertFalse(editor.isShowing());
        assertEquals(netlist, Gui.getGlobalRegistry().getString("spice.netlist"));
        assertEquals("1.0", xfem.getConst().getScalarValue("sim_V1_ARG"));
        assertEquals("1e3[Hz]", xfem.getConst().getScalarValue("freq_cir"));
        // Pin 1 drives floating potential 1 with its current and charge; pin 2 is grounded.
        ApplEqu linked = CoreUtil.getFem(Gui.getCurrFem()).getAppl()[0].getEqu(1);
        assertEquals("sim_X1_term1_i", linked.get("I0").get(linked.getInd()[0]).getPlain(0, 0));
        assertEquals("sim_X1_term1__q", linked.get("Q0").get(linked.getInd()[0]).getPlain(0, 0));
        assertEquals("nan", linked.get("I0").get(linked.getInd()[1]).getPlain(0, 0));
        String equations = xfem.getODEEquations().values().toString();
        assertTrue(equations.contains("sim_X1_term1_v-(Vpnt1_g1_emes)"), equations);
        assertTrue(equations.contains("d(sim_X1_term1__q,t)-(sim_X1_term1_i)"), equations);
        assertTrue(equations.contains("sim_V1_v-(sim_V1_ARG)"), equations);
        // The model's equations were built anew with the circuit's current.
        assertTrue(CoreUtil.getFem(Gui.getCurrFem()).getEqu(1) != null);
    }

    /** Adds a device with the editor's toolbar button: its dialog is filled in and confirmed. */
    private static void addDevice(Window editor, String button, String name, String nodes, String value) throws Exception {
        final FlButton b = Desktop.find(editor, FlButton.class, button);
        // The device dialog is modal: it is opened later on the event thread and worked meanwhile.
        SwingUtilities.invokeLater(() -> b.doClick(0));
        AddDeviceDlg dlg = null;
        for (int i = 0; i < 200 && dlg == null; i++) {
            Thread.sleep(25);
            for (Window w : Window.getWindows())
                if (w instanceof AddDeviceDlg && w.isShowing())
                    dlg = (AddDeviceDlg) w;
        }
        final AddDeviceDlg d = dlg;
        Desktop.onEdt(() -> {
            d.getTextField("linkname_edit").setText(name);
            d.getTextField("linknodes_edit").setText(nodes);
            if (value != null)
                d.getTextField("value_edit").setText(value);
            Desktop.find(d, JButton.class, "ok").doClick(0);
        });
        for (int i = 0; i < 200 && d.isShowing(); i++)
            Thread.sleep(25);
    }
}
