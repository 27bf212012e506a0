package com.mivalio.api.server;

import java.io.Serializable;

/** The drawing objects of a geometry: their workspace tags, in drawing order. */
public class DrawInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private String[] tags = new String[0];

    public String[] getTags() {
        return tags.clone();
    }

    /** Replaces the tags (after the objects were stored under new workspace tags). */
    public void setNewTags(String[] tags) {
        this.tags = tags.clone();
    }

    /** MATLAB lines loading each drawing object, under its tag, from the model file that the variable file names. */
    public String toMatlabAssign(String file) {
        StringBuilder sb = new StringBuilder();
        for (String t : tags)
            sb.append(t).append("=flbinary('").append(t).append("','draw',").append(file).append(");\n");
        return sb.toString();
    }
}
