/*
 * Wraps a curve defined by a coord array of rows and a par array, both held in native state.
 * Serialization writes coord and then par after the header. readObject reads them back in that
 * order and hands them to createWS2, as the public constructor does. getCoord and getPar each
 * fetch a fresh array from the native side, and createGeom throws FlException on every call.
 */
package com.mivalio.geom;

import com.mivalio.jni.CPointer;
import com.mivalio.jni.FlNativeException;
import com.mivalio.util.FlException;
import com.mivalio.util.FlLogger;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MfdMeshCurve extends Manifold {

	private static final long serialVersionUID = -9060159351158962356L;

	private void writeObject(ObjectOutputStream s) throws java.io.IOException {
    final int sertag = 0;
    // Write version header
    s.writeInt(sertag);
    try {
      switch (sertag) {
        case 0:
          // coord is written before par. readObject casts the first object to double[][] and the
          // second to double[], so swapping them would cause ClassCastException.
          s.writeObject(getCoord());
          s.writeObject(getPar());
          break;
        default:
          throw new java.io.IOException("Unsupported version.");
      }
    } catch (FlException fle) {
      FlLogger.printStackTrace(fle);
      throw new java.io.IOException(fle.getMessage());
    }
  }

  private void readObject(ObjectInputStream s)
    throws java.io.IOException, ClassNotFoundException {
    // Read version header
    int vers = s.readInt();
    try {
      switch (vers) {
        case 0:
          double[][] coord = (double[][]) s.readObject();
          double[] par = (double[]) s.readObject();          
          // Deserialization skips this class's constructors, so the native curve is rebuilt here
          // from the two arrays.
          createWS2(getCPointer(),coord,par);
          break;
        default:
          throw new java.io.IOException(
            "Unsupported version (" + vers + ").");
      }
    } catch (FlException fle) {
      // Native failures during rebuild are logged and reported as IOException.
      FlLogger.printStackTrace(fle);
      throw new java.io.IOException(fle.getMessage());
    }
  }

  /**
   * Protected no-argument form that initialises the native state through createWS0.
   */
  protected MfdMeshCurve() throws FlException {
    createWS0(getCPointer());
  }
  
  public MfdMeshCurve(double[][] coord, double[] par) throws FlException {
    createWS2(getCPointer(),coord,par);
  }

  public Geom createGeom(Geom parent) throws FlException {
    throw new FlException("Can_not_create_geometry_from_manifold");
  }


  
  /**
   * Every call goes to the native side; neither getter caches the returned array.
   */
  public double[][] getCoord() throws FlException {
    return getCoord(getCPointer());
  }

  public double[] getPar() throws FlException {
    return getPar(getCPointer());
  }

  
  private native void createWS0(CPointer ptr) throws FlNativeException;

  private native void createWS2(CPointer ptr, double[][] coord, double[] par) throws FlNativeException;

  private native double[][] getCoord(CPointer ptr) throws FlNativeException;
  
  private native double[] getPar(CPointer ptr) throws FlNativeException;

}
