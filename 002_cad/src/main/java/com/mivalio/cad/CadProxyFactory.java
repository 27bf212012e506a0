package com.mivalio.cad;

import com.mivalio.jni.SerializableProxy;
import com.mivalio.jni.b;
import com.mivalio.util.FlException;

public class CadProxyFactory extends b {

    protected final SerializableProxy a(String s)
            throws FlException {
        // Only the name "Cad3Part" is recognised; every other name throws.
        if (s.equals("Cad3Part"))
            return new SerializableProxy(new Cad3Part(-1));
        else
            throw new FlException("Unknown_class");
    }
}
