package com.mivalio.parser;

/**
 * The node the parser makes for every record of a model file; callers treat it either as a
 * RecordNode or as a {@link ParsedModelNode}.
 */
public class RecordNode extends ParsedModelNode {
    public RecordNode(String name) {
        super(name);
    }
}
