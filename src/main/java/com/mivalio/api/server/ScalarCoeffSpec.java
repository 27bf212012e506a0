package com.mivalio.api.server;

/** A coefficient with one entry per group. */
public class ScalarCoeffSpec extends CoeffSpec {
    private static final long serialVersionUID = 1L;

    public ScalarCoeffSpec() {
        this("");
    }

    public ScalarCoeffSpec(String descr) {
        super(1, 1, descr);
    }
}
