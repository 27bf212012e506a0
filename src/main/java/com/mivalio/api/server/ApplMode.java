package com.mivalio.api.server;

import com.mivalio.api.FlPDE_ElemInfo;
import com.mivalio.api.WeakConstrProp;
import com.mivalio.api.client.EquDescription;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquDlgTab;
import com.mivalio.api.client.FlProperties;
import com.mivalio.api.client.GuiDefaults;
import com.mivalio.api.client.ModNavNode;
import com.mivalio.api.client.NewApplNode;
import com.mivalio.api.client.UnitSystem;
import com.mivalio.em.FarFieldElemBuilder;
import com.mivalio.parser.ModelFileNode;
import com.mivalio.util.FlException;
import com.mivalio.util.FlLicense;
import com.mivalio.util.FlStringList;
import com.mivalio.util.FlVersion;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.TreeMap;

/**
 * An application mode: a physics interface of a model on one geometry. It has its space
 * dimension (frame) and top entity dimension, its dependent variables (getDim), its properties
 * (ApplProp, e.g. the analysis type), and its settings (ApplEqu) per entity dimension, made from
 * its coefficient spec. Names the mode defines are assigned model-wide names with its suffix
 * (getAssign("rho") is "rho_abbrev").
 * <p>
 * Subclasses override the hooks: getName, defaultAbbrev, defaultDim, defaultApplProp, appSpec,
 * applEqu, elemInfo, defaultVar, varData, elemCompute, globalCompute, the dialog and navigator
 * hooks, and the update hooks for models of earlier versions. The settings are made on first use,
 * after the subclass is constructed. {@link #appl2Fem} turns the mode into equations.
 */
public abstract class ApplMode implements Cloneable, Serializable {
    private static final long serialVersionUID = 1L;
    private SDim sdim;
    private final int sdimMax;
    private String abbrev;
    private String[] dims;
    private LinkedHashMap<String, ApplProp> props;
    private boolean propsReady;
    private transient boolean propsBuilding;
    private AppSpec spec;
    private TreeMap<Integer, ApplEqu> equs;
    private TreeMap<Integer, ApplEqu> pairEqus = new TreeMap<Integer, ApplEqu>();
    private Variables var;
    private HashMap<String, String> assign = new HashMap<String, String>();
    /** Names getAssign leaves as they are (e.g. far-field variables named by the user). */
    protected HashMap noassign = new HashMap();
    private boolean border;
    private ScalarElemCpl elemCpl;
    private transient VarData varData;
    /** The element the element settings' defaults were made for. */
    private String elemMade;
    private transient Fem fem;

    /** A mode on the first frame of args; sdimMax is its top entity dimension. */
    public ApplMode(ApplModeArgs args, int sdimMax) {
        this.sdim = args.frames.get(0);
        this.sdimMax = sdimMax;
    }

    /**
     * A template of the mode for a space-dimension type (to list its navigator entries and
     * properties), with the default coordinate names.
     */
    public ApplMode(EmptyApplModeArgs args, int sdimMax) {
        this.sdim = new SDim(args.sdimtype);
        this.sdimMax = sdimMax;
    }

    /* ---------------------------------------------------------------- hooks */

    /** The name of the mode (a label key). */
    public String getName() {
        String n = getClass().getName();
        return n.substring(n.lastIndexOf('.') + 1);
    }

    public String defaultAbbrev() {
        return getName().toLowerCase();
    }

    /** The default dependent variables for n components. */
    public String[] defaultDim(int n) {
        String[] d = new String[n];
        for (int i = 0; i < n; i++)
            d[i] = n == 1 ? "u" : "u" + (i + 1);
        return d;
    }

    /** The number of components of a new mode. */
    public int defaultCoeffDims() {
        return 1;
    }

    /** Adds the dependent variables that the mode keeps besides the user's ones. */
    public String[] addDimVars(String[] dims) {
        return dims;
    }

    /** The degrees of freedom beyond the dependent variables. */
    public String[] addDofs(String[] dofs) {
        return dofs;
    }

    public ApplProp[] defaultApplProp() {
        return new ApplProp[0];
    }

    /** The coefficient spec; each call makes a new one. */
    public AppSpec appSpec() {
        return new AppSpec(getSDimMax(), getDim().length);
    }

    /** The settings of each entity dimension the mode has equations on. */
    public ApplEqu[] applEqu(AppSpec spec) {
        int[] e = getEDims();
        ApplEqu[] r = new ApplEqu[e.length];
        for (int i = 0; i < e.length; i++)
            r[i] = new ApplEqu(this, spec, e[i]);
        return r;
    }

    /** The entity dimensions the mode has settings on. */
    public int[] getEDims() {
        int[] e = new int[getSDimMax() + 1];
        for (int i = 0; i < e.length; i++)
            e[i] = i;
        return e;
    }

    /** The entity dimensions whose settings the Physics menu opens a dialog for. */
    public int[] getEquDlgDims() {
        return getEDims();
    }

    /** The form the mode writes its equations in: coefficient, general or weak. */
    public String getForm() {
        return "coefficient";
    }

    /** The form of the model's equations when the mode is part of it. */
    public String getOutForm() {
        return getForm();
    }

    public ElemInfo elemInfo() {
        return new FlPDE_ElemInfo();
    }

    /** The element property; subclasses map element names of older versions. */
    protected ElemDefaultProp getElemDefaultProp(ElemInfo info, String def) {
        return new ElemDefaultProp(info.getAllShortDescr(), info.getAllDescriptions(), def);
    }

    /** The weak-constraint property of the mode, null if it has none. */
    protected WeakConstrProp getWeakConstrProp() {
        return null;
    }

    /** The constraint-type property (ideal or non-ideal constraints). */
    public ApplProp getConstrTypeProp() {
        return new ApplProp("constrtype", "Constraint_type", new String[] {"ideal", "non-ideal"},
            new String[] {"Ideal_constraints", "Non-ideal_constraints"}, "ideal");
    }

