package com.mivalio.geom;

import com.mivalio.jni.CPointer;
import com.mivalio.jni.FlNativeException;
import com.mivalio.util.FlException;
import com.mivalio.util.FlLogger;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MfdPolChain extends Manifold {

    private static final long serialVersionUID = 2110701477007257774L;

	/**
	 * Stream layout: an int version, then for version 0 the point array read from the native
	 * object. readObject switches on the same number and rejects any other.
	 */
	private void writeObject(ObjectOutputStream stream) throws IOException {
        final int ver = 0;
        stream.writeInt(ver);
        try {
            switch (ver) {
                case 0:
                    double[][] pol = this.getPol();
                    stream.writeObject(pol);
                    break;
    
                default:
                    throw new IOException("Unsupported version.");
            }
        } catch (FlException e) {
            FlLogger.printStackTrace(e);
            throw new IOException(e.getMessage());
        }
    }

    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        // Version 0 rebuilds the native chain from the stored points. Any other number throws.
        int ver = stream.readInt();
        try {
            double[][] pol;
            switch (ver) {
                case 0:
                    // The cast throws ClassCastException if the stream holds anything other than
                    // double[][].
                    pol = (double[][])stream.readObject();
                    createWS1(getCPointer(), pol);
                    break;
    
                default:
                    throw new IOException("Unsupported version (" + ver + ").");
            }
        } catch (FlException e) {
            FlLogger.printStackTrace(e);
            throw new IOException(e.getMessage());
        }
    }


    /**
     * Protected constructor for connecting the manifold to a
     * newly allocated native object.
     * 
     * @throws FlException
     */
    protected MfdPolChain() throws FlException {
        createWS0(getCPointer());
    }

    /**
     * Create a new polygon chain manifold from the given points.
     * 
     * @param pol The polygon points.
     * @throws FlException
     */
    public MfdPolChain(double[][] pol) throws FlException {
        createWS1(getCPointer(), pol);
    }

    /**
     * Geometry can not be created from this manifold; always throws.
     * 
     * @param geom Ignored.
     * @throws FlException always.
     */
    public Geom createGeom(Geom geom) throws FlException {
        // can not do
        throw new FlException("Can_not_create_geometry_from_manifold");
    }

    /**
     * Get the polygon points of the manifold object.
     * 
     * @return The polygon points of the manifold object.
     * @throws FlException
     */
    public double[][] getPol() throws FlException {
        // Fetched from the native object on every call; no copy is kept in Java.
        return getPol(getCPointer());
    }

    private native void createWS0(CPointer pointer) throws FlNativeException;

    private native void createWS1(CPointer pointer, double[][] pol) throws FlNativeException;
    
    private native double[][] getPol(CPointer pointer) throws FlNativeException;
 
}
