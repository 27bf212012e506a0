/*
 * Lays out the boundary-conditions tab of the acoustics dialog and ties each boundary type to the
 * controls it shows. The constructor first adds the type list and, above 1D, a wave-type list. It
 * then places the p0, nacc and Z editors on one shared row, followed by rows for wave direction,
 * source velocity and, in 3D, source axis. The control names given at creation are reused as keys
 * in setEnableControls and setShowControls, so renaming an editor means changing both places.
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

public class FlAcousticsBndTab extends EquTab {

    public FlAcousticsBndTab(EquDlg dlg, ApplMode app) {
        super(dlg, "coefficients_tab", "Conditions", "Boundary_sources_and_constraints");
        int nsdim = app.getNSDims();
        int sdimmax = app.getSDimMax();
        String[] sdim = app.getSDim().sDimCompute();
        String[] vel = app.getSDim().defaultSDim().sDimCompute();
        String wPrefix = app.getEqu(app.getSDimMax()).dimCompute()[0];
        boolean sdimAxi = app.getSDim().isAxisymmetric();
        // elwtype stays null in 1D; every later use of it is guarded by sdimmax > 1.
        EquListbox elwtype = null;
        String[][] types = app.getValidBoundaryTypes("type");
        EquListbox elt = new EquListbox(dlg, "type_list_boundary", "type", 0, 0, types[0], types[1], new UpdateDomainDiffValues(dlg, app, sdimmax - 1));
        int row = 0;
        this.addRow(row, null, "Boundary_condition:", elt, null);
        // Advancing by two after the list leaves one empty row.
        row += 2;
        if (sdimmax > 1) {
            types = app.getValidValues(sdimmax - 1, "wavetype");
            elwtype = new EquListbox(dlg, "wavetype_list", "wavetype", types[0], types[1]);
            this.addRow(row, null, new EquString(dlg, "wavetype_str", "Wave_type:"), null, elwtype, null);
            row += 2;
        }
        this.addHeaders(row++, new EquString[]{null, null, new EquString(dlg, "Name", "Quantity"), new EquString(dlg, "Value", "Value/Expression"), new EquString(dlg, "Unit", "Unit"), new EquString(dlg, "Description", "Description")});
        // p0, nacc and Z all go on rowP0. None of the show sets below names two of them, so they
        // never appear together. rowAc, the next row, takes the wave-direction editors.
        int rowP0 = row;
        EquString elP0 = new EquString(dlg, "p0_predescr", "#<html>p<sub>0</sub>");
        EquString elP00 = new EquString(dlg, "p0_descr", app.getCoeffDescr(sdimmax - 1, "p0"));
        this.addRow(row++, null, null, elP0, new EquEdit(dlg, "p0_edit", "p0"), elP00);
        int rowAc = row;
        this.addRow(rowP0, null, null, new EquString(dlg, "na_predescr", "#<html>a<sub>n</sub>"), new EquEdit(dlg, "nacc_edit", "nacc"), new EquString(dlg, "na_descr", app.getCoeffDescr(sdimmax - 1, "nacc")));
        EquString elZ = new EquString(dlg, "Z_predescr", "#Z");
        EquString elZ0 = new EquString(dlg, "Z_descr", app.getCoeffDescr(sdimmax - 1, "Z"));
        this.addRow(rowP0, null, null, elZ, new EquEdit(dlg, "Z_edit", "Z"), elZ0);
        int i = 0;
        // There is one editor per space component, each bound to one index of kdir; e.g.
        // kdir_edit2 edits index 1.
        EquEdit[] ekdir = new EquEdit[nsdim];
        EquString elK = new EquString(dlg, "kdir_predescr", "#<html><b>n</b><sub>k</sub>");
        EquString elK0 = new EquString(dlg, "kdir_descr", app.getCoeffDescr(sdimmax - 1, "kdir"));
        int row2 = rowAc;
        for (i = 0; i < nsdim; ++i) {
            ekdir[i] = new EquEdit(dlg, new StringBuffer().append("kdir_edit").append(i + 1).toString(), "kdir", new int[]{i});
        }
        this.addRow(row2++, null, null, elK, ekdir, elK0);
        // Labels are built for every component, even where only the second component's row is
        // used.
        EquString[] elVel0 = new EquString[nsdim];
        EquString[] elVel00 = new EquString[nsdim];
        for (int i2 = 0; i2 < nsdim; ++i2) {
            elVel0[i2] = new EquString(dlg, new StringBuffer().append("0_predescr").append(i2).toString(), new StringBuffer().append("#<html>").append(sdim[i2]).append("<sub>0</sub>").toString());
            elVel00[i2] = new EquString(dlg, new StringBuffer().append("0_descr").append(i2).toString(), app.getCoeffDescr(sdimmax - 1, new StringBuffer().append(vel[i2]).append("0").toString()));
        }
        // Cartesian models above 1D get one source-velocity row per component. Axisymmetric models
        // get only the row for index 1, and 1D models get none.
        if (sdimmax > 1 && !sdimAxi) {
            for (i = 0; i < nsdim; ++i) {
                this.addRow(row2++, null, null, elVel0[i], new EquEdit(dlg, new StringBuffer().append(sdim[i]).append("0_edit").toString(), new StringBuffer().append(vel[i]).append("0").toString()), elVel00[i]);
            }
        } else if (sdimmax > 1) {
            this.addRow(row2++, null, null, elVel0[1], new EquEdit(dlg, new StringBuffer().append(sdim[1]).append("0_edit").toString(), new StringBuffer().append(vel[1]).append("0").toString()), elVel00[1]);
        }
        // Source-axis editors exist only in 3D, one per component.
        if (sdimmax > 2) {
            EquEdit[] saxis = new EquEdit[sdimmax];
            for (i = 0; i < sdimmax; ++i) {
                saxis[i] = new EquEdit(dlg, new StringBuffer().append("srcaxis_edit").append(i + 1).toString(), "srcaxis", new int[]{i});
            }
            this.addRow(row2++, null, null, new EquString(dlg, "srcaxis_predescr", "#<html><b>r</b><sub>axis"), saxis, new EquString(dlg, "srcaxis_descr", app.getCoeffDescr(sdimmax - 1, "srcaxis")));
        }
        // These names must match the velocity editor names built above: the coordinate name plus
        // "0_edit".
        String[] enableControls = new String[nsdim];
        for (int i3 = 0; i3 < nsdim; ++i3) {
            enableControls[i3] = new StringBuffer().append(sdim[i3]).append("0_edit").toString();
        }
        if (sdimmax > 1) {
            // In 3D, CYL enables the velocity and source-axis editors while SPH enables only the
            // velocity editors. In an axisymmetric model only SPH enables anything, namely the
            // edit for index 1. A 2D Cartesian model enables all velocity editors for both types.
            if (sdimmax == 3) {
                elwtype.setEnableControls("CYL", new String[]{enableControls[0], enableControls[1], enableControls[2], "srcaxis_edit1", "srcaxis_edit2", "srcaxis_edit3"});
                elwtype.setEnableControls("SPH", enableControls);
            } else if (app.getSDim().isAxisymmetric()) {
                elwtype.setEnableControls("SPH", new String[]{new StringBuffer().append(sdim[1]).append("0_edit").toString()});
            } else {
                elwtype.setEnableControls("CYL", enableControls);
                elwtype.setEnableControls("SPH", enableControls);
            }
        }
        String[] showControls;
        // The Unit header appears in a show set only when the dialog has units.
        if (dlg.hasUnits()) {
            showControls = new String[]{"Name", "Value", "Unit", "Description", "Z_predescr", "Z_edit", "Z_descr"};
        } else {
            showControls = new String[]{"Name", "Value", "Description", "Z_predescr", "Z_edit", "Z_descr"};
        }
        elt.setShowControls("IMP", showControls);
        if (dlg.hasUnits()) {
            showControls = new String[]{"Name", "Value", "Unit", "Description", "p0_predescr", "p0_edit", "p0_descr"};
        } else {
            showControls = new String[]{"Name", "Value", "Description", "p0_predescr", "p0_edit", "p0_descr"};
        }
        elt.setShowControls("P0", showControls);
        if (dlg.hasUnits()) {
            showControls = new String[]{"Name", "Value", "Unit", "Description", "na_predescr", "nacc_edit", "na_descr"};
        } else {
            showControls = new String[]{"Name", "Value", "Description", "na_predescr", "nacc_edit", "na_descr"};
        }
        elt.setShowControls("NA", showControls);
        // RAD shows wave direction and p0 and, depending on geometry, the source-velocity,
        // wave-type and source-axis controls. The Unit header is added when units exist.
        FlStringList rad_show_controls = new FlStringList(new String[]{"kdir_predescr", "kdir_descr", "p0_predescr", "p0_edit", "p0_descr", "Name", "Value", "Description"});
        if (dlg.hasUnits()) {
            rad_show_controls.add(new String[]{"Unit"});
        }
        for (i = 0; i < nsdim; ++i) {
            rad_show_controls.add(new StringBuffer().append("kdir_edit").append(i + 1).toString());
        }
        if (sdimmax > 1 && !sdimAxi) {
            for (i = 0; i < nsdim; ++i) {
                rad_show_controls.add(new String[]{new StringBuffer().append("0_predescr").append(i).toString(), new StringBuffer().append(sdim[i]).append("0_edit").toString(), new StringBuffer().append("0_descr").append(i).toString()});
                // In 2D Cartesian, continue skips the axis editors, which exist only in 3D.
                if (sdimmax <= 2) continue;
                rad_show_controls.add(new StringBuffer().append("srcaxis_edit").append(i + 1).toString());
            }
            rad_show_controls.add(new String[]{"wavetype_list", "wavetype_str"});
        } else if (sdimmax > 1) {
            rad_show_controls.add(new String[]{"0_predescr1", new StringBuffer().append(sdim[1]).append("0_edit").toString(), "0_descr1", "wavetype_list", "wavetype_str"});
        }
        if (sdimmax > 2) {
            rad_show_controls.add(new String[]{"srcaxis_predescr", "srcaxis_descr"});
        }
        elt.setShowControls("RAD", rad_show_controls.toArray());
        // pIMP shows the same impedance row as IMP, with the Unit header appended last when units
        // exist.
        showControls = new String[]{"Name", "Value", "Description", "Z_predescr", "Z_edit", "Z_descr"};
        FlStringList pimph = new FlStringList(showControls);
        if (dlg.hasUnits()) {
            pimph.add("Unit");
        }
        elt.setShowControls("pIMP", pimph.toArray());
    }
}
