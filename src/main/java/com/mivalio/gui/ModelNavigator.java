package com.mivalio.gui;

import com.mivalio.api.client.GroupNode;
import com.mivalio.api.client.GuiDefaults;
import com.mivalio.api.client.ModNavNode;
import com.mivalio.api.client.MultiphysicsCpl;
import com.mivalio.api.client.MultiphysicsNode;
import com.mivalio.api.client.NewApplNode;
import com.mivalio.api.client.SegCompInfo;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ApplModeArgs;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.EmptyApplModeArgs;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.SDim;
import com.mivalio.controls.FlLocale;
import com.mivalio.gui.actions.FlAction;
import com.mivalio.gui.dialogs.MessageDlg;
import com.mivalio.util.CoreUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlLogger;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/**
 * The model navigator: for a space dimension it lists the application modes of every part (the
 * entries their getModNavNodes give, the modes named in the resource applmodes.txt), and creates
 * a model with the chosen entry, or adds its modes to the current geometry. It also lists the
 * modes of the current geometry; the one selected there is the mode the Physics menu works on.
 */
public class ModelNavigator {
    static final String MODES_RESOURCE = "applmodes.txt";

    /** An entry of the navigator and the application-mode class that gave it. */
    public static class Entry {
        public final ModNavNode node;
        public final Class<? extends ApplMode> modeClass;
        private final String modeName;

        Entry(ModNavNode node, Class<? extends ApplMode> modeClass, String modeName) {
            this.node = node;
            this.modeClass = modeClass;
            this.modeName = modeName;
        }

        /** The entry's label, or the name of its mode. */
        public String toString() {
            String label = node.getLabel();
            return label != null ? label : FlLocale.getString(modeName);
        }
    }

    /** The coupling of modes created for a multiphysics entry, by the first mode, until added. */
    private static final Map<ApplMode, MultiphysicsCpl> couplings = new WeakHashMap<ApplMode, MultiphysicsCpl>();

    /**
     * The groups that entries name as their parent but no mode gives: tag, parent ("" for the
     * top), label key.
     */
    private static final String[][] GROUPS = {
        {"mivalio", "", "Mivalio_Multiphysics"}, {"acousticsgroup", "mivalio", "Acoustics"},
        {"diffusiongroup", "mivalio", "Convection_and_Diffusion"}, {"fluidgroup", "mivalio", "Fluid_Dynamics"},
        {"acomodule", "", "Acoustics_Module"}, {"acdcmodule", "", "AC/DC_Module"},
        {"magnetostat", "acdcmodule", "Statics_Magnetic"}, {"qsmagnetic", "acdcmodule", "Quasi-Statics_Magnetic"},
        {"acdc_virtualworkgroup", "acdcmodule", "Virtual_Work"}, {"chem", "", "Chemical_Engineering_Module"},
        {"esmodule", "", "Earth_Science_Module"}, {"heatmodule", "", "Heat_Transfer_Module"},
        {"memsmodule", "", "MEMS_Module"}, {"mems_microfluidics", "memsmodule", "Microfluidics"},
        {"rfmodule", "", "RF_Module"}};

    private JDialog dialog;
    private JComboBox<String> sdimBox;
    private JTree tree;
    private JLabel descr;
    private final JTextField dimField = new JTextField(16);
    private final DefaultListModel<ApplMode> modelModes = new DefaultListModel<ApplMode>();
    private final JList<ApplMode> modeList = new JList<ApplMode>(modelModes);

