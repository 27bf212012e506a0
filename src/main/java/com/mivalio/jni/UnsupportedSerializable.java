package com.mivalio.jni;

import java.io.Serializable;

/**
 * Stands, in data read from a stream, for a native object that this installation cannot make
 * (e.g. a CAD part when the CAD kernel can't be used).
 */
public class UnsupportedSerializable implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String className;

    public UnsupportedSerializable(String className) {
        this.className = className;
    }

    public String getClassName() {
        return className;
    }
}
