/*
 * Runs CAD repair operations chosen by an integer type code: codes 1, 3, 5, 7, 9, 11 and 13 only
 * find features and return data, while 2, 4, 6, 8, 10, 12 and 14 to 20 replace objects with
 * repaired geometry. The static entry points build instances through create, usually one per tag
 * grouped in a MultiCommand, and hand them to the command manager. evalOnServer runs the Cad3Part
 * operation and packs the results through buildOutput into a fixed slot layout, which evalOnClient
 * reads to swap old objects for new ones. evalOnClient sets newTags and oldLabels, which
 * undoOnClient, redoOnClient and toMatlab then rely on, so it must run before them.
 */
package com.mivalio.commands;

import com.mivalio.cad.Cad3Part;
import com.mivalio.geom.Geom;
import com.mivalio.geom.GeomAssoc;
import com.mivalio.geom.JGeom;
import com.mivalio.gui.Gui;
import com.mivalio.server.FlParser;
import com.mivalio.util.CommandUtil;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlStringList;
import com.mivalio.util.Prop;
import com.mivalio.util.ScriptColumn;
import com.mivalio.view.u;

import java.util.ArrayList;

/**
 * Command for repair operations on CAD parts
 */
public class CadRepairCommand extends GeomCommand {
  /**
   * Expression text, evaluated with FlParser.evalExpr on the server and copied verbatim into the
   * script output; the static builders pass null for types that take no tolerance.
   */
  private String toleranceExpr;
  /**
   * Operation code from 1 to 20; every switch in the class dispatches on it, and unknown codes
   * reach RuntimeException branches.
   */
  private int commandType;
  /**
   * Tags of the input objects; knit (17) and convert (19) may carry several, while the other
   * builders put one tag in each command.
   */
  private String[] geomTags;
  /**
   * Tags of the result objects, copied from output slot 0 in evalOnClient; until then it stays
   * null, and toMatlab then writes no assignment prefix.
   */
  private String[] newTags;
  /**
   * Swapped on every undo and redo, so it always holds the labels of whichever object set is
   * currently removed.
   */
  private String[] oldLabels;  // Used to restore geometry Undo.
  /**
   * One row of zero-based entity indices per feature; toMatlab adds 1 to each for the script.
   * Types 4, 6, 15 and 16 read only row 0.
   */
  private int[][] entities;
  /**
   * Sizes parallel to entities; spike removal (10) reads only row 0, holding one width per spike.
   */
  private double[][] sizes;
  /**
   * Heal method codes use -1 for unset and 2 to 5 for the names in healMethodName.
   */
  private int healMethodParent;
  private int healMethodChild;
  /**
   * Read only by face deletion (16), sent to the geometry call as "on" or "off".
   */
  private boolean throughHole;

  /**
   * Only the modifying codes mark the command as changing geometry and model and get a command
   * string; find codes keep both flags false and a null string. For example, type 3 gives false,
   * false, null, while type 15 gives true, true, "Detach_Facesets". Heal codes go to the
   * constructor in child-then-parent order.
   */
  private static CadRepairCommand create(int type, String[] geomTags, String toleranceExpr,
                                         int[][] entities, double[][] sizes, int healChild,
                                         int healParent, boolean throughHole) {

    boolean changesGeom = false;
    boolean changesModel = false;
    switch(type) {
      case 2:
      case 4:
      case 6:
      case 8:
      case 10:
      case 12:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
      case 20:
        changesGeom = true;
        changesModel = true;
    }

    String cmdString = null;
    switch(type) {
      case 2:
        cmdString = "Remove_Short_Edges";
        break;
      case 4:
        cmdString = "Remove_Small_Faces";
        break;
      case 6:
        cmdString = "Remove_Sliver_Faces";
        break;
      case 8:
        cmdString = "Remove_Fillets";
        break;
      case 10:
        cmdString = "Remove_Spikes";
        break;
      case 12:
        cmdString = "Remove_Holes";
        break;
      case 14:
        cmdString = "Remove_Gaps";
        break;
      case 15:
        cmdString = "Detach_Facesets";
        break;
      case 16:
        cmdString = "Delete_Face";
        break;
      case 17:
        cmdString = "Knit_Faces";
        break;
      case 18:
        cmdString = "Repair_Object";
        break;
      case 19:
        cmdString = "Convert_to_COMSOL_Object";
        break;
      case 20:
        cmdString = "Fill_Gaps";
        break;
    }

  return new CadRepairCommand(type, changesGeom, changesModel, cmdString, geomTags,
                              toleranceExpr, entities, sizes, healChild, healParent,
                              throughHole);
  }

