package com.mivalio.util;

import com.mivalio.jni.CPointer;
import com.mivalio.jni.FlNativeException;
import com.mivalio.jni.FlNativeObject;

/** Rows of doubles, each with its own length, carried between Java and the native side. */
public class Vector2DblExch {
    private final double[][] arr;

    /** Rows of the given lengths, filled with zeros. */
    public Vector2DblExch(int[] lengths) {
        arr = new double[lengths.length][];
        for (int i = 0; i < lengths.length; i++)
            arr[i] = new double[lengths[i]];
    }

    /** The data named <code>name</code> of a native object (e.g. a mesh). */
    public Vector2DblExch(FlNativeObject obj, String name) throws FlNativeException {
        arr = getData(obj.getCPointer(), name);
    }

    public void setArr(int i, double[] row) {
        if (row.length != arr[i].length)
            throw new IllegalArgumentException("Row " + i + " has length " + arr[i].length);
        arr[i] = row.clone();
    }

    /** Stores the rows in <code>prop</code> under <code>name</code>; if <code>init</code>, only when absent. */
    public void toProp(Prop prop, String name, boolean init) {
        if (!init || !prop.got(name))
            prop.entries().put(name, arr);
    }

    private static native double[][] getData(CPointer obj, String name) throws FlNativeException;
}
