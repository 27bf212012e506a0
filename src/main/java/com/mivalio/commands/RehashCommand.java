/*
 * Copies workspace entries to new tags on the server: the geometry under the old FEM tag and each
 * mesh under an old mesh tag are stored again under the matching new tag, the old entries stay in
 * place, and nothing is returned.
 */
package com.mivalio.commands;

import com.mivalio.geom.JGeom;
import com.mivalio.mesh.Mesh;
import com.mivalio.server.FL;
import com.mivalio.server.WorkSpace;

public class RehashCommand extends FlCommand {
  private String oldFemTag;
  private String newFemTag;
  private String[] oldMeshTags;
  private String[] newMeshTags;

  public RehashCommand(String oldFemTag, String newFemTag, String[] oldMeshTags, String[] newMeshTags) {
    this.oldFemTag = oldFemTag;
    this.newFemTag = newFemTag;
    this.oldMeshTags = oldMeshTags;
    this.newMeshTags = newMeshTags;
  }

  public CommandOutput evalOnServer() {
    WorkSpace workSpace = FL.getWorkSpace();

    JGeom workGeom = workSpace.getJGeom(this.oldFemTag);
    if (workGeom != null) {
      workSpace.setJGeom(this.newFemTag, workGeom);
    }

    int i;
    Mesh workMesh;
    // Tags are paired by index, so newMeshTags must be at least as long as oldMeshTags; old tags
    // with no mesh are skipped.
    for (i = 0; i < this.oldMeshTags.length; i++) {
      workMesh = workSpace.getMesh(this.oldMeshTags[i]);

      if (workMesh != null) {
        workSpace.setMesh(this.newMeshTags[i], workMesh);
      }
    }
    return null;
  }
}
