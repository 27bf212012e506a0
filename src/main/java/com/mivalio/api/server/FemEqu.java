package com.mivalio.api.server;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The equation system of one entity dimension of a finite-element model: for each domain group,
 * the coefficients of the PDE in coefficient, general and weak form for the dependent variables
 * dims, the variables defined per group (getVar), expressions (getExpr) and named elements.
 */
public class FemEqu extends Equ {
    private static final long serialVersionUID = 1L;

    /**
     * Every equation system carries these coefficients; each starts as zero. bnd.weak is the weak
     * term a domain group gives on the boundaries of its domains.
     */
    static final String[] FORM_COEFFS = {
        "shape", "gporder", "cporder", "init", "dinit",
        "c", "a", "f", "ga", "al", "be", "da", "ea",
        "q", "g", "h", "r", "weak", "dweak", "bnd.weak", "constr", "constrf"};
    /** Coefficients with one row per pair of dependent variables (square matrices stored column by column). */
    static final String[] MATRIX_COEFFS = {"c", "a", "al", "be", "da", "ea", "q", "h"};

    private String[] dims;
    private Pair[] pairs = new Pair[0];
    private Equ var;
    private Equ expr;
    private LinkedHashMap<String, Elem> elements = new LinkedHashMap<String, Elem>();

    /** An empty equation system of the given entity dimension for the dependent variables dims. */
    public FemEqu(int edim, String[] dims) {
        super(edim);
        this.dims = dims.clone();
        var = new Equ(edim);
        expr = new Equ(edim);
    }

    /** Starts every form coefficient with zeros for each group of ind. */
    void initForms(int[] ind) {
        setInd(ind);
        var.setInd(ind);
        expr.setInd(ind);
        int n = dims.length;
        for (int k = 0; k < FORM_COEFFS.length; k++) {
            String name = FORM_COEFFS[k];
            boolean matrix = java.util.Arrays.asList(MATRIX_COEFFS).contains(name);
            // ga has a row per variable, each with a component per space dimension of the entities
            CoeffSpec spec = new CoeffSpec(matrix ? n * n : n, name.equals("ga") ? Math.max(1, getEDim()) : 1, "");
            Coeff c = new Coeff(name, spec);
            set(name, c);
            for (int g = 0; g < length(); g++)
                c.get(g);
        }
    }

    /** The dependent variables of the equations. */
    public String[] getDim() {
        return dims.clone();
    }

    public String[] dimCompute() {
        return getDim();
    }

    void setDim(String[] dims) {
        this.dims = dims.clone();
    }

    /** The identity pairs the equations couple across. */
    public Pair[] getPairs() {
        return pairs;
    }

    /** The identity pairs of this entity dimension that a mode handles (its pair equation's). */
    public Pair[] getPairs(ApplMode app) {
        ApplEqu pe = app.getPairEqu(getEDim());
        return pe == null ? new Pair[0] : pe.getPairs();
    }

    void setPairs(Pair[] pairs) {
        this.pairs = pairs;
    }

    /** Variables defined per group at this entity dimension. */
    public Equ getVar() {
        return var;
    }

    /** Expressions defined per group at this entity dimension. */
    public Equ getExpr() {
        return expr;
    }

    /** Adds (or replaces) a named element belonging to these equations. */
    public void addElement(String name, Elem elem) {
        elements.put(name, elem);
    }

    Elem getElement(String name) {
        return elements.get(name);
    }

    Elem[] getElements() {
        return elements.values().toArray(new Elem[0]);
    }

    public void setInd(int[] ind) {
        super.setInd(ind);
        if (var != null) {
            var.setInd(ind);
            expr.setInd(ind);
        }
    }

    public void reorder(int[] map) {
        super.reorder(map);
        var.reorder(map);
        expr.reorder(map);
    }

    /** For each group, whether at least one domain belongs to it. */
    public boolean[] getIndUsage() {
        boolean[] u = new boolean[length()];
        int[] ind = getInd();
        for (int i = 0; i < ind.length; i++)
            if (ind[i] >= 0 && ind[i] < u.length)
                u[ind[i]] = true;
        return u;
    }

    /**
     * For each dependent variable, the entities in usage where it is solved for: where the group's
     * shape functions name it, and at a lower dimension also where it comes from the adjacent
     * domains that solve for it (border: whether that holds between active and inactive ones).
     */
    public boolean[][] getDimUsage(Fem fem, boolean[] border, boolean[] usage) {
        boolean[][] res = new boolean[dims.length][usage.length];
        Coeff shape = get("shape");
        int[] ind = getInd();
        int top = fem.getNSDims();
        FemEqu up = getEDim() < top ? fem.getEqu(top) : null;
        for (int k = 0; k < dims.length; k++) {
            int j = up == null ? -1 : java.util.Arrays.asList(up.dims).indexOf(dims[k]);
            boolean[] inherited = j < 0 ? new boolean[usage.length]
                : DomainClassifier.domainUsage(fem, new boolean[][] {up.getDimUsage(fem, border, up.getUsage())[j]},
                    border, getEDim(), top)[0];
            for (int d = 0; d < usage.length; d++) {
                if (!usage[d] || d >= ind.length || ind[d] < 0)
                    continue;
                res[k][d] = (d < inherited.length && inherited[d]) || names(shape == null ? null : shape.get(ind[d]), dims[k]);
            }
        }
        return res;
    }

    /** Whether a shape function of v names the variable. */
    private static boolean names(CoeffValue v, String var) {
        for (int r = 0; v != null && r < v.length(); r++)
            for (int i = 0; i < v.length(r); i++)
                if (v.getPlain(r, i).contains("'" + var + "'"))
                    return true;
        return false;
    }

    public Object clone() {
        FemEqu e = (FemEqu) super.clone();
        e.var = (Equ) var.clone();
        e.expr = (Equ) expr.clone();
        e.elements = new LinkedHashMap<String, Elem>(elements);
        return e;
    }

    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("dim = ").append(java.util.Arrays.toString(dims)).append('\n');
        sb.append(super.toString());
        String[] names = var.getNames();
        for (int i = 0; i < names.length; i++)
            sb.append("var.").append(var.get(names[i])).append('\n');
        ArrayList<String> el = new ArrayList<String>(elements.keySet());
        for (int i = 0; i < el.size(); i++)
            sb.append("elem.").append(el.get(i)).append('\n');
        return sb.toString();
    }
}
