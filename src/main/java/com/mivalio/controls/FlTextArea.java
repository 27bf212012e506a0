package com.mivalio.controls;

import javax.swing.JTextArea;

/** A text area named by its tag. */
public class FlTextArea extends JTextArea {

  public FlTextArea(String tag, int rows, int columns) {
    super(rows, columns);
    setName(tag);
  }
}
