/*
 * Replaces geometry objects with versions that have their interior boundaries, or selected
 * domains, deleted, and swaps the view entries to match. The server computes new geometries from
 * inTags, adds them and returns the new tags. The client stores these in outTags, captures the old
 * labels and then runs the redo path. Undo removes outTags on the server and restores inTags with
 * their captured labels on the client. Redo recomputes from inTags and stores the results under
 * the same outTags.
 */
package com.mivalio.commands;

import com.mivalio.geom.JGeom;
import com.mivalio.util.CommandUtil;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlException;

public class GeomDelCmd extends GeomCommand {
    private String inTags[];
    private String outTags[];
    private String tag;
    private String domainType;
    private int domIdx[];
    private boolean keepLabel;
    private transient String inLabels[];

    /**
     * Deletes interior boundaries of every listed object; domainType stays null, so del() is
     * called without arguments.
     */
    public GeomDelCmd(String as[]) {
        super(true, true, "Delete_Interior_Boundaries");
        inTags = as;
        keepLabel = false;
    }

    /**
     * Deletes the given domains of one object; flag decides whether the output keeps the input's
     * label.
     */
    public GeomDelCmd(String s, String s1, int ai[], boolean flag) {
        super(true, true, "Delete_Faces");
        inTags = new String[] { s };
        domainType = s1;
        domIdx = ai;
        keepLabel = flag;
    }

    public CommandOutput evalOnServer() throws FlException {
        return new CommandOutput(addGeoms(deleteGeoms()));
    }

    public CommandOutput evalOnClient() throws FlException {
        outTags = (String[]) getCommandOutput().get(0);
        // The labels must be read before redoOnClient deletes the input entries from the view.
        inLabels = getViewSet().getLabels(inTags);
        redoOnClient();
        return null;
    }

    public void undoOnServer() throws FlException {
        removeGeoms(outTags);
    }

    public void undoOnClient() throws FlException {
        createObjects(inTags, inLabels);
        deleteObjects(outTags);
    }

    public void redoOnServer() throws FlException {
        setGeoms(outTags, deleteGeoms());
    }

    public void redoOnClient() throws FlException {
        // keepLabel pairs outTags[i] with inLabels[i], which relies on one output per input, as
        // deleteGeoms produces.
        if (keepLabel)
            createObjects(outTags, inLabels);
        else
            createObjects(outTags, newLabels());
        deleteObjects(inTags);
    }

    public String toMatlab() {
        StringBuffer stringbuffer = new StringBuffer();
        // Needs outTags filled by evalOnClient; writes one geomdel line per input, appending the
        // domain type and domIdx (passed with 1 through FlArrayUtil.add) only for the domain form.
        for (int i = 0; i < inTags.length; i++) {
            if (i > 0)
                stringbuffer.append('\n');
            stringbuffer.append(outTags[i]).append("=geomdel(").append(
                    inTags[i]);
            if (domainType != null) {
                stringbuffer.append(",'").append(domainType).append("',");
                stringbuffer.append(CommandUtil.array(FlArrayUtil.add(domIdx,
                        1)));
            }
            stringbuffer.append(");");
        }

        return stringbuffer.toString();
    }

    private JGeom[] deleteGeoms() throws FlException {
        JGeom ajgeom[] = getGeoms(inTags);
        for (int i = 0; i < ajgeom.length; i++)
            if (domainType == null)
                ajgeom[i] = ajgeom[i].del();
            else
                ajgeom[i] = ajgeom[i].del(domainType, domIdx);

        return ajgeom;
    }

    /**
     * Every output starts from the same base label "CO", which is then passed through
     * getViewSet().f.
     */
    private String[] newLabels() {
        String as[] = new String[outTags.length];
        String s = "CO";
        for (int i = 0; i < as.length; i++)
            as[i] = s;

        // Receives outTags.length copies of the same base, so three outputs send three "CO"
        // entries.
        return getViewSet().getUniqueLabels(as);
    }
}
