/*
 * Spec for the Brinkman mode that takes everything from NavierStokes_Spec except the legacy
 * coefficient names.
 */
package com.mivalio.cfd;

import com.mivalio.api.server.ApplMode;

/**
 * Brinkman appl mode spec class.
 */

public class Brinkman_Spec extends NavierStokes_Spec {

    public Brinkman_Spec(int frameCount, int dim, NavierStokes navierStokes) {
        super(frameCount, dim, navierStokes);
    }

    /**
     * Example: n=2 in 2D gives Fr, Fz when axisymmetric, else Fx, Fy; n=1 in 3D matches no case
     * and gives an empty array.
     */
    public String[] oldCoefficients(ApplMode mode, int n) {
        if (n == 3) {
            return new String[]{"Fx", "Fy", "Fz"};
        }
        if (n == 2 && mode.getNSDims() == 3) {
            return new String[]{"u", "v", "w", "p"};
        }
        if (n == 2 && mode.getNSDims() == 2) {
            return mode.getSDim().isAxisymmetric() ? new String[]{"Fr", "Fz"} : new String[]{"Fx", "Fy"};
        }
        if (n == 1 && mode.getNSDims() == 2) {
            return new String[]{"u", "v", "p"};
        }
        return new String[]{};
    }
}
