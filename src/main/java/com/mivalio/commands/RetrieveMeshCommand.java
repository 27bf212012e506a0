/*
 * Loads a stored mesh by meshTag, from mFileGet or get according to mFileData, stores it in the
 * workspace under femTag when toGUI is set, and returns one boolean telling whether it was found.
 */
package com.mivalio.commands;

import com.mivalio.mesh.Mesh;
import com.mivalio.server.BinaryModelData;
import com.mivalio.server.FL;
import com.mivalio.util.FlException;

public class RetrieveMeshCommand extends FlCommand {
  private String femTag;
  private String meshTag;
  private boolean toGUI;
  private boolean mFileData = false;

  public RetrieveMeshCommand(String femTag, String meshTag, boolean toGUI, boolean mFileData) {
    this.femTag = femTag;
    this.meshTag = meshTag;
    this.toGUI = toGUI;
    this.mFileData = mFileData;
  }

  public CommandOutput evalOnServer() throws FlException {
    CommandOutput result = new CommandOutput(1);
    Mesh m = null;
    if (this.mFileData)
      m = (Mesh) BinaryModelData.mFileGet(this.meshTag, "mesh");
    else {
      m = (Mesh) BinaryModelData.get(this.meshTag, "mesh");
    }

    // A null mesh gives false and leaves the workspace unchanged.
    if (m == null) {
      result.set(0, false);
    } else {
      if (this.toGUI)
        FL.getWorkSpace().setMesh(this.femTag, m);
      result.set(0, true);
    }
    return result;
  }
}