  /**
   * newTags and oldLabels are left null here; they are filled in only by evalOnClient.
   */
  private CadRepairCommand(int type, boolean changesGeom, boolean changesModel,
                           String cmdString, String[] geomTags, String toleranceExpr,
                           int[][] entities, double[][] sizes, int healMethodChild,
                           int healMethodParent, boolean throughHole) {
    super(Gui.getModelManager().b().c(), changesGeom, changesModel, cmdString);
    this.toleranceExpr = toleranceExpr;
    this.commandType = type;
    this.geomTags = geomTags;
    this.entities = entities;
    this.sizes = sizes;
    this.healMethodChild = healMethodChild;
    this.healMethodParent = healMethodParent;
    this.throughHole = throughHole;
  }

  /**
   * Picks the property name under which the tolerance is passed: "entsize" for the find types 1 to
   * 11 and for removals 2, 6 and 10, and "repairtol" for 14, 17 and 18. Both evalOnServer and
   * toMatlab use it, so the server call and the generated script name the same property. Null
   * means no tolerance, which covers 4, 8, 12, 13, 15, 16, 19 and 20.
   */
  private String toleranceKey() {
    switch(commandType) {
      case 5:
      case 6:
      case 1:
      case 2:
      case 3:
      case 9:
      case 10:
      case 7:
      case 11:
        return "entsize";
     case 14:
     case 18:
     case 17:
        return "repairtol";
      default:
        return null;
    }
  }

  /**
   * Maps heal codes 2 to 5 to their names; any other code, including the unset value -1, throws.
   * toMatlab checks for -1 first, but the detach and delete cases in evalOnServer call it
   * unconditionally.
   */
  private String  healMethodName(int healMethod) {
    switch(healMethod) {
      case 2: return "fill";
      case 3: return "patch";
      case 4: return "patchchild";
      case 5: return "patchparent";
      default: throw new RuntimeException();
    }
  }

  /**
   * Wraps a single result so both kinds of operation share the array version.
   */
  private CommandOutput buildOutput(Geom geom, Geom repairedGeom, Prop out)
    throws FlException {

    return buildOutput(geom, new Geom[] {repairedGeom}, out);
  }

  /**
   * Reads the status vector from the operation's output properties. If status is present and
   * contains no 1, it returns an output holding only slot 6, so slot 0 stays null and evalOnClient
   * does nothing. For example, status {0,0} returns early, while {0,1} goes on to register
   * geometry. Otherwise each result is registered through addGeoms to obtain new tags, and when an
   * original geom is given, per-result index maps and the status are stored as well.
   */
  private CommandOutput buildOutput(Geom geom, Geom[] repairedGeom, Prop out)
    throws FlException {

    final String labelKey = "status";
    int[] status = null;
    if (out.got(labelKey)) {
      status = out.getVectorInt(labelKey);
      // No feature was recognized, no labels needed
      if (!FlArrayUtil.contains(status, 1)) {
        CommandOutput col =
          new CommandOutput(7);
        col.set(6, status);
        return col;
      }
    }

    // The types recorded here let evalOnClient label results by geometry type for detach and knit.
    JGeom[] g = new JGeom[repairedGeom.length];
    int[] g_type = new int[repairedGeom.length];

    for (int i = 0; i < repairedGeom.length; i++) {
      g[i] = new JGeom(repairedGeom[i]);
      g_type[i] = repairedGeom[i].getType();
    }
    String[] g_tags = addGeoms(g);

    // Slot layout: 0 new tags, 1 geometry types, 2 to 5 new-to-original index maps for dimensions 0
    // to 3 (point, curve, face, solid), 6 status. evalOnClient and toMatlab read these positions,
    // so they must not move.
    CommandOutput col = new CommandOutput(7);

    col.set(0, g_tags);
    col.set(1, g_type);

    // A null geom, as passed by gaps, knit, repair, fill and convert, leaves slots 2 to 6 unset.
    if (geom != null) {
      int[][] new2origPt = new int[repairedGeom.length][];
      int[][] new2origC = new int[repairedGeom.length][];
      int[][] new2origF = new int[repairedGeom.length][];
      int[][] new2origS = new int[repairedGeom.length][];
      for (int i = 0; i < repairedGeom.length; i++) {
        // One association per result index i, so the maps of each result array line up with
        // g_tags.
        GeomAssoc ra = new GeomAssoc(geom, out, i, true);
        new2origPt[i] = ra.getInvertInd(repairedGeom[i], geom, 0);
        new2origC[i] = ra.getInvertInd(repairedGeom[i], geom, 1);
        new2origF[i] = ra.getInvertInd(repairedGeom[i], geom, 2);
        new2origS[i] = ra.getInvertInd(repairedGeom[i], geom, 3);
      }
      col.set(2, new2origPt);
      col.set(3, new2origC);
      col.set(4, new2origF);
      col.set(5, new2origS);
      // Add status, result may be used for repair
      col.set(6, status);
    }

    return col;
  }

