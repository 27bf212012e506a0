/*
 * Scales tagged objects in place about a center, changing the server geometry and redrawing the
 * client view under the same tags. evalOnServer settles the factors and center, either as numbers
 * passed in or by parsing the expressions, applies them, and returns both in a two-slot output.
 * evalOnClient reads those slots back, so the client works from the server's numbers. Undo, redo
 * and the reverse command reuse the stored arrays and never parse again.
 */
package com.mivalio.commands;

import com.mivalio.geom.JGeom;
import com.mivalio.server.FlParser;
import com.mivalio.util.CommandUtil;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlException;
import com.mivalio.view.util.DrawUtil;

/**
 * Scales objects in place by per-axis factors about a center point.
 */
public class GeomScaleCmd extends GeomCommand {

    private String[] tags;
    private double[] scale;
    private double[] center;
    private String[] scaleExpr;
    private String[] centerExpr;


    /**
     * Leaving scale and center null is what makes evalOnServer parse the expressions.
     */
    public GeomScaleCmd(String[] tags, String[] scaleExpr, String[] centerExpr) {
        this(tags, null, null, scaleExpr, centerExpr);
    }

    /**
     * The expressions stay null here, so toMatlab writes these numbers instead of expression text.
     */
    public GeomScaleCmd(String[] tags, double[] scale, double[] center) {
        this(tags, scale, center, null, null);
    }

    private GeomScaleCmd(String[] tags, double[] scale, double[] center,
        String[] scaleExpr, String[] centerExpr)
    {
        super(true, true, "Scale");
        this.tags = tags;
        this.scale = scale;
        this.center = center;
        this.scaleExpr = scaleExpr;
        this.centerExpr = centerExpr;
    }

    public CommandOutput evalOnServer() throws FlException {
        // Slot 0 holds the factors and slot 1 the center, matching the reads in evalOnClient.
        CommandOutput com = new CommandOutput(2);
        // Parsing happens if either value is missing, so both expressions must be set in that
        // case.
        if (this.scale == null || this.center == null) {
            this.scale = FlParser.parseDouble(this.scaleExpr);
            this.center = FlParser.parseDouble(this.centerExpr);
        }
        scaleTags(this.scale, this.center);
        com.set(0, this.scale);
        com.set(1, this.center);
        return com;
    }

    /**
     * Overwriting the fields with the server's values means client undo and redo use the same
     * numbers as the server.
     */
    public CommandOutput evalOnClient() throws FlException {
        this.scale = (double[]) getCommandOutput().get(0);
        this.center = (double[]) getCommandOutput().get(1);
        drawScale(this.scale, this.center);
        return null;
    }

    public void undoOnServer() throws FlException {
        // Undo scales by the reciprocals, so {2, 0.5} is undone with {0.5, 2}.
        scaleTags(FlArrayUtil.invertElements(this.scale), this.center);
    }

    public void undoOnClient() throws FlException {
        drawScale(FlArrayUtil.invertElements(this.scale), this.center);
    }

    public void redoOnServer() throws FlException {
        scaleTags(this.scale, this.center);
    }

    public void redoOnClient() throws FlException {
        drawScale(this.scale, this.center);
    }

    public String toMatlab() {
        StringBuffer command = new StringBuffer();
        // Factors and center are written as comma-separated arguments, not as arrays.
        String sca = this.scaleExpr == null ?
            CommandUtil.delimitedString(this.scale, ",") :
            CommandUtil.delimitedString(this.scaleExpr, ",");
        String cen = this.centerExpr == null ?
            CommandUtil.delimitedString(this.center, ",") :
            CommandUtil.delimitedString(this.centerExpr, ",");
        // Each tag gets its own line, so tags {g1, g2} produce one scale call for g1, a newline,
        // then one for g2.
        for (int i = 0; i < this.tags.length; i++) {
            if (i > 0)
                command.append('\n');
            command.append(new StringBuffer().append(this.tags[i]).append("=scale(").append(this.tags[i]).append(",")
                .append(sca).append(",").append(cen).append(");").toString());
        }
        return command.toString();
    }

    private void scaleTags(double[] sca, double[] cen) throws FlException {
        // If every factor is 1, nothing changes, so the work is skipped.
        if (FlArrayUtil.equals(sca, 1.0))
            return;
        JGeom[] old = getGeoms(this.tags);
        JGeom[] out = new JGeom [this.tags.length];
        for (int i = 0; i < old.length; i++) {
            out[i] = old[i].scale(sca, cen);
        }
        setGeoms(this.tags, out);
    }

    private void drawScale(double[] sca, double[] cen) throws FlException {
        // The all-ones check matches scaleTags, so the view is left alone whenever the geometry
        // was left unchanged.
        if (FlArrayUtil.equals(sca, 1.0))
            return;
        DrawUtil.scale(getViewSet(), getGeomObjects(this.tags), sca, cen);
    }

    public FlCommand getReverseCommand() {
        // The reverse command uses the reciprocal factors and the same center.
        return new GeomScaleCmd(this.tags, FlArrayUtil.invertElements(this.scale), this.center);
    }

}
