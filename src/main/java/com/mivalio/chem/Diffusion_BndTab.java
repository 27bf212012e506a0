/*
 * Builds one tab of the boundary dialog for the dependent variable at index ndim. The tab holds a
 * condition-type list box and edit fields for c0, N, kc and cb, plus Dbnd and d when the boundary
 * level has pairs. The list box enables only the fields that the chosen type uses. isEnabled turns
 * the tab off when this variable is in the equilibrium selection.
 */
package com.mivalio.chem;

import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.EquListbox;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.client.UpdateDomainDiffValues;
import com.mivalio.api.server.ApplMode;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlStringUtil;

public class Diffusion_BndTab extends EquTab {
    private ApplMode appl;
    private int ndim;

    public Diffusion_BndTab(EquDlg dlg, ChemApplMode appl, int ndim) {
        // The tab name, "C#" plus the variable name, is what Diffusion_BndDescr cuts by two
        // characters to find the variable.
        super(dlg, "coefficients_tab" + ndim, "C#" + appl.getDim()[ndim], "Boundary_conditions");
        String dimName = appl.getDim()[ndim];
        // Control names use a 1-based suffix, so ndim 0 gives "c0_edit1". The enable lists below
        // must use these same names.
        String suffix = String.valueOf(ndim + 1);
        String[][] boundaryTypes = appl.getValidBoundaryTypes("type");
        int sDimMax = appl.getSDimMax();
        this.appl = appl;
        this.ndim = ndim;
        int row = 0;
        EquListbox listbox = new EquListbox(dlg, "type_list_boundary" + suffix, "type", ndim, 0, boundaryTypes[0], boundaryTypes[1], new UpdateDomainDiffValues(dlg, appl, sDimMax - 1));
        this.addRow(row, null, "Boundary_condition:", listbox, null);
        // Row 1 stays empty between the list box and the headers at row 2; the edit rows follow
        // from row 3.
        row += 2;
        this.addHeaders(row++, new String[]{null, "Quantity", null, "Value/Expression", "Description"});
        EquEdit edit = new EquEdit(dlg, "c0_edit" + suffix, "c0", new int[]{ndim});
        this.addRow(row++, null, "#<html>" + dimName + "<sub>0", edit, appl.getCoeffDescr(sDimMax - 1, "c0"));
        edit = new EquEdit(dlg, "N_edit" + suffix, "N", new int[]{ndim});
        this.addRow(row++, null, "#<html>N<sub>0", edit, appl.getCoeffDescr(sDimMax - 1, "N"));
        edit = new EquEdit(dlg, "kc_edit" + suffix, "kc", new int[]{ndim});
        this.addRow(row++, null, "#<html>k<sub>c", edit, appl.getCoeffDescr(sDimMax - 1, "kc"));
        edit = new EquEdit(dlg, "cb_edit" + suffix, "cb", new int[]{ndim});
        this.addRow(row++, null, "#<html>c<sub>b", edit, appl.getCoeffDescr(sDimMax - 1, "cb"));
        // The thin-layer fields are added only when the boundary level has pairs, and only then is
        // "tl" wired to enable them.
        if (appl.getPairEqu(appl.getSDimMax() - 1).getPairs().length > 0) {
            edit = new EquEdit(dlg, "D_edit" + suffix, "Dbnd", new int[]{ndim});
            this.addRow(row++, null, "#D", edit, appl.getCoeffDescr(sDimMax - 1, "Dbnd"));
            // Unlike the other fields, d is edited without a variable index.
            edit = new EquEdit(dlg, "d_edit" + suffix, "d");
            this.addRow(row++, null, "#d", edit, appl.getCoeffDescr(sDimMax - 1, "d"));
            listbox.setEnableControls("tl", new String[]{"D_edit" + suffix, "d_edit" + suffix});
        }

        // N and dN enable the same three flux fields, and C enables only c0. N0, cont and ax are
        // given no list here.
        listbox.setEnableControls("N", new String[]{"N_edit" + suffix, "kc_edit" + suffix, "cb_edit" + suffix});
        listbox.setEnableControls("C", new String[]{"c0_edit" + suffix});
        listbox.setEnableControls("dN", new String[]{"N_edit" + suffix, "kc_edit" + suffix, "cb_edit" + suffix});
    }

    public boolean isEnabled() {
        boolean enabled = true;
        String[] modules = this.appl.getModules();
        ApplMode applMode = this.appl;
        // The tab is disabled only when the CHEM module is present, ndim is in the equilibrium
        // property's slave selection and that property compares equal to "on"; every other case
        // returns true.
        if (FlStringUtil.contains(modules, "CHEM")) {
            if (FlArrayUtil.contains(((EquilibriumProp)this.appl.getProp("equilibrium")).getSlaveSel(), this.ndim) && this.appl.getProp("equilibrium").equals("on")) {
                enabled = false;
            } else {
                enabled = true;
            }
        }

        return enabled;
    }
}
