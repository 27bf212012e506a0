package com.mivalio.controls;

import javax.swing.JTextField;

/** A text field named by its tag. */
public class FlTextField extends JTextField {

  public FlTextField(String tag, int columns) {
    super(columns);
    setName(tag);
  }

  /** The text without leading and trailing blanks. */
  public String getTextValue() {
    return getText().trim();
  }
}
