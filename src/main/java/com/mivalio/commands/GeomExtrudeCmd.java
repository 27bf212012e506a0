/*
 * Extrudes each selected 2D geometry into a new object, with per-step distances, x/y scale and
 * displacement, twist and face handling. The server side parses the expression strings into
 * numeric vectors, checks that their lengths agree, calls extrude on every geometry and records
 * both the new tags and the parsed vectors in an eight-slot output. The client side reloads those
 * vectors from that output, and redo reuses them without parsing again. The original expression
 * strings are kept for MATLAB export.
 */
package com.mivalio.commands;

import com.mivalio.geom.JGeom;
import com.mivalio.geom.WorkPlane;
import com.mivalio.server.FlParser;
import com.mivalio.util.CommandUtil;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlStringUtil;

public class GeomExtrudeCmd extends Geom2DExtendCmd {

    // Set by interactive command
    private String distanceExpr;
    /**
     * Index 0 holds the x expression and index 1 the y expression, both for the scale and for the
     * displacement arrays.
     */
    private String[] scaleExpr;
    private String[] dispExpr;
    private String twistExpr;
    private boolean delFaces;

    // Set by parser in eval
    private double[] distance;
    private double[] xScale;
    private double[] yScale;
    private double[] xDisp;
    private double[] yDisp;
    /**
     * Stored in radians: evalExtension converts the parsed degrees before storing the vector here.
     */
    private double[] twist;


    public GeomExtrudeCmd(String[] geomTags, String modelName,
                          String distanceExpr, String[] scaleExpr, String[] dispExpr,
                          String twistExpr, boolean delFaces,
                          String bpTag, WorkPlane wrkpln) {
        super("Extrude", geomTags, modelName, bpTag, "EXT", wrkpln);
        this.distanceExpr = distanceExpr;
        this.scaleExpr = scaleExpr;
        this.dispExpr = dispExpr;
        this.twistExpr = twistExpr;
        this.delFaces = delFaces;
    }

    @Override
    public CommandOutput evalOnServer()
    throws FlException
    {
        return evalExtension(null, true);
    }

    protected CommandOutput evalExtension(String[] extendedTags, boolean doEval)
    throws FlException
    {
        CommandOutput out  = new CommandOutput(8);
        JGeom[] newGeoms = new JGeom[tags.length];
        distance = FlParser.evalVector(distanceExpr, "distance");
        // The distance vector sets the length every other vector must match, so the call below
        // only checks that it is not empty.
        int len = distance.length;
        checkSize(len, len, "distance");
        // Each of the remaining vectors may have either len entries or exactly one; for distance
        // "1 2 3", a scale x of "2" passes but "2 4" throws.
        xScale = FlParser.evalVector(scaleExpr[0], "scale x");
        checkSize(len, xScale.length, "scale x");
        yScale = FlParser.evalVector(scaleExpr[1], "scale y");
        checkSize(len, yScale.length, "scale y");
        xDisp = FlParser.evalVector(dispExpr[0], "displacement x");
        checkSize(len, xDisp.length, "displacement x");
        yDisp = FlParser.evalVector(dispExpr[1], "displacement y");
        checkSize(len, yDisp.length, "displacement y");
        twist = FlParser.evalVector(twistExpr, "twist");
        // Degrees become radians before the size check; the length does not change, so the check
        // is unaffected.
        twist = FlArrayUtil.mul(twist, Math.PI / 180.0);
        checkSize(len, twist.length, "twist");
        // When doEval is false, only the parsed vectors are returned and no geometry is built or
        // stored.
        if(doEval) {
            for(int i = 0; i < tags.length; i++)
                newGeoms[i] = getGeom(tags[i]).extrude(distance,
                                                                  xScale, yScale,
                                                                  xDisp, yDisp,
                                                                  twist, delFaces,
                                                                  workPlane);
            // A null extendedTags means new tags are allocated; otherwise the results replace the
            // geometries already stored under the given tags.
            if(extendedTags == null) {
                String[] tag = addGeoms(newGeoms);
                out.set(0, tag);
            } else {
                setGeoms(extendedTags, newGeoms);
                out.set(0, extendedTags);
            }
        }
        // Slots 1 to 6 are read back by position in loadParameters, so the order here must match
        // it.
        out.set(1, distance);
        out.set(2, xScale);
        out.set(3, yScale);
        out.set(4, xDisp);
        out.set(5, yDisp);
        out.set(6, twist);
        out.set(7, delFaces);
        return out;
    }

