/*
 * Coerces the geometries named by tags into one geometry of type toType, where 1 is point, 2
 * curve, 3 face and anything else is treated as solid when naming and exporting. evalOnServer
 * builds the result and adds it to the workspace, returning its new tag. evalOnClient reads that
 * tag, records the input labels, then swaps the input view objects for one new object. Undo and
 * redo reverse or repeat both halves using the same tag.
 */
package com.mivalio.commands;

import com.mivalio.geom.JGeom;
import com.mivalio.server.FlParser;
import com.mivalio.util.CommandUtil;
import com.mivalio.util.FlException;
import com.mivalio.view.aa;
import com.mivalio.view.u;

public class GeomCoerceCmd extends GeomCommand {

  private String[] tags;
  /**
   * In applyCoerce, only values 1 to 4 choose a group code; for any other value groupTag stays
   * null.
   */
  private int toType;
  /**
   * Kept as an expression string and parsed only in coerceGeoms; null means no tolerance.
   */
  private String repairTol;

  /**
   * Set from the server output on the first client evaluation and reused by undo and redo.
   */
  private String tag;
  /**
   * Filled on client evaluation.
   */
  private transient String[] oldTags;

  public GeomCoerceCmd(String[] tags, int toType, String repairTol) {
    super(true, true, "Coerce_to_" + typeName(toType));
    this.tags = tags;
    this.toType = toType;
    this.repairTol = repairTol;
  }

  public CommandOutput evalOnServer() throws FlException {
    JGeom res = coerceGeoms();
    String newtag = addGeom(res);
    return new CommandOutput(newtag);
  }

  public CommandOutput evalOnClient() throws FlException {
    this.tag = (String)getCommandOutput().get(0);
    // Read before applyCoerce deletes the input objects, so undo can pass them to createObjects.
    oldTags = getViewSet().getLabels(tags);
    applyCoerce();
    return null;
  }

  public void undoOnServer() throws FlException {
    removeGeom(tag);
  }

  public void undoOnClient() throws FlException {
    // Recreates the inputs before removing the coerced object.
    createObjects(tags, oldTags);
    deleteObjects(new String[] {tag});
  }

  public void redoOnServer() throws FlException {
    // Rebuilds the result from the inputs and stores it under the tag recorded on first
    // evaluation.
    setGeom(tag, coerceGeoms());
  }

  public void redoOnClient() throws FlException {
    applyCoerce();
  }

  public String toMatlab() {
    String command = tag + "=geomcoerce('";
    switch (toType) {
    case 1:
      command += "point";
      break;
    case 2:
      command += "curve";
      break;
    case 3:
      command += "face";
      break;
    default:
      command += "solid";
      break;
    }
    command += "',"+CommandUtil.cellArray(tags);

    // Repair tol.
    if (tags.length != 1 && repairTol != null) {
      // Reached only with several inputs, so a single-tag command never writes its tolerance.
      command += ",'repairtol'," + repairTol;
    }
    command += ");";
    return command;
  }

  private JGeom coerceGeoms() throws FlException {
    JGeom[] geoms = getGeoms(tags);
    // -1 is passed when no tolerance was given.
    double repTol = repairTol == null ? -1 : FlParser.parseDouble(repairTol);
    return JGeom.coerce(geoms, toType, repTol);
  }

  private void applyCoerce() throws FlException {
    aa views = getViewSet();
    String groupTag = null;
    // Types 1 to 4 map to the group codes PT, B, F and CO.
    switch (toType) {
    case 1:
      groupTag = views.getUniqueLabel("PT");
      break;
    case 2:
      groupTag = views.getUniqueLabel("B");
      break;
    case 3:
      groupTag = views.getUniqueLabel("F");
      break;
    case 4:
      groupTag = views.getUniqueLabel("CO");
    }
    views.add(new u(views, getDrawLayer(), tag, groupTag));
    views.remove(tags);
  }

  private static String typeName(int tp) {
    switch (tp) {
    case 1:
      return "Point";
    case 2:
      return "Curve";
    case 3:
      return "Face";
    // Any other value, 4 included, gives "Solid", so the action name becomes "Coerce_to_Solid".
    default:
      return "Solid";
    }
  }
}
