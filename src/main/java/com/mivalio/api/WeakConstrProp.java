package com.mivalio.api;

import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffSpec;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.ElemInfo;
import com.mivalio.api.server.Equ;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.MatrixCoeffSpec;
import com.mivalio.api.server.OrderCoeffSpec;
import com.mivalio.api.server.ScalarCoeffSpec;
import com.mivalio.api.server.XFemImporter;
import com.mivalio.parser.ModelFileNode;
import com.mivalio.parser.RecordNode;
import com.mivalio.util.FlException;

import java.util.HashMap;

/**
 * The weak-constraint property ("weakconstr", on/off) of an application mode: with it on, the
 * constraints of the mode at the entity dimensions edims are imposed weakly, through Lagrange
 * multipliers (extra dependent variables lm1, lm2, ... by default).
 */
public class WeakConstrProp extends ApplProp {
    private static final long serialVersionUID = 1L;
    /** The application mode. */
    protected ApplMode app;
    /** The entity dimensions the constraints are made weak at. */
    protected int[] edims;
    /** For each dependent variable of the mode, its multiplier index (-1: none). */
    protected int[] dimToWeak = new int[0];
    /** For each dependent variable of the mode, whether it is a vector component. */
    protected boolean[] dimIsVector = new boolean[0];
    /** The multipliers a model of an earlier version named; null: the defaults. */
    private String[] dim;

    public WeakConstrProp(int[] edims, ApplMode app) {
        this(edims, app, "off");
    }

    public WeakConstrProp(int[] edims, ApplMode app, String def) {
        super("weakconstr", "Weak_constraints", new String[] {"on", "off"}, new String[] {"On", "Off"}, def);
        this.edims = edims.clone();
        this.app = app;
    }

    public void setAppl(ApplMode app) {
        this.app = app;
    }

    /** Whether the constraints of an entity dimension are made weak. */
    protected boolean hasEDim(int edim) {
        for (int i = 0; i < edims.length; i++)
            if (edims[i] == edim)
                return true;
        return false;
    }

    /**
     * Reads the multiplier layout of the dependent variables: a negative entry is a vector
     * component, which gets a multiplier of its own; a non-negative entry is a scalar code, dependent
     * variables with the same code share a multiplier.
     */
    protected void initDimList(int[] list) {
        dimToWeak = new int[list.length];
        dimIsVector = new boolean[list.length];
        HashMap<Integer, Integer> scalar = new HashMap<Integer, Integer>();
        int next = 0;
        for (int i = 0; i < list.length; i++) {
            dimIsVector[i] = list[i] < 0;
            if (dimIsVector[i]) {
                dimToWeak[i] = next++;
            } else {
                Integer k = scalar.get(Integer.valueOf(list[i]));
                if (k == null) {
                    k = Integer.valueOf(next++);
                    scalar.put(Integer.valueOf(list[i]), k);
                }
                dimToWeak[i] = k.intValue();
            }
        }
    }

    /** Whether a dependent variable or multiplier is a vector component. */
    public boolean isVector(String name) {
        String[] dims = app.getDim();
        for (int i = 0; i < dims.length && i < dimIsVector.length; i++)
            if (dims[i].equals(name))
                return dimIsVector[i];
        return name.startsWith("tlm");
    }

    /** The multiplier names: one per dependent variable of the mode, lm1, lm2, ... */
    public String[] defaultDim(String[] dims) {
        String[] res = new String[dims.length];
        for (int i = 0; i < res.length; i++)
            res[i] = "lm" + (i + 1);
        return res;
    }

    /** The multipliers of the mode: those a model of an earlier version named, or the defaults. */
    public String[] getDim(ApplMode mode) {
        return dim != null ? dim.clone() : defaultDim(mode.getDim());
    }

    /**
     * Reads the property of an earlier version's model: its value, or a record of its value and
     * its multipliers (value, dim), which the mode brings to the current version (updateDim "lm").
     */
    public void fromNode(XFemImporter importer, ModelFileNode node, ApplMode mode, String context) throws FlException {
        if (!node.isRecord()) {
            super.fromNode(importer, node, mode, context);
            return;
        }
        ModelFileNode v = ((RecordNode) node).getField("value");
        if (v != null)
            super.fromNode(importer, v, mode, context + ".value");
        ModelFileNode d = ((RecordNode) node).getField("dim");
        if (d != null)
            dim = mode.updateDim(null, importer.getCellString(d, "lm", context + ".dim"), "lm", importer);
    }