    private void checkSize(int expected, int nActual, String prop)
    throws FlException
    {
        // An empty result is reported with the property name, while a length mismatch is reported
        // without one.
        if(nActual == 0) {
            FlException ex = new FlException("Expression_must_not_be_empty");
            ex.addParameterPair("Property_name", prop);
            throw ex;
        } else if(expected != nActual && nActual != 1)
            throw new FlException("All_rows_must_have_the_same_length");
    }

    @Override
    public CommandOutput evalOnClient()
    throws FlException
    {
        // Take the parsed values from the server output if not yet set.
        loadParameters();
        return super.evalOnClient();
    }

    public void loadParameters()
    {
        // Only xScale is tested, because evalExtension and this method both set all six vectors
        // together.
        if (xScale == null) {
            distance = (double[]) getCommandOutput().get(1);
            xScale = (double[]) getCommandOutput().get(2);
            yScale = (double[]) getCommandOutput().get(3);
            xDisp = (double[]) getCommandOutput().get(4);
            yDisp = (double[]) getCommandOutput().get(5);
            twist = (double[]) getCommandOutput().get(6);
        }
    }

    @Override
    public void redoOnServer()
    throws FlException
    {
        JGeom[] newGeoms = new JGeom[tags.length];
        for(int i = 0; i < tags.length; i++)
            newGeoms[i] = getGeom(tags[i]).extrude(distance, xScale, yScale,
                                                               xDisp, yDisp, twist, delFaces, workPlane);
        // Reuses the vectors parsed earlier, so evalExtension or loadParameters must have run
        // first, or extrude receives nulls.
        setGeoms(extendedTags, newGeoms);
    }

    @Override
    public String toMatlab()
    {
        // The null placed in front becomes the first argument before the name/value pairs from
        // getMatlabArgs.
        return createCommands("extrude", FlStringUtil.merge(new String[] {null}, getMatlabArgs()));
    }

    protected String[] getMatlabArgs()
    {
        String[] extent = new String[2];
        String[] disp = new String[2];
        extent[0] = scaleExpr[0];
        extent[1] = scaleExpr[1];
        disp[0] = dispExpr[0];
        disp[1] = dispExpr[1];
        for(int i = 0; i < extent.length; i++) {
            extent[i] = FlStringUtil.convertExprToMatlab(extent[i]);
            disp[i] = FlStringUtil.convertExprToMatlab(disp[i]);
        }
        // Built from the parsed twist values, which are in radians, and not from twistExpr.
        String twistS = FlStringUtil.convertExprToMatlab(twist.length == 1 ? FlStringUtil.valueOf(twist[0]) : CommandUtil.array(twist));
        int len = distance.length;
        // A scalar is spread to the number of steps, for example scale x "2" with three distances
        // becomes "(2)*ones(1,3)".
        if(len > 1 && xScale.length == 1)
            extent[0] = "(" + extent[0] + ")*ones(1," + len + ")";
        if(len > 1 && yScale.length == 1)
            extent[1] = "(" + extent[1] + ")*ones(1," + len + ")";
        if(len > 1 && xDisp.length == 1)
            disp[0] = "(" + disp[0] + ")*ones(1," + len + ")";
        if(len > 1 && yDisp.length == 1)
            disp[1] = "(" + disp[1] + ")*ones(1," + len + ")";
        if(len > 1 && twist.length == 1)
            twistS = "(" + twistS + ")*ones(1," + len + ")";
        // Name/value pairs: scale and displ become two-row matrices, with the x row above the y
        // row.
        return new String[] {
            "'distance'", "[" + FlStringUtil.convertExprToMatlab(distanceExpr) + "]",
            "'scale'", "[" + CommandUtil.delimitedString(extent, ";") + "]",
            "'displ'", "[" + CommandUtil.delimitedString(disp, ";") + "]",
            "'twist'", "[" + twistS + "]",
            "'face'", delFaces ? "'all'" : "'none'",
            "'wrkpln'", CommandUtil.matrix(workPlane.getMatrix())
        };
    }

    @Override
    public String getLogMessage()
    {
        return "Extruding_geometry_to_X#" + getSecondModelName();
    }
}
