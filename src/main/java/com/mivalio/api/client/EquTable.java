package com.mivalio.api.client;

import com.mivalio.controls.FlScrollPane;
import com.mivalio.controls.FlTable;

/** A control that edits coefficients in a table; its component is the table's scroll pane. */
public abstract class EquTable extends EquControl {

  protected final int ndim;
  private FlScrollPane pane;

  protected EquTable(EquFrame dlg, String tag, int ndim) {
    super(dlg, tag, null, -1, 0);
    this.ndim = ndim;
  }

  /** The table, made on the first call. */
  public abstract FlTable getTable(int ndim);

  @Override
  public FlScrollPane getComponent() {
    if (pane == null) {
      pane = new FlScrollPane(getTable(ndim));
    }
    return pane;
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    getTable(ndim).setEnabled(enabled);
  }
}
