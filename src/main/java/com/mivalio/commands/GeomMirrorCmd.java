/*
 * Creates mirrored copies of geometries on the server and shows them in the client view, with undo
 * and redo. evalOnServer parses the point and normal vector, mirrors each input into a new
 * geometry, and returns the new tags together with the numeric point and normal. evalOnClient
 * reads those three values back in the same order and creates view objects for the tags. Undo and
 * redo then reuse the stored tags, numbers and client labels, so evalOnServer and evalOnClient
 * must each run once before them.
 */
package com.mivalio.commands;

import com.mivalio.geom.JGeom;
import com.mivalio.gui.Gui;
import com.mivalio.server.FlParser;
import com.mivalio.util.CommandUtil;
import com.mivalio.util.FlException;

public class GeomMirrorCmd extends GeomCommand {

    private String[] inTags;
    private String[] outTags;
    /**
     * Transient, so it is not serialized with the command; evalOnClient fills it and redoOnClient
     * reuses it.
     */
    private transient String[] clientTags;
    private String[] pointExpr;
    private String[] normalVecExpr;
    private double[] point;
    private double[] normalVec;


    public GeomMirrorCmd(String[] inTags, String[] pointExpr, String[] normalVecExpr)
    {
        super(true, true, "Mirror");
        this.inTags = inTags;
        this.pointExpr = pointExpr;
        this.normalVecExpr = normalVecExpr;
    }

    public CommandOutput evalOnServer() throws FlException {
        int n = this.pointExpr.length;
        this.point = FlParser.parseDouble(this.pointExpr);
        this.normalVec = FlParser.parseDouble(this.normalVecExpr);
        // There is one output per input: out[i] is the mirror image of inTags[i], and addGeoms
        // returns the new tags in that order.
        JGeom[] out = new JGeom [this.inTags.length];
        for (int i = 0; i < this.inTags.length; i++) {
            out[i] = getGeom(this.inTags[i]).mirror(this.point, this.normalVec);
        }
        this.outTags = addGeoms(out);
        // The slot order (0 tags, 1 point, 2 normal) must match the reads in evalOnClient.
        CommandOutput co = new CommandOutput(3);
        int ix = 0;
        co.set(ix++, this.outTags);
        co.set(ix++, this.point);
        co.set(ix++, this.normalVec);
        return co;
    }

    public CommandOutput evalOnClient() throws FlException {
        this.outTags = (String[]) getCommandOutput().get(0);
        this.point = (double[]) getCommandOutput().get(1);
        this.normalVec = (double[]) getCommandOutput().get(2);
        this.clientTags = buildClientTags();
        createObjects(this.outTags, this.clientTags);
        return null;
    }

    public void undoOnServer() throws FlException {
        removeGeoms(this.outTags);
    }

    public void undoOnClient() throws FlException {
        deleteObjects(this.outTags);
    }

    public void redoOnServer() throws FlException {
        JGeom[] out = new JGeom [this.inTags.length];
        for (int i = 0; i < this.inTags.length; i++) {
            out[i] = getGeom(this.inTags[i]).mirror(this.point, this.normalVec);
        }
        // Writes into the tags made by the first evaluation instead of adding new ones, so client
        // objects and the script keep the same names.
        setGeoms(this.outTags, out);
    }

    public void redoOnClient() throws FlException {
        createObjects(this.outTags, this.clientTags);
    }

    public String toMatlab() {
        StringBuffer command = new StringBuffer();
        String eye = CommandUtil.array(this.pointExpr);
        String nvec = CommandUtil.array(this.normalVecExpr);
        // Every line shares the tail ",eye,nvec);", so output tag g2 and input g1 give
        // g2=mirror(g1,eye,nvec); with the two arrays filled in.
        String common = new StringBuffer().append(",").append(eye).append(",").append(nvec)
            .append(");").toString();
        for (int i = 0; i < this.inTags.length; i++) {
            if (i > 0)
                command.append('\n');
            command.append(this.outTags[i]).append("=mirror(").append(this.inTags[i])
                .append(common);
        }
        return command.toString();
    }

    private String[] buildClientTags() {
        String[] names = new String[this.inTags.length];
        int id = Gui.getMainGui().n();
        int[] handles = getObjectIds(this.inTags);
        for (int i = 0; i < this.inTags.length; i++) {
            names[i] = typeCode(id, handles[i]);
        }
        // Labels built from one type code per input may repeat, so the view set turns them into
        // unique labels.
        return getViewSet().getUniqueLabels(names);
    }

}
