package com.mivalio.parser;

/** A record (struct) of a model file, such as an application mode: its children are its named fields. */
public class ParsedModelNode extends ParseNode {
    public ParsedModelNode(String name) {
        super(name, RECORD, null);
    }

    /** The field of that name, null if the record has none. */
    public ModelFileNode getField(String field) {
        return getChild(field);
    }
}
