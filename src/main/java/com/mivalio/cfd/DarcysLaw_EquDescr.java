/*
 * Builds the HTML form of the domain equation for the dialog, adding a time-derivative term in
 * front of the divergence term when the analysis property equals time. It recomputes the text on
 * every call.
 */
package com.mivalio.cfd;

import com.mivalio.api.client.EquDescription;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.server.ApplMode;

public class DarcysLaw_EquDescr extends EquDescription {
    private ApplMode app;
    private EquDlg dlg;
    private String oldSolver;

    public DarcysLaw_EquDescr(ApplMode app, EquDlg dlg) {
        super(1);
        this.app = app;
        this.dlg = dlg;
    }

    public void update() {
        String p = this.app.getDim()[0];
        String equation = "";
        if (this.app.getAnalysisProp().equals("time")) {
            equation += "\u03b4<sub>ts</sub>\u2202(\u03c1\u03b5)/\u2202t + ";
        }
        equation += "\u2207\u2219(\u03c1(-\u03ba/\u03b7\u2207" + p + ")) = F";
        this.setEqu(new String[] { equation });
    }
}