    /** Adds the weak-constraint property to the properties when the mode has one. */
    protected void weakConstraints() {
        if (props.get("weakconstr") == null) {
            WeakConstrProp p = getWeakConstrProp();
            if (p != null)
                props.put(p.getName(), p);
        }
    }

    /** The constants the mode defines (e.g. a frequency). */
    public Variables defaultVar() {
        return new Variables();
    }

    /** The variables the mode defines in a model. */
    public VarData varData(Fem fem, int[] edims, boolean flag) throws FlException {
        return new VarData(fem, this, flag);
    }

    /** Extra elements (couplings, constants, kernels) of the mode in a model. */
    public Elem[] elemCompute(Fem fem, int[] edims) throws FlException {
        return new Elem[0];
    }

    /**
     * Changes the equations of the whole model after every mode wrote its own; offsets[edim] is
     * the position of the mode's first dependent variable in the equations of entity dimension
     * edim.
     */
    public void globalCompute(Fem fem, int[] offsets) throws FlException {
    }

    /**
     * Resets settings that are not valid in the model (e.g. boundary types after the geometry
     * changed); nothing by default.
     */
    public void fixInvalidTypes(Fem fem) {
    }

    /**
     * The temperature that temperature-dependent materials of group index of the settings equ
     * use: the group's value of the coefficient T, or the mode's variable T.
     */
    public String getTemperatureName(int index, Equ equ) {
        Coeff t = equ.get("T");
        return t == null ? getAssign("T") : t.get(index).getPlain();
    }

    /** The modes of the model this mode is converted in (none while it belongs to no model). */
    public ApplMode[] getAppl() {
        return fem == null ? new ApplMode[0] : fem.getAppl();
    }

    public ModNavNode[] getModNavNodes(int sdim, String sdimType) {
        return new ModNavNode[0];
    }

    public EquDlgTab[] getEquTabs(int edim, EquDlg dlg) {
        return new EquDlgTab[0];
    }

    public EquDescription getEquDescription(int edim, EquDlg dlg) {
        return null;
    }

    /** The far-field calculation of the mode, null if it has none. */
    public FarFieldElemBuilder farField() {
        return null;
    }

    /** The modules (licence features) the mode belongs to; none for base modes. */
    public String[] getModules() {
        return new String[0];
    }

    public boolean isModule() {
        return getModules().length > 0;
    }

    public ApplProp getAnalysisProp() {
        return getProp("analysis");
    }

    /** Eigenvalue information: {kind, description, value expression, inverse expression}. */
    public String[] getLambdaInfo() {
        return EigTypeProp.EIGVALUE_LAMBDAINFO;
    }

    /** Information for reaction-engineering import, null if the mode takes none. */
    public RelImportInfo getRelImportInfo() {
        return null;
    }

    /** The index of the quantity preferred for plots among names; 0 by default. */
    public int getPreferredDimension(String[] names, HashSet vars) {
        return 0;
    }

    /** Fills the solver settings of a navigator entry for the given solver. */
    public void setSolverDefaults(GuiDefaults gd, String solver, int sdim) {
        gd.setSolver(solver);
        gd.getSolverDefaults().init("linsolver", sdim < 3 ? "umfpack" : "spooles");
    }

    /**
     * Completes the GUI defaults (solver settings) of the navigator entry the mode was made from,
     * once the mode is in a model (geomIndex: the 1-based geometry); nothing by default.
     */
    public void updateGuiDefaults(GuiDefaults gd, int geomIndex) {
    }

    /** Puts the plot types into the GUI defaults of navigator entries. */
    public void addPostDefaults(ModNavNode[] nodes, String[] plotTypes) {
        for (int i = 0; i < nodes.length; i++)
            if (nodes[i] instanceof NewApplNode)
                ((NewApplNode) nodes[i]).getGuiDefaults().setPlotTypes(plotTypes);
    }

    /** Whether a property value is unavailable given the other values (name to value). */
    public boolean disableProp(String name, String value, HashMap props) {
        for (ApplProp p : getPropMap().values()) {
            Object v = props.get(p.getName());
            if (v != null && (p.disables(v.toString(), name, null) || p.disables(v.toString(), name, value)))
                return true;
        }
        return false;
    }

    /** Converts the settings after properties changed; props maps names to old values. */
    public boolean[] propConvert(Fem fem, HashMap props) {
        boolean[] changed = new boolean[getPropMap().size()];
        int i = 0;
        for (ApplProp p : getPropMap().values()) {
            Object old = props.get(p.getName());
            if (old != null && !p.equals(old.toString())) {
                p.propConvert(fem, this, old.toString(), props);
                changed[i] = true;
            }
            i++;
        }
        return changed;
    }

    /* ---------------------------------------------------------------- identity */

    public SDim getSDim() {
        return sdim;
    }

    /** The top entity dimension of the mode. */
    public int getSDimMax() {
        return sdimMax;
    }

    /** The number of space dimensions of the frame. */
    public int getNSDims() {
        return sdim.getNSDims();
    }

    /** The abbreviation: fixed once the mode is in a model; until then it follows the properties. */
    public String getAbbrev() {
        if (abbrev == null && fem == null)
            return defaultAbbrev();
        if (abbrev == null)
            abbrev = defaultAbbrev();
        return abbrev;
    }

