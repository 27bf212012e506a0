package com.mivalio.api.server;

import com.mivalio.util.FlException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * The settings of an application mode at one entity dimension: the coefficients of its spec, one
 * value per domain group. Subclasses give the defaults (defaults) and turn the settings into the
 * equations of the model (computeCommon, compute, computeInit; slaveCompute on the destination
 * side of identity pairs). An instance for pairs (handlingPairs) has one group per pair group and
 * the pairs of the model in {@link #pairs}.
 */
public class ApplEqu extends Equ {
    private static final long serialVersionUID = 1L;
    /** The application mode the settings belong to. */
    protected ApplMode app;
    /** The coefficient specs of the mode. */
    protected AppSpec spec;
    /** The identity pairs, one per group, while the instance handles pairs; empty otherwise. */
    protected Pair[] pairs = new Pair[0];
    private boolean forPairs;
    private HashSet<String> updated = new HashSet<String>();
    /** The fields the model being read held. */
    private HashSet<String> imported = new HashSet<String>();
    private ArrayList<String> constrElements = new ArrayList<String>();

    public ApplEqu(ApplMode app, AppSpec spec, int edim) {
        super(edim);
        this.app = app;
        this.spec = spec;
        String[] names = spec.getNames(edim);
        for (int i = 0; i < names.length; i++)
            set(names[i], new Coeff(names[i], (CoeffSpec) spec.getSpec(edim, names[i]).clone()));
    }

    /** Sets the default values; called once after the settings are created. */
    public void defaults(SDim sdim) {
    }

    /** The dependent variables the equations are written for. */
    public String[] dimCompute() {
        return app.getDim();
    }

    /** The mode's name for a variable or coefficient (see ApplMode.getAssign). */
    public String getAssign(String name) {
        return app.getAssign(name);
    }

    /**
     * The assigned name of a coefficient, or "0" where its value in the group is zero, so that
     * vanishing terms can be left out of the equations.
     */
    public String getAssignOrZero(String name, int group) {
        Coeff c = get(name);
        if (c != null && c.get(group).isZero())
            return "0";
        return getAssign(name);
    }

    /** For each domain, whether the mode is active there: in a group whose usage is on. */
    public boolean[] getUsage() {
        int[] ind = getInd();
        boolean[] u = new boolean[ind.length];
        boolean[] g = getDlgUsage();
        for (int i = 0; i < ind.length; i++)
            u[i] = ind[i] >= 0 && (ind[i] >= g.length || g[ind[i]]);
        return u;
    }

    /** For each group, whether its usage is on. */
    public boolean[] getDlgUsage() {
        boolean[] g = new boolean[length()];
        Coeff usage = get("usage");
        for (int i = 0; i < g.length; i++)
            g[i] = usage == null || usage.get(i).getInt() != 0;
        return g;
    }

    /** For each pair, whether it belongs to a group of this (pair) instance. */
    public boolean[] getPairUsage() {
        int[] ind = getInd();
        boolean[] u = new boolean[pairs.length];
        for (int p = 0; p < u.length; p++)
            u[p] = p < ind.length && ind[p] >= 0;
        return u;
    }

    public boolean handlingPairs() {
        return forPairs;
    }

    public Pair[] getPairs() {
        return pairs;
    }

    /** Makes this the pair instance for the given pairs, each pair in a group of its own type. */
    void setPairs(Pair[] pairs) {
        forPairs = true;
        this.pairs = pairs;
    }

    /** The number of groups the coefficients hold values for. */
    public int coeffLength() {
        int n = 0;
        String[] names = getNames();
        for (int i = 0; i < names.length; i++)
            n = Math.max(n, get(names[i]).length());
        return n;
    }

    /**
     * Copies the element settings (shape functions, integration and constraint orders) of each
     * group into the equations. Subclasses change them before or after.
     */
    public void computeCommon(Fem fem, FemEqu femEqu) throws FlException {
        String[] names = {"shape", "gporder", "cporder"};
        for (int k = 0; k < names.length; k++) {
            Coeff src = get(names[k]);
            Coeff dst = femEqu.get(names[k]);
            if (src == null || dst == null)
                continue;
            for (int g = 0; g < length(); g++)
                dst.set(g, (CoeffValue) src.get(g).clone());
        }
    }

    /** Writes the equations of each group into femEqu. */
    public void compute(Fem fem, FemEqu femEqu) throws FlException {
    }

    /** Writes the initial values of the dependent variables into femEqu. */
    public void computeInit(Fem fem, FemEqu femEqu) throws FlException {
        computeInit(femEqu, app.getDim());
    }

    /**
     * Writes the initial values (init) and initial time derivatives (dinit) of the dependent
     * variables of femEqu from the settings of each group: row i of the settings is the variable
     * dims[i] (getDim() as InitEquTab edits them, unless the mode's tab orders them otherwise); a
     * variable of femEqu not among dims starts at 0.
     */
    public void computeInit(FemEqu femEqu, String[] dims) {
        java.util.List<String> rows = java.util.Arrays.asList(dims);
        String[] out = femEqu.getDim();
        String[] names = {"init", "dinit"};
        for (int k = 0; k < names.length; k++) {
            Coeff src = get(names[k]);
            Coeff dst = femEqu.get(names[k]);
            if (src == null || dst == null)
                continue;
            for (int g = 0; g < length(); g++) {
                CoeffValue v = src.get(g);
                String[] col = new String[out.length];
                for (int i = 0; i < out.length; i++) {
                    int r = rows.indexOf(out[i]);
                    col[i] = r >= 0 && r < v.length() && v.length(r) > 0 ? v.getPlain(r, 0) : "0";
                }
                dst.set(g, new CoeffValue(col));
            }
        }
    }

    /**
     * Writes the conditions on the destination side of identity pairs; group k of femEqu is
     * pairs[k]. By default continuity (slaveConstraints of every dependent variable), which the
     * modes' pair types replace (a thin layer's flux, a sound-hard pair's none) or add to.
     */
    protected void slaveCompute(Fem fem, FemEqu femEqu) throws FlException {
        slaveConstraints(femEqu, femEqu.getDim());
    }

    /**
     * Continuity across identity pairs: on the destination side of the pairs of group k, each
     * named dependent variable is constrained to the value the (first) pair of the group maps over
     * from the source side. Empty names are skipped, and so are groups whose pair type constrains
     * the variables itself (ownConstraint: a potential or a wall on the pair, which holds on both
     * sides).
     */
    protected void slaveConstraints(FemEqu femEqu, String[] dims) {
        Coeff constr = femEqu.get("constr");
        Coeff constrf = femEqu.get("constrf");
        int[] ind = femEqu.getInd();
        for (int k = 0; k < femEqu.length(); k++) {
            int p = 0;
            while (p < ind.length && ind[p] != k)
                p++;
            if (p >= pairs.length || ownConstraint(femEqu, k))
                continue;
            String op = pairs[p].getSrcOperator().getName();
            String[] c = new String[dims.length];
            String[] cf = new String[dims.length];
            for (int i = 0; i < dims.length; i++) {
                if (dims[i] == null || dims[i].length() == 0) {
                    c[i] = "0";
                    cf[i] = "0";
                } else {
                    c[i] = op + "(" + dims[i] + ")-" + dims[i];
                    cf[i] = "test(" + c[i] + ")";
                }
            }
            constr.set(k, new CoeffValue(c));
            constrf.set(k, new CoeffValue(cf));
        }
    }

    /**
     * Whether group k of the pairs' equations constrains a variable without taking anything from
     * the pair's other side: a constraint, a coefficient-form h or a general-form r (one that
     * names a dependent variable) that names no pair operator.
     */
    static boolean ownConstraint(FemEqu femEqu, int k) {
        String[] names = {"constr", "h", "r"};
        String dims = "\\b(" + String.join("|", femEqu.getDim()) + ")\\b";
        for (int n = 0; n < names.length; n++) {
            Coeff c = femEqu.get(names[n]);
            CoeffValue v = c == null || k >= c.length() ? null : c.get(k);
            for (int i = 0; v != null && i < v.length(); i++) {
                String e = v.length(i) > 0 ? v.getPlain(i, 0) : "0";
                if (!e.equals("0") && e.length() > 0 && !e.contains("src2dst_") && !e.contains("dst2src_")
                    && (n < 2 || java.util.regex.Pattern.compile(dims).matcher(e).find()))
                    return true;
            }
        }
        return false;
    }

    /**
     * Import hook of older models: changes the stored settings before they are brought to the
     * number of groups (model: the stored fields the spec does not have, by name; prefix: the
     * field path). Nothing by default.
     */
    protected void updateBeforeExpanding(XFemImporter importer, HashMap model, String prefix) throws FlException {
    }

    /**
     * Import hook of older models: renames values of enumerated coefficients once the groups are
     * set; returns the substitutions made (see UpdateModelUtil.updateBoundaryBorder). None by
     * default.
     */
    protected Object[][] updateEnumerated(XFemImporter importer, HashMap model, Fem fem, String prefix) {
        return new Object[0][];
    }

    /**
     * Import hook of older models: fills the settings of the groups that updateEnumerated made
     * border groups (their indices). Nothing by default.
     */
    protected void updateCoeffsOnSplitBorders(XFemImporter importer, int[] splitBorders) {
    }

    /**
     * Import hook of older models: renames or refills coefficients once the stored settings are
     * expanded to the current groups (model: the stored fields by name; prefix: the mode's
     * field path). Nothing by default.
     */
    protected void updateAfterExpanding(XFemImporter importer, HashMap model, String prefix) throws FlException {
    }

    /** Import hook of older models: converts settings whose meaning changed. Nothing by default. */
    protected void backCompatibility(Fem fem, XFemImporter importer, String prefix) throws FlException {
    }

    /**
     * Names an element of the equations whose constraints the mode imposes weakly (the equation
     * step marks it with the parameter weak = on).
     */
    public void addConstrElement(String name) {
        if (!constrElements.contains(name))
            constrElements.add(name);
    }

    String[] getConstrElements() {
        return constrElements.toArray(new String[0]);
    }

    /* ---- reading models of earlier versions ---- */

    /** Whether the model being read held the field and it has not been converted yet. */
    public boolean isField(String name) {
        return imported.contains(name) && !updated.contains(name);
    }

    /** Notes a field the model being read holds. */
    void markAsImported(String name) {
        imported.add(name);
    }

    /** Marks a field of the model being read as converted. */
    public void markAsUpdated(String name) {
        updated.add(name);
    }

    /** Whether the old field group holds data that the update of the field name should use. */
    public boolean doUpdate(String group, String name, XFemImporter importer, String version) {
        return isField(group) && get(group) != null && get(name) != null;
    }

    /** The largest number of groups among the imported coefficients and these settings. */
    public int getMaxCoeffLen(HashMap vars) {
        int n = length();
        for (String name : getNames())
            n = Math.max(n, get(name).length());
        for (Object v : vars.values()) {
            if (v instanceof Coeff)
                n = Math.max(n, ((Coeff) v).length());
            else if (v instanceof Object[])
                n = Math.max(n, ((Object[]) v).length);
        }
        return n;
    }

    /**
     * Brings an imported coefficient to len groups: a coefficient the model did not hold gets def
     * everywhere; a shorter one is reported and padded with def.
     */
    public void checkCoeffLength(Coeff c, XFemImporter importer, CoeffValue def, int len, boolean isField,
                                 String context) {
        if (!isField) {
            for (int i = 0; i < len; i++)
                c.set(i, (CoeffValue) def.clone());
            return;
        }
        if (c.length() < len && c.length() != 1) {
            importer.error("X_must_have_the_same_length_as_Y#" + context + "#" + len);
        }
        CoeffValue fill = c.length() == 1 ? c.get(0) : def;
        for (int i = c.length(); i < len; i++)
            c.set(i, (CoeffValue) fill.clone());
    }

    public Object clone() {
        ApplEqu e = (ApplEqu) super.clone();
        e.updated = new HashSet<String>(updated);
        e.imported = new HashSet<String>(imported);
        e.constrElements = new ArrayList<String>(constrElements);
        return e;
    }
}
