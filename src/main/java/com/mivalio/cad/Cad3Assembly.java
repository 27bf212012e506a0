package com.mivalio.cad;

import com.mivalio.geom.Geom;
import com.mivalio.geom.Geom3;
import com.mivalio.jni.CPointer;
import com.mivalio.jni.FlNativeException;
import com.mivalio.util.FlException;

public class Cad3Assembly extends Geom3 {

  /**
   * Reached only through getCad3AssemblyHandle, which assigns cPointer right after construction.
   */
  private Cad3Assembly() throws FlException {
    super(-1, false);
  }

  public Cad3Assembly(int type) throws FlException {
    super(type, false, false);
    createCad3Assembly(cPointer, type);
  }

  private static native void createCad3Assembly(CPointer handle, int type) throws FlNativeException;

  public static void createCad3Assembly(Geom other) throws FlNativeException {
    Cad3Assembly.createCad3Assembly(other.getCPointer(), -1);
  }

  /**
   * No native assembly is created here; the returned object gets other's CPointer as cPointer.
   */
  public static Cad3Assembly getCad3AssemblyHandle(Geom other) throws FlException {
    Cad3Assembly asy = new Cad3Assembly();
    asy.cPointer = other.getCPointer();
    return asy;
  }

  public void solidify() throws FlException {
    solidify(getCPointer());
  }

  private static final native void solidify(CPointer handle) throws FlNativeException;
}
