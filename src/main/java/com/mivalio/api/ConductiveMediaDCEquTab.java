/*
 * Builds the domain tab of conductive media DC at the mode's largest dimension. It holds the
 * sources, an optional thickness, and a conductivity. The conductivity relation list decides
 * whether the sigma edits or the resistivity edits are enabled.
 */
package com.mivalio.api;

import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.EquListbox;
import com.mivalio.api.client.LibEquTab;
import com.mivalio.api.server.ApplMode;
import com.mivalio.util.FlStringList;

/**
 * Domain tab of conductive media DC: the current source, the external current density, the
 * thickness (planar 2D and shells) and the conductivity, given directly or as a linearized
 * resistivity.
 */
public class ConductiveMediaDCEquTab extends LibEquTab {

  public ConductiveMediaDCEquTab(EquDlg dlg, ApplMode mode) {
    super(dlg, "coefficients_tab", "Physics", "Material_properties_and_sources", "material");
    int sd = mode.getSDimMax();
    int n = mode.getNSDims();
    int row = 0;
    addHeaders(row++, new String[] {"Quantity", null, null, "Value/Expression", "Description"});
    addRow(row++, "#<html>Q<sub>j", new EquEdit(dlg, "Qj_edit", "Qj"), mode.getCoeffDescr(sd, "Qj"));
    addRow(row++, "#<html><b>J</b><sup>e", ElectrostaticsEquTab.vector(dlg, "Je", n), mode.getCoeffDescr(sd, "Je"));
    // The thickness row appears only when the domain equation has a d coefficient.
    if (mode.getEqu(sd).get("d") != null)
      addRow(row++, "#d", new EquEdit(dlg, "d_edit", "d"), mode.getCoeffDescr(sd, "d"));
    String[][] rel = mode.getValidValues(sd, "sigrel");
    EquListbox list = new EquListbox(dlg, "sigrel_list", "sigrel", rel[0], rel[1]);
    addRow(row++, "Conductivity_relation:", list, null);
    // Adds the isotropic sigma row and, when n > 1, a row of n*n entries. It returns the tags of
    // all these edits.
    FlStringList sigma = Anisotropy.addEdits(this, mode, dlg, sd, n, row, "sigma", "#\u03c3");
    // Skips the rows just added: two when the n-by-n entries are shown, one otherwise. This must
    // stay in step with the row count of Anisotropy.addRows, or the rows would overlap.
    row += n > 1 ? 2 : 1;
    String[] res = {"res0_edit", "alpha_edit", "T0_edit", "T_edit"};
    String[] coef = {"res0", "alpha", "T0", "T"};
    String[] lbl = {"#<html>\u03c1<sub>0", "#\u03b1", "#<html>T<sub>0", "#T"};
    for (int k = 0; k < coef.length; k++)
      addRow(row++, lbl[k], new EquEdit(dlg, res[k], coef[k]), mode.getCoeffDescr(sd, coef[k]));
    // The sigma relation enables the conductivity edits; the res0 relation enables the four
    // resistivity edits.
    list.setEnableControls("sigma", sigma.toArray());
    list.setEnableControls("res0", res);
  }
}
