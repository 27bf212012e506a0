/*
 * Builds the coefficient tab for species n of an equation dialog: a header row, an optional
 * time-scaling row, the diffusion edits supplied by the anisotropy helper, and a reaction-rate
 * row. A running row counter is threaded through these steps, so each block lands directly below
 * the one before it.
 */
package com.mivalio.chem;

import com.mivalio.api.Anisotropy;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.LibEquTab;
import com.mivalio.api.server.ApplProp;

public class Diffusion_EquTab extends LibEquTab {


    public Diffusion_EquTab(EquDlg equDlg, ChemApplMode appl,
                            Anisotropy anisotropicDiff, int n) {

        super(equDlg, "coefficients_tab" + (n + 1),
              "C#" + appl.getDim()[n], "Species_X#" + (n + 1), "material", n);

        int sDimMax = appl.getSDimMax();

        // Add equations
        int i = 1;
        String dim = appl.getDim()[n];
        String d = String.valueOf(n + 1);
        // Row 1 holds the headers, so data rows start at 2.
        addHeaders(i, new String[]{"Quantity", null, null, "Value/Expression",
                                   "Description"});
        i++;
        // The time-scaling row appears only when the analysis property is "time".
        if (appl.getAnalysisProp().get().equals("time")) {
            addRow(i++, null, "#<html>\u03B4<sub>ts</sub>",
                   new EquEdit(equDlg, "Dts_edit" + d, "Dts", new int[]{n}),
                   "Time_scaling_coefficient");
        }
        // The anisotropy helper adds its rows starting at i and returns the next free row, so the
        // reaction row follows them.
        i = anisotropicDiff.addEdits(this, appl, equDlg, sDimMax, sDimMax, i, n);

        // The reaction rate is shown by default and hidden only when relation import info exists
        // and the equilibrium property is "on".
        boolean isRxn = true;
        if (appl.getRelImportInfo() != null) {
            ApplProp eqProp = appl.getProp("equilibrium");
            if ((eqProp != null) && (eqProp.get().equals("on"))) {
                isRxn = false;
            }
        }
        if (isRxn) {
            addRow(i++, null, "#R",
                   new EquEdit(equDlg, "R_edit" + d, "R", new int[]{n}), "Reaction_rate");
		}
    }
}
