/*
 * Turns a serialized class name into a SerializableProxy around a new geometry object built with
 * type -1. The Assembly names build the same Geom1, Geom2 or Geom3 classes, with extra true flags
 * passed to the constructor. A name not in the list throws FlException.
 */
package com.mivalio.geom;

import com.mivalio.jni.SerializableProxy;
import com.mivalio.jni.SerialFactory;
import com.mivalio.util.FlException;

public class GeomSerialFactory extends SerialFactory {

  /**
   * Factory method for Serializables.
   */
  protected final SerializableProxy createProxy(String className) throws FlException {
    SerializableProxy proxy;
    // Names must match exactly, so "Geom2Assembly" never falls into the "Geom2" branch.
    if (className.equals("Geom0"))
      proxy = new SerializableProxy(new Geom0(-1));
    else if (className.equals("Geom1"))
      proxy = new SerializableProxy(new Geom1(-1));
    else if (className.equals("Geom2"))
      proxy = new SerializableProxy(new Geom2(-1));
    else if (className.equals("Geom3"))
      proxy = new SerializableProxy(new Geom3(-1));
    else if (className.equals("Geom1Assembly"))
      proxy = new SerializableProxy(new Geom1(-1, true));
    else if (className.equals("Geom2Assembly"))
      proxy = new SerializableProxy(new Geom2(-1, true, true));
    else if (className.equals("Geom3Assembly"))
      proxy = new SerializableProxy(new Geom3(-1, true, true));
    else
      throw new FlException("Unknown_class");

    return proxy;
  }


}
