package com.mivalio.util;

import com.mivalio.jni.CPointer;
import com.mivalio.jni.FlNativeException;
import com.mivalio.jni.FlNativeObject;

/** A two-level table of int rows carried from the native side, read by (i, j) index. */
public class Vector3IntExch {
    private final int[][][] arr;

    Vector3IntExch(int[][][] arr) {
        this.arr = arr;
    }

    /** The data named <code>name</code> of a native object (e.g. a mesh). */
    public Vector3IntExch(FlNativeObject obj, String name) throws FlNativeException {
        this(getData(obj.getCPointer(), name));
    }

    /** The row at <code>index = {i, j}</code>. */
    public int[] getArr(int[] index) {
        return arr[index[0]][index[1]];
    }

    private static native int[][][] getData(CPointer obj, String name) throws FlNativeException;
}
