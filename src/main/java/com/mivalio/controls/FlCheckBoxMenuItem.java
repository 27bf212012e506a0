package com.mivalio.controls;

import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;

/** A menu item with a check mark, driven by an action. */
public class FlCheckBoxMenuItem extends JCheckBoxMenuItem {

  public FlCheckBoxMenuItem(Action action) {
    super(action);
  }
}
