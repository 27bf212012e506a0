package com.mivalio.api.server;

/** Like VarDataAssignOrZero, and "1" where the value in the group is one. */
public class VarDataAssignOneOrZero extends VarDataAssignOrZero {

    public VarDataAssignOneOrZero(VarData vd, int group, int edim) {
        super(vd, group, edim);
    }

    public String getAssignOrZero(String name) {
        String e = value(name);
        if (e != null && CoeffSpec.isNumber(e) && Double.parseDouble(e.trim()) == 1)
            return "1";
        return super.getAssignOrZero(name);
    }
}
