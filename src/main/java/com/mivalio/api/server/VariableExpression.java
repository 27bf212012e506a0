package com.mivalio.api.server;

/**
 * An expression being written, scalar or with several components: appended text goes to every
 * component, vectors component by component. v(name) appends the mode's assigned name, vz(name)
 * the assigned name or "0" where the variable is zero in the group of the AssignOrZero. The result
 * can be defined as variables of a VarData.
 */
public class VariableExpression {
    private final ApplMode mode;
    private final AssignOrZero assign;
    private final StringBuilder[] comps;

    public VariableExpression(ApplMode mode) {
        this(mode, null, 1);
    }

    public VariableExpression(ApplMode mode, int ncomp) {
        this(mode, null, ncomp);
    }

    public VariableExpression(ApplMode mode, AssignOrZero assign) {
        this(mode, assign, 1);
    }

    public VariableExpression(ApplMode mode, AssignOrZero assign, int ncomp) {
        this.mode = mode;
        this.assign = assign;
        comps = new StringBuilder[Math.max(ncomp, 1)];
        for (int i = 0; i < comps.length; i++)
            comps[i] = new StringBuilder();
    }

    public VariableExpression append(String s) {
        for (int i = 0; i < comps.length; i++)
            comps[i].append(s);
        return this;
    }

    public VariableExpression append(VectorVariable v) {
        return appendVector(v);
    }

    /** Appends the components of v to the components, in order. */
    public VariableExpression appendVector(VectorVariable v) {
        return appendEach(v.toArray());
    }

    /** Appends a variable or operator name. */
    public VariableExpression appendVar(String name) {
        return append(name);
    }

    public VariableExpression appendVar(VectorVariable v) {
        return appendVector(v);
    }

    /** Appends s[i] to component i; to a scalar expression, their sum. */
    public VariableExpression appendEach(String[] s) {
        if (comps.length == 1 && s.length > 1) {
            StringBuilder sb = new StringBuilder("(");
            for (int i = 0; i < s.length; i++)
                sb.append(i > 0 ? "+" : "").append(s[i]);
            return append(sb.append(")").toString());
        }
        for (int i = 0; i < comps.length && i < s.length; i++)
            comps[i].append(comps[i].length() > 0 && (s[i].indexOf('+') > 0 || s[i].indexOf('-') > 0) ? "(" + s[i] + ")" : s[i]);
        return this;
    }

    public VariableExpression appendAll(String[] s) {
        return appendEach(s);
    }

    /** Appends the assigned name of a variable of the mode. */
    public VariableExpression appendAssign(String name) {
        return append(mode.getAssign(name));
    }

    /** Appends the assigned name of a variable, or "0" where it is zero in the group. */
    public VariableExpression appendAssignOrZero(String name) {
        return append(assign != null ? assign.getAssignOrZero(name) : mode.getAssign(name));
    }

    /** A new expression with each component c as op(c). */
    public VariableExpression op(String op) {
        VariableExpression r = new VariableExpression(mode, assign, comps.length);
        for (int i = 0; i < comps.length; i++)
            r.comps[i].append(op).append('(').append(comps[i]).append(')');
        return r;
    }

    public String[] toArray() {
        String[] r = new String[comps.length];
        for (int i = 0; i < r.length; i++)
            r[i] = comps[i].toString();
        return r;
    }

    /** The expression (components separated by commas). */
    public String toString() {
        return String.join(",", toArray());
    }

    /** Defines component k as the variable names[k] of entity dimension edim, in every group. */
    public void addVar(VarData vd, int edim, String[] names, String[] descrs) {
        int n = vd.getEqu(edim) == null ? 1 : vd.getEqu(edim).length();
        String[] c = toArray();
        for (int k = 0; k < names.length && k < c.length; k++) {
            String[] v = new String[n];
            java.util.Arrays.fill(v, c[k]);
            vd.addVar(names[k], edim, descrs[k], v);
        }
    }

    /** Like addVar(vd, edim, names, descrs), with the unit quantity of the variables. */
    public void addVar(VarData vd, int edim, String[] names, String[] descrs, String unit) {
        addVar(vd, edim, names, descrs);
        for (int k = 0; k < names.length; k++)
            vd.setDimension(names[k], edim, unit);
    }

    /** Defines the components as the variables name+suffix[k], with the unit quantity. */
    public void addVar(VarData vd, int edim, String name, String descr, String[] suffix, String unit) {
        addVar(vd, edim, name, descr, suffix);
        for (int k = 0; k < suffix.length; k++)
            vd.setDimension(name + suffix[k], edim, unit);
    }

    /** Defines the components as the variables name+suffix[k]. */
    public void addVar(VarData vd, int edim, String name, String descr, String[] suffix) {
        String[] names = new String[suffix.length];
        String[] descrs = new String[suffix.length];
        for (int k = 0; k < suffix.length; k++) {
            names[k] = name + suffix[k];
            descrs[k] = descr + "#" + suffix[k];
        }
        addVar(vd, edim, names, descrs);
    }
}
