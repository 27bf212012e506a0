/*
 * Checks the diffusion mode with two species. A subclass sets the number of species to 2; each set
 * call then takes one value per species, and the test reads each species' block of the
 * coefficients. The diffusion, time and boundary blocks must be diagonal, with no coupling between
 * c1 and c2 except through the reaction expression itself.
 */
package com.mivalio.chem;

import static com.mivalio.chem.Models.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mivalio.api.server.ApplModeArgs;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;

import org.junit.jupiter.api.Test;

/** Diffusion of several species, each on its own. */
class DiffusionTest {

    @Test
    void speciesDiffuseAndReactIndependentlyWithTheirBoundaryConditions() throws Exception {
        Diffusion m = new Diffusion(new ApplModeArgs(sdim("2D"))) {
            // Returning 2 gives the mode two species, named c1 and c2.
            public int defaultCoeffDims() {
                return 2;
            }
        };
        Fem fem = fem(square(), m);
        set(m, 2, "R", 0, "0", "k*c1");
        // Boundaries 0 and 3 stay insulated; boundary 1 gets the mixed condition of group 1, and
        // boundary 2 gets group 2.
        m.getEqu(1).setInd(new int[] {0, 1, 2, 0});
        set(m, 1, "type", 1, "N", "C");
        set(m, 1, "N", 1, "j0", "0");
        set(m, 1, "kc", 1, "kc1", "0");
        set(m, 1, "cb", 1, "cb1", "0");
        set(m, 1, "c0", 1, "0", "2");
        set(m, 1, "type", 2, "N0", "N0");
        fem.multiphysics();

        FemEqu d = fem.getEqu(2);
        assertEquals("c1,c2", String.join(",", d.getDim()));
        // The 2x2 species block of c is flattened, so index 3 is c2's own diffusion tensor and
        // index 1 is a cross term.
        assertEquals("1*(Dxx_c2_chdi),1*(Dyx_c2_chdi),1*(Dxy_c2_chdi),1*(Dyy_c2_chdi)", row(d, "c", 0, 3));
        assertEquals("0,0,0,0", row(d, "c", 0, 1), "no cross diffusion");
        assertEquals("1*R_c2_chdi", at(d, "f", 0, 1, 0));
        assertEquals("(k*c1)", var(d, "R_c2_chdi", 0));
        // In the flattened da the diagonal entries 0 and 3 are the species' time coefficients; the
        // off-diagonal entries are 0.
        assertEquals("1*Dts_c1_chdi,0,0,1*Dts_c2_chdi",
                     String.join(",", at(d, "da", 0, 0, 0), at(d, "da", 0, 1, 0), at(d, "da", 0, 2, 0), at(d, "da", 0, 3, 0)));

        FemEqu b = fem.getEqu(1);
        int[] ind = b.getInd();
        // c1: -n.N = N0 + kc(cb - c1); c2: c2 = c0
        assertEquals("1*kc_c1_chdi", at(b, "q", ind[1], 0, 0));
        // c1's flux condition: q = kc and g = N + kc*cb, which together give -n.N = N0 + kc*(cb -
        // c1).
        assertEquals("1*(N_c1_chdi+kc_c1_chdi*cb_c1_chdi)", at(b, "g", ind[1], 0, 0));
        assertEquals("0", at(b, "h", ind[1], 0, 0));
        // The h entries at 0 and 3 are the diagonal of the flattened h: c1 gets 0 (flux condition)
        // and c2 gets 1 (concentration condition).
        assertEquals("1", at(b, "h", ind[1], 3, 0));
        assertEquals("c0_c2_chdi", at(b, "r", ind[1], 1, 0));
        for (int bnd : new int[] {0, 2, 3})
            assertEquals("0,0,0,0,0,0", String.join(",", at(b, "q", ind[bnd], 0, 0), at(b, "g", ind[bnd], 0, 0),
                at(b, "h", ind[bnd], 0, 0), at(b, "h", ind[bnd], 3, 0), at(b, "r", ind[bnd], 0, 0), at(b, "r", ind[bnd], 1, 0)),
                "insulated boundary " + bnd);

        // Switching to static leaves c2's time coefficient at 0.
        m.getProp("analysis").set("static");
        fem.multiphysics();
        assertEquals("0", at(fem.getEqu(2), "da", 0, 3, 0));
    }
}
