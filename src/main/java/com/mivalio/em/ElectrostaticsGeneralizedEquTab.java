/*
 * Builds the domain material-properties tab: rows for rho0 and the vector Je, anisotropic sigma
 * and epsilonr edits through Anisotropy, and vector P and Dr rows through Em_Util. The name lists
 * returned for epsilonr, P and Dr are gathered in fieldNames and handed, together with the
 * starting row, to ConstitutiveRelationElectric.
 */
package com.mivalio.em;

import com.mivalio.api.Anisotropy;
import com.mivalio.api.ConstitutiveRelationElectric;
import com.mivalio.api.Em_Util;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.LibEquTab;
import com.mivalio.api.server.ApplMode;
import com.mivalio.util.FlStringList;

public class ElectrostaticsGeneralizedEquTab extends LibEquTab {

    public ElectrostaticsGeneralizedEquTab(EquDlg dlg, ApplMode mode) {
        super(dlg, "coefficients_tab", "Physics", "Material_properties_and_sources", "material");
        int dim = mode.getSDimMax();
        int i = 0;
        // Index 0 holds the epsilonr names, 1 the P names and 2 the Dr names; each entry starts as
        // an empty list.
        FlStringList[] fieldNames = new FlStringList[3];

        for (int k = 0; k < fieldNames.length; ++k) {
            fieldNames[k] = new FlStringList();
        }

        int jStart = i;
        // The header goes two rows below jStart, which is 0 here; jStart is the row passed to
        // ConstitutiveRelationElectric at the end.
        int j = i + 2;
        this.addHeaders(j++, new String[]{"Quantity", null, null, "Value/Expression", "Description"});
        this.addRow(j++, null, "#<html>\u03c1<sub>0", new EquEdit(dlg, "rho0_edit", "rho0"), mode.getCoeffDescr(mode.getSDimMax(), "rho0"));
        EquEdit[] d1 = new EquEdit[dim];

        for (int k = 0; k < dim; ++k) {
            d1[k] = new EquEdit(dlg, "Je_edit" + (k + 1), "Je", new int[]{k});
        }

        this.addRow(j++, null, "#<html><b>J</b><sup>e", d1, mode.getCoeffDescr(dim, "Je"));

        // This overload returns the next free row index, which replaces j.
        j = Anisotropy.addEdits(this, mode, dlg, dim, mode.getNSDims(), j, "sigma", "#\u03c3", false, "");
        // This overload returns a list of edit names, not a row index, so j keeps the value set by
        // the sigma call.
        fieldNames[0] = Anisotropy.addEdits(this, mode, dlg, dim, mode.getNSDims(), j, "epsilonr", "#<html>\u03b5<sub>r");

        EquEdit[] d2 = new EquEdit[dim];
        for (int k = 0; k < dim; ++k) {
            d2[k] = new EquEdit(dlg, "P_edit" + (k + 1), "P", new int[]{k});
        }

        fieldNames[1] = Em_Util.addEditRow(j++, this, dlg, "P", "#<html><b>P", d2, mode.getCoeffDescr(dim, "P"));

        EquEdit[] d3 = new EquEdit[dim];
        for (int k = 0; k < dim; ++k) {
            d3[k] = new EquEdit(dlg, "Dr_edit" + (k + 1), "Dr", new int[]{k});
        }

        fieldNames[2] = Em_Util.addEditRow(j++, this, dlg, "Dr", "#<html><b>D</b><sub>r", d3, mode.getCoeffDescr(dim, "Dr"));
        ConstitutiveRelationElectric.Instance().addEdits(this, dlg, fieldNames[0].toArray(), fieldNames[1].toArray(), fieldNames[2].toArray(), jStart);
    }
}
