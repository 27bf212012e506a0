/*
 * Builds the forces tab of an equation dialog: a MaxwellVarTable of variables, a spacer, and a
 * description row whose text key is assembled from the mode's dimension, axisymmetry, assignment
 * suffix and first computed coordinate name. finish adjusts the table's scroll policy once the
 * base class has finished.
 */
package com.mivalio.em;

import com.mivalio.api.client.EquControl;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.client.EquTable;
import com.mivalio.api.server.ApplMode;

public class MaxwellStressTensorTab extends EquTab
{
  EquTable table;
  
  public MaxwellStressTensorTab(EquDlg dlg, ApplMode mode) {
    super(dlg, "maxwelltab", "Forces", "Electromagnetic_force_variables");
    this.table = new MaxwellVarTable(dlg, mode.getSDimMax());
    int row = 0;
    this.addRow(row++, this.table, null, (EquControl)null, null);
    this.addSpacing(row++);
    String[] sDims = mode.getSDim().sDimCompute();
    // For a 2D axisymmetric mode the key reads "Force_torque_descr2Daxi#", then the suffix, "#",
    // and the first coordinate.
    this.addRow(row, "Force_torque_descr" + mode.getNSDims() + "D" + (mode.getSDim().isAxisymmetric() ? "axi" : "") + "#" + mode.getAssignSuffix() + "#" + sDims[0], (EquControl)null, null);
  }
  
  public void finish() {
    super.finish();
    this.table.getComponent().setVerticalScrollBarPolicy(22);
  }
}
