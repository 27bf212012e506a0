package com.mivalio.api.server;

/** The shape functions of a group: a list of shape-function expressions, empty to start with. */
public class ShapeCoeffSpec extends CoeffSpec {
    private static final long serialVersionUID = 1L;

    public ShapeCoeffSpec() {
        super(0, 1, "Shape_functions");
    }

    public boolean isVariable() {
        return false;
    }
}
