package com.mivalio.jni;

/** The factory base under the name the geometry part uses; see {@link SerializableProxyFactory}. */
public abstract class SerialFactory extends SerializableProxyFactory {
}
