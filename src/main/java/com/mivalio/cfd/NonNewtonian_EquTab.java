/*
 * Static factories build two dialog tabs of coefficient rows. One is a power-law tab with m, shown
 * with a unit, and n; the other is a Carreau tab with eta_inf, eta0, lambda and n. Each tab places
 * its header at row 1 and numbers later rows consecutively with num++.
 */
package com.mivalio.cfd;

import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.client.EquUnit;
import com.mivalio.api.server.Fem;
import com.mivalio.util.CoreUtil;

public class NonNewtonian_EquTab {

    /**
     * Constructor for NonNewtonian_EquTab.
     */
    public NonNewtonian_EquTab() {
        super();
    }

    public static EquTab powerTab(EquDlg D, CfdApplMode appl) {
        EquTab F = new EquTab(D, "Power_tab", "Power_Law", "Power_law_coefficents");
        
        int num = 1; 
        Fem fem = CoreUtil.getCurrFem();
        F.addHeaders(num, new String[] {"Quantity", null, null, "Value/Expression", "Description"});
        num++;
        EquEdit e = new EquEdit(D, "m_edit", "m");
        // The unit label is composed from the current model's pressure and time units, for example
        // Pa∙s^n when those are Pa and s.
        EquUnit u = new EquUnit(D, "#<html>" + fem.getUnit("pressure") + '\u2219' + fem.getUnit("time") + "<sup>n</sup>");
        
        F.addRow(num++, null, "#<html>m", e, u, "Model_parameter");
        // The n controls use distinct ids, n_edit1 here and n_edit2 in carreauTab, while both bind
        // the same n coefficient.
        F.addRow(num++, null, "#<html>n", new EquEdit(D, "n_edit1", "n"), "Model_parameter");

        return F;
    }

    public static EquTab carreauTab(EquDlg D, CfdApplMode appl) {
        EquTab F = new EquTab(D, "Carreau_tab", "Carreau", "Carreau_coefficents");
        
        int num = 1; 
        F.addHeaders(num, new String[] {"Quantity", null, null, "Value/Expression", "Description"});
        num++;
        F.addRow(num++, null, "#<html>\u03b7<sub>\u221e</sub>", new EquEdit(D, "eta_inf_edit", "eta_inf"), "Infinite_shear_rate_viscosity");
        F.addRow(num++, null, "#<html>\u03b7<sub>0</sub>", new EquEdit(D, "eta0_edit2", "eta0"), "Zero_shear_rate_viscosity");
        F.addRow(num++, null, "#<html>\u03bb", new EquEdit(D, "lambda_edit", "lambda"), "Model_parameter");
        F.addRow(num++, null, "#<html>n", new EquEdit(D, "n_edit2", "n"), "Model_parameter");
        
        return F;
    }

}
