/*
 * Builds the boundary dialog tab: a listbox of boundary types, then a header row and four rows.
 * Each of those rows pairs a checkbox with an expression field, for ρ0, u0, v0 and p0.
 */
package com.mivalio.cfd;

import com.mivalio.api.client.EquCheck;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.EquListbox;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.client.UpdateDomainDiffValues;
import com.mivalio.api.server.ApplMode;

public class CompEuler_BndTab extends EquTab {
  public CompEuler_BndTab(EquDlg dlg, ApplMode app) {
    super(dlg, "coefficients_tab", "Coefficients", "Boundary_conditions");
    // tab[0] holds the type values and tab[1] their labels, passed to the listbox in that order.
    String[][] tab = app.getValidBoundaryTypes("type");
    int nSD = app.getSDimMax();
    // Changing the type also refreshes the per-domain values at boundary level nSD-1.
    EquListbox bc = new EquListbox(dlg, "type_list_boundary", "type", 0, 0, tab[0], tab[1], new UpdateDomainDiffValues(dlg, app, nSD - 1));
    int n = 0;
    addRow(n, null, "Boundary_condition:", bc, null);
    // Skipping a row leaves a blank line between the listbox and the headers.
    n += 2;
    addHeaders(n++, new String[] { null, "Quantity", null, "Value/Expression", "Description" });
    EquCheck rho_a = new EquCheck(dlg, "rho_a_check", "rho_a", "");
    EquCheck u_a = new EquCheck(dlg, "u_a_check", "u_a", "");
    EquCheck v_a = new EquCheck(dlg, "v_a_check", "v_a", "");
    EquCheck p_a = new EquCheck(dlg, "p_a_check", "p_a", "");
    addRow(n++, rho_a, "#<html>\u03c1<sub>0</sub>", new EquEdit(dlg, "rho0_edit", "rho0", new int[0]), app.getCoeffDescr(nSD - 1, "rho0"));
    addRow(n++, u_a, "#<html>u<sub>0</sub>", new EquEdit(dlg, "u0_edit", "u0", new int[0]), app.getCoeffDescr(nSD - 1, "u0"));
    addRow(n++, v_a, "#<html>v<sub>0</sub>", new EquEdit(dlg, "v0_edit", "v0", new int[0]), app.getCoeffDescr(nSD - 1, "v0"));
    addRow(n++, p_a, "#<html>p<sub>0</sub>", new EquEdit(dlg, "p0_edit", "p0", new int[0]), app.getCoeffDescr(nSD - 1, "p0"));
    // Ties the four checkboxes to the ruvp type and each edit field to its own checkbox. The
    // checkboxes set rho_a, u_a, v_a and p_a, which CompEuler_Bnd.compute tests for "(1)".
    bc.setEnableControls("ruvp", new String[] { "rho_a_check", "u_a_check", "v_a_check", "p_a_check" });
    rho_a.setEnableControls(new String[] { "rho0_edit" });
    u_a.setEnableControls(new String[] { "u0_edit" });
    v_a.setEnableControls(new String[] { "v0_edit" });
    p_a.setEnableControls(new String[] { "p0_edit" });
  }
}
