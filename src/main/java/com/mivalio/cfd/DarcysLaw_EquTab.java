/*
 * Lays out the Physics tab for subdomain fluid properties and sources, with one edit row per
 * coefficient that DarcysLaw_Equ reads.
 */
package com.mivalio.cfd;

import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.LibEquTab;
import com.mivalio.api.server.ApplMode;

public class DarcysLaw_EquTab extends LibEquTab {

    public DarcysLaw_EquTab(EquDlg eqd, ApplMode app) {
        super(eqd, "Coefficients_tab", "Physics", "Fluid_properties_and_sources/sinks", "material");
        // Headers sit on row 1, and the data rows start just below them.
        int row = 1;
        this.addHeaders(row, new String[] {
            "Quantity", null, null, "Value/Expression", "Description"
        });
        row++;
        // Dts and epsilon only enter the equations in time-dependent analysis, so their rows are
        // added only then; this pushes the later rows down by two.
        if (app.getAnalysisProp().equals("time")) {
            EquEdit ejpe = new EquEdit(eqd, "Dts_edit", "Dts");
            this.addRow(row++, null, "#<html>\u03b4<sub>ts</sub>", ejpe, "Time_scaling_coefficient");
            EquEdit Ep = new EquEdit(eqd, "epsilon_edit", "epsilon");
            this.addRow(row++, null, "#<html>\u03b5", Ep, "Porosity");
        }
        EquEdit rhop = new EquEdit(eqd, "rho_edit", "rho");
        this.addRow(row++, null, "#<html>\u03c1", rhop, "Density");
        EquEdit kp = new EquEdit(eqd, "k_edit", "k");
        this.addRow(row++, null, "#<html>\u03ba", kp, "Permeability");
        EquEdit etap = new EquEdit(eqd, "eta_edit", "eta");
        this.addRow(row++, null, "#<html>\u03b7", etap, "Dynamic_viscosity");
        EquEdit Fp = new EquEdit(eqd, "F_edit", "F");
        this.addRow(row++, null, "#<html>F", Fp, "Source_term");
    }
}
