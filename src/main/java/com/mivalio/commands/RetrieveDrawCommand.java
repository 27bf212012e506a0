/*
 * Fetches stored draw objects by tag and reports each one's tag, space dimension and object type.
 * On the server, geometries can also be placed in the workspace, either under their own tag or
 * added under a new tag. On the client, the tags returned in that add case are passed back to the
 * DrawInfo the command was built from.
 */
package com.mivalio.commands;

import com.mivalio.api.server.DrawInfo;
import com.mivalio.geom.Geom;
import com.mivalio.geom.JGeom;
import com.mivalio.jni.UnsupportedSerializable;
import com.mivalio.server.BinaryModelData;
import com.mivalio.server.FL;
import com.mivalio.util.FlException;

public class RetrieveDrawCommand extends FlCommand {
  private String[] drawTags;
  private boolean mFileData = false;
  private boolean toGUI = true;
  private boolean add;
  /**
   * Transient, so Java serialization leaves it out; only evalOnClient uses it.
   */
  private transient DrawInfo drawInfo;

  public RetrieveDrawCommand(String[] drawTags, boolean toGUI) {
    this.drawTags = drawTags;
    this.toGUI = toGUI;
  }

  public RetrieveDrawCommand(String[] drawTags, boolean mFileData, boolean toGUI) {
    this.drawTags = drawTags;
    this.mFileData = mFileData;
    this.toGUI = toGUI;
  }

  public RetrieveDrawCommand(DrawInfo di, boolean add) {
    this.drawTags = di.getTags();
    this.toGUI = true;
    this.drawInfo = di;
    this.add = add;
  }

  public CommandOutput evalOnClient() throws FlException {
    if (this.add) {
      CommandOutput co = getCommandOutput();
      String[] tags = (String[]) co.get(0);
      this.drawInfo.setNewTags(tags);
    }
    return null;
  }

  public CommandOutput evalOnServer() throws FlException {
    Object[] data = new Object[this.drawTags.length];
    for (int i = 0; i < data.length; i++) {
      if (this.mFileData)
        data[i] = BinaryModelData.mFileGet(this.drawTags[i], "draw");
      else
        data[i] = BinaryModelData.get(this.drawTags[i], "draw");
    }
    String[] tags = new String[data.length];
    int[] sdims = new int[data.length];
    int[] objectTypes = new int[data.length];

    // An entry that is neither a Geom nor an UnsupportedSerializable, such as null, keeps a null
    // tag and a zero dimension and type; an unsupported entry gets the #Unsupported# marker.
    for (int i = 0; i < data.length; i++) {
      if ((data[i] instanceof Geom)) {
        Geom g = (Geom) data[i];
        tags[i] = this.drawTags[i];
        sdims[i] = g.getSDim();
        objectTypes[i] = g.getObjectType();
        if (this.toGUI) {
          // In add mode the workspace chooses the tag, and the returned tag replaces the requested
          // one in the output.
          if (this.add)
            tags[i] = FL.getWorkSpace().addJGeom(new JGeom(g));
          else
            FL.getWorkSpace().setJGeom(tags[i], new JGeom(g));
        }
      } else if ((data[i] instanceof UnsupportedSerializable)) {
        tags[i] = "#Unsupported#";
      }

    }

    CommandOutput co = new CommandOutput(3);
    co.set(0, tags);
    co.set(1, sdims);
    co.set(2, objectTypes);

    return co;
  }
}
