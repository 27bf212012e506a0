package com.mivalio.gui;

import com.mivalio.api.client.FlProperties;

/**
 * The settings of an export of the model as a Simulink (type 0) or state-space (types 1 to 3)
 * structure: the solver properties, the structure's name, its outputs (expressions, points),
 * its input parameters, and options such as "reduction".
 */
public class FemsimParameters {
    private final FlProperties solverProps;
    private final FlProperties options = new FlProperties();
    private final int type;
    private final String name;
    private final String outExprs;
    private final String outPoints;
    private final String outParams;

    public FemsimParameters(FlProperties solverProps, int type, String name, String outExprs,
                            String outPoints, String outParams) {
        this.solverProps = solverProps;
        this.type = type;
        this.name = name;
        this.outExprs = outExprs;
        this.outPoints = outPoints;
        this.outParams = outParams;
    }

    /** Sets an option, e.g. "reduction" to "on". */
    public void setOption(String name, String value) {
        options.init(name, value);
    }

    public String getString(String name) {
        return options.getString(name);
    }

    /** The script function that makes the structure. */
    public String b() {
        return type == 0 ? "femsim" : "femstate";
    }

    /** The structure type. */
    public int c() {
        return type;
    }

    /** The structure's name. */
    public String e() {
        return name;
    }

    /** The solver properties. */
    public FlProperties h() {
        return solverProps;
    }

    /** The output expressions. */
    public String i() {
        return outExprs;
    }

    /** The output points. */
    public String j() {
        return outPoints;
    }

    /** The input parameters. */
    public String k() {
        return outParams;
    }
}
