package com.mivalio.util;

import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;

/** A hash map that keeps its insertion order and gives access by position. */
public class FlHashMap extends LinkedHashMap {
    /** The key at <code>index</code> in insertion order. */
    public Object keyAt(int index) {
        Iterator it = keySet().iterator();
        for (int i = 0; i < index; i++)
            it.next();
        return it.next();
    }

    /** The key at <code>index</code> as a string. */
    public String keyNameAt(int index) {
        return String.valueOf(keyAt(index));
    }

    /** The value at <code>index</code> in insertion order. */
    public Object valueAt(int index) {
        return get(keyAt(index));
    }

    /** The name of the key at <code>index</code> (the steps of a file are keyed by name). */
    public String get(int index) {
        return keyNameAt(index);
    }

    /**
     * The keys, in insertion order or sorted by their natural order. The array's element type is
     * the keys' common class, so String keys give a <code>String[]</code>; an empty map gives an
     * empty <code>String[]</code> (callers cast the keys of their string-keyed maps).
     */
    public Object[] getKeys(boolean sorted) {
        Class type = null;
        for (Iterator it = keySet().iterator(); it.hasNext(); ) {
            Object k = it.next();
            if (k != null)
                type = type == null || type == k.getClass() ? k.getClass() : Object.class;
        }
        Object[] keys = keySet().toArray((Object[]) Array.newInstance(type == null ? String.class : type, size()));
        if (sorted)
            Arrays.sort(keys);
        return keys;
    }

    public Object[] keys(boolean sorted) {
        return getKeys(sorted);
    }

    public Object[] getKeyArray(boolean sorted) {
        return getKeys(sorted);
    }

    /** Puts the values of <code>keys</code> into <code>dest</code>, position by position. */
    public void copyValues(Object[] keys, Object[] dest) {
        for (int i = 0; i < keys.length; i++)
            dest[i] = get(keys[i]);
    }
}
