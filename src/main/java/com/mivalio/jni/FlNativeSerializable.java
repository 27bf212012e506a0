package com.mivalio.jni;

import com.mivalio.util.FlException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Base of the native objects that can be written to a stream (geometries, meshes). Their native
 * data travels as a {@link SerializableProxy}: the native side puts it into the proxy on writing
 * ({@link #initProxy}) and takes it back from the proxy on reading ({@link #updateFromProxy}).
 */
public abstract class FlNativeSerializable extends FlNativeObject implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Copies the native data of this object into the proxy. */
    public abstract void initProxy(SerializableProxy proxy) throws FlNativeException;

    /** Replaces the native data of this object by the proxy's. */
    public abstract void updateFromProxy(SerializableProxy proxy) throws FlNativeException;

    /** Writes the native data of this object, for a subclass's writeObject. */
    protected final void writeNativeData(ObjectOutputStream out) throws IOException, FlException {
        SerializableProxy proxy = new SerializableProxy(this);
        initProxy(proxy);
        out.writeObject(proxy);
    }

    /**
     * Reads native data written by {@link #writeNativeData} into this object, whose native object
     * the subclass's readObject has created.
     */
    protected final void readNativeData(ObjectInputStream in)
            throws IOException, ClassNotFoundException, FlException {
        SerializableProxy proxy = (SerializableProxy) in.readObject();
        updateFromProxy(proxy);
    }
}
