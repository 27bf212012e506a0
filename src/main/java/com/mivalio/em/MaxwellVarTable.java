/*
 * Edits the Maxwell-variable coefficient "maxwell" and, when the local equation defines them, the
 * source point "nTsrcpnt" and source axis "nTsrcaxis" coefficients as table columns for the
 * selected domains. update() reads the first selected domain's values into rows, and getValue()
 * writes the rows back to every selected domain. moveCoeff() reorders rows and reapplies them. All
 * methods look up columns by index through getCoeffNames(), so column i always holds coefficient
 * i. The lazily built table is shared state: getTable() must run before update, getValue,
 * moveCoeff or getUniqueVarNames use it.
 */
package com.mivalio.em;

import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.ExprEquTable;
import com.mivalio.api.client.FlCoeffTable;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Equ;
import com.mivalio.controls.FlTable;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlStringUtil;
import com.mivalio.util.FlUniqueStrList;

import java.awt.Dimension;

import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

public class MaxwellVarTable extends ExprEquTable {
    
    /**
     * These two arrays are parallel, and both are cut to their first getSourceCount() entries, so
     * a column is dropped exactly when its coefficient is missing.
     */
    private static String[] columnNames = new String[]{"Name", "Point", "Axis"};
    private static String[] coeffNames = new String[]{"maxwell", "nTsrcpnt", "nTsrcaxis"};
    
    public MaxwellVarTable(EquDlg parent, int ndim) {
        super(parent, ndim);
    }
    
    /**
     * Gives 1 without "nTsrcpnt", 2 with "nTsrcpnt" but no "nTsrcaxis", and 3 with both, so the
     * axis column can only appear with the point column.
     */
    public int getSourceCount() {
        Equ lequ = dlg.getLocalEqu();
        return lequ.get("nTsrcpnt") == null ? 1 : (lequ.get("nTsrcaxis") == null ? 2 : 3);
    }
    
    public String getTableName() {
        return "maxwvartable";
    }
    
    public String[] getColumnNames() {
        String[] tnames = new String[getSourceCount()];
        System.arraycopy(MaxwellVarTable.columnNames, 0, tnames, 0, tnames.length);
        return tnames;
    }
    
    public double getWidthFactor() {
        return 0.6d;
    }
    
    public String[] getCoeffNames() {
        String[] ctnames = new String[this.getSourceCount()];
        System.arraycopy(MaxwellVarTable.coeffNames, 0, ctnames, 0, ctnames.length);
        return ctnames;
    }
    
    public FlTable getTable(int ndim) {
        if (table == null) {
            // The same lock-column set is passed to the table and to setLockCheck, so both agree
            // on which columns isLocked() is asked about.
            int[] lockcols = FlArrayUtil.range(0, 1, getSourceCount() - 1);
            table = new FlCoeffTable(getTableName(), this, getColumnNames(), lockcols, new int[0], new int[]{0}, new int[]{0}, false);
            table.setAllowDelete(true);
            table.setAllowMove(true);
            table.setLockCheck(lockcols);
            // Only the width is scaled, to 60 percent; the height is kept, and update() uses it to
            // count visible rows.
            Dimension dim = table.getPreferredScrollableViewportSize();
            dim.width = (int) (dim.width * getWidthFactor());
            table.setPreferredScrollableViewportSize(dim);
        }
        return table;
    }
    
