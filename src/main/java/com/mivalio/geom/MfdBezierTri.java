/*
 * Wraps a Bezier triangle whose control rows are held in native state and supplied as a single
 * xyzw array. The stream holds the header, the degree array and then the rows; on reading, only
 * the rows reach createWS1, the same call the public constructor uses. createGeom throws
 * FlException on every call, so this manifold cannot be turned into geometry here.
 */
package com.mivalio.geom;

import com.mivalio.jni.CPointer;
import com.mivalio.jni.FlNativeException;
import com.mivalio.util.FlException;
import com.mivalio.util.FlLogger;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MfdBezierTri extends Manifold {

	private static final long serialVersionUID = -3385447130820102661L;

	private void writeObject(ObjectOutputStream s) throws java.io.IOException {
    final int sertag = 0;
    // Write version header
    s.writeInt(sertag);
    try {
      switch (sertag) {
        case 0:
          // The degree slot sits before the rows, so readObject has to consume it to reach the
          // rows even though it does not use it.
          s.writeObject(getDeg());
          s.writeObject(getXyzw());
          break;
        default:
          throw new java.io.IOException("Unsupported version.");
      }
    } catch (FlException fle) {
      // FlException from the native getters is logged and rethrown as IOException with its
      // message.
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
          // The degree is stored in the stream but not needed to rebuild the manifold
          int[] deg = (int[]) s.readObject();
          double[][] xyzw = (double[][]) s.readObject();
          createWS1(getCPointer(),xyzw);
          break;
        default:
          // Any header value other than 0 is rejected, and the value is included in the message.
          throw new java.io.IOException(
            "Unsupported version (" + vers + ").");
      }
    } catch (FlException fle) {
      FlLogger.printStackTrace(fle);
      throw new java.io.IOException(fle.getMessage());
    }
  }

  /**
   * Protected no-argument form that initialises the native state through createWS0.
   */
  protected MfdBezierTri() throws FlException {
    createWS0(getCPointer());
  }

  public MfdBezierTri(double[][] xyzw) throws FlException {
    createWS1(getCPointer(),xyzw);
  }

  public Geom createGeom(Geom parent) throws FlException {
    throw new FlException("Can_not_create_geometry_from_manifold");
  }


  
  /**
   * getDeg and getXyzw each query the native side on every call.
   */
  public int[] getDeg() throws FlException {
    return getDeg(cPointer);
  }

  public double[][] getXyzw() throws FlException {
    return getXyzw(getCPointer());
  }


  
  private native void createWS0(CPointer ptr) throws FlNativeException;

  private native void createWS1(CPointer ptr, double[][] xyzw) throws FlNativeException;

  private native double[][] getXyzw(CPointer ptr) throws FlNativeException;
  
  private native int[] getDeg(CPointer ptr) throws FlNativeException;

}
