package com.mivalio.api.client;

import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffSpec;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Fem;
import com.mivalio.controls.FlTextField;
import com.mivalio.util.CoreUtil;

import java.awt.Color;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JComponent;

/**
 * An edit field for a coefficient: the whole value, or one entry of it ({dim} for the first
 * entry of row dim, {dim, sdim}, or {dim} and {sdim}). The text is written when the user presses
 * Enter or leaves the field.
 */
public class EquEdit extends EquControl {

  private final FlTextField field;
  private String shown = "";

  public EquEdit(EquFrame dlg, String tag, String coeff) {
    this(dlg, tag, coeff, new int[0]);
  }

  public EquEdit(EquFrame dlg, String tag, String coeff, int[] ind) {
    this(dlg, tag, coeff, indexAt(ind, 0, -1), indexAt(ind, 1, 0));
  }

  public EquEdit(EquFrame dlg, String tag, String coeff, int[] rows, int[] cols) {
    this(dlg, tag, coeff, indexAt(rows, 0, -1), indexAt(cols, 0, 0));
  }

  private EquEdit(EquFrame dlg, String tag, String coeff, int dim, int sdim) {
    super(dlg, tag, coeff, dim, sdim);
    field = new FlTextField(tag, 12);
    field.addActionListener(e -> commit());
    field.addFocusListener(new FocusAdapter() {
      @Override
      public void focusLost(FocusEvent e) {
        commit();
      }
    });
  }

  private void commit() {
    if (!field.getText().equals(shown)) {
      shown = field.getText();
      setLocked(false);
      localApply(true);
    }
  }

  @Override
  public JComponent getComponent() {
    return field;
  }

  @Override
  public void setValue(CoeffValue value) {
    shown = cellText(value);
    field.setText(shown);
  }

  @Override
  public CoeffValue getValue(CoeffValue value) {
    return withCell(value, field.getText().trim());
  }

  @Override
  public void setLocked(boolean locked) {
    super.setLocked(locked);
    field.setForeground(locked ? Color.GRAY : null);
  }

  /** The unit of the coefficient in the model's unit system. */
  public String getUnit() {
    Fem fem = CoreUtil.getCurrFem();
    Coeff c = dlg.getLocalEqu() == null || coeff == null ? null : dlg.getLocalEqu().get(coeff);
    if (fem == null || c == null) {
      return "";
    }
    CoeffSpec spec = c.getSpec();
    String unit = spec.getUnit() != null ? fem.getUnit(spec.getUnit()) : fem.getUnit(spec.getBasePowers(), coeff);
    return unit == null ? "" : unit;
  }
}
