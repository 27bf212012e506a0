package com.mivalio.api.server;

/** One VariableExpression per group of an entity dimension. */
public class VariableExpressionArray {
    private final VariableExpression[] e;

    /** Scalar expressions for ngroups groups. */
    public VariableExpressionArray(ApplMode mode, int ngroups) {
        this(mode, 1, ngroups);
    }

    /** Expressions of ncomp components for ngroups groups. */
    public VariableExpressionArray(ApplMode mode, int ncomp, int ngroups) {
        e = new VariableExpression[ngroups];
        for (int i = 0; i < ngroups; i++)
            e[i] = new VariableExpression(mode, ncomp);
    }

    /** Scalar expressions for ngroups groups, group i naming variables through assign[i]. */
    public VariableExpressionArray(ApplMode mode, AssignOrZero[] assign, int ngroups) {
        e = new VariableExpression[ngroups];
        for (int i = 0; i < ngroups; i++)
            e[i] = new VariableExpression(mode, i < assign.length ? assign[i] : null, 1);
    }

    public VariableExpression get(int group) {
        return e[group];
    }

    /** The (first component of the) expression of each group. */
    public String[] toArray() {
        String[] r = new String[e.length];
        for (int i = 0; i < r.length; i++)
            r[i] = e[i].toArray()[0];
        return r;
    }

    /** Defines component k as the variable name+suffix[k] of entity dimension edim, per group. */
    public void addVar(VarData vd, int edim, String name, String descr, String[] suffix) {
        for (int k = 0; k < suffix.length; k++) {
            String[] v = new String[e.length];
            for (int g = 0; g < e.length; g++) {
                String[] c = e[g].toArray();
                v[g] = k < c.length ? c[k] : "0";
            }
            vd.addVar(name + suffix[k], edim, descr + "#" + suffix[k], v);
        }
    }
}
