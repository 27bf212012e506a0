package com.mivalio.api.server;

import java.util.ArrayList;

/**
 * A mapped extrusion in a frame: operators that evaluate an expression at the transformed
 * position of each point (one transformation per operator).
 */
public class ElMapExtr extends Elem {
    private static final long serialVersionUID = 1L;

    public ElMapExtr(String frame) {
        super("elmapextr");
        addVar("frame", frame);
    }

    /** The operator names and, per entity group, which operators apply (on dimension edim). */
    public void addOps(String[] names, Equ equ, int edim) {
        addVar("opname", names);
        addEqu(equ, edim);
    }

    /** The coordinates of the transformed position, one list per operator (null: identity). */
    public void setTransExpr(ArrayList trans) {
        setParam("transexpr", trans);
    }
}
