/*
 * Builds a steady Compressible Euler channel through desktop actions, sets its initial values,
 * body force and inlet and outlet groups on the event thread, solves, and checks a one-dimensional
 * momentum balance at two sample points.
 */
package com.mivalio.cfd;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.gui.Desktop;
import com.mivalio.util.CoreUtil;

import org.junit.jupiter.api.Test;

/** The navigator's steady-state Compressible Euler entry solved from the desktop. */
class CompEulerSolveTest {

    @Test
    void aChannelFlowPushedByABodyForceKeepsItsMassFluxAndGainsTheForceInMomentum() throws Exception {
        // 1 x 0.5, rho, u, v given at x = 0, p at x = 1, slip walls, F_x = 0.05 per volume
        Desktop.start();
        Desktop.newModel("compeulerstat", "2D");
        Desktop.answer("Draw", "rect", "Width", "1", "Height", "0.5");
        Desktop.click("Mesh", "meshinit");
        // Changes to the model's settings run on the event thread.
        Desktop.onEdt(() -> {
            ApplMode ce = CoreUtil.getCurrFem().getAppl()[0];
            ce.getEqu(2).get("init").set(0, new CoeffValue(new String[] {"1", "0.5", "0", "1", "0"}));
            ce.getEqu(2).get("F_x").set(0, new CoeffValue("0.05"));
            ApplEqu b = ce.getEqu(1);
            // Two new boundary groups, one for the inlet and one for the outlet; group 0 stays the
            // default used for the walls.
            int in = b.addDefaultIndGroup();
            int out = b.addDefaultIndGroup();
            for (String q : new String[] {"type=ruvp", "rho_a=1", "u_a=1", "v_a=1", "rho0=1", "u0=0.5"})
                b.get(q.split("=")[0]).set(in, new CoeffValue(q.split("=")[1]));
            for (String q : new String[] {"type=ruvp", "p_a=1", "p0=1"})
                b.get(q.split("=")[0]).set(out, new CoeffValue(q.split("=")[1]));
            // Boundaries in order: x = 0 gets the inlet, the two walls group 0, x = 1 the outlet.
            b.setInd(new int[] {in, 0, 0, out});
        });
        Desktop.click("Solve", "solve");
        // steady 1D Euler: rho u constant, rho u^2 + p grows by F_x dx
        double[] x = {0.05, 0.95};
        double[] m = new double[2];
        double[] mom = new double[2];
        for (int k = 0; k < 2; k++) {
            m[k] = Desktop.at("rho*u", x[k], 0.25);
            mom[k] = Desktop.at("rho*u^2+p", x[k], 0.25);
        }
        // Mass flux rho0 * u0 = 1 * 0.5 = 0.5.
        assertEquals(0.5, m[0], 0.002);
        assertEquals(m[0], m[1], 0.002);
        // The samples lie 0.95 - 0.05 = 0.9 apart, so momentum grows by 0.05 * 0.9 = 0.045.
        assertEquals(0.05 * 0.9, mom[1] - mom[0], 0.003);
    }
}
