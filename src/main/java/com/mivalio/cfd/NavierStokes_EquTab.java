/*
 * Lays out the physics coefficients tab: a header row, then density and viscosity rows chosen from
 * the app's settings, then rows appended by NavierStokes_Util.addTabRows. The counter r advances
 * once per added row, so row numbers stay consecutive whichever optional rows are skipped.
 */
package com.mivalio.cfd;

import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.EquListbox;
import com.mivalio.api.client.LibEquTab;

public class NavierStokes_EquTab extends LibEquTab {

    public NavierStokes_EquTab(EquDlg dlg, NavierStokes app) {
        super(dlg, "Coefficients_tab", "Physics", 
              "Fluid_properties_and_sources/sinks", "material");

        int r=1;
        this.addHeaders(r++,new String[] { "Quantity",
                                           null,null,
                                           "Value/Expression", 
                                           "Description" });

        // Density not needed if mems, inertia and weakly compressible flow are all on.
        if (!app.isMems() || app.getInertialTerm().equals("Off") ||
            app.getWeakCompFlow().equals("Off")) {
            this.addRow(r++,null,"#<html>"+'\u03c1',
                        new EquEdit(dlg,"rho_edit","rho"),
                        "Density");
        }

        // Non-Newtonian buttons.
        if (app.getNonNewtonian().equals("On")) {
            
            // Flow model buttons.
            String[][] tlist = app.getValidValues(app.getNSDims(), 
                                                  "type_visc");
            // tlist[0] and tlist[1] become the listbox's two value lists. Choosing user, power or
            // carreau enables, respectively, the eta0_edit1 field, Power_tab or Carreau_tab.
            EquListbox equ_tlist = new EquListbox(dlg,"type_visc_list",
                                                  "type_visc",
                                                  tlist[0],tlist[1]);
            this.addRow(r++,null,"Viscosity_model:",equ_tlist,null);
            equ_tlist.setEnableControls("user",new String[] { "eta0_edit1" });
            equ_tlist.setEnableControls("power",new String[] { "Power_tab" });
            equ_tlist.setEnableControls("carreau",new String[] { "Carreau_tab" });
            
            this.addRow(r++,null,"#<html>"+'\u03b7',new EquEdit(dlg,"eta0_edit1","eta0"),
                        "User_defined_viscosity");
        }
        else {
            this.addRow(r++,null,"#<html>"+'\u03b7',
                        new EquEdit(dlg,"eta_edit","eta"),
                        "Dynamic_viscosity");
        }

        // r is the next unused row index here, so the helper's rows continue directly after the
        // viscosity row.
        NavierStokes_Util.addTabRows(this, dlg, app, r);
        
    }

}
