/*
 * Integrates one or more expressions over the mesh and solution that xmeshTag selects in the
 * workspace. evalOnServer reads expr from the properties and turns the remaining properties into a
 * Prop with the solution attached. It then calls integrate, which subclasses can override and
 * which defaults to Xmesh.postInt. The raw result is returned either as is or as one
 * complex-number string per expression. toMatlab writes a numbered postint assignment, and the
 * static counter behind it is shared by all instances until resetIntCounter sets it back to 1.
 */
package com.mivalio.commands;

import com.mivalio.api.client.FlProperties;
import com.mivalio.gui.Gui;
import com.mivalio.server.FL;
import com.mivalio.util.CommandUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlNumberUtil;
import com.mivalio.util.FlStringUtil;
import com.mivalio.util.Prop;
import com.mivalio.xmesh.Solution;
import com.mivalio.xmesh.Xmesh;

public class PostIntCommand extends FlCommand {
    /**
     * Shared by every instance, and each toMatlab call takes the current value and then increments
     * it.
     */
    protected static int intCounter = 1;
    private FlProperties flProperties;
    protected boolean returnString;
    /**
     * Only the constructor that also takes file properties reads the preference; the other
     * constructors leave this false.
     */
    private boolean fullPrecision;

    /**
     * Selects both the mesh and the solution in the workspace, and only the three-argument
     * constructor changes it from xfem.
     */
    private String xmeshTag = "xfem";

    protected String command;
    protected FlProperties mfileprops;
    
    public PostIntCommand()  {
	super(true,false,null);
    }
    
    public PostIntCommand(FlProperties properties,
                          FlProperties fileprops) {
       super(true,
	     false,
	     null);    // no cmd
        this.flProperties = properties;
		this.mfileprops = fileprops;
		// Commands built with file properties always return formatted strings.
		returnString = true;
		fullPrecision = Gui.getPreferences().getBoolean("post.fullprecision");
    }
    
    public PostIntCommand(FlProperties properties,
                          boolean returnString,
                          String xmeshTag) {
        this.flProperties = properties;
        this.returnString = returnString;
	this.xmeshTag = xmeshTag;
    }

    public PostIntCommand(FlProperties properties,
                          boolean returnString) {
        this.flProperties = properties;
        this.returnString = returnString;
    }

    protected double[][][] integrate(Xmesh xmesh,
                                     String[] exprs,
                                     Prop metaprop) throws FlException {
        return xmesh.postInt(exprs, metaprop);
    }
        
    public CommandOutput evalOnServer() throws FlException {
	Xmesh xmesh = FL.getWorkSpace().getXmesh(xmeshTag);
	Solution sol = FL.getWorkSpace().getSolution(xmeshTag);
	String[] exprs = flProperties.getStringArray("expr");
	// expr is removed before toProp, so the expressions reach integrate separately and not as a
	// property. It is removed from a copy, so flProperties itself keeps expr.
	FlProperties props = (FlProperties) flProperties.clone();
	props.removeProp("expr");
	Prop p= props.toProp();
	p.initSolution("u",sol);
	double[][][] out = integrate(xmesh, exprs, p);
	if  (!returnString) {
	    return new CommandOutput(out);
	} else {
	    // One string is produced for each entry of the outer result array.
	    String[] ret = new String[out.length];
	    for (int i=0; i<out.length; i++) {
                // Reads the first value of row 0 as the real part and, when a second row exists,
                // the first value of row 1 as the imaginary part; for out[i] = {{2.5}, {-1.0}} the
                // values 2.5 and -1.0 go to complexString.
                double re = out[i][0][0];
                double im = 0;
                if (out[i].length > 1) {
                    im = out[i][1][0];
                }
		ret[i] = FlNumberUtil.complexString(re, im, "i", fullPrecision);
            }
	    return new CommandOutput(ret);
	}
    }

    // MATLAB routines
    public String toMatlab() throws FlException {
        /* Writes e.g.
         * I1 = postint(fem, 'expr', ...)
         */
        FlProperties props = (FlProperties) mfileprops.clone();
        // Only the first expression is written to the script, and the rest of the array is dropped
        // with the property.
        String expr = props.getStringArray("expr")[0];
        props.removeProp("expr");
        String[] arg = FlStringUtil.merge(
            new String[] {getXFemName(this), "'" + expr + "'"},
            props.toPropertyValues());
        // Gives each integral a distinct variable; the third call since the last reset writes I3=.
        String ret = "I" + (intCounter++) + "=";
        command = CommandUtil.wrapCmdPerProp(
            ret + "postint", arg, 2);
        command = "\n% Integrate\n" + command + "\n";
        return command;
    }

    public static void resetIntCounter() {
        intCounter = 1;
    }
}
