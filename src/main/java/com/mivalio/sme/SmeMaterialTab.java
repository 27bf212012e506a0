package com.mivalio.sme;

import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.LibEquTab;
import com.mivalio.api.server.ApplMode;

/**
 * The material tab of a structural mode's domain settings: Young's modulus, Poisson's ratio and
 * density of the isotropic material (coefficients E, nu, rho; the "material" library fills them).
 */
public class SmeMaterialTab extends LibEquTab {

  public SmeMaterialTab(EquDlg dlg, ApplMode mode, int edim) {
    super(dlg, "material_tab", "Material", "Material_settings", "material");
    int row = 0;
    addHeaders(row++, new String[] {"Quantity", null, null, "Value/Expression", "Description"});
    addRow(row++, "#E", new EquEdit(dlg, "E_edit", "E"), mode.getCoeffDescr(edim, "E"));
    addRow(row++, "#<html>\u03bd", new EquEdit(dlg, "nu_edit", "nu"), mode.getCoeffDescr(edim, "nu"));
    addRow(row++, "#<html>\u03c1", new EquEdit(dlg, "rho_edit", "rho"), mode.getCoeffDescr(edim, "rho"));
  }
}
