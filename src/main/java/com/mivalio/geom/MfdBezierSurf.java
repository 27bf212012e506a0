/*
 * Wraps a Bezier surface held in native state, built from a degree array and an array of control
 * rows. Serialization writes the degree array and then the rows after the header. readObject
 * passes both back to createWS1 in the same order the public constructor uses. createGeom throws
 * FlException on every call, so callers of that method must handle the failure.
 */
package com.mivalio.geom;

import com.mivalio.jni.CPointer;
import com.mivalio.jni.FlNativeException;
import com.mivalio.util.FlException;
import com.mivalio.util.FlLogger;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MfdBezierSurf extends Manifold {

	private static final long serialVersionUID = -7479373810799730281L;

	private void writeObject(ObjectOutputStream s) throws java.io.IOException {
    final int sertag = 0;
    // Write version header
    s.writeInt(sertag);
    try {
      switch (sertag) {
        case 0:
          // The degree array comes before the rows. readObject casts the first object to int[] and
          // the second to double[][], so swapping them would fail with ClassCastException.
          s.writeObject(getDeg());
          s.writeObject(getXyzw());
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
          // The values are handed to createWS1 exactly as read; this Java code does no size check
          // between deg and xyzw.
          int[] deg = (int[]) s.readObject();
          double[][] xyzw = (double[][]) s.readObject();
          createWS1(getCPointer(),deg,xyzw);
          break;
        default:
          throw new java.io.IOException(
            "Unsupported version (" + vers + ").");
      }
    } catch (FlException fle) {
      FlLogger.printStackTrace(fle);
      throw new java.io.IOException(fle.getMessage());
    }
  }

  /**
   * Protected no-argument form that sets up the native state through createWS0 without surface
   * data.
   */
  protected MfdBezierSurf() throws FlException {
    createWS0(getCPointer());
  }

  public MfdBezierSurf(int[] deg, double[][] xyzw) throws FlException {
    createWS1(getCPointer(),deg,xyzw);
  }

  public Geom createGeom(Geom parent) throws FlException {
    throw new FlException("Can_not_create_geometry_from_manifold");
  }


  
  /**
   * Both getters make a new native call each time rather than returning a cached array.
   */
  public int[] getDeg() throws FlException {
    return getDeg(cPointer);
  }

  public double[][] getXyzw() throws FlException {
    return getXyzw(getCPointer());
  }


  
  private native void createWS0(CPointer ptr) throws FlNativeException;

  private native void createWS1(CPointer ptr, int[] deg, double[][] xyzw) throws FlNativeException;

  private native double[][] getXyzw(CPointer ptr) throws FlNativeException;
  
  private native int[] getDeg(CPointer ptr) throws FlNativeException;

}
