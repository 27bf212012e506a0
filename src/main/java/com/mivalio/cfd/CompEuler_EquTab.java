/*
 * Lays out the domain coefficient tab: a header row, editors for gamma, the two force components
 * and Q, a spacer, and a button that opens the artificial diffusion tab. Force labels show the
 * current axis names, while the editors are bound to F_ plus the default axis names, the keys the
 * equation code reads.
 */
package com.mivalio.cfd;

import com.mivalio.api.client.EquControl;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.EquTabDlgButton;
import com.mivalio.api.client.LibEquTab;
import com.mivalio.api.server.ApplMode;

public class CompEuler_EquTab extends LibEquTab {
    public CompEuler_EquTab(EquDlg dlg, ApplMode appl) {
        super(dlg, "Coefficients_tab", "Physics", "Fluid_properties_and_sources/sinks", "material");
        int ndim = appl.getSDimMax();
        String[] defaultsd = appl.getSDim().defaultSDim().sDimCompute();
        String[] datasd = appl.getSDim().sDimCompute();
        // Row counter after the header in row 1: gamma goes in row 2, the forces in 3 and 4, Q in
        // 5, spacing in 6 and the button in 7, with each i variable holding the next free row.
        int crow = 1 + 1;
        addHeaders(1, new String[]{"Quantity", null, null, "Value/Expression", "Description"});
        int i = crow + 1;
        addRow(crow, null, "#<html>γ", new EquEdit(dlg, "gamma_edit", "gamma"), "Ratio_of_specific_heats");
        int i2 = i + 1;
        addRow(i, null, new StringBuffer().append("#<html>F<sub>").append(datasd[0]).append("</sub>").toString(), new EquEdit(dlg, "Fx_edit", new StringBuffer().append("F_").append(defaultsd[0]).toString()), appl.getCoeffDescr(ndim, new StringBuffer().append("F_").append(defaultsd[0]).toString()));
        int i3 = i2 + 1;
        addRow(i2, null, new StringBuffer().append("#<html>F<sub>").append(datasd[1]).append("</sub>").toString(), new EquEdit(dlg, "Fy_edit", new StringBuffer().append("F_").append(defaultsd[1]).toString()), appl.getCoeffDescr(ndim, new StringBuffer().append("F_").append(defaultsd[1]).toString()));
        int i4 = i3 + 1;
        addRow(i3, null, "#<html>Q", new EquEdit(dlg, "Q_edit", "Q"), "Heat_source");
        int i5 = i4 + 1;
        addSpacing(i4);
        addRow(i5, new EquTabDlgButton(dlg, "artstab_button", new ArtStabEquTab(dlg, appl, 1), "Artificial_Diffusion..."), null, null, (EquControl) null, null);
    }
}
