/*
 * Builds the boundary coefficient tab for the aeroacoustics mode. A listbox of boundary types sits
 * above a table with rows for phi0, normal mass flow and, in full-dimension models, impedance,
 * normal velocity and wave direction. Afterwards, each boundary type key is mapped to the list of
 * control names to show when that type is selected, so only the row for the chosen condition is
 * visible.
 */
package com.mivalio.aco;

import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.EquListbox;
import com.mivalio.api.client.EquString;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.client.UpdateDomainDiffValues;
import com.mivalio.api.server.ApplMode;
import com.mivalio.util.FlStringList;

public class AeroacousticsBndTab extends EquTab {

    public AeroacousticsBndTab(EquDlg dialog, ApplMode appl) {
        super(dialog, "coefficient_tab", "Coefficients", "Coefficients");
        int nsdim = appl.getNSDims();
        int sdim = appl.getSDimMax();
        int r = 0;

        // Both arrays returned for "type" are passed to the listbox, and the update object works
        // on dimension sdimmax - 1, the boundary level.
        String[][] e = appl.getValidBoundaryTypes("type");
        final EquListbox cb = new EquListbox(dialog, "type_list_boundary",
                                             "type", 0, 0, e[0], e[1],
                                             new UpdateDomainDiffValues(dialog, appl, appl.getSDimMax() - 1));
        addRow(r++, "Boundary_condition:", cb, null);


        EquString tH = null;
        EquString tName = new EquString(dialog, "Name", "Quantity");
        EquString tValue = new EquString(dialog, "Value", "Value/Expression");
        EquString tUnit = new EquString(dialog, "Unit", "Unit");
        EquString tDesc = new EquString(dialog, "Description", "Description");
        // The two null headers leave the first two columns untitled, so the name, value, unit and
        // description headers line up with the data columns.
        EquString[] th = new EquString[] { tH, tH, tName, tValue, tUnit, tDesc };

        addHeaders(r++, th);

        // The phi0, nm, Z and nv rows share one row index. They overlap in the grid, and the
        // listbox's show lists decide which one is visible.
        int row = r++;
        addRow(row, null, null,new EquString(dialog, "phi0_prestr", "#<html>\u0278<sub>0</sub>"),
                new EquEdit(dialog, "phi0_edit","phi0"),
                new EquString(dialog, "phi0_poststr","Velocity_potential"));
        addRow(row, null, null,new EquString(dialog, "nm_prestr", "#<html>m<sub>n"),
                new EquEdit(dialog, "mass_flow","nm"),
                new EquString(dialog, "nm_poststr", "Normal_mass_flow"));

        // Impedance and normal velocity exist only in full-dimension harmonic models. The wave
        // direction row exists in every full-dimension analysis.
        if (sdim == nsdim) {
            if (appl.getAnalysisProp().equals("harm")) {
                addRow(row, null, null,new EquString(dialog, "Z_prestr", "#<html>Z"),
                        new EquEdit(dialog, "impedance_edit","Z"),
                        new EquString(dialog,"Z_poststr", appl.getCoeffDescr(sdim-1, "Z")));
                addRow(row, null, null,new EquString(dialog, "nv_prestr", "#<html>v<sub>n</sub>"),
                        new EquEdit(dialog, "nv_edit","nv"),
                        new EquString(dialog,"nv_poststr", appl.getCoeffDescr(sdim - 1,"nv")));
            }
            // One edit per space dimension, named kdir_edit1 to kdir_editN, with each bound to
            // component i of "kdir". For nsdim 3 this gives kdir_edit1, kdir_edit2 and kdir_edit3.
            EquEdit[] edits = new EquEdit[nsdim];
            for (int i = 0; i < nsdim; i++)
                edits[i] = new EquEdit(dialog, new StringBuffer("kdir_edit").append(i+1).toString(),"kdir",
                        new int[] { i });
            addRow(r++, null, null,new EquString(dialog, "nk_prestr",
                    "#<html><b>n</b><sub>k</sub>"), edits,
                    new EquString(dialog, "nk_poststr",
                            "Wave_direction"));
        }
        
        // The header controls are added to every show list, so headers remain visible whichever
        // condition is chosen. "Unit" is included only when the dialog shows units.
        FlStringList rowNames = new FlStringList(new String[] { "Name", "Value",
                                                                "Description" });
        if (dialog.hasUnits()) rowNames.add("Unit");
        // Determine which rows should be visible depending on which bc
        // Normal mass flow
        FlStringList nmRow = new FlStringList(new String[] { "nm_prestr", "mass_flow",
                                                             "nm_poststr" } );
        nmRow.addAll(rowNames.toArray());
        cb.setShowControls("NM", nmRow.toArray());

        FlStringList phi0Row = new FlStringList(new String[] { "phi0_prestr", "phi0_edit",
                                                               "phi0_poststr" } );
        phi0Row.addAll(rowNames.toArray());
        if (appl.getSDimMax() == nsdim) {
            if (appl.getAnalysisProp().equals("harm")) {
                FlStringList ZRow = new FlStringList(new String[] { "Z_prestr", "impedance_edit",
                                                               "Z_poststr" } );
                ZRow.addAll(rowNames.toArray());

                FlStringList nvRow = new FlStringList(new String[] { "nv_prestr", "nv_edit",
                                                               "nv_poststr" } );
                nvRow.addAll(rowNames.toArray());
                // Same controls
                cb.setShowControls("IMP", ZRow.toArray());
                cb.setShowControls("NV", nvRow.toArray());
                cb.setShowControls("pIMP", ZRow.toArray());
            }
            // This condition matches the earlier row creation: these keys are registered only when
            // the rows they name were added.
            FlStringList rad = new FlStringList();
            for (int i=0;i<nsdim;i++)
                rad.add(new StringBuffer("kdir_edit").append(i+1).toString());
            rad.addAll(new String[] { "nk_prestr","nk_poststr"});
            // The "RAD" condition shows the wave direction edits together with the phi0 row.
            rad.addAll(phi0Row.toArray());
            cb.setShowControls("RAD", rad.toArray());
        }
        // "phi0" is registered in every dimension, unlike the full-dimension-only keys above.
        cb.setShowControls("phi0", phi0Row.toArray());
    }
}
