/*
 * Represents zero-dimensional geometry whose state lives in a native object that the constructors
 * create. Serialization writes version 1, which carries no data. A version 0 stream still loads:
 * readObject reads the type, tolerance, scale and subdomain count and rebuilds the native object
 * from them. Edge queries throw and the boundary count is 0, since a 0D object has neither edges
 * nor boundaries.
 */
package com.mivalio.geom;

import com.mivalio.jni.CPointer;
import com.mivalio.jni.FlNativeException;
import com.mivalio.util.FlException;
import com.mivalio.util.FlLogger;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Geometry object of dimension 0.
 * 
 */
public class Geom0 extends Geom {
    
    private static final long serialVersionUID = -3532129076919092358L;

    /**
     * The version is fixed at 1, so only the marker is written; the case 0 layout matches what
     * readObject's case 0 reads back.
     */
    private void writeObject(ObjectOutputStream odu) throws IOException {
        int ver = 1;
        odu.writeInt(ver);
        try {
            switch (ver) {
                case 0:
                    odu.writeInt(getType());
                    odu.writeDouble(getGTol());
                    odu.writeDouble(getGScale());
                    odu.writeInt(getNumSub());
                    break;
                case 1:
                    break;
                default:
                    throw new IOException("Unsupported version.");
            }
        } catch (FlException f) {
            FlLogger.printStackTrace(f);
            throw (new IOException(f.getMessage()));
        }
    }

    private void readObject(ObjectInputStream obstream) 
        throws IOException, ClassNotFoundException 
    {
        int ver = obstream.readInt();
        try {
            switch (ver) {
                case 0:
                    int type = obstream.readInt();
                    double gtol = obstream.readDouble();
                    double gscale = obstream.readDouble();
                    int nsub = obstream.readInt();
                    // restoreAssoc is called only after the native geometry exists again.
                    createGeom0f(cPointer, type, nsub, gtol, gscale);
                    restoreAssoc();
                    break;
                case 1:
                    break;
                default:
                    throw new IOException("Unsupported version (" + ver + ").");
            }
        } catch (FlException f) {
            FlLogger.printStackTrace(f);
            throw (new IOException(f.getMessage()));
        }
    }

    /**
     * Creates the native object with zero subdomains.
     */
    public Geom0(int type) throws FlException {
        createGeom0(getCPointer(), type, 0);
    }

    public Geom0(int type, int nsub) throws FlException {
        createGeom0(getCPointer(), type, nsub);
    }

    protected Geom newInstance(int g) throws FlException {
        return new Geom0(g,0);
    }

    public String getClassName() {
        // Type 0 is named "solid0" and all other types "geom0".
        switch (getType()) {
            case 0: return "solid0";
            default: return "geom0";
        }
    }
    
    public String toString() {
        try {
            StringBuffer s = new StringBuffer();
            if (getType() == 0) {
                s.append("0D solid object\n");
            } else {
                s.append("0D geometry object\n");
            }
            s.append("subdomains: "+getNumSub()+"\n");
            return s.toString();
        } catch (FlException e) {
            return super.toString();
        }
    }
    
    public Manifold getPrimMfd() throws FlException {
        throw new FlException("Geometry_does_not_have_defining_manifold");
    }

    public double[][][] edgeDeriv(int[] edgeNr, double[] para, int deriv)
        throws FlException 
    {
        // This exception is unchecked, unlike the declared FlException, so callers that catch only
        // FlException will not catch it.
        throw new RuntimeException("No edges in 0D.");
    }

    public double [] edgeCurvature(int[] edgeNr, double[] para) 
        throws FlException 
    {
        throw new RuntimeException("No edges in 0D.");
    }

    public int getSDim() { return 0; }

    /**
     * In dimension 0 the boundary count is always 0.
     */
    public int getNumBnd() throws FlException { return 0; }

    //native functions
    private native void createGeom0(CPointer pointer, int type, int nsub)
         throws FlNativeException;
    
    private native void createGeom0f(CPointer pointer, int type, int nsub, double gtol, double gscale)
         throws FlNativeException;
}
