/*
 * A Swing table editor for the farfield coefficient: each row names a field variable with its
 * field and normal-derivative expressions, plus a frame column when the current model has more
 * than one frame. update loads rows from the local equation's value at the first selected index,
 * while getValue writes the table back into every selected index, filling cells from the mode's
 * far-field boundary expressions and passing an old-to-new row mapping to the control updater. The
 * inherited isBusy flag keeps selection events and reloads from re-entering each other.
 */
package com.mivalio.em;

import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.client.ExprEquTable;
import com.mivalio.api.client.FlCoeffTable;
import com.mivalio.api.client.UpdateEquControl;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Equ;
import com.mivalio.controls.FlTable;
import com.mivalio.util.CoreUtil;
import com.mivalio.util.FlStringList;
import com.mivalio.util.FlStringUtil;
import com.mivalio.util.FlUniqueStrList;
import com.mivalio.xfiles.XUtil;

import java.util.Arrays;

import javax.swing.event.ListSelectionEvent;

public class FarFieldEquTable extends ExprEquTable {

    /**
     * Fixed when the table is first built; decides whether the frame column exists in headers,
     * rows and getColumnCount.
     */
    private boolean multiFrame;
    private ApplMode mode;
    private UpdateEquControl equControl;
    private EquTab equTab;
    /**
     * Rows from the previous selection event, compared with the next one so only a changed
     * selection is recorded.
     */
    protected int[] lastSelectedRows = new int[0];
    
    public FarFieldEquTable(EquDlg dlg, int i, ApplMode mode, EquTab tab) {
        super(dlg, i);
        this.dlg = dlg;
        this.mode = mode;
        equControl = new FarFieldControlUpdater();
        equTab = tab;
    }
    
    /**
     * Builds the table on the first call only; later calls return it unchanged whatever the width.
     */
    public FlTable getTable(int width) {
        if (table == null) {

            multiFrame = CoreUtil.getCurrFem().getFrames().size() > 1;
            
            String[] headers;
            int[] cids;
            
            if (multiFrame) {
                headers = new String[]{"Name", "Field", 
                    "Normal_derivative", "Frame"};
                cids = new int[]{0, 1, 2, 3};
            } else {
                headers = new String[]{"Name", "Field", 
                    "Normal_derivative"};
                cids = new int[]{0, 1, 2};
            }

            table = new FlCoeffTable("table", this, headers, cids, 
                    new int[0], new int[]{0}, new int[]{0}, false);
            
            table.setAllowDelete(true);
            table.setAllowMove(false);

            if (multiFrame) {
                // The combo column shows the frame names and stores the frame tags
                String[][] nameAndTags = CoreUtil.getCurrFem().getFrameNameAndTags();
                table.setComboColumn(3, nameAndTags[1], nameAndTags[0]);
            }

            // Moves 20 pixels of preferred width from the Field column to the Name column.
            int currWidth = table.getColumnModel().getColumn(0).getPreferredWidth();
            table.getColumnModel().getColumn(0).setPreferredWidth(currWidth+20);
            table.getColumnModel().getColumn(1).setPreferredWidth(currWidth-20);

        }

        return table;
    }
    
    public String getCoeffName() {
        return "farfield";
    }
    
    public EquTab getEquTab() {
        return equTab;
    }

    public EquDlg getEquDlg() {
        return (EquDlg) dlg;
    }

    
    
    public void emptyRow(Object[][] obj, int row) {
        obj[0][row] = "";
        obj[1][row] = "";
        obj[2][row] = "";
        if (multiFrame) {
            obj[3][row] = "";
        }
    }
    
    public void renameCoeff(FlStringList list, String s, int i) {
    }

    public String[] getFarFieldVars() {
        return mode.farField().getBoundaryExprs(mode);
    }
    
