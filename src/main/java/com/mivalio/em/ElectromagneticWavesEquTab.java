/*
 * Builds a material-properties tab offering two choices in the "matparams" radio group: give the
 * refractive index n, or give relative permittivity, optionally conductivity, and relative
 * permeability. Rows are laid out top to bottom. Each Anisotropy.addEdits call takes the current
 * row and returns the next free row, which is passed on to the next call. For boundaries, every
 * coefficient name gets the "bnd" suffix and one fewer space dimension is used. At the end, each
 * radio button is given the list of edit controls it enables.
 */
package com.mivalio.em;

import com.mivalio.api.Anisotropy;
import com.mivalio.api.client.EquControl;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquRadio;
import com.mivalio.api.client.LibEquTab;
import com.mivalio.api.server.ApplMode;
import com.mivalio.util.FlStringList;

public class ElectromagneticWavesEquTab extends LibEquTab {

    public ElectromagneticWavesEquTab(EquDlg dlg, ApplMode app, boolean inclSigma, int posN, int posMur, boolean hasBnd, String diffEqTabName, String diffEqTabTitle) {
        super(dlg, diffEqTabName, diffEqTabTitle, "Material_properties", "material");
        FlStringList n_comps = new FlStringList();
        FlStringList eps_comps = new FlStringList();
        // Boundary coefficients live one dimension lower, so a model whose maximum is 3 gets 2
        // here.
        int sdim = hasBnd ? app.getSDimMax() - 1 : app.getSDimMax();
        String sfx = hasBnd ? "bnd" : "";
        // Row 0 is the header and row 1 the n radio button, so the n edits start at row 2.
        int pos = 0;
        EquRadio n_opt = new EquRadio(dlg, "matparams_radio_n", "matparams", "n", "Specify_material_properties_in_terms_of_refractive_index");
        addHeaders(pos++, new String[]{"Quantity", null, null, "Value/Expression", "Description"});
        addRow(pos++, n_opt, null, (EquControl)null, null);
        // The returned row is where the permittivity option starts; start carries the layout on
        // from here.
        int start = Anisotropy.addEdits(this, app, dlg, sdim, posN, pos, new StringBuffer().append("n").append(sfx).toString(), "#n", true, "");
        String epsr_descr;
        if (inclSigma) epsr_descr = "Specify_material_properties_in_terms_of_epsr_sigma_mur"; else epsr_descr = "Specify_material_properties_in_terms_of_epsr_mur";
        EquRadio epsr_opt = new EquRadio(dlg, "matparams_radio_epsr", "matparams", "epsr", epsr_descr);
        addRow(start++, epsr_opt, null, (EquControl)null, null);
        start = Anisotropy.addEdits(this, app, dlg, sdim, posN, start, new StringBuffer().append("epsilonr").append(sfx).toString(), "#<html>ε<sub>r", true, "");
        if (inclSigma) {
            // The note row is added only for boundaries or H-field formulations that are neither
            // harmonic nor time-dependent; the casts require app to be an RfApplMode.
            if ((hasBnd || ((RfApplMode)app).isHfield()) && !((RfApplMode)app).isHarmonic() && !((RfApplMode)app).isTime()) addRow(start++, null, "Note_Non_zero_sigma_results_in_a_nonlinear_eigenvalue_problem", (EquControl)null, "");
            start = Anisotropy.addEdits(this, app, dlg, sdim, posN, start, new StringBuffer().append("sigma").append(sfx).toString(), "#σ", true, "");
        }
        // Permeability uses posMur instead of posN; its returned row is dropped because nothing
        // follows.
        Anisotropy.addEdits(this, app, dlg, sdim, posMur, start, new StringBuffer().append("mur").append(sfx).toString(), "#<html>μ<sub>r", true, "");
        // The enable lists are built from the same base names and suffix given to addEdits, with
        // "_edit" appended, for example "nbnd_edit" on boundaries.
        n_comps.add(new StringBuffer().append("n").append(sfx).append("_edit").toString());
        eps_comps.add(new StringBuffer().append("epsilonr").append(sfx).append("_edit").toString());
        if (inclSigma) eps_comps.add(new StringBuffer().append("sigma").append(sfx).append("_edit").toString());
        eps_comps.add(new StringBuffer().append("mur").append(sfx).append("_edit").toString());
        n_opt.setEnableControls(n_comps.toArray());
        epsr_opt.setEnableControls(eps_comps.toArray());
    }
}