  /**
   * Conversion (19) takes its own path over every tag; all other types work on the tags resolved
   * as Cad3Part.
   */
  public CommandOutput evalOnServer() throws FlException {
    CommandOutput col;

    if (commandType == 19) {
      ArrayList beGeom = new ArrayList(geomTags.length);

      Prop out = new Prop();
      Prop geomOut = new Prop();
      for (int i = 0; i < geomTags.length; i++) {
        JGeom jg = getGeom(geomTags[i]);
        Geom g = jg.getGeom();
        // Objects without a CAD representation are skipped, and if none remain no output is
        // produced.
        if (g.hasCadRep()) {
          beGeom.add(g.convertToComsol(out, geomOut));
        }
      }
      if (beGeom.size() == 0) {
        return null;
      }

      Geom[] repairedGeom = new Geom[beGeom.size()];
      beGeom.toArray(repairedGeom);
      // A null original means the converted objects get no index maps.
      return buildOutput(null, repairedGeom, geomOut);
    } else {
      Cad3Part[] cadGeom = new Cad3Part[geomTags.length];
      for (int i = 0; i < geomTags.length; i++) {
        JGeom jg = getGeom(geomTags[i]);
        if (jg != null && jg.isCad3Part()) {
          cadGeom[i] = (Cad3Part)jg.getGeom();
        }
      }
      // cadGeom[0] is the object every repair runs on; knitting takes every part. As for the
      // first, a tag that is not a CAD part makes the command do nothing.
      if (cadGeom.length < 1 || java.util.Arrays.asList(cadGeom).contains(null)) {
        return null;
      }

      Prop out = new Prop();
      Prop geomOut = new Prop();
      // The tolerance is evaluated once, before dispatch, and stored under the key shared with
      // toMatlab.
      String tolerittu = toleranceKey();
      if (tolerittu != null) {
        out.initDouble(tolerittu, FlParser.evalExpr(toleranceExpr));
      }
      switch(commandType) {
        // Find results go straight into the output; the static find methods read them back from
        // slot 0.
        case 1:
          col = new CommandOutput(cadGeom[0].findShortEdges(out));
          break;
        case 2: {
          // Status is listed for removals 2 to 12 and 14; detach and delete (15, 16) leave it out
          // of this list.
          out.init("out", new String[] {"status", "ptx", "ctx", "ftx", "stx"});
          Cad3Part cad = cadGeom[0];
          Geom g = cad.removeShortEdges(entities, sizes, out, geomOut);
          col = buildOutput(cadGeom[0], g, geomOut);
          break; }
        case 3:
          col = new CommandOutput(cadGeom[0].findSmallFaces(out));
          break;
        case 4: {
          out.init("out", new String[] {"status", "ptx", "ctx", "ftx", "stx"});
          Cad3Part cad = cadGeom[0];
          // Only row 0 is used, since removeSmallFac wraps each tag's indices as a single row.
          Geom g = cad.removeSmallFaces(entities[0], out, geomOut);
          col = buildOutput(cadGeom[0], g, geomOut);
         break; }
        case 5:
          col = new CommandOutput(cadGeom[0].findSliverFaces(out));
          break;
        case 6: {
          out.init("out", new String[] {"status", "ptx", "ctx", "ftx", "stx"});
          Cad3Part cad = cadGeom[0];
          Geom g = cad.removeSliverFaces(entities[0], out, geomOut);
          col = buildOutput(cadGeom[0], g, geomOut);
          break; }
        case 7:
          col = new CommandOutput(cadGeom[0].findFillets(out));
          break;
        case 8: {
          out.init("out", new String[] {"status", "ptx", "ctx", "ftx", "stx"});
          Cad3Part cad = cadGeom[0];
          Geom g = cad.removeFillets(entities, out, geomOut);
          col = buildOutput(cadGeom[0], g, geomOut);
          break; }
        case 9: {
          // Spikes are flattened into parallel arrays, edge lists in slot 0 and widths in slot 1,
          // which the static findSpikes turns back into Spike objects through
          // Cad3Part.createSpikes.
          Cad3Part.Spike[] spikes = cadGeom[0].findSpikes(out);
          int[][] e = new int[spikes.length][];
          double[] width = new double[spikes.length];
          for (int i = 0; i < spikes.length; i++) {
            e[i] = spikes[i].edges;
            width[i] = spikes[i].width;
          }
          col = new CommandOutput(2);
          col.set(0, e);
          col.set(1, width);
          break; }
        case 10: {
          out.init("out", new String[] {"status", "ptx", "ctx", "ftx", "stx"});
          Cad3Part cad = cadGeom[0];
          // sizes[0] holds one width per spike, because removeSpikes wraps each tag's widths as a
          // single row.
          Geom g = cad.removeSpikes(entities, sizes[0], out, geomOut);
          col = buildOutput(cadGeom[0], g, geomOut);
          break; }
        case 11:
          col = new CommandOutput(cadGeom[0].findHoles(out));
          break;
        case 12: {
          out.init("out", new String[] {"status", "ptx", "ctx", "ftx", "stx"});
          Cad3Part cad = cadGeom[0];
          Geom g = cad.removeHoles(entities, out, geomOut);
          col = buildOutput(cadGeom[0], g, geomOut);
          break; }
        case 13:
          col = new CommandOutput(cadGeom[0].findGaps(out));
          break;
        case 14:{
          out.init("out", new String[] {"status", "ptx", "ctx", "ftx", "stx"});
          Cad3Part cad = cadGeom[0];
          Geom g = cad.removeGaps(entities, out, geomOut);
          // Passing null skips the index maps and status slot; the client case for 14 does not
          // read slot 6.
          col = buildOutput(null, g, geomOut);
          break; }
        case 15: {
          out.init("out", new String[] {"ptx", "ctx", "ftx", "stx"});
          out.initString("healchild", healMethodName(healMethodChild));
          out.initString("healparent", healMethodName(healMethodParent));
          Cad3Part cad = cadGeom[0];
          Geom[] g = cad.detachFaces(entities[0], out, geomOut);
          col = buildOutput(cadGeom[0], g, geomOut);
          break; }
        case 16: {
          out.init("out", new String[] {"ptx", "ctx", "ftx", "stx"});
          out.initString("heal", healMethodName(healMethodChild));
          out.initString("throughhole", throughHole ? "on" : "off");
          Cad3Part cad = cadGeom[0];
          Geom g = cad.deleteFaces(entities[0], out, geomOut);
          col = buildOutput(cadGeom[0], g, geomOut);
          break; }
        case 17: {
          // Knitting passes every part, not only cadGeom[0], and can return several objects.
          out.initDouble("repairtol", FlParser.evalExpr(toleranceExpr));
          Geom[] g = cadGeom[0].knitFaces(cadGeom, out, geomOut);
          col = buildOutput(null, g, geomOut);
          break; }
        case 18: {
          // The check result defaults to 1 when the repair reports none; evalOnClient logs a
          // message for any other value.
          Geom g = cadGeom[0].repair(out, geomOut);
          col = buildOutput(null, g, geomOut);
          int checkResult = 1;
          if (geomOut.got("checkresult")) {
            checkResult = geomOut.getInt("checkresult");
          }
          col.set(6, new Integer(checkResult));
          break; }
        case 20: {
          Geom g = cadGeom[0].fillGaps(out, geomOut);
          col = buildOutput(null, g, geomOut);
          break; }
        default: throw new RuntimeException();
      }
      return col;
    }
  }

