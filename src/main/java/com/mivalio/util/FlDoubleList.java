/*
 * Stores doubles in a backing array that doubles when full; only the first n slots count, and
 * toArray returns a trimmed copy.
 */
package com.mivalio.util;

import java.io.Serializable;
import java.util.Arrays;

/** A growable list of doubles. */
public class FlDoubleList implements Serializable {
    private double[] vals;
    private int n;

    public FlDoubleList() {
        this(8);
    }

    public FlDoubleList(int capacity) {
        // At least one slot, since add grows to 2 * n and a zero-length array would never grow.
        vals = new double[Math.max(capacity, 1)];
    }

    public FlDoubleList(double[] values) {
        this(values.length);
        addAll(values);
    }

    public void add(double v) {
        if (n == vals.length)
            vals = Arrays.copyOf(vals, 2 * n);
        vals[n++] = v;
    }

    public double get(int index) {
        if (index < 0 || index >= n)
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + n);
        return vals[index];
    }

    public double remove(int index) {
        double v = get(index);
        // get checks the index first; later entries then shift one left.
        System.arraycopy(vals, index + 1, vals, index, n - index - 1);
        n--;
        return v;
    }

    public int size() {
        return n;
    }

    public void clear() {
        // Keeps the backing array; later adds overwrite old values.
        n = 0;
    }

    public double[] toArray() {
        return Arrays.copyOf(vals, n);
    }

    public void addAll(double[] values) {
        for (int i = 0; i < values.length; i++)
            add(values[i]);
    }
}
