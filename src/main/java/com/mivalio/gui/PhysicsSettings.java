package com.mivalio.gui;

import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.GuiDefaults;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.Variables;
import com.mivalio.controls.FlLocale;
import com.mivalio.server.FlParser;
import com.mivalio.server.FlParserException;
import com.mivalio.util.CoreUtil;
import com.mivalio.util.FlException;

import java.awt.GridLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * The Physics menu's jobs on the application mode selected in the model navigator: the
 * settings of its domains of one level, and its application-mode properties; and the scalar
 * variables of the modes of the current geometry.
 */
class PhysicsSettings {

    private PhysicsSettings() {
    }

    /** The selected mode of the current geometry. */
    static ApplMode mode() throws FlException {
        ApplMode am = Gui.getModelManager().getModelNavigator().getSelectedMode();
        if (am == null)
            throw new FlException("No_application_mode_in_the_model.");
        return am;
    }

    /**
     * Opens the settings dialog (an EquDlg with the mode's getEquTabs) of the selected mode for
     * the domains of the geometry mode called level (subdomain, boundary, edge, point), which is
     * entered first. A mode without settings on that level says so.
     */
    static void open(String level) throws FlException {
        ApplMode am = mode();
        ModeManager modes = Gui.getModeManager();
        GeomMode gm = geomMode(modes, level);
        if (am.getEqu(gm.getEDim()) == null || !contains(am.getEquDlgDims(), gm.getEDim()))
            throw new FlException("Application_mode_X_has_no_Y_settings#" + FlLocale.getString(am.getName()) + "#" + level);
        if (!modes.enter(gm.getName()))
            return;
        EquDlg dlg = new EquDlg(Gui.getMainGui(), am, gm.getEDim());
        dlg.setLocationRelativeTo(Gui.getMainGui());
        dlg.setVisible(true);
    }

    private static boolean contains(int[] a, int v) {
        for (int k = 0; a != null && k < a.length; k++)
            if (a[k] == v)
                return true;
        return false;
    }

    /**
     * The geometry mode of the domains of a level: subdomains have the space dimension,
     * boundaries one less (in 1D the points), edges are curves, points have none.
     */
    private static GeomMode geomMode(ModeManager modes, String level) {
        int nsdims = modes.getModel().getSDim().getNSDims();
        int edim = level.equals("subdomain") ? nsdims : level.equals("boundary") ? nsdims - 1
            : level.equals("edge") ? 1 : 0;
        for (String name : modes.getModeNames())
            if (modes.getMode(name) instanceof GeomMode && ((GeomMode) modes.getMode(name)).getEDim() == edim)
                return (GeomMode) modes.getMode(name);
        throw new IllegalArgumentException(level);
    }

