/*
 * Base for readers whose meshes come from native code: loadMeshes asks the native side how many
 * meshes sit behind cPointer, creates that many Mesh(3) objects, and has getMeshes fill them
 * through their native pointers.
 */
package com.mivalio.mesh;

import com.mivalio.jni.CPointer;
import com.mivalio.jni.FlNativeException;
import com.mivalio.jni.FlNativeObject;
import com.mivalio.server.FlIORunner;
import com.mivalio.server.FlRunnable;
import com.mivalio.util.FlException;

/**
 * The file name is resolved through FlUtil.findFile only when a file is loaded, so that saving
 * (MeshLoad) can write a new file.
 */
public abstract class MeshImporter extends FlIORunner {

  public MeshImporter(String fileName) throws FlException {
    super(fileName);
  }

  protected final Mesh[] loadMeshes() throws FlNativeException, FlException {
    int nofMeshes = getNofMeshes(cPointer);
    // Zero meshes yields null rather than an empty array, so callers must handle null;
    // MeshImportRunnable.getMeshes turns it into an empty array.
    if (nofMeshes == 0)
      return null;
    Mesh[] ret = new Mesh[nofMeshes];
    for (int i = 0; i < nofMeshes; i++)
      ret[i] = new Mesh(3);
    CPointer[] cptrs = getCPointers(ret);
    getMeshes(cPointer, cptrs);
    return ret;
  }

  protected native int getNofMeshes(CPointer sdp) throws FlNativeException;

  protected native void getMeshes(CPointer sdp, CPointer[] ptrs)
      throws FlNativeException;

  protected native void convertToMeshes(CPointer sdp, CPointer gdp, FlRunnable r,
                                        CPointer pp) throws FlNativeException;
}
