/*
 * Builds a 2D diffusion model with two species on a unit square and defines one equilibrium
 * reaction through the Physics menu's dialog. It then switches the equilibrium property on, sets
 * concentration and insulation boundaries, and solves. Finally it checks point values and that
 * c2-2*c1 vanishes at every mesh node. The order matters: the equilibrium property stays hidden
 * until the dialog has given it equations, and the boundary groups can only be set once the
 * rectangle exists and the boundary equation has its four boundaries.
 */
package com.mivalio.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalio.api.client.FlProperties;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ApplModeArgs;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.SDim;
import com.mivalio.chem.Diffusion;
import com.mivalio.commands.GeomCreateCmd;
import com.mivalio.commands.PostInterpCmd;
import com.mivalio.geom.JPrim2D;
import com.mivalio.server.FL;
import com.mivalio.util.CoreUtil;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Equilibrium reactions of a new diffusion model, set in Physics > Equilibrium Reactions. */
class EquilibriumJobsTest {

    @BeforeAll
    static void start() throws Exception {
        Desktop.start();
    }

    /** c2 = 2 c1 in equilibrium (c2 its slave); c1 = 1 at x = 0 and 0 at x = 1. */
    @Test
    void equilibriumSwitchedOnSolvesWithItsStoichiometry() throws Exception {
        // The position of "2D" among the short dimension names is the dimension code, used both
        // for the new model and for the mode's SDim.
        int sdim = Arrays.asList(SDim.sDimTypesShort).indexOf("2D");
        // Creating the model and adding the mode run on the event thread, where the GUI state they
        // change is kept.
        Desktop.onEdt(() -> {
            Mivalio.initFem("geom1", sdim, false);
            ModelNavigator.addModes(new ApplMode[] {new Diffusion(new ApplModeArgs(new SDim(sdim))) {
                public int defaultCoeffDims() {
                    return 2; // species c1, c2
                }
            }});
        });
        Desktop.run(new GeomCreateCmd(new JPrim2D(JPrim2D.RECT, true, 1, 1, JPrim2D.CORNER, 0, 0), "Rectangle", "R1"));
        ApplMode di = CoreUtil.getCurrFem().getAppl()[0];
        ApplProp eq = di.getProp("equilibrium");
        assertFalse(eq.isVisible(), "no equations yet: not offered");
        // Stoichiometry -1 1 turns one c1 into one c2, and the slave species c2 is then set by the
        // algebraic equation c2-2*c1 = 0 instead of by a diffusion equation of its own.
        Desktop.answer("Physics", "equilibrium", "Stoichiometry", "-1 1", "Equilibrium_reactions", "1",
                       "Slave_species", "c2", "Equilibrium_equations", "c2-2*c1");
        assertTrue(eq.isVisible());
        Desktop.onEdt(() -> PhysicsSettings.setProperties(di, new ApplProp[] {eq}, new String[] {"on"}));
        ApplEqu bnd = di.getEqu(1);
        // Boundary 1 (x = 0) goes to group 0, boundaries 2 and 3 (bottom and top) to group 1, and
        // boundary 4 (x = 1) to group 2. Each group's value holds one entry per species, c1 first.
        bnd.setInd(new int[] {0, 1, 1, 2});
        bnd.get("type").set(0, new CoeffValue(new String[] {"C", "N0"}));
        bnd.get("c0").set(0, new CoeffValue(new String[] {"1", "0"}));
        bnd.get("type").set(1, new CoeffValue(new String[] {"N0", "N0"}));
        bnd.get("type").set(2, new CoeffValue(new String[] {"C", "N0"}));
        bnd.get("c0").set(2, new CoeffValue(new String[] {"0", "0"}));
        Desktop.click("Solve", "solve");
        // With c1 = 1 at x = 0, c1 = 0 at x = 1 and insulated top and bottom, c1 is linear in x
        // and so 0.5 at the centre. c2 = 2*c1 gives 1.0 there, checked with twice the tolerance.
        assertEquals(0.5, Desktop.at("c1", 0.5, 0.5), 0.02);
        assertEquals(1.0, Desktop.at("c2", 0.5, 0.5), 0.04);
        // the slave's algebraic equation holds at every node
        FlProperties pr = new FlProperties();
        // Interpolating at the current mesh's node coordinates on geometry 1 checks the residual
        // at every node rather than at a few sample points.
        pr.addProp("geomnum", "1");
        double[][] p = FL.getWorkSpace().getMesh(CoreUtil.getCurrMeshTag()).getP();
        // Output entry 0 holds one row per expression; row 0 is c2-2*c1 at each node.
        for (double r : ((double[][]) Desktop.run(new PostInterpCmd(new String[] {"c2-2*c1"}, p, pr)).get(0))[0])
            assertEquals(0, r, 1e-6);
    }
}
