package com.mivalio.api.client;

import com.mivalio.api.server.CoeffValue;
import com.mivalio.controls.FlLocale;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * A text in an equation tab (a message key; '#' marks literal text, e.g. "#&lt;html&gt;p"). An
 * UpdateEquControl may change the text as the selection changes.
 */
public class EquString extends EquControl {

  private final JLabel label;
  private final UpdateEquControl updater;

  public EquString(EquFrame dlg, String text) {
    this(dlg, null, text);
  }

  public EquString(EquFrame dlg, String tag, String text) {
    this(dlg, tag, text, null);
  }

  public EquString(EquFrame dlg, String tag, String text, UpdateEquControl updater) {
    super(dlg, tag, null, -1, 0);
    this.updater = updater;
    label = new JLabel(FlLocale.getString(text));
    label.setName(tag);
  }

  @Override
  public JComponent getComponent() {
    return label;
  }

  /** Shows the text of a message key. */
  public void setText(String text) {
    label.setText(FlLocale.getString(text));
  }

  @Override
  public void setValue(CoeffValue value) {
    label.setText(cellText(value));
  }

  @Override
  public void update() {
    super.update();
    if (updater != null) {
      int[] sel = getSelInd();
      updater.update(this, sel.length > 0 ? sel[0] : -1);
    }
  }
}