    /**
     * Makes the abbreviation and the dependent variables differ from those of the other modes:
     * a clashing abbreviation or set of names gets the smallest number from 2 on appended.
     */
    void makeUnique(ApplMode[] others) {
        java.util.HashSet<String> ab = new java.util.HashSet<String>();
        java.util.HashSet<String> dn = new java.util.HashSet<String>();
        for (ApplMode o : others) {
            if (o == this)
                continue;
            ab.add(o.getAbbrev());
            dn.addAll(java.util.Arrays.asList(o.getDim()));
        }
        String a = getAbbrev();
        abbrev = a;
        for (int k = 2; ab.contains(abbrev); k++)
            abbrev = a + k;
        String[] d = getDim();
        String[] n = d;
        for (int k = 2; clashes(n, dn); k++) {
            n = new String[d.length];
            for (int i = 0; i < d.length; i++)
                n[i] = d[i] + k;
        }
        dims = n;
    }

    private static boolean clashes(String[] names, java.util.Set<String> taken) {
        for (String n : names)
            if (taken.contains(n))
                return true;
        return false;
    }

    /** The name and the abbreviation, for lists of modes. */
    public String getFullName() {
        return getName() + " (" + getAbbrev() + ")";
    }

    /** The dependent variables. */
    public String[] getDim() {
        if (dims == null) {
            String[] d = addDimVars(defaultDim(defaultCoeffDims()));
            // While the properties are being made, those the names depend on may be missing.
            if (propsBuilding)
                return d;
            dims = d;
        }
        return dims.clone();
    }

    /** The number of components the settings of an entity dimension are given for. */
    public int getCoeffDims(int edim) {
        return getDim().length;
    }

    /** The suffix that assigned names get: "_" and the abbreviation. */
    public String getAssignSuffix() {
        return "_" + getAbbrev();
    }

    /**
     * The model-wide name of a name the mode defines. The dependent variables and their time and
     * space derivatives (u, ut, utt, ux) are model-wide names already and stay as they are.
     */
    public String getAssign(String name) {
        String a = assign.get(name);
        if (a != null)
            return a;
        if (noassign.containsKey(name) || isDimOrDerivative(name))
            return name;
        return name + getAssignSuffix();
    }

    private boolean isDimOrDerivative(String name) {
        String[] x = getSDim().sDimCompute();
        for (String d : getDim()) {
            if (!name.startsWith(d))
                continue;
            String r = name.substring(d.length());
            if (r.isEmpty() || r.equals("t") || r.equals("tt")
                || java.util.Arrays.asList(x).contains(r))
                return true;
        }
        return false;
    }

    /** Assigns a name to another model-wide name. */
    public void setAssign(String name, String value) {
        assign.put(name, value);
    }

    public void unSetAssign(String name) {
        assign.remove(name);
    }

    /** Whether the mode is a template, not (yet) part of a model: its checks report nothing. */
    public boolean isTApplModes() {
        return fem == null;
    }

    /** The size of the mesh elements, as an expression. */
    public String getSizeName(Fem fem) {
        return "h";
    }

    /** Whether the boundary settings also apply between active and inactive domains. */
    public boolean getBorder() {
        return border;
    }

    public static boolean hasLicenseFor(String module) {
        return FlLicense.hasLicenseFor(module);
    }

    /* ---------------------------------------------------------------- properties */

    private LinkedHashMap<String, ApplProp> getPropMap() {
        if (props == null) {
            props = new LinkedHashMap<String, ApplProp>();
            propsBuilding = true;
            try {
                ApplProp[] d = defaultApplProp();
                for (int i = 0; i < d.length; i++)
                    props.put(d[i].getName(), d[i]);
            } finally {
                propsBuilding = false;
            }
        }
        if (!propsReady) {
            propsReady = true;
            if (props.get("elemdefault") == null) {
                ElemInfo info = elemInfo();
                props.put("elemdefault", getElemDefaultProp(info, info.getDefault()));
            }
            if (props.get("frame") == null)
                props.put("frame", new ApplProp("frame", "Frame", new String[] {"ref"},
                    new String[] {"Reference_frame"}, "ref"));
            if (props.get("constrtype") == null)
                props.put("constrtype", getConstrTypeProp());
            weakConstraints();
            if (props.get("weakconstr") == null)
                props.put("weakconstr", new ApplProp("weakconstr", "Weak_constraints",
                    new String[] {"off"}, new String[] {"Off"}, "off"));
        }
        return props;
    }

    /**
     * Fits the properties to the model before they are shown (choices that name other modes of
     * fem); the base mode's properties need nothing.
     */
    public void verifyProp(Fem fem) {
    }

    /** The property of that name, null if the mode has none. */
    public ApplProp getProp(String name) {
        return getPropMap().get(name);
    }

    public ApplProp[] getApplProps() {
        return getPropMap().values().toArray(new ApplProp[0]);
    }

    public void appendProp(ApplProp p) {
        getPropMap().put(p.getName(), p);
    }

    /** Replaces the property of the same name. */
    public void replaceProp(ApplProp p) {
        getPropMap().put(p.getName(), p);
    }

    public void removeProp(String name) {
        getPropMap().remove(name);
    }

    /** The default element (the value of the element property). */
    public String getElemDefault() {
        ApplProp p = getProp("elemdefault");
        return p == null ? elemInfo().getDefault() : p.get();
    }

    /* ---------------------------------------------------------------- settings */

    private AppSpec getSpec() {
        if (spec == null) {
            spec = appSpec();
            ApplProp wc = getProp("weakconstr");
            if (wc instanceof WeakConstrProp)
                ((WeakConstrProp) wc).appSpec(spec, this);
        }
        return spec;
    }

    private TreeMap<Integer, ApplEqu> getEqus() {
        if (equs == null) {
            equs = new TreeMap<Integer, ApplEqu>();
            ApplEqu[] e = applEqu(getSpec());
            for (int i = 0; i < e.length; i++)
                if (e[i] != null)
                    equs.put(Integer.valueOf(e[i].getEDim()), e[i]);
            for (ApplEqu q : equs.values()) {
                initGroups(q);
                q.setInd(new int[] {0});
            }
        }
        return equs;
    }

