/*
 * Abstract base for manifolds held as native objects: subclasses create the native data and turn
 * it into geometry through createGeom, and cleanup releases that data through cleanupWS. Java
 * serialization runs this class's writeObject and readObject before a subclass's own, so the
 * version number written here comes first in the stream.
 */
package com.mivalio.geom;

import com.mivalio.jni.CPointer;
import com.mivalio.jni.FlNativeException;
import com.mivalio.jni.FlNativeObject;
import com.mivalio.util.FlException;
import com.mivalio.util.FlSerializable;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public abstract class Manifold extends FlNativeObject implements FlSerializable {

  private static final long serialVersionUID = -190543598827198706L;

  private void writeObject(ObjectOutputStream out) throws IOException {
    out.writeInt(0); // Version number

    switch(0){
      case 0:
        // Version zero
        break;
      default:
        throw new IOException("Unsupported version.");
    }
  }

  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    int version = in.readInt();

    // Any version other than 0 raises IOException before the subclass data is read.
    switch(version){
      case 0:
        // Version zero
        break;
      default:
        throw new IOException("Unsupported version (" + version + ").");
    }
  }

  abstract public Geom createGeom(Geom parent) throws FlException;

  /**
   * Returns each element's native pointer in order, or null for a null array.
   */
  protected static CPointer[] toPointers(Manifold[] elements) {
    if (elements == null) {
      return null;
    }

    CPointer[] elements0 = new CPointer[elements.length];
    for (int i = 0; i < elements.length; i++) {
      elements0[i] = elements[i].cPointer;
    }

    return elements0;
  }

  @Override
  protected void cleanup(CPointer pointer) throws FlNativeException {
    cleanupWS(pointer);
  }

  private native void cleanupWS(CPointer pointer)  throws FlNativeException ;

}
