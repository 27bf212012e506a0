/*
 * Java handle to a native associativity object. Each constructor fills the native object behind
 * getCPointer() in one of three ways: from other associativity objects, from a geometry plus a
 * Prop, or from raw index arrays. The query methods pass this object's handle together with the
 * handles of the geometries involved to native routines. Serialization writes version 1 followed
 * by an int array taken from the native object, and reading rebuilds the native object from that
 * array. cleanup releases the native memory through cleanupNative.
 */
package com.mivalio.geom;

import com.mivalio.jni.CPointer;
import com.mivalio.jni.FlNativeException;
import com.mivalio.jni.FlNativeObject;
import com.mivalio.util.FlException;
import com.mivalio.util.FlSerializable;
import com.mivalio.util.Prop;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * The GeomAssoc class is an interface to the native associativity classes.
 */

public class GeomAssoc extends FlNativeObject implements FlSerializable {

	/**
	 * A Java handle to a native associativity object. Its native memory is freed through
	 * cleanupNative in cleanup.
	 */
	private static final long serialVersionUID = -8878073815722314098L;

    private void writeObject(ObjectOutputStream out) throws IOException, FlException {
        final int VERSION = 1;
        // The version int is written first; readObject reads it back before choosing how to read
        // the data that follows.
        out.writeInt(VERSION);
        switch (VERSION) {
            case 1:
                int[] serialData = getSerialization(this.getCPointer());
                out.writeObject(serialData);
            break;
            default:
                throw new IOException("Unsupported version.");
        }
    }

    private void readObject(ObjectInputStream in)
                            throws IOException, ClassNotFoundException, FlException {

        // Version 0 reads nothing further and leaves the native object as it was. Version 1
        // rebuilds it from the stored int array.
        int version = in.readInt();
        switch (version) {
            case 0:
                // Placeholder
                break;
            case 1:
                int[] serialData = (int[]) in.readObject();
                createFromSerialization(this.getCPointer(), serialData);
                break;
            default:
                throw new IOException("Unsupported version (" + version + ").");
        }
    }

  	/**
   	 * Creates an empty associativity object.
   	 */
  	public GeomAssoc() throws FlException {
		createAssoc(getCPointer());
	}


	/**
	 * Generates a new GeomAssoc object from existing GeomAssoc and Prop objects.
	 */
    public GeomAssoc(GeomAssoc ass2, Prop pg, int d) throws FlException {
        // Both ass2 and pg are dereferenced for their handles, so neither may be null.
        createUpdate1(getCPointer(), ass2.getCPointer(), pg.getCPointer(), d);
    }

	/**
	 * Generates a new GeomAssoc object from an array of GeomAssoc objects and a Prop object.
	 */
    public GeomAssoc(GeomAssoc[] ass, Prop pg) throws FlException {
        createUpdate2(getCPointer(), getCPointers(ass), pg.getCPointer());
    }

	/**
	 * Generates a new GeomAssoc object from an array of GeomAssoc objects.
	 */
    public GeomAssoc(GeomAssoc[] ass, Prop pg, int d) throws FlException {
        // This form differs from the two-argument array form only by the extra int d, and it uses
        // createUpdate4 instead of createUpdate2.
        createUpdate4(getCPointer(), getCPointers(ass), pg.getCPointer(), d);
    }

	/**
	 * Generates a new GeomAssoc object from ga1 and ga2.
	 */
	public GeomAssoc(GeomAssoc ga1, GeomAssoc ga2) throws FlException {
		// A null side is replaced by a new empty associativity, so createUpdate3 always receives
		// two handles.
		if (ga1 == null)
			ga1 = new GeomAssoc();
		if (ga2 == null)
			ga2 = new GeomAssoc();
		createUpdate3(getCPointer(), ga1.getCPointer(), ga2.getCPointer());
	}  

    /** 
     * Associativity object for a geometry.
     */
    public GeomAssoc(Geom oldg, Prop pg, int iniType, boolean doGPU) throws FlException {
	    // oldg and pg are dereferenced for their handles, and doGPU is forwarded as the native
	    // boolean flag.
	    createInit1(getCPointer(), oldg.getCPointer(), pg.getCPointer(), iniType, doGPU);
	}
  

