package com.mivalio.api.server;

/** Global constants of the model: addVar(name, expression). */
public class ElemElConst extends Elem {
    private static final long serialVersionUID = 1L;

    public ElemElConst() {
        super("elconst");
    }
}
