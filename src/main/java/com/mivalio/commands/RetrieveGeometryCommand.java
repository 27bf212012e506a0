/*
 * Loads a geometry, reports whether it was found, and stores it in the workspace under
 * workspaceTag when toGUI is set. The source is either a workspace mesh or a stored geom or mesh
 * object, and the result is wrapped in a JGeom.
 */
package com.mivalio.commands;

import com.mivalio.geom.Geom;
import com.mivalio.geom.JGeom;
import com.mivalio.jni.UnsupportedSerializable;
import com.mivalio.mesh.Mesh;
import com.mivalio.server.BinaryModelData;
import com.mivalio.server.FL;
import com.mivalio.util.FlException;

public class RetrieveGeometryCommand extends FlCommand {
  /**
   * Same value as the source type that loadGeom checks for when it reads a mesh from the
   * workspace.
   */
  public static final String WORKSPACE_MESH = "workspace_mesh";
  private String workspaceTag;
  private String sourceTag;
  private String sourceType;

  private boolean toGUI;
  private boolean mFileData = false;

  public RetrieveGeometryCommand(String workspaceTag, String sourceTag, String sourceType, boolean toGUI, boolean mFileData) {
    this.workspaceTag = workspaceTag;
    this.sourceTag = sourceTag;
    this.sourceType = sourceType;
    this.toGUI = toGUI;
    this.mFileData = mFileData;
  }

  public CommandOutput evalOnServer() throws FlException {
    JGeom jg = loadGeom();
    CommandOutput result = new CommandOutput(1);
    if (jg == null) {
      result.set(0, false);
    } else {
      if (this.toGUI)
        FL.getWorkSpace().setJGeom(this.workspaceTag, jg);
      result.set(0, true);
    }
    return result;
  }

  private JGeom loadGeom() throws FlException {
    if (this.sourceType.equals("workspace_mesh")) {
      Mesh mesh = FL.getWorkSpace().getMesh(this.sourceTag);
      if (mesh != null) {
        return new JGeom(null, mesh);
      }
    } else {
      Object obj;
      if (this.mFileData)
        obj = BinaryModelData.mFileGet(this.sourceTag, this.sourceType);
      else {
        obj = BinaryModelData.get(this.sourceTag, this.sourceType);
      }

      // A missing object yields null, which evalOnServer reports as false.
      if (obj == null) {
        return null;
      }
      if ((obj instanceof UnsupportedSerializable)) {
        throw new FlException("This_file_requires_license_for_the_CAD_Import_Module");
      }
      // When the result is not sent to the GUI, the object is stored back with mphPut under
      // workspaceTag and the source type.
      if (!this.toGUI) {
        BinaryModelData.mphPut(this.workspaceTag, this.sourceType, obj);
      }

      if (this.sourceType.equals("geom")) {
        return new JGeom((Geom) obj);
      }
      if (this.sourceType.equals("mesh")) {
        return new JGeom(null, (Mesh) obj);
      }
    }
    // Reached for an absent workspace mesh or for a source type other than geom or mesh; in the
    // second case mphPut may already have run.
    return null;
  }
}