  /**
   * Converts each geometry type to a label base through codeForDim3, then lets the view set make
   * the labels unique, so detach and knit results get names by type rather than inherited ones.
   */
  private String[] toLabels(int[] tags) {
    String[] labels = new String[tags.length];
    for (int i = 0; i < tags.length; i++) {
      labels[i] = codeForDim3(tags[i]);
    }
    return getViewSet().getUniqueLabels(labels);
  }
  /**
   * Only acts when slot 0 holds tags; find results never match a case in the switch and fall
   * through to return null.
   */
  public CommandOutput evalOnClient() throws FlException {

    CommandOutput col = getCommandOutput();

    if (col != null && col.get(0) != null) {

      if (commandType == 18) {
        int repairRes = ((Integer)col.get(6)).intValue();
        if (repairRes != 1) {
          Gui.getMainGui().getMessageLog().addMessage(
            "The_repair_operation_caused_an_invalid_geometry");
        }
      }

      switch(commandType) {
        case 2:
        case 4:
        case 6:
        case 8:
        case 10:
        case 12: {
          // Removals stop here when no feature was processed; otherwise control falls through into
          // the replacement block below.
          int[] status = (int[])col.get(6);
          if (!FlArrayUtil.contains(status, 1)) {
            return null;
          }
        }
        case 14:
        case 16:
        case 18:
        case 19:
        case 20:
          // Labels are read before the originals are deleted, so the replacements keep the names
          // of the objects they replace.
          oldLabels = getViewSet().getLabels(geomTags);
          newTags = (String[])col.get(0);
          createObjects(newTags, oldLabels);
          deleteObjects(geomTags);
          break;
        case 15:
        case 17:
          // Detach and knit can change the number of objects, so new labels come from geometry
          // types, while oldLabels still keeps the original names for undo.
          oldLabels = getViewSet().getLabels(geomTags);
          newTags = (String[])col.get(0);
          int[] type = (int[]) col.get(1);
          createObjects(newTags, toLabels(type));
          deleteObjects(geomTags);
          break;
      }
    }

    return null;
  }

