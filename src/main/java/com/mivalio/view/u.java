package com.mivalio.view;

import com.mivalio.geom.GeomInfo;
import com.mivalio.util.FlException;

/**
 * A draw object of a view set: its geometry information (fetched from the server by tag), label
 * and selection.
 */
public class u extends DrawObject {

  private boolean selected;

  /**
   * An object for the view set views of layer; the caller adds it to views.
   */
  public u(aa views, DrawLayer layer, String tag, String label) throws FlException {
    this(views, layer, tag, label, true);
  }

  /**
   * wholeObject false fetches the geometry without its display mesh (a geometry made of a mesh),
   * then the display mesh at the drawing's detail.
   */
  public u(aa views, DrawLayer layer, String tag, String label, boolean wholeObject) throws FlException {
    super(label, new GeomInfo(tag, true, wholeObject));
    if (!wholeObject)
      getMesh();
  }

  private u(u src, String tag, String label) throws FlException {
    super(label == null ? src.label : label, src.info.getCopy(tag));
  }

  /**
   * The object type: 0 point, 1 curve, 2 face (solid in 2D), 3 solid.
   */
  public int h() {
    return info.getObjectType();
  }

  public GeomInfo g() {
    return info;
  }

  public String m() {
    return label;
  }

  /**
   * Gives the object another tag.
   */
  public void setTag(String tag) {
    info.setTag(tag);
  }

  /**
   * Gives the object another label.
   */
  public void setLabel(String label) {
    this.label = label;
  }

  /**
   * A copy under a new tag, with label, or this object's label when null.
   */
  public u getCopy(String tag, String label) throws FlException {
    return new u(this, tag, label);
  }

  /**
   * The display mesh, fetched when the object was made without it.
   */
  public GeomMesh getMesh() throws FlException {
    GeomMesh m = info.getMesh();
    return m != null ? m : info.initMesh(false);
  }

  /**
   * Selects or deselects the object.
   */
  public void setSelected(boolean select) {
    selected = select;
  }

  boolean selected() {
    return selected;
  }

  public String toString() {
    GeomMesh m = info.getMesh();
    return label + " (" + info.getTag() + "): type " + h() + (selected ? ", selected" : "")
        + (m == null ? "" : ", " + m + ", " + extent(m.getBounds()));
  }

  /** "from (x0, y0) to (x1, y1)" for bounds {min per axis, max per axis}. */
  private static String extent(double[][] b) {
    StringBuffer sb = new StringBuffer("from (");
    for (int k = 0; k < 2; k++) {
      for (int i = 0; i < b[k].length; i++)
        sb.append(i > 0 ? ", " : "").append((float) b[k][i]);
      sb.append(k == 0 ? ") to (" : ")");
    }
    return sb.toString();
  }
}
