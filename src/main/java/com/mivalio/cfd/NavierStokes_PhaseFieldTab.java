/*
 * Builds the phase field tab: a header row followed by editable rows for chi, epsilon and dfdphi,
 * shown as χ, ε and ∂f/∂ɸ. Each description comes from the app for its largest space dimension m,
 * and ver gives the rows consecutive indices starting after the header.
 */
package com.mivalio.cfd;

import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.server.ApplMode;

/**
 * Phase Field tab
 *   Has dialog controls for
 *       inputting the phase field parameters
 */
public class NavierStokes_PhaseFieldTab extends EquTab {


    public NavierStokes_PhaseFieldTab(EquDlg dlg, ApplMode app) {
        super(dlg,"PhaseField_tab","Phase_Field","Phase_Field_parameters");
        
        int m = app.getSDimMax();

        int ver = 1;

        this.addHeaders(ver++, new String[] { "Quantity", null, null, "Value/Expression", "Description" });

        String e;
        String eq;
        
        // chi
        e = "#<html>"+'\u03c7';
        eq = "chi";
        this.addRow(ver++,null,e,new EquEdit(dlg,"chi_edit",eq),
                    app.getCoeffDescr(m,eq));

        // epsilon
        e = "#<html>"+'\u03b5';
        eq = "epsilon";
        this.addRow(ver++,null,e,new EquEdit(dlg,"epsilon_edit",eq),
                    app.getCoeffDescr(m,eq));
        
        //  dfdphi
        e = "#"+'\u2202'+"f/"+'\u2202'+'\u0278';
        // Unlike the other two rows, this label has no '#<html>' prefix after the leading '#'.
        eq = "dfdphi";
        this.addRow(ver++,null,e,new EquEdit(dlg,"dfdphi_edit",eq),
                    app.getCoeffDescr(m,eq));
    }
}
