package com.mivalio.cfd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalio.api.client.FlProperties;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.commands.GeomCreateCmd;
import com.mivalio.commands.PostIntCommand;
import com.mivalio.geom.JPrim2D;
import com.mivalio.gui.Desktop;
import com.mivalio.util.CoreUtil;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The navigator's turbulent non-isothermal k-epsilon entry of General Heat Transfer solved from the
 * desktop: its segregated groups (flow, turbulence, then the heat modes' T and J) converge in a
 * channel of water heated from one wall.
 */
class TurbulentHeatChannelSolveTest {

    @BeforeAll
    static void start() throws Exception {
        Desktop.start();
    }

    /** The integral of expr over boundary bnd. */
    private static double onBoundary(String expr, int bnd) throws Exception {
        FlProperties p = new FlProperties();
        p.addProp("expr", expr);
        p.addProp("edim", "1");
        p.addProp("dl", String.valueOf(bnd));
        return ((double[][][]) Desktop.run(new PostIntCommand(p, false)).get(0))[0][0][0];
    }

    @Test
    void aHeatedKEpsilonChannelSolves() throws Exception {
        Desktop.newModel("heatturbthermal_ke_stat", "2D");
        Desktop.run(new GeomCreateCmd(new JPrim2D(JPrim2D.RECT, true, 4, 1, JPrim2D.CORNER, 0, 0), "Rectangle", "R1"));
        ApplMode[] m = CoreUtil.getCurrFem().getAppl();
        ApplMode ns = m[2];
        ns.getEqu(2).get("rho").set(0, new CoeffValue("1000"));
        ns.getEqu(2).get("eta").set(0, new CoeffValue("1e-3"));
        ApplEqu b = ns.getEqu(1);
        // boundary 1 the inlet, 2 and 3 walls (the mode's wall functions), 4 the outlet
        b.setInd(new int[] {1, 0, 0, 2});
        b.get("type").set(1, new CoeffValue("inlet"));
        b.get("U0in").set(1, new CoeffValue("0.5"));
        b.get("type").set(2, new CoeffValue("outlet"));
        b.get("p0").set(2, new CoeffValue("0"));
        // the water enters at 293.15 K; the bottom wall is at 353.15 K, the top wall and the outlet insulated
        ApplEqu h = m[0].getEqu(1);
        int in = h.addDefaultIndGroup();
        h.get("type").set(in, new CoeffValue("T"));
        h.get("T0").set(in, new CoeffValue("293.15"));
        int hot = h.addDefaultIndGroup();
        h.get("type").set(hot, new CoeffValue("T"));
        h.get("T0").set(hot, new CoeffValue("353.15"));
        h.setInd(new int[] {in, hot, 0, 0});
        Desktop.click("Mesh", "meshinit");
        Desktop.answer("Mesh", "meshscale", "Mesh_size_scale", "3");
        Desktop.click("Solve", "solve");
        assertEquals(0.5, Desktop.at("u", 3.9, 0.5), 0.1);
        // the water leaves warmer than it came, and no warmer than the wall (mixed-cup temperature)
        double out = onBoundary("u*T", 4) / onBoundary("u", 4);
        assertTrue(293.15 < out && out < 353.15, "outlet T " + out);
        assertTrue(Double.isFinite(Desktop.at("T", 2, 0.5)) && Double.isFinite(Desktop.at("u", 2, 0.5)));
    }
}
