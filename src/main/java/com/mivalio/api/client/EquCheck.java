/*
 * Binds a Swing check box to one cell of a coefficient. A cell reads as checked unless it is
 * blank, "0" or "off", and each click writes "1" or "0" into every selected entry.
 */
package com.mivalio.api.client;

import com.mivalio.api.server.CoeffValue;
import com.mivalio.controls.FlLocale;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

/** A check box for a 0/1 coefficient (or one row of it). */
public class EquCheck extends EquControl {

  protected JCheckBox button;

  public EquCheck(EquFrame dlg, String tag, String coeff, String label) {
    // A dim of -1 binds the box to the whole value rather than one row.
    this(dlg, tag, coeff, -1, label);
  }

  public EquCheck(EquFrame dlg, String tag, String coeff, int dim, String label) {
    super(dlg, tag, coeff, dim, 0);
    button = new JCheckBox(FlLocale.getString(label));
    button.setName(tag);
    // A click clears the different-values mark, then applies the box's state to all selected
    // entries and refreshes the dialog.
    button.addActionListener(e -> {
      setLocked(false);
      localApply(true);
    });
  }

  @Override
  public JComponent getComponent() {
    return button;
  }

  @Override
  public void setValue(CoeffValue value) {
    button.setSelected(isChecked(cellText(value)));
  }

  @Override
  public CoeffValue getValue(CoeffValue value) {
    return withCell(value, button.isSelected() ? "1" : "0");
  }

  @Override
  protected boolean isOn(String key) {
    // Enable rules read the first selected entry's text; the box's own state is used only when no
    // coefficient is bound.
    String t = currentText();
    return t == null ? button.isSelected() : isChecked(t);
  }

  private static boolean isChecked(String text) {
    String t = text.trim();
    // For example, " off " is trimmed and reads as unchecked, while "2" reads as checked.
    return !t.isEmpty() && !t.equals("0") && !t.equals("off");
  }
}
