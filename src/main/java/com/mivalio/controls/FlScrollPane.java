package com.mivalio.controls;

import java.awt.Component;

import javax.swing.JScrollPane;

/** A scroll pane; the policies are those of JScrollPane. */
public class FlScrollPane extends JScrollPane {

  public FlScrollPane(Component view) {
    super(view);
  }

  public FlScrollPane(Component view, int vsbPolicy, int hsbPolicy) {
    super(view, vsbPolicy, hsbPolicy);
  }
}
