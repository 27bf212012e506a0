package com.mivalio.api.server;

/** Initial values, one per dependent variable; the units name the quantity of each row. */
public class InitUnitCoeffSpec extends CoeffSpec {
    private static final long serialVersionUID = 1L;

    public InitUnitCoeffSpec(int n, String[] units) {
        super(n, 1, "Initial_value");
    }

    public boolean isVariable() {
        return false;
    }
}
