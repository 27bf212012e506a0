package com.mivalio.view;

import java.util.ArrayList;
import java.util.List;

/**
 * The objects of a drawing, in the order they were added.
 */
public class DrawModel {

  final List<DrawObject> children = new ArrayList<DrawObject>();

  public String[] getChildTags() {
    String[] tags = new String[children.size()];
    for (int i = 0; i < tags.length; i++)
      tags[i] = children.get(i).info.getTag();
    return tags;
  }

  public int getNChildren() {
    return children.size();
  }

  public DrawObject[] getChildren() {
    return children.toArray(new DrawObject[children.size()]);
  }

  /**
   * The objects with the given tags; null where no object has the tag.
   */
  public DrawObject[] getDrawObjects(String[] tags) {
    DrawObject[] res = new DrawObject[tags.length];
    for (int i = 0; i < tags.length; i++)
      res[i] = find(tags[i]);
    return res;
  }

  DrawObject find(String tag) {
    for (DrawObject o : children)
      if (o.info.getTag().equals(tag))
        return o;
    return null;
  }
}
