/*
 * Converts the Darcy's law subdomain parameters into the PDE coefficients c and f, one entry per
 * subdomain. c is a diagonal tensor rho*k/eta times the radial-axis factor. f is the source F, and
 * in time-dependent analysis the scaled time derivative of rho*epsilon is subtracted from it.
 * getMaterialParams links the material-library key kperm to the permeability coefficient k.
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
import com.mivalio.util.FlApiUtil;
import com.mivalio.util.FlHashMap;

public class DarcysLaw_Equ extends ApplEqu {

    public DarcysLaw_Equ(ApplMode appl, AppSpec appspec) {
        // Subdomains use the full space dimension.
        super(appl, appspec, appl.getNSDims());
    }

    public void defaults(SDim sdim) {
        this.get("Dts").setDefault(new CoeffValue("1"));
        this.get("epsilon").setDefault(new CoeffValue("1"));
        this.get("k").setDefault(new CoeffValue("1e-9"));
        this.get("eta").setDefault(new CoeffValue("3e-5"));
        this.get("rho").setDefault(new CoeffValue("1"));
        this.get("init").setDefault(new CoeffValue("1.013e5"));
    }

    public void compute(Fem fem, FemEqu femequ) {
        int sdim = fem.getNSDims();
        String r_axis = this.app.getSDim().getRadialAxis();
        Coeff c = femequ.get("c");
        Coeff f = femequ.get("f");
        for (int i = 0; i < this.length(); i++) {
            // The tensor is stored flat as sdim*sdim strings; entry j*(1+sdim) is the j-th
            // diagonal element, for example indices 0 and 3 when sdim is 2, and every other entry
            // stays zero.
            String[][] cStr = FlApiUtil.zeroStringArray(1, sdim*sdim);
            for (int j = 0; j < sdim; j++) {
                cStr[0][j*(1+sdim)] = r_axis + "*" + getAssignOrZero("rho", i) + "*" +
                    getAssignOrZero("k", i) + "/" + getAssignOrZero("eta", i);
            }
            c.set(i, new CoeffValue(cStr));
            // Example: with Dts = 1 in time mode, f reads as r*F - r*1*d(rho*epsilon)/dt, with r
            // the radial-axis factor.
            String fStr = r_axis + "*" + getAssignOrZero("F", i);
            if (this.app.getAnalysisProp().get().equals("time")) {
                String comp = getAssignOrZero("rho", i) + "*" + getAssignOrZero("epsilon", i);
                fStr += "-" + r_axis + "*" + getAssignOrZero("Dts", i) + "*" +
                    FlApiUtil.timeDerivative(this.app, fem, comp);
            }
            f.set(i, new CoeffValue(fStr));
        }
    } // compute

    public FlHashMap getMaterialParams() {
        // A material's kperm value fills this mode's k.
        FlHashMap matParams = new FlHashMap();
        matParams.put("kperm", "k");
        return matParams;
    }
}
