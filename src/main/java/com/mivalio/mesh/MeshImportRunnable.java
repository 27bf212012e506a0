package com.mivalio.mesh;

import com.mivalio.jni.FlNativeSerializable;
import com.mivalio.server.FlIORunnable;
import com.mivalio.server.FlIORunner;
import com.mivalio.util.FlException;
import com.mivalio.util.FlFileFilter;
import com.mivalio.util.Prop;

/**
 * One runnable serves both import and export of mesh files; exporting selects the direction.
 */
public class MeshImportRunnable extends FlIORunnable {

  public MeshImportRunnable(String fileName, FlNativeSerializable[] loaded,
                            String[] variables, Prop ext) throws FlException {
    super(fileName, loaded, variables, ext);
  }

  public MeshImportRunnable(String fileName, Prop ext) throws FlException {
    super(fileName, ext);
  }

  /**
   * A running import or export cannot be stopped.
   */
  public boolean stopEnabled() {
    return false;
  }

  public void run() throws FlException {
    FlFileFilter[] fileTypes = new FlFileFilter[] {
      new FlFileFilter(29),
      new FlFileFilter(18),
      new FlFileFilter(37),
      new FlFileFilter(16),
      new FlFileFilter(17)
    };

    // Filter types 18 and 37 share MeshLoad. Any type outside the five listed throws FlException.
    int chosenType = getFileFilter(fileName, fileTypes).getType();
    FlIORunner meshIO = null;
    switch (chosenType) {
      case 16:
        meshIO = new StlMeshReader(fileName);
        break;
      case 17:
        meshIO = new VrmlMeshReader(fileName);
        break;
      case 18:
      case 37:
        meshIO = new MeshLoad(fileName);
        break;
      case 29:
        meshIO = new NastranReader(fileName);
        break;
      default:
        throw new FlException("Unrecognized_file_type.");
    }

    // import or export
    if (exporting) {
      meshIO.save(props, serializables, names, this);
    } else {
      serializables = meshIO.load(props, this);
    }
  }

  /**
   * Valid only after run has filled serializables; a file without meshes (the readers' null) gives
   * an empty array. Each entry is cast to Mesh, so a non-Mesh object throws ClassCastException.
   */
  public Mesh[] getMeshes() {
    Mesh[] ret = new Mesh[serializables == null ? 0 : serializables.length];
    for (int i = 0; i < ret.length; i++) ret[i] = (Mesh) serializables[i];
    return ret;
  }

  public String getLogHeader() {
    return exporting ? "Mesh_Export_Progress" : "Mesh_Import_Progress";
  }
}
