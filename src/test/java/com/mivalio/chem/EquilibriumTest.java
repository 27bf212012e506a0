/*
 * Checks how equilibrium reactions become equations: the balances of the free species are combined
 * so that the equilibrium rates cancel, and each slave species gets its algebraic equation instead
 * of a balance. The first test sets one equilibrium and one kinetic reaction on a three-species
 * ConvDiff mode through EquilibriumProp.setEquations, then runs Fem.multiphysics and compares the
 * subdomain and boundary coefficients as strings. RelUtil.elimination and
 * RelUtil.checkConsistencyEquil are also tested directly on stoichiometry matrices, together with
 * the inputs they refuse. The last test builds the equation dialog on the Swing event thread and
 * reads its stoichiometry table.
 */
package com.mivalio.chem;

import static com.mivalio.chem.Models.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquDlgTab;
import com.mivalio.api.server.ApplModeArgs;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.reaction.RelUtil;
import com.mivalio.controls.FlTable;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlException;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/**
 * Equilibrium reactions: the balances of the free species are combined so that the unknown
 * equilibrium rates drop out, and each slave species gets its algebraic equilibrium equation.
 */
class EquilibriumTest {

    /** A + B = C in equilibrium (C its slave), A -> B kinetic with rate k1*A, in a ConvDiff model. */
    @Test
    void freeBalancesAreCombinedAndTheSlaveGetsItsEquilibrium() throws Exception {
        // Overriding defaultCoeffDims to return 3 gives the mode three species, named c1, c2 and
        // c3 in the assertions below.
        ConvDiff m = new ConvDiff(new ApplModeArgs(sdim("2D"))) {
            public int defaultCoeffDims() {
                return 3;
            }
        };
        Fem fem = fem(square(), m);
        EquilibriumProp eq = (EquilibriumProp) m.getProp("equilibrium");
        // The property is switched on before the equation step; the dialog test below shows that
        // with it off, no stoichiometry tab is offered.
        eq.set("on");
        // Rows are reactions and columns are species: reaction 0 is c1 + c2 = c3 and reaction 1 is
        // c1 -> c2. setEquations takes the slaves first ({2}, so c3), then the equilibrium
        // reactions ({0}), one algebraic equation per slave, the rates of the remaining kinetic
        // reactions, and the species count.
        eq.setEquations(new double[][] {{-1, -1, 1}, {-1, 1, 0}}, new int[] {2}, new int[] {0},
                        new String[] {"K*c1*c2-c3"}, new String[] {"k1*c1"}, 3);
        fem.multiphysics();

        // Level 2 holds the subdomain equations and level 1 the boundary equations.
        FemEqu d = fem.getEqu(2);
        // balance of c1 + c3 and of c2 + c3; rows and columns of the matrices stored column by column
        assertEquals("1*((-1)*k1*c1+0)+0+1*(0)+0*(0)+1*(0)", at(d, "f", 0, 0, 0));
        // Row 1 is the c2 + c3 balance: reaction 1 adds +1 to c2, so it gets +1 times the rate
        // k1*c1.
        assertEquals("1*(k1*c1+0)+0+0*(0)+1*(0)+1*(0)", at(d, "f", 0, 1, 0));
        // The slave's row holds only its algebraic equation, wrapped in parentheses.
        assertEquals("(K*c1*c2-c3)", at(d, "f", 0, 2, 0));
        // rowCol2Idx(3, row, col) gives the flat index of (row, col) in the 3x3 matrix. Row 0 uses
        // the weights 1, 0, 1 on the species' own entries, and only c1 has a time coefficient in
        // column 0.
        assertEquals("+1*(1*Dts_c1_chcd)+0*(0)+1*(0)", at(d, "da", 0, FlArrayUtil.rowCol2Idx(3, 0, 0), 0));
        // Column 2 belongs to c3, so the weight 1 on c3 brings in c3's time coefficient in the
        // first combined balance as well.
        assertEquals("+1*(0)+0*(0)+1*(1*Dts_c3_chcd)", at(d, "da", 0, FlArrayUtil.rowCol2Idx(3, 0, 2), 0));
        assertEquals("+0*(0)+1*(0)+1*(1*Dts_c3_chcd)", at(d, "da", 0, FlArrayUtil.rowCol2Idx(3, 1, 2), 0));
        assertEquals("0", at(d, "da", 0, FlArrayUtil.rowCol2Idx(3, 2, 2), 0), "the slave has no transport");
        // The convection coefficient be is combined with the same weights as da.
        assertEquals("+1*(0)+0*(0)+1*(1*u_c3_chcd)", at(d, "be", 0, FlArrayUtil.rowCol2Idx(3, 0, 2), 0));
        assertEquals("0", at(d, "weak", 0, 2, 0), "no stabilization of the slave");

        FemEqu b = fem.getEqu(1);
        // Row 0's boundary flux gets c3's normal flux subtracted, matching the c3 term in the
        // domain balance.
        assertEquals("0-1*1*ndflux_c3_chcd", at(b, "g", 0, 0, 0), "the slave's flux enters the combined balances");
        // The slave has no flux condition of its own.
        assertEquals("0", at(b, "g", 0, 2, 0));
    }

