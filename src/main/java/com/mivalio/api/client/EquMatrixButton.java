package com.mivalio.api.client;

import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.controls.FlLocale;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * A button that edits a square matrix coefficient in a table. The value holds the n by n
 * entries row by row (entry i*n+j is row i, column j), each in column sdim of its row; only the
 * listed cells can be edited. A symmetric matrix (symmetry 2) sets entry (j, i) with (i, j).
 */
public class EquMatrixButton extends EquControl {

  /** Symmetry code of a symmetric matrix. */
  public static final int SYMMETRIC = 2;

  private final JButton button;
  private final String title;
  private final int symmetry;
  private final int[] cells;

  public EquMatrixButton(EquFrame dlg, String tag, String coeff, String title, int symmetry,
                         int sdim, int[] cells) {
    super(dlg, tag, coeff, -1, sdim);
    this.title = title;
    this.symmetry = symmetry;
    this.cells = cells.clone();
    button = new JButton(FlLocale.getString("Edit..."));
    button.setName(tag);
    button.addActionListener(e -> edit());
  }

  @Override
  public JComponent getComponent() {
    return button;
  }

  private void edit() {
    Coeff c = getCoeff();
    int[] sel = getSelInd();
    if (c == null || sel.length == 0) {
      return;
    }
    CoeffValue v = c.get(sel[0]);
    int n = (int) Math.round(Math.sqrt(v.length()));
    DefaultTableModel model = new DefaultTableModel(n, n) {
      @Override
      public boolean isCellEditable(int row, int col) {
        return isEditable(row * n + col);
      }
    };
    for (int i = 0; i < n; i++) {
      for (int j = 0; j < n; j++) {
        model.setValueAt(v.getPlain(i * n + j, sdim), i, j);
      }
    }
    JTable table = new JTable(model);
    table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
    int answer = JOptionPane.showConfirmDialog(dlg, new JScrollPane(table),
        FlLocale.getString(title), JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
    if (table.isEditing()) {
      table.getCellEditor().stopCellEditing();
    }
    if (answer != JOptionPane.OK_OPTION) {
      return;
    }
    for (int s : sel) {
      CoeffValue nv = (CoeffValue) c.get(s).clone();
      for (int k : cells) {
        int i = k / n;
        int j = k % n;
        String text = String.valueOf(model.getValueAt(i, j)).trim();
        nv.set(k, sdim, text);
        if (symmetry == SYMMETRIC) {
          nv.set(j * n + i, sdim, text);
        }
      }
      c.set(s, nv);
    }
    dlg.update();
  }

  private boolean isEditable(int k) {
    for (int c : cells) {
      if (c == k) {
        return true;
      }
    }
    return false;
  }
}
