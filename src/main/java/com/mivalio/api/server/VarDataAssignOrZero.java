package com.mivalio.api.server;

/** AssignOrZero for the variables of a mode (VarData) in one group of an entity dimension. */
public class VarDataAssignOrZero extends AssignOrZero {
    protected final VarData vd;
    protected final int group;
    protected final int edim;

    public VarDataAssignOrZero(VarData vd, int group, int edim) {
        this.vd = vd;
        this.group = group;
        this.edim = edim;
    }

    public String getAssignOrZero(String name) {
        String e = value(name);
        if (e != null && CoeffSpec.isNumber(e) && Double.parseDouble(e.trim()) == 0)
            return "0";
        return vd.app.getAssign(name);
    }

    /** The expression of the variable in the group, or the coefficient's value; null if unknown. */
    String value(String name) {
        String[] e = vd.getExpr(edim, name);
        if (e != null && group < e.length)
            return e[group];
        ApplEqu q = vd.getEqu(edim);
        Coeff c = q == null ? null : q.get(name);
        if (c != null && c.get(group).length() == 1 && c.get(group).length(0) == 1)
            return c.get(group).getPlain(0, 0);
        return null;
    }
}
