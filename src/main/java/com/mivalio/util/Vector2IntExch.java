package com.mivalio.util;

import com.mivalio.jni.CPointer;
import com.mivalio.jni.FlNativeException;
import com.mivalio.jni.FlNativeObject;

/** Rows of ints, each with its own length, carried from the native side. */
public class Vector2IntExch {
    private final int[][] arr;

    /** The data named <code>name</code> of a native object (e.g. a mesh). */
    public Vector2IntExch(FlNativeObject obj, String name) throws FlNativeException {
        arr = getData(obj.getCPointer(), name);
    }

    private static native int[][] getData(CPointer obj, String name) throws FlNativeException;
}