    /**
     * Each stored row holds name, field, normal derivative and frame, even when the table shows
     * only three columns; the same local Equ is returned.
     */
    public Equ getValue(Equ local, int[] ind) {

        Coeff farfield = local.get(this.getCoeffName());
        int nrows = table.getRowCount();
        int ncols = getColumnCount();
                
        // Three spare rows beyond the table, so a reload after editing near the bottom still
        // leaves blank rows.
        String[][] tabvals = new String[ncols][nrows+3];
        for (int i = 0; i < nrows; i++) {
            for (int j = 0; j < tabvals.length; j++) {
                tabvals[j][i] = (String)table.getValueAt(i, j);
            }
        }
        
        String[] vnNew = getVarNames();
        // Default frame is the reference tag; in multi-frame mode the frame cell of the copied row
        // replaces it.
        String frame = CoreUtil.getCurrFem().getReferenceTag();
        
        int[] oldmap = new int[vnNew.length];
        
        String[] vnOld = new String[farfield.get(ind[0]).length()];
        for (int i = 0; i < farfield.get(ind[0]).length(); i++) {
            vnOld[i] = farfield.get(ind[0]).getPlain(i,0);
        }
                
        int ediRow = table.getEditingRow();
        int ediCol = 0;
        int newRow;
        
        // newRow is 1 when the edited row is not yet stored for the first selected index or its
        // stored name is empty, e.g. editing row 2 with two rows stored.
        if (farfield.get(ind[0]).length() < ediRow+1
                || farfield.get(ind[0]).getPlain(ediRow,ediCol).length() == 0) {
            newRow = 1;
        } else {
            newRow = 0;
        }        
        
        
        for (int i = 0; i < ind.length; i++) {
            
            int nfields = vnNew.length;
            String[][] row = new String[nfields][4];
            
            for (int v = 0; v < nfields; v++) {
                
                String[] putils = getFarFieldVars();
                
                row[v][0] = vnNew[v];

                int oldIndx = FlStringUtil.indexOf(tabvals[0], vnNew[v]);

                // Each cell starts from slot j of getBoundaryExprs and takes the table cell from
                // the row with the same name, unless that row is the one newly being entered.
                for (int j = 1; j < ncols; j++) {
                
                    row[v][j] = putils[j];
                    
                    if (newRow == 1 && ediRow == oldIndx) {
                        continue;
                    }
                    
                    // The frame column is read from the table and stored after this loop
                    if (multiFrame && j == 3) {
                        frame = (String) table.getValueAt(oldIndx, 3);
                    } else {
                        row[v][j] = tabvals[j][oldIndx];
                    }

                }
                
                row[v][3] = frame;
                
            }
            
            // The same row array is written to every selected index, so all selected boundaries
            // get identical values.
            farfield.set(ind[i], new CoeffValue(row));
            
        }
        
        // When editing one of the last two rows, the table is reloaded with the spare rows blanked
        // so entries can be added below.
        if (table.getEditingRow() >= table.getRowCount() - 2) {
            for (int i = nrows; i < tabvals[0].length; i++) {
                emptyRow(tabvals, i);
            }
            table.setData(tabvals);
        }
        
        // oldmap[i] is the position of new row i's name among the names stored before this call,
        // or -1 for a new name.
        for (int i = 0; i < vnNew.length; i++) {
            oldmap[i] = FlStringUtil.indexOf(vnOld, farfield.get(ind[0]).getPlain(i, 0));
        }
        
        ((FarFieldControlUpdater)equControl).applyCoeffMapping(this, ind, oldmap);
                
        return local;
        
    }

    /**
     * Non-empty row names in table order, each kept once.
     */
    private String[] getVarNames() {
        
        int nrows = table.getRowCount();
        FlUniqueStrList uniqueList = new FlUniqueStrList();
        for (int i = 0; i < nrows; i++) {
            String temp = getVarName(i);
            if (!temp.equals("")) {
                uniqueList.add(temp);
            }
        }

        return uniqueList.toArray();
    }
    
