package com.mivalio.parser;

/**
 * A group of settings read from a model file's XML: its children are the settings (string
 * nodes) and nested groups.
 */
public class ParsedProperties extends ParseNode {
    public ParsedProperties(String name) {
        super(name, RECORD, null);
    }

    /** The setting of that name (a string node), null if absent or a nested group. */
    public ParseNode getProp(String prop) {
        ParseNode c = getChild(prop);
        return c != null && c.isString() ? c : null;
    }
}
