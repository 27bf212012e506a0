package com.mivalio.chem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalio.api.client.FlProperties;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.commands.GeomCreateCmd;
import com.mivalio.commands.PostInterpCmd;
import com.mivalio.geom.JPrim2D;
import com.mivalio.gui.Desktop;
import com.mivalio.util.CoreUtil;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

/**
 * Diffusion through identity pairs: three unit squares in a row drawn as an assembly (Draw > Use
 * Assembly), each meshed on its own, their touching sides two pairs; c = 1 at x = 0 and 0 at
 * x = 3. Across the pairs c is continuous (the pairs' default), so it falls linearly along the
 * squares; a thin layer on the pairs (type tl) passes the flux Dbnd/d times the jump in c.
 */
class PairDiffusionSolveTest {

    private static double at(double x) throws Exception {
        FlProperties p = new FlProperties();
        p.addProp("geomnum", "1");
        return ((double[][]) Desktop.run(new PostInterpCmd(new String[] {"c"}, new double[][] {{x}, {0.5}}, p)).get(0))[0][0];
    }

    @Test
    void theConcentrationCrossesThePairOrJumpsAtItsThinLayer() throws Exception {
        Desktop.start();
        Desktop.newModel(Diffusion.class);
        Desktop.answer("Draw", "assembly", "Assembly", "on");
        Desktop.run(new GeomCreateCmd(new JPrim2D(JPrim2D.RECT, true, 1, 1, JPrim2D.CORNER, 0, 0), "Rectangle", "R1"));
        Desktop.run(new GeomCreateCmd(new JPrim2D(JPrim2D.RECT, true, 1, 1, JPrim2D.CORNER, 1, 0), "Rectangle", "R2"));
        Desktop.run(new GeomCreateCmd(new JPrim2D(JPrim2D.RECT, true, 1, 1, JPrim2D.CORNER, 2, 0), "Rectangle", "R3"));
        Desktop.click("Mesh", "meshinit");
        ApplMode m = CoreUtil.getCurrFem().getAppl()[0];
        // boundaries: 0 x = 0, 3 and 4 the sides at x = 1, 7 and 8 those at x = 2, 11 x = 3
        assertEquals("[p1 identity src=[3] dst=[4], p2 identity src=[7] dst=[8]]", Arrays.toString(CoreUtil.getCurrFem().getPairs(1)));
        m.getProp("analysis").set("static");
        ApplEqu bnd = m.getEqu(1);
        int[] ind = bnd.getInd().clone();
        int n = bnd.length();
        ind[0] = n;
        ind[11] = n + 1;
        bnd.setInd(ind);
        for (int k = 0; k < 2; k++) {
            bnd.get("type").set(n + k, new CoeffValue("C"));
            bnd.get("c0").set(n + k, new CoeffValue(k == 0 ? "1" : "0"));
        }
        Desktop.click("Solve", "solve");
        for (double x : new double[] {0.5, 0.999, 1.001, 1.5, 2.001, 2.5})
            assertEquals(1 - x / 3, at(x), 1e-6, "c at x = " + x);

        ApplEqu pair = m.getPairEqu(1);
        pair.get("type").set(0, new CoeffValue("tl"));
        pair.get("Dbnd").set(0, new CoeffValue("1"));
        pair.get("d").set(0, new CoeffValue("1"));
        Desktop.click("Solve", "solve");
        double jump = at(1.999) - at(2.001);
        assertTrue(jump > 0.1, "a jump at the layer: " + jump);
        assertEquals(at(2.001), jump, 2e-3, "the flux into the last square, c(2) / 1, is the layer's Dbnd/d times the jump");
    }
}
