/*
 * Creates a geometry object, or replaces an existing one, and keeps the client view in step with
 * the result. The server side first initialises the held geometry from the one stored under
 * oldTag. It then adds it and returns the tag it was given. The client reads that tag into newTag
 * and swaps the view entries. Undo and redo only swap the two tags in the view, so they depend on
 * evalOnClient having set newTag first.
 */
package com.mivalio.commands;

import com.mivalio.geom.JGeom;
import com.mivalio.util.FlException;
import com.mivalio.view.aa;
import com.mivalio.view.u;

public class GeomCreateCmd extends GeomCommand {
    private JGeom geom;
    private transient String label;
    private String oldTag;
    private transient String newTag;

    public GeomCreateCmd(JGeom jgeom, String s, String s1) {
        this(jgeom, null, s, s1);
    }

    public GeomCreateCmd(JGeom jgeom, String s, String s1, String s2) {
        super(true, true, s1);
        geom = jgeom;
        label = s2;
        oldTag = s;
    }

    public CommandOutput evalOnServer() throws FlException {
        geom.init(getGeom(oldTag));
        return new CommandOutput(addGeom(geom));
    }

    public CommandOutput evalOnClient() throws FlException {
        // Item 0 of the server output is the tag that addGeom assigned on the server.
        newTag = (String)getCommandOutput().get(0);
        updateTags(oldTag, newTag);
        setSendToServer(false);
        return null;
    }

    public void undoOnClient() throws FlException {
        updateTags(newTag, oldTag);
    }

    public void redoOnClient() throws FlException {
        updateTags(oldTag, newTag);
    }

    public String getLogMessage() {
        // Example: with oldTag null and label "c1", the message is "Adding_X_with_label_'Y'#"
        // followed by the lower-cased undo label, then "#c1".
        String s = oldTag == null ? "Adding" : "Updating";
        return (new StringBuffer()).append(s).append("_X_with_label_'Y'#")
                .append(getUndoLabel().toLowerCase()).append("#").append(label)
                .toString();
    }

    public String toMatlab() {
        return geom.toMatlab(newTag, getXFemName(this));
    }

    /**
     * Adds a view entry for s1 with the current label before removing s, and skips either step
     * when its tag is null; undoing a plain add, where oldTag is null, therefore only removes the
     * new entry.
     */
    private void updateTags(String s, String s1) throws FlException {
        aa v = getViewSet();
        if (s1 != null)
            v.add(new u(v, getDrawLayer(), s1, label));
        if (s != null)
            v.remove(new String[] { s });
    }
}