    /** Element defaults of the top dimension, then the mode's defaults. */
    private void initGroups(ApplEqu q) {
        if (q.getEDim() == getSDimMax())
            elemDefaults(q);
        q.defaults(getSDim());
    }

    private static final String[] ELEM_COEFFS = {"shape", "gporder", "cporder"};

    /** The element settings' defaults of the top dimension, from the element property. */
    private void elemDefaults(ApplEqu q) {
        ElemInfo info = elemInfo();
        String[] d = q.dimCompute();
        elemMade = getElemDefault();
        setDefault(q, "shape", new CoeffValue(new String[][] {info.getShape(elemMade, d)}));
        setDefault(q, "gporder", intCol(info.getGPOrder(elemMade, d.length)));
        setDefault(q, "cporder", intCol(info.getCPOrder(elemMade, d.length)));
    }

    /**
     * After the element property changed: the element settings' defaults follow it, and so do the
     * groups that held the old defaults.
     */
    private void followElemDefault() {
        ApplEqu q = getEqu(getSDimMax());
        if (q == null || elemMade == null || elemMade.equals(getElemDefault()))
            return;
        CoeffValue[] old = new CoeffValue[ELEM_COEFFS.length];
        for (int k = 0; k < old.length; k++)
            old[k] = q.get(ELEM_COEFFS[k]) == null ? null : q.get(ELEM_COEFFS[k]).getDefault();
        elemDefaults(q);
        for (int k = 0; k < old.length; k++)
            for (int g = 0; old[k] != null && g < q.get(ELEM_COEFFS[k]).length(); g++)
                if (q.get(ELEM_COEFFS[k]).get(g).equals(old[k]))
                    q.get(ELEM_COEFFS[k]).set(g, q.get(ELEM_COEFFS[k]).getDefault());
    }

    private static void setDefault(ApplEqu q, String name, CoeffValue v) {
        if (q.get(name) != null)
            q.get(name).setDefault(v);
    }

    private static CoeffValue intCol(int[] v) {
        String[] s = new String[v.length];
        for (int i = 0; i < v.length; i++)
            s[i] = String.valueOf(v[i]);
        return new CoeffValue(s);
    }

    /** The settings of an entity dimension, null where the mode has none. */
    public ApplEqu getEqu(int edim) {
        return getEqus().get(Integer.valueOf(edim));
    }

    /** The entity dimensions with settings for identity pairs. */
    public int[] getPairEDims() {
        return getSDimMax() > 0 && getEqu(getSDimMax() - 1) != null ? new int[] {getSDimMax() - 1} : new int[0];
    }

    /** The settings for the identity pairs of an entity dimension, one group per pair group. */
    public ApplEqu getPairEqu(int edim) {
        ApplEqu p = pairEqus.get(Integer.valueOf(edim));
        if (p == null || fem != null && !java.util.Arrays.equals(p.getPairs(), fem.getPairs(edim))) { // the pairs' settings go with them
            ApplEqu[] e = applEqu(getSpec());
            for (int i = 0; i < e.length; i++)
                if (e[i] != null && e[i].getEDim() == edim)
                    p = e[i];
            if (p == null)
                return null;
            Pair[] pairs = fem == null ? new Pair[0] : fem.getPairs(edim);
            p.setPairs(pairs);
            pairEqus.put(Integer.valueOf(edim), p);
            p.defaults(getSDim());
            for (String n : p.getNames())
                p.get(n).setDefault((CoeffValue) p.get(n).getDefault(50).clone());
            // The pairs start in group 0 with the pair defaults; no pairs, no group.
            p.setInd(new int[pairs.length]);
        }
        return p;
    }

    public CoeffSpec getCoeffSpec(int edim, String name) {
        return getSpec().getSpec(edim, name);
    }

    /** The description of a coefficient, "" for one the spec does not have. */
    public String getCoeffDescr(int edim, String name) {
        CoeffSpec s = getCoeffSpec(edim, name);
        return s == null ? "" : s.getDescr();
    }

    /** {values, labels} of an enumerated coefficient on exterior domains. */
    public String[][] getValidValues(int edim, String name) {
        return getSpec().getValidValues(this, edim, name, 0);
    }

    /** {values, labels} of an enumerated boundary coefficient on exterior boundaries. */
    public String[][] getValidBoundaryTypes(String name) {
        return getSpec().getValidValues(this, getSDimMax() - 1, name, 0);
    }

    /** {values, labels} of an enumerated boundary coefficient on interior boundaries. */
    public String[][] getValidBorderTypes(String name) {
        return getSpec().getValidValues(this, getSDimMax() - 1, name, 3);
    }

    /** The constants of the mode, defaultVar to start with. */
    public Variables getVar() {
        if (var == null)
            var = defaultVar();
        return var;
    }

    /** The variables of the mode from the last equation step. */
    public VarData getVarData() {
        return varData;
    }

    public ScalarElemCpl getScalarElemCpl() {
        return elemCpl;
    }

    public void setElemCpl(ScalarElemCpl cpl) {
        elemCpl = cpl;
    }

    public DomainClassifier getDomainClassifier() {
        return new DomainClassifier();
    }

    public DomainClassifier domainClassifier() {
        return getDomainClassifier();
    }

    /**
     * For each domain of entity dimension edim, whether the mode is active there: the active
     * domains of equ, and at lower dimensions the entities next to them.
     */
    public boolean[] getUsage(Fem fem, ApplEqu equ, int edim) {
        boolean[] u = equ.getUsage();
        if (edim == equ.getEDim())
            return u;
        return DomainClassifier.domainUsage(fem, new boolean[][] {u}, new boolean[] {getBorder()},
            edim, equ.getEDim())[0];
    }

    /** Whether both sides of a pair touch entities where use is true. */
    public boolean pairConnectedByUsage(Pair pair, boolean[] use) {
        return touches(pair.getSrcDomains(), use) && touches(pair.getDstDomains(), use);
    }

