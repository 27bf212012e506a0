/*
 * Produces the domain equation text for the dialog from the constitutive relation of the first
 * selected domain. The text is rebuilt only when that relation differs from oldConstrel. Reduced
 * models insert the -μHext term, and parentheses where needed. Nonlinear relations show only the
 * divergence of B.
 */
package com.mivalio.em;

import com.mivalio.api.ConstitutiveRelation;
import com.mivalio.api.ConstitutiveRelationMagnetic;
import com.mivalio.api.client.EquDescription;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.Equ;

public class MagnetostaticsNoCurrents_EquDescr extends EquDescription {
    private ApplMode app;
    private EquDlg dlg;
    private String oldConstrel;

    public MagnetostaticsNoCurrents_EquDescr(ApplMode app, EquDlg dlg) {
        super(1);
        this.app = app;
        this.dlg = dlg;
    }

    public void update() {
        // "dummy" matches none of the named relation types, so it falls through to the plain μ0μr
        // form.
        String constrel = "dummy";
        ConstitutiveRelation crel = ConstitutiveRelationMagnetic.InstanceFaraday();
        Equ locEqu = dlg.getLocalEqu();
        int[] ind = dlg.getSelInd();
        if (ind.length > 0) {
            Coeff constrelc = crel.getCoeff(locEqu);
            if (constrelc != null) {
                constrel = constrelc.get(ind[0]).get();
            }
        } else {
            constrel = "dummy";
        }
        if (!constrel.equals(oldConstrel)) {
            String s = "-\u2207\u2219";
            // In the reduced case t3 and t4 wrap the gradient and the Hext term so that the
            // divergence applies to both.
            String t2 = ((MagnetostaticsNoCurrents) app).isReduced() ? " - \u03bc<b>H</b><sub>ext</sub>" : "";
            String t3 = ((MagnetostaticsNoCurrents) app).isReduced() ? "(" : "";
            String t4 = ((MagnetostaticsNoCurrents) app).isReduced() ? ")" : "";
            // Stored relation values carry surrounding parentheses, so each type name from crel is
            // wrapped before comparing.
            if (constrel.equals("(" + crel.getScalarType() + ")")) {
                s = s + "(\u03bc<sub>0</sub>\u2207" + app.getDim()[0] + " - " + '\u03bc' + "<sub>0</sub><b>M</b> " + t2 + ") = 0";
            } else if (constrel.equals("(" + crel.getGeneralType() + ")")) {
                s = s + "(\u03bc<sub>0</sub>\u03bc<sub>r</sub>\u2207" + app.getDim()[0] + " - <b>B</b><sub>r</sub> " + t2 + ") = 0";
            } else {
                // Both the nonlinear and the anisotropic nonlinear relations give the text -∇∙B =
                // 0.
                if (constrel.equals("(" + crel.getNonlinearType() + ")") ||
                    constrel.equals("(" + crel.getAnisoNonlinearType() + ")")) {
                    s = s + "<b>B</b> = 0";
                } else {
                    s = s + t3 + '\u03bc' + "<sub>0</sub>" + '\u03bc' + "<sub>r</sub>" + '\u2207'
                                + app.getDim()[0] + t2 + t4 + " = 0";
                }
            }
            setEqu(new String[] {s});
            oldConstrel = constrel;
        }
    }
}
