/*
 * Loads a stored solution by solTag, from mFileGet or get according to mFileData, and returns one
 * boolean telling whether it was found. When toGUI is set, the solution is stored in the workspace
 * under xfemTag, so the read tag and the write tag can differ.
 */
package com.mivalio.commands;

import com.mivalio.server.BinaryModelData;
import com.mivalio.server.FL;
import com.mivalio.util.FlException;
import com.mivalio.xmesh.Solution;

public class RetrieveSolutionCommand extends FlCommand {
  private String solTag;
  private String xfemTag;
  private boolean mFileData = false;
  private boolean toGUI = true;

  public RetrieveSolutionCommand(String solTag, String xfemTag, boolean mFileData, boolean toGUI) {
    this.solTag = solTag;
    this.xfemTag = xfemTag;
    this.mFileData = mFileData;
    this.toGUI = toGUI;
  }

  public CommandOutput evalOnServer() throws FlException {
    Solution sol = null;
    if (this.mFileData)
      sol = (Solution) BinaryModelData.mFileGet(this.solTag, "solution");
    else {
      sol = (Solution) BinaryModelData.get(this.solTag, "solution");
    }

    CommandOutput result = new CommandOutput(1);
    // A null solution gives false and leaves the workspace unchanged.
    if (sol == null) {
      result.set(0, false);
    } else {
      if (this.toGUI)
        FL.getWorkSpace().setSolution(this.xfemTag, sol);
      result.set(0, true);
    }
    return result;
  }
}
