/*
 * Resolves a setting name to "1" when the group's value of that coefficient is the single number
 * one, and otherwise falls back to the parent's assign-or-zero lookup.
 */
package com.mivalio.api.server;

/** Like ApplEquAssignOrZero, and "1" where the value in the group is one. */
public class ApplEquAssignOneOrZero extends ApplEquAssignOrZero {

    public ApplEquAssignOneOrZero(ApplEqu equ, int group) {
        super(equ, group);
    }

    public String getAssignOrZero(String name) {
        Coeff c = equ.get(name);
        if (c != null && isOne(c.get(group)))
            return "1";
        return super.getAssignOrZero(name);
    }

    static boolean isOne(CoeffValue v) {
        // Needs one row holding one numeric entry that parses to 1, so " 1.0 " passes after the
        // trim.
        return v.length() == 1 && v.length(0) == 1 && CoeffSpec.isNumber(v.getPlain(0, 0))
            && Double.parseDouble(v.getPlain(0, 0).trim()) == 1;
    }
}
