/*
 * Deletes view objects on the client only, since setSendToServer(false) keeps the command off the
 * server. evalOnClient records the labels before deleting, so undo can recreate the objects with
 * the same labels.
 */
package com.mivalio.commands;

import com.mivalio.util.FlException;

public class GeomRemoveCmd extends GeomCommand {

    private String[] tags;
    private transient String[] clientTags;


    public GeomRemoveCmd(String[] tags)
    {
        super(true, true, "Clear");
        this.tags = tags;
        setSendToServer(false);
    }

    public CommandOutput evalOnClient() throws FlException {
        this.clientTags = getViewSet().getLabels(this.tags);
        deleteObjects(this.tags);
        return null;
    }

    public void undoOnClient() throws FlException {
        createObjects(this.tags, this.clientTags);
    }

    public void redoOnClient() throws FlException {
        deleteObjects(this.tags);
    }

}
