package com.mivalio.api;

import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.server.ApplMode;

/**
 * Tab of the material outside an impedance boundary: its permeability (nMur components per
 * direction) and its permittivity and conductivity (nEps). The boundary condition "IM" enables it.
 */
public class ImpedanceBndTab extends EquTab {

  public ImpedanceBndTab(EquDlg dlg, ApplMode mode, int nMur, int nEps) {
    super(dlg, "impedance_tab", "Impedance_Condition", "Material_properties_of_exterior_domain");
    int bnd = mode.getSDimMax() - 1;
    int row = 0;
    addHeaders(row++, new String[] {"Quantity", null, null, "Value/Expression", "Description"});
    String[] names = {"murbnd", "epsilonrbnd", "sigmabnd"};
    String[] labels = {"#<html>\u03bc<sub>r", "#<html>\u03b5<sub>r", "#\u03c3"};
    int[] sizes = {nMur, nEps, nEps};
    for (int k = 0; k < names.length; k++) {
      Anisotropy.addEdits(this, mode, dlg, bnd, sizes[k], row, names[k], labels[k]);
      row += sizes[k] > 1 ? 2 : 1;
    }
  }
}
