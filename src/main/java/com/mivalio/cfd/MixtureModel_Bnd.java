/*
 * Supplies the mixture-model specifics to the shared two-phase boundary equation: gas velocity
 * expressions, source names, the dispersed fraction name pair, liquid property names and a radial
 * form flag.
 */
package com.mivalio.cfd;

import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplMode;

public class MixtureModel_Bnd extends Twophase_Bnd
{
    public MixtureModel_Bnd(ApplMode mode, AppSpec spec) {
        super(mode, spec);
    }

    protected String[] getGasVelocityNames() {
        String[] dims = this.dimCompute();
        // Each gas velocity is a mixture component plus (1-cd) times its slip velocity, e.g.
        // (u+(1-cd)*uslip) with assigned names filled in. The first three dimCompute names are
        // always read.
        String slipFactor = "+(1-" + this.getAssign("cd") + ")*";
        return new String[]{
                "(" + dims[0] + slipFactor + this.getAssign("uslip") + ")",
                "(" + dims[1] + slipFactor + this.getAssign("vslip") + ")",
                "(" + dims[2] + slipFactor + this.getAssign("wslip") + ")"
        };
    }

    protected String[] getSourceNames() {
        return new String[]{"Nphi", "Nn"};
    }

    protected String[] getRhogeffNames(int index) {
        return new String[]{"phid0", this.getAssignOrZero("phid0", index)};
    }

    protected String[] getLiquidPropertyNames() {
        return new String[]{"rho", "eta"};
    }

    protected boolean isRadialForm() {
        return true;
    }
}
