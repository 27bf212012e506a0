/*
 * Builds the boundary-conditions tab of the equation dialog: a listbox of boundary types supplied
 * by the mode, then a header and one row per coefficient, where the vector quantities J0 and D0
 * get one edit per space dimension. After all rows exist, each listbox type key is mapped to the
 * edit names it enables, so those names must match the names given to the edits when the rows were
 * built. The keys "nJ" and "dnJ" share Jn_edit, and "n" and "dn" share q_edit and g_edit.
 */
package com.mivalio.em;

import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.EquListbox;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.client.UpdateDomainDiffValues;
import com.mivalio.api.server.ApplMode;

public class ElectrostaticsGeneralizedBndTab extends EquTab {

    public ElectrostaticsGeneralizedBndTab(EquDlg dlg, ApplMode mode) {
        super(dlg, "coefficients_tab", "Conditions", "Boundary_sources_and_constraints");
        // dim sizes the vector edit arrays; with dim 3, J0 gets J0_edit1..J0_edit3 bound to
        // component indices 0..2.
        int dim = mode.getSDimMax();
        String[] jnames = new String[dim];
        String[] dnames = new String[dim];
        String[][] icons = mode.getValidBoundaryTypes("type");
        // icons[0] and icons[1] are the two arrays returned for the "type" coefficient;
        // UpdateDomainDiffValues gets dim - 1, the same level used for every description on this
        // tab.
        EquListbox list1 = new EquListbox(dlg, "type_list_boundary", "type", 0, 0, icons[0], icons[1], new UpdateDomainDiffValues(dlg, mode, dim - 1));
        // j is the running row index; each addRow call takes the current value and advances it.
        int j = 0;
        this.addRow(j++, null, "Boundary_condition:", list1, null);
        // Skips one row index, leaving a gap between the listbox row and the header row.
        j++;
        this.addHeaders(j++, new String[]{null, "Quantity", null, "Value/Expression", "Description"});
        EquEdit[] d1 = new EquEdit[dim];
        for (int i = 0; i < dim; ++i) {
            // Edit names count from 1 while component indices count from 0; the loop further down
            // must rebuild exactly these names for the enable mapping.
            d1[i] = new EquEdit(dlg, "J0_edit" + (i + 1), "J0", new int[]{i});
        }

        this.addRow(j++, null, "#<html><b>J</b><sub>0", d1, mode.getCoeffDescr(dim - 1, "J0"));
        this.addRow(j++, null, "#<html>J<sub>n", new EquEdit(dlg, "Jn_edit", "Jn"), mode.getCoeffDescr(dim - 1, "Jn"));
        this.addRow(j++, null, "#\u03c3", new EquEdit(dlg, "sigmabnd_edit", "sigmabnd"), mode.getCoeffDescr(dim - 1, "sigmabnd"));
        this.addRow(j++, null, "#d", new EquEdit(dlg, "d_edit", "d"), mode.getCoeffDescr(dim - 1, "d"));
        this.addRow(j++, null, "#<html>V<sub>ref", new EquEdit(dlg, "Vref_edit", "Vref"), mode.getCoeffDescr(dim - 1, "Vref"));
        EquEdit[] d2 = new EquEdit[dim];

        for (int i = 0; i < dim; ++i) {
            d2[i] = new EquEdit(dlg, "D0_edit" + (i + 1), "D0", new int[]{i});
        }

        this.addRow(j++, null, "#<html><b>D</b><sub>0", d2, mode.getCoeffDescr(dim - 1, "D0"));
        this.addRow(j++, null, "#<html>\u03c1<sub>s", new EquEdit(dlg, "rhos_edit", "rhos"), mode.getCoeffDescr(dim - 1, "rhos"));
        this.addRow(j++, null, "#q", new EquEdit(dlg, "q_edit", "q"), mode.getCoeffDescr(dim - 1, "q"));
        this.addRow(j++, null, "#g", new EquEdit(dlg, "g_edit", "g0"), mode.getCoeffDescr(dim - 1, "g0"));
        this.addRow(j++, null, "#<html>V<sub>0", new EquEdit(dlg, "V0_edit", "V0"), mode.getCoeffDescr(dim - 1, "V0"));

        // Rebuilds the J0 and D0 edit names with the same pattern used when the edits were
        // created, so that setEnableControls can find them.
        for (int i = 0; i < dim; ++i) {
            jnames[i] = "J0_edit" + (i + 1);
            dnames[i] = "D0_edit" + (i + 1);
        }

        list1.setEnableControls("J", jnames);
        list1.setEnableControls("nJ", new String[]{"Jn_edit"});
        // "ss" enables the three edits whose coefficients the boundary equation's compute method
        // combines for the "(ss)" type.
        list1.setEnableControls("ss", new String[]{"sigmabnd_edit", "d_edit", "Vref_edit"});
        list1.setEnableControls("D", dnames);
        list1.setEnableControls("r", new String[]{"rhos_edit"});
        list1.setEnableControls("n", new String[]{"q_edit", "g_edit"});
        list1.setEnableControls("V", new String[]{"V0_edit"});
        // "dnJ" enables the same edit as "nJ", matching compute, which handles both types in one
        // branch.
        list1.setEnableControls("dnJ", new String[]{"Jn_edit"});
        list1.setEnableControls("dn", new String[]{"q_edit", "g_edit"});
    }
}
