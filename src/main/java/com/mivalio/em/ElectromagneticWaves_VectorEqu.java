/*
 * Base for vector equations whose variable names come from the mode's domain equation; the first
 * three names get a t prefix and are split between vector and scalar constraints.
 */
package com.mivalio.em;

import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplMode;
import com.mivalio.util.FlArrayUtil;

public abstract class ElectromagneticWaves_VectorEqu extends VectorEqu {

    public ElectromagneticWaves_VectorEqu(ApplMode mode, AppSpec spec, int edim) {
        super(mode, spec, edim);
    }
    
    public String[] dimCompute() {

        // The first three names are prefixed, so names a, b, c, d become ta, tb, tc, d; at least
        // three names are required.
        String[] dim = app.getEqu(app.getSDimMax()).dimCompute();
        for (int i = 0; i < 3; i++)
            dim[i] = "t" + dim[i];
        return dim;
    }
    
    protected String[] scalarConstraintDims() {
        String[] dim = dimCompute();
        // The three vector components get no scalar constraint.
        for (int i = 0; i < 3; i++) {
            dim[i] = "";
        }
        return dim;
    }

    protected String[] vectorConstraintDims() {
        String[] dim = dimCompute();
        // Only the three vector components are constrained.
        String[] cdim = new String[3];
        System.arraycopy(dim, 0, cdim, 0, 3);
        return cdim;
    }

    protected boolean addPsiElement() {
        return ((ElectromagneticWaves)app).divOn();
    }

    public int[] getVecPosInDim() {
        return FlArrayUtil.range(0, 1, app.getNSDims()-1);
    }

}