    /** The multipliers added to the equations of an entity dimension; none while off. */
    public String[] dimCompute(ApplMode mode, int edim) {
        if (get().equals("off") || !hasEDim(edim))
            return new String[0];
        String[] lm = getDim(mode);
        int n = Math.min(lm.length, mode.getEqu(edim).dimCompute().length);
        String[] res = new String[n];
        System.arraycopy(lm, 0, res, 0, n);
        return res;
    }

    /**
     * For each multiplier of entity dimension edim, the position of its dependent variable in the
     * dependent variables of the mode's equation at entity dimension equ.
     */
    public int[] dimIndex(ApplMode mode, int equ, int edim) {
        int n = dimCompute(mode, edim).length;
        int[] r = new int[n];
        for (int i = 0; i < n; i++)
            r[i] = i;
        return r;
    }

    /** The elements of the multipliers: those of the mode. */
    public ElemInfo elemInfo(ApplMode mode, int edim) {
        return mode.elemInfo();
    }

    /** Adds the coefficients of the multipliers to the spec at each entity dimension. */
    public void appSpec(AppSpec spec, ApplMode mode) {
        int n = getDim(mode).length;
        CoeffSpec shape = spec.getSpec(mode.getSDimMax(), "shape");
        for (int i = 0; i < edims.length; i++) {
            spec.add(edims[i], "weakconstr", new ScalarCoeffSpec());
            if (shape != null)
                spec.add(edims[i], "wcshape", shape);
            spec.add(edims[i], "wcgporder", new OrderCoeffSpec(n, "Integration_order", 0));
            spec.add(edims[i], "wcinit", new MatrixCoeffSpec(n, 1, "Initial_value"));
        }
    }

    public boolean needElementReset() {
        return true;
    }

    /**
     * Imposes the constraints of entity dimension edim weakly: the multipliers get their elements
     * (wcshape, wcgporder and wcinit of the group, else the defaults of elemInfo), and in every
     * group the constraint of row i = dimIndex(...)[k] with multiplier lm_k, R_i = 0, adds
     * test(lm_k)*R_i + lm_k*test(R_i) to the weak form of the row; the pointwise constraint is
     * removed. R_i is the row of constr, else that of r (general form) or r - h*u (coefficient
     * form).
     */
    public void compute(Fem fem, Equ equ, ApplMode mode, int edim) throws FlException {
        String[] lm = dimCompute(mode, edim);
        Coeff constr = equ.get("constr");
        Coeff weak = equ.get("weak");
        if (lm.length == 0 || constr == null || weak == null)
            return;
        multiplierElements(equ, mode, edim, lm);
        String[] u = equ.dimCompute();
        boolean coefficient = mode.getForm().equals("coefficient");
        int[] rows = dimIndex(mode, edim, edim);
        for (int g = 0; g < equ.length(); g++) {
            CoeffValue c = constr.get(g);
            CoeffValue w = weak.get(g);
            CoeffValue r = equ.get("r") == null ? new CoeffValue(0) : equ.get("r").get(g);
            CoeffValue h = equ.get("h") == null ? new CoeffValue(0) : equ.get("h").get(g);
            int m = (int) Math.round(Math.sqrt(h.length()));
            for (int k = 0; k < lm.length && k < rows.length; k++) {
                int i = rows[k];
                String res = entry(c, i);
                if (isZero(res)) {
                    res = entry(r, i);
                    for (int j = 0; coefficient && j < m && i < m; j++)
                        if (!isZero(entry(h, j * m + i)))
                            res += "-(" + entry(h, j * m + i) + ")*" + u[j];
                    for (int j = 0; i < m && j < m; j++)
                        if (j * m + i < h.length())
                            h.set(j * m + i, "0");
                    if (i < r.length())
                        r.set(i, "0");
                }
                if (isZero(res))
                    continue;
                String old = entry(w, i);
                String add = "test(" + lm[k] + ")*(" + res + ")+" + lm[k] + "*test(" + res + ")";
                w.set(i, 0, isZero(old) ? add : old + "+" + add);
                if (i < c.length())
                    c.set(i, 0, "0");
            }
            if (equ.get("r") != null)
                equ.get("r").set(g, r);
            if (equ.get("h") != null)
                equ.get("h").set(g, h);
        }
    }

