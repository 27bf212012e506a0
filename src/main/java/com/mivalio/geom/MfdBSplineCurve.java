/*
 * Wraps a native B-spline curve defined by a degree, a knot vector, control points and optional
 * weights. The constructors create the native object, and the accessors read each property back
 * through a native call. createGeom copies those values into a 2D or 3D BSplineCurve geometry.
 * Serialization stores the same values and, on reading, rebuilds the native object with the
 * rational or non-rational native constructor according to the stored flag.
 */
package com.mivalio.geom;

import com.mivalio.jni.CPointer;
import com.mivalio.jni.FlNativeException;
import com.mivalio.util.FlException;
import com.mivalio.util.FlLogger;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MfdBSplineCurve extends Manifold {

  private static final long serialVersionUID = -190543598827097906L;

  private void writeObject(ObjectOutputStream out) throws IOException {
    // Written after Manifold's version number; the order used here (flag, degree, knots, points,
    // then weights only when rational) must match readObject.
    out.writeInt(0); // Version number

    try {
      switch (0) {
        case 0:
          // Version zero
          out.writeInt(isRational());
          out.writeInt(getDeg());
          out.writeObject(getKnots());
          out.writeObject(getP());

          // The flag is fetched natively a second time here, and weights are written only for a
          // value of exactly 1, matching readObject's test.
          if (isRational() == 1) {
            out.writeObject(getW());
          }
          break;
        default:
          throw new IOException("Unsupported version.");
      }
    }
    catch (FlException e) {
      FlLogger.printStackTrace(e);
      throw new IOException(e.getMessage());
    }
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    int version = in.readInt();

    try {
      switch (version) {
        case 0:
          // Version zero
         {
           int rational = in.readInt();
           int deg = in.readInt();
           double[] knots = (double[]) in.readObject();
           double[][] p = (double[][]) in.readObject();

           // A rational curve is rebuilt with its weights through createWS2, and any other flag
           // value goes through createWS1; both fill the pointer this object already holds.
           if (rational == 1) {
             double[] w = (double[]) in.readObject();
             createWS2(getCPointer(), deg, knots, p, w);
           }
           else {
             createWS1(getCPointer(), deg, knots, p);
           }
         }
          break;
        default:
          throw new IOException("Unsupported version (" + version + ").");
      }
    }
    catch (FlException e) {
      FlLogger.printStackTrace(e);
      throw new IOException(e.getMessage());
    }
  }

  protected MfdBSplineCurve() throws FlException {
    super();
    createWS0(getCPointer());
  }

  public MfdBSplineCurve(int deg, double[] knots, double[][] p)
                         throws FlException {
    super();
    createWS1(getCPointer(), deg, knots, p);
  }

  public MfdBSplineCurve(int deg, double[] knots, double[][] p, double[] w)
                         throws FlException {
    super();
    createWS2(getCPointer(), deg, knots, p, w);
  }

  public Geom createGeom(Geom parent) throws FlException {
    int deg = getDeg();
    double[] knots = getKnots();
    double[][] p = getP();
    // Only a flag of 1 counts as rational, as in the serialization code.
    int isRational = (isRational() == 1) ? 1 : 0;

    // n counts control points, one row each; the rows are split into coordinate arrays, so p =
    // {{0,0},{1,2}} gives x = {0,1} and y = {0,2}.
    int n = p.length;
    Geom geom;
    if (p[0].length == 2) {
      double[] x = new double[n];
      double[] y = new double[n];
      double[] w = new double[n];

      for(int i = 0; i < n; i++) {
        x[i] = p[i][0];
        y[i] = p[i][1];
      }

      if (isRational != 0) {
        double[] w0 = getW();
        for(int i = 0; i < n; i++) {
          w[i] = w0[i];
        }
      }
      else {
        // A non-rational curve still gets a weight array with every entry 1.0, because both
        // constructors called here take weights.
        for (int i = 0; i < n; i++) {
          w[i] = 1.0;
        }
      }
      geom = new BSplineCurve2(deg, knots, x, y, w, null);
    }
    else if (p[0].length == 3) {
      double[] x = new double[n];
      double[] y = new double[n];
      double[] z = new double[n];
      double[] w = new double[n];

      for(int i = 0; i < n; i++) {
        x[i] = p[i][0];
        y[i] = p[i][1];
        z[i] = p[i][2];
      }

      if (isRational != 0) {
        double[] w0 = getW();
        for (int i = 0; i < n; i++) {
          w[i] = w0[i];
        }
      }
      else {
        for (int i = 0; i < n; i++) {
          w[i] = 1.0;
        }
      }
      geom = new BSplineCurve3(deg, knots, x, y, z, w, null);
    }
    else {
      throw new FlException("Can_not_create_geometry_from_manifold");
    }

    // The constructors above receive null, so the parent is applied only here, after construction.
    geom.inheritGeomAssoc(parent);
    return geom;
  }

  public int isRational() throws FlException {
    return isRational(cPointer);
  }

  public int getDeg() throws FlException {
    return getDeg(cPointer);
  }

  public double[] getKnots() throws FlException {
    return getKnots(cPointer);
  }

  public double[][] getP() throws FlException {
    return getP(getCPointer());
  }

  public double[] getW() throws FlException {
    return getW(getCPointer());
  }

  private native void createWS0(CPointer pointer) throws  FlNativeException ;
  private native void createWS1(CPointer pointer, int deg, double[] knots, double[][] p)
                                throws  FlNativeException ;
  private native void createWS2(CPointer pointer, int deg, double[] knots, double[][] p,
                                double[] w)
                                throws  FlNativeException ;

  private native int isRational(CPointer pointer) throws FlNativeException ;
  private native int getDeg(CPointer pointer) throws FlNativeException ;
  private native double[] getKnots(CPointer pointer) throws FlNativeException ;
  private native double[][] getP(CPointer pointer) throws FlNativeException ;
  private native double[] getW(CPointer pointer) throws FlNativeException ;
}
