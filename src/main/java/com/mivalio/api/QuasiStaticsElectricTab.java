/*
 * Builds the electric material tab. It can add rows for external current density and velocity,
 * then anisotropic conductivity and permittivity rows, then rows for polarization and remanent
 * displacement. It ends by handing the permittivity, polarization and remanent-displacement row
 * lists to the electric constitutive-relation helper.
 */
package com.mivalio.api;

import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.LibEquTab;
import com.mivalio.api.server.ApplMode;
import com.mivalio.util.FlStringList;

/**
 * Electric material tab of the quasi-static modes: the conductivity, the electric constitutive
 * relation (permittivity, polarization or remanent displacement) and, when asked for, the
 * external current density and the velocity.
 */
public class QuasiStaticsElectricTab extends LibEquTab {

  public QuasiStaticsElectricTab(EquDlg dlg, ApplMode mode, String label, String descr, boolean withJe,
                                 boolean withVelocity) {
    super(dlg, "electric_tab", label, descr, "material");
    int sd = mode.getSDimMax();
    int n = mode.getNSDims();
    // Row numbering starts at 2, so rows 0 and 1 are left free above the header.
    int row = 2;
    addHeaders(row++, new String[] {"Quantity", null, null, "Value/Expression", "Description"});
    // The Je and v rows exist only when their flags are set, so every later row shifts up when
    // they are left out.
    if (withJe)
      addRow(row++, "#<html><b>J</b><sup>e", ElectrostaticsEquTab.vector(dlg, "Je", sd), mode.getCoeffDescr(sd, "Je"));
    if (withVelocity)
      addRow(row++, "#<html><b>v", ElectrostaticsEquTab.vector(dlg, "v", sd), mode.getCoeffDescr(sd, "v"));
    // This form of addEdits returns the next free row, which is why row is reassigned.
    row = Anisotropy.addEdits(this, mode, dlg, sd, n, row, "sigma", "#\u03c3", true, "");
    FlStringList eps = Anisotropy.addEdits(this, mode, dlg, sd, n, row, "epsilonr", "#<html>\u03b5<sub>r");
    FlStringList p = Em_Util.addEditRow(row++, this, dlg, "P", "#<html><b>P", ElectrostaticsEquTab.vector(dlg, "P", sd),
        mode.getCoeffDescr(sd, "P"));
    FlStringList dr = Em_Util.addEditRow(row++, this, dlg, "Dr", "#<html><b>D</b><sub>r",
        ElectrostaticsEquTab.vector(dlg, "Dr", sd), mode.getCoeffDescr(sd, "Dr"));
    // The helper gets all three row lists, so it can switch among the permittivity, polarization
    // and remanent-displacement forms.
    ConstitutiveRelationElectric.Instance().addEdits(this, dlg, eps.toArray(), p.toArray(), dr.toArray(), 0);
  }
}
