/*
 * Runs a solution plot, either by computing plot meshes in this program or by sending a postplot
 * command to MATLAB. The first constructor wraps plot type, expression and view settings in a
 * PlotCmdData, and the second keeps a property set for MATLAB and script output. evalOnServer
 * computes up to two meshes from the workspace solution. evalOnClient reads that server output
 * back and passes the meshes to plotCmdData.showMeshes. A type of 0 turns both methods into a
 * query of the static PlotCmdData.lastPSPlotReused flag, and no plot is made.
 */
package com.mivalio.commands;

import com.mivalio.api.client.FlProperties;
import com.mivalio.post.PlotCmdData;
import com.mivalio.post.PlotType;
import com.mivalio.post.PostDeformData;
import com.mivalio.post.PostGeneralData;
import com.mivalio.post.PostUtil;
import com.mivalio.server.FL;
import com.mivalio.server.MatlabEvaluator;
import com.mivalio.util.CommandUtil;
import com.mivalio.util.CoreUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlStringUtil;
import com.mivalio.view.PlotHolder;
import com.mivalio.view.PlotMesh;
import com.mivalio.xmesh.Solution;

public class PlotCommand extends FlCommand {

    /**
     * True only when MATLAB plotting was requested and the command is not piped; evalOnServer also
     * needs mfileprops to be set before it takes the MATLAB path.
     */
    private boolean plotInMatlab = false;
    private String femEvalStr;
    private String femName;
    private String command;
    private FlProperties mfileprops;
    private PlotCmdData plotCmdData;

    /**
     * The default -1 marks a normal plot call; only the value 0 is treated specially, by both eval
     * methods.
     */
    private int type = -1; // 0 => only report whether the last particle plot was reused


    public PlotCommand(PlotType type, String u, String aStr,
                       PostGeneralData pgd,
                       PostDeformData deform, PlotHolder view,
                       boolean reused,
                       boolean tolerateFewerPlotFunctions) {
        super(false, false, "");
        this.plotCmdData = new PlotCmdData(type, u, aStr,
                                               pgd, deform, view, reused,
                                               tolerateFewerPlotFunctions);
    }

    public PlotCommand(FlProperties plotprops, int viewIndex, boolean piped,
        boolean plotInMatlab) throws FlException {
        super(!piped,
              false,
              null);    // no cmd
        mfileprops = plotprops;
        // The test below reads the argument, not this field, so a piped command still captures the
        // fem string and name even though it never plots in MATLAB.
        this.plotInMatlab = plotInMatlab && !piped;
        if (plotInMatlab) {
            femEvalStr = CoreUtil.xFemToMatlab(CoreUtil.getXFem());
            femName = CoreUtil.getXFem().toMatlabVariable();
        }
        PostUtil.translate2Matlab(0,plotprops,viewIndex);
        // Starts with an empty PlotCmdData, and evalOnServer checks isEmpty() on it before
        // computing any meshes.
        plotCmdData = new PlotCmdData();
    }

    // Not a normal plot call
    public PlotCommand(int type) {
	// plotCmdData and mfileprops stay null here, so the type 0 branches in both eval methods
	// return before they reach either of them.
	this.type = type;
    }

    /**
     * Compute and return the plot meshes: the first one and, if present,
     * a second one.
     * Nothing is computed when doHistory() returns true.
     */
    public CommandOutput evalOnServer() throws FlException {
	// Returns the reuse flag of the last particle plot as the single output, without computing
	// anything.
	if (type == 0)
	{
	    CommandOutput out = new CommandOutput(1); // one output argument
	    out.set(0, PlotCmdData.lastPSPlotReused);
	    return out;
	}
	
        // Both meshes stay null when doHistory() is true or the data is empty, so slot 0 of the
        // output then holds null.
        PlotMesh p0 = null, p1 = null;
        if (plotInMatlab && mfileprops!= null) {
            postProcessInMatlab();
            return null;
        }
        boolean nullWrite = plotCmdData.isEmpty();  // Compute only
        if (!doHistory() && !nullWrite) {
            Solution sol = FL.getWorkSpace().getSolution();
            // Index 0 holds the main mesh and index 1 the second mesh, which may be null.
            PlotMesh[] meshes = plotCmdData.computeMeshes(sol, null,
                                                    false);
            p0 = meshes[0];
            p1 = meshes[1];
        }
        CommandOutput out = new CommandOutput(2);  // 2 output arguments
        out.set(0, p0);
        // Slot 1 is filled only when a second mesh exists, and the client reads it back as shown
        // in evalOnClient.
        if (p1 != null) {
            out.set(1, p1);
            // A freshly computed second mesh becomes the workspace's particle plot mesh, while a
            // reused one leaves the stored mesh in place.
            if (!PlotCmdData.lastPSPlotReused) {
                FL.getWorkSpace().setParticlePlotMesh(p1);
            }
        }
        return out;
    }

    public CommandOutput evalOnClient() throws FlException {
	// A type 0 query has nothing to show on the client.
	if (type == 0)
	    return null;

        if (!doHistory()) {
            CommandOutput out = getCommandOutput();  // get on server
            PlotMesh[] esols = {(PlotMesh)out.get(0), null};
            // Slot 1 is read unless isReused() is true and hasSecondMesh() is false; in that one case the second mesh
            // stays null.
            if (plotCmdData.isReused() &&
                plotCmdData.hasSecondMesh()) {
                esols[1] = (PlotMesh)out.get(1);
            } else if (!plotCmdData.isReused()) {
                esols[1] = (PlotMesh) out.get(1);
            }
            plotCmdData.showMeshes(esols);
        }
        // The MATLAB fem string is released once the client side has finished.
        femEvalStr = null;
        return null;  // no return variables
    }

    private void postProcessInMatlab() throws FlException {
        // Builds a postplot call whose first argument is the literal fem, followed by the stored
        // property/value pairs.
        command = CommandUtil.createCommand
            ("postplot",
             FlStringUtil.merge(new String[] {"fem"},
                                mfileprops.toPropertyValues()));
        MatlabEvaluator.eval("postprocgui", new Object[] {femEvalStr,
                                                     femName, command}, 0);
    }

    // Command capabilities
    public boolean canBePipedFromRoot() {
        return false;
    }

    public boolean clearReferences() {
        return true;
    }

    public boolean isFemLevel() {
        return true;
    }

    // MATLAB routines
    public String toMatlab() throws FlException {
        String c = "";
        if (mfileprops != null) {
            // With a property set, the script line calls postplot on the model name from
            // getXFemName; otherwise the stored command is wrapped in flplot.
            command = CommandUtil.wrapCmdPerProp("postplot",
                                                 FlStringUtil.merge(
                new String[] {getXFemName(this)},
                mfileprops.toPropertyValues()), 1);
        } else {
            command = "flplot(" + command + ")";
        }
        return "\n% Plot solution\n" + command + "\n";
    }

    // UNDO
    public boolean isRemovableByMeshUndo() {
        return true;
    }

}