    /** A = B and B = C in equilibrium (slaves B, C), C -> D kinetic. */
    @Test
    void eliminationCombinesTheBalancesSoThatTheEquilibriumRatesDropOut() throws Exception {
        // Stoichiometry of A = B, B = C and C -> D over the four species A, B, C, D.
        double[][] stoich = {{-1, 1, 0, 0}, {0, -1, 1, 0}, {0, 0, -1, 1}};
        // elimination takes the equilibrium reactions first and the slaves second, the reverse of
        // setEquations. r[0] lists the equilibrium reactions with the species reordered: A = B
        // becomes -1, 0, 1, 0 over A, D, B, C.
        double[][][] r = RelUtil.elimination(stoich, new int[] {0, 1}, new int[] {1, 2});
        // species order: free A, D, then the slaves B, C
        assertArrayEquals(new double[][] {{-1, 0, 1, 0}, {0, 0, -1, 1}}, r[0]);
        // Summing A, B and C cancels both equilibria: A = B contributes -1 + 1 and B = C
        // contributes -1 + 1. D takes part in neither equilibrium and stays alone.
        assertArrayEquals(new double[][] {{1, 0, 1, 1}, {0, 1, 0, 0}}, r[1], "A+B+C and D");
        // The kinetic reaction C -> D as a column over A, D, B, C. It lowers the A+B+C balance by
        // 1 and raises D by 1.
        assertArrayEquals(new double[][] {{0}, {1}, {0}, {-1}}, r[2]);
        // Consistent case: one algebraic equation per slave, one rate for the one kinetic
        // reaction, and a species count equal to the matrix width.
        assertTrue(RelUtil.checkConsistencyEquil(stoich, new int[] {0, 1}, new int[] {1, 2},
                                                 new String[] {"B-K1*A", "C-K2*B"}, new String[] {"k*C"}, 4));
    }

