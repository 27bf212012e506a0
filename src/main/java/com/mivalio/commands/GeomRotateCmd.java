/*
 * Rotates geometries in place about a center, both on the server and in the client view, with undo
 * and redo. Values come either as numbers or as expressions. evalOnServer parses expressions only
 * when no numeric center is stored, converts degrees to radians, and returns angle, axis and
 * center in slots 0 to 2, which evalOnClient reads for drawing. Undo and redo reuse those values
 * with the negated or original angle, and a zero angle changes nothing.
 */
package com.mivalio.commands;

import com.mivalio.geom.JGeom;
import com.mivalio.server.FlParser;
import com.mivalio.util.CommandUtil;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlException;
import com.mivalio.view.util.DrawUtil;

public class GeomRotateCmd extends GeomCommand {

    private String[] tags;
    private double angle;
    private double[] axis;
    private double[] center;
    private String angleExpr;
    private String[] axisExpr;
    private String[] centerExpr;


    public GeomRotateCmd(String[] tags, String angleExpr, String[] axisExpr, String[] centerExpr)
    {
        // Expression form: center stays null, so evalOnServer parses the expressions.
        this(tags, 0, null, null, angleExpr, axisExpr, centerExpr);
    }

    public GeomRotateCmd(String[] tags, double angle, double[] axis, double[] center)
    {
        // Numeric form: the angle is used as given, with no degree conversion.
        this(tags, angle, axis, center, null, null, null);
    }

    private GeomRotateCmd(String[] tags, double angle, double[] axis, double[] center, String angleExpr, String[] axisExpr,
            String[] centerExpr)
    {
        super(true, true, "Rotate");
        this.tags = tags;
        this.angle = angle;
        this.axis = axis;
        this.center = center;
        this.angleExpr = angleExpr;
        this.axisExpr = axisExpr;
        this.centerExpr = centerExpr;
    }

    public CommandOutput evalOnServer() throws FlException {
        CommandOutput com = new CommandOutput(3);
        // A null center marks the expression form; numeric values skip this whole block.
        if (this.center == null) {
            // For example, 90 degrees becomes about 1.5708 radians.
            this.angle = FlParser.parseDouble(this.angleExpr) * Math.PI / 180;
            this.center = FlParser.parseDouble(this.centerExpr);
            // axisExpr may be null, which leaves axis null; toMatlab then writes a call without an
            // axis argument.
            if (this.axisExpr != null) {
                this.axis = FlParser.parseDouble(this.axisExpr);
                // A two-entry axis is scaled by pi/180 like an angle, e.g. {90, 0} becomes about
                // {1.5708, 0}; other lengths stay as parsed.
                if (this.axis.length == 2) {
                    this.axis = FlArrayUtil.mul(this.axis, Math.PI / 180);
                }
            }
        }
        rotateTags(this.angle, this.axis, this.center);
        com.set(0, this.angle);
        com.set(1, this.axis);
        com.set(2, this.center);
        return com;
    }

    public CommandOutput evalOnClient() throws FlException {
        this.angle = getCommandOutput().getDouble(0);
        this.axis = (double[]) getCommandOutput().get(1);
        this.center = (double[]) getCommandOutput().get(2);
        drawRotate(this.angle, this.axis, this.center);
        return null;
    }

    public void undoOnServer() throws FlException {
        // The same axis and center with the opposite angle undoes the rotation.
        rotateTags(-this.angle, this.axis, this.center);
    }

    public void undoOnClient() throws FlException {
        drawRotate(-this.angle, this.axis, this.center);
    }

    public void redoOnServer() throws FlException {
        rotateTags(this.angle, this.axis, this.center);
    }

    public void redoOnClient() throws FlException {
        drawRotate(this.angle, this.axis, this.center);
    }

    public String toMatlab() {
        StringBuffer command = new StringBuffer();
        String cen = this.centerExpr == null ? CommandUtil.array(this.center) : CommandUtil.array(this.centerExpr);
        String axi = null;
        // True whenever an axis is present, whatever its length.
        boolean axis2D = this.axis != null;
        if (axis2D) {
            // The expression text is kept only for a three-entry axis. Two-entry axes were
            // converted on the server, so their numbers are written instead.
            if (this.axisExpr == null || this.axisExpr.length != 3) {
                axi = CommandUtil.array(this.axis);
            } else {
                axi = CommandUtil.array(this.axisExpr);
            }
        }
        for (int i = 0; i < this.tags.length; i++) {
            if (i > 0)
                command.append('\n');
            // Gives e.g. g1=rotate(g1,angle,axi,cen); without an axis the axi argument is left
            // out.
            if (axis2D) {
                command.append(new StringBuffer().append(this.tags[i]).append("=rotate(").append(this.tags[i])
                    .append(",").append(this.angle).append(",").append(axi).append(",").append(cen)
                    .append(");").toString());
            } else {
                command.append(new StringBuffer().append(this.tags[i]).append("=rotate(").append(this.tags[i])
                    .append(",").append(this.angle).append(",").append(cen).append(");").toString());
            }
        }
        return command.toString();
    }

    private void rotateTags(double ang, double[] axi, double[] cen) throws FlException {
        // Skips only an exact zero; any other angle rotates.
        if (ang == 0)
            return;
        JGeom[] old = getGeoms(this.tags);
        JGeom[] out = new JGeom [this.tags.length];
        for (int i = 0; i < old.length; i++) {
            out[i] = old[i].rotate(ang, axi, cen);
        }
        setGeoms(this.tags, out);
    }

    private void drawRotate(double angle, double[] axis, double[] center) throws FlException {
        if (angle == 0)
            return;
        DrawUtil.rotate(getViewSet(), getGeomObjects(this.tags), angle, axis, center);
    }

    public FlCommand getReverseCommand() {
        // Numeric form with the opposite angle; once evalOnServer has set center, the reverse
        // command skips parsing.
        return new GeomRotateCmd(this.tags, -this.angle, this.axis, this.center);
    }

}
