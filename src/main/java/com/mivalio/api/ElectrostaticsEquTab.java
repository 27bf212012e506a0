package com.mivalio.api;

import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.LibEquTab;
import com.mivalio.api.server.ApplMode;
import com.mivalio.util.FlStringList;

/**
 * Domain tab of electrostatics: the constitutive relation on the first two rows, the space charge,
 * the permittivity, the polarization or remanent displacement and, in planar 2D, the thickness.
 */
public class ElectrostaticsEquTab extends LibEquTab {

  public ElectrostaticsEquTab(EquDlg dlg, ApplMode mode) {
    super(dlg, "coefficients_tab", "Physics", "Material_properties_and_sources", "material");
    int sd = mode.getSDimMax();
    int row = 2;
    addHeaders(row++, new String[] {"Quantity", null, null, "Value/Expression", "Description"});
    addRow(row++, "#<html>\u03c1", new EquEdit(dlg, "rho_edit", "rho"), mode.getCoeffDescr(sd, "rho"));
    if (mode.getEqu(sd).get("d") != null)
      addRow(row++, "#d", new EquEdit(dlg, "d_edit", "d"), mode.getCoeffDescr(sd, "d"));
    FlStringList eps = Anisotropy.addEdits(this, mode, dlg, sd, mode.getNSDims(), row, "epsilonr",
        "#<html>\u03b5<sub>r");
    FlStringList p = Em_Util.addEditRow(row++, this, dlg, "P", "#<html><b>P", vector(dlg, "P", sd),
        mode.getCoeffDescr(sd, "P"));
    FlStringList dr = Em_Util.addEditRow(row++, this, dlg, "Dr", "#<html><b>D</b><sub>r", vector(dlg, "Dr", sd),
        mode.getCoeffDescr(sd, "Dr"));
    ConstitutiveRelationElectric.Instance().addEdits(this, dlg, eps.toArray(), p.toArray(), dr.toArray(), 0);
  }

  /** Edit fields of the components of a vector coefficient. */
  static EquEdit[] vector(EquDlg dlg, String name, int n) {
    EquEdit[] e = new EquEdit[n];
    for (int k = 0; k < n; k++)
      e[k] = new EquEdit(dlg, name + "_edit" + (k + 1), name, new int[] {k});
    return e;
  }
}
