/*
 * Checks the Maxwell-Stefan mode after Fem.multiphysics. The last mass fraction is not a dependent
 * variable but the expression 1 minus the others, and the other fractions get diffusion,
 * convection and time terms in the conservative form. Three species use an explicit inverse of the
 * diffusion matrix, while four species add the element named elinv. The pseudo variant replaces
 * the time term with udl and drops convection.
 */
package com.mivalio.chem;

import static com.mivalio.chem.Models.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalio.api.server.ApplModeArgs;
import com.mivalio.api.server.Elem;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;

import org.junit.jupiter.api.Test;

/** Maxwell-Stefan diffusion and convection of mass fractions. */
class MaxwStefTest {

    /**
     * Builds a MaxwStef or MaxwStefPseudo mode with nSpecies species, by overriding
     * defaultCoeffDims in an anonymous subclass.
     */
    static MaxwStef mode(final int nSpecies, boolean pseudo) {
        ApplModeArgs a = new ApplModeArgs(sdim("2D"));
        if (pseudo)
            return new MaxwStefPseudo(a) {
                public int defaultCoeffDims() {
                    return nSpecies;
                }
            };
        return new MaxwStef(a) {
            public int defaultCoeffDims() {
                return nSpecies;
            }
        };
    }

    @Test
    void theLastMassFractionIsEliminatedAndTheOthersAreTransported() throws Exception {
        MaxwStef m = mode(3, false);
        Fem fem = fem(square(), m);
        set(m, 2, "u", 0, "U");
        set(m, 2, "rho", 0, "rho0");
        set(m, 2, "Dij", 0, "1", "1", "1", "d12", "1", "1", "d13", "d23", "1");
        // "cons" selects the conservative form. That form brings the rho*u terms into al and the
        // d(rho,t) term into f below.
        m.getProp("equform").set("cons");
        fem.multiphysics();

        FemEqu d = fem.getEqu(2);
        // Only w1 and w2 are solved for; w3 is defined as a global variable.
        assertEquals("w1,w2", String.join(",", d.getDim()));
        assertEquals("1-w1-w2", fem.getVar().getScalarValue("w3"));
        assertEquals("1*rho_chms*Dts_chms", at(d, "da", 0, 0, 0));
        assertEquals("1*dflux_w2_x_chms,1*dflux_w2_y_chms", row(d, "ga", 0, 1));
        assertEquals("-1*rho_chms*u_chms,-1*rho_chms*0", row(d, "al", 0, 3), "conservative form; v is zero");
        assertEquals("1*R_w1_chms-1*Dts_chms*d(rho_chms,t)*w1", at(d, "f", 0, 0, 0), "conservative form, time");
        assertEquals("(d12),(d23)", var(d, "D12_chms", 0) + "," + var(d, "D23_chms", 0), "Dij from the lower triangle");
        // The mole fraction of w3 is (w3/M3) divided by the sum of wi/Mi, with w3 written out as
        // 1-w1-w2.
        assertEquals("(1-w1-w2)/M_w3_chms/(+w1/M_w1_chms+w2/M_w2_chms+(1-w1-w2)/M_w3_chms)", var(d, "x_w3_chms", 0));
        assertTrue(var(d, "DE12_chms", 0).contains("(x_w1_chms*x_w2_chms)/D12_chms"), "explicit inverse for three species");
        assertEquals(0, fem.getElem().length, "no matrix inversion element below four species");
        // The boundary level has the same two dependent variables, so w3 gets no boundary
        // condition.
        assertEquals("w1,w2", String.join(",", fem.getEqu(1).getDim()), "no boundary condition for the last species");

        MaxwStef p = mode(3, true);
        fem = fem(square(), p);
        fem.multiphysics();
        d = fem.getEqu(2);
        // The pseudo mode's time coefficient is udl instead of Dts.
        assertEquals("1*rho_chmsp*udl_chmsp", at(d, "da", 0, 0, 0), "pseudo time");
        assertEquals("0,0", row(d, "be", 0, 0), "pseudo: no convection");
    }

    @Test
    void fourSpeciesInvertTheMatrixInAnElement() throws Exception {
        MaxwStef m = mode(4, false);
        Fem fem = fem(square(), m);
        fem.multiphysics();

        FemEqu d = fem.getEqu(2);
        Elem[] el = fem.getElem();
        // From four species on, the matrix inverse comes from exactly one element, named elinv.
        assertEquals(1, el.length);
        assertEquals("elinv", el[0].getName());
        assertEquals("w1*w2/g_chms-C12_chms", var(d, "M12_chms", 0));
        // With the element, DE12 is no longer written out as for three species; it is N12 minus g.
        assertEquals("N12_chms-g_chms", var(d, "DE12_chms", 0));
    }
}
