package com.mivalio.api.server;

/** A coefficient with one entry per component (per dependent variable or direction). */
public class TensorCoeffSpec extends CoeffSpec {
    private static final long serialVersionUID = 1L;
    private final boolean vector;

    public TensorCoeffSpec(int n, boolean vector, String descr) {
        super(n, 1, descr);
        this.vector = vector;
    }

    public boolean isVariable() {
        return vector;
    }
}
