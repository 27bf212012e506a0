/*
 * Builds rectangular arrays of each base geometry from displacement and size expressions. The
 * server side parses the expressions and calls rectArray on each base. It stores every resulting
 * geometry in the workspace and returns the new tags, the parsed displacements and the sizes. The
 * client side reads those three values back and adds translated copies of the base view objects.
 * Undo removes the added geometries and view objects. Redo recomputes the arrays and stores them
 * under the same tags, and toMatlab writes one geomarrayr call per base.
 */
package com.mivalio.commands;

import com.mivalio.geom.Geom;
import com.mivalio.server.FlParser;
import com.mivalio.util.CommandUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlStringUtil;
import com.mivalio.view.u;

public class GeomArrayCmd extends GeomCommand {

  private String[] tags;
  private String[] dispExpr;
  private String[] sizeExpr;

  /**
   * Row i holds the tags that addGeoms gave base i's rectArray result. The client code uses only
   * entries from index 1 on, pairing entry j with row j of the displacement matrix.
   */
  private String[][] addedTags;
  private double[] disp;
  private int[] size;

  public GeomArrayCmd(String[] tags, String[] disp, String[] size) {
    super(true, true, "Array");
    this.tags = tags;
    this.dispExpr = disp;
    this.sizeExpr = size;
  }

  public CommandOutput evalOnServer() throws FlException {
    CommandOutput result = new CommandOutput(3);

    disp = FlParser.parseDouble(dispExpr);
    size = FlParser.parseInt(sizeExpr);
    addedTags = new String[tags.length][];
    for (int i = 0; i < tags.length; i++)
      addedTags[i] = addGeoms(getGeom(tags[i]).rectArray(disp, size));

    result.set(0, addedTags);
    result.set(1, disp);
    result.set(2, size);
    return result;
  }

  public CommandOutput evalOnClient() throws FlException {
    // On the client the fields are refilled from the server's output instead of being parsed
    // again.
    addedTags = (String[][])getCommandOutput().get(0);
    disp = (double[])getCommandOutput().get(1);
    size = (int[])getCommandOutput().get(2);

    applyArrays();
    return null;
  }

  public void undoOnServer() throws FlException {
    for (int i = 0; i < addedTags.length; i++)
      removeGeoms(addedTags[i]);
  }

  public void undoOnClient() throws FlException {
    getViewSet().remove(addedTagsFlat(addedTags));
  }

  /**
   * Reuses addedTags so the recomputed geometries return under their original tags rather than new
   * ones.
   */
  public void redoOnServer() throws FlException {
    for (int i = 0; i < tags.length; i++)
      setGeoms(addedTags[i], getGeom(tags[i]).rectArray(disp, size));
  }

  public void redoOnClient() throws FlException {
    applyArrays();
  }

  public String toMatlab() {
    StringBuffer buf = new StringBuffer();
    String[] inStr = {null,
        CommandUtil.delimitedString(dispExpr, ","),
        CommandUtil.delimitedString(sizeExpr, ",")};
    for (int i = 0; i < tags.length; i++) {
      inStr[0] = tags[i];

      if (i > 0)
        buf.append('\n');
      // Each base gets a cell in garr whose elements deal spreads over that base's tags.
      buf.append("garr=" + CommandUtil.createCommand("geomarrayr", inStr) + ";");
      buf.append('\n');
      buf.append(CommandUtil.array(addedTags[i]) + "=deal(garr{:});");
    }
    return buf.toString();
  }

  private void applyArrays() throws FlException {
    // Get displacements and copy the base objects
    double[][] displ = Geom.rectArrayMatrix(disp, size);
    int nBases = tags.length;
    int nDisp = displ.length;
    // With a single displacement row there is nothing to add.
    if (nDisp > 1) {
      u[] base = getViewSet().a(tags);
      u[] o2 = new u[nBases*nDisp - nBases];
      String[] prefix = new String[nBases*nDisp - nBases];
      for (int i = 0; i < nBases; i++) {
        String pref = FlStringUtil.stringPrefix(base[i].m());
        for (int j = 1; j < nDisp; j++) {
          // Lays the copies out flat with slot j = 0 skipped. For example, with nDisp = 3, base 1
          // and j = 2, count = 3 - 1 + 2 - 1 = 3, right after base 0's slots 0 and 1.
          int count = i*nDisp - i + j - 1;
          o2[count] = base[i].getCopy(addedTags[i][j], null);
          o2[count].getMesh().getPlacement().translate(displ[j]);
          o2[count].g().invalidateSnapPoints();
          prefix[count] = pref;
        }
      }
      getViewSet().add(o2, prefix, false, true);
    }
  }

  private String[] addedTagsFlat(String[][] finalTags) {
    int nBases = finalTags.length;
    // Uses row 0's length for every row, so every row must be the same length and there must be at
    // least one base.
    int nDisp = finalTags[0].length;
    String[] tmp = new String[nBases*nDisp - nBases];
    for (int i = 0; i < nBases; i++) 
      for (int j = 1; j < nDisp; j++) 
        tmp[i*nDisp - i + j - 1] = finalTags[i][j];
    return tmp;
  }
}
