/*
 * Wraps a Bezier curve whose control rows are held in native state and supplied as one xyzw array.
 * getXyzw returns that array and getDeg returns a degree array. Serialization stores only the row
 * array after the header, and readObject rebuilds the native state from it with createWS1.
 * createGeom copies the first degree + 1 rows into separate x, y and z arrays for a BezierCurve2,
 * and rejects rows that are not exactly three wide.
 */
package com.mivalio.geom;

import com.mivalio.jni.CPointer;
import com.mivalio.jni.FlNativeException;
import com.mivalio.util.FlException;
import com.mivalio.util.FlLogger;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MfdBezierCurve extends Manifold {

	private static final long serialVersionUID = -4223823148646867610L;

	private void writeObject(ObjectOutputStream s) throws java.io.IOException {
    final int sertag = 0;
    // Write version header
    s.writeInt(sertag);
    try {
      switch (sertag) {
        case 0:
          // Only the rows are written; the degree is not stored and is read back from the native
          // side after reconstruction.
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
          double[][] xyzw = (double[][]) s.readObject();
          createWS1(getCPointer(),xyzw);
          break;
        default:
          throw new java.io.IOException(
            "Unsupported version (" + vers + ").");
      }
    } catch (FlException fle) {
      // Native failures are logged and turned into IOException so they fit the serialization
      // hook's signature.
      FlLogger.printStackTrace(fle);
      throw new java.io.IOException(fle.getMessage());
    }
  }

  protected MfdBezierCurve() throws FlException {
    createWS0(getCPointer());
  }

  public MfdBezierCurve(double[][] xyzw) throws FlException {
    createWS1(getCPointer(),xyzw);
  }

  public Geom createGeom(Geom parent) throws FlException {
    double[][] p = getXyzw();
    // Rows of any width other than 3 are rejected with FlException before any coefficients are
    // copied.
    if (p[0].length!=3)
      throw new FlException("Can_not_create_geometry_from_manifold");
    int[] deg = this.getDeg();
    double[] xp = new double[deg[0]+1];
    double[] yp = new double[deg[0]+1];
    double[] zp = new double[deg[0]+1];
    // Only deg[0] is used. For example, deg[0] = 3 makes the loop copy rows 0 through 3, which is
    // four control points.
    for (int i=0; i<=deg[0]; i++) {
      xp[i] = p[i][0];
      yp[i] = p[i][1];
      zp[i] = p[i][2];
    }
    Geom geom = new BezierCurve2(xp, yp, zp, null);
    geom.inheritGeomAssoc(parent);
    return geom;
  }


  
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
