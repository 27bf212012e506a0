package com.mivalio.controls;

import javax.swing.JComboBox;

/**
 * A combo box of values shown by their labels (message keys). Selection is read and written as
 * values.
 */
public class FlComboBox extends JComboBox<String> {

  private String[] values;

  public FlComboBox(String tag, String[] values, String[] labels) {
    setName(tag);
    setItems(values, labels);
  }

  /** Replaces the entries; labels may be null, and then the values are shown. */
  public void setItems(String[] values, String[] labels) {
    this.values = values == null ? new String[0] : values.clone();
    removeAllItems();
    for (int i = 0; i < this.values.length; i++) {
      String label = labels != null && i < labels.length && labels[i] != null ? labels[i]
          : "#" + this.values[i];
      addItem(FlLocale.getString(label));
    }
  }

  public String[] getValues() {
    return values.clone();
  }

  /** The value of the selected entry, or null when nothing is selected. */
  public String getSelectedValue() {
    int i = getSelectedIndex();
    return i < 0 || i >= values.length ? null : values[i];
  }

  /** Selects the entry of a value; a value that is not listed clears the selection. */
  public void setSelectedValue(String value) {
    int index = -1;
    for (int i = 0; i < values.length; i++) {
      if (values[i].equals(value)) {
        index = i;
        break;
      }
    }
    setSelectedIndex(index);
  }
}