  /**
   * Find types and gap removal (14) defer to the superclass; the rest emit a call to a script
   * function that assigns the new objects.
   */
  public String toMatlab() throws FlException {
    switch(commandType) {
      // Check commands that produce anything else than new objects
      case 1:
      case 3:
      case 5:
      case 7:
      case 9:
      case 11:
      case 13:
      case 14:
        return super.toMatlab();
    }
    String prefix = "";
    boolean useGarr = false;
    // One new tag gives "tag=" directly; knit or several tags assign to garr and unpack it
    // afterwards. For example, tags a and b produce "garr=…" followed by "[a,b]=deal(garr{:});".
    if (newTags != null) {
      useGarr =
        commandType == 17 || newTags.length > 1;
      if (useGarr) {
        prefix = "garr=";
      } else {
        prefix = newTags[0] + "=";
      }
    }

    String cmdName;
    switch(commandType) {
      case 2: cmdName =  prefix + "cadrmshortedg"; break;
      case 4: cmdName = prefix + "cadrmsmallfac"; break;
      case 6: cmdName = prefix + "cadrmsliverfac"; break;
      case 8: cmdName = prefix + "cadrmfillets"; break;
      case 10: cmdName = prefix + "cadrmspikes"; break;
      case 12: cmdName = prefix + "cadrmholes"; break;
      case 15: cmdName = prefix + "caddetachfac"; break;
      case 16: cmdName = prefix + "cadrmfac"; break;
      case 17: cmdName = prefix + "cadknit"; break;
      case 18: cmdName = prefix + "cadrepair"; break;
      case 19: cmdName = prefix + "cadconvert"; break;
      case 20: cmdName = prefix + "cadfillgaps"; break;
      default: throw new RuntimeException();
    }

    FlStringList args = new FlStringList();

    String str;
    // One tag is passed bare, several as a braced list such as {g1,g2}.
    if (geomTags.length == 1) {
      str = geomTags[0];
    } else {
      str = '{' + CommandUtil.delimitedString(geomTags, ",") + '}';
    }
    args.add(str);

    // Fill gaps passes no entity argument; spike removal passes the variable spikes built in the
    // prelude further down.
    if (commandType != 20) {
      if (commandType == 10) {
        args.add("spikes");
      } else {
        // The continuation is indented by the length of cmdName so wrapped rows line up. ", ...\n
        // " is 7 characters, so with "b=cadrmholes" (12 characters) delim is 19 long.
        String delim = ", ...\n ";
        for (int i = 0; i < cmdName.length(); i++) {
          delim += ' ';
        }

        String s = "";
        // With sizes, each feature becomes a bracketed pair of one-based indices above its sizes;
        // entity row {0,4} prints as 1 5.
        if (sizes != null) {
          for (int i = 0; i < entities.length; i++) {
            ScriptColumn sb1 = new ScriptColumn(delim.length());
            ScriptColumn sb2 = new ScriptColumn(delim.length());
            if (i > 0) {
              s += delim;
            }
            s += "[" + CommandUtil.array(FlArrayUtil.add(entities[i], 1), true, sb1, delim)
              + ";"
              + delim
              + CommandUtil.array(sizes[i], true, sb2, delim) + "]";

          }
        } else {
          if (entities != null) {
            for (int i = 0; i < entities.length; i++) {
              ScriptColumn sb1 = new ScriptColumn(delim.length());
              if (i > 0) {
                s += delim;
              }
              s += CommandUtil.array(FlArrayUtil.add(entities[i], 1), true, sb1, delim);
            }
          } else {
            // With neither sizes nor entities, no entity argument is added.
            s = null;
          }
        }
        if (s != null) {
          // More than one feature row is wrapped in cell braces.
          if (entities.length > 1) {
            args.add('{' + s + '}');
          } else {
            args.add(s);
          }
        }
      }
    }

    // Counts the positional arguments before the property pairs, so wrapCmdPerProp can tell the
    // two apart.
    int propertyCount = args.size();
    String tolerittu = toleranceKey();
    if (tolerittu != null) {
      args.add("'" + tolerittu + "'");
      args.add(toleranceExpr);
    }
    // Only detach sets a parent method, and it writes both pairs; face deletion sets only the
    // child, written as 'heal'.
    if (healMethodParent != -1) {
      args.add("'healparent'");
      args.add("'" + healMethodName(healMethodParent) + "'");
      args.add("'healchild'");
      args.add("'" + healMethodName(healMethodChild) + "'");
    } else if (healMethodChild != -1) {
      args.add("'heal'");
      args.add("'" + healMethodName(healMethodChild) + "'");
    }
    StringBuffer sb = new StringBuffer();

    // Builds the spikes cell array that the call refers to, one entry per feature, with one-based
    // edges and widths taken from sizes[0].
    if (commandType == 10) {
      sb.append("clear spikes;\n");
      sb.append("spikes = cell(" + entities.length + ",1);\n");
      for (int i = 0; i < entities.length; i++) {
        String spikeName = "spikes{" + (i + 1) + "}.edges = ";
        ScriptColumn sb1 = new ScriptColumn(spikeName.length() + 1);
        sb.append(spikeName);
        sb.append(CommandUtil.array(FlArrayUtil.add(entities[i], 1), true, sb1)
          + ";\n");
        sb.append("spikes{" + (i + 1) + "}.width = " + sizes[0][i] + ";\n");

      }
    }

    sb.append(CommandUtil.wrapCmdPerProp(cmdName, args.toArray(), propertyCount));

    // Spreads the garr cell array over the new tags in order.
    if (useGarr) {
      sb.append("\n");
      sb.append('[' + CommandUtil.delimitedString(newTags, ",") + "]");
      sb.append("=deal(garr{:});");
    }

    return sb.toString();
  }

