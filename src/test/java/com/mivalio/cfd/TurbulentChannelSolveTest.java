package com.mivalio.cfd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.gui.Desktop;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The navigator's k-epsilon entry solved from the desktop: its segregated groups (flow, then
 * turbulence) converge in a channel of water with a velocity inlet, wall functions and an outlet.
 */
class TurbulentChannelSolveTest {

    @BeforeAll
    static void start() throws Exception {
        Desktop.start();
    }

    @Test
    void aKEpsilonChannelFlowConvergesInItsSegregatedGroups() throws Exception {
        channel(false);
        // what comes in goes out; the turbulent kinetic energy stays positive and bounded
        assertEquals(0.5, Desktop.at("u", 3.9, 0.5), 0.1);
        double k = Desktop.at("exp(logk)", 2, 0.5);
        assertTrue(k > 1e-5 && k < 1e-2, "k = " + k);
        assertTrue(Desktop.at("p", 0.1, 0.5) > Desktop.at("p", 3.9, 0.5), "the walls' friction takes pressure");
    }

    @Test
    void aChannelDrawnAsAnAssemblyFlowsAsTheWholeChannel() throws Exception {
        // where a pair meets a wall, its destination node holds the pair's continuity (u as well)
        double[] whole = channel(false);
        double[] parts = channel(true);
        for (int k = 0; k < whole.length; k++)
            assertEquals(whole[k], parts[k], 0.01 * Math.abs(whole[k]));
    }

    /**
     * A k-epsilon channel of water, 4 x 1, drawn as four unit squares (as an assembly or not):
     * x = 0 a velocity inlet, x = 4 an outlet, the walls the mode's wall functions; solved. Returns
     * p, u where the first pair meets the wall, and log k.
     */
    private static double[] channel(boolean assembly) throws Exception {
        Desktop.newModel("kepsilon_stat", "2D");
        ApplMode ns = Desktop.squares(4, assembly);
        ns.getEqu(2).get("rho").set(0, new CoeffValue("1000"));
        ns.getEqu(2).get("eta").set(0, new CoeffValue("1e-3"));
        ApplEqu b = ns.getEqu(1);
        int n = b.length() - 2;
        b.get("type").set(n, new CoeffValue("inlet"));
        b.get("U0in").set(n, new CoeffValue("0.5"));
        b.get("type").set(n + 1, new CoeffValue("outlet"));
        Desktop.click("Solve", "solve");
        return new double[] {Desktop.at("p", 0.5, 0.5), Desktop.at("u", 1.001, 0), Desktop.at("logk", 2.5, 0.5)};
    }
}
