/*
 * Imports VRML files through native code with the same flow as the STL importer. The constructor
 * resolves the file, load creates and runs a native reader, and the output is wrapped as Geom
 * objects. Saving always fails, and cleanup releases the native reader behind this object's
 * pointer.
 */
package com.mivalio.geom;

import com.mivalio.jni.CPointer;
import com.mivalio.jni.FlNativeException;
import com.mivalio.jni.FlNativeObject;
import com.mivalio.jni.FlNativeSerializable;
import com.mivalio.server.FlIORunnable;
import com.mivalio.server.FlRunnable;
import com.mivalio.util.FlException;
import com.mivalio.util.FlUtil;
import com.mivalio.util.Prop;

public class VrmlReader extends GeomImporter
{
  public VrmlReader(String inputFile)
    throws FlException
  {
    super(FlUtil.findFile(inputFile));
  }
  
  protected final void cleanup(CPointer ptr)
    throws FlNativeException
  {
    cleanupVrmlReader(ptr);
  }
  
  public final FlNativeSerializable[] load(Prop prop, FlIORunnable ior, boolean asIntGeom)
    throws FlNativeException, FlException
  {
    // Creating the reader must come first, because conversion, counting and retrieval all reach it
    // through cPointer.
    createVrmlReader(getCPointer(), fileName);
    convertToGeoms(cPointer, prop.getCPointer(), ior, FlRunnable.getRunInfoCPtr(ior));
    int n = getNofGeoms(cPointer);
    // When nothing is converted, the method returns null rather than an empty array.
    if (n == 0) {
      return null;
    }
    Geom[] geoms = new Geom[n];
    // Each Geom3 placeholder supplies a native pointer for getGeoms to fill.
    for (int i = 0; i < n; i++)
      geoms[i] = new Geom3(-1);
    getGeoms(cPointer, getCPointers(geoms));
    return geoms;
  }
  

  public final void save(Prop prop, FlNativeSerializable[] geoms, String[] assocNames, FlIORunnable ior)
    throws FlNativeException, FlException
  {
    throw new FlException("Unrecognized_file_type");
  }
  
  private native void createVrmlReader(CPointer readerPtr, String fileName)
    throws FlNativeException;
  
  private native void cleanupVrmlReader(CPointer readerPtr)
    throws FlNativeException;
  
  private native void convertToGeoms(CPointer readerPtr, CPointer propPtr, FlRunnable runnable, CPointer runInfoPtr)
    throws FlNativeException;
  
  private native int getNofGeoms(CPointer readerPtr)
    throws FlNativeException;
  
  private native void getGeoms(CPointer readerPtr, CPointer[] geomPtrs)
    throws FlNativeException;
}
