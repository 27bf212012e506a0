/*
 * Weak-constraint property whose appSpec registers boundary-level coefficient specs: a scalar
 * on/off entry, a shape spec reused from the domain, an integration order and initial values. The
 * order is added only when the boundary has at least one space dimension.
 */
package com.mivalio.chem;

import com.mivalio.api.WeakConstrProp;
import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.CoeffSpec;
import com.mivalio.api.server.MatrixCoeffSpec;
import com.mivalio.api.server.OrderCoeffSpec;
import com.mivalio.api.server.ScalarCoeffSpec;

public class WeakConstrSpecProp extends WeakConstrProp {

    public WeakConstrSpecProp(int[] enableDim, ApplMode appl) {
        // Without a spec name the property uses "off".
        this(enableDim, appl, "off");
    }

    public WeakConstrSpecProp(int[] enableDim, ApplMode appl, String specName) {
        super(enableDim, appl, specName);
    }

    public void appSpec(AppSpec spec, ApplMode am) {
        int sDimMax = am.getSDimMax();
        // l, one less than the getDim length, sizes both the initial-value matrix and the order
        // spec.
        int l = this.getDim(am).length - 1;
        MatrixCoeffSpec wcinit = new MatrixCoeffSpec(l, 1, "Initial_value");
        // The boundary wcshape reuses the domain's shape spec rather than defining its own.
        CoeffSpec wcshape = spec.getSpec(sDimMax, "shape");
        OrderCoeffSpec wcgporder = new OrderCoeffSpec(l, "Integration_order", 0);
        spec.add(sDimMax - 1, "weakconstr", new ScalarCoeffSpec());
        spec.add(sDimMax - 1, "wcshape", wcshape);
        // In a 1D model the boundary is zero-dimensional, so no integration order is registered
        // there.
        if (sDimMax > 1) {
            spec.add(sDimMax - 1, "wcgporder", wcgporder);
        }
        spec.add(sDimMax - 1, "wcinit", wcinit);
    }

    public String[] getWcInitDim(ApplMode am) {
        // Initial-value dimensions are computed at the boundary level, where wcinit is registered.
        return this.dimCompute(am, am.getSDimMax() - 1);
    }

}
