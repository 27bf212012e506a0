/*
 * Backs a plane manifold with a native object: each constructor passes the pointer from
 * getCPointer to a native create method, either with no data or with a point and a normal.
 * createGeom always throws FlException.
 */
package com.mivalio.geom;

import com.mivalio.jni.CPointer;
import com.mivalio.jni.FlNativeException;
import com.mivalio.util.FlException;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MfdPlane extends Manifold {

    private static final long serialVersionUID = 4904360889414955581L;

	/**
	 * These custom serialization hooks write and read nothing, so no plane data is stored in the
	 * stream and readObject calls no native create method.
	 */
	private void writeObject(ObjectOutputStream stream) throws IOException {
    }

    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
    }
    
    protected MfdPlane() throws FlException {
        createWS0(getCPointer());
    }

    public MfdPlane(double[] point, double[] normal) throws FlException {
        createWS1(getCPointer(), point, normal);
    }

    public Geom createGeom(Geom previous) throws FlException {
        // can not do
        throw new FlException("Can_not_create_geometry_from_manifold");
    }

    private native void createWS0(CPointer manifold) throws FlNativeException;
    
    private native void createWS1(CPointer manifold, double[] point,
            double[] normal) throws FlNativeException;
}