    public void update() {
        Equ lequ = dlg.getLocalEqu();
        if (isVisible()) {
            setVisible(true);
            setEnabled(isEnabled());
            // While busy, visibility and enabled state are still refreshed, but the data is left
            // untouched.
            if (isBusy) {
                return;
            }
            int[] sel = dlg.getSelInd();
            // With a single name column, a row being edited is not overwritten by a refresh.
            if (sel.length <= 0 || (table.getEditingRow() >= 0 && getSourceCount() <= 1)) {
                return;
            }
            int maxsel = table.getSelectionModel().getMaxSelectionIndex();
            int minsel = table.getSelectionModel().getMinSelectionIndex();
            // This is the number of rows that fit in the viewport, found as viewport height
            // divided by the height of row 0.
            int rows = table.getPreferredScrollableViewportSize().height / table.getCellRect(0, 0, true).height;
            CoeffValue cval = lequ.get(getCoeffNames()[0]).get(sel[0]);
            // There are always at least two blank rows for new names, and enough rows to fill the
            // view: 3 values with 10 visible rows gives 10, and 12 values gives 14.
            int rowc = Math.max(cval.length() + 2, rows);
            int length = cval.length();
            String[][] data = new String[getSourceCount()][rowc];
            int j;
            for (j = 0; j < length; j++) {
                data[0][j] = cval.getPlain(j, 0);
            }
            for (int i = 1; i < getSourceCount(); i++) {
                Coeff coeff = lequ.get(getCoeffNames()[i]);
                // The first dimension of the coefficient spec is the number of components per
                // name.
                int dim = coeff.getSpec().getDims(3)[0];
                cval = coeff.get(sel[0]);
                for (j = 0; j < length; j++) {
                    String tdata = "";
                    // Components are joined with spaces and trimmed, so a 3-component value 0, 0,
                    // 1 shows as "0 0 1".
                    for (int k = 0; k < dim; k++) {
                        tdata = tdata + cval.getPlain(j, k) + " ";
                    }
                    data[i][j] = tdata.trim();
                }
            }
            // Rows after the last name are filled by emptyRow.
            for (j = length; j < rowc; j++) {
                emptyRow(data, j);
            }
            table.setData(data);
            if (minsel >= 0 && minsel < data[0].length) {
                table.getSelectionModel().setSelectionInterval(maxsel, minsel);
            }
        } else {
            setVisible(false);
        }
    }
    
    public Equ getValue(Equ equ, int[] sel) {
        Coeff coeff = equ.get(getCoeffNames()[0]);
        int rowc = table.getRowCount();
        // There are three spare rows past the current count, which are padded and shown below when
        // editing reaches the end of the table.
        String[][] data = new String[getSourceCount()][rowc + 3];
        for (int i = 0; i < rowc; i++) {
            for (int j = 0; j < data.length; j++) {
                data[j][i] = (String) table.getValueAt(i, j);
            }
        }
        // Names come from getUniqueVarNames in row order, with blank rows skipped, and the same
        // list goes to every selected domain.
        String[] vars = getUniqueVarNames();
        for (int i = 0; i < sel.length; i++) {
            coeff.set(sel[i], new CoeffValue(vars));
        }
        for (int i = 1; i < data.length; i++) {
            Coeff tcoeff = equ.get(getCoeffNames()[i]);
            int dim = tcoeff.getSpec().getDims(3)[0];
            String[][] tdata = new String[vars.length][dim];
            for (int j = 0; j < vars.length; j++) {
                // Each name's data is taken from the first row whose name cell matches it.
                int index = FlStringUtil.indexOf(data[0], vars[j]);
                String[] row = FlStringUtil.strSplit(data[i][index]);
                CoeffValue cval = tcoeff.getDefault();
                for (int k = 0; k < dim; k++) {
                    // Missing components come from the coefficient default: with dim 3, the cell
                    // "1 2" becomes 1, 2 and the default's third component.
                    if (k < row.length) {
                        tdata[j][k] = row[k];
                    } else {
                        tdata[j][k] = cval.getPlain(0, k);
                    }
                }
            }
            for (int j = 0; j < sel.length; j++) {
                tcoeff.set(sel[j], new CoeffValue(tdata));
            }
        }
        // When the edited row is one of the last two, the table is reset with the three spare rows
        // padded, so room for new entries grows as the user types.
        if (table.getEditingRow() >= table.getRowCount() - 2) {
            for (int i = rowc; i < data[0].length; i++) {
                emptyRow(data, i);
            }
            table.setData(data);
        }
        return equ;
    }
    
