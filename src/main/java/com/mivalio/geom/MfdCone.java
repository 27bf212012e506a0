/*
 * Wraps a cone held in native state, built from three coordinate arrays and three scalars a, b and
 * c. The shorter constructors supply default scalars and then make the same createWS1 call. Java
 * serialization is refused in both directions, because writeObject and readObject throw
 * IOException unconditionally, and createGeom throws FlException.
 */
package com.mivalio.geom;

import com.mivalio.jni.CPointer;
import com.mivalio.jni.FlNativeException;
import com.mivalio.util.FlException;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MfdCone extends Manifold {

	private static final long serialVersionUID = 4684368797474427035L;

	private void writeObject(ObjectOutputStream s) throws java.io.IOException {
    throw new java.io.IOException("Unsupported version.");
  }

  private void readObject(ObjectInputStream s)
    throws java.io.IOException, ClassNotFoundException {
    throw new java.io.IOException("Unsupported version.");
  }

  /**
   * Protected no-argument form that sets up native state through createWS0 without any cone data.
   */
  protected MfdCone() throws FlException {
    createWS0(getCPointer());
  }

  public MfdCone(double[] xp, double[] yp, double[] zp,
                 double a, double b, double c) throws FlException {
    createWS1(getCPointer(),xp,yp,zp,a,b,c);
  }

  public MfdCone(double[] xp, double[] yp, double[] zp,
                 double a) throws FlException {
    // b defaults to 0 and c to 1. For example, MfdCone(x, y, z, 2) passes a = 2, b = 0 and c = 1.
    createWS1(getCPointer(),xp,yp,zp,a,0,1);
  }

  public MfdCone(double[] xp, double[] yp, double[] zp) throws FlException {
    // All three scalars take defaults: a = 1, b = 0 and c = 1.
    createWS1(getCPointer(),xp,yp,zp,1,0,1);
  }

  public Geom createGeom(Geom parent) throws FlException {
    throw new FlException("Can_not_create_geometry_from_manifold");
  }


  
  private native void createWS0(CPointer ptr) throws FlNativeException;

  private native void createWS1(CPointer ptr, double[] xp, double[] yp, double[] zp,
                                double a, double b, double c) throws FlNativeException;

}