    /**
     * Reloads the table from the first selected index's stored farfield value. It is skipped while
     * the table itself is busy or one of its cells is being edited.
     */
    public void update() {
        
        Equ localEqu = dlg.getLocalEqu();
        
        if (isVisible()) {
            
            setVisible(true);
            setEnabled(isEnabled());
            
            int[] selInd = dlg.getSelInd();
            
            if (!isBusy && selInd.length > 0) {
                
                if (table.getEditingRow() < 0) {
                    
                    // These are the largest and smallest selected row indices, used to restore the
                    // selection after the reload.
                    int selRowIndex = table.getSelectionModel().getMaxSelectionIndex();
                    int selColIndex = table.getSelectionModel().getMinSelectionIndex();
                    
                    // Rows that fit in the viewport, raised below to two more than the stored rows
                    // so blank rows stay at the bottom.
                    int ttlRows = table.getPreferredScrollableViewportSize().height / table.getCellRect(0, 0, true).height;
                    Coeff farfield = localEqu.get(this.getCoeffName());
                    
                    if (farfield != null && farfield.length() > 0) {
                        
                        CoeffValue fieldvector = farfield.get(selInd[0]);
                        
                        int nrows = fieldvector.length();
                        ttlRows = Math.max(nrows+2, ttlRows);
                        Object[][] data = new Object[getColumnCount()][ttlRows];

                        for (int i = 0; i < getColumnCount(); i++) {
                            for (int j = 0; j < nrows; j++) {
                                String value = "";
                                // A cell is filled only when its stored row has more than one
                                // entry, a non-empty name and enough columns; otherwise it is
                                // blank.
                                if (fieldvector.get(j).length() > 1) {
                                    if (fieldvector.getPlain(j,0).length()>0 &&
                                            fieldvector.length(j) > i) {
                                        value = fieldvector.getPlain(j,i);
                                    } 
                                }
                                data[i][j] = value.trim();
                            }
                        }
                                                
                        for (int i = nrows; i < ttlRows; i++) {
                            emptyRow(data, i);
                        }
                        table.setData(data);
                        
                        if (selColIndex >= 0 && selColIndex < data[0].length) {
                            table.getSelectionModel().setSelectionInterval(selRowIndex, selColIndex);
                        }
                        
                    } else {
                        Object[][] data = new Object[getColumnCount()][ttlRows];
                        for (int i = 0; i < ttlRows; i++) {
                            emptyRow(data, i);
                        }
                        table.setData(data);
                    }                    

                }
                
            }
            
            if (equControl != null) {
                // Passes the first selected index, or -1 when nothing is selected.
                equControl.update(this, selInd.length > 0 ? selInd[0] : -1);
            }
            
        } else {
            setVisible(false);
        }

    }

    private int getColumnCount() {
        return multiFrame ? 4 : 3;
    }
    
    /**
     * Cells are locked when several indices are selected and their stored farfield values differ,
     * so one edit cannot overwrite differing values.
     */
    public boolean isLocked(int row, int column) {
        
        boolean retval = false;
        int[] selInd = dlg.getSelInd();
        
        if (selInd.length > 1) {

            Coeff farfield = dlg.getLocalEqu().get(this.getCoeffName());
            CoeffValue value = farfield.get(selInd[0]);
            
            for (int i = 1; i < selInd.length; i++) {
                if (!value.equals(farfield.get(selInd[i]))) {
                    retval = true;
                    break;
                }
            }
            
        } else {
            
            retval = false;
            
        }
        
        return retval;
        
    }

    protected boolean logRowSelection() { return true; }
    
    public void valueChanged(ListSelectionEvent listselectionevent) {
        
        // Skips intermediate adjusting events and events raised while this handler or update runs.
        if (listselectionevent.getValueIsAdjusting() || isBusy) {
            return;
        }
        
        isBusy = true;
        
        int[] row = table.getSelectedRows();
        int col = table.getSelectedRow();
        
        if (row.length > 0) {
            
            if (table.isShowing()) {
                
                // Selection changes caused by dlg.update are ignored through isBusy, set above.
                dlg.update();

                // Recorded only when an earlier selection exists and the rows changed; the call
                // takes getSelectedRow()+1 and the last selected row plus one.
                if (lastSelectedRows.length > 0 && logRowSelection() && !Arrays.equals(lastSelectedRows, row)) {
                    XUtil.record("xdlg.selectRows(\"" + table.getName()
                        + "\"," + (col + 1) + "," + (row[row.length - 1] + 1) + ");");
                }
            }
            
            lastSelectedRows = row;
            
        }
        
        isBusy = false;
        
    }

    
    
}
