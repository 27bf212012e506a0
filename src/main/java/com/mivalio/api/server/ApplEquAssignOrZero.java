package com.mivalio.api.server;

/** AssignOrZero for the coefficients of settings in one group. */
public class ApplEquAssignOrZero extends AssignOrZero {
    protected final ApplEqu equ;
    protected final int group;

    public ApplEquAssignOrZero(ApplEqu equ, int group) {
        this.equ = equ;
        this.group = group;
    }

    public String getAssignOrZero(String name) {
        return equ.getAssignOrZero(name, group);
    }
}
