package com.mivalio.controls;

import javax.swing.JLabel;

/**
 * A label whose text comes from a message key (see FlLocale). The tag names the label in its
 * dialog.
 */
public class FlLabel extends JLabel {

  public FlLabel(String key) {
    this(null, key);
  }

  public FlLabel(String tag, String key) {
    super(FlLocale.getString(key));
    setName(tag);
  }

  /** Shows the text of a message key. */
  public void setLocalizedText(String key) {
    setText(FlLocale.getString(key));
  }
}
