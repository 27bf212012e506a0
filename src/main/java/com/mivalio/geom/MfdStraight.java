/*
 * Backs a straight manifold with a native object: the protected constructor creates it without
 * data and the public one from a point and a direction vector, each passing the pointer from
 * getCPointer to a native create method. createGeom always throws FlException.
 */
package com.mivalio.geom;

import com.mivalio.jni.CPointer;
import com.mivalio.jni.FlNativeException;
import com.mivalio.util.FlException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MfdStraight extends Manifold {

    private static final long serialVersionUID = 8649753489303406876L;

	/**
	 * Both hooks always throw IOException, so serializing or deserializing this manifold always
	 * fails.
	 */
	private void writeObject(ObjectOutputStream stream) throws IOException {
        throw new IOException("Unsupported version.");
    }

    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        throw new IOException("Unsupported version.");
    }

    protected MfdStraight() throws FlException {
        createWS0(getCPointer());
    }

    public MfdStraight(double[] point, double[] dir) throws FlException {
        createWS1(getCPointer(), point, dir);
    }

    public Geom createGeom(Geom previous) throws FlException {
        // can not do
        throw new FlException("Can_not_create_geometry_from_manifold");
    }

    private native void createWS0(CPointer manifold) throws FlNativeException;
    private native void createWS1(CPointer manifold, double[] point, double[] dir) throws FlNativeException;
}