    private static boolean touches(int[] doms, boolean[] use) {
        for (int i = 0; i < doms.length; i++)
            if (doms[i] >= 0 && doms[i] < use.length && use[doms[i]])
                return true;
        return false;
    }

    /** Whether pair contributions on contact pairs are wrapped in an if on the mapping. */
    public boolean mergeContactWithIf() {
        return false;
    }

    /**
     * Prepares merging the equations of pairs into those of entity dimension edim (n entities):
     * {int[][] rows (row 0 flags used pairs; row p+1 marks the source entities of pair p with 1
     * and its destination entities with 2), boolean[] whether the constraints of each pair are
     * kept}.
     */
    public Object[] prepareMergeCompute(Fem fem, Pair[] pairs, int edim, int n, boolean[] pairUsage) {
        int[][] rows = new int[pairs.length + 1][];
        rows[0] = new int[pairs.length];
        boolean[] constr = new boolean[pairs.length];
        for (int p = 0; p < pairs.length; p++) {
            boolean used = pairUsage == null || p >= pairUsage.length || pairUsage[p];
            rows[0][p] = used ? 1 : 0;
            constr[p] = used;
            rows[p + 1] = new int[n];
            if (!used)
                continue;
            int[] s = pairs[p].getSrcDomains();
            int[] d = pairs[p].getDstDomains();
            for (int i = 0; i < s.length; i++)
                if (s[i] >= 0 && s[i] < n)
                    rows[p + 1][s[i]] = 1;
            for (int i = 0; i < d.length; i++)
                if (d[i] >= 0 && d[i] < n)
                    rows[p + 1][d[i]] = 2;
        }
        return new Object[] {rows, constr};
    }

    /* ---------------------------------------------------------------- elements */

    /** The mesh cases of the shape functions: the distinct shapes of each case. */
    public ShapeMeshCase getShapeMeshCase() {
        return new ShapeMeshCase(getEqu(getSDimMax()));
    }

    /** Sets the shape functions of a mesh case in every domain group. */
    public void setShape(int meshCase, String[] shapes) {
        ApplEqu q = getEqu(getSDimMax());
        for (int g = 0; g < q.length(); g++) {
            CoeffValue v = q.get("shape").get(g);
            for (int j = 0; j < shapes.length; j++)
                v.set(meshCase, j, shapes[j]);
        }
    }

    /** The shape functions of the first domain group in a mesh case. */
    public String[] getShape(int meshCase) {
        CoeffValue v = getEqu(getSDimMax()).get("shape").get(0);
        return v.getPlain(Math.min(meshCase, v.length() - 1));
    }

    /** The highest order of the mode's shape functions. */
    public int maxSOrder(Fem fem) {
        ApplEqu q = getEqu(getSDimMax());
        int max = 1;
        Coeff shape = q == null ? null : q.get("shape");
        if (shape == null)
            return max;
        for (int g = 0; g < q.length(); g++) {
            String[][] v = shape.get(g).rows();
            for (int i = 0; i < v.length; i++)
                for (int j = 0; j < v[i].length; j++) {
                    try {
                        max = Math.max(max, ShapeFcn.getShapeObj(getSDim().sDimCompute(), v[i][j]).getSOrder());
                    } catch (FlException e) {
                        // not a shape function expression: does not raise the order
                    }
                }
        }
        return max;
    }

    /** Gives every group one row of shape functions per mesh case, for editing them per case. */
    public void unpackElem() {
        ApplEqu q = getEqu(getSDimMax());
        int n = getShapeMeshCase().getNCases();
        for (int g = 0; g < q.length(); g++) {
            CoeffValue v = q.get("shape").get(g);
            for (int c = v.length(); c < n && v.length() > 0; c++)
                for (int j = 0; j < v.length(0); j++)
                    v.set(c, j, v.getPlain(0, j));
        }
    }

    /** Drops the rows of later mesh cases that equal the first one again. */
    public void packElem() {
        ApplEqu q = getEqu(getSDimMax());
        for (int g = 0; g < q.length(); g++) {
            CoeffValue v = q.get("shape").get(g);
            boolean same = true;
            for (int c = 1; c < v.length(); c++)
                same &= java.util.Arrays.equals(v.getPlain(c), v.getPlain(0));
            if (same && v.length() > 1)
                q.get("shape").set(g, new CoeffValue(new String[][] {v.getPlain(0)}));
        }
    }

    /* ---------------------------------------------------------------- reading older models */

    /** Whether the model being read was made by version 2.3. */
    public boolean madeFrom23Model(ModelImporter importer) {
        FlVersion v = importer.getMivalioVersion();
        return v != null && v.isMivalio23();
    }

    /** Whether the number of dependent variables of the model being read differs from the mode's. */
    public boolean numberOfDimsHaveChanged(XFemImporter importer) {
        return dims != null && dims.length != addDimVars(defaultDim(defaultCoeffDims())).length
            && !isVarDims();
    }

    /** Properties of earlier versions that a model being read may still set; none by default. */
    public ApplProp[] oldApplProp() {
        return new ApplProp[0];
    }

    /** The class that replaces this one for the model being read, null to keep it. */
    protected String updateClass(ModelImporter importer) {
        return null;
    }

    /**
     * Reads properties that decide others before the properties are read (node: the mode's
     * record, submode: its submode or null). Nothing by default.
     */
    protected void fetchPropertiesAtImport(ModelImporter importer, String tag, ModelFileNode node, String submode)
        throws FlException {
    }

    /** Fits the properties once read; names lists those the model set. Nothing by default. */
    protected void updateProperties(XFemImporter importer, FlStringList names) {
    }

    /** Checks the properties once read (context: the mode's field path). Nothing by default. */
    protected void checkProperties(XFemImporter importer, String context) {
    }

