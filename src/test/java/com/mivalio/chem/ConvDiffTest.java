/*
 * Checks the coefficients of the convection-diffusion modes after each settings change. Each test
 * builds a square or two squares, sets domain and boundary values with set, assembles with
 * multiphysics(), and reads entries with at, row and var. Boundary entries are read through the
 * group index of each boundary, getInd()[k], because assembly can regroup boundaries. Defaults
 * checked here are time analysis, non-conservative form and insulation.
 */
package com.mivalio.chem;

import static com.mivalio.chem.Models.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;

import org.junit.jupiter.api.Test;

/** Convection and diffusion: ConvDiff and its pseudo-dimension variant. */
class ConvDiffTest {

    @Test
    void domainAndBoundaryEquationsFollowTheSettings() throws Exception {
        ConvDiff m = mode(ConvDiff.class, "2D");
        Fem fem = fem(square(), m);
        set(m, 2, "D", 0, "2");
        set(m, 2, "R", 0, "-k*c");
        set(m, 2, "u", 0, "U0");
        // Boundaries 0 and 3 stay in group 0 (insulation), boundary 1 goes to group 1
        // (concentration) and boundary 2 to group 2 (flux).
        m.getEqu(1).setInd(new int[] {0, 1, 2, 0});
        set(m, 1, "type", 1, "C");
        set(m, 1, "c0", 1, "5");
        set(m, 1, "type", 2, "N");
        set(m, 1, "N", 2, "j0");
        fem.multiphysics();

        FemEqu d = fem.getEqu(2);
        // The diffusion tensor is flattened in the order xx, yx, xy, yy, and each entry points to
        // its own variable.
        assertEquals("1*(Dxx_c_chcd),1*(Dyx_c_chcd),1*(Dxy_c_chcd),1*(Dyy_c_chcd)", row(d, "c", 0, 0));
        assertEquals("2", var(d, "Dxx_c_chcd", 0));
        assertEquals("1*R_c_chcd", at(d, "f", 0, 0, 0));
        // The reaction rate is stored wrapped in parentheses, so -k*c becomes (-k*c).
        assertEquals("(-k*c)", var(d, "R_c_chcd", 0));
        assertEquals("1*Dts_c_chcd", at(d, "da", 0, 0, 0), "time analysis by default");
        assertEquals("1*u_c_chcd,1*v_c_chcd", row(d, "be", 0, 0), "non-conservative by default");
        assertEquals("(U0)", var(d, "u_c_chcd", 0));

        FemEqu b = fem.getEqu(1);
        // The group indices are read after assembly, since assembly can change them.
        int[] ind = b.getInd();
        // Non-conservative insulation puts minus the normal velocity in q.
        assertEquals("-1*nx_chcd*u_c_chcd-1*ny_chcd*v_c_chcd", at(b, "q", ind[0], 0, 0), "insulation: no total flux");
        assertEquals("0", at(b, "h", ind[0], 0, 0));
        // The concentration group gets h = 1 and r = c0 + 0; insulation keeps h = 0.
        assertEquals("1", at(b, "h", ind[1], 0, 0));
        assertEquals("c0_c_chcd+0", at(b, "r", ind[1], 0, 0));
        assertEquals("1*N_c_chcd", at(b, "g", ind[2], 0, 0));

        // Properties are set directly here, without propConvert, and then reassembled.
        m.getProp("analysis").set("static");
        m.getProp("equform").set("cons");
        fem.multiphysics();
        d = fem.getEqu(2);
        assertEquals("0", at(d, "da", 0, 0, 0));
        // In the conservative form convection moves from be to al with a minus sign, and be
        // becomes zero.
        assertEquals("-1*u_c_chcd,-1*v_c_chcd", row(d, "al", 0, 0));
        assertEquals("0,0", row(d, "be", 0, 0));
        assertEquals("0", at(fem.getEqu(1), "q", fem.getEqu(1).getInd()[0], 0, 0), "conservative insulation");
    }

    @Test
    void thePseudoVariantHasAPseudoTimeAndNoConvection() throws Exception {
        // The pseudo variant has its own suffix, chcdp, and takes udl as the speed of the pseudo
        // coordinate.
        ConvDiffPseudo m = mode(ConvDiffPseudo.class, "2D");
        Fem fem = fem(square(), m);
        set(m, 2, "udl", 0, "3");
        fem.multiphysics();

        FemEqu d = fem.getEqu(2);
        assertEquals("1*udl_c_chcdp", at(d, "da", 0, 0, 0));
        assertEquals("(3)", var(d, "udl_c_chcdp", 0));
        assertEquals("0,0", row(d, "be", 0, 0));
        // al holds -1*0: the convection slot is present but zero.
        assertEquals("-1*0,-1*0", row(d, "al", 0, 0));
        assertEquals("0", at(d, "weak", 0, 0, 0), "no stabilization");
        assertEquals("0", at(fem.getEqu(1), "q", 0, 0, 0));
    }

    /**
     * The non-conservative form adds the flux jump on borders between subdomains; exterior
     * boundaries of the same settings group do not get it (they are split into a group of their
     * own, with a copy of the group's terms).
     */
    @Test
    void onlyBordersGetTheContinuityTerm() throws Exception {
        ConvDiff m = mode(ConvDiff.class, "2D");
        Fem fem = fem(twoSquares(), m);
        // All seven boundaries of the two squares start in group 0; boundary 3 is the border
        // between them.
        m.getEqu(1).setInd(new int[7]);
        fem.multiphysics();

        FemEqu b = fem.getEqu(1);
        int[] ind = b.getInd();
        // The jump term sums the normal velocities from the up and down sides, times c and its
        // test function.
        String jump = "0+1*((unx*u_c_chcd_up+uny*v_c_chcd_up)+(dnx*u_c_chcd_down+dny*v_c_chcd_down))*c*c_test";
        assertEquals(jump, at(b, "weak", ind[3], 0, 0), "the border");
        for (int bnd : new int[] {0, 1, 2, 4, 5, 6})
            assertEquals("0", at(b, "weak", ind[bnd], 0, 0), "exterior boundary " + bnd);
        assertEquals("-1*nx_chcd*u_c_chcd-1*ny_chcd*v_c_chcd", at(b, "q", ind[0], 0, 0), "exterior keeps its condition");

        m.getProp("equform").set("cons");
        fem.multiphysics();
        assertEquals("0", at(fem.getEqu(1), "weak", fem.getEqu(1).getInd()[3], 0, 0), "conservative form: no jump term");
    }

    /** With two domain groups, each gets the time part of its own streamline diffusion only. */
    @Test
    void eachDomainGroupGetsOnlyItsOwnStabilization() throws Exception {
        ConvDiff m = mode(ConvDiff.class, "2D");
        Fem fem = fem(twoSquares(), m);
        // The two squares are put in separate domain groups, and streamline diffusion is switched
        // on in both.
        m.getEqu(2).setInd(new int[] {0, 1});
        set(m, 2, "sdon", 0, "1");
        set(m, 2, "sdon", 1, "1");
        fem.multiphysics();

        FemEqu d = fem.getEqu(2);
        String first = at(d, "dweak", 0, 0, 0);
        assertTrue(first.endsWith("*ct"), first);
        // The second group's dweak is identical to the first, not their sum, so neither group's
        // term is added into the other.
        assertEquals(first, at(d, "dweak", 1, 0, 0), "the second group's term alone, not added to the first's");
    }
}
