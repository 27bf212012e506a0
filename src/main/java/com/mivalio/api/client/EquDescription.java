package com.mivalio.api.client;

import java.awt.GridLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * The equation text at the top of an equation dialog: a fixed number of lines (HTML). update
 * computes the lines for the current selection and hands them to setEqu.
 */
public abstract class EquDescription {

  private final JLabel[] lines;
  private final JPanel panel;

  public EquDescription(int nLines) {
    lines = new JLabel[nLines];
    panel = new JPanel(new GridLayout(Math.max(nLines, 1), 1));
    panel.setBorder(BorderFactory.createEmptyBorder(4, 8, 4, 8));
    for (int i = 0; i < nLines; i++) {
      lines[i] = new JLabel(" ");
      lines[i].setName("equ_line" + (i + 1));
      panel.add(lines[i]);
    }
  }

  /** Shows the lines; missing ones are left blank. */
  public void setEqu(String[] equ) {
    for (int i = 0; i < lines.length; i++) {
      String s = equ != null && i < equ.length && equ[i] != null ? equ[i] : "";
      lines[i].setText(s.isEmpty() ? " " : s.startsWith("<html>") ? s : "<html>" + s);
    }
  }

  /** Computes the lines for the dialog's selection. */
  public abstract void update();

  public JComponent getComponent() {
    return panel;
  }
}
