package com.mivalio.api.client;

import com.mivalio.api.server.CoeffValue;
import com.mivalio.controls.FlLocale;

import javax.swing.JComponent;
import javax.swing.JRadioButton;

/**
 * A radio button that sets a coefficient (or one row of it) to its value. The radio buttons of
 * one coefficient row in a dialog form a group.
 */
public class EquRadio extends EquControl {

  protected JRadioButton button;
  protected String value;

  public EquRadio(EquFrame dlg, String tag, String coeff, String value, String label) {
    this(dlg, tag, coeff, -1, value, label);
  }

  public EquRadio(EquFrame dlg, String tag, String coeff, int dim, String value, String label) {
    super(dlg, tag, coeff, dim, 0);
    this.value = value;
    button = new JRadioButton(FlLocale.getString(label));
    button.setName(tag);
    dlg.buttonGroup(coeff + "/" + dim).add(button);
    button.addActionListener(e -> {
      if (button.isSelected()) {
        setLocked(false);
        localApply(true);
      }
    });
  }

  @Override
  public JComponent getComponent() {
    return button;
  }

  @Override
  public void setValue(CoeffValue v) {
    button.setSelected(value.equals(cellText(v)));
  }

  @Override
  public CoeffValue getValue(CoeffValue v) {
    return button.isSelected() ? withCell(v, value) : v;
  }

  @Override
  protected boolean isOn(String key) {
    String t = currentText();
    return t == null ? button.isSelected() : value.equals(t);
  }
}
