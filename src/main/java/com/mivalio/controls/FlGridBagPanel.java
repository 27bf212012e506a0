package com.mivalio.controls;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JPanel;

/**
 * A panel laid out in rows and columns. Components are added at (row, column), optionally
 * spanning rows and columns; the alignment (anchor), fill and insets set before an add apply to
 * the components added after it.
 */
public class FlGridBagPanel extends JPanel {

  private static final Insets NORMAL = new Insets(2, 4, 2, 4);
  /** Right inset that lines a component up with the inner edge of a titled frame. */
  private static final Insets FRAME_RIGHT = new Insets(2, 4, 2, 8);

  private int anchor = GridBagConstraints.WEST;
  private int fill = GridBagConstraints.NONE;
  private Insets insets = NORMAL;

  public FlGridBagPanel() {
    super(new GridBagLayout());
  }

  public void add(Component c, int row, int col) {
    add(c, row, col, 1, 1, 0);
  }

  public void add(Component c, int row, int col, int width) {
    add(c, row, col, 1, width, 0);
  }

  public void add(Component c, int row, int col, int height, int width) {
    add(c, row, col, height, width, 0);
  }

  /** Adds c at (row, col) spanning height rows and width columns, with the given weight. */
  public void add(Component c, int row, int col, int height, int width, int weight) {
    GridBagConstraints gc = new GridBagConstraints();
    gc.gridy = row;
    gc.gridx = col;
    gc.gridheight = height;
    gc.gridwidth = width;
    gc.weightx = weight;
    gc.weighty = weight;
    gc.anchor = anchor;
    gc.fill = weight > 0 ? GridBagConstraints.BOTH : fill;
    gc.insets = insets;
    add(c, gc);
  }

  /** A GridBagConstraints anchor, e.g. GridBagConstraints.EAST. */
  public void setAlignment(int anchor) {
    this.anchor = anchor;
  }

  /** A GridBagConstraints fill, e.g. GridBagConstraints.HORIZONTAL. */
  public void setFill(int fill) {
    this.fill = fill;
  }

  public void setNoInsets() {
    insets = new Insets(0, 0, 0, 0);
  }

  public void setNormalInsets() {
    insets = NORMAL;
  }

  public void setAlignToFrameInsetsRight() {
    insets = FRAME_RIGHT;
  }

  /** Frames the panel with a titled border whose title is the text of a message key. */
  public void addBorder(String key) {
    setBorder(BorderFactory.createTitledBorder(FlLocale.getString(key)));
  }
}
