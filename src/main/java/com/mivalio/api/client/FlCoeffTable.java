/*
 * Adds cell locking, key bindings and label-showing combo columns to the table of an ExprEquTable.
 * Editing and grey shading both rely on isLockedCell, which asks the owner only about columns
 * listed in lockCheck. Ctrl+Up and Ctrl+Down hand the reordering to owner.moveCoeff and then shift
 * the selection, while Delete blanks cells in place. The bindings are put in the
 * WHEN_ANCESTOR_OF_FOCUSED_COMPONENT map, so they also fire while a component inside the table has
 * focus.
 */
package com.mivalio.api.client;

import com.mivalio.controls.FlTable;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.KeyStroke;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * The table of an ExprEquTable. Cells of the lock-checked columns that the owner reports locked
 * cannot be edited and show grey. With deletion allowed, Delete blanks the selected rows; with
 * moving allowed, Ctrl+Up and Ctrl+Down move them (through the owner). A combo column offers
 * values by their labels.
 */
public class FlCoeffTable extends FlTable {

  private final ExprEquTable owner;
  /**
   * Empty by default, so no cell counts as locked until setLockCheck names the columns to check.
   */
  private int[] lockCheck = new int[0];

  public FlCoeffTable(String tag, ExprEquTable owner, String[] headers, int[] columnIds,
                      int[] readOnlyColumns, int[] trimColumns, int[] keyColumns,
                      boolean readOnly) {
    super(tag, headers, columnIds, readOnlyColumns, trimColumns, keyColumns, new int[0], readOnly);
    this.owner = owner;
  }

  public void setLockCheck(int[] columns) {
    lockCheck = columns.clone();
  }

  public void setAllowDelete(boolean allow) {
    KeyStroke del = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0);
    if (!allow) {
      getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).remove(del);
      return;
    }
    getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(del, "deleteRows");
    getActionMap().put("deleteRows", new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        for (int row : getSelectedRows()) {
          for (int col = 0; col < getColumnCount(); col++) {
            // Only cells that isCellEditable allows are blanked, so read-only columns keep their
            // values.
            if (isCellEditable(row, col)) {
              setValueAt("", row, col);
            }
          }
        }
      }
    });
  }

  public void setAllowMove(boolean allow) {
    bindMove(KeyEvent.VK_UP, -1, allow);
    bindMove(KeyEvent.VK_DOWN, 1, allow);
  }

  private void bindMove(int key, int dr, boolean allow) {
    KeyStroke ks = KeyStroke.getKeyStroke(key, InputEvent.CTRL_DOWN_MASK);
    // The names moveRows-1 and moveRows1 keep the up and down actions apart in the action map.
    String name = "moveRows" + dr;
    if (!allow) {
      getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).remove(ks);
      return;
    }
    getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(ks, name);
    getActionMap().put(name, new AbstractAction() {
      @Override
      public void actionPerformed(ActionEvent e) {
        int[] rows = getSelectedRows();
        if (rows.length > 0 && owner.moveCoeff(rows, dr)) {
          // Runs only when moveCoeff accepted the move; the selection shifts by dr as one block,
          // e.g. rows 2 to 4 moved up select rows 1 to 3.
          getSelectionModel().setSelectionInterval(rows[0] + dr, rows[rows.length - 1] + dr);
        }
      }
    });
  }

  /** Column col offers the given values, shown by their labels (message keys). */
  public void setComboColumn(int col, String[] values, String[] labels) {
    JComboBox<String> box = new JComboBox<>(values);
    box.setRenderer(new javax.swing.DefaultListCellRenderer() {
      @Override
      public Component getListCellRendererComponent(javax.swing.JList<?> list, Object value,
          int index, boolean selected, boolean focus) {
        // The drop-down list and the cell renderer both show the label, while the cell itself
        // holds the value.
        return super.getListCellRendererComponent(list, label(value, values, labels), index,
            selected, focus);
      }
    });
    getColumnModel().getColumn(col).setCellEditor(new DefaultCellEditor(box));
    getColumnModel().getColumn(col).setCellRenderer(new DefaultTableCellRenderer() {
      @Override
      protected void setValue(Object value) {
        super.setValue(label(value, values, labels));
      }
    });
  }

  private static String label(Object value, String[] values, String[] labels) {
    for (int i = 0; i < values.length; i++) {
      if (values[i].equals(value)) {
        return labels[i];
      }
    }
    // A value not in the list shows as its own text, and null shows as an empty string.
    return value == null ? "" : value.toString();
  }

  private boolean isLockedCell(int row, int col) {
    // The owner is given the column id of col, not its view index.
    return contains(lockCheck, col) && owner.isLocked(row, getColumnId(col));
  }

  @Override
  protected boolean isEditableCell(int row, int col) {
    return super.isEditableCell(row, col) && !isLockedCell(row, col);
  }

  @Override
  public Component prepareRenderer(TableCellRenderer renderer, int row, int col) {
    Component c = super.prepareRenderer(renderer, row, col);
    if (!isCellSelected(row, col)) {
      // Selected cells keep the selection colour; other cells are always reset, because the
      // renderer component is reused from cell to cell.
      c.setBackground(isLockedCell(row, col) ? Color.LIGHT_GRAY : getBackground());
    }
    return c;
  }
}
