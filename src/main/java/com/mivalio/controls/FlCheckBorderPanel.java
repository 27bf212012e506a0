/*
 * Heads the panel with a check box in row 0 and puts the framed content below it, stretched to
 * fill; each change of the box enables or disables the content and every nested child to match.
 */
package com.mivalio.controls;

import java.awt.Component;
import java.awt.Container;

import javax.swing.BorderFactory;

/**
 * A framed panel headed by a check box: the content is enabled while the box is checked.
 */
public class FlCheckBorderPanel extends FlGridBagPanel {

  private final FlCheckBox checkBox;

  public FlCheckBorderPanel(String key, FlGridBagPanel content) {
    this.checkBox = new FlCheckBox(key);
    content.setBorder(BorderFactory.createEtchedBorder());
    add(checkBox, 0, 0);
    setFill(java.awt.GridBagConstraints.BOTH);
    add(content, 1, 0, 1, 1, 1);
    checkBox.addItemListener(e -> setContentEnabled(content, checkBox.isSelected()));
    // Applies the state at once, so the content starts disabled, since a new check box is
    // unchecked.
    setContentEnabled(content, checkBox.isSelected());
  }

  public FlCheckBox getCheckBox() {
    return checkBox;
  }

  /**
   * Recurses because enabling a container does not enable its children.
   */
  private static void setContentEnabled(Component c, boolean enabled) {
    c.setEnabled(enabled);
    if (c instanceof Container) {
      for (Component child : ((Container) c).getComponents()) {
        setContentEnabled(child, enabled);
      }
    }
  }
}
