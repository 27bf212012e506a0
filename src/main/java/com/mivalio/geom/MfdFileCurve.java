/*
 * Wraps a curve described by a name, an int ibs and two doubles s1 and s2, all held in native
 * state and read back by separate native getters. writeObject stores them after the header in the
 * order name, ibs, s1, s2. readObject reads that same order and passes the values to createWS4,
 * the call the public constructor also uses. createGeom throws FlException on every call.
 */
package com.mivalio.geom;

import com.mivalio.jni.CPointer;
import com.mivalio.jni.FlNativeException;
import com.mivalio.util.FlException;
import com.mivalio.util.FlLogger;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MfdFileCurve extends Manifold {

	private static final long serialVersionUID = 7829978282445107127L;

	private void writeObject(ObjectOutputStream s) throws java.io.IOException {
    final int sertag = 0;
    // Write version header
    s.writeInt(sertag);
    try {
      switch (sertag) {
        case 0:
          // The String goes through writeObject, and the other values use writeInt and
          // writeDouble. readObject must use the matching read calls in this exact order, or every
          // later value is read from the wrong bytes.
          s.writeObject(getName());
          s.writeInt(getIbs());
          s.writeDouble(getS1());
          s.writeDouble(getS2());
          break;
        default:
          throw new java.io.IOException("Unsupported version.");
      }
    } catch (FlException fle) {
      // Failures from the native getters are logged and then surfaced as IOException with the same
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
          String name = (String) s.readObject();
          int ibs = s.readInt();
          double s1 = s.readDouble();
          double s2 = s.readDouble();
          // Deserialization does not run this class's constructors, so the native state is created
          // here from the four stream values.
          createWS4(cPointer,name,ibs,s1,s2);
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
   * Protected no-argument form that sets up native state through createWS0 without a name or
   * parameters.
   */
  protected MfdFileCurve() throws FlException {
    createWS0(getCPointer());
  }

  public MfdFileCurve(String name, int ibs, double s1, double s2) throws FlException {
    createWS4(cPointer,name,ibs,s1,s2);
  }

  public Geom createGeom(Geom parent) throws FlException {
    throw new FlException("Can_not_create_geometry_from_manifold");
  }


  
  /**
   * Each getter makes its own native call; no value is stored on the Java side.
   */
  public String getName() throws FlException {
    return getName(getCPointer());
  }

  public int getIbs() throws FlException {
    return getIbs(getCPointer());
  }

  public double getS1() throws FlException {
    return getS1(getCPointer());
  }

  public double getS2() throws FlException {
    return getS2(getCPointer());
  }

  
  private native void createWS0(CPointer ptr) throws FlNativeException;

  private native void createWS4(CPointer ptr, String name, int ibs, 
                                double s1, double s2) throws FlNativeException;

  private native String getName(CPointer ptr) throws FlNativeException;

  private native int getIbs(CPointer ptr) throws FlNativeException;

  private native double getS1(CPointer ptr) throws FlNativeException;

  private native double getS2(CPointer ptr) throws FlNativeException;

}
