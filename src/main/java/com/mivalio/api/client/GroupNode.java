/*
 * Adds no state or behaviour to ModNavNode: both constructors hand their arguments straight to it,
 * and the shorter one passes position 0.
 */
package com.mivalio.api.client;

/** A navigator entry that only groups other entries. */
public class GroupNode extends ModNavNode {

  public GroupNode(String tag, String parent, String label, String icon, String descr) {
    this(tag, parent, label, icon, descr, 0);
  }

  public GroupNode(String tag, String parent, String label, String icon, String descr,
                   int position) {
    super(tag, parent, label, icon, descr, position);
  }
}