  /**
   * For modifying types, it records the current labels of the new objects, removes them, restores
   * the originals under oldLabels, and then stores the recorded labels so redo can give them back.
   */
  public void undoOnClient() throws FlException {
    switch(commandType) {
      case 2:
      case 4:
      case 6:
      case 8:
      case 10:
      case 12:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
      case 20:
        String[] tmp = getViewSet().getLabels(newTags);
        deleteObjects(newTags);
        createObjects(geomTags, oldLabels);
        oldLabels = tmp;
        break;
    }
  }

  /**
   * Mirrors undo: the originals' labels are saved, the originals are removed, and the new objects
   * come back under the labels saved by undo.
   */
  public void redoOnClient() throws FlException {
    switch(commandType) {
      case 2:
      case 4:
      case 6:
      case 8:
      case 10:
      case 12:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
      case 20:
        String[] tmp = getViewSet().getLabels(geomTags);
        deleteObjects(geomTags);
        createObjects(newTags, oldLabels);
        oldLabels = tmp;
        break;
    }
  }

  public static double[][][] findShortEdg(String geomTag, String toleranceExpr)
    throws FlException {

    CadRepairCommand obj = create(1, new String[] {geomTag},
                                  toleranceExpr, null, null, -1, -1, false);

    CommandOutput output = Gui.getCommandManager().execute(obj);
    // Unlike the other find methods, a missing output yields an empty array rather than null.
    if (output == null) {
      return new double[0][][];
    }
    return (double[][][])output.get(0);
  }

  /**
   * Builds one command per tag, each taking its own entities[i] and sizes[i] row, so both arrays
   * need at least as many rows as geomTags; the commands are grouped in a MultiCommand and run
   * with one call.
   */
  public static CommandOutput removeShortEdg(String[] geomTags, String toleranceExpr,
                                     int[][][] entities, double[][][] sizes)
    throws FlException {

    CadRepairCommand[] cmds = new CadRepairCommand[geomTags.length];
    for (int i = 0; i < cmds.length; i++) {
      cmds[i] = create(2, new String[] {geomTags[i]}, toleranceExpr,
                       entities[i], sizes[i], -1, -1, false);
    }
    MultiCommand cmd = new MultiCommand(cmds);
    return Gui.getCommandManager().execute(cmd);
  }

  public static int[] findSmallFac(String geomTag, String toleranceExpr)
    throws FlException {

    CadRepairCommand obj = create(3, new String[] {geomTag},
                                  toleranceExpr, null, null, -1, -1, false);

    CommandOutput output = Gui.getCommandManager().execute(obj);
    if (output == null) {
      return null;
    }
    return (int[])output.get(0);
  }

