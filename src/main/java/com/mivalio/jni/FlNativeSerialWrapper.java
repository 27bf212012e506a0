package com.mivalio.jni;

import com.mivalio.util.FlException;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * Written in place of a native object (its writeReplace): the class name and the native data.
 * Reading gives back a new object of that class made by the factories, or an
 * {@link UnsupportedSerializable} when the class can't be made here.
 */
public class FlNativeSerialWrapper implements Serializable {
    private static final long serialVersionUID = 1L;

    private transient FlNativeSerializable object;
    private transient String className;
    private transient SerializableProxy proxy;

    public FlNativeSerialWrapper(FlNativeSerializable object) {
        this.object = object;
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        SerializableProxy data = new SerializableProxy(object);
        try {
            object.initProxy(data);
        } catch (FlException e) {
            throw new IOException(e.getMessage(), e);
        }
        out.writeUTF(object.getClass().getSimpleName());
        out.writeObject(data);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        className = in.readUTF();
        proxy = (SerializableProxy) in.readObject();
    }

    private Object readResolve() throws ObjectStreamException {
        FlNativeSerializable target;
        try {
            target = SerializableProxyFactory.newObject(className);
        } catch (FlException e) {
            return new UnsupportedSerializable(className);
        }
        try {
            target.updateFromProxy(proxy);
        } catch (FlException e) {
            InvalidObjectException x = new InvalidObjectException(e.getMessage());
            x.initCause(e);
            throw x;
        }
        return target;
    }
}
