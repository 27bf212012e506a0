/*
 * Checks the reacting-flow coupling offered in the 2D navigator: it pairs a NavierStokes mode with
 * a ConvDiff mode. After Fem.multiphysics, the species' velocity must be the flow's u and v. The
 * coupling's element choice also maps to a separate element for each mode: quadratic velocity with
 * linear pressure for the flow, and quadratic Lagrange for the species.
 */
package com.mivalio.chem;

import static com.mivalio.chem.Models.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mivalio.api.client.MultiphysicsCpl;
import com.mivalio.api.client.MultiphysicsNode;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ElemInfo;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.cfd.NavierStokes;
import com.mivalio.gui.ModelNavigator;

import org.junit.jupiter.api.Test;

/** Reacting flow: convection and diffusion in the velocity field of a Navier-Stokes mode. */
class NavierStokesCouplingTest {

    @Test
    void theSpeciesAreCarriedByTheFlowVelocity() throws Exception {
        MultiphysicsCpl cpl = null;
        // Looks for the entry tagged reactingflow_time; if several match, the last one wins.
        for (ModelNavigator.Entry e : ModelNavigator.getEntries(NavigatorTest.type("2D")))
            if (e.node.getTag().equals("reactingflow_time"))
                cpl = ((MultiphysicsNode) e.node).getCoupling();
        assertEquals(NavierStokesCoupling.class, cpl.getClass());
        assertEquals(NavierStokes.class, cpl.getModeClasses()[0]);
        assertEquals(ConvDiff.class, cpl.getModeClasses()[1]);

        ApplMode[] modes = {mode(NavierStokes.class, "2D"), mode(ConvDiff.class, "2D")};
        Fem fem = fem(square(), modes);
        // Named groups are added to each mode's subdomain equation, with the mode's index k in the
        // modes array.
        for (int k = 0; k < modes.length; k++)
            cpl.addNamedIndGroups(k, modes[k].getEqu(2), modes);
        // Putting the subdomain in group 1 selects the group that addNamedIndGroups added to the
        // ConvDiff mode, named "default".
        modes[1].getEqu(2).setInd(new int[] {1});
        assertEquals("default", modes[1].getEqu(2).get("name").get(1).getPlain());
        fem.multiphysics();

        FemEqu d = fem.getEqu(2);
        // The coupled model's group of subdomain 0, used to read the velocity variables.
        int g = d.getInd()[0];
        assertEquals("(u)", var(d, "u_c_chcd", g), "the Navier-Stokes velocity");
        assertEquals("(v)", var(d, "v_c_chcd", g));
        // The flow mode keeps its single group.
        assertEquals(1, modes[0].getEqu(2).length(), "the flow gets no named group");

        ElemInfo el = cpl.getElemInfo();
        assertEquals("LagP2P1C2", el.getDefault());
        // The coupled element name maps per mode: index 0 is the flow and index 1 the species. A
        // name with no coupled meaning, such as Lag1, passes through unchanged for the species.
        assertEquals("Lagp2p1", cpl.getMappedShortDescr(0, "LagP2P1C2"));
        assertEquals("Lag2", cpl.getMappedShortDescr(1, "LagP2P1C2"));
        assertEquals("Lagp3p2", cpl.getMappedShortDescr(0, "LagP3P2C3"));
        assertEquals("Lag3", cpl.getMappedShortDescr(1, "LagP3P2C3"));
        assertEquals("Lag1", cpl.getMappedShortDescr(1, "Lag1"));
    }
}
