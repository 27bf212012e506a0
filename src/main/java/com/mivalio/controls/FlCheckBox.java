package com.mivalio.controls;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;

/**
 * A check box named by its tag, with the text of a message key. Dependent components follow its
 * state: each is enabled while the box is checked (or while it is not, as given).
 */
public class FlCheckBox extends JCheckBox {

  private final List<Component> dependents = new ArrayList<>();
  private final List<Boolean> enableWhenChecked = new ArrayList<>();

  /** The tag is also the message key of the text. */
  public FlCheckBox(String tag) {
    this(tag, tag);
  }

  public FlCheckBox(String tag, String key) {
    super(FlLocale.getString(key));
    setName(tag);
    addItemListener(e -> applyDependents());
  }

  /** Makes c enabled while this box is checked (enableWhenChecked) or while it is unchecked. */
  public void addDependent(Component c, boolean enableWhenChecked) {
    dependents.add(c);
    this.enableWhenChecked.add(enableWhenChecked);
    applyDependents();
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    applyDependents();
  }

  private void applyDependents() {
    if (dependents == null) {
      return; // called by the JCheckBox constructor, before the lists exist
    }
    for (int i = 0; i < dependents.size(); i++) {
      dependents.get(i).setEnabled(isEnabled() && isSelected() == enableWhenChecked.get(i));
    }
  }
}
