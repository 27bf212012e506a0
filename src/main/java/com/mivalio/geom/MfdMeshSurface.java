/*
 * Wraps a surface mesh made of a coord array, a par array and an int tri array, all held in native
 * state. The public constructor and readObject both pass the three arrays to createMeshSurface1.
 * writeObject fetches them back through private serialize helpers in the order coord, par, tri
 * after the header. There are no public getters, and the helpers are called only from writeObject.
 * createGeom throws FlException on every call.
 */
package com.mivalio.geom;

import com.mivalio.jni.CPointer;
import com.mivalio.jni.FlNativeException;
import com.mivalio.util.FlException;
import com.mivalio.util.FlLogger;

import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class MfdMeshSurface extends Manifold {
  
	static final long serialVersionUID = -7273113420432208137L;

	private void writeObject(ObjectOutputStream s) throws java.io.IOException {
    final int sertag = 0;
    // Write version header
    s.writeInt(sertag);
    try {
      switch (sertag) {
        case 0:
          // The order is coord, par, tri. readObject casts to double[][], double[][] and int[][]
          // in that order, so reordering would either misassign the two double grids or fail on
          // the int cast.
          s.writeObject(serializeCoord());
          s.writeObject(serializePar());
          s.writeObject(serializeTri());
          break;
        default:
          throw new java.io.IOException("Unsupported version.");
      }
    } catch (FlException fle) {
      // Native read failures are logged and rethrown as IOException with the original message.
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
          double[][] par = (double[][]) s.readObject();
          int[][] tri = (int[][]) s.readObject();          
          // Deserialization does not run this class's constructors, so the native mesh is built
          // here from the three arrays read.
          createMeshSurface1(getCPointer(),coord,par,tri);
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
   * Protected no-argument form that sets up native state through createMeshSurface0 without mesh
   * data.
   */
  protected MfdMeshSurface() throws FlException {
    createMeshSurface0(getCPointer());
  }

  public MfdMeshSurface(double[][] coord, double[][] par, int[][] tri) throws FlException {
    createMeshSurface1(getCPointer(),coord,par,tri);
  }  
  
  
  /* (non-Javadoc)
   * @see com.mivalio.geom.Manifold#createGeom(com.mivalio.geom.Geom)
   */
  public Geom createGeom(Geom parent) throws FlException {
    throw new FlException("Can_not_create_geometry_from_manifold");
  }


  
  /**
   * Each helper performs a fresh native fetch and keeps no copy in a Java field.
   */
  private double[][] serializeCoord() throws FlException {
    return getCoord(getCPointer());
  }

  private double[][] serializePar() throws FlException {
    return getPar(getCPointer());
  }
  
  private int[][] serializeTri() throws FlException {
    return getTri(getCPointer());
  } 
  
  
  private native void createMeshSurface0(CPointer ptr) throws FlNativeException;
  
  private native void createMeshSurface1(CPointer ptr, double[][] coord, double[][] par,int[][] tri) throws FlNativeException;
  
  private native double[][] getCoord(CPointer ptr) throws FlNativeException;
  
  private native double[][] getPar(CPointer ptr) throws FlNativeException;
  
  private native int[][] getTri(CPointer ptr) throws FlNativeException;

}
