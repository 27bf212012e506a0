package com.mivalio.api.server;

/** A scalar coefficient holding a name rather than an expression; it starts empty. */
public class EmptyStringScalarCoeffSpec extends ScalarCoeffSpec {
    private static final long serialVersionUID = 1L;

    public EmptyStringScalarCoeffSpec(String descr) {
        super(descr);
    }

    public boolean isVariable() {
        return false;
    }

    String defaultEntry() {
        return "";
    }
}