    /** The dependent variables of a model made with a submode, in the current layout. */
    public String[] convertImportedDim(String[] dim, String submode) {
        return dim;
    }

    /** Converts the mode's scalar variables once read. Nothing by default. */
    protected void updateScalarVariables(XFemImporter importer) {
    }

    /** Turns an old model's element coupling (getScalarElemCpl) into settings. Nothing by default. */
    protected void updateElemCpl() {
    }

    /** The last step of reading the mode, its settings converted. Nothing by default. */
    protected void finalUpdate(ModelImporter importer, Fem fem) {
    }

    /** A step once every mode of the geometry is read (context: the mode's field path). */
    public void updateAfterAllApplsAreImported(Fem fem, XFemImporter importer, String context) throws FlException {
    }

    /**
     * A step once the mesh of a model read from an earlier version is extended (meshTag: the
     * geometry's mesh). True where the mode's elements changed, so that the mesh is extended
     * again. Nothing by default.
     */
    public boolean updateAfterMeshextend(XFemImporter importer, String meshTag, Fem fem) {
        return false;
    }

    /** Converts the solver settings of a model read from an earlier version. Nothing by default. */
    public void updateSolverSettingsAtImport(ModelImporter importer, FlProperties props) {
    }

    /**
     * Converts in place the eigenvalues (real and imaginary parts) of a solution read from an
     * earlier version; true where it did. Nothing by default.
     */
    protected boolean updateEigenvalue(ModelImporter importer, UnitSystem system, double[] re, double[] im) {
        return false;
    }

    /**
     * The spec of a mode being read, made anew now that the file's properties and dependent
     * variables are set, with the old coefficients the model may hold.
     */
    AppSpec importSpec() {
        spec = null;
        equs = null;
        getSpec().oldSpec(this);
        return getSpec();
    }

    /** Sets what a model being read holds: the dependent variables and the abbreviation (or null). */
    void setImported(String[] dim, String abbrev) {
        if (dim != null)
            dims = dim.clone();
        if (abbrev != null)
            this.abbrev = abbrev;
    }

    /** Sets the dependent variables (the user's, where isVarDims). */
    public void setDim(String[] dim) {
        dims = dim.clone();
    }

    /** Whether the user may choose the number of dependent variables. */
    public boolean isVarDims() {
        return false;
    }

    /** The dependent variables of a model being read, brought to the current version. */
    public String[] updateDim(Fem fem, String[] dim, String context, ModelImporter importer) {
        return dim;
    }

    /**
     * Checks the dependent variables of a model being read against the expected ones (pDims:
     * alternative lists); returns them, or fixCheckedDims's repair with an error in errMsg[0].
     */
    public String[] checkDims(String[] dim, String[][] pDims, ModelImporter importer, String[] errMsg,
                              String context) throws FlException {
        for (int i = 0; i < pDims.length; i++)
            if (pDims[i].length == dim.length)
                return dim;
        if (errMsg != null && errMsg.length > 0)
            errMsg[0] = "Wrong_number_of_dependent_variables#" + context;
        return dim;
    }

    /**
     * Repairs dependent variables of a model being read: "fillup" appends default names up to n
     * (n < 0: the default count), "truncate" cuts to n. Reports errMsg to the importer.
     */
    public String[] fixCheckedDims(String[] dim, String[] errMsg, ModelImporter importer, String how, int n)
        throws FlException {
        String[] def = defaultDim(n < 0 ? Math.max(defaultCoeffDims(), dim.length) : n);
        FlStringList l = new FlStringList(dim);
        if (how.equals("fillup")) {
            for (int i = dim.length; i < def.length; i++)
                l.add(def[i]);
        } else {
            while (l.size() > def.length)
                l.remove(l.size() - 1);
        }
        if (errMsg != null)
            for (int i = 0; i < errMsg.length; i++)
                if (errMsg[i] != null)
                    importer.error(errMsg[i]);
        return l.toArray();
    }

    /**
     * The groups of dependent variables that a segregated solver solves for one after the other:
     * the mode's own groups (getApplSegComp), which a mode may adjust to the model.
     */
    public String[][] getSegComp(Fem fem) {
        return getApplSegComp(fem);
    }

    /** The mode's own segregated groups: one group of all its dependent variables by default. */
    public String[][] getApplSegComp(Fem fem) {
        return new String[][] {getDim()};
    }

    /* ---------------------------------------------------------------- the equation step */

    /** Attaches the mode to a model: groups sized to its geometry. */
    void attach(Fem fem) {
        this.fem = fem;
        for (ApplEqu q : getEqus().values())
            fitGroups(fem, q);
        followElemDefault();
        // The pair settings stay while the model's pairs do.
        pairEqus.values().removeIf(p -> !java.util.Arrays.equals(p.getPairs(), fem.getPairs(p.getEDim())));
    }

    /**
     * Gives the settings one group index per entity of the model. New settings put every entity
     * in group 0, and interior boundaries of a full-dimensional mode in a group of their own with
     * the interior defaults; existing groups of entities that remain are kept.
     */
    private void fitGroups(Fem fem, ApplEqu q) {
        int n = fem.getNDom(q.getEDim());
        int[] old = q.getInd();
        if (old.length == n)
            return;
        int[] ind = new int[n];
        boolean fresh = old.length <= 1 && q.length() <= 1;
        for (int d = 0; d < n; d++)
            ind[d] = !fresh && d < old.length ? old[d] : 0;
        q.setInd(ind);
        if (fresh)
            interiorDefaults(fem, q, null);
    }

