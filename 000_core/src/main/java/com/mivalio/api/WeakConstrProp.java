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

    public WeakConstrProp(int[] edims, ApplMode app) {
        this(edims, app, "off");
    }

    public WeakConstrProp(int[] edims, ApplMode app, String def) {
        super("weakconstr", "Weak_constraints", new String[] {"on", "off"}, new String[] {"On", "Off"}, def);
        this.edims = (int[]) edims.clone();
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

    /** The multipliers of the mode. */
    public String[] getDim(ApplMode mode) {
        return defaultDim(mode.getDim());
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
     * Imposes the constraints of entity dimension edim weakly: in every group, the constraint row
     * i = dimIndex(...)[k] (R_i = 0) with multiplier lm_k adds test(lm_k)*R_i + lm_k*test(R_i) to
     * the weak form of the row, and the pointwise constraint is removed.
     */
    public void compute(Fem fem, Equ equ, ApplMode mode, int edim) throws FlException {
        String[] lm = dimCompute(mode, edim);
        Coeff constr = equ.get("constr");
        Coeff weak = equ.get("weak");
        if (lm.length == 0 || constr == null || weak == null)
            return;
        int[] rows = dimIndex(mode, edim, edim);
        for (int g = 0; g < equ.length(); g++) {
            CoeffValue c = constr.get(g);
            CoeffValue w = weak.get(g);
            for (int k = 0; k < lm.length && k < rows.length; k++) {
                int i = rows[k];
                if (i >= c.length())
                    continue;
                String r = c.getPlain(i, 0);
                if (r.trim().equals("0") || r.trim().length() == 0)
                    continue;
                String old = i < w.length() ? w.getPlain(i, 0) : "0";
                String add = "test(" + lm[k] + ")*(" + r + ")+" + lm[k] + "*test(" + r + ")";
                w.set(i, 0, old.trim().equals("0") ? add : old + "+" + add);
                c.set(i, 0, "0");
            }
        }
    }
}
