/*
 * Translates geometries in place by a vector, both on the server and in the client view, with undo
 * and redo. The vector comes either as numbers or as expressions that are parsed once on the
 * server. The numeric result is returned to the client, which uses it for drawing. Undo applies
 * the negated vector, and a zero vector changes nothing.
 */
package com.mivalio.commands;

import com.mivalio.geom.JGeom;
import com.mivalio.server.FlParser;
import com.mivalio.util.CommandUtil;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlException;
import com.mivalio.view.util.DrawUtil;

public class GeomMoveCmd extends GeomCommand {

    private String[] tags;
    private double[] dist;
    private String[] distExpr;


    public GeomMoveCmd(String[] tags, String[] distExpr)
    {
        // Expression form: dist stays null until evalOnServer parses distExpr.
        this(tags, null, distExpr);
    }

    public GeomMoveCmd(String[] tags, double[] dist)
    {
        // Numeric form: no parsing is needed, and distExpr stays null.
        this(tags, dist, null);
    }

    private GeomMoveCmd(String[] tags, double[] dist, String[] distExpr)
    {
        super(true, true, "Move");
        this.tags = tags;
        this.dist = dist;
        this.distExpr = distExpr;
    }

    public CommandOutput evalOnServer() throws FlException {
        // Parses only when no numeric vector is stored, so the numeric constructor and the reverse
        // command skip parsing.
        if (this.dist == null)
            this.dist = FlParser.parseDouble(this.distExpr);
        moveTags(this.dist);
        return new CommandOutput(this.dist);
    }

    public CommandOutput evalOnClient() throws FlException {
        this.dist = (double[]) getCommandOutput().get(0);
        drawMove(this.dist);
        return null;
    }

    public void undoOnServer() throws FlException {
        // Negating gives the opposite shift, e.g. {1, 2} becomes {-1, -2}, which returns each
        // geometry to its place.
        moveTags(FlArrayUtil.negate(this.dist));
    }

    public void undoOnClient() throws FlException {
        drawMove(FlArrayUtil.negate(this.dist));
    }

    public void redoOnServer() throws FlException {
        moveTags(this.dist);
    }

    public void redoOnClient() throws FlException {
        drawMove(this.dist);
    }

    public String toMatlab() {
        StringBuffer command = new StringBuffer();
        // Prefers the typed expressions so the script keeps them; otherwise it writes the numbers.
        String dis = this.distExpr == null ? CommandUtil.array(this.dist) : CommandUtil.array(this.distExpr);
        for (int i = 0; i < this.tags.length; i++) {
            if (i > 0)
                command.append('\n');
            // Each geometry keeps its tag, e.g. g1=move(g1,dis);
            command.append(new StringBuffer().append(this.tags[i]).append("=move(").append(this.tags[i])
                .append(",").append(dis).append(");").toString());
        }
        return command.toString();
    }

    private void moveTags(double[] dis) throws FlException {
        // Skips the geometry update when the vector equals zero.
        if (FlArrayUtil.equals(dis, 0.0))
            return;
        JGeom[] old = getGeoms(this.tags);
        JGeom[] out = new JGeom [this.tags.length];
        for (int i = 0; i < old.length; i++) {
            out[i] = old[i].move(dis);
        }
        setGeoms(this.tags, out);
    }

    private void drawMove(double[] dis) throws FlException {
        if (FlArrayUtil.equals(dis, 0.0))
            return;
        DrawUtil.move(getViewSet(), getGeomObjects(this.tags), dis);
    }

    /**
     * Built with the numeric constructor and the negated vector, so evalOnServer must have set
     * dist first.
     */
    public FlCommand getReverseCommand() {
        return new GeomMoveCmd(this.tags, FlArrayUtil.negate(this.dist));
    }

}
