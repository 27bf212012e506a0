/*
 * Builds the magnetic-properties tab of the subdomain dialog, adding rows for velocity, external
 * current density, thickness and conductivity only when the matching flag is set, then the rows
 * for the magnetic constitutive relation. Each relation's controls are collected into one list in
 * flv, and ConstitutiveRelationMagnetic places its selector at the reserved row constRow and uses
 * those lists to decide which rows are shown.
 */
package com.mivalio.em;

import com.mivalio.api.Anisotropy;
import com.mivalio.api.ConstitutiveRelationMagnetic;
import com.mivalio.api.Em_Util;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.LibEquTab;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.SDim;
import com.mivalio.util.FlStringList;

public class InPlaneCurrentsMagneticEquTab extends LibEquTab
{
  public InPlaneCurrentsMagneticEquTab(EquDlg dlg, ApplMode am, boolean hasConductivity, boolean isVoltage, boolean isExtJedge, boolean isnetcurrent, boolean isExtIfield, String label, String tooltip)
  {
    super(dlg, "magnetic_tab", label, tooltip, "material", "mag");

    int sd = am.getSDimMax();
    
    String drv_in_g = am.getSDim().defaultSDim().getOutOfPlane();
    String drv_in_c = am.getSDim().getOutOfPlane();
    String phi = SDim.getPhi(drv_in_c);

    int nrow = 0;
    // Every slot starts as an empty list, so slots 3 and 4 stay empty and still valid when
    // isExtIfield is false.
    FlStringList[] flv = new FlStringList[5];
    for (int i = 0; i < flv.length; i++)
    {
      flv[i] = new FlStringList();
    }
    String[] headers = { "Quantity", null, null, "Value/Expression", "Description" };
    
    addHeaders(nrow++, headers);
    EquEdit[] lE;
    if (isVoltage) {
      lE = new EquEdit[sd];
      for (int i = 0; i < sd; i++) {
        lE[i] = new EquEdit(dlg, "v_edit" + (i + 1), "v", new int[] { i });
      }
      addRow(nrow++, null, "#<html><b>v", lE, am.getCoeffDescr(sd, "v"));
    }
    if (isExtJedge) {
      lE = new EquEdit[sd];
      for (int i = 0; i < sd; i++) {
        lE[i] = new EquEdit(dlg, "Je_edit" + (i + 1), "Je", new int[] { i });
      }
      addRow(nrow++, null, "#<html><b>J</b><sup>e", lE, am.getCoeffDescr(sd, "Je"));
    }
    
    if (isnetcurrent) {
      addRow(nrow++, null, "#<html>d", new EquEdit(dlg, "d_edit", "d"), am.getCoeffDescr(sd, "d"));
    }
    
    if (hasConductivity) {
      // Conductivity edits may span several rows, so nrow continues from the row count returned
      // here.
      nrow = Anisotropy.addEdits(this, am, dlg, sd, am.getNSDims(), nrow, "sigma", "#σ", false, "");
    }
    // Reserves the current row for the constitutive relation list and puts the permeability edits
    // on the row after it.
    int constRow = nrow++;
    flv[0] = Anisotropy.addEdits(this, am, dlg, sd, 1, nrow, "mur", "#<html>μ<sub>r");

    // The magnetization and field rows share one row; the constitutive relation list decides which is shown
    flv[1] = Em_Util.addEditRow(nrow, this, dlg, "M", "#<html>M<sub>" + phi, new EquEdit(dlg, "M" + drv_in_c + "_edit", "M" + drv_in_g), am.getCoeffDescr(sd, "M" + drv_in_g));

    if (isExtIfield) {
      // Both external-field rows use the same row index as the magnetization edit, so they share
      // one grid row with it.
      flv[3] = Em_Util.addEditRow(nrow, this, dlg, "normfH", "#<html>|H<sub>" + phi + "</sub>|", new EquEdit(dlg, "normfH_edit", "normfH"), am.getCoeffDescr(sd, "normfH"));

      flv[4] = Em_Util.addEditRow(nrow, this, dlg, "fH", "#<html>H<sub>" + phi, new EquEdit(dlg, "fH" + drv_in_c + "_edit", "fH" + drv_in_g), am.getCoeffDescr(sd, "fH" + drv_in_g));
    }

    // Moves past the shared row so the remanent flux density edits go on a row of their own.
    nrow++;

    flv[2] = Em_Util.addEditRow(nrow, this, dlg, "Br", "#<html>B<sub>r" + phi, new EquEdit(dlg, "Br" + drv_in_c + "_edit", "Br" + drv_in_g), am.getCoeffDescr(sd, "Br" + drv_in_g));

    ConstitutiveRelationMagnetic cm = ConstitutiveRelationMagnetic.Instance();
    cm.addList(am, this, dlg, flv, constRow);
  }
}
