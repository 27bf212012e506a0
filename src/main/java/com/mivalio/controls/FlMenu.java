package com.mivalio.controls;

import javax.swing.JMenu;

/** A menu whose text comes from a message key; the key is also its name. */
public class FlMenu extends JMenu {

  public FlMenu(String key) {
    super(FlLocale.getString(key));
    setName(key);
  }
}
