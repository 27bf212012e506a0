package com.mivalio.jni;

import com.mivalio.util.FlException;

/** The factory base as the CAD part uses it: its factory method is {@link #a(String)}. */
public abstract class b extends SerializableProxyFactory {
    protected abstract SerializableProxy a(String className) throws FlException;

    protected final SerializableProxy createProxy(String className) throws FlException {
        return a(className);
    }
}
