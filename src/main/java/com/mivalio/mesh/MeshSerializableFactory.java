/*
 * Creates serialization proxies for meshes: only the class name "Mesh" is accepted, wrapped around
 * a new Mesh(-1), and any other name raises an FlException.
 */
package com.mivalio.mesh;

import com.mivalio.jni.SerializableProxy;
import com.mivalio.jni.SerializableProxyFactory;
import com.mivalio.util.FlException;

public class MeshSerializableFactory extends SerializableProxyFactory {

    protected final SerializableProxy createProxy(String className) throws FlException {
        if (className.equals("Mesh")) {
            return new SerializableProxy(new Mesh(-1));
        } else {
            throw new FlException("Unknown_class");
        }
    }

}
