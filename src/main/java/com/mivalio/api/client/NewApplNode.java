package com.mivalio.api.client;

import com.mivalio.api.server.ApplProp;

/**
 * A navigator entry that creates the application mode whose getModNavNodes gave it, with the
 * entry's application mode properties and GUI defaults. An entry without a label shows the
 * mode's name.
 */
public class NewApplNode extends ModNavNode {

  private final ApplProp[] props;
  private GuiDefaults guiDefaults = new GuiDefaults();

  public NewApplNode(ApplProp[] props, String tag, String parent, String label, String icon,
                     String descr) {
    this(props, tag, parent, label, icon, descr, 0);
  }

  public NewApplNode(ApplProp[] props, String tag, String parent, String label, String icon,
                     String descr, int position) {
    super(tag, parent, label, icon, descr, position);
    this.props = props;
  }

  /** An entry labelled with its mode's name. */
  public NewApplNode(ApplProp[] props, String tag, String parent, String icon, String descr,
                     int position) {
    this(props, tag, parent, null, icon, descr, position);
  }

  /** An entry labelled with its mode's name. */
  public NewApplNode(ApplProp[] props, String tag, String parent, String icon, String descr) {
    this(props, tag, parent, null, icon, descr, 0);
  }

  /** The application mode properties the mode is created with. */
  public ApplProp[] getApplProps() {
    return props;
  }

  public GuiDefaults getGuiDefaults() {
    return guiDefaults;
  }

  public void setGuiDefaults(GuiDefaults guiDefaults) {
    this.guiDefaults = guiDefaults;
  }
}
