package com.mivalio.controls;

import javax.swing.Icon;
import javax.swing.JButton;

/**
 * A push button. A checkable button keeps a selected state that each press toggles, as tool
 * buttons for modes do; a button that is not checkable is a plain push button.
 */
public class FlButton extends JButton {

  private boolean checkable;

  public FlButton(Icon icon) {
    super(icon);
    addActionListener(e -> {
      if (checkable) {
        setSelected(!isSelected());
      }
    });
  }

  /** A button with a tag (its name in the dialog) and the text of a message key. */
  public FlButton(String tag, String key) {
    this(null);
    setName(tag);
    setText(FlLocale.getString(key));
  }

  public void setCheckable(boolean checkable) {
    this.checkable = checkable;
    if (!checkable) {
      setSelected(false);
    }
  }

  /** Shows the text of a message key. */
  public void setLocalizedText(String key) {
    setText(FlLocale.getString(key));
  }
}
