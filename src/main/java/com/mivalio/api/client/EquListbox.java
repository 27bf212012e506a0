package com.mivalio.api.client;

import com.mivalio.api.server.CoeffValue;
import com.mivalio.controls.FlComboBox;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;

/**
 * A list of values (shown by their labels) for a coefficient or one cell of it. Other controls
 * can be enabled or shown per value (setEnableControls, setShowControls). With an
 * UpdateDomainDiffValues the list offers the values valid for the kind of the selected domains.
 */
public class EquListbox extends EquControl {

  protected FlComboBox popup;
  protected String[] values;
  private String[] labels;
  private final UpdateDomainDiffValues diffValues;
  private boolean programmatic;

  public EquListbox(EquFrame dlg, String tag, String coeff, String[] values, String[] labels) {
    this(dlg, tag, coeff, -1, 0, values, labels, null);
  }

  public EquListbox(EquFrame dlg, String tag, String coeff, int dim, String[] values,
                    String[] labels) {
    this(dlg, tag, coeff, dim, 0, values, labels, null);
  }

  public EquListbox(EquFrame dlg, String tag, String coeff, int dim, int sdim, String[] values,
                    String[] labels, UpdateDomainDiffValues diffValues) {
    super(dlg, tag, coeff, dim, sdim);
    this.values = values == null ? new String[0] : values;
    this.labels = labels;
    this.diffValues = diffValues;
    popup = new FlComboBox(tag, this.values, labels);
    popup.addActionListener(this::selected);
  }

  private void selected(ActionEvent e) {
    if (!programmatic && popup.getSelectedValue() != null) {
      setLocked(false);
      localApply(true);
    }
  }

  @Override
  public JComponent getComponent() {
    return popup;
  }

  /** Replaces the values and their labels. */
  public void setItems(String[] labels, String[] values) {
    this.values = values == null ? new String[0] : values;
    this.labels = labels;
    setItems(popup, this.values, labels);
  }

  @Override
  public void refreshControl() {
    if (diffValues != null && coeff != null) {
      String[][] valid = diffValues.getValidValues(coeff);
      String[] v = valid == null ? values : valid[0];
      String[] l = valid == null ? labels : valid[1];
      if (!java.util.Arrays.equals(v, popup.getValues())) {
        setItems(popup, v, l);
      }
    }
    super.refreshControl();
  }

  @Override
  public void setValue(CoeffValue value) {
    programmatic = true;
    try {
      popup.setSelectedValue(cellText(value));
    } finally {
      programmatic = false;
    }
  }

  private void setItems(FlComboBox box, String[] v, String[] l) {
    programmatic = true;
    try {
      box.setItems(v, l);
    } finally {
      programmatic = false;
    }
  }

  @Override
  public CoeffValue getValue(CoeffValue value) {
    String v = popup.getSelectedValue();
    return v == null ? value : withCell(value, v);
  }

  /** The controls with these tags are enabled only while value is selected. */
  public void setEnableControls(String value, String[] tags) {
    dlg.addEnableRule(this, null, value, tags);
  }

  /** The controls with these tags show only while value is selected. */
  public void setShowControls(String value, String[] tags) {
    dlg.addShowRule(this, value, tags);
  }

  @Override
  protected boolean isOn(String key) {
    if (key == null) {
      return true;
    }
    String t = currentText();
    return key.equals(t == null ? popup.getSelectedValue() : t);
  }
}
