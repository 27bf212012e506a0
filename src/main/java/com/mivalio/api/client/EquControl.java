package com.mivalio.api.client;

import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Equ;
import com.mivalio.controls.FlLocale;
import com.mivalio.util.FlException;

import javax.swing.JComponent;
import javax.swing.JOptionPane;

/**
 * A control of an equation dialog, bound by name to a coefficient of the dialog's local
 * equation. It shows the coefficient's value of the first selected entry and, when the user
 * changes it, writes the value into every selected entry ("local apply"). dim picks the row of
 * the value (-1 for the whole value) and sdim the column of that row.
 * Controls are found by their tags: other controls enable or show them by tag (see
 * setEnableControls, setShowControls). When the selected entries differ in the shown part the
 * control is marked as locked.
 */
public abstract class EquControl {

  protected EquFrame dlg;
  protected String tag;
  protected String coeff;
  protected int dim;
  protected int sdim;
  private EquControl follows;

  protected EquControl(EquFrame dlg, String tag, String coeff, int dim, int sdim) {
    this.dlg = dlg;
    this.tag = tag;
    this.coeff = coeff;
    this.dim = dim;
    this.sdim = sdim;
    dlg.addControl(this);
  }

  public String getTag() {
    return tag;
  }

  /** The component that shows the control. */
  public abstract JComponent getComponent();

  /** The bound coefficient of the local equation, or null. */
  public Coeff getCoeff() {
    Equ equ = dlg.getLocalEqu();
    return coeff == null || equ == null ? null : equ.get(coeff);
  }

  /** The coefficient whose value decides what this control enables and shows. */
  protected Coeff getEnableShowCoeff() {
    return getCoeff();
  }

  public int[] getSelInd() {
    return dlg.getSelInd();
  }

  /** Binds the control to another row of the value. */
  public void setDim(int dim) {
    this.dim = dim;
  }

  public void refresh() {
    refreshControl();
  }

  /** Called by the dialog after every change of selection or value. */
  public void update() {
    refreshControl();
  }

  /** Sets visibility and enabled state and shows the value of the first selected entry. */
  public void refreshControl() {
    boolean visible = isVisible();
    setVisible(visible);
    if (!visible) {
      return;
    }
    boolean enable = isEnabled();
    setEnabled(enable);
    int[] ind = getSelInd();
    if (ind.length > 0) {
      Coeff c = getCoeff();
      if (c != null) {
        setValue(c.get(ind[0]));
      } else {
        setValue(dlg.getLocalEqu(), ind[0]);
      }
    }
    setLocked(enable && selectionDiffers());
  }

  /** Whether the control should show: as the show rules say (and as the control it follows). */
  public boolean isVisible() {
    if (follows != null && !follows.isVisible()) {
      return false;
    }
    return dlg.isShownByRules(tag);
  }

  public void setVisible(boolean visible) {
    getComponent().setVisible(visible);
  }

  /** Whether the control should be enabled; see isEnabled(boolean). */
  public boolean isEnabled() {
    if (follows != null) {
      return isEnabled(follows.isEnabled());
    }
    return isEnabled(dlg.isEnabledByRules(tag));
  }

  /** Adjusts the enabled state that the enable rules give; the default keeps it. */
  protected boolean isEnabled(boolean enable) {
    return enable;
  }

  public void setEnabled(boolean enabled) {
    getComponent().setEnabled(enabled);
  }

  /** Marks the control when the selected entries hold different values. */
  public void setLocked(boolean locked) {
    getComponent().setToolTipText(locked ? FlLocale.getString("Different_values_in_selection")
                                         : null);
  }

  /** Shows a value. Controls that show no value (labels, buttons) ignore it. */
  public void setValue(CoeffValue value) {
  }

  /** Shows the value of entry index of equ's coefficient. */
  public void setValue(Equ equ, int index) {
    Coeff c = coeff == null ? null : equ.get(coeff);
    if (c != null) {
      setValue(c.get(index));
    }
  }

  /** The value with the control's input written into it; unchanged for controls without input. */
  public CoeffValue getValue(CoeffValue value) {
    return value;
  }

  /** Writes the control's input into the selected entries of equ's coefficient. */
  public Equ getValue(Equ equ, int[] selInd) throws FlException {
    Coeff c = coeff == null ? null : equ.get(coeff);
    if (c != null) {
      for (int i : selInd) {
        c.set(i, getValue(c.get(i)));
      }
    }
    return equ;
  }