    /**
     * Lets the user set the selected mode's properties; each changed property converts the
     * model, and the model's equations are built anew.
     */
    static void editProperties() throws FlException {
        ApplMode am = mode();
        am.verifyProp(CoreUtil.getFem(Gui.getCurrFem()));
        ApplProp[] props = am.getApplProps();
        List<ApplProp> shown = new ArrayList<ApplProp>();
        List<JComboBox<String>> boxes = new ArrayList<JComboBox<String>>();
        JPanel panel = new JPanel(new GridLayout(0, 2, 6, 4));
        for (ApplProp p : props) {
            if (!p.isVisible() || p.getValues() == null)
                continue;
            String[] values = p.getValues();
            String[] descr = p.getValueDescr();
            String[] labels = new String[values.length];
            for (int k = 0; k < values.length; k++)
                labels[k] = FlLocale.getString(descr != null && k < descr.length ? descr[k] : values[k]);
            JComboBox<String> box = new JComboBox<String>(labels);
            for (int k = 0; k < values.length; k++)
                if (values[k].equals(p.get()))
                    box.setSelectedIndex(k);
            box.setName(p.getName());
            panel.add(new JLabel(FlLocale.getString(p.getDescr()) + ":"));
            panel.add(box);
            shown.add(p);
            boxes.add(box);
        }
        int res = JOptionPane.showConfirmDialog(Gui.getMainGui(), panel, FlLocale.getString("Application_Mode_Properties"),
                                                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (res != JOptionPane.OK_OPTION)
            return;
        String[] values = new String[shown.size()];
        for (int k = 0; k < values.length; k++)
            values[k] = shown.get(k).getValues()[boxes.get(k).getSelectedIndex()];
        setProperties(am, shown.toArray(new ApplProp[0]), values);
    }

    /**
     * Sets the properties to the values; each property that changes converts the model (with
     * the values all properties had before), and the model's equations are built anew.
     */
    static void setProperties(ApplMode am, ApplProp[] props, String[] values) throws FlException {
        Fem fem = CoreUtil.getFem(Gui.getCurrFem());
        HashMap<String, String> before = new HashMap<String, String>();
        for (ApplProp p : am.getApplProps())
            before.put(p.getName(), p.get());
        boolean changed = false;
        for (int k = 0; k < props.length; k++) {
            String old = props[k].get();
            if (old.equals(values[k]))
                continue;
            props[k].set(values[k]);
            props[k].propConvert(fem, am, old, before);
            resetElements(am, props[k]);
            GuiDefaults gd = props[k].getSolverSettings(am);
            if (gd != null) {
                am.updateGuiDefaults(gd, java.util.Arrays.asList(CoreUtil.getXFem().getFem()).indexOf(fem) + 1);
                Gui.getModelManager().b().getSolver().setCurrSolver(gd);
            }
            changed = true;
        }
        if (changed) {
            if (fem.getGeomInfo() != null)
                CoreUtil.setFem(fem.multiphysics());
            Gui.getModelManager().fireEquationsChanged();
        }
    }

    /**
     * Lets the user set the scalar variables of the current geometry's modes (ApplMode.getVar, by
     * the names the equations give them, e.g. nu_rfw), shown with their values and descriptions;
     * the model's equations are built anew with the values set. An empty value, or one that is no
     * expression, is refused and nothing changes.
     */
    static void editScalarVariables() throws FlException {
        Fem fem = CoreUtil.getFem(Gui.getCurrFem());
        ApplMode[] modes = fem.getAppl();
        List<ApplMode> owner = new ArrayList<ApplMode>();
        List<String> names = new ArrayList<String>();
        DefaultTableModel rows = new DefaultTableModel(new String[] {FlLocale.getString("Name"),
            FlLocale.getString("Expression"), FlLocale.getString("Description")}, 0) {
            public boolean isCellEditable(int row, int col) {
                return col == 1;
            }
        };
        for (ApplMode am : modes) {
            Variables var = am.getVar();
            for (String n : var.getNames()) {
                if (var.getVectorValue(n).length != 1)
                    continue;
                owner.add(am);
                names.add(n);
                rows.addRow(new Object[] {am.getAssign(n), var.getScalarValue(n), FlLocale.getString(var.getDescr(n))});
            }
        }
        JTable table = new JTable(rows);
        table.setName("scalarvariables");
        int res = JOptionPane.showConfirmDialog(Gui.getMainGui(), new JScrollPane(table), FlLocale.getString("Scalar_Variables"),
                                                JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
        if (table.getCellEditor() != null)
            table.getCellEditor().stopCellEditing();
        if (res != JOptionPane.OK_OPTION)
            return;
        String[] values = new String[names.size()];
        for (int k = 0; k < values.length; k++) {
            values[k] = String.valueOf(rows.getValueAt(k, 1)).trim();
            try {
                new FlParser(values[k], null).parseAll();
            } catch (FlParserException e) {
                if (!e.getMessage().startsWith("Undefined_")) { // names and functions are the solver's
                    FlException x = new FlException("Invalid_value_of_X#" + rows.getValueAt(k, 0));
                    x.addMessage(e.getMessage());
                    throw x;
                }
            }
        }
        for (int k = 0; k < values.length; k++)
            owner.get(k).getVar().set(names.get(k), values[k]);
        if (fem.getGeomInfo() != null)
            CoreUtil.setFem(fem.multiphysics());
        Gui.getModelManager().fireEquationsChanged();
    }

    /**
     * After prop was set: when its value invalidates the mode's elements, the mode's default
     * element becomes the one its element choice gives now, and its element settings follow.
     */
    static void resetElements(ApplMode am, ApplProp prop) {
        if (!prop.needElementReset())
            return;
        ApplProp elem = am.getProp("elemdefault");
        if (elem != null)
            elem.set(am.elemInfo().getDefault());
        CoreUtil.resetElements(am);
    }
}
