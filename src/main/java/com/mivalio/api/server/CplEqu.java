package com.mivalio.api.server;

/**
 * The coefficients of a coupling element on one side (source or destination) at an entity
 * dimension, grouped by domain like any equation.
 */
public class CplEqu extends Equ {
    private static final long serialVersionUID = 1L;

    public CplEqu(int edim) {
        super(edim);
    }
}
