package com.mivalio.parser;

import java.util.ArrayList;

/**
 * A node as the model file parser makes it: a name (the field or element name, "" for an
 * entry), a kind, a value for strings and matrix entries, and its children in order.
 */
public class ParseNode extends ModelFileNode {
    private String name;
    private final int kind;
    private final String value;
    private final ArrayList<ParseNode> children = new ArrayList<ParseNode>();

    public ParseNode(String name, int kind, String value) {
        this.name = name;
        this.kind = kind;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    /** Puts child i in place of the one there (i < count) or appends it; returns it. */
    ParseNode set(int i, ParseNode child) {
        if (i < children.size())
            children.set(i, child);
        else
            children.add(child);
        return child;
    }

    /** Puts a named child in place of the one of that name, or appends it; returns it. */
    ParseNode set(String childName, ParseNode child) {
        child.name = childName;
        for (int i = 0; i < children.size(); i++)
            if (children.get(i).name.equals(childName))
                return set(i, child);
        return add(child);
    }

    /** Drops the child of that name. */
    void remove(String childName) {
        children.removeIf(c -> c.name.equals(childName));
    }

    /** A deep copy under another name. */
    ParseNode copy(String newName) {
        ParseNode c = kind == RECORD ? new RecordNode(newName) : new ParseNode(newName, kind, value);
        for (ParseNode ch : children)
            c.add(ch.copy(ch.name));
        return c;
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
