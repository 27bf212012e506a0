package com.mivalio.util;

/** A string list that keeps each string once, in the order of first insertion. */
public class FlUniqueStrList extends FlStringList {
    public void add(String s) {
        if (!contains(s))
            super.add(s);
    }

    /** Adds <code>s</code> unless present. */
    public void insert(String s) {
        add(s);
    }

    /** The type name at <code>index</code> (lists of types keep them in first-use order). */
    public String getType(int index) {
        return get(index);
    }
}
