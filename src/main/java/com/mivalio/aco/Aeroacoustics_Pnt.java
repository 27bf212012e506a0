/*
 * Builds the weak-form term for a point or edge mass-flow source. defaults chooses the
 * axisymmetric source kind. compute writes one weak expression per entity into the equation's
 * "weak" coefficient, using the "mdot" and "pntaxitype" coefficients.
 */
package com.mivalio.aco;

import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.SDim;
import com.mivalio.util.FlException;

public class Aeroacoustics_Pnt extends ApplEqu {

    public Aeroacoustics_Pnt(ApplMode mode, AppSpec spec, int index) {
        super(mode, spec, index);
    }

    /**
     * Only axisymmetric models get a default here, which makes the source an edge; other models
     * keep whatever default the spec gives.
     */
    public void defaults(SDim sdim) {
        if (this.app.getSDim().isAxisymmetric()) {
            this.get("pntaxitype").setDefault(new CoeffValue("edg"));
        }
    }

    public void compute(Fem fem, FemEqu equ) throws FlException {
        Coeff weak = equ.get("weak");
        // factor carries over between loop iterations; outside axisymmetry it stays "1" for every
        // entity.
        String factor = "1";
        String wPrefix = this.dimCompute()[0];
        Coeff axitype = this.get("pntaxitype");
        for (int i = 0; i < this.length(); ++i) {
            if (this.app.getSDim().isAxisymmetric()) {
                // In axisymmetry an edge source is weighted by the radial coordinate
                if (axitype.get(i).get().equals("(edg)")) {
                    factor = this.app.getSDim().getRadialAxis();
                } else {
                    factor = "1";
                }
            }
            // With factor "r", an mdot value of "m0" and a first dependent variable "p", the
            // result is "r*m0*p_test".
            weak.set(i, new CoeffValue(new StringBuffer().append(factor).append("*").append(this.getAssignOrZero("mdot", i)).append("*").append(wPrefix).append("_test").toString()));
        }
    }
}
