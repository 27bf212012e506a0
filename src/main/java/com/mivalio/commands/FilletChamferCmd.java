/*
 * Rounds (fillet) or bevels (chamfer) chosen vertices of geometry objects; type 1 means fillet and
 * any other value means chamfer. On the server, the value expression is evaluated, a new geometry
 * is computed per tag from its vertex list, and the new tags and the value are returned. The
 * client reads these back, records the old labels, then creates the new objects and deletes the
 * originals. Undo reverses both sides, and redo recomputes with the stored value under the same
 * new tags. tags, vtx and newTags are parallel arrays.
 */
package com.mivalio.commands;

import com.mivalio.geom.JGeom;
import com.mivalio.server.FlParser;
import com.mivalio.util.CommandUtil;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlStringUtil;

public class FilletChamferCmd extends GeomCommand {
    private int type;
    private String valueExpr;
    private String[] tags;
    /**
     * vtx[i] holds the zero-based vertex indices for tags[i].
     */
    private int[][] vtx;
    private double value;
    private String[] newTags;
    /**
     * Being transient, these two are not serialized; previousTags is filled on the client, and
     * entityIds is only read there.
     */
    private transient String[] previousTags;
    private transient int[] entityIds;

    public FilletChamferCmd(int type, String valueExpr, String[] tags, int[][] vtx, int[] entityIds) {
        super(true, true, type == 1 ? "Fillet" : "Chamfer");
        this.type = type;
        this.valueExpr = valueExpr;
        this.tags = tags;
        this.vtx = vtx;
        this.entityIds = entityIds;
    }

    public CommandOutput evalOnServer() throws FlException {
        // Parsed once and kept, so redo and toMatlab reuse the number without parsing again.
        this.value = FlParser.eval(this.valueExpr);
        JGeom[] geoms = this.computeGeoms();
        // Slot 0 holds the new tags and slot 1 the value; evalOnClient reads them in the same
        // order.
        CommandOutput output = new CommandOutput(2);
        output.set(0, this.addGeoms(geoms));
        output.set(1, new Double(this.value));
        return output;
    }

    public CommandOutput evalOnClient() throws FlException {
        this.newTags = (String[])this.getCommandOutput().get(0);
        this.value = (Double)this.getCommandOutput().get(1);
        // Captured before applyOnClient deletes the originals, so undo can recreate them with
        // these labels.
        this.previousTags = this.getViewSet().getLabels(this.tags);
        this.applyOnClient();
        return null;
    }

    public void undoOnServer() throws FlException {
        this.removeGeoms(this.newTags);
    }

    public void undoOnClient() throws FlException {
        this.createObjects(this.tags, this.previousTags);
        this.deleteObjects(this.newTags);
    }

    public void redoOnServer() throws FlException {
        // Reuses newTags so the client's existing objects still match after redo.
        this.setGeoms(this.newTags, this.computeGeoms());
    }

    public void redoOnClient() throws FlException {
        this.applyOnClient();
    }

    public String toMatlab() {
        StringBuffer buffer = new StringBuffer();
        String valueString = FlStringUtil.valueOf(this.value);

        for(int i = 0; i < this.tags.length; ++i) {
            // Newlines go only between statements, not after the last one.
            if (i > 0) {
                buffer.append('\n');
            }

            if (this.type == 1) {
                // Example: with tags {c1}, newTags {f1}, vtx {{0,2}} and type 1, this writes
                // f1=fillet(c1,'radii',<value>,'point',<array of 1 and 3>);
                buffer.append(this.newTags[i]).append("=fillet(").append(this.tags[i]).append(",'radii',");
            } else {
                buffer.append(this.newTags[i]).append("=chamfer(").append(this.tags[i]).append(",'dist1',");
            }

            // MATLAB vertex indices are one-based
            int[] points = FlArrayUtil.add(this.vtx[i], 1);
            buffer.append(valueString).append(",'point',").append(CommandUtil.array(points)).append(");");
        }

        return buffer.toString();
    }

    private JGeom[] computeGeoms() throws FlException {
        JGeom[] geoms = this.getGeoms(this.tags);
        JGeom[] result = new JGeom[geoms.length];
        if (this.type == 1) {
            for(int i = 0; i < geoms.length; ++i) {
                result[i] = geoms[i].fillet(this.value, this.vtx[i]);
            }
        } else {
            for(int i = 0; i < geoms.length; ++i) {
                result[i] = geoms[i].chamfer(this.value, this.vtx[i]);
            }
        }

        return result;
    }

    private void applyOnClient() throws FlException {
        // New objects are labelled from entityIds, one per new tag, and are created before the
        // originals are deleted.
        this.createObjects(this.newTags, this.tagsOf(this.entityIds));
        this.deleteObjects(this.tags);
    }

    private String[] tagsOf(int[] ids) {
        String[] names = new String[ids.length];

        for(int i = 0; i < ids.length; ++i) {
            names[i] = codeForDim2(ids[i]);
        }

        return this.getViewSet().getUniqueLabels(names);
    }
}
