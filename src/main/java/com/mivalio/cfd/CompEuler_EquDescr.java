/*
 * Produces the HTML equation text for the domain equations in three rows: continuity, momentum and
 * the e equation, written with the fourth dependent-variable name. update rebuilds the text only
 * when the analysis type has changed since its last call, and transient analysis prefixes each row
 * with its time-derivative term.
 */
package com.mivalio.cfd;

import com.mivalio.api.client.EquDescription;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.server.ApplMode;

public class CompEuler_EquDescr extends EquDescription {
    private ApplMode app;
    private EquDlg dlg;
    /**
     * Last analysis type rendered; null at first, so the first update always builds the text.
     */
    private String oldAnalysis;

    public CompEuler_EquDescr(ApplMode app, EquDlg dlg) {
        super(1);
        this.app = app;
        this.dlg = dlg;
    }

    public String getTitle() {
        return "Equations";
    }

    public void update() {
        String analysis = this.app.getAnalysisProp().get();
        String et = this.app.getDim()[3];
        if (analysis.equals(this.oldAnalysis)) {
            return;
        }
        String xt = "";
        String u = "";
        String e = "";
        if (analysis.equals("time")) {
            xt = new StringBuffer().append(xt).append("\u2202ρ/\u2202t + ").toString();
            u = new StringBuffer().append(u).append("\u2202<b>u</b>/\u2202t + ").toString();
            e = new StringBuffer().append(e).append('\u2202').append(et).append("/").append('\u2202').append("t + ").toString();
        }
        String rho = new StringBuffer().append(xt).append("(<b>u</b>\u2219\u2207)ρ + ρ\u2207\u2219<b>u</b> = 0").toString();
        String eu = new StringBuffer().append(u).append("(<b>u</b>\u2219\u2207)<b>u</b> + 1/ρ\u2207").append(et).append(" = 1/").append('ρ').append("<b>F</b>").toString();
        String eet = new StringBuffer().append(e).append("(<b>u</b>\u2219\u2207)").append(et).append(" + ").append('γ').append(et).append('\u2207').append('\u2219').append("<b>u</b> = (").append('γ').append(" - 1)(Q - <b>u</b>").append('\u2219').append("<b>F</b>)").toString();
        // Recorded only after a full rebuild, so a repeated call with the same analysis skips the
        // work.
        this.oldAnalysis = analysis;
        setEqu(new String[]{rho, eu, eet});
    }

    public int getRows() {
        return 3;
    }
}