    /**
     * Puts the interior boundaries (and those of identity pairs) in group 0 of the boundary
     * settings q of a full-dimensional mode that are new (isNew null: all) in a group of their own
     * with the interior (pair) defaults. A boundary mode of an axisymmetric model puts its new
     * boundaries on the symmetry axis, which are no boundaries of the revolved body, in a group of
     * their own that is not active.
     */
    void interiorDefaults(Fem fem, ApplEqu q, boolean[] isNew) {
        boolean axis = getSDimMax() == getNSDims() - 1 && getSDim().isAxisymmetric();
        if (q.getEDim() != getNSDims() - 1 || getSDimMax() != getNSDims() && !axis)
            return;
        int[] types = DomainClassifier.boundaries(fem);
        boolean[] on = axis ? onAxis(fem) : null;
        int[] ind = q.getInd().clone();
        int[] g = {-1, -1};
        for (int d = 0; d < ind.length && d < types.length; d++) {
            int k = types[d] == 50 ? 1 : 0;
            if ((axis ? on[d] : types[d] == 3 || types[d] == 50) && ind[d] == 0 && (isNew == null || d < isNew.length && isNew[d])) {
                if (g[k] < 0)
                    g[k] = q.addGroup(axis ? 0 : types[d]);
                if (axis)
                    q.get("usage").set(g[k], new CoeffValue("0"));
                ind[d] = g[k];
            }
        }
        q.setInd(ind);
    }

    /** For each boundary of a 2D model, whether it lies on the axis r = 0 (its midpoint does). */
    private static boolean[] onAxis(Fem fem) {
        int n = fem.getNDom(1);
        boolean[] on = new boolean[n];
        if (fem.getGeomInfo() == null)
            return on;
        int[] edges = new int[n];
        double[] mid = new double[n];
        for (int e = 0; e < n; e++) {
            edges[e] = e;
            mid[e] = 0.5; // the edges' parameters run from 0 to 1
        }
        try {
            double[][][] x = fem.getGeomInfo().edgeDeriv(edges, mid, 0);
            for (int e = 0; e < n; e++)
                on[e] = Math.abs(x[0][e][0]) < 1e-10;
        } catch (FlException ex) {
            com.mivalio.util.FlLogger.printStackTrace(ex);
        }
        return on;
    }

    /**
     * Turns the mode into equations: a model on the same geometry holding, for each entity
     * dimension of the mode, the equations written by its settings (element settings, equations,
     * initial values; pair conditions; property terms), its variables and its elements.
     *
     * @param fem   the model the mode belongs to
     * @param edims the entity dimensions to compute, null for all of getEDims()
     */
    public Fem appl2Fem(Fem fem, int[] edims) throws FlException {
        attach(fem);
        Fem out = fem.emptyCopy();
        out.setAppl(new ApplMode[] {this});
        int[] e = edims != null ? edims : getEDims();
        java.util.Arrays.sort(e);
        WeakConstrProp wc = getProp("weakconstr") instanceof WeakConstrProp
            ? (WeakConstrProp) getProp("weakconstr") : null;
        for (int i = e.length - 1; i >= 0; i--) {
            ApplEqu q = getEqu(e[i]);
            if (q == null)
                continue;
            String[] d = q.dimCompute();
            if (wc != null)
                d = concat(d, wc.dimCompute(this, e[i]));
            FemEqu fe = new FemEqu(e[i], d);
            fe.initForms(q.getInd());
            fe.setPairs(fem.getPairs(e[i]));
            out.setEqu(e[i], fe);
        }
        // The model has equations for the mode's variables on every entity dimension; where the
        // mode has no settings they stay zero (modes read, e.g., the points' constraints).
        for (int d = 0; edims == null && d <= getNSDims(); d++) {
            if (out.getEqu(d) == null) {
                FemEqu fe = new FemEqu(d, getDim());
                fe.initForms(new int[fem.getNDom(d)]);
                out.setEqu(d, fe);
            }
        }
        varData = varData(out, e, false);
        // The variables may have regrouped the settings (periodic conditions, scaling).
        for (int i = 0; i < e.length; i++) {
            ApplEqu q = getEqu(e[i]);
            FemEqu fe = out.getEqu(e[i]);
            if (q != null && fe != null && !java.util.Arrays.equals(q.getInd(), fe.getInd()))
                fe.initForms(q.getInd());
        }
        varData.addStandardVariables();
        for (int i = 0; i < e.length; i++)
            if (out.getEqu(e[i]) != null)
                varData.copyTo(e[i], out.getEqu(e[i]).getVar());
        out.addVariables(getVar(), this);
        out.addVariables(varData.getGlobalVariables(), null);
        for (int i = e.length - 1; i >= 0; i--) {
            ApplEqu q = getEqu(e[i]);
            FemEqu fe = out.getEqu(e[i]);
            if (q == null || fe == null)
                continue;
            q.computeCommon(out, fe);
            q.compute(out, fe);
            q.computeInit(out, fe);
            leaveOut(q, fe);
            markWeakConstr(q, fe);
        }
        int[] pe = getPairEDims();
        for (int i = 0; i < pe.length; i++) {
            ApplEqu q = getPairEqu(pe[i]);
            if (q == null || q.getPairs().length == 0)
                continue;
            // Group k of the pairs' equations is pair k (slaveCompute): the settings with a group per pair.
            int[] each = new int[q.getPairs().length];
            for (int k = 0; k < each.length; k++)
                each[k] = k < q.getInd().length && q.getInd()[k] >= 0 ? k : -1;
            int[] from = java.util.Arrays.copyOf(q.getInd(), each.length);
            q = (ApplEqu) q.clone();
            q.reorder(from);
            q.setInd(each);
            // The pairs' variables: the mode's, with the pair settings in place of the boundaries'
            // (VarData.isHandlingPair); a mode whose variables do not fit them leaves the boundaries'.
            Integer key = Integer.valueOf(pe[i]);
            ApplEqu bnd = getEqus().put(key, q);
            VarData pv = null;
            try {
                pv = varData(out, new int[] {pe[i]}, false);
                pv.addStandardVariables();
            } catch (RuntimeException ex) {
                pv = null;
            } finally {
                getEqus().put(key, bnd);
            }
            FemEqu fe = new FemEqu(pe[i], q.dimCompute());
            fe.initForms(q.getInd());
            fe.setPairs(q.getPairs());
            if (pv != null)
                pv.copyTo(pe[i], fe.getVar());
            q.compute(out, fe);
            boolean[] own = new boolean[fe.length()];
            for (int k = 0; k < own.length; k++)
                own[k] = ApplEqu.ownConstraint(fe, k);
            q.slaveCompute(out, fe);
            markWeakConstr(q, fe);
            for (ApplProp p : getPropMap().values()) {
                p.masterCompute(out, fe, this, pe[i]);
                p.slaveCompute(out, fe, this, pe[i]);
            }
            out.setPairEqu(pe[i], fe);
            sourceConstraints(out.getEqu(pe[i]), fe, q.getPairs(), own);
        }
        for (ApplProp p : getPropMap().values())
            for (int i = e.length - 1; i >= 0; i--) // domains first, as the other steps
                if (out.getEqu(e[i]) != null)
                    p.compute(out, out.getEqu(e[i]), this, e[i]);
        Elem[] el = elemCompute(out, e);
        for (int i = 0; el != null && i < el.length; i++)
            out.addElem(el[i]);
        return out;
    }

