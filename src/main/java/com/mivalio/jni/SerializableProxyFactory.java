package com.mivalio.jni;

import com.mivalio.util.FlException;

/**
 * Makes the empty native object of a class, by the class name under which the native side knows
 * it ("Geom2", "Geom3Assembly", "Mesh", "Cad3Part" ...), wrapped in a proxy. Each part that has
 * native serializable classes has one factory; {@link #newObject} asks them in turn.
 */
public abstract class SerializableProxyFactory {
    /** The factories of the parts, tried in this order. */
    private static final String[] FACTORIES = {
        "com.mivalio.geom.GeomSerialFactory",
        "com.mivalio.mesh.MeshSerializableFactory",
        "com.mivalio.cad.CadProxyFactory",
    };

    /** A proxy holding a new empty object of the named class; throws for a name it doesn't know. */
    protected abstract SerializableProxy createProxy(String className) throws FlException;

    /** A new empty object of the named class, from the first factory that knows the name. */
    public static FlNativeSerializable newObject(String className) throws FlException {
        FlException last = new FlException("Unknown_class");
        for (int i = 0; i < FACTORIES.length; i++) {
            SerializableProxyFactory factory;
            try {
                factory = (SerializableProxyFactory) Class.forName(FACTORIES[i])
                        .getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                continue;
            }
            try {
                return factory.createProxy(className).getObject();
            } catch (FlException e) {
                last = e;
            }
        }
        last.addParameterPair("Class", className);
        throw last;
    }
}
