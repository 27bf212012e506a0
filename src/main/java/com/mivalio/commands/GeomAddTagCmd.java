/*
 * Copies an existing geometry, mesh or solution under a fresh tag and returns that tag as the
 * command's single output. The type field chooses the kind: 1 for a geometry, 2 for a mesh and 3
 * for a solution.
 */
package com.mivalio.commands;

import com.mivalio.server.FL;
import com.mivalio.server.WorkSpace;
import com.mivalio.util.FlException;

public class GeomAddTagCmd extends GeomCommand {

  // Command to add a geom, mesh or solution under a new tag.

  private String femtag;
  private int type;

  public GeomAddTagCmd(String femtag, int type) {
    this.femtag = femtag;
    this.type = type;
  }

  public CommandOutput evalOnServer() throws FlException {
    CommandOutput result = new CommandOutput(1);
    switch (type) {
      case 1:
        // The workspace's addJGeom picks the new geometry tag, so this case has no probing loop.
        String newgeom = addGeom(getGeom(femtag));
        result.set(0, newgeom);
        break;
      case 2: {
        WorkSpace ws = FL.getWorkSpace();
        int i = 1;
        // Probes m1, m2, … until a tag is free. For example, with m1 and m2 taken, the new tag is
        // m3.
        while (ws.getMesh("m" + i) != null) {
          i++;
        }
        String newtag = "m" + i;
        // Stores whatever getMesh(femtag) returns under the new tag.
        ws.setMesh(newtag, ws.getMesh(femtag));
        result.set(0, newtag);
        break;
      }
      case 3: {
        WorkSpace ws = FL.getWorkSpace();
        int i = 1;
        while (ws.getSolution("sol" + i) != null) {
          i++;
        }
        String newtag = "sol" + i;
        ws.setSolution(newtag, ws.getSolution(femtag));
        result.set(0, newtag);
        break;
      }
    }

    return result;
  }

  /**
   * Overrides the base class default of true.
   */
  public boolean keepWhenReset() {
    return false;
  }
}
