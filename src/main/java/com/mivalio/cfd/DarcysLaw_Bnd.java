/*
 * Turns each boundary's condition type into the boundary coefficients g, h and r, one entry per
 * boundary. compute first resets every entry to its default and then sets only what the chosen
 * type needs. When an older model is imported, updateEnumerated renames stored type values and
 * redraws borders, and updateAfterExpanding renames the pressure coefficient.
 */
package com.mivalio.cfd;

import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.SDim;
import com.mivalio.api.server.XFemImporter;
import com.mivalio.util.FlException;
import com.mivalio.util.UpdateModelUtil;

import java.util.HashMap;

public class DarcysLaw_Bnd extends ApplEqu {

    public DarcysLaw_Bnd(ApplMode appl, AppSpec appspec) {
        // Boundaries have one dimension fewer than the space, so the coefficient arrays are sized
        // on that dimension.
        super(appl, appspec, appl.getNSDims() - 1);
    }

    /**
     * N0 is the general default; the indexed overloads put cont on entries 3 and 50 only.
     */
    public void defaults(SDim sdim) {
        get("type").setDefault(new CoeffValue("N0"));
        get("type").setDefault(3, new CoeffValue("cont"));
        get("type").setDefault(50, new CoeffValue("cont"));
    }

    public void compute(Fem fem, FemEqu femequ) {
        Coeff type = get("type");
        Coeff g = femequ.get("g");
        Coeff h = femequ.get("h");
        Coeff r = femequ.get("r");
        String r_axis = this.app.getSDim().getRadialAxis();
        for (int i = 0; i < length(); i++) {
            // Resetting before the type check means that switching a boundary from P to another
            // type leaves no stale h or r behind.
            g.set(i, g.getDefault());
            h.set(i, h.getDefault());
            r.set(i, r.getDefault());
            // Stored type values carry parentheses, so the checks below compare against "(N)"
            // rather than "N".
            String type_i = type.get(i).get();
            if (type_i.equals("(N)")) {
                // The inflow condition is a mass flux: inward velocity N times density rho, scaled
                // by the radial-axis factor, the same factor the domain coefficients use.
                g.set(i,
                        new CoeffValue(r_axis + "*(" + getAssignOrZero("N", i) + "*" + getAssign("rho") + ")"));
            } else if (type_i.equals("(N0)")) {
                // N0 and ax keep the defaults set just above.
                ;
            } else if (type_i.equals("(ax)")) {
                ;
            } else if (type_i.equals("(P)")) {
                // Pressure condition: h = 1 with r = p0 constrains the dependent variable to p0.
                h.set(i, new CoeffValue("1"));
                r.set(i, new CoeffValue(getAssignOrZero("p0", i)));
            }
        }
    } // compute

    protected Object[][] updateEnumerated(XFemImporter newmod,
            HashMap filenameToAppMap, Fem fem, String modNameInNewMod) {
        Coeff type = this.get("type");
        // Older stored values are mapped to current ones: p becomes P and M becomes N0.
        UpdateModelUtil.updateEnumeratedValue(type, "p", "P");
        UpdateModelUtil.updateEnumeratedValue(type, "M", "N0");

        // One row, for the single type coefficient; N0 and N are each paired with cont for the
        // border update.
        Object[][] coeffToBorder = new Object[1][];
        coeffToBorder[0] = UpdateModelUtil.updateBoundaryBorder(
            this, this.app, type, new String[] {"N0", "N"},
            new String[] {"N0", "N"},
            new String[] {"cont", "cont"}, fem);
        return coeffToBorder;
    }

    protected void updateAfterExpanding(XFemImporter newmod,
            HashMap filenameToAppMap, String modNameInNewMod) throws FlException {
        // Possibly update coefficient name:
        UpdateModelUtil.updateCoeffToNewName(this, newmod,
            "p", "p0", filenameToAppMap, modNameInNewMod);
    }
}
