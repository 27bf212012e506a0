/*
 * Produces the HTML boundary-condition formula shown in an equation dialog for the current
 * boundary selection. update reads the first selected entry's boundary type, periodic type, source
 * choices, wave type and port data from the dialog's local equation. It also checks whether the
 * subdomain next to the first selected boundary specifies materials through relative permittivity.
 * Boundary types are then matched one by one, and the text each adds is shaped by the formulation
 * code equform. The result goes back as the single equation string declared to the superclass.
 */
package com.mivalio.em;

import com.mivalio.api.client.EquDescription;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Equ;
import com.mivalio.util.CoreUtil;
import com.mivalio.util.FlApiUtil;

public class ElectromagneticWaves_BndDescr extends EquDescription {

    private ApplMode app;
    private EquDlg dlg;
    private String equform;

    public ElectromagneticWaves_BndDescr(ApplMode app, EquDlg dlg, String equform) {
        // One equation line, filled by setEqu in update.
        super(1);
        this.app = app;
        this.dlg = dlg;
        this.equform = equform;
    }

    public void update() {
        // The placeholder matches no boundary or periodic type, so an empty selection ends with an
        // empty formula.
        String bnd = "dummy";
        String per = "dummy";

        int sdim = app.getNSDims();
        Equ localEqu = dlg.getLocalEqu();
        // Equation set at the model's full dimension, read below by subdomain index to find the
        // material mode of the neighbouring subdomain.
        Equ eqs = app.getEqu(sdim);
        int[] sel = dlg.getSelInd();
        int[] selBnd = dlg.getSelection();
        // These flags only choose among the three surface-current forms.
        boolean domain = dlg.isDomainTypeSelected(2);
        boolean interior = dlg.isDomainTypeSelected(3) || dlg.isDomainTypeSelected(50);
        String scsource = "";
        String mbsource = "";
        String portnr = "";
        String wavetype = "";
        int port = 0;
        boolean epsr_s = false;
        boolean epsr_sel = false;
        // Eigenvalue codes count as scattered forms, so they share the zero right-hand sides. For
        // example, "EigE" sets isEfield, isEig and isSc, while "Time" sets only isTime.
        boolean isEfield = equform.equals("HaE") || equform.equals("EigE");
        boolean isTime = equform.equals("Time");
        boolean isEig = equform.equals("EigE") || equform.equals("EigH");
        boolean isSc = equform.equals("ScH") || equform.equals("ScE") || isEig;
        if (sel.length > 0) {
            bnd = localEqu.get("type").get(sel[0]).get();
            per = localEqu.get("pertype").get(sel[0]).get();
            if (selBnd.length > 0) {
                // If the boundary has no adjacent subdomain, subdomain 0 is used; epsr_s becomes
                // true only when that subdomain's matparams is "(epsr)".
                int[] subs = FlApiUtil.adjacentSubdomains(CoreUtil.getCurrFem(), app, selBnd[0]);
                int sel2 = subs.length > 0 ? subs[0] : 0;
                epsr_s = eqs.get("matparams").get(sel2).get().equals("(epsr)");
            }
            // epsr_sel reads the selected entry's own material mode, unlike epsr_s, and is used
            // only by the impedance forms.
            epsr_sel = localEqu.get("matparams").get(sel[0]).get().equals("(epsr)");
            scsource = localEqu.get("scsource").get(sel[0]).get();
            wavetype = localEqu.get("wavetype").get(sel[0]).get();
            mbsource = localEqu.get("mbsource").get(sel[0]).get();
            port = localEqu.get("inport").get(sel[0]).getInt();
            // The port number is kept as plain text because it is only used as a subscript.
            portnr = localEqu.get("portnr").get(sel[0]).getPlain(0, 0);
        }
        String str = "";
        // bnd holds a single value and each block tests a different value, or the same value under
        // opposite isSc conditions, so at most one block adds text.
        if (bnd.equals("(H)")) str = new StringBuffer().append(str).append("<b>n</b> × <b>H</b> = <b>n</b> × <b>H</b><sub>0</sub>").toString();
        // With both flags set, the exterior and interior forms are joined; with only domain set,
        // the exterior form is shown; otherwise the jump form across the boundary is shown.
        if (bnd.equals("(Js)")) if (domain && interior) str = new StringBuffer().append(str).append("-<b>n</b> × <b>H</b> = <b>J</b><sub>s</sub>, <b>n</b> × (<b>H</b><sub>1</sub> - <b>H</b><sub>2</sub>) = <b>J</b><sub>s</sub>").toString(); else if (domain) str = new StringBuffer().append(str).append("-<b>n</b> × <b>H</b> = <b>J</b><sub>s</sub>").toString(); else str = new StringBuffer().append(str).append("<b>n</b> × (<b>H</b><sub>1</sub> - <b>H</b><sub>2</sub>) = <b>J</b><sub>s</sub>").toString();
        if (bnd.equals("(H0)")) str = new StringBuffer().append(str).append("<b>n</b> × <b>H</b> = <b>0</b>").toString();
        if (bnd.equals("(E)")) str = new StringBuffer().append(str).append("<b>n</b> × <b>E</b> = <b>n</b> × <b>E</b><sub>0</sub>").toString();
        if (bnd.equals("(E0)")) str = new StringBuffer().append(str).append("<b>n</b> × <b>E</b> = <b>0</b>").toString();
        if (bnd.equals("(A)")) str = new StringBuffer().append(str).append("<b>n</b> × <b>A</b> = <b>n</b> × <b>A</b><sub>0</sub>").toString();
        if (bnd.equals("(SC)")) {
            // fieldexp is E for E-field forms, scE or scH for the scattered forms, and H
            // otherwise; fieldperm is the other field, used when the source is given in that
            // field.
            String fieldexp = isEfield ? "E" : equform.equals("ScE") ? "scE" : equform.equals("ScH") ? "scH" : "H";
            String fieldperm = isEfield ? "H" : "E";
            // The time form builds its source either from E0 or from the time derivative and
            // damping terms of A0, depending on scsource.
            if (isTime) {
                str = new StringBuffer().append(str).append("μ<sub>0</sub><b>n</b> × <b>H</b> = (μ<sub>0</sub>ε/μ<sub>r</sub>)<sup>1/2</sup> ( <b>n</b> ×").toString();
                if (scsource.equals("(E)")) str = new StringBuffer().append(str).append(" (<b>E</b><sub>0</sub> ").toString(); else str = new StringBuffer().append(str).append(" ((-∂<b>A</b><sub>0</sub>/∂t - σ/(2ε)<b>A</b><sub>0</sub>) ").toString();
                str = new StringBuffer().append(str).append("× (<b>n</b>-<b>k</b>)) - <b>n</b> ×").toString();
                if (scsource.equals("(E)")) str = new StringBuffer().append(str).append(" (<b>E</b> ").toString(); else str = new StringBuffer().append(str).append(" ((-∂<b>A</b>/∂t - σ/(2ε)<b>A</b>) ").toString();
                str = new StringBuffer().append(str).append("× <b>n</b>))").toString();
            } else {
                // The wave-type factor is plain "jk" for "(plane)", "(jk + 1/(2r))" for "(cyl)",
                // and "(jk + 1/r)" for any other type.
                str = new StringBuffer().append(str).append("<b>n</b> × (∇ × <b>").append(fieldexp).append("</b>) - ").append(wavetype.equals("(plane)") ? "" : "(").append("jk").append(wavetype.equals("(plane)") ? "" : new StringBuffer().append(" + 1/").append(wavetype.equals("(cyl)") ? "(2" : "").append("r").append(wavetype.equals("(cyl)") ? ")" : "").toString()).append(wavetype.equals("(plane)") ? "" : ")").append("<b>n</b> ").append('×').append(" (<b>").append(fieldexp).append("</b> ").append('×').append(" <b>n</b>) = ").toString();
                // When the source field matches the formulation's field (E with an E-field form, H
                // otherwise), the source term uses that field directly.
                if ((!isSc) && ((isEfield && scsource.equals("(E)")) || ((!isEfield) && scsource.equals("(H)"))))
                    str = new StringBuffer().append(str).append("-<b>n</b> × (<b>").append(fieldexp).append("</b><sub>0</sub> ").append('×').append(" ").append(wavetype.equals("(plane)") ? "" : "(").append("jk(<b>n</b> - <b>k</b>)").append(wavetype.equals("(plane)") ? "" : new StringBuffer().append(" + <b>n</b>/").append(wavetype.equals("(cyl)") ? "(2" : "").append("r").append(wavetype.equals("(cyl)") ? ")" : "").toString()).append(")").toString();
                else if (!isSc) {
                    // Otherwise the source is written in the other field and scaled by a wave
                    // impedance: (μ/ε)^1/2 when the neighbour uses epsr, else (μ0/ε0)^1/2/n. The H
                    // form takes a leading minus and swaps μ and ε.
                    str = new StringBuffer().append(str).append(isEfield ? "" : "-").append(epsr_s ? new StringBuffer().append("(").append(isEfield ? 'μ' : 'ε').append("/").append(isEfield ? 'ε' : 'μ').append(")<sup>1/2</sup>").toString() : new StringBuffer().append("(").append(isEfield ? 'μ' : 'ε').append("<sub>0</sub>/").append(isEfield ? 'ε' : 'μ').append("<sub>0</sub>)<sup>1/2</sup>/n").toString()).toString();
                    str = new StringBuffer().append(str).append("<b>n</b> × ((<b>k</b> ×<b>").append(fieldperm).append("</b><sub>0</sub>) ").append('×').append(" ").append(wavetype.equals("(plane)") ? "" : "(").append("jk(<b>n</b> - <b>k</b>)").append(wavetype.equals("(plane)") ? "" : new StringBuffer().append(" + <b>n</b>/").append(wavetype.equals("(cyl)") ? "(2" : "").append("r").append(wavetype.equals("(cyl)") ? ")" : "").toString()).append(")").toString();
                }
                // Scattered and eigen forms end with 0; other forms multiply by the plane-wave
                // phase factor.
                if (isSc) str = new StringBuffer().append(str).append("0").toString(); else str = new StringBuffer().append(str).append("exp(-j<b>k</b>∙<b>r</b>)").toString();
            }
        }
        // Port boundaries in scattered or eigen forms fall here, and in no other form, so each
        // port is shown by exactly one of this block or the S-parameter block.
        if ((bnd.equals("(M)")) || (bnd.equals("(port)") && isSc)) {
            String fieldexp = isEfield ? "E" : equform.equals("ScE") ? "scE" : equform.equals("ScH") ? "scH" : "H";
            // This branch covers H-field forms including "ScH"; the else branch covers E-field
            // forms and "ScE".
            if (!isEfield && !equform.equals("ScE")) {
                str = new StringBuffer().append(str).append("<b>n</b> × (∇ × <b>").append(fieldexp).append("</b>) - j").append('β').append("<b>n</b> ").append('×').append(" (<b>").append(fieldexp).append("</b> ").append('×').append(" <b>n</b>) = ").toString();
                // A source in the form's own field gives a -2jβ term; otherwise the source comes
                // from E0 with ε or nε0, chosen by epsr_s.
                if (mbsource.equals("(H)") && !isSc) str = new StringBuffer().append(str).append("-2jβ<b>n</b> × (<b>H</b><sub>0</sub> × <b>n</b>)").toString();
                else {
                    if (isSc) str = new StringBuffer().append(str).append("0").toString(); else {
                        str = new StringBuffer().append(str).append("2jω").toString();
                        str = new StringBuffer().append(str).append(epsr_s ? "ε" : "nε<sub>0</sub>").toString();
                        str = new StringBuffer().append(str).append("<b>n</b> × <b>E</b><sub>0</sub>").toString();
                    }
                }
            } else {
                str = new StringBuffer().append(str).append("<b>n</b> × (∇ × <b>").append(fieldexp).append("</b>) - j").append('β').append("<b>n</b> ").append('×').append(" (<b>").append(fieldexp).append("</b> ").append('×').append(" <b>n</b>) = ").toString();
                if (mbsource.equals("(E)") && !isSc) str = new StringBuffer().append(str).append("-2jβ<b>n</b> × (<b>E</b><sub>0</sub> × <b>n</b>)").toString(); else {
                    if (isSc) str = new StringBuffer().append(str).append("0").toString(); else {
                        // Here the E0 source term is replaced by an H0 term, and epsr_s chooses
                        // between μ and μ0.
                        str = new StringBuffer().append(str).append("-2jωμ").toString();
                        str = new StringBuffer().append(str).append(epsr_s ? "" : "<sub>0</sub>").toString();
                        str = new StringBuffer().append(str).append("<b>n</b> × <b>H</b><sub>0</sub>").toString();
                    }
                }
            }
        }
        // epsr_sel chooses (ε - jσ/ω)^1/2 over n ε0^1/2, and μ over μ0.
        if (bnd.equals("(IM)")) {
            if (!isEfield && !equform.equals("ScE")) {
                if (epsr_sel) str = new StringBuffer().append(str).append("-(ε - jσ/ω)<sup>1/2</sup>").toString(); else str = new StringBuffer().append(str).append("-n ε<sub>0</sub><sup>1/2</sup>").toString();
                str = new StringBuffer().append(str).append("<b>n</b> × <b>E</b> + μ").toString();
                if (!epsr_sel) str = new StringBuffer().append(str).append("<sub>0</sub>").toString();
                str = new StringBuffer().append(str).append("<sup>1/2</sup><b>n</b> × (<b>H</b> × <b>n</b>) = <b>0</b>").toString();
            } else {
                str = new StringBuffer().append(str).append('μ').toString();
                if (!epsr_sel) str = new StringBuffer().append(str).append("<sub>0</sub>").toString();
                str = new StringBuffer().append(str).append("<sup>1/2</sup><b>n</b> × <b>H</b>").toString();
                if (epsr_sel) str = new StringBuffer().append(str).append(" + (ε - jσ/ω)<sup>1/2</sup>").toString(); else str = new StringBuffer().append(str).append(" + n ε<sub>0</sub><sup>1/2</sup>").toString();
                str = new StringBuffer().append(str).append("<b>n</b> × (<b>E</b> × <b>n</b>) = ").toString();
                if (epsr_sel) str = new StringBuffer().append(str).append("-(ε - jσ/ω)<sup>1/2</sup>").toString(); else str = new StringBuffer().append(str).append("-n ε<sub>0</sub><sup>1/2</sup>").toString();
                str = new StringBuffer().append(str).append("-<b>n</b> × (<b>E</b><sub>s</sub> × <b>n</b>)").toString();
            }
        }
        if (bnd.equals("(sIM)")) {
            // In H forms the jump is taken in E and η multiplies the H term; in E and "ScE" forms
            // the roles swap and the right-hand side becomes a surface E source.
            if (!isEfield && !equform.equals("ScE")) str = new StringBuffer().append(str).append("<b>n</b> × (<b>E</b><sub>1</sub> - <b>E</b><sub>2</sub>)").toString(); else str = new StringBuffer().append(str).append("η<b>n</b> × (<b>H</b><sub>1</sub> - <b>H</b><sub>2</sub>)").toString();
            str = new StringBuffer().append(str).append(" - ").toString();
            if (!isEfield && !equform.equals("ScE")) str = new StringBuffer().append(str).append("η<b>n</b> × (<b>H</b> ").toString(); else str = new StringBuffer().append(str).append("<b>n</b> × (<b>E</b> ").toString();
            str = new StringBuffer().append(str).append("× <b>n</b>) = ").toString();
            if (!isEfield && !equform.equals("ScE")) str = new StringBuffer().append(str).append("0").toString();
            else str = new StringBuffer().append(str).append("<b>n</b> × (<b>E</b><sub>s</sub> × <b>n</b>)").toString();
        }
        if (bnd.equals("(cont)")) {
            str = new StringBuffer().append(str).append("<b>n</b> × (<b>H</b><sub>1</sub> - <b>H</b><sub>2</sub>) = <b>0</b>").toString();
            // Continuity of E is left out of the time form.
            if (!isTime) str = new StringBuffer().append(str).append(", <b>n</b> × (<b>E</b><sub>1</sub> - <b>E</b><sub>2</sub>) = <b>0</b>").toString();
        }
        if (bnd.equals("(port)") && !isSc) {
            // When inport is 1, the port's own mode field is subtracted in the numerator. With
            // portnr "2", the text reads S = ∫(E - E2)∙E2 / ∫E2∙E2.
            if (port == 1) {
                str = new StringBuffer().append(str).append("S  = ∫(<b>E</b> - <b>E</b><sub>").append(portnr).append("</sub>)").append('∙').append("<b>E</b><sub>").append(portnr).append("</sub> / ").append('∫').append("<b>E</b><sub>").append(portnr).append("</sub>").append('∙').append("<b>E</b><sub>").append(portnr).append("</sub>").toString();
            } else str = new StringBuffer().append(str).append("S = ∫<b>E</b>∙<b>E</b><sub>").append(portnr).append("</sub> / ").append('∫').append("<b>E</b><sub>").append(portnr).append("</sub>").append('∙').append("<b>E</b><sub>").append(portnr).append("</sub>").toString();
        }
        if (bnd.equals("(lport)")) str = new StringBuffer().append(str).append("Z  = V<sub>").append(portnr).append("</sub>/I<sub>").append(portnr).append("</sub>").toString();
        if (bnd.equals("(cport)")) str = new StringBuffer().append(str).append("V<sub>cir</sub>  = V<sub>").append(portnr).append("</sub>, I<sub>").append(portnr).append("</sub> = I<sub>cir</sub>").toString();
        if (bnd.equals("(periodic)")) {
            // The field letter comes from app's state, not from equform: A for the time form, E
            // for E-field, otherwise H.
            String fieldexp = ((RfApplMode)app).isTime() ? "A" : ((RfApplMode)app).isEfield() ? "E" : "H";
            // Any periodic type other than these three adds nothing.
            if (per.equals("(sym)")) str = new StringBuffer().append(str).append("<b>").append(fieldexp).append("</b><sub>dst</sub> = <b>").append(fieldexp).append("</b><sub>src</sub>").toString(); else if (per.equals("(antisym)")) str = new StringBuffer().append(str).append("<b>").append(fieldexp).append("</b><sub>dst</sub> = -<b>").append(fieldexp).append("</b><sub>src</sub>").toString(); else if (per.equals("(floque)")) str = new StringBuffer().append(str).append("<b>").append(fieldexp).append("</b><sub>dst</sub> = <b>").append(fieldexp).append("</b><sub>src</sub>exp(-j<b>k</b>").append('∙').append("(<b>r</b><sub>dst</sub> - <b>r</b><sub>src</sub>))").toString();
        }
        // The single-element array matches the one line declared in the constructor.
        this.setEqu(new String[]{str});
    }
}
