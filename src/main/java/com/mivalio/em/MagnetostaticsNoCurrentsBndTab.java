/*
 * Builds the boundary-condition tab. A boundary type list box drives which rows are visible: each
 * type is tied to a group of control tags, and only the selected group is shown. Several groups
 * place their controls on the same grid rows, so they overlap, and each group that needs column
 * headers carries the header tags in its own list.
 */
package com.mivalio.em;

import com.mivalio.api.Em_Util;
import com.mivalio.api.client.EquCheck;
import com.mivalio.api.client.EquControl;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.EquListbox;
import com.mivalio.api.client.EquString;
import com.mivalio.api.client.LibEquTab;
import com.mivalio.api.client.UpdateDomainDiffValues;
import com.mivalio.api.server.ApplMode;
import com.mivalio.util.FlApiUtil;
import com.mivalio.util.FlStringList;

public class MagnetostaticsNoCurrentsBndTab extends LibEquTab {
    public MagnetostaticsNoCurrentsBndTab(EquDlg dlg, ApplMode mode) {
        super(dlg, "coefficients_tab", "Conditions", "Boundary_sources_and_constraints", "material");
        int sDimMax = mode.getSDimMax();
        String[][] types = mode.getValidBoundaryTypes("type");
        // Changing the type refreshes per-boundary differing values at the boundary level (sDimMax
        // - 1).
        EquListbox typeListbox = new EquListbox(dlg, "type_list_boundary", "type", 0, 0, types[0], types[1], new UpdateDomainDiffValues(dlg, mode, sDimMax - 1));
        int row = 0;
        this.addRow(row, null, "Boundary_condition:", typeListbox, null);
        // The type list takes row 0, and the headers go on row 2.
        row += 2;
        // Periodic and sector rows start on the header row; their lists hold no header tags, so
        // the headers are hidden when these types are chosen.
        int periodicRow = row;
        // The unit column exists only when the dialog shows units, so the description header is
        // always the last element.
        String[] headerKeys = dlg.hasUnits() ? new String[]{"Name", "Value", "Unit", "Description"} : new String[]{"Name", "Value", "Description"};
        FlStringList headers = new FlStringList(FlApiUtil.addStringAfter(headerKeys, "_common"));
        this.addHeaders(row++, new EquString[]{null, new EquString(dlg, headers.get(0), "Quantity"), null, new EquString(dlg, headers.get(1), "Value/Expression"), dlg.hasUnits() ? new EquString(dlg, headers.get(2), "Unit") : null, new EquString(dlg, headers.get(headers.size() - 1), "Description")});
        // Each group starts with the header tags so the headers show together with that group.
        FlStringList fluxControls = new FlStringList(headers.toArray());
        // One edit per vector component, bound to component index k of B0.
        EquEdit[] b0Edits = new EquEdit[sDimMax];

        for(int k = 0; k < sDimMax; ++k) {
            b0Edits[k] = new EquEdit(dlg, "B0_edit" + (k + 1), "B0", new int[]{k});
        }

        // With row = 3, the B0, Bn, Vm0 and μr rows all sit on row 3, and only one of them is
        // shown at a time.
        fluxControls.addAll(Em_Util.addEditRow(row, this, dlg, "B0", "#<html><b>B</b><sub>0", b0Edits, mode.getCoeffDescr(sDimMax - 1, "B0")).toArray());
        FlStringList normalFluxControls = new FlStringList(headers.toArray());
        normalFluxControls.addAll(Em_Util.addEditRow(row, this, dlg, "Bn", "#<html>B<sub>n", new EquEdit(dlg, "Bn_edit", "Bn"), mode.getCoeffDescr(sDimMax - 1, "Bn")).toArray());
        FlStringList potentialControls = new FlStringList(headers.toArray());
        potentialControls.addAll(Em_Util.addEditRow(row, this, dlg, "Vm0", "#<html>" + mode.getDim()[0] + "<sub>0", new EquEdit(dlg, "Vm0_edit", "Vm0"), mode.getCoeffDescr(sDimMax - 1, "Vm0")).toArray());
        FlStringList shieldControls = new FlStringList(headers.toArray());
        // The post-increment moves the shield thickness d to row 4, below μr.
        shieldControls.addAll(Em_Util.addEditRow(row++, this, dlg, "murbnd", "#<html>\u03bc<sub>r", new EquEdit(dlg, "murbnd_edit", "murext"), mode.getCoeffDescr(sDimMax - 1, "murext")).toArray());
        shieldControls.addAll(Em_Util.addEditRow(row, this, dlg, "d", "#d", new EquEdit(dlg, "d_edit", "d"), mode.getCoeffDescr(sDimMax - 1, "d")).toArray());
        FlStringList periodicControls = new FlStringList();
        FlStringList sectorControls = new FlStringList();
        sectorControls.addAll(Em_Util.addEditRow(periodicRow, this, dlg, "nsect", "#<html>n<sub>sect", new EquEdit(dlg, "nsect_edit", "nsect"), mode.getCoeffDescr(sDimMax - 1, "nsect")).toArray());
        String[][] perTypes = mode.getValidBoundaryTypes("pertype");
        EquListbox perTypeListbox = new EquListbox(dlg, "pertype_list", "pertype", perTypes[0], perTypes[1]);
        // Periodicity type on row 2 and pair index on row 3, with the order-swap check on row 4.
        periodicControls.addAll(Em_Util.addEditRow(periodicRow++, this, dlg, "pertype", "Type_of_periodicity:", perTypeListbox, null).toArray());
        periodicControls.addAll(Em_Util.addEditRow(periodicRow++, this, dlg, "pernr", "Periodic_pair_index:", new EquEdit(dlg, "pernr_edit", "index"), "").toArray());
        EquCheck srcDstCheck = new EquCheck(dlg, "chsrcdst_check", "chsrcdst", "Change_source_and_destination_order");
        periodicControls.add(srcDstCheck.getTag());
        this.addRow(periodicRow++, srcDstCheck, null, (EquControl)null, null);
        typeListbox.setShowControls("B", fluxControls.toArray());
        typeListbox.setShowControls("nB", normalFluxControls.toArray());
        typeListbox.setShowControls("Vm", potentialControls.toArray());
        typeListbox.setShowControls("ms", shieldControls.toArray());
        // Both shield types share one control group and enable the material list.
        typeListbox.setShowControls("tg", shieldControls.toArray());
        typeListbox.setEnableControls("ms", new String[]{"material_list"});
        typeListbox.setEnableControls("tg", new String[]{"material_list"});
        typeListbox.setShowControls("periodic", periodicControls.toArray());
        typeListbox.setShowControls("sector", sectorControls.toArray());
        // Sector and antisector share the single nsect row.
        typeListbox.setShowControls("antisector", sectorControls.toArray());
    }
}
