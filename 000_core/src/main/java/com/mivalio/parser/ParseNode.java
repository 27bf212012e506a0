package com.mivalio.parser;

import java.util.ArrayList;

/**
 * A node as the model file parser makes it: a name (the field or element name, "" for an
 * entry), a kind, a value for strings and matrix entries, and its children in order.
 */
public class ParseNode extends ModelFileNode {
    private final String name;
    private final int kind;
    private final String value;
    private final ArrayList<ParseNode> children = new ArrayList<ParseNode>();

    public ParseNode(String name, int kind, String value) {
        this.name = name;
        this.kind = kind;
        this.value = value;
    }

    /** Appends a child; returns it. */
    public ParseNode add(ParseNode child) {
        children.add(child);
        return child;
    }

    public String getValue() {
        return value;
    }

    protected int getKind() {
        return kind;
    }

    public int jjtGetNumChildren() {
        return children.size();
    }

    public ParseNode jjtGetChild(int i) {
        return children.get(i);
    }

    /** The first child of that name, null if there is none. */
    public ParseNode getChild(String childName) {
        for (ParseNode c : children)
            if (c.name.equals(childName))
                return c;
        return null;
    }
}
