/*
 * Shows an image, loaded by name, in a label in an equation tab; it is built with no coefficient
 * and gives only its component.
 */
package com.mivalio.api.client;

import com.mivalio.controls.FlImageIcon;

import javax.swing.JComponent;
import javax.swing.JLabel;

/** A picture in an equation tab, by image name. */
public class EquImage extends EquControl {

  private final JLabel label;

  public EquImage(EquFrame dlg, String tag, String image) {
    super(dlg, tag, null, -1, 0);
    label = new JLabel(new FlImageIcon(image));
    label.setName(tag);
  }

  @Override
  public JComponent getComponent() {
    return label;
  }
}
