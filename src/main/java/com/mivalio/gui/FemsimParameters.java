package com.mivalio.gui;

import com.mivalio.api.client.FlProperties;

/**
 * The settings of an export of the model as a Simulink (type 0) or state-space (types 1 to 3)
 * structure: the solver properties, the structure's name, its outputs (expressions, points),
 * its input parameters, and options such as "reduction".
 */
public class FemsimParameters {
    /**
     * What the main window's Simulink export asks for (message keys with their defaults): the
     * structure's name, its outputs, its input parameters and the option "reduction" ("on" hands
     * the model to MATLAB for a reduced-order structure).
     */
    public static final String[] SIMULINK_ARGUMENTS = {"Structure_name=fem", "Output_expressions",
        "Output_points", "Input_parameters", "Reduction=off"};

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

    /**
     * The Simulink export of the current model with the values typed for SIMULINK_ARGUMENTS: the
     * current solver's properties, the options set.
     */
    public static FemsimParameters simulink(String[] args) {
        FlProperties props = (FlProperties) Gui.getSolveModel().getCurrSolver().getProperties().clone();
        FemsimParameters p = new FemsimParameters(props, 0, args[0], args[1], args[2], args[3]);
        p.setOption("reduction", args[4]);
        return p;
    }

    /** Sets an option, e.g. "reduction" to "on". */
    public void setOption(String name, String value) {
        options.init(name, value);
    }

    public String getString(String name) {
        return options.getString(name);
    }

    /** The script function that makes the structure. */
    public String getMatlabCommand() {
        return type == 0 ? "femsim" : "femstate";
    }

    /** The structure type. */
    public int getStructType() {
        return type;
    }

    /** The structure's name. */
    public String getStructName() {
        return name;
    }

    /** The solver properties. */
    public FlProperties getSolverProps() {
        return solverProps;
    }

    /** The output expressions. */
    public String getOutputExprs() {
        return outExprs;
    }

    /** The output points. */
    public String getOutputPoints() {
        return outPoints;
    }

    /** The input parameters. */
    public String getInputParams() {
        return outParams;
    }
}
