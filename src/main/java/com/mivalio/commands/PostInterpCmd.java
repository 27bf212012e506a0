/*
 * Evaluates expressions at a given set of points on the workspace mesh and solution, and returns
 * the values as a matrix. Two constructors build the property set from separate arguments:
 * geomnum, phase and ext always, then either t or solnum, usenan, and optionally edim and frame. A
 * third constructor clones a ready-made property set. evalOnServer fails unless a solution exists.
 * It attaches the solution, has PostUtilServer.postInterpD fill a PostData sized from the outer
 * length of points, and returns that PostData's data array.
 */
package com.mivalio.commands;

import com.mivalio.api.client.FlProperties;
import com.mivalio.post.PostData;
import com.mivalio.post.PostUtilServer;
import com.mivalio.server.FL;
import com.mivalio.util.CommandUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.Prop;
import com.mivalio.xmesh.Solution;
import com.mivalio.xmesh.Xmesh;

public class PostInterpCmd extends FlCommand {

    private double[][] points;
    private String[] exprs;
    private FlProperties properties;

    public PostInterpCmd(String[] exprs, double[][] points,
                         int solnum, double time, boolean useTime,
                         int[] geomnum, double phase, double ext, 
                         String useNaN, String tagString) {
        super();
        this.exprs = exprs;
        this.points = points;
        this.properties = new FlProperties();
        properties.addProp("geomnum",
                           CommandUtil.delimitedString(geomnum, ","), 2);
        properties.addProp("phase", String.valueOf(phase), 3);
        properties.addProp("ext", String.valueOf(ext), 3);
        // Only one of t and solnum is stored, so with useTime set the solnum argument is ignored.
        if (useTime) {
            properties.addProp("t", String.valueOf(time), 9);
        } else {
            properties.addProp("solnum", String.valueOf(solnum), 2);
        }
        properties.addProp("usenan", useNaN);
    }

    public PostInterpCmd(String[] exprs, double[][] points,
                         int solnum, double time,
                         boolean useTime, int[] geomnum, double phase,
                         double ext, String useNaN, int ndim, String tagString,
                         String frameName) {
        // Builds the base property set first, then adds edim and, when a frame name is given, a
        // single-entry frame vector.
        this(exprs, points, solnum, time, useTime, geomnum, phase, ext,
             useNaN, tagString);
        properties.addProp("edim", String.valueOf(ndim));
        if (frameName != null) {
            properties.addPropVecStr("frame", new String[]{frameName});
        }
    }

    public PostInterpCmd(String[] exprs, double[][] points, FlProperties prop) {
        super();
        this.exprs = exprs;
        this.points = points;
        this.properties = (FlProperties) prop.clone();
    }
    
    public CommandOutput evalOnServer() throws FlException {
        Xmesh xmesh = FL.getWorkSpace().getXmesh();
        Solution sol = FL.getWorkSpace().getSolution();
        // Stops before any property or interpolation work when the workspace holds no solution.
        if (sol == null)
            throw new FlException("No_solution_exists.");
        Prop metaprop = this.properties.toProp();
        metaprop.initSolution("u", sol);
        // ncP counts the outer rows of points and is used for both PostData dimensions.
        int ncP = this.points.length;
        PostData out = new PostData(ncP,ncP);
        // geomnum is checked before it is read as an integer vector for postInterpD.
        metaprop.check("geomnum");
        int[] geomnum = metaprop.getVectorInt("geomnum");
        PostUtilServer.postInterpD(exprs, xmesh, metaprop, out, this.points,
                                   geomnum, false);
        double[][] data = out.getD();
        CommandOutput cmdout = new CommandOutput(1); // One argument
        // Only the data array of the PostData is returned, and its points and elements are not.
        cmdout.set(0, data); // the interpolated data
        return cmdout;
    }
}
