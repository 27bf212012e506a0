/*
 * Loads a reaction model file, collecting the main reaction structure and any further reaction
 * structures along with what the base loader reads, and returns them together in one output.
 * History loading is turned off by an empty override.
 */
package com.mivalio.commands;

import com.mivalio.util.FlException;
import com.mivalio.util.FlStringList;

import java.io.File;
import java.util.HashMap;

public class RelLoadCommand extends LoadCommand {
  String rxnTag = null;
  String[] rxnString = null;
  FlStringList postRxnTags = new FlStringList();
  /**
   * Maps each post-reaction tag to its string array, while postRxnTags keeps their order.
   */
  HashMap postRxnStrs = new HashMap();

  public RelLoadCommand(int mode, File file) throws FlException {
    super(mode, file);
  }

  protected void loadHistory(CommandOutput ind) {
  }

  protected CommandOutput buildOutput() {
    // Slots 0 to 6 hold fixed items, the post strings follow from slot 7, and the last slot holds
    // the DOF version; with two post tags the output has 10 slots, the strings sit at 7 and 8, and
    // the version sits at 9.
    CommandOutput ret = new CommandOutput(8 + this.postRxnTags.size());
    ret.set(0, this.modelInfo);
    ret.set(1, this.rxnTag);
    ret.set(2, this.rxnString);
    ret.set(3, this.guiTag);
    ret.set(4, this.guiString);
    ret.set(5, this.vrsn);
    ret.set(6, this.postRxnTags.toArray());
    for (int i = 0; i < this.postRxnTags.size(); i++)
      ret.set(i + 7, this.postRxnStrs.get(this.postRxnTags.get(i)));
    Object dofVer = this.storedXmeshDofVersions.get("relxfem");
    // Uses the version stored for relxfem when present, otherwise the loader's xmeshDofVersion.
    int dofGUIVer = dofVer != null ? ((Integer) dofVer).intValue() : this.xmeshDofVersion;
    ret.set(7 + this.postRxnTags.size(), dofGUIVer);
    return ret;
  }

  protected boolean processEntry(String tag, String type, Object structObj) throws FlException {
    boolean visualNecessary = super.processEntry(tag, type, structObj);
    if (type.equals("rxnstruct")) {
      // Only the entry tagged rxnmod is the main model; every other rxnstruct entry is kept as a
      // post-reaction model.
      if (tag.equals("rxnmod")) {
        this.rxnTag = tag;
        this.rxnString = toStringArray(structObj);
      } else {
        this.postRxnTags.add(tag);
        this.postRxnStrs.put(tag, toStringArray(structObj));
      }
    }
    return visualNecessary;
  }

  protected String lateVersionMessage() {
    return "File_created_by_a_later_version_of\nCOMSOL_Reaction_Engineering_Lab.";
  }
}
