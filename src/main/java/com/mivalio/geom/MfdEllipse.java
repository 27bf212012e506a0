/*
 * Wraps an ellipse held in native state. Constructors taking two arrays go through createWS2, and
 * those taking three arrays go through createWS3; each also passes a scalar r. Serialization
 * always fails with IOException and createGeom always throws FlException, so instances cannot be
 * written to a stream or turned into geometry here.
 */
package com.mivalio.geom;

import com.mivalio.jni.CPointer;
import com.mivalio.jni.FlNativeException;
import com.mivalio.util.FlException;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MfdEllipse extends Manifold {

	private static final long serialVersionUID = 5575331432291509163L;

	private void writeObject(ObjectOutputStream s) throws java.io.IOException {
    throw new java.io.IOException("Unsupported version.");
  }

  private void readObject(ObjectInputStream s)
    throws java.io.IOException, ClassNotFoundException {
    throw new java.io.IOException("Unsupported version.");
  }

  /**
   * Protected no-argument form that initialises the native state through createWS0.
   */
  protected MfdEllipse() throws FlException {
    createWS0(getCPointer());
  }

  public MfdEllipse(double[] x, double[] y, double r) throws FlException {
    createWS2(getCPointer(),x,y,r);
  }

  public MfdEllipse(double[] x, double[] y) throws FlException {
    // When r is omitted in the two-array form, it defaults to 1.
    createWS2(getCPointer(),x,y,1);
  }

  public MfdEllipse(double[] x, double[] y, double[] z, double r) throws FlException {
    createWS3(getCPointer(),x,y,z,r);
  }

  public MfdEllipse(double[] x, double[] y, double[] z) throws FlException {
    // When r is omitted in the three-array form, it also defaults to 1, but the call goes through
    // createWS3 instead of createWS2.
    createWS3(getCPointer(),x,y,z,1);
  }

  public Geom createGeom(Geom parent) throws FlException {
    throw new FlException("Can_not_create_geometry_from_manifold");
  }


  
  private native void createWS0(CPointer ptr) throws FlNativeException;

  private native void createWS2(CPointer ptr, double[] x, double[] y, double r) throws FlNativeException;

  private native void createWS3(CPointer ptr, double[] x, double[] y, double[] z, double r) throws FlNativeException;

}
