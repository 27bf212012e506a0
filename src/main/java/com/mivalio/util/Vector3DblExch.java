package com.mivalio.util;

import com.mivalio.jni.CPointer;
import com.mivalio.jni.FlNativeException;
import com.mivalio.jni.FlNativeObject;

/** A two-level table of double rows carried from the native side. */
public class Vector3DblExch {
    private final double[][][] arr;

    /** The data named <code>name</code> of a native object (e.g. a mesh). */
    public Vector3DblExch(FlNativeObject obj, String name) throws FlNativeException {
        arr = getData(obj.getCPointer(), name);
    }

    private static native double[][][] getData(CPointer obj, String name) throws FlNativeException;
}
