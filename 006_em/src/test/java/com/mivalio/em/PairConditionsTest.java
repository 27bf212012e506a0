package com.mivalio.em;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.gui.Desktop;

import org.junit.jupiter.api.Test;

/**
 * Pair types of the potential modes on an identity pair: two unit squares side by side drawn as
 * an assembly (Draw > Use Assembly), V = 1 at x = 0, ground at x = 2. An electric potential on
 * the pair holds on both its sides, as on the union's inner boundary; a contact resistance passes
 * the current sigma/d times the jump in V.
 */
class PairConditionsTest {

    /** The squares of the mode (navigator tag), V = 1 at x = 0 and ground at x = 2; the mode. */
    private static ApplMode model(String tag, boolean assembly) throws Exception {
        Desktop.start();
        Desktop.newModel(tag, "2D");
        ApplMode m = Desktop.squares(2, assembly);
        // the fourth boundary is the side at x = 1
        ApplEqu bnd = m.getEqu(1);
        int n = bnd.length() - 2;
        bnd.get("type").set(n, new CoeffValue("V"));
        bnd.get("V0").set(n, new CoeffValue("1"));
        bnd.get("type").set(n + 1, new CoeffValue("V0"));
        return m;
    }

    @Test
    void aPotentialOnThePairHoldsOnBothSides() throws Exception {
        ApplMode m = model("electrostatics", false);
        ApplEqu bnd = m.getEqu(1);
        int[] ind = bnd.getInd().clone();
        ind[3] = bnd.length();
        bnd.setInd(ind);
        bnd.get("type").set(ind[3], new CoeffValue("V"));
        bnd.get("V0").set(ind[3], new CoeffValue("0.2"));
        Desktop.click("Solve", "solve");
        double[] union = {Desktop.at("V", 0.5, 0.5), Desktop.at("V", 0.99, 0.3), Desktop.at("V", 1.5, 0.5)};
        assertEquals(0.2, Desktop.at("V", 1, 0.5), 1e-9);

        ApplEqu pair = model("electrostatics", true).getPairEqu(1);
        pair.get("type").set(0, new CoeffValue("V"));
        pair.get("V0").set(0, new CoeffValue("0.2"));
        Desktop.click("Solve", "solve");
        assertEquals(union[0], Desktop.at("V", 0.5, 0.5), 1e-9);
        assertEquals(union[1], Desktop.at("V", 0.99, 0.3), 1e-9);
        assertEquals(union[2], Desktop.at("V", 1.5, 0.5), 1e-9);
    }

    @Test
    void aContactResistancePassesTheCurrentOfItsJump() throws Exception {
        ApplEqu pair = model("condmediaDC", true).getPairEqu(1);
        pair.get("type").set(0, new CoeffValue("cr"));
        pair.get("sigmabnd").set(0, new CoeffValue("0.5"));
        pair.get("d").set(0, new CoeffValue("1"));
        Desktop.click("Solve", "solve");
        // sigma = 1: the current 1 - V(1-) = 0.5 (V(1-) - V(1+)) = V(1+), so V(1+) = 0.25
        assertEquals(0.75, Desktop.at("V", 0.999, 0.5), 1e-3);
        assertEquals(0.25, Desktop.at("V", 1.001, 0.5), 1e-3);
    }
}
