package com.mivalio.mesh;

import com.mivalio.jni.FlNativeSerializable;
import com.mivalio.server.FlIORunnable;
import com.mivalio.server.FlIORunner;
import com.mivalio.util.FlException;
import com.mivalio.util.FlFileFilter;
import com.mivalio.util.Prop;

/**
 * One runnable serves both import and export of mesh files; isExport selects the direction.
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
    int chosenType = findFilter(fileName, fileTypes).getType();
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
    if (isExport) {
      meshIO.save(ext, objects, variables, this);
    } else {
      objects = meshIO.load(ext, this);
    }
  }

  /**
   * Valid only after run has filled objects. Each entry is cast to Mesh, so a non-Mesh object
   * throws ClassCastException.
   */
  public Mesh[] getMeshes() {
    Mesh[] ret = new Mesh[objects.length];
    for (int i = 0; i < objects.length; i++) ret[i] = (Mesh) objects[i];
    return ret;
  }

  public String getLogHeader() {
    return isExport ? "Mesh_Export_Progress" : "Mesh_Import_Progress";
  }
}
