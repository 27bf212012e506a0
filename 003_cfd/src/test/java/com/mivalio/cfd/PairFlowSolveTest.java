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
import com.mivalio.gui.GeomMode;
import com.mivalio.gui.Gui;
import com.mivalio.util.CoreUtil;

import org.junit.jupiter.api.Test;

/**
 * Flow through an identity pair: two unit squares side by side whose facing sides are a pair
 * (added to the model as a geometry operation does), driven by a pressure drop from x = 0 to
 * the far end. The pair's continuity (the destination side takes the source side's velocity and
 * pressure) passes the flow on: the plane Poiseuille flow of the whole channel.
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
        double gap = 1e-3; // the squares' meshes do not share nodes
        Desktop.run(new GeomCreateCmd(new JPrim2D(JPrim2D.RECT, true, 1, 1, JPrim2D.CORNER, 0, 0), "Rectangle", "R1"));
        Desktop.run(new GeomCreateCmd(new JPrim2D(JPrim2D.RECT, true, 1, 1, JPrim2D.CORNER, 1 + gap, 0), "Rectangle", "R2"));
        Desktop.onEdt(() -> {
            Gui.getModelManager().b().a().f();
            GeomMode.assocUpdate(GeomMode.makeGeomInfo(Gui.getModelManager().b()), Gui.getModelManager().b());
        });
        Fem fem = CoreUtil.getCurrFem();
        // boundaries: 0 x = 0, 3 the first square's side x = 1, 4 the second's, 7 the far end
        fem.addNewPairs(new int[][][][] {{{{3}, {4}}}}, "identity", CoreUtil.getXFem().getAllOperatorNames());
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
        double len = 2 + gap;
        assertEquals(at("u", 1, 0.5), at("u", 1 + gap, 0.5), 1e-4, "the velocity is continuous");
        assertEquals(1 - 1.5 / len, at("p", 1.5, 0.5), 0.03, "the pressure falls linearly along both squares");
        assertEquals(1 / len / 8, at("u", 1.5, 0.5), 0.1 / len / 8, "Poiseuille: dp/dx h^2 / (8 eta)");
    }
}
