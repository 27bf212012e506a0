/*
 * Represents one-dimensional geometry held in a native object. It is built from vertex coordinates
 * with or without segment connectivity, from an object string, or as an empty assembly.
 * Serialization writes version 1 with no payload, while version 0 streams are still rebuilt from
 * the type, tolerance, scale, vertex coordinates and up/down data. Boundaries are the vertices,
 * snap points pair each vertex coordinate with a zero, and embed lifts the object into a new Geom2
 * through native code.
 */
package com.mivalio.geom;

import com.mivalio.jni.CPointer;
import com.mivalio.jni.FlNativeException;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlLogger;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Geometry object of dimension 1.
 * 
 */
public class Geom1 extends Geom {
    
    private static final long serialVersionUID = -2681487444537820676L;

    /**
     * The version is fixed at 1, so only the marker is written; case 0 keeps the layout that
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
                    odu.writeObject(getVtxCoord());
                    odu.writeObject(getUpDown());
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
                    double[][] c = (double[][]) obstream.readObject();
                    int[][] ud = (int[][]) obstream.readObject();
                    // Only the first coordinate row, c[0], goes to the native constructor,
                    // matching the single coordinate of a 1D vertex; restoreAssoc follows once the
                    // native object exists.
                    createGeom1f(cPointer, type, c[0], ud, gtol, gscale);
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

    public Geom1(int type) throws FlException {
        this(type,false);
    }

    public Geom1(int type, boolean assembly) throws FlException {
        // An assembly is created natively; otherwise the result is an empty geometry with no
        // vertices and a segment array of two empty rows.
        if ( assembly ) {
            createAssembly1(cPointer, type);
        } else {
            createGeom1(cPointer, type, new double[0], new int[2][0]);
        }
    }
    
    public Geom1(int type, double[] vertices)
        throws FlException
    {
        createGeom1s(cPointer, type, vertices);
    }
    
    public Geom1(int type, double[] vertices, int[][] segments)
         throws FlException
    {
        createGeom1(cPointer, type, vertices, segments);
    }
    
    public Geom1(String objstring) throws FlException {
        createGeom1g(cPointer, objstring);
    }

    /**
     * A static factory that does the same as the string constructor.
     */
    public static Geom1 forMFile(String objstring) throws FlException {
        return new Geom1(objstring);
    }

    protected Geom newInstance(int g) throws FlException {
        return new Geom1(g);
    }

    public String getClassName() {
        // Type 0 is "point1", type 1 is "solid1" and any other type is "geom1".
        switch (getType()) {
            case 0: return "point1";
            case 1: return "solid1";
            default: return "geom1";
        }
    }
    
    public String toString() {
        try {
            StringBuffer s = new StringBuffer();
            if (getType() == 1) {
                s.append("1D solid object\n");
            } else if (getType() == 0) {
                s.append("1D point object\n");
            } else {
                s.append("1D geometry object\n");
            }
            s.append("subdomains: "+getNumSub()+"\n");
            s.append("points: "+getNumVtx()+"\n");
            return s.toString();
        } catch (FlException e) {
            return super.toString();
        }
    }
    
    public double[][] getSnapPoints() throws FlException {
        double[][] vertices = getVtxCoord();
        // Returns two rows: the vertex coordinates and a zero row of the same length, so vertices
        // [[0, 2, 5]] give [[0, 2, 5], [0, 0, 0]].
        return new double[][] { vertices[0], FlArrayUtil.array(vertices[0].length, 0.0 ) };

    }
    
    public Manifold getPrimMfd() throws FlException {
        throw new FlException("Geometry_does_not_have_defining_manifold");
    }

    public Geom2 embed() throws FlException {
        // The new Geom2 takes this object's type and assembly flag, and the native call then fills
        // it from this geometry.
        Geom2 geom2 = new Geom2(getType(),true,isAssembly());
        embed(getCPointer(), geom2.getCPointer());
        return geom2;
    }

    public int getSDim() { return 1; }

    /**
     * In 1D every boundary is a vertex, so the count equals the vertex count.
     */
    public int getNumBnd() throws FlException { return getNumVtx(); }

    public double[][][] edgeDeriv(int[] edgeNr, double[] para, int deriv) throws FlException {
        // This exception is unchecked and falls outside the declared FlException.
        throw new RuntimeException("edgeDeriv not implemented in 1D.");
    }

    public double [] edgeCurvature(int[] edgeNr, double[] para) throws FlException {
        // Returns one zero for each requested edge, so three edge numbers give [0.0, 0.0, 0.0].
        return new double[edgeNr.length];
    }

    //native functions providing a bridge between this and the C-layer.
    private native void createGeom1(CPointer pointer, int type, double[] vertices, 
                                    int[][] segments) throws FlNativeException;
    
    private native void createAssembly1( CPointer pointer, int type ) throws FlNativeException;
    
    private native void createGeom1f(CPointer pointer, int type, double[] vertices, 
                                     int[][] upDown, double gtol, double gscale) throws FlNativeException;
    
    protected native void embed(CPointer igeom, CPointer ogeom) throws FlNativeException;

    private native void createGeom1g(CPointer pointer, String objstring) throws FlNativeException;

    private native void createGeom1s(CPointer pointer, int type, double[] vertices) throws FlNativeException;
    
    
}
