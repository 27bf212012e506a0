/*
 * Revolves geometries about an axis in a work plane, building the axis either from two points or
 * from a point and an angle from the x axis. evalExtension parses the inputs, converts the angles
 * from degrees to radians and builds the axis. When asked, it also revolves each input and stores
 * the results; its output carries tags in slot 0, angles in slot 1 and the axis in slot 2.
 * evalOnClient restores angles and axis through loadParameters before the parent's client step,
 * and redoOnServer reuses them with the parent's extendedTags.
 */
package com.mivalio.commands;

import com.mivalio.geom.JGeom;
import com.mivalio.geom.WorkPlane;
import com.mivalio.server.FlParser;
import com.mivalio.util.CommandUtil;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlStringUtil;

public class GeomRevolveCmd extends Geom2DExtendCmd {

    private String[] anglesExpr;
    private String[] point1Expr;
    private String[] point2Expr;
    private String angleFromXaxisExpr;
    private double[] angles;
    private double[][] revaxis;


    /**
     * Two-point form: the axis runs from point1 to point2.
     */
    public GeomRevolveCmd(String[] tags, String prefix, String[] anglesExpr, String[] point1Expr, String[] point2Expr, String pageId,
            WorkPlane workPlane)
    {
        super("Revolve", tags, prefix, pageId, "REV", workPlane);
        this.anglesExpr = anglesExpr;
        this.point1Expr = point1Expr;
        this.point2Expr = point2Expr;
    }

    /**
     * Angle form: the axis starts at point1, with a unit direction at the given angle.
     */
    public GeomRevolveCmd(String[] tags, String prefix, String[] anglesExpr, String[] point1Expr, String angleFromXaxisExpr, String pageId,
            WorkPlane workPlane)
    {
        super("Revolve", tags, prefix, pageId, "REV", workPlane);
        this.anglesExpr = anglesExpr;
        this.point1Expr = point1Expr;
        this.angleFromXaxisExpr = angleFromXaxisExpr;
    }

    public CommandOutput evalOnServer() throws FlException {
        return evalExtension(null, true);
    }

    protected CommandOutput evalExtension(String[] newTags, boolean updateOnServer) throws FlException {
        CommandOutput co = new CommandOutput(3);
        JGeom[] out = new JGeom [this.tags.length];
        double[] p1 = FlParser.parseDouble(this.point1Expr);
        double[] rawAngle = FlParser.parseDouble(this.anglesExpr);
        // Degrees to radians, e.g. 90 becomes about 1.5708.
        this.angles = FlArrayUtil.mul(rawAngle, Math.PI / 180.0);
        // revaxis holds the origin point in the first column and the
        // direction vector in the second
        if (this.point2Expr != null) {
            double[] p2 = FlParser.parseDouble(this.point2Expr);
            // The direction is p2 minus p1 and is not normalized, e.g. p1 = (1, 0) and p2 = (1, 2)
            // give {{1, 0}, {0, 2}}.
            this.revaxis = new double[ ][] { { p1[0], p2[0] - p1[0] },
                { p1[1], p2[1] - p1[1] } };
        } else { // The rotation axis is created from the first point and the
            // angle
            // The angle is measured from positive x axis to the direction vector
            double angleInRad = (FlParser.parseDouble(this.angleFromXaxisExpr)) * Math.PI / 180.0;
            // Unit direction (cos, sin), e.g. 90 degrees gives about (0, 1).
            this.revaxis = new double[ ][] { { p1[0], Math.cos(angleInRad) },
                { p1[1], Math.sin(angleInRad) } };
        }
        // When false, only slots 1 and 2 are set and no geometry is changed.
        if (updateOnServer) {
            for (int i = 0; i < this.tags.length; i++) {
                out[i] = getGeom(this.tags[i]).revolve(this.angles, this.revaxis, this.workPlane);
            }
            // Null means a first evaluation that adds new geometries; given tags are overwritten
            // instead, which keeps names stable.
            if (newTags == null) {
                newTags = addGeoms(out);
                co.set(0, newTags);
            } else {
                setGeoms(newTags, out);
                co.set(0, newTags);
            }
        }
        co.set(1, this.angles);
        co.set(2, this.revaxis);
        return co;
    }

    public CommandOutput evalOnClient() throws FlException {
        loadParameters();
        return super.evalOnClient();
    }

    // Restores the angles and the axis from the command output if not yet set
    public void loadParameters() {
        // Reads slots 1 and 2 only when angles is unset, so values already computed in this
        // instance are kept.
        if (this.angles == null) {
            this.angles = (double[]) getCommandOutput().get(1);
            this.revaxis = (double[][]) getCommandOutput().get(2);
        }
    }

    public void redoOnServer() throws FlException {
        JGeom[] out = new JGeom [this.tags.length];
        for (int i = 0; i < this.tags.length; i++) {
            out[i] = getGeom(this.tags[i]).revolve(this.angles, this.revaxis, this.workPlane);
        }
        // Applies the stored radians and axis again without reparsing.
        setGeoms(this.extendedTags, out);
    }

    public String toMatlab() {
        return createCommands("revolve", FlStringUtil.merge(new String[ ] { null }, getMatlabArgs()));
    }

    protected String[] getMatlabArgs() {
        // Name and value pairs: the angles are written in radians as stored, and the axis as its
        // 2x2 matrix.
        return new String[ ] { "'angles'", CommandUtil.array(this.angles), "'revaxis'",
            CommandUtil.matrix(this.revaxis), "'wrkpln'", CommandUtil.matrix(this.workPlane.getMatrix()) };
    }

    public String getLogMessage() {
        return new StringBuffer().append("Revolving_geometry_to_X#").append(getSecondModelName()).toString();
    }
}
