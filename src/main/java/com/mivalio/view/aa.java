package com.mivalio.view;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The view set of a draw layer: its draw objects with unique labels. Labels are a prefix and a
 * number ("R1", "CO2"); an object added with a bare prefix or a label in use gets the next free
 * number of its prefix.
 */
public class aa extends DrawModel {

  private final DrawLayer layer;

  aa(DrawLayer layer) {
    this.layer = layer;
  }

  /**
   * The layer that shows this view set.
   */
  public DrawLayer getDrawLayer() {
    return layer;
  }

  /**
   * The objects with the given tags; null where no object has the tag.
   */
  public u[] a(String[] tags) {
    u[] res = new u[tags.length];
    for (int k = 0; k < tags.length; k++)
      res[k] = (u) find(tags[k]);
    return res;
  }

  /**
   * Tags of the objects of object type type.
   */
  public String[] getTagsOfType(int type) {
    List<String> res = new ArrayList<String>();
    for (u o : objects())
      if (o.h() == type)
        res.add(o.g().getTag());
    return res.toArray(new String[res.size()]);
  }

  /**
   * Labels of the objects of object type type.
   */
  public String[] getLabelsOfType(int type) {
    List<String> res = new ArrayList<String>();
    for (u o : objects())
      if (o.h() == type)
        res.add(o.m());
    return res.toArray(new String[res.size()]);
  }

  /**
   * The tag of the object labelled label, or null.
   */
  public String getTag(String label) {
    for (u o : objects())
      if (o.m().equals(label))
        return o.g().getTag();
    return null;
  }

  /**
   * The labels of the objects with the given tags; null where no object has the tag.
   */
  public String[] getLabels(String[] tags) {
    String[] res = new String[tags.length];
    u[] objs = a(tags);
    for (int k = 0; k < tags.length; k++)
      res[k] = objs[k] == null ? null : objs[k].m();
    return res;
  }

  /**
   * A label not in use: prefix and the lowest free number.
   */
  public String getUniqueLabel(String prefix) {
    return next(prefix, labels());
  }

  /**
   * One unused label per prefix, all different.
   */
  public String[] getUniqueLabels(String[] prefixes) {
    Set<String> used = labels();
    String[] res = new String[prefixes.length];
    for (int k = 0; k < res.length; k++) {
      res[k] = next(prefixes[k], used);
      used.add(res[k]);
    }
    return res;
  }

  /**
   * Removes the objects with the given tags.
   */
  public void remove(String[] tags) {
    for (String t : tags) {
      DrawObject o = find(t);
      if (o != null)
        children.remove(o);
    }
    layer.getViewPanel().refresh();
  }

  public void add(u obj) {
    add(new u[] {obj}, null, false, false, true);
  }

  /**
   * Adds the objects, labelled with names (their own labels where names is null).
   */
  public void add(u[] objs, String[] names) {
    add(objs, names, false, false, true);
  }

  public void add(u[] objs, String[] names, boolean select, boolean history) {
    add(objs, names, select, history, true);
  }

  /**
   * Adds the objects; an object with the tag of one in the set replaces it. select makes them
   * the selection; history is whether their creation belongs to the model history, which the
   * commands write themselves; refresh updates the view.
   */
  public void add(u[] objs, String[] names, boolean select, boolean history, boolean refresh) {
    if (select)
      selectAll(false);
    for (int k = 0; k < objs.length; k++) {
      u o = objs[k];
      DrawObject old = find(o.g().getTag());
      if (old != null)
        children.remove(old);
      String name = names != null && names[k] != null ? names[k] : o.m();
      Set<String> used = labels();
      if (name == null || name.length() == 0)
        name = "CO";
      if (used.contains(name) || prefix(name).equals(name))
        name = next(prefix(name), used);
      o.setLabel(name);
      o.setSelected(select);
      children.add(o);
    }
    if (refresh)
      layer.getViewPanel().refresh();
  }

  /**
   * Selects (true) or deselects (false) every object.
   */
  public void selectAll(boolean select) {
    for (u o : objects())
      o.setSelected(select);
  }

  List<u> objects() {
    List<u> res = new ArrayList<u>();
    for (DrawObject o : children)
      res.add((u) o);
    return res;
  }

  private Set<String> labels() {
    Set<String> s = new HashSet<String>();
    for (u o : objects())
      s.add(o.m());
    return s;
  }

  private static String next(String prefix, Set<String> used) {
    int n = 1;
    while (used.contains(prefix + n))
      n++;
    return prefix + n;
  }

  private static String prefix(String label) {
    int end = label.length();
    while (end > 0 && Character.isDigit(label.charAt(end - 1)))
      end--;
    return label.substring(0, end);
  }
}