  /**
   * Each tag's indices become a one-row entities array; no tolerance is passed.
   */
  public static CommandOutput removeSmallFac(String[] geomTags, int[][] entities)
    throws FlException {


    CadRepairCommand[] cmds = new CadRepairCommand[geomTags.length];
    for (int i = 0; i < cmds.length; i++) {
      cmds[i] = create(4, new String[] {geomTags[i]}, null,
                       new int[][] {entities[i]}, null, -1, -1, false);
    }
    MultiCommand cmd = new MultiCommand(cmds);
    return Gui.getCommandManager().execute(cmd);

  }

  public static int[] findSliverFac(String geomTag, String toleranceExpr)
    throws FlException {

    CadRepairCommand obj = create(5, new String[] {geomTag},
                                  toleranceExpr, null, null, -1,-1, false);

    CommandOutput output = Gui.getCommandManager().execute(obj);
    if (output == null) {
      return null;
    }
    return (int[])output.get(0);
  }

  public static CommandOutput removeSliverFac(String[] geomTags, String toleranceExpr, int[][] entities)
    throws FlException {

    CadRepairCommand[] cmds = new CadRepairCommand[geomTags.length];
    for (int i = 0; i < cmds.length; i++) {
      cmds[i] = create(6, new String[] {geomTags[i]}, toleranceExpr,
                       new int[][] {entities[i]}, null, -1, -1, false);
    }
    MultiCommand cmd = new MultiCommand(cmds);
    return Gui.getCommandManager().execute(cmd);
  }

  public static int[][] findFillets(String geomTag, String toleranceExpr)
    throws FlException {

    CadRepairCommand obj = create(7, new String[] {geomTag},
                                  toleranceExpr, null, null,  -1,-1, false);

    CommandOutput output = Gui.getCommandManager().execute(obj);
    if (output == null) {
      return null;
    }
    return (int[][])output.get(0);
  }

  public static CommandOutput removeFillets(String[] geomTags, int[][][] entities)
    throws FlException {

    CadRepairCommand[] cmds = new CadRepairCommand[geomTags.length];
    for (int i = 0; i < cmds.length; i++) {
      cmds[i] = create(8, new String[] {geomTags[i]}, null,
                       entities[i], null, -1,-1, false);
    }
    MultiCommand cmd = new MultiCommand(cmds);
    return Gui.getCommandManager().execute(cmd);
  }

  /**
   * Rebuilds Spike objects from the edge lists in slot 0 and the widths in slot 1.
   */
  public static Cad3Part.Spike[] findSpikes(String geomTag, String toleranceExpr)
    throws FlException {

    CadRepairCommand obj = create(9, new String[] {geomTag},
                                  toleranceExpr, null, null,  -1, -1, false);

    CommandOutput output = Gui.getCommandManager().execute(obj);
    if (output == null) {
      return null;
    }
    return Cad3Part.createSpikes((int[][])(output.get(0)),
                                 (double[])(output.get(1)));
  }

  /**
   * Each tag's widths are wrapped as a single row, which becomes sizes[0] for that command.
   */
  public static CommandOutput removeSpikes(String[] geomTags, String toleranceExpr,
                                          int[][][] entities, double[][] sizes)
    throws FlException {

    CadRepairCommand[] cmds = new CadRepairCommand[geomTags.length];
    for (int i = 0; i < cmds.length; i++) {
      cmds[i] = create(10, new String[] {geomTags[i]},
                       toleranceExpr, entities[i],
                       new double[][] {sizes[i]}, -1, -1, false);
    }
    MultiCommand cmd = new MultiCommand(cmds);
    return Gui.getCommandManager().execute(cmd);
  }

  public static int[][] findHoles(String geomTag, String toleranceExpr)
    throws FlException {

    CadRepairCommand obj = create(11, new String[] {geomTag},
                                  toleranceExpr, null, null,  -1, -1, false);

    CommandOutput output = Gui.getCommandManager().execute(obj);
    if (output == null) {
      return null;
    }
    return (int[][])output.get(0);
  }

  public static CommandOutput removeHoles(String[] geomTags, int[][][] entities,
                                          double[][][] sizes)
    throws FlException {

    CadRepairCommand[] cmds = new CadRepairCommand[geomTags.length];
    for (int i = 0; i < cmds.length; i++) {
      cmds[i] = create(12, new String[] {geomTags[i]},
                       null, entities[i], sizes[i], -1, -1, false);
    }
    MultiCommand cmd = new MultiCommand(cmds);
    return Gui.getCommandManager().execute(cmd);
  }

