package com.mivalio.cfd;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mivalio.api.client.FlProperties;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Fem;
import com.mivalio.commands.GeomCreateCmd;
import com.mivalio.commands.PostInterpCmd;
import com.mivalio.geom.JPrim2D;
import com.mivalio.gui.Desktop;
import com.mivalio.util.CoreUtil;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Flow through an identity pair: two unit squares side by side drawn as an assembly (Draw > Use
 * Assembly), so that their touching sides are a pair, each meshed on its own; a pressure drop
 * from x = 0 to x = 2. The pair's continuity (the destination side takes the source side's
 * velocity and pressure) passes the flow on: the plane Poiseuille flow of the whole channel.
 */
class PairFlowSolveTest {

    private static double at(String expr, double x, double y) throws Exception {
        FlProperties p = new FlProperties();
        p.addProp("geomnum", "1");
        return ((double[][]) Desktop.run(new PostInterpCmd(new String[] {expr}, new double[][] {{x}, {y}}, p)).get(0))[0][0];
    }

    @Test
    void theFlowCrossesThePairAsThroughOneChannel() throws Exception {
        Desktop.start();
        Desktop.newModel(NavierStokes.class);
        Desktop.answer("Draw", "assembly", "Assembly", "on");
        Desktop.run(new GeomCreateCmd(new JPrim2D(JPrim2D.RECT, true, 1, 1, JPrim2D.CORNER, 0, 0), "Rectangle", "R1"));
        Desktop.run(new GeomCreateCmd(new JPrim2D(JPrim2D.RECT, true, 1, 1, JPrim2D.CORNER, 1, 0), "Rectangle", "R2"));
        Desktop.click("Mesh", "meshinit");
        Fem fem = CoreUtil.getCurrFem();
        // boundaries: 0 x = 0, 3 the first square's side x = 1, 4 the second's, 7 x = 2
        assertEquals("[p1 identity src=[3] dst=[4]]", Arrays.toString(fem.getPairs(1)));
        ApplEqu equ = fem.getAppl()[0].getEqu(2);
        equ.get("rho").set(0, new CoeffValue("1"));
        equ.get("eta").set(0, new CoeffValue("1"));
        ApplEqu bnd = fem.getAppl()[0].getEqu(1);
        int[] ind = bnd.getInd().clone(); // the pair's sides in the pair's group, the rest walls
        int n = bnd.length();
        ind[0] = n;
        ind[7] = n + 1;
        bnd.setInd(ind);
        for (int k = 0; k < 2; k++) {
            bnd.get("type").set(n + k, new CoeffValue("outlet"));
            bnd.get("p0").set(n + k, new CoeffValue(k == 0 ? "1" : "0"));
        }
        Desktop.click("Solve", "solve");
        double len = 2;
        assertEquals(at("u", 0.999, 0.5), at("u", 1.001, 0.5), 1e-4, "the velocity is continuous");
        assertEquals(1 - 1.5 / len, at("p", 1.5, 0.5), 0.03, "the pressure falls linearly along both squares");
        assertEquals(1 / len / 8, at("u", 1.5, 0.5), 0.1 / len / 8, "Poiseuille: dp/dx h^2 / (8 eta)");
    }
}