    private static String entry(CoeffValue v, int i) {
        return i < v.length() && v.length(i) > 0 ? v.getPlain(i, 0).trim() : "0";
    }

    private static boolean isZero(String s) {
        return s.length() == 0 || s.equals("0");
    }

    /**
     * The elements of the multipliers lm in the equations equ: their shape functions (added to
     * the group's first row), integration and constraint orders and initial values, from the
     * mode's settings wcshape, wcgporder and wcinit of the group where they give them, else from
     * elemInfo (a multiplier its shape functions leave out gets a Lagrange element).
     */
    private void multiplierElements(Equ equ, ApplMode mode, int edim, String[] lm) {
        ElemInfo info = elemInfo(mode, edim);
        String el = mode.getElemDefault();
        String[] def = info.getShape(el, lm);
        int[] gp = info.getGPOrder(el, lm.length);
        int[] cp = info.getCPOrder(el, lm.length);
        String[] dims = equ.dimCompute();
        java.util.List<String> all = java.util.Arrays.asList(getDim(mode));
        com.mivalio.api.server.ApplEqu q = mode.getEqu(edim);
        for (int g = 0; g < equ.length(); g++) {
            CoeffValue shape = equ.get("shape").get(g);
            java.util.ArrayList<String> sh = new java.util.ArrayList<String>();
            for (int j = 0; shape.length() > 0 && j < shape.length(0); j++)
                if (!isZero(shape.getPlain(0, j)))
                    sh.add(shape.getPlain(0, j));
            for (int k = 0; k < lm.length; k++) {
                String own = wcValue(q, "wcshape", g, lm[k], null);
                if (own == null)
                    for (String d : def)
                        own = own == null && (d.contains("'" + lm[k] + "'") || d.contains("'" + lm[k].substring(1) + "'"))
                            ? d : own;
                if (own == null)
                    own = new FlPDE_ElemInfo().getShape(el, new String[] {lm[k]})[0];
                if (!sh.contains(own))
                    sh.add(own);
                int row = all.indexOf(lm[k]);
                int pos = java.util.Arrays.asList(dims).indexOf(lm[k]);
                if (pos < 0)
                    continue;
                set(equ, "gporder", g, pos, wcRow(q, "wcgporder", g, row, "" + gp[Math.min(k, gp.length - 1)]));
                set(equ, "cporder", g, pos, "" + cp[Math.min(k, cp.length - 1)]);
                set(equ, "init", g, pos, wcRow(q, "wcinit", g, row, "0"));
            }
            equ.get("shape").set(g, new CoeffValue(new String[][] {sh.toArray(new String[0])}));
        }
    }

    /** The entry of the mode's setting name in group g that names the multiplier, else def. */
    private static String wcValue(com.mivalio.api.server.ApplEqu q, String name, int g, String lm, String def) {
        Coeff c = q == null ? null : q.get(name);
        CoeffValue v = c == null ? null : c.get(g);
        for (int r = 0; v != null && r < v.length(); r++)
            for (int j = 0; j < v.length(r); j++)
                if (v.getPlain(r, j).contains("'" + lm + "'"))
                    return v.getPlain(r, j);
        return def;
    }

    /** Row row of the mode's setting name in group g where it is given, else def. */
    private static String wcRow(com.mivalio.api.server.ApplEqu q, String name, int g, int row, String def) {
        Coeff c = q == null ? null : q.get(name);
        String v = c == null || row < 0 ? "" : entry(c.get(g), row);
        return isZero(v) || v.length() == 0 ? def : v;
    }

    private static void set(Equ equ, String name, int g, int row, String value) {
        Coeff c = equ.get(name);
        if (c != null)
            c.get(g).set(row, value);
    }
}