    /** 
     * This GeomAssoc associates a geometry object in terms of primitives.
     */
    public GeomAssoc(int d,
                     int[] cls, 
                     int[] vIn, 
                     int[] eIn, 
                     int[] vig, 
                     int[] eig,
                     int[] gwv,
                     int[] gweg,
                     int[] gwsg,
                     int[] gwpg,
                     int[] vt, 
                     int[] et, 
                     int[] st) throws FlException {

  		// The index arrays go to createInit2 exactly as given; no lengths are compared here.
  		createInit2(getCPointer(), d, cls, vIn, eIn, vig, eig, gwv, gweg, gwsg, gwpg, vt, et, st);

  	}




	public final void duplicate(GeomAssoc dAssoc) throws FlException {
		// Passes the argument's handle first and this object's handle second to the native
		// duplicate routine.
		duplicate(dAssoc.getCPointer(), getCPointer());
	}

    /**
     * Frees the native memory 
     */
    protected void cleanup(CPointer c) throws FlNativeException {
        cleanupNative(c);
    }

	///////////////////// NATIVE METHODS ////////////////////////////////////////////
	///////////////////// NATIVE METHODS ////////////////////////////////////////////
	///////////////////// NATIVE METHODS ////////////////////////////////////////////
	///////////////////// NATIVE METHODS ////////////////////////////////////////////


    private native void createAssoc(CPointer c0)
      throws FlNativeException;

    private native void createUpdate1(CPointer c0, CPointer c1, CPointer c2, int d)
      throws FlNativeException;

    private native void createUpdate2(CPointer c0, CPointer[] cs, CPointer c2)
      throws FlNativeException;
  

    private native void createUpdate3(CPointer c, CPointer c1, CPointer c2)
      throws FlNativeException;
  

    private native void createUpdate4(CPointer c, CPointer[] cs, CPointer c2, int d)
      throws FlNativeException;
  

    private native void createInit1(CPointer c, CPointer c1, CPointer c2, int iniType, boolean isAsm)
      throws FlNativeException; 


    private native void createInit2(CPointer c,
                                   int d,
                                   int[] cls, 
                                   int[] vIn, 
                                   int[] eIn, 
                                   int[] vig, 
                                   int[] eig,
                                   int[] gwv,
                                   int[] gweg,
                                   int[] gwsg,
                                   int[] gwpg,
                                   int[] vt, 
                                   int[] et, 
                                   int[] st) throws FlNativeException;

    private native void createFromSerialization(CPointer c, int[] serializedData)
     throws FlNativeException;

    private native void cleanupNative(CPointer c)
      throws FlNativeException;

    private native void duplicate(CPointer c, CPointer c1)
      throws FlNativeException;


    private native int[] getInd(CPointer c, CPointer c1, CPointer c2, int d) 
      throws FlNativeException;




	public int[] getInd(Geom oldg, Geom reg, int d) throws FlException {
		// Both geometries are dereferenced for their handles, so oldg and reg must be non-null.
		return getInd(cPointer, oldg.getCPointer(), reg.getCPointer(), d);
	}

    private native int[] getInvertInd( CPointer c, CPointer c1, CPointer c2, int d)
        throws FlNativeException;


    public int[] getInvertInd( Geom oldg, Geom newg, int d) throws FlException {
        // Same pattern as getInd, but with newg in place of reg and a separate native routine.
        return getInvertInd( cPointer, oldg.getCPointer(), newg.getCPointer(), d);
    }


    private native int[] getSerialization(CPointer c) throws FlNativeException;

    private native boolean checkCompatibility(CPointer c1, CPointer c2)
      throws FlNativeException;


    public boolean checkCompatibility(Geom oldg) throws FlException {
        // The answer comes entirely from the native routine, given this object's handle and that
        // of oldg.
        return checkCompatibility(cPointer, oldg.getCPointer());
    }
  
}
