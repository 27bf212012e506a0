package com.mivalio.jni;

import java.io.Serializable;

/**
 * The handle that the native methods receive. It stands for one object of the native side, held
 * as its peer: the native side sets the peer when it creates the object and reads it on every later
 * call. A handle without a peer stands for nothing (the null pointer).
 */
public class CPointer implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The native side's object; it goes with the handle when the handle is serialized. */
    private Object peer;

    /** A handle that stands for nothing, for an optional native argument that is absent. */
    public static CPointer getNullCPointer() {
        return new CPointer();
    }

    public boolean isNull() {
        return peer == null;
    }

    public Object getPeer() {
        return peer;
    }

    public void setPeer(Object peer) {
        this.peer = peer;
    }
}
