/*
 * Builds the level set tab: a header row followed by editable gamma and epsilon rows, whose
 * descriptions the app supplies for its largest space dimension m.
 */
package com.mivalio.cfd;

import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.server.ApplMode;

/**
 * Level Set tab
 *   Has dialog controls for
 *       inputting reinitialization parameter and interface thickness
 */
public class NavierStokes_LevelSetTab extends EquTab {

    public NavierStokes_LevelSetTab(EquDlg dlg, ApplMode app) {
        super(dlg,"LevelSet_tab","Level_Set",
              "Level_Set_parameters");

        int m = app.getSDimMax();

        int ver = 1;

        this.addHeaders(ver++, new String[] { "Quantity", null, null, "Value/Expression", "Description" });


        // gamma
        String e = "#<html>"+'\u03b3';  
        String eq = "gamma";  
        // ver starts at 1 for the header, which puts gamma on row 2 and epsilon on row 3.
        this.addRow(ver++,null,e,new EquEdit(dlg,"gamma_edit",eq),
                    app.getCoeffDescr(m,eq));  

        // epsilon
        e = "#<html>"+'\u03b5';
        eq = "epsilon";
        this.addRow(ver++,null,e,new EquEdit(dlg,"epsilon_edit",eq),
                    app.getCoeffDescr(m,eq));
        
    }
}