  /** Whether two values agree in the part this control shows. */
  public boolean equals(CoeffValue c1, CoeffValue c2) {
    return cellText(c1).equals(cellText(c2));
  }

  /** Whether the selected entries hold different values in the part this control shows. */
  private boolean selectionDiffers() {
    Coeff c = getCoeff();
    int[] ind = getSelInd();
    if (c == null) {
      return false;
    }
    for (int i = 1; i < ind.length; i++) {
      if (!equals(c.get(ind[0]), c.get(ind[i]))) {
        return true;
      }
    }
    return false;
  }

  /**
   * Rebuilds the value of the entries ind after rows of the coefficient moved: row j of the new
   * value is row cols[j] of the first entry when cols[j] is not negative, else row rows[j] of
   * entry sources[j] when both are valid, else the default's first row.
   */
  public void remapCoeff(int[] ind, int[] sources, int[] rows, int[] cols) {
    Coeff c = getCoeff();
    if (c == null || ind.length == 0) {
      return;
    }
    CoeffValue old = c.get(ind[0]);
    CoeffValue nv = (CoeffValue) c.getDefault().clone();
    for (int j = 0; j < cols.length; j++) {
      if (cols[j] >= 0) {
        nv.set(j, old.getPlain(cols[j], 0));
      } else if (sources[j] > -1 && rows[j] > -1) {
        nv.set(j, c.get(sources[j]).getPlain(rows[j], 0));
      } else {
        nv.set(j, c.getDefault().getPlain(0, 0));
      }
    }
    for (int k = 0; k < ind.length; k++) {
      c.set(ind[k], (CoeffValue) nv.clone());
    }
  }

  /** See remapCoeff: rows are the entries, iOld/jOld the source entries and rows, slots the old positions. */
  public void remapCoeffs(int[] rows, int[] iOld, int[] jOld, int[] slots) {
    remapCoeff(rows, iOld, jOld, slots);
  }

  /** The controls with these tags are enabled only while this control is on. */
  public void setEnableControls(String[] tags) {
    dlg.addEnableRule(this, null, null, tags);
  }

  /** The controls with these tags show only while this control is on. */
  public void setShowControls(String[] tags) {
    dlg.addShowRule(this, null, tags);
  }

  /** This control is enabled only while the control with the given tag is on. */
  public void addEnabledByControl(String controllerTag) {
    dlg.addEnableRule(null, controllerTag, null, new String[] {tag});
  }

  /**
   * Whether the control is on for a rule key: check boxes and radio buttons when selected, list
   * boxes when the key is their value. Other controls are always on.
   */
  protected boolean isOn(String key) {
    return true;
  }

  /** The shown part of the value of the first selected entry (the default without selection). */
  protected String currentText() {
    Coeff c = getEnableShowCoeff();
    if (c == null) {
      return null;
    }
    int[] ind = getSelInd();
    return cellText(ind.length > 0 ? c.get(ind[0]) : c.getDefault());
  }

  /** The part of a value that this control shows, as raw text. */
  protected String cellText(CoeffValue v) {
    if (v == null) {
      return "";
    }
    if (dim < 0) {
      return v.getPlain();
    }
    if (dim >= v.length()) {
      return "";
    }
    return sdim < v.length(dim) ? v.getPlain(dim, sdim) : "";
  }

  /** A copy of v with the part this control shows set to text. */
  protected CoeffValue withCell(CoeffValue v, String text) {
    CoeffValue nv = (CoeffValue) v.clone();
    if (dim < 0) {
      nv.set(text);
    } else {
      nv.set(dim, sdim, text);
    }
    return nv;
  }

  /** Writes the control's input into the selected entries of the local equation, then updates. */
  protected void localApply(boolean update) {
    int[] sel = getSelInd();
    if (dlg.isUpdating() || sel.length == 0) {
      return;
    }
    try {
      getValue(dlg.getLocalEqu(), sel);
    } catch (FlException e) {
      JOptionPane.showMessageDialog(dlg, FlLocale.getErrorString(e.getMessage()),
          dlg.getTitle(), JOptionPane.ERROR_MESSAGE);
    }
    if (update) {
      dlg.update();
    }
  }

  /** Makes this control (a row label) show and enable with another one. */
  void follow(EquControl c) {
    this.follows = c;
  }

  /** Entry i of an index array, or dflt when it has none. */
  static int indexAt(int[] ind, int i, int dflt) {
    return ind != null && ind.length > i ? ind[i] : dflt;
  }
}
