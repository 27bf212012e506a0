/*
 * Builds the density tab of an equation dialog: a header row, an edit field for the density rho,
 * and check boxes recording whether density depends on pressure or on a named temperature
 * variable.
 */
package com.mivalio.cfd;

import com.mivalio.api.client.EquControl;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.EquString;
import com.mivalio.api.client.LibEquTab;
import com.mivalio.controls.FlLocale;

public class NavierStokes_DensityTab extends LibEquTab {

  public NavierStokes_DensityTab(EquDlg dlg, CfdApplMode appl) {
    super(dlg, "Density_tab", "Density", "Density_settings", "material", "density_tab", -1 );
    // row starts at 1 and each addRow takes row++, so rows appear one below another in the order
    // written.
    int row=1;
    addHeaders(row++, new String[] {"Quantity", null, null,
    		"Value/Expression", "Description"});
    addRow(row++, null, "#<html>\u03C1", new EquEdit(dlg, "rho_edit", "rho"),
    		"Density");
    EquString s1 = new EquString(dlg, "Density_rho_is_a_function_of:");
    addRow(row++, s1, null, (EquControl) null, null);
    GlsCheck ch2 = new GlsCheck(dlg, "rhofcnp_check", "rhofcnp", "Pressure_p");
    addRow(row++, ch2, null, (EquControl) null, null);
    GlsCheck ch3 = new GlsCheck(dlg, "rhofcnT_check", "rhofcnT", FlLocale.getString("Temperature"));
    EquEdit edt3 = new EquEdit(dlg, "rhofcnTname_edit", "rhofcnTname");
    addRow(row++, ch3, null, edt3, "Name_of_temperature_variable");
    // The string must equal the control name given to ch3, so the temperature-name field is
    // enabled only while that box is checked.
    edt3.addEnabledByControl("rhofcnT_check");
    EquString s2 = new EquString(dlg, "commentText", "Use_the_above_check_boxes_to_obtain_" +
    		"the_correct_Galerkin_least-squares_(GLS)_artificial_diffusion.");
    addRow(row++, s2, null, (EquControl) null, null);
  }

}
