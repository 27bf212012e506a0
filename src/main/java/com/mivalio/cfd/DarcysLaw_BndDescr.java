/*
 * Builds the HTML equation shown for the boundary condition of the first selected boundary in the
 * equation dialog. It reads the type from the dialog's local copy of the boundary settings. The
 * text is rebuilt only when that type differs from the one cached in oldType.
 */
package com.mivalio.cfd;

import com.mivalio.api.client.EquDescription;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.Equ;

public class DarcysLaw_BndDescr extends EquDescription {

    private ApplMode app;
    private EquDlg dlg;
    /**
     * Starts as null, so the first call to update always builds an equation.
     */
    private String oldType;

    public DarcysLaw_BndDescr(ApplMode app, EquDlg dlg) {
        super(1);
        this.app = app;
        this.dlg = dlg;
    }

    public void update() {
        // dummy stands for no selection or no type coefficient; it matches no branch, so an empty
        // equation is set and cached.
        String type = "dummy";
        Equ equ = this.dlg.getLocalEqu();
        int[] selInd = this.dlg.getSelInd();
        // The first dependent-variable name is the pressure symbol used in the text.
        String p = this.app.getDim()[0];
        if(selInd.length > 0) {
            Coeff typeCoeff = equ.get("type");
            if(typeCoeff != null) {
                type = typeCoeff.get(selInd[0]).get();
            } else {
                type = "dummy";
            }
        }
        // Skipping an unchanged type avoids resetting the displayed equation on every update.
        if(!type.equals(oldType)) {
            String equation = "";
            if(type.equals("(P)")) {
                equation = equation + p + " = p<sub>0</sub>";
            } else if(type.equals("(N)")) {
                equation = equation + "-<b>n</b>\u2219<b>u</b> = u<sub>0</sub>; <b>u</b> = -\u03ba/\u03b7\u2207" + p ;
            } else if(type.equals("(N0)")) {
                equation = equation + "-<b>n</b>\u2219<b>u</b> = 0; <b>u</b> = -\u03ba/\u03b7\u2207" + p;
            } else if(type.equals("(ax)")) {
                // For the axis condition, the first spatial coordinate name is set to zero.
                equation = equation + this.app.getSDim().sDimCompute()[0] + " = 0";
            } else if(type.equals("(cont)")) {
                equation = equation + "-<b>n</b>\u2219(\u03c1<sub>1</sub><b>u</b><sub>1</sub> - \u03c1<sub>2</sub><b>u</b><sub>2</sub>) = 0; <b>u</b> = -\u03ba/\u03b7\u2207" + p;
            }
            this.setEqu(new String[] {
                equation
            });
            oldType = type;
        }
    }
}
