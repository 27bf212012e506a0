package com.mivalio.view;

import java.util.ArrayList;
import java.util.List;

/**
 * The geometry editor: a layer holding the primitives ("prim1", "prim2", ...) that an object was
 * split into while it is edited for the layer it came from.
 */
public class GeomEditor extends DrawLayer {

  private final DrawLayer parent;
  private final List<String> started = new ArrayList<String>();

  public GeomEditor(DrawLayer parent) {
    this.parent = parent;
  }

  /**
   * The layer whose object is edited.
   */
  public DrawLayer getParentLayer() {
    return parent;
  }

  /**
   * Starts editing the primitives now in the editor.
   */
  public void startEdit() {
    started.clear();
    for (String tag : x().getChildTags())
      started.add(tag);
  }

  /**
   * The edit lines for the primitives deleted since editing started, as indices into the cell
   * array gg of the edited object's primitives.
   */
  public String[] getDeletionLines() {
    List<String> left = new ArrayList<String>();
    for (String tag : x().getChildTags())
      left.add(tag);
    StringBuffer idx = new StringBuffer();
    for (String tag : started)
      if (!left.contains(tag))
        idx.append(idx.length() > 0 ? " " : "").append(tag.substring("prim".length()));
    if (idx.length() == 0)
      return new String[0];
    return new String[] {"gg([" + idx + "])={[]};"};
  }

  /**
   * Ends editing: the primitives leave the editor.
   */
  public void endEdit() {
    x().remove(x().getChildTags());
    started.clear();
  }
}
