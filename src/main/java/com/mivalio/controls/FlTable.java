package com.mivalio.controls;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;

/**
 * A table named by its tag, with headers from message keys. Data is set column by column
 * (data[column][row]). Column lists, by column index: columnIds name the columns for their owner,
 * readOnlyColumns cannot be edited, trimColumns have blanks trimmed from edited text, (keyColumns
 * is taken and not used here), and checkColumns hold Booleans shown
 * as check boxes. A read-only table cannot be edited at all.
 */
public class FlTable extends JTable {

  private final String[] headers;
  private final int[] columnIds;
  private final int[] readOnlyColumns;
  private final int[] trimColumns;
  private final int[] checkColumns;
  private final boolean readOnly;
  private Object[][] data;

  public FlTable(String tag, String[] headers, int[] columnIds, int[] readOnlyColumns,
                 int[] trimColumns, int[] keyColumns, int[] checkColumns, boolean readOnly) {
    this.headers = new String[headers.length];
    for (int i = 0; i < headers.length; i++) {
      this.headers[i] = FlLocale.getString(headers[i]);
    }
    this.columnIds = columnIds;
    this.readOnlyColumns = readOnlyColumns;
    this.trimColumns = trimColumns;
    this.checkColumns = checkColumns;
    this.readOnly = readOnly;
    this.data = new Object[headers.length][0];
    setName(tag);
    setModel(new Model());
    setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    setSurrendersFocusOnKeystroke(true);
    putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
  }

  /** Replaces the data; data[column][row]. */
  public void setData(Object[][] data) {
    Object[][] d = new Object[headers.length][];
    for (int c = 0; c < d.length; c++) {
      d[c] = c < data.length ? data[c].clone() : new Object[data.length > 0 ? data[0].length : 0];
    }
    this.data = d;
    ((AbstractTableModel) getModel()).fireTableDataChanged();
  }

  /** Sizes the visible part: width pixels and room for the given number of rows. */
  public void setWidthHeight(int width, int rows) {
    setPreferredScrollableViewportSize(new Dimension(width, rows * getRowHeight()));
  }

  /**
   * The cell's rectangle; a row past the data (the first row of an empty table) gets the
   * table's row height, the height it has once it holds data.
   */
  @Override
  public Rectangle getCellRect(int row, int column, boolean includeSpacing) {
    Rectangle r = super.getCellRect(row, column, includeSpacing);
    if (row >= getRowCount() && r.height == 0) {
      r.height = getRowHeight() - (includeSpacing ? 0 : getRowMargin());
    }
    return r;
  }

  /** The owner's id of a table column. */
  public int getColumnId(int column) {
    return column < columnIds.length ? columnIds[column] : column;
  }

  /** Whether a cell may be edited; subclasses add conditions. */
  protected boolean isEditableCell(int row, int column) {
    return !readOnly && !contains(readOnlyColumns, column);
  }

  protected static boolean contains(int[] a, int v) {
    for (int x : a) {
      if (x == v) {
        return true;
      }
    }
    return false;
  }

  private class Model extends AbstractTableModel {

    @Override
    public int getRowCount() {
      return data.length == 0 ? 0 : data[0].length;
    }

    @Override
    public int getColumnCount() {
      return headers.length;
    }

    @Override
    public String getColumnName(int column) {
      return headers[column];
    }

    @Override
    public Class<?> getColumnClass(int column) {
      return contains(checkColumns, column) ? Boolean.class : Object.class;
    }

    @Override
    public Object getValueAt(int row, int column) {
      return data[column][row];
    }

    @Override
    public boolean isCellEditable(int row, int column) {
      return isEditableCell(row, column);
    }

    @Override
    public void setValueAt(Object value, int row, int column) {
      if (value instanceof String && contains(trimColumns, column)) {
        value = ((String) value).trim();
      }
      data[column][row] = value;
      fireTableCellUpdated(row, column);
    }
  }
}
