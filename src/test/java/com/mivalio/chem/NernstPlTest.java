/*
 * Checks the Nernst-Planck mode with electroneutrality. The first species is not solved for: it
 * follows from the others through the charges, and its balance is replaced by charge conservation
 * for the potential V. The first test checks the subdomain and boundary coefficients and the
 * pseudo variant. The second test checks that two subdomain groups each get only their own
 * streamline-diffusion time term.
 */
package com.mivalio.chem;

import static com.mivalio.chem.Models.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;

import org.junit.jupiter.api.Test;

/** Nernst-Planck transport with electroneutrality: the potential and all species but the first. */
class NernstPlTest {

    @Test
    void chargeConservationReplacesTheFirstSpecies() throws Exception {
        NernstPl m = mode(NernstPl.class, "2D");
        Fem fem = fem(square(), m);
        set(m, 2, "u", 0, "U");
        set(m, 2, "R", 0, "0", "k");
        // The group index per boundary: boundary 1 in group 1, all the others in group 0, the
        // default group.
        m.getEqu(1).setInd(new int[] {0, 1, 0, 0});
        set(m, 1, "cpType", 1, "V0");
        set(m, 1, "V0", 1, "0.1");
        set(m, 1, "sType", 1, "N");
        set(m, 1, "N", 1, "0", "n0");
        fem.multiphysics();

        FemEqu d = fem.getEqu(2);
        // c1 is eliminated, which leaves the potential V and c2 as dependent variables.
        assertEquals("V,c2", String.join(",", d.getDim()));
        // From z1*c1 + z2*c2 = 0.
        assertEquals("-z_c2_chnp/z_c1_chnp*c2", var(d, "c1", 0), "electroneutrality");
        assertEquals("1*-F_chnp*(+z_c1_chnp*(0+Dxx_c1_chnp*d(c1,x)+Dxy_c1_chnp*d(c1,y)+z_c1_chnp*um_c1_chnp*F_chnp*c1*d(V,x))"
                     + "+z_c2_chnp*(0+Dxx_c2_chnp*d(c2,x)+Dxy_c2_chnp*d(c2,y)+z_c2_chnp*um_c2_chnp*F_chnp*c2*d(V,x)))",
                     at(d, "ga", 0, 0, 0), "current density");
        // The source of the potential equation is F times the sum of zi*Ri over the species, c1
        // included.
        assertEquals("1*(F_chnp*(0+z_c1_chnp*R_c1_chnp+z_c2_chnp*R_c2_chnp))", at(d, "f", 0, 0, 0));
        assertEquals("1*-(+Dxx_c2_chnp*d(c2,x)+Dxy_c2_chnp*d(c2,y)+z_c2_chnp*um_c2_chnp*F_chnp*c2*d(V,x))", at(d, "ga", 0, 1, 0));
        assertEquals("1*(R_c2_chnp-u_chnp*d(c2,x)-0*d(c2,y))", at(d, "f", 0, 1, 0), "non-conservative convection");
        // The flat indices 0 to 3 of the 2x2 matrix. Only index 3, c2 against c2, has a time
        // coefficient, so V has none.
        assertEquals("0,0,0,1*Dts_c2_chnp",
                     String.join(",", at(d, "da", 0, 0, 0), at(d, "da", 0, 1, 0), at(d, "da", 0, 2, 0), at(d, "da", 0, 3, 0)),
                     "no time derivative of the potential");

        FemEqu b = fem.getEqu(1);
        // ind[k] is the group of boundary k, so ind[0] is the default group and ind[1] is the
        // group set above.
        int[] ind = b.getInd();
        // The default group keeps the current at zero for V and fixes c2 at c0_c2.
        assertEquals("0,c0_c2_chnp-c2", row(b, "r", ind[0], 0) + "," + row(b, "r", ind[0], 1), "current and concentration");
        assertEquals("V0_chnp-V", at(b, "r", ind[1], 0, 0), "potential");
        assertEquals("0", at(b, "r", ind[1], 1, 0));
        // The flux condition for c2 starts with its given inward flux N.
        assertTrue(at(b, "g", ind[1], 1, 0).startsWith("1*N_c2_chnp+"), at(b, "g", ind[1], 1, 0));
        // Electroneutrality on the boundary gives c0_c1 as -z2*c0_c2/z1.
        assertEquals("(-z_c2_chnp*c0_c2_chnp)/z_c1_chnp", var(b, "c0_c1_chnp", 0), "electroneutrality, not c0_c1 itself");

        NernstPlPseudo p = mode(NernstPlPseudo.class, "2D");
        fem = fem(square(), p);
        fem.multiphysics();
        d = fem.getEqu(2);
        // In the pseudo mode the c2 source is only R, with no convection term, and the time
        // coefficient at flat index 3 is udl.
        assertEquals("1*(R_c2_chnpp)", at(d, "f", 0, 1, 0), "pseudo: no convection");
        assertEquals("1*udl_chnpp", at(d, "da", 0, 3, 0));
    }

    /** With two domain groups, each gets the time part of its own streamline diffusion only. */
    @Test
    void eachDomainGroupGetsOnlyItsOwnStabilization() throws Exception {
        NernstPl m = mode(NernstPl.class, "2D");
        Fem fem = fem(twoSquares(), m);
        // The two squares are put into groups 0 and 1, and streamline diffusion is turned on for
        // c2 in each.
        m.getEqu(2).setInd(new int[] {0, 1});
        set(m, 2, "sdon", 0, "0", "1");
        set(m, 2, "sdon", 1, "0", "1");
        fem.multiphysics();

        FemEqu d = fem.getEqu(2);
        // Row 1 is c2; its stabilization term ends with the time derivative c2t.
        String first = at(d, "dweak", 0, 1, 0);
        assertTrue(first.endsWith("*c2t"), first);
        // Both groups have the same settings, so group 1's term must be identical to group 0's,
        // not the sum of both.
        assertEquals(first, at(d, "dweak", 1, 1, 0), "the second group's term alone, not added to the first's");
    }
}
