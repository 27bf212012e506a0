/*
 * Supplies the legacy coefficient layout of the k-epsilon flow mode, keyed by entity dimension.
 * oldCoefficients names the coefficients for each dimension, and oldSpec registers tensor and
 * scalar entries through addOld before handing on to addOldCoefficients.
 */
package com.mivalio.cfd;

import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.TensorCoeffSpec;

public class KEpsilon_Spec extends NavierStokes_Spec
{
    public KEpsilon_Spec(int sdimMax, int nDims, KEpsilon mode) {
        super(sdimMax, nDims, mode);
    }

    /**
     * The domain level gets only nu, and the boundary level (one below the maximum) gets five
     * names. Every other dimension gets an empty array.
     */
    public String[] oldCoefficients(ApplMode mode, int edim) {
        if (edim == mode.getSDimMax()) {
            return new String[]{"nu"};
        }
        if (edim == mode.getSDimMax() - 1) {
            return new String[]{"u", "v", "k", "d", "p"};
        }
        return new String[0];
    }

    public void oldSpec(ApplMode mode) {
        int nsDims = mode.getNSDims();
        // Tensor length is 4 only for a 2D mode with swirl off or absent. A 2D mode with swirl on,
        // or any 3D mode, keeps 5.
        int tensorLen = 5;
        String swirl = mode.getProp("swirl") != null ? mode.getProp("swirl").get() : "Off";
        if (nsDims == 2 && swirl.equals("Off")) {
            tensorLen = 4;
        }
        this.addOld(mode.getSDimMax(), "etaa", new TensorCoeffSpec(tensorLen, true, ""));
        this.addOld(mode.getSDimMax(), "delta", new TensorCoeffSpec(tensorLen, true, ""));
        this.addOld(mode.getSDimMax(), "adon", "");
        this.addOld(mode.getSDimMax(), "nu0", "");
        this.addOld(mode.getSDimMax(), "Fx", "");
        this.addOld(mode.getSDimMax(), "Fy", "");
        if (nsDims == 3) {
            this.addOld(mode.getSDimMax(), "Fz", "");
        }
        else {
            this.addOld(mode.getSDimMax() - 1, "uw", "");
        }
        this.addOldCoefficients(mode);
    }
}