    /**
     * A pair type that constrains the variables by itself (own, by group of fe: a potential, a
     * wall) holds on both sides of its pairs: the source boundaries get its constraints and
     * variables, in place of their own terms, in a group of their own of the equations be.
     */
    private static void sourceConstraints(FemEqu be, FemEqu fe, Pair[] pairs, boolean[] own) {
        if (be == null || !java.util.Arrays.equals(be.getDim(), fe.getDim()))
            return;
        String[] constraints = {"constr", "constrf", "h", "r"};
        for (int p = 0; p < pairs.length && p < fe.getInd().length; p++) {
            int k = fe.getInd()[p];
            if (k < 0 || k >= own.length || !own[k])
                continue;
            int[] ind = be.getInd().clone();
            int[] src = pairs[p].getSrcDomains();
            int old = -1;
            for (int j = 0; j < src.length; j++)
                old = src[j] < ind.length && ind[src[j]] >= 0 ? ind[src[j]] : old;
            if (old < 0)
                continue;
            int n = be.length();
            int[] map = new int[n + 1];
            for (int g = 0; g < n; g++)
                map[g] = g;
            map[n] = old;
            be.reorder(map);
            for (int j = 0; j < src.length; j++)
                if (src[j] < ind.length && ind[src[j]] >= 0)
                    ind[src[j]] = n;
            be.setInd(ind);
            for (int c = 0; c < FemEqu.FORM_COEFFS.length; c++) {
                Coeff to = be.get(FemEqu.FORM_COEFFS[c]);
                Coeff from = fe.get(FemEqu.FORM_COEFFS[c]);
                if (to == null)
                    continue;
                boolean copy = from != null && java.util.Arrays.asList(constraints).contains(FemEqu.FORM_COEFFS[c]);
                to.set(n, copy ? from.get(k) : new Coeff(to.getName(), to.getSpec()).getDefault());
            }
            String[] vars = fe.getVar().getNames();
            for (int v = 0; v < vars.length; v++)
                if (be.getVar().get(vars[v]) != null)
                    be.getVar().get(vars[v]).set(n, fe.getVar().get(vars[v]).get(k));
        }
    }

    /** The group of each entity, -1 where the mode is off (its group's usage is 0). */
    private static int[] activeInd(ApplEqu q) {
        int[] ind = q.getInd().clone();
        boolean[] used = q.getUsage();
        for (int d = 0; d < ind.length; d++)
            if (!used[d])
                ind[d] = -1;
        return ind;
    }

    /**
     * Leaves the entities where the mode is off out of the equations fe, once they are written
     * with the settings' groups (which the equations may regroup: the infinite elements' scaling
     * merges them with its own, the settings too).
     */
    private static void leaveOut(ApplEqu q, FemEqu fe) {
        int[] on = activeInd(q);
        int[] ind = fe.getInd().clone();
        for (int d = 0; d < ind.length && d < on.length; d++)
            if (on[d] < 0)
                ind[d] = -1;
        fe.setInd(ind);
    }

    private static void markWeakConstr(ApplEqu q, FemEqu fe) {
        for (String n : q.getConstrElements()) {
            Elem x = fe.getElement(n);
            if (x != null)
                x.addVar("weak", "on");
        }
    }

    private static String[] concat(String[] a, String[] b) {
        String[] r = new String[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    public Object clone() {
        try {
            ApplMode m = (ApplMode) super.clone();
            if (props != null) {
                m.props = new LinkedHashMap<String, ApplProp>();
                for (String n : props.keySet())
                    m.props.put(n, (ApplProp) props.get(n).clone());
            }
            if (equs != null) {
                m.equs = new TreeMap<Integer, ApplEqu>();
                for (Integer k : equs.keySet()) {
                    ApplEqu q = (ApplEqu) equs.get(k).clone();
                    q.app = m;
                    m.equs.put(k, q);
                }
            }
            m.pairEqus = new TreeMap<Integer, ApplEqu>();
            m.assign = new HashMap<String, String>(assign);
            m.noassign = new HashMap(noassign);
            m.var = var == null ? null : (Variables) var.clone();
            return m;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    /** The abbreviation, dependent variables and properties. */
    public String toString() {
        StringBuilder sb = new StringBuilder(getFullName()).append(" dim=")
            .append(java.util.Arrays.toString(getDim()));
        for (ApplProp p : getPropMap().values())
            sb.append(' ').append(p.getName()).append('=').append(p.get());
        return sb.toString();
    }
}
