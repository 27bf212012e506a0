package com.mivalio.jni;

import java.io.Serializable;

/**
 * The serial form of a native object's data. Its handle's peer holds what the native side put in
 * (initProxy) and is written with the proxy. A proxy made by a factory also holds the empty object
 * of the named class that the data is for.
 */
public class SerializableProxy implements Serializable {
    private static final long serialVersionUID = 1L;

    private final CPointer cPointer = new CPointer();
    private final transient FlNativeSerializable object;

    public SerializableProxy(FlNativeSerializable object) {
        this.object = object;
    }

    public CPointer getCPointer() {
        return cPointer;
    }

    /** The object this proxy was made for; null for a proxy read from a stream. */
    public FlNativeSerializable getObject() {
        return object;
    }
}