    @Test
    void inconsistentEquilibriaAreRefused() throws Exception {
        // A single reaction A = B over the three species A, B and C. C takes no part in it.
        double[][] ab = {{-1, 1, 0}};
        String[] alg = {"B-K*A"};
        assertThrows(FlException.class, () -> RelUtil.elimination(new double[0][0], new int[0], new int[0]), "no reactions");
        // One equilibrium reaction is listed, but no slave is given for it.
        assertThrows(FlException.class, () -> RelUtil.elimination(ab, new int[] {0}, new int[0]), "a slave per equilibrium");
        // The slave index must lie in 0..2, the columns of ab.
        assertThrows(FlException.class, () -> RelUtil.elimination(ab, new int[] {0}, new int[] {3}), "no such species");
        // ab has only reaction 0.
        assertThrows(FlException.class, () -> RelUtil.elimination(ab, new int[] {1}, new int[] {1}), "no such reaction");
        assertThrows(FlException.class, () -> RelUtil.elimination(new double[][] {{-1, 1, 0}, {0, -1, 1}},
            new int[] {0, 1}, new int[] {1, 1}), "one slave twice");
        // Both species are slaves, which leaves no free balance to combine.
        assertThrows(FlException.class, () -> RelUtil.elimination(new double[][] {{-1, 1}, {1, -1}},
            new int[] {0, 1}, new int[] {0, 1}), "no free species");
        assertThrows(FlException.class, () -> RelUtil.elimination(ab, new int[] {0}, new int[] {2}),
            "the slave takes no part in its equilibrium");

        // The species count 4 does not match the three columns of ab.
        assertFalse(RelUtil.checkConsistencyEquil(ab, new int[] {0}, new int[] {1}, alg, new String[0], 4), "species count");
        assertFalse(RelUtil.checkConsistencyEquil(ab, new int[] {0}, new int[] {1}, new String[0], new String[0], 3),
                    "an equation per slave");
        // The only reaction is an equilibrium, so a kinetic rate has no reaction to belong to.
        assertFalse(RelUtil.checkConsistencyEquil(ab, new int[] {0}, new int[] {1}, alg, new String[] {"k"}, 3),
                    "no kinetic reaction for the rate");
        // C as slave is reported as false here, while elimination throws for the same selection.
        assertFalse(RelUtil.checkConsistencyEquil(ab, new int[] {0}, new int[] {2}, alg, new String[0], 3));

        EquilibriumProp p = new EquilibriumProp("on");
        // Accepted: slave 1 (B) in reaction 0. This stored state is what the refused call below
        // must leave unchanged.
        p.setEquations(ab, new int[] {1}, new int[] {0}, alg, new String[0], 3);
        // Slave 2 takes no part in reaction 0, so setEquations throws instead of storing the
        // selection.
        FlException e = assertThrows(FlException.class,
            () -> p.setEquations(ab, new int[] {2}, new int[] {0}, alg, new String[0], 3));
        assertEquals("Equilibrium_equations_are_not_consistent.", e.getMessage());
        assertArrayEquals(new int[] {1}, p.getSlaveSel(), "the property keeps its equations");
    }

    @Test
    void theStoichiometryTabShowsTheReactionsAndTheSlaves() throws Exception {
        final ConvDiff m = new ConvDiff(new ApplModeArgs(sdim("2D"))) {
            public int defaultCoeffDims() {
                return 3;
            }
        };
        fem(square(), m);
        final EquilibriumProp eq = (EquilibriumProp) m.getProp("equilibrium");
        // The kinetic coefficient -0.5 checks that the table prints the coefficients as they were
        // given, as "-0.5".
        eq.setEquations(new double[][] {{-1, -1, 1}, {-0.5, 1, 0}}, new int[] {2}, new int[] {0},
                        new String[] {"K*c1*c2-c3"}, new String[] {"k1*c1"}, 3);
        // Final arrays carry the values out of the lambda, because the lambda cannot assign
        // captured locals. invokeAndWait returns only after the lambda has run.
        final Object[][] cells = new Object[3][4];
        final int[] tabs = new int[2];
        SwingUtilities.invokeAndWait(() -> {
            EquDlg dlg = new EquDlg(null, m, 2);
            // Read before eq.set("on"), while the property is still off.
            tabs[0] = eq.getEquTabs(dlg, m, 2).length;
            eq.set("on");
            EquDlgTab[] t = eq.getEquTabs(dlg, m, 2);
            // Level 1 (boundaries) gets no stoichiometry tab, even with the property on.
            tabs[1] = eq.getEquTabs(dlg, m, 1).length;
            FlTable table = SettingsDialogTest.find(t[0].getComponent(), FlTable.class, "stoichtable");
            // Three rows, one per species. Four columns: the name, the slave flag, then one
            // coefficient column per reaction.
            for (int r = 0; r < 3; r++)
                for (int c = 0; c < 4; c++)
                    cells[r][c] = table.getValueAt(r, c);
            dlg.dispose();
        });
        assertEquals(0, tabs[0], "off: no stoichiometry");
        assertEquals(0, tabs[1], "subdomains only");
        assertArrayEquals(new Object[] {"c1", false, "-1", "-0.5"}, cells[0]);
        assertArrayEquals(new Object[] {"c2", false, "-1", "1"}, cells[1]);
        // Only c3 is marked as slave, and it takes no part in the kinetic reaction (0).
        assertArrayEquals(new Object[] {"c3", true, "1", "0"}, cells[2]);
    }
}
