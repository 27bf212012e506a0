/*
 * Builds a magnetic-material tab. After a header row it places optional conductivity edits, then
 * relative-permeability edits, then vector rows for the "M" and "Br" coefficients, with one edit
 * per component. The control-name lists returned for permeability, "M" and "Br" are then handed to
 * ConstitutiveRelationMagnetic, which adds its own edits to the tab.
 */
package com.mivalio.em;

import com.mivalio.api.Anisotropy;
import com.mivalio.api.ConstitutiveRelationMagnetic;
import com.mivalio.api.Em_Util;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.LibEquTab;
import com.mivalio.api.server.ApplMode;
import com.mivalio.util.FlStringList;

public class ElectromagneticWavesMagneticTab extends LibEquTab {

    public ElectromagneticWavesMagneticTab(EquDlg dlg, ApplMode app, int posSigma, int posMur, String diffEqTabName, String diffEqTabTitle) {
        super(dlg, "magnetic_tab", diffEqTabName, diffEqTabTitle, "material", "mag");
        int sdim = app.getSDimMax();
        // Layout starts at row 2, leaving rows 0 and 1 free.
        int pos = 2;
        FlStringList[] comps = new FlStringList[5];
        for (int i = 0; i < comps.length; ++i) comps[i] = new FlStringList();
        addHeaders(pos++, new String[]{"Quantity", null, null, "Value/Expression", "Description"});
        // Conductivity edits appear only when posSigma is positive; pos then takes the row
        // returned by addEdits.
        if (posSigma > 0) {
            pos = Anisotropy.addEdits(this, app, dlg, sdim, posSigma, pos++, "sigma", "#σ", false, "");
        }
        // This overload returns the permeability control names instead of a row, and pos++ moves
        // down one row.
        comps[0] = Anisotropy.addEdits(this, app, dlg, sdim, posMur, pos++, "mur", "#<html>μ<sub>r");
        // Both vector rows get posMur edits; each one is named with a 1-based suffix ("M_edit1",
        // ...) and bound to the 0-based component index i.
        EquEdit[] mEdits = new EquEdit[posMur];
        for (int i = 0; i < mEdits.length; ++i) {
            mEdits[i] = new EquEdit(dlg, new StringBuffer().append("M_edit").append(i + 1).toString(), "M", new int[]{ i });
        }
        comps[1] = Em_Util.addEditRow(pos, this, dlg, "M", "#<html><b>M", mEdits, app.getCoeffDescr(sdim, "M"));
        pos++;
        EquEdit[] brEdits = new EquEdit[posMur];
        for (int i = 0; i < brEdits.length; ++i) {
            brEdits[i] = new EquEdit(dlg, new StringBuffer().append("Br_edit").append(i + 1).toString(), "Br", new int[]{ i });
        }
        comps[2] = Em_Util.addEditRow(pos, this, dlg, "Br", "#<html><b>B</b><sub>r", brEdits, app.getCoeffDescr(sdim, "Br"));
        // Only the first three lists are filled and passed on, each as an array.
        ConstitutiveRelationMagnetic.Instance().addEdits(this, dlg, comps[0].toArray(), comps[1].toArray(), comps[2].toArray(), 0);
    }
}
