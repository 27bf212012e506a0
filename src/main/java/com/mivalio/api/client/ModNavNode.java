package com.mivalio.api.client;

import com.mivalio.controls.FlLocale;

/**
 * An entry of the model navigator, as an application mode's getModNavNodes gives it: its tag,
 * the tag of its parent entry, its label and description (message keys; a '#' marks literal
 * text), an icon name and its position among its siblings. A module names the licence the entry
 * needs.
 */
public abstract class ModNavNode {

  private final String tag;
  private final String parent;
  private final String label;
  private final String icon;
  private final String descr;
  private final int position;
  private String module;

  protected ModNavNode(String tag, String parent, String label, String icon, String descr,
                       int position) {
    this.tag = tag;
    this.parent = parent;
    this.label = label;
    this.icon = icon;
    this.descr = descr;
    this.position = position;
  }

  public String getTag() {
    return tag;
  }

  /** The tag of the parent entry. */
  public String getParent() {
    return parent;
  }

  /** The label text, or null when the entry takes the name of its application mode. */
  public String getLabel() {
    return label == null ? null : FlLocale.getString(label);
  }

  public String getIcon() {
    return icon;
  }

  /** The description text. */
  public String getDescription() {
    return descr == null ? "" : FlLocale.getString(descr);
  }

  /** The position among siblings; entries with equal positions keep the order they came in. */
  public int getPosition() {
    return position;
  }

  public void setModule(String module) {
    this.module = module;
  }

}
