package com.mivalio.api.client;

import com.mivalio.controls.FlScrollPane;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * A table of named entries (one per row, the name in column 0) that edits list-valued
 * coefficients. An edited cell is written into the local equation at once (getValue of the
 * subclass); selecting rows updates the dialog. isBusy is set while the table itself updates the
 * dialog.
 */
public abstract class ExprEquTable extends EquTable
    implements ListSelectionListener, TableModelListener {

  protected FlCoeffTable table;
  protected boolean isBusy;
  protected boolean disableTableChange;
  private boolean listening;

  public ExprEquTable(EquFrame dlg, int ndim) {
    super(dlg, null, ndim);
  }

  @Override
  public FlScrollPane getComponent() {
    FlScrollPane pane = super.getComponent();
    if (!listening) {
      listening = true;
      table.getModel().addTableModelListener(this);
      table.getSelectionModel().addListSelectionListener(this);
    }
    return pane;
  }

  /** The trimmed name in column 0 of a row ("" for none). */
  public String getVarName(int row) {
    Object v = table.getValueAt(row, 0);
    return v == null ? "" : v.toString().trim();
  }

  /** Whether a cell is locked: the selected entries differ there. None is by default. */
  public boolean isLocked(int row, int column) {
    return false;
  }

  /** Blanks a row of column-major data. */
  public void emptyRow(Object[][] data, int row) {
    for (Object[] column : data) {
      column[row] = "";
    }
  }

  /**
   * Moves the rows by dr (-1 up, 1 down) and writes the table; refused (false) when a moved row
   * would leave the table.
   */
  public boolean moveCoeff(int[] rows, int dr) {
    int n = table.getRowCount();
    int cols = table.getColumnCount();
    for (int r : rows) {
      if (r + dr < 0 || r + dr >= n) {
        return false;
      }
    }
    Object[][] data = new Object[cols][n];
    for (int c = 0; c < cols; c++) {
      for (int r = 0; r < n; r++) {
        data[c][r] = table.getValueAt(r, c);
      }
    }
    int[] order = new int[n];
    for (int r = 0; r < n; r++) {
      order[r] = r;
    }
    int start = dr < 0 ? 0 : rows.length - 1;
    for (int k = start; k >= 0 && k < rows.length; k -= dr) {
      int r = rows[k];
      int t = order[r];
      order[r] = order[r + dr];
      order[r + dr] = t;
    }
    Object[][] moved = new Object[cols][n];
    for (int c = 0; c < cols; c++) {
      for (int r = 0; r < n; r++) {
        moved[c][r] = data[c][order[r]];
      }
    }
    table.setData(moved);
    localApply(true);
    return true;
  }

  /** Selecting rows updates the dialog. */
  @Override
  public void valueChanged(ListSelectionEvent e) {
    if (e.getValueIsAdjusting() || isBusy) {
      return;
    }
    isBusy = true;
    try {
      dlg.update();
    } finally {
      isBusy = false;
    }
  }

  /** An edited cell is written into the local equation; replaced data is not. */
  @Override
  public void tableChanged(TableModelEvent e) {
    if (isBusy || dlg.isUpdating() || e.getType() != TableModelEvent.UPDATE
        || e.getFirstRow() == TableModelEvent.HEADER_ROW || e.getLastRow() == Integer.MAX_VALUE) {
      return;
    }
    localApply(true);
  }
}
