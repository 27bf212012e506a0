/*
 * Turns a class name into a SerializableProxy that wraps a newly built Cad3Part.
 */
package com.mivalio.cad;

import com.mivalio.jni.SerializableProxy;
import com.mivalio.jni.SerializableProxyFactory;
import com.mivalio.util.FlException;

public class CadProxyFactory extends SerializableProxyFactory {

    /**
     * Each call builds a fresh Cad3Part with -1 as its constructor argument, so proxies are never
     * shared between calls.
     */
    protected final SerializableProxy createProxy(String s)
            throws FlException {
        // Only the name "Cad3Part" is recognised; every other name throws.
        if (s.equals("Cad3Part"))
            return new SerializableProxy(new Cad3Part(-1));
        else
            throw new FlException("Unknown_class");
    }
}
