/*
 * Builds the domain material tab. It creates five groups of edit rows and passes them, with a
 * reserved chooser row, to the magnetic constitutive relation, which decides which group is shown.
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

public class MagnetostaticsNoCurrentsEquTab extends LibEquTab {
    public MagnetostaticsNoCurrentsEquTab(EquDlg dlg, ApplMode mode) {
        super(dlg, "coefficients_tab", "Physics", "Material_properties", "material");
        int sDimMax = mode.getSDimMax();
        int row = 0;
        FlStringList[] lists = new FlStringList[5];

        for(int k = 0; k < lists.length; ++k) {
            lists[k] = new FlStringList();
        }

        // Row 0 is kept for the relation chooser passed to addList at the end.
        int listRow = row++;
        this.addHeaders(row++, new String[]{"Quantity", null, null, "Value/Expression", "Description"});
        // Slots: 0 μr, 1 M, 2 Br, 3 |B|, 4 B; the M, |B| and B rows share row 2 with μr, and Br is
        // on row 3.
        lists[0] = Anisotropy.addEdits(this, mode, dlg, sDimMax, sDimMax, row, "mur", "#<html>\u03bc<sub>r");
        EquEdit[] mEdits = new EquEdit[sDimMax];

        for(int k = 0; k < sDimMax; ++k) {
            mEdits[k] = new EquEdit(dlg, "M_edit" + (k + 1), "M", new int[]{k});
        }

        lists[1] = Em_Util.addEditRow(row, this, dlg, "M", "#<html><b>M", mEdits, mode.getCoeffDescr(sDimMax, "M"));
        lists[3] = Em_Util.addEditRow(row, this, dlg, "normfB", "#<html>|<b>B</b>|", new EquEdit(dlg, "normfB_edit", "normfB"), mode.getCoeffDescr(sDimMax, "normfB"));
        EquEdit[] fBEdits = new EquEdit[sDimMax];

        for(int k = 0; k < sDimMax; ++k) {
            fBEdits[k] = new EquEdit(dlg, "fB_edit" + (k + 1), "fB", new int[]{k});
        }

        lists[4] = Em_Util.addEditRow(row, this, dlg, "fB", "#<html><b>B</b>", fBEdits, mode.getCoeffDescr(sDimMax, "fB"));
        row++;
        EquEdit[] brEdits = new EquEdit[sDimMax];

        for(int k = 0; k < sDimMax; ++k) {
            brEdits[k] = new EquEdit(dlg, "Br_edit" + (k + 1), "Br", new int[]{k});
        }

        lists[2] = Em_Util.addEditRow(row, this, dlg, "Br", "#<html><b>B</b><sub>r", brEdits, mode.getCoeffDescr(sDimMax, "Br"));
        ConstitutiveRelationMagnetic.InstanceFaraday().addList(mode, this, dlg, lists, listRow);
    }
}