    ModelNavigator() {
        modeList.setCellRenderer(new DefaultListCellRenderer() {
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                          boolean selected, boolean focus) {
                ApplMode am = (ApplMode) value;
                return super.getListCellRendererComponent(list, FlLocale.getString(am.getName()) + " (" + am.getAbbrev() + ")",
                                                          index, selected, focus);
            }
        });
    }

    /**
     * The application-mode classes of the resource that are in the build, in its order.
     */
    public static List<Class<? extends ApplMode>> getModeClasses() {
        List<Class<? extends ApplMode>> res = new ArrayList<Class<? extends ApplMode>>();
        InputStream in = ModelNavigator.class.getResourceAsStream(MODES_RESOURCE);
        if (in == null)
            return res;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
            String line;
            while ((line = r.readLine()) != null) {
                line = line.trim();
                if (line.length() == 0 || line.startsWith("#"))
                    continue;
                try {
                    res.add(Class.forName(line).asSubclass(ApplMode.class));
                } catch (ClassNotFoundException | LinkageError | ClassCastException e) {
                    // Not in the build (yet).
                }
            }
        } catch (IOException e) {
            FlLogger.printStackTrace(e);
        }
        return res;
    }

    /**
     * The entries for space dimension type sdimType (an index into SDim.sDimTypesShort), in the
     * order the modes give them; an entry whose tag came before is left out.
     */
    public static List<Entry> getEntries(int sdimType) {
        List<Entry> res = new ArrayList<Entry>();
        Map<String, Entry> seen = new HashMap<String, Entry>();
        for (Class<? extends ApplMode> c : getModeClasses()) {
            ModNavNode[] nodes;
            String name;
            try {
                ApplMode am = newMode(c, sdimType);
                nodes = am.getModNavNodes(SDim.getNSDim(sdimType), SDim.sDimTypesShort[sdimType]);
                name = am.getName();
            } catch (FlException | RuntimeException | LinkageError e) {
                // A mode that fails here is left out; the others are listed.
                FlLogger.println(c.getName() + ": " + e);
                continue;
            }
            for (int k = 0; nodes != null && k < nodes.length; k++) {
                if (!seen.containsKey(nodes[k].getTag())) {
                    Entry e = new Entry(nodes[k], c, name);
                    seen.put(nodes[k].getTag(), e);
                    res.add(e);
                }
            }
        }
        return res;
    }

    /**
     * A mode of class c for space dimension type sdimType, with its default properties: made for
     * a model (from ApplModeArgs) where the class can be, else as a template.
     */
    static ApplMode newMode(Class<? extends ApplMode> c, int sdimType) throws FlException {
        try {
            try {
                return c.getConstructor(ApplModeArgs.class).newInstance(new ApplModeArgs(new SDim(sdimType)));
            } catch (NoSuchMethodException e) {
                EmptyApplModeArgs args = new EmptyApplModeArgs();
                args.sdimtype = sdimType;
                return c.getConstructor(EmptyApplModeArgs.class).newInstance(args);
            }
        } catch (ReflectiveOperationException e) {
            throw new FlException("Cannot_create_application_mode_X#" + c.getName(), e.getCause() != null ? e.getCause() : e);
        }
    }

    /**
     * The modes that entry creates, for space dimension type sdimType: the mode of its class with
     * the entry's properties (and the dependent variables dims, if given and the mode lets them
     * be chosen), or for a multiphysics entry one mode per coupled class, handed to the coupling.
     */
    public static ApplMode[] createModes(Entry entry, int sdimType, String... dims) throws FlException {
        if (entry.node instanceof MultiphysicsNode) {
            MultiphysicsNode mn = (MultiphysicsNode) entry.node;
            MultiphysicsCpl cpl = mn.getCoupling();
            Class<?>[] classes = cpl.getModeClasses();
            ApplProp[][] props = mn.getModeProps();
            ApplMode[] modes = new ApplMode[classes.length];
            for (int k = 0; k < classes.length; k++) {
                modes[k] = newMode(classes[k].asSubclass(ApplMode.class), sdimType);
                setProps(modes[k], props != null && k < props.length ? props[k] : null);
            }
            cpl.setModes(modes);
            couplings.put(modes[0], cpl);
            return modes;
        }
        if (!(entry.node instanceof NewApplNode))
            throw new FlException("Select_an_application_mode.");
        ApplMode am = newMode(entry.modeClass, sdimType);
        setProps(am, ((NewApplNode) entry.node).getApplProps());
        if (am.isVarDims() && dims.length > 0)
            am.setDim(dims);
        return new ApplMode[] {am};
    }

    private static void setProps(ApplMode am, ApplProp[] props) {
        for (int k = 0; props != null && k < props.length; k++) {
            ApplProp own = am.getProp(props[k].getName());
            if (own != null)
                own.set(props[k].get());
        }
        for (int k = 0; props != null && k < props.length; k++) { // once all are set: the settings' defaults see them
            ApplProp own = am.getProp(props[k].getName());
            if (own != null)
                PhysicsSettings.resetElements(am, own);
        }
    }

    /**
     * Creates a model of space dimension type sdimType with the modes of entry, replacing the
     * model there was; the model's solver is the entry's, with the entry's segregated groups.
     */
    public static void newModel(Entry entry, int sdimType, String... dims) throws FlException {
        ApplMode[] modes = createModes(entry, sdimType, dims);
        Mivalio.initFem("geom1", sdimType, false);
        addModes(modes);
        if (entry.node instanceof NewApplNode) {
            GuiDefaults gd = ((NewApplNode) entry.node).getGuiDefaults();
            for (ApplMode am : modes)
                am.updateGuiDefaults(gd, 1); // geom1
            SegCompInfo seg = entry.node instanceof MultiphysicsNode ? ((MultiphysicsNode) entry.node).getSegCompInfo() : null;
            Gui.getModelManager().b().getSolver().setCurrSolver(gd, seg, modes);
        }
    }

    /**
     * Adds the modes to the current geometry; the coupling that created them adds its named
     * groups to each mode's settings. Once the geometry is known, its equations are built anew
     * (before that, the equations are built when the model is solved).
     */
    public static void addModes(ApplMode[] modes) throws FlException {
        Fem fem = CoreUtil.getFem(Gui.getCurrFem());
        for (ApplMode am : modes)
            fem.addAppl(am);
        MultiphysicsCpl cpl = modes.length == 0 ? null : couplings.remove(modes[0]);
        for (int k = 0; cpl != null && k < modes.length; k++)
            for (int edim : modes[k].getEDims())
                if (modes[k].getEqu(edim) != null) {
                    cpl.addNamedIndGroups(k, modes[k].getEqu(edim), modes);
                    toDefaultGroup(modes[k].getEqu(edim));
                }
        if (fem.getGeomInfo() != null)
            CoreUtil.setFem(fem.multiphysics());
        Gui.getModelManager().fireEquationsChanged();
    }

    /**
     * Makes a group named "default" (a coupling's group for the domains it couples) group 0, so
     * that the domains of group 0, now and those the geometry adds, are in it.
     */
    private static void toDefaultGroup(ApplEqu q) {
        Coeff names = q.get("name");
        int g = 0;
        while (names != null && g < q.length() && !"default".equals(names.get(g).getPlain()))
            g++;
        if (names == null || g == 0 || g == q.length())
            return;
        int[] map = new int[q.length()]; // new group j is old group map[j]
        int[] inv = new int[map.length];
        for (int j = 0; j < map.length; j++) {
            map[j] = j == 0 ? g : j <= g ? j - 1 : j;
            inv[map[j]] = j;
        }
        q.reorder(map);
        int[] ind = q.getInd().clone();
        for (int d = 0; d < ind.length; d++)
            ind[d] = ind[d] == 0 ? 0 : inv[ind[d]];
        if (ind.length > 0)
            q.setInd(ind);
    }

    /** The mode selected among the current geometry's, or its first, or null. */
    public ApplMode getSelectedMode() {
        ApplMode am = modeList.getSelectedValue();
        if (am != null)
            return am;
        ApplMode[] appl = CoreUtil.getFem(Gui.getCurrFem()).getAppl();
        return appl == null || appl.length == 0 ? null : appl[0];
    }

    /**
     * Lists the current geometry's modes anew; with entries, also the navigator's entries.
     */
    public void refresh(boolean entries) {
        ApplMode sel = modeList.getSelectedValue();
        modelModes.clear();
        Fem fem = CoreUtil.getFem(Gui.getCurrFem());
        ApplMode[] appl = fem == null ? null : fem.getAppl();
        for (int k = 0; appl != null && k < appl.length; k++)
            modelModes.addElement(appl[k]);
        if (sel != null)
            select(sel);
        if (entries && dialog != null)
            fillTree();
    }

    /** Selects the mode am among the current geometry's modes. */
    public void select(ApplMode am) {
        for (int k = 0; k < modelModes.size(); k++)
            if (modelModes.get(k) == am)
                modeList.setSelectedIndex(k);
    }

    /** Shows the navigator's dialog. */
    public void show() {
        if (dialog == null)
            build();
        refresh(false);
        dialog.setVisible(true);
    }

    private void build() {
        dialog = new JDialog(Gui.getMainGui(), FlLocale.getString("Model_Navigator"));
        dialog.setName("modelnavigator");
        sdimBox = new JComboBox<String>(SDim.sDimTypesShort);
        sdimBox.setSelectedItem("2D");
        sdimBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                fillTree();
            }
        });
        tree = new JTree(new DefaultMutableTreeNode());
        tree.setRootVisible(false);
        descr = new JLabel(" ");
        tree.addTreeSelectionListener(new TreeSelectionListener() {
            public void valueChanged(TreeSelectionEvent e) {
                Entry en = selectedEntry();
                descr.setText(en == null ? " " : "<html>" + en.node.getDescription() + "</html>");
                try {
                    ApplMode am = en != null && en.node instanceof NewApplNode ? createModes(en, sdimBox.getSelectedIndex())[0] : null;
                    dimField.setText(am == null ? "" : String.join(" ", am.getDim()));
                    dimField.setEnabled(am != null && am.isVarDims());
                } catch (FlException ex) {
                    MessageDlg.show(ex);
                }
            }
        });
        JPanel top = new JPanel(new FlowLayout(FlowLayout.LEFT));
        top.add(new JLabel(FlLocale.getString("Space_dimension") + ":"));
        top.add(sdimBox);
        dimField.setName("dim");
        top.add(new JLabel(FlLocale.getString("Dependent_variables") + ":"));
        top.add(dimField);
        JPanel lists = new JPanel(new GridLayout(1, 2, 6, 6));
        lists.add(titled(new JScrollPane(tree), "Application_modes"));
        lists.add(titled(new JScrollPane(modeList), "Modes_of_the_geometry"));
        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttons.add(button("OK", new FlAction.Handler() {
            public void run() throws FlException {
                newModel(requireEntry(), sdimBox.getSelectedIndex(), dims());
                dialog.setVisible(false);
            }
        }));
        buttons.add(button("Add", new FlAction.Handler() {
            public void run() throws FlException {
                addModes(createModes(requireEntry(), Gui.getModelManager().b().getSDim().getSDimTypeNum(), dims()));
            }
        }));
        buttons.add(button("Close", new FlAction.Handler() {
            public void run() {
                dialog.setVisible(false);
            }
        }));
        JPanel south = new JPanel(new BorderLayout());
        south.add(descr, BorderLayout.CENTER);
        south.add(buttons, BorderLayout.SOUTH);
        dialog.getContentPane().add(top, BorderLayout.NORTH);
        dialog.getContentPane().add(lists, BorderLayout.CENTER);
        dialog.getContentPane().add(south, BorderLayout.SOUTH);
        dialog.setSize(700, 500);
        dialog.setLocationRelativeTo(Gui.getMainGui());
        fillTree();
    }

    /**
     * The entries of the chosen space dimension as a tree, each under its parent entry; a group
     * with no mode under it is left out.
     */
    private void fillTree() {
        DefaultMutableTreeNode root = new DefaultMutableTreeNode();
        Map<String, DefaultMutableTreeNode> byTag = new LinkedHashMap<String, DefaultMutableTreeNode>();
        List<Entry> entries = getEntries(sdimBox.getSelectedIndex());
        entries.sort(new Comparator<Entry>() {
            public int compare(Entry a, Entry b) {
                return Integer.compare(a.node.getPosition(), b.node.getPosition());
            }
        });
        for (Entry e : entries)
            byTag.put(e.node.getTag(), new DefaultMutableTreeNode(e));
        for (int k = 0; k < entries.size(); k++) // the groups the entries imply (added at the end)
            for (String[] g : GROUPS)
                if (g[0].equals(entries.get(k).node.getParent()) && !byTag.containsKey(g[0])) {
                    Entry e = new Entry(new GroupNode(g[0], g[1], g[2], null, g[2]), null, g[2]);
                    byTag.put(g[0], new DefaultMutableTreeNode(e));
                    entries.add(e);
                }
        for (Entry e : entries) {
            DefaultMutableTreeNode parent = byTag.get(e.node.getParent());
            (parent != null ? parent : root).add(byTag.get(e.node.getTag()));
        }
        removeEmptyGroups(root);
        tree.setModel(new DefaultTreeModel(root));
    }

    private static void removeEmptyGroups(DefaultMutableTreeNode n) {
        for (int k = n.getChildCount() - 1; k >= 0; k--) {
            DefaultMutableTreeNode c = (DefaultMutableTreeNode) n.getChildAt(k);
            removeEmptyGroups(c);
            if (c.isLeaf() && ((Entry) c.getUserObject()).node instanceof GroupNode)
                n.remove(k);
        }
    }

    private Entry selectedEntry() {
        TreePath p = tree.getSelectionPath();
        Object o = p == null ? null : ((DefaultMutableTreeNode) p.getLastPathComponent()).getUserObject();
        return o instanceof Entry ? (Entry) o : null;
    }

    /** The dependent variables typed, separated by blanks. */
    private String[] dims() {
        String t = dimField.getText().trim();
        return t.isEmpty() ? new String[0] : t.split("\\s+");
    }

    private Entry requireEntry() throws FlException {
        Entry e = selectedEntry();
        if (e == null || e.node instanceof GroupNode)
            throw new FlException("Select_an_application_mode.");
        return e;
    }

    private static JComponent titled(JComponent c, String key) {
        c.setBorder(BorderFactory.createTitledBorder(FlLocale.getString(key)));
        return c;
    }

    private static JButton button(String key, final FlAction.Handler action) {
        JButton b = new JButton(FlLocale.getString(key));
        b.setName(key);
        b.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    action.run();
                } catch (FlException ex) {
                    MessageDlg.show(ex);
                } catch (RuntimeException ex) {
                    MessageDlg.show(new FlException(ex));
                }
            }
        });
        return b;
    }
}