  /**
   * Takes no tolerance or entities; the result output is not returned.
   */
  public static void fillGaps(String geomTag)
    throws FlException {

    CadRepairCommand obj = create(20, new String[] {geomTag},
                                  null, null, null, -1, -1, false);

    Gui.getCommandManager().execute(obj);
  }

  public static int[][] findGaps(String geomTag) throws FlException {

    CadRepairCommand obj = create(13, new String[] {geomTag},
                                  null, null, null,  -1, -1, false);

    CommandOutput output = Gui.getCommandManager().execute(obj);
    if (output == null) {
      return null;
    }
    return (int[][])output.get(0);
  }

  /**
   * An empty tag list returns null without running anything.
   */
  public static CommandOutput removeGaps(String[] geomTags, String toleranceExpr,
                                         int[][][] entities, double[][][] sizes)
    throws FlException {
    if (geomTags.length == 0) {
      return null;
    }
    CadRepairCommand[] cmds = new CadRepairCommand[geomTags.length];
    for (int i = 0; i < cmds.length; i++) {
      cmds[i] = create(14, new String[] {geomTags[i]}, toleranceExpr,
                       entities[i], sizes[i], -1, -1, false);
    }
    MultiCommand cmd = new MultiCommand(cmds);
    return Gui.getCommandManager().execute(cmd);
  }

  /**
   * Both heal codes are passed, so both must be in 2 to 5 for evalOnServer; toMatlab then writes
   * the healparent and healchild pairs.
   */
  public static CommandOutput detach(String[] geomTags, int[][] entities,
                                     int healChild, int healParent)
    throws FlException {
    if (geomTags.length == 0) {
      return null;
    }
    CadRepairCommand[] cmds = new CadRepairCommand[geomTags.length];
    for (int i = 0; i < cmds.length; i++) {
      cmds[i] = create(15, new String[] {geomTags[i]}, null,
                       new int[][] {entities[i]}, null,
                       healChild, healParent, false);
    }
    MultiCommand cmd = new MultiCommand(cmds);
    return Gui.getCommandManager().execute(cmd);
  }

  /**
   * The parent code is fixed at -1, so toMatlab writes only the 'heal' pair.
   */
  public static CommandOutput deleteFaces(String[] geomTags, int[][] entities,
                                          int healChild, boolean throughHole)
    throws FlException {
    if (geomTags.length == 0) {
      return null;
    }
    CadRepairCommand[] cmds = new CadRepairCommand[geomTags.length];
    for (int i = 0; i < cmds.length; i++) {
      cmds[i] = create(16, new String[] {geomTags[i]}, null,
                       new int[][] {entities[i]}, null,
                       healChild, -1, throughHole);
    }
    MultiCommand cmd = new MultiCommand(cmds);
    return Gui.getCommandManager().execute(cmd);
  }

  /**
   * Unlike the other operations, knitting is a single command over all tags, since it combines the
   * parts into new objects.
   */
  public static void knit(String[] geomTags, String toleranceExpr)
    throws FlException {
    if (geomTags.length == 0) {
      return;
    }
    CadRepairCommand obj = create(17, geomTags, toleranceExpr,
                                  null, null, -1, -1, false);
    Gui.getCommandManager().execute(obj);
  }

  /**
   * One command per tag, grouped so they run with one call.
   */
  public static void repair(String[] geomTags, String toleranceExpr)
    throws FlException {
    if (geomTags.length == 0) {
      return;
    }

    CadRepairCommand[] cmds = new CadRepairCommand[geomTags.length];
    for (int i = 0; i < cmds.length; i++) {
      cmds[i] = create(18, new String[] {geomTags[i]}, toleranceExpr,
                       null, null, -1, -1, false);
    }
    MultiCommand cmd = new MultiCommand(cmds);
    Gui.getCommandManager().execute(cmd);
  }

  public static void convertToComsol(String[] geomTags) throws FlException {
    // Only the objects with a CAD representation are converted, so only they are replaced.
    u[] objs = Gui.getDrawLayer().x().a(geomTags);
    FlStringList cadTags = new FlStringList();
    // objs is indexed in step with geomTags, so a tag is kept when the object at the same position
    // is a CAD object or has a CAD representation.
    for (int i = 0; i < objs.length; i++) {
      if (objs[i].g().isCadObject() || objs[i].g().hasCadRep()) {
        cadTags.add(geomTags[i]);
      }
    }
    geomTags = cadTags.toArray();
    if (geomTags.length == 0) {
      return;
    }

    CadRepairCommand obj = create(19, geomTags, null, null, null,
                                  -1, -1, false);
   Gui.getCommandManager().execute(obj);
  }
}
