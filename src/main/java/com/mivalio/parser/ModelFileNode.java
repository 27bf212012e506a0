package com.mivalio.parser;

/**
 * A node of a parsed model file: a string, a numeric matrix (rows of entries), a cell array
 * (an array of nodes), a record (named fields) or a single number. Children are numbered as by
 * the parser.
 */
public abstract class ModelFileNode {
    public static final int STRING = 0, MATRIX = 1, ARRAY = 2, RECORD = 3, NUMBER = 4;

    /** The text of a string node or of a matrix entry. */
    public abstract String getValue();

    /** STRING, MATRIX, ARRAY, RECORD or NUMBER. */
    protected abstract int getKind();

    public abstract int jjtGetNumChildren();

    public abstract ModelFileNode jjtGetChild(int i);

    public boolean isString() {
        return getKind() == STRING;
    }

    public boolean isMatrix() {
        return getKind() == MATRIX;
    }

    public boolean isArray() {
        return getKind() == ARRAY;
    }

    public boolean isRecord() {
        return getKind() == RECORD;
    }

    public boolean isNumber() {
        return getKind() == NUMBER;
    }
}
