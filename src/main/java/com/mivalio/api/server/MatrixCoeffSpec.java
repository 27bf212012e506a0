package com.mivalio.api.server;

/** A coefficient with a rows x cols matrix per group. */
public class MatrixCoeffSpec extends CoeffSpec {
    private static final long serialVersionUID = 1L;

    public MatrixCoeffSpec(int rows, int cols, String descr) {
        super(rows, cols, descr);
    }
}