    /**
     * A cell is locked only when two or more domains are selected and their values for that
     * column's coefficient differ; row is not consulted.
     */
    public boolean isLocked(int row, int col) {
        int[] sel = dlg.getSelInd();
        if (sel.length <= 1) {
            return false;
        }
        Coeff coeff = dlg.getLocalEqu().get(getCoeffNames()[col]);
        CoeffValue firstval = coeff.get(sel[0]);
        for (int i = 1; i < sel.length; i++) {
            if (!firstval.equals(coeff.get(sel[i]))) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Shifts the given rows, which are expected in ascending order, by dr places. It returns false
     * without changing anything if a moved row has no name, or if the last moved row would land
     * past the last named row.
     */
    public boolean moveCoeff(int[] rows, int dr) {
        for (int n = 0; n < rows.length; n++) {
            if (getVarName(rows[n]).length() == 0) {
                return false;
            }
        }
        int rowc = table.getRowCount();
        // This maps each table row to its position among named rows; a blank row maps to the
        // position of the next named row.
        int[] realrows = new int[rowc];
        for (int i = 0, j = 0; i < rowc; i++) {
            if (getVarName(i).length() > 0) {
                realrows[i] = j++;
            } else {
                realrows[i] = j;
            }
        }
        String[] vars = getUniqueVarNames();
        if (realrows[rows[rows.length - 1] + dr] > vars.length - 1) {
            return false;
        }
        String[] tvars = new String[rowc];
        for (int i = 0; i < rowc; i++) {
            tvars[i] = (String) table.getValueAt(i, 0);
        }
        // This is a rotation. The name displaced at the target is saved, each moved name steps by
        // dr, and the saved name fills the slot left behind. For names a, b, c with rows {0} and
        // dr 1, var is b, a moves to index 1 and b to index 0, giving b, a, c.
        int o = dr < 0 ? 0 : rows.length - 1;
        int t = dr < 0 ? rows.length - 1 : 0;
        String var = vars[realrows[rows[o] + dr]];
        // For dr 1 the loop runs from the last moved row back to the first, and for dr -1 from the
        // first forward, so no name is overwritten before it is copied.
        for (int n = o; dr < 0 ? n <= t : n >= t; n -= dr) {
            vars[realrows[rows[n] + dr]] = vars[realrows[rows[n]]];
        }
        vars[realrows[rows[t]]] = var;
        Object[][] data = new Object[getSourceCount()][rowc];
        for (int i = 0; i < vars.length; i++) {
            // Whole rows are copied by locating each name's old row in column 0, which keeps every
            // column aligned with its name.
            int index = FlStringUtil.indexOf(tvars, vars[i]);
            for (int j = 0; j < data.length; j++) {
                data[j][i] = table.getValueAt(index, j);
            }
        }
        for (int i = vars.length; i < data[0].length; i++) {
            emptyRow(data, i);
        }
        table.setData(data);
        // The reordered rows are applied right away instead of waiting for the next getValue.
        localApply(true);
        return true;
    }
    
    /**
     * fireTableDataChanged calls back into this method, so the flag makes that nested call return
     * at once instead of repeating the parent handling.
     */
    public void tableChanged(TableModelEvent evt) {
        if (disableTableChange) {
            return;
        }
        super.tableChanged(evt);
        disableTableChange = true;
        ((AbstractTableModel) table.getModel()).fireTableDataChanged();
        disableTableChange = false;
    }
    
    /**
     * Collects the non-blank names from getVarName in table row order into an FlUniqueStrList.
     */
    private String[] getUniqueVarNames() {
        int rowc = table.getRowCount();
        FlUniqueStrList vars = new FlUniqueStrList();
        for (int i = 0; i < rowc; i++) {
            String var = getVarName(i);
            if (!var.equals("")) {
                vars.add(var);
            }
        }
        return vars.toArray();
    }
}
