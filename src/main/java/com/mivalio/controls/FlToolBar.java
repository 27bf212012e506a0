package com.mivalio.controls;

import javax.swing.JToolBar;

/** A tool bar; orientation 0 is horizontal and 1 vertical. */
public class FlToolBar extends JToolBar {

  public FlToolBar(int orientation) {
    super(orientation);
    setFloatable(false);
  }

  public void addButtons(FlButton[] buttons) {
    for (FlButton b : buttons) {
      add(b);
    }
  }
}
