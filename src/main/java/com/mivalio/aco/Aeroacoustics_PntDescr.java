/*
 * Rebuilds the HTML text of the source equation shown in the dialog. The time term depends on the
 * analysis property: transient analysis uses a time derivative of the potential, and any other
 * analysis uses i times angular frequency times the potential.
 */
package com.mivalio.aco;

import com.mivalio.api.client.EquDescription;
import com.mivalio.api.server.ApplMode;

public class Aeroacoustics_PntDescr extends EquDescription {

    private ApplMode app;

    public Aeroacoustics_PntDescr(ApplMode app) {
        super(1);
        this.app = app;
    }

    public void update() {
        String phi = "\u0278";
        String analysis = this.app.getAnalysisProp().get();
        String acusttime = new StringBuffer().append("\u2207\u2219(\u03c1\u2207").append(phi).append(" - <b>V</b>").append('\u03c1').append("/c<sub>s</sub><sup>2</sup>(").toString();
        // Every analysis value other than "trans" takes the frequency-domain form.
        acusttime = analysis.equals("trans") ? new StringBuffer().append(acusttime).append('\u2202').append(phi).append("/\u2202t").toString() : new StringBuffer().append(acusttime).append("i\u03c9").append(phi).toString();
        acusttime = new StringBuffer().append(acusttime).append(" + (\u2207").append(phi).append('\u2219').append("<b>V</b>))) = m'").toString();
        this.setEqu(new String[]{acusttime});
    }
}
