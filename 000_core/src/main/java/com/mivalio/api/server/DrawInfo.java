package com.mivalio.api.server;

import java.io.Serializable;

/** The drawing objects of a geometry: their workspace tags, in drawing order. */
public class DrawInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String[] tags = new String[0];

    public String[] getTags() {
        return (String[]) tags.clone();
    }

    /** Replaces the tags (after the objects were stored under new workspace tags). */
    public void setNewTags(String[] tags) {
        this.tags = (String[]) tags.clone();
    }

    /** MATLAB lines assigning the drawing objects to the geometry variable name. */
    public String toMatlabAssign(String name) {
        StringBuilder sb = new StringBuilder(name).append("={");
        for (int i = 0; i < tags.length; i++)
            sb.append(i > 0 ? "," : "").append(tags[i]);
        return sb.append("};\n").toString();
    }
}
