/*
 * Keeps ints in a backing array whose first n slots are the live entries. add doubles the array
 * when it is full, and insert, addAll and the int[] constructor all grow the list through add. set
 * and remove check the index by calling get first. Reads copy out the live part, so callers never
 * receive the backing array.
 */
package com.mivalio.util;

import java.io.Serializable;
import java.util.Arrays;

/** A growable list of ints. */
public class FlIntList implements Serializable {
    private int[] vals;
    private int n;

    public FlIntList() {
        this(8);
    }

    public FlIntList(int capacity) {
        // The length is at least 1 because add grows to 2*n; a zero-length array would stay
        // zero-length and the store would throw.
        vals = new int[Math.max(capacity, 1)];
    }

    public FlIntList(int[] values) {
        this(values.length);
        addAll(values);
    }

    public void add(int v) {
        if (n == vals.length)
            vals = Arrays.copyOf(vals, 2 * n);
        vals[n++] = v;
    }

    public void add(int[] values) {
        addAll(values);
    }

    public void addAll(int[] values) {
        for (int i = 0; i < values.length; i++)
            add(values[i]);
    }

    public void insert(int index, int v) {
        if (index < 0 || index > n)
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + n);
        // Grows n and, if needed, the array. For n=3 and index 1, n becomes 4, slots 1..2 shift to
        // 2..3, then slot 1 takes v.
        add(0);
        System.arraycopy(vals, index, vals, index + 1, n - 1 - index);
        vals[index] = v;
    }

    public int get(int index) {
        if (index < 0 || index >= n)
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + n);
        return vals[index];
    }

    public void set(int index, int v) {
        get(index);
        vals[index] = v;
    }

    /** Removes the entry at <code>index</code>; returns it. */
    public int remove(int index) {
        int v = get(index);
        // Shifts the tail left by one. The old last slot beyond n keeps its value.
        System.arraycopy(vals, index + 1, vals, index, n - index - 1);
        n--;
        return v;
    }

    public int indexOf(int v) {
        for (int i = 0; i < n; i++)
            if (vals[i] == v)
                return i;
        return -1;
    }

    public boolean contains(int v) {
        return indexOf(v) >= 0;
    }

    public int size() {
        return n;
    }

    public void clear() {
        // The old values and the capacity stay in place.
        n = 0;
    }

    public int[] toArray() {
        return Arrays.copyOf(vals, n);
    }

    public int[] getValues() {
        return toArray();
    }

    public int[] toSortedArray() {
        int[] res = toArray();
        Arrays.sort(res);
        return res;
    }
}
