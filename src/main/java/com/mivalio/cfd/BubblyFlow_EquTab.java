/*
 * Builds the Physics tab of the bubbly-flow equation dialog: a table of edits for liquid density,
 * liquid viscosity, T, M, gravity and volume force, followed by a button that opens
 * artificial-diffusion subtabs. Each row takes the next position from a counter incremented after
 * use. Gravity gets one edit per space dimension, except in axisymmetric geometry, where only its
 * second component is shown. The set and order of the diffusion subtabs depend on the turbulence
 * model and on the interfacial property.
 */
package com.mivalio.cfd;

import com.mivalio.api.client.EquControl;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.EquTabDlgButton;
import com.mivalio.api.client.LibEquTab;
import com.mivalio.api.server.ApplMode;

public class BubblyFlow_EquTab extends LibEquTab {

    public BubblyFlow_EquTab(EquDlg dlg, ApplMode app) {
        super(dlg, "physics", "Physics", "Fluid_properties_and_sources/sinks", "material");

        int sDimMax = app.getSDimMax();
        boolean isAxisymmetric = app.getSDim().isAxisymmetric();
        String[] s = app.getSDim().sDimCompute();

        int row = 0;
        addHeaders(row++, new String[]{"Quantity",  null, null, "Value/Expression",  "Description"});

        addRow(row++, "#<html>"+'\u03c1'+"<sub>l</sub>", new EquEdit(dlg, "rhol_edit", "rhol"), app.getCoeffDescr(sDimMax, "rhol"));
        addRow(row++, "#<html>"+'\u03b7'+"<sub>l</sub>", new EquEdit(dlg, "etal_edit", "etal"), app.getCoeffDescr(sDimMax, "etal"));
        addRow(row++, "#<html>T", new EquEdit(dlg, "T_edit", "T"), app.getCoeffDescr(sDimMax, "T"));
        addRow(row++, "#<html>M", new EquEdit(dlg, "M_edit", "M"), app.getCoeffDescr(sDimMax, "M"));
        if (isAxisymmetric) {
          // In axisymmetric geometry only component index 1 can be edited, and it is labeled with
          // the second name from sDimCompute.
          addRow(row++, "#<html>"+ "g<sub>"+s[1], new EquEdit(dlg, "g_edit2", "g", new int[] {1}),
                 "Gravity");
        } else {
          // Edit names are 1-based while component indices are 0-based; e.g. sDimMax 3 gives
          // g_edit1 to g_edit3 for indices 0 to 2.
          EquEdit[] edits = new EquEdit[sDimMax];
          for (int i=0; i<sDimMax; i++)
             edits[i] = new EquEdit(dlg, "g_edit"+(i+1), "g", new int[] {i});
          addRow(row++, "#<html>"+"<b>g</b>", edits, "Gravity");
        }
        // The volume force always gets one edit per dimension, even in axisymmetric geometry.
        EquEdit[] edits = new EquEdit[sDimMax];
        for (int i=0; i<sDimMax; i++)
             edits[i] = new EquEdit(dlg, "F_edit"+(i+1), "F", new int[] {i});
        addRow(row++, "#<html>"+"<b>F</b>",  edits, "Volume_force");

        addSpacing(row++);

        // Tab buttons
        ArtStabEquTab adtabs1 = new ArtStabEquTab(dlg, "adTabMB", "Momentum_Transport", "Artificial_diffusion_for_momentum_transport", app, 3, 0);
        ArtStabEquTab adtabs2, adtabs3;
        ArtStabEquTab[] tabs;
        // With k-epsilon the turbulence subtab comes first; in each branch the gas transport
        // subtab differs only by the integer passed, 4 with interfacial on and 5 with it off.
        if (((CfdApplMode)app).getTurbulenceModel().equals("k-epsilon")) {
           adtabs2 = new ArtStabEquTab(dlg, "adTabTurb", "Turbulence_Equations", "Artificial_diffusion_for_turbulence_equations", app, 2, 0);
           if (app.getProp("interfacial").equals("on")) {
              adtabs3 = new ArtStabEquTab(dlg, "adTabGT", "Gas_Transport", "Artificial_diffusion_for_gas_transport", app, 4, 0);
              tabs = new ArtStabEquTab[] {adtabs2, adtabs1, adtabs3};
           } else {
              adtabs3 = new ArtStabEquTab(dlg, "adTabGT", "Gas_Transport", "Artificial_diffusion_for_gas_transport", app, 5, 0);
              tabs = new ArtStabEquTab[] {adtabs2, adtabs1, adtabs3};
           }
        } else if (app.getProp("interfacial").equals("on")) {
           adtabs2 = new ArtStabEquTab(dlg, "adTabGT", "Gas_Transport", "Artificial_diffusion_for_gas_transport", app, 4, 0);
           tabs = new ArtStabEquTab[] {adtabs1, adtabs2};
        } else {
           adtabs2 = new ArtStabEquTab(dlg, "adTabGT", "Gas_Transport", "Artificial_diffusion_for_gas_transport", app, 5, 0);
           tabs = new ArtStabEquTab[] {adtabs1, adtabs2};
        }
        // The button row has no label and no description cell.
        addRow (row++,
                null,
                new EquTabDlgButton(dlg, "artstab_button",
                                    tabs, "Artificial_Diffusion",
                                    "Artificial_Diffusion..."),
                null, (EquControl) null, null);
    }
}
