package com.mivalio.server;

import com.mivalio.util.FlVersion;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The first object of a model file: the version that wrote it, and the tag and type of each entry
 * that follows, in their order.
 */
public class ModelFileHeader implements Serializable {
    private static final long serialVersionUID = 1L;

    private final FlVersion version;
    private final ArrayList<String> tags = new ArrayList<>();
    private final ArrayList<String> types = new ArrayList<>();

    public ModelFileHeader(FlVersion version) {
        this.version = version;
    }

    /** Adds an entry. */
    public void a(String tag, String type) {
        tags.add(tag);
        types.add(type);
    }

    /** Adds entries: tags and types of the same length. */
    public void addEntries(String[] tags, String[] types) {
        for (int i = 0; i < tags.length; i++)
            a(tags[i], types[i]);
    }

    /** The tags of the entries. */
    public String[] a() {
        return tags.toArray(new String[0]);
    }

    /** The types of the entries. */
    public String[] b() {
        return types.toArray(new String[0]);
    }

    /** The version that wrote the file. */
    public FlVersion getVersion() {
        return version;
    }
}
