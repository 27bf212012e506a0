/*
 * Reads and writes mesh files through FlLoad with the type tag "Mesh". load finds the file, loads
 * its objects, fills absent faceparam and faceangle settings with "off" and 2π, and, when
 * enrichmesh is 1, replaces each mesh with the result of its enrich call.
 */
package com.mivalio.mesh;

import com.mivalio.jni.CPointer;
import com.mivalio.jni.FlLoad;
import com.mivalio.jni.FlNativeException;
import com.mivalio.jni.FlNativeSerializable;
import com.mivalio.server.FlIORunnable;
import com.mivalio.util.FlException;
import com.mivalio.util.FlUtil;
import com.mivalio.util.Prop;

public class MeshLoad extends MeshImporter {
  protected FlLoad loader;

  public MeshLoad(String fileName) throws FlException {
    super(fileName);
  }

  protected final void cleanup(CPointer refHandle) throws FlNativeException {
    // Nothing to release.
  }

  public FlNativeSerializable[] load(Prop ext, FlIORunnable r)
    throws FlException, FlNativeException {
    loader = new FlLoad(FlUtil.findFile(fileName), "Mesh");
    loader.load(r);
    FlNativeSerializable[] ret = loader.getObjs();
    ext.check("faceparam", false);
    if (!ext.got("faceparam"))
      ext.init("faceparam", "off");
    if (!ext.got("faceangle"))
      ext.init("faceangle", 2.0*Math.PI);
    ext.check("enrichmesh");
    // Every loaded object is cast to Mesh here, so enrichment assumes the file holds only meshes.
    if (ext.getInt("enrichmesh") == 1)
      // We have enabled enrichment.
      for (int i = 0; i < ret.length; i++) {
        Mesh mesh = (Mesh) ret[i];
        ret[i] = mesh.enrich(ext);
    }
    return ret;
  }

  public void save(Prop ext, FlNativeSerializable[] objects, String[] variables,
                   FlIORunnable r) throws FlException, FlNativeException {
    // Unlike load, save uses fileName as given, without findFile.
    loader = new FlLoad(fileName, objects, variables, "Mesh");
    loader.save(r);
  }
}
