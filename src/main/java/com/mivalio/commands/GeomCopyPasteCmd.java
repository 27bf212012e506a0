/*
 * Handles cut, copy, paste from the clipboard, and pasting duplicates of objects in the view,
 * chosen by type 0 to 3. TYPE_NAMES gives the action name for each type. The server side always
 * copies the originals, moves the copies by dist when it is given, adds them to the workspace and
 * returns their tags. The client side caches those tags and then updates the view set and the
 * clipboard slot keyed by Gui.getMainGui().n(). Undo and redo differ by type, and only type 3
 * undoes or redoes workspace changes.
 */
package com.mivalio.commands;

import com.mivalio.geom.JGeom;
import com.mivalio.gui.FlClipboard;
import com.mivalio.gui.Gui;
import com.mivalio.util.CommandUtil;
import com.mivalio.util.FlException;
import com.mivalio.view.u;
import com.mivalio.view.util.DrawUtil;

public class GeomCopyPasteCmd extends GeomCommand {

  private static final String[] TYPE_NAMES = {"Cut", "Copy", "Paste", "Paste"};

  private int type;

  private String[] origTags;
  private String[] copyTags;
  private double[] dist;

  private transient String[] labels;

  public GeomCopyPasteCmd(String[] tags, int type) {
    this(tags, null, type);
  }

  public GeomCopyPasteCmd(String[] tags, double[] dist, int type) {
    // Only Copy (type 1) passes false as the second flag.
    super(true, type != 1, TYPE_NAMES[type]);
    this.origTags = tags;
    this.dist = dist;
    this.type = type;
  }

  public CommandOutput evalOnServer() throws FlException {
    return new CommandOutput(addGeoms(copyGeomsMoved(origTags, dist)));
  }

  public CommandOutput evalOnClient() throws FlException {
    // The tags are cached on the first client run, so redoOnClient can rerun this method and keep
    // the same tags. setSendToServer receives true only for type 3.
    if (copyTags == null) {
      copyTags = (String[])getCommandOutput().get(0);
      setSendToServer(type == 3);
    }

    int clipCode = Gui.getMainGui().n();
    switch (type) {
      case 0: { // 'Cut' model(s) to Clipboard
        // The objects are fetched before deleteObjects, and their labels are saved so that undo
        // can restore them.
        u[] links = getViewSet().a(origTags);
        deleteObjects(origTags);
        labels = DrawUtil.getLabels(links);
        FlClipboard.add(createCopies(links, copyTags, true, null),
                        clipCode);
        break;
      }
      case 1: { // 'Copy' model(s) to Clipboard
        FlClipboard.add(createCopies(getViewSet().a(origTags), copyTags, true, null),
                        clipCode);
        break;
      }
      case 2: { // 'Paste' model(s) from Clipboard
        u[] prev = FlClipboard.getGeomModels(clipCode);
        // createCopies returns null when the clipboard slot is empty.
        u[] links = createCopies(prev, copyTags, false, dist);
        getViewSet().add(links,
                            DrawUtil.getLabels(prev));
        break;
      }
      case 3: { // 'Paste' copies of existing model(s) in the view
        u[] links = createCopies(getViewSet().a(origTags), copyTags, true, dist);
        getViewSet().add(links, DrawUtil.getLabels(links));
        break;
      }
    }
    return null;
  }

  public void undoOnServer() throws FlException {
    if (type == 3)
      removeGeoms(copyTags);
  }

  public void undoOnClient() throws FlException {
    int clipCode = Gui.getMainGui().n();
    switch (type) {
    case 0:
      u[] prev = FlClipboard.getGeomModels(clipCode);
      // If the clipboard still holds the copies under copyTags, in order, they get their original
      // tags and labels back and are re-added. Otherwise the objects are rebuilt from origTags
      // with the saved labels.
      if (sameTags(prev, copyTags)) {
        for (int i=0; i<prev.length; i++) {
          prev[i].setTag(origTags[i]);
          prev[i].setLabel(labels[i]);
        }
        getViewSet().add(prev, null);
      } else {
        createObjects(origTags, labels);
      }
      break;
    case 1:
      break;
    case 2:
      // Saves the labels for redo, then falls through to case 3's deletion.
      labels = getViewSet().getLabels(copyTags);
    case 3:
      deleteObjects(copyTags);
      break;
    }
  }

  public void redoOnServer() throws FlException {
    if (type == 3)
      setGeoms(copyTags, copyGeomsMoved(origTags, dist));
  }

  public void redoOnClient() throws FlException {
    // Types 0, 1 and 3 redo by rerunning evalOnClient with the cached copyTags. Type 2 compares
    // the clipboard's tags with origTags before it reuses them.
    if (type != 2) {
      evalOnClient();
    } else {
      u[] prev = FlClipboard.getGeomModels(Gui.getMainGui().n());
      if (sameTags(prev, origTags)) {
        u[] links = createCopies(prev, copyTags, false, dist);
        for (int i = 0; i < links.length; i++)
          links[i].setLabel(labels[i]);
        getViewSet().add(links, null);
      } else {
        createObjects(copyTags, labels);
      }
    }
  }

  public String toMatlab() {
    StringBuffer buf = new StringBuffer();
    // For example, with copyTags g3 and g4 and a non-null dist, the output is the geomcopy line
    // followed by one move line for each copy.
    buf.append(CommandUtil.array(copyTags)+"=geomcopy("+CommandUtil.cellArray(origTags)+");");
    if (dist != null) {
      String distStr = CommandUtil.array(dist);
      for (int i=0; i<copyTags.length; i++) {
        buf.append('\n');
        buf.append(copyTags[i] + "=move("+copyTags[i]+","+distStr+");");
      }
    }
    return buf.toString();
  }

  private JGeom[] copyGeomsMoved(String[] origTags, double[] dist) throws FlException {
    JGeom[] res = copyGeoms(origTags);
    // With a null dist the copies are left where they are.
    if (dist != null) {
      for (int i=0; i<res.length; i++)
        res[i] = res[i].move(dist);
    }
    return res;
  }

  private u[] createCopies(u[] prev, String[] names,
                         boolean setHistory, double[] dist)
      throws FlException {
    u[] links = null;
    if (prev != null) {
      links = DrawUtil.createCopies(prev, names, setHistory);
      if (dist != null)
        DrawUtil.paste(null, links, dist);
    }
    return links;
  }

  private boolean sameTags(u[] prev, String[] tags) {
    // Returns false for a null array or a length mismatch. Otherwise tags are compared position by
    // position.
    if (prev != null && prev.length == tags.length) {
      String[] prevTags = DrawUtil.getTags(prev);
      for (int i=0; i<tags.length; i++) 
        if (!prevTags[i].equals(tags[i]))
          return false;
      return true;
    }
    return false;
  }

}
