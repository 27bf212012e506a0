/*
 * Exports the model as a Simulink or state-space structure by calling the MATLAB-side routine
 * "femsimserver" instead of running a Java solver. The constructor builds an anonymous Solver that
 * carries the MATLAB command and structure name, and hands it to SolveCommand. It also copies the
 * output expressions, points and input parameters. When reduction is on, it captures the XFem's
 * MATLAB text and variable as well. runSolver passes all of these to MATLAB with dialogs
 * suppressed, and structType picks the title and log text.
 */
package com.mivalio.commands;

import com.mivalio.api.client.FlProperties;
import com.mivalio.api.client.Solver;
import com.mivalio.api.client.SolverTab;
import com.mivalio.api.server.XFem;
import com.mivalio.gui.FemsimParameters;
import com.mivalio.gui.Gui;
import com.mivalio.server.FlRunnable;
import com.mivalio.server.MatlabEvaluator;
import com.mivalio.server.MlError;
import com.mivalio.solver.FlSolver;
import com.mivalio.util.CoreUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.Prop;
import com.mivalio.xmesh.Solution;
import com.mivalio.xmesh.Xmesh;

public class FemsimCommand extends SolveCommand {
    
    /**
     * 0 selects the Simulink wording, 1 and 2 the state-space structure, and 3 the state-space
     * object; any other value gives an empty log message.
     */
    private int structType;
    private String structName;
    private String outExprs;
    private String outPoints;
    private String outParams;
    private String xfemToMatlab;
    private String xfemToMatlabVariable;

    public FemsimCommand(FemsimParameters parameters, int[] indices) throws FlException {
        super(createSolver(parameters.getSolverProps(), parameters.getMatlabCommand(), parameters.getStructName()), 1, indices);

        this.structType = parameters.getStructType();
        this.structName = parameters.getStructName();
        this.outExprs = parameters.getOutputExprs();
        this.outPoints = parameters.getOutputPoints();
        this.outParams = parameters.getInputParams();

        // Only the exact string "on" fills the two xfem fields; otherwise they stay null and are
        // still passed to MATLAB as null.
        String reduction = parameters.getString("reduction");
        if (reduction != null && reduction.equals("on")) {
            XFem xFem = CoreUtil.getXFem();
            xfemToMatlab = CoreUtil.xFemToMatlab(xFem);
            xfemToMatlabVariable = xFem.toMatlabVariable();
        }
    }

    /**
     * Returns null; runSolver never uses its solver argument, so nothing here is needed.
     */
    protected FlSolver createSolver(Xmesh xmesh, Prop solverProp, Prop otherProp, Solution solution) throws FlException {
        return null;
    }

    protected void runSolver(FlSolver solver, Xmesh xmesh, Prop prop) throws FlException {
        // The order of these arguments is the positional contract with femsimserver; structType is
        // boxed as a Double for the MATLAB side.
        Object[] args = new Object[] {this.xfemToMatlab, this.xfemToMatlabVariable, xmesh, prop,
                                      this.outExprs, this.outPoints, this.outParams, new Double(this.structType), this.structName};
        // The current flag is saved so the finally block restores it whether eval throws, MlError
        // is raised, or the call succeeds.
        boolean showDialogEnabled = FlRunnable.getShowDialogEnabled();
        FlRunnable.setShowDialogEnabled(false);

        String errorMessage;
        try {
            // One output is requested, a String; an empty string means success, and any other text
            // is rethrown as MlError.
            errorMessage = (String)MatlabEvaluator.eval("femsimserver", args, 1);
            if (errorMessage.length() > 0) {
                throw new MlError(errorMessage);
            }
        } finally {
            FlRunnable.setShowDialogEnabled(showDialogEnabled);
        }
    }

    protected String getSolveTitle() {
        // Only type 0 is titled Simulink; every other value, including 3, counts as state-space.
        return this.structType == 0 ? "Simulink export" : "State-space export";
    }

    public String getLogMessage() {
        switch(this.structType) {
        case 0:
            return (new StringBuffer()).append("Exported_FEM_Simulink_structure_as_'X'#").append(this.structName).toString();
        case 1:
        case 2:
            return (new StringBuffer()).append("Exported_FEM_state-space_structure_as_'X'#").append(this.structName).toString();
        case 3:
            return (new StringBuffer()).append("Exported_FEM_state-space_object_as_'X'#").append(this.structName).toString();
        }
        return "";
    }

    /**
     * Only the MATLAB command and structure name carry data. getMatlabOutput ignores its argument
     * and always returns the structure name, the tabs are empty, and abbrev, type and name are
     * blank.
     */
    private static Solver createSolver(FlProperties properties, final String simMatlabCommand, final String simStructName) {
        Solver solver = new Solver(Gui.getSolveModel()) {
            private final String femSimStructName = simStructName;
            private final String femSimMatlabCommand = simMatlabCommand;

            public String getMatlabOutput(String name) {
                return this.femSimStructName;
            }

            public String getMatlabCommand() {
                return this.femSimMatlabCommand;
            }

            public String getAbbrev() {
                return "";
            }

            public String getType() {
                return "";
            }

            public String getName() {
                return "";
            }

            protected SolverTab[] tabs() {
                return new SolverTab[0];
            }
        };
        solver.setProperties(properties);
        return solver;
    }
}
