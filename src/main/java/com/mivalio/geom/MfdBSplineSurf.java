/*
 * Wraps a B-spline surface whose degrees, knot vectors, control points and optional weights are
 * held in native state reached through the object's C pointer. Each getter makes a fresh native
 * call; none of the values are kept in Java fields. The constructors and readObject fill that
 * state with createWS1 for non-rational data or createWS2 for rational data. writeObject reads the
 * state back through the getters in a fixed order that readObject must match. createGeom turns the
 * same data into a BSplineSurf3 by splitting the control points into one grid per coordinate.
 */
package com.mivalio.geom;

import com.mivalio.jni.CPointer;
import com.mivalio.jni.FlNativeException;
import com.mivalio.util.FlException;
import com.mivalio.util.FlLogger;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MfdBSplineSurf extends Manifold {

	private static final long serialVersionUID = -190519698827198706L;

	/**
	 * Version 0 stream layout is: header int, rational flag, u degree, v degree, u knots, v knots,
	 * control points, then the weight grid only when the flag is 1. readObject reads the same
	 * sequence, so reordering either side breaks existing streams.
	 */
	private void writeObject(ObjectOutputStream s) throws java.io.IOException {
    final int sertag = 0;
    // Write version header
    s.writeInt(sertag);
    try {
      switch (sertag) {
        case 0:
          s.writeInt(isRational());
          s.writeInt(getUDeg());
          s.writeInt(getVDeg());
          s.writeObject(getUKnots());
          s.writeObject(getVKnots());
          s.writeObject(getP());
          if (isRational()==1) {
            s.writeObject(getW());
          }
          break;
        default:
          throw new java.io.IOException("Unsupported version.");
      }
    } catch (FlException fle) {
      // Native failures arrive as FlException; they are logged and rethrown as IOException with
      // the same message, which is the checked exception this hook declares.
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
          int israt = s.readInt();
          int udeg = s.readInt();
          int vdeg = s.readInt();
          double[] uknots = (double[]) s.readObject();
          double[] vknots = (double[]) s.readObject();
          double[][][] p = (double[][][]) s.readObject();
          // Any flag value other than 1 takes the non-rational path, so no weight array is read
          // from the stream.
          if (israt==1) {
            double[][] w = (double[][]) s.readObject();
            // Deserialization does not run this class's constructors, so the native state is
            // rebuilt here with the same calls the public constructors use.
            createWS2(getCPointer(),udeg,vdeg,uknots,vknots,p,w);
          } else {
            createWS1(getCPointer(),udeg,vdeg,uknots,vknots,p);
          }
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
   * Protected no-argument form that initialises the native state through createWS0 without
   * supplying any surface data.
   */
  protected MfdBSplineSurf() throws FlException {
    createWS0(getCPointer());
  }

  public MfdBSplineSurf(int udeg, int vdeg, double[] uknots,
                        double[] vknots, double[][][] p) throws FlException {
    createWS1(getCPointer(),udeg,vdeg,uknots,vknots,p);
  }

  public MfdBSplineSurf(int udeg, int vdeg, double[] uknots,
      double[] vknots, double[][][] p,double[][] w) throws FlException {
    createWS2(getCPointer(),udeg,vdeg,uknots,vknots,p,w);
  }

  public Geom createGeom(Geom parent) throws FlException {
    int udeg = getUDeg();
    int vdeg = getVDeg();
    double[] uknots = getUKnots();
    double[] vknots = getVKnots();
    double[][][] p = getP();
    boolean rat = (isRational() == 1);

    // nu is the number of control rows and nv is the length of the first row. With no rows both
    // stay 0 and every coefficient grid is empty.
    int nu = p.length;
    int nv = 0;
    if (nu>0) 
      nv = p[0].length;
    double[][] xcoeff = new double[nu][nv];
    double[][] ycoeff = new double[nu][nv];
    double[][] zcoeff = new double[nu][nv];
    double[][] wcoeff = new double[nu][nv];
    for (int i=0; i<nu; i++)
      for (int j=0; j<nv; j++) {
        // Each control point holds x, y and z at indices 0, 1 and 2.
        xcoeff[i][j] = p[i][j][0];
        ycoeff[i][j] = p[i][j][1];
        zcoeff[i][j] = p[i][j][2];
      }
    if (rat) {
      double[][] w = this.getW();
    for (int i=0; i<nu; i++)
      for (int j=0; j<nv; j++) 
        wcoeff[i][j] = w[i][j];
    } else {
      // Non-rational surfaces get unit weights, so BSplineSurf3 receives a full weight grid in
      // both cases.
      for (int i=0; i<nu; i++)
        for (int j=0; j<nv; j++) 
          wcoeff[i][j] = 1;
    }

    Geom geom = new BSplineSurf3(udeg, vdeg, uknots,
                                vknots, xcoeff, ycoeff, zcoeff, wcoeff, null);
    geom.inheritGeomAssoc(parent);
    return geom;
  }


  
  public int getUDeg() throws FlException {
    return getUDeg(cPointer);
  }

  public int getVDeg() throws FlException {
    return getVDeg(cPointer);
  }

  public int isRational() throws FlException {
    return isRational(cPointer);
  }

  public double[] getUKnots() throws FlException {
    return getUKnots(cPointer);
  }

  public double[] getVKnots() throws FlException {
    return getVKnots(cPointer);
  }

  public double[][][] getP() throws FlException {
    // The grid size follows the B-spline rule that the control count equals the knot count minus
    // (degree + 1). For example, 8 u knots with u degree 3 give 4 rows, and each point gets 3
    // coordinates. The native getP then fills this preallocated array in place.
    double[][][] p = new double[getUKnots().length-(this.getUDeg()+1)][getVKnots().length-(this.getVDeg()+1)][3];
    getP(getCPointer(),p);
    return p;
  }

  public double[][] getW() throws FlException {
    return getW(getCPointer());
  }


  
  private native void createWS0(CPointer ptr) throws FlNativeException;

  private native void createWS1(CPointer ptr, int udeg, int vdeg, 
          double[] uknots,double[] vknots,double[][][] p) throws FlNativeException;

  private native void createWS2(CPointer ptr, int udeg, int vdeg, 
          double[] uknots,double[] vknots,double[][][] p, double[][] w) throws FlNativeException;
  
  private native int isRational(CPointer ptr) throws FlNativeException;

  private native int getUDeg(CPointer ptr) throws FlNativeException;

  private native int getVDeg(CPointer ptr) throws FlNativeException;

  private native double[] getUKnots(CPointer ptr) throws FlNativeException;

  private native double[] getVKnots(CPointer ptr) throws FlNativeException;

  private native void getP(CPointer ptr,double[][][] p) throws FlNativeException;

  private native double[][] getW(CPointer ptr) throws FlNativeException;

}
