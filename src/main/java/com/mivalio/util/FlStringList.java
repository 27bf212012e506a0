/*
 * Wraps an ArrayList, which checks every index, so out-of-range calls throw
 * IndexOutOfBoundsException. item and setAt are other names for get and set.
 */
package com.mivalio.util;

import java.io.Serializable;
import java.util.ArrayList;

/** A growable list of strings. */
public class FlStringList implements Serializable {
    private final ArrayList<String> list;

    public FlStringList() {
        list = new ArrayList<String>();
    }

    public FlStringList(int capacity) {
        // ArrayList rejects a negative capacity, so the value is clamped to 0.
        list = new ArrayList<String>(Math.max(capacity, 0));
    }

    public FlStringList(String[] strs) {
        this();
        addAll(strs);
    }

    public void add(String s) {
        list.add(s);
    }

    public void add(String[] strs) {
        addAll(strs);
    }

    /**
     * Each element goes through add, so a subclass that overrides add also governs array
     * additions. A null array adds nothing, but null entries are stored.
     */
    public void addAll(String[] strs) {
        if (strs != null)
            for (int i = 0; i < strs.length; i++)
                add(strs[i]);
    }

    public void insert(int index, String s) {
        list.add(index, s);
    }

    public String get(int index) {
        return list.get(index);
    }

    public String item(int index) {
        return get(index);
    }

    public void set(int index, String s) {
        list.set(index, s);
    }

    public void setAt(int index, String s) {
        set(index, s);
    }

    public String remove(int index) {
        return list.remove(index);
    }

    /**
     * Removes only the first entry equal to s, where null matches null, and reports whether one
     * was found.
     */
    public boolean remove(String s) {
        return list.remove(s);
    }

    public int indexOf(String s) {
        return list.indexOf(s);
    }

    public boolean contains(String s) {
        return list.contains(s);
    }

    public int size() {
        return list.size();
    }

    public String[] toArray() {
        return list.toArray(new String[list.size()]);
    }
}
