package com.mivalio.chem;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.CoeffValue;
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

    @Test
    void theConcentrationCrossesThePairOrJumpsAtItsThinLayer() throws Exception {
        Desktop.start();
        Desktop.newModel(Diffusion.class);
        ApplMode m = Desktop.squares(3, true);
        // boundaries: 0 x = 0, 3 and 4 the sides at x = 1, 7 and 8 those at x = 2, 11 x = 3
        assertEquals("[p1 identity src=[3] dst=[4], p2 identity src=[7] dst=[8]]", Arrays.toString(CoreUtil.getCurrFem().getPairs(1)));
        m.getProp("analysis").set("static");
        ApplEqu bnd = m.getEqu(1);
        int n = bnd.length() - 2;
        for (int k = 0; k < 2; k++) {
            bnd.get("type").set(n + k, new CoeffValue("C"));
            bnd.get("c0").set(n + k, new CoeffValue(k == 0 ? "1" : "0"));
        }
        Desktop.click("Solve", "solve");
        for (double x : new double[] {0.5, 0.999, 1.001, 1.5, 2.001, 2.5})
            assertEquals(1 - x / 3, Desktop.at("c", x, 0.5), 1e-6, "c at x = " + x);

        ApplEqu pair = m.getPairEqu(1);
        pair.get("type").set(0, new CoeffValue("tl"));
        pair.get("Dbnd").set(0, new CoeffValue("1"));
        pair.get("d").set(0, new CoeffValue("1"));
        Desktop.click("Solve", "solve");
        double jump = Desktop.at("c", 1.999, 0.5) - Desktop.at("c", 2.001, 0.5);
        assertTrue(jump > 0.1, "a jump at the layer: " + jump);
        assertEquals(Desktop.at("c", 2.001, 0.5), jump, 2e-3, "the flux into the last square, c(2) / 1, is the layer's Dbnd/d times the jump");
    }
}
