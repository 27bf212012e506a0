package com.mivalio.aco;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.gui.Desktop;

import org.junit.jupiter.api.Test;

/**
 * An interior impedance on an identity pair (type pIMP): two unit squares side by side, drawn as
 * an assembly, a pressure of 1 at x = 0 and an impedance at x = 2. The pair passes the normal
 * velocity (p1 - p2)/Z on both its sides: a vanishing Z joins the squares as their union does, a
 * huge one closes the second square off as a sound-hard pair does.
 */
class PairImpedanceTest {

    /** Re and Im of p at (0.5, 0.5) and (1.5, 0.5); z the pair's impedance, null for the union. */
    private static double[] solve(String z) throws Exception {
        Desktop.start();
        Desktop.newModel(AcoPressure.class);
        ApplMode m = Desktop.squares(2, z != null);
        ApplEqu bnd = m.getEqu(1);
        int n = bnd.length() - 2;
        bnd.get("type").set(n, new CoeffValue("P0"));
        bnd.get("p0").set(n, new CoeffValue("1"));
        bnd.get("type").set(n + 1, new CoeffValue("IMP"));
        bnd.get("Z").set(n + 1, new CoeffValue("1.25*343*2"));
        if (z != null) {
            ApplEqu pair = m.getPairEqu(1);
            pair.get("type").set(0, new CoeffValue("pIMP"));
            pair.get("Ztype").set(0, new CoeffValue("Z"));
            pair.get("Z").set(0, new CoeffValue(z));
        }
        Desktop.click("Solve", "solve");
        return new double[] {Desktop.at("real(p)", 0.5, 0.5), Desktop.at("imag(p)", 0.5, 0.5), Desktop.at("real(p)", 1.5, 0.5), Desktop.at("imag(p)", 1.5, 0.5)};
    }

    @Test
    void theImpedanceJoinsOrSeparatesTheSides() throws Exception {
        double[] union = solve(null);
        double[] thin = solve("1e-4");
        for (int i = 0; i < union.length; i++)
            assertEquals(union[i], thin[i], 1e-4, "a vanishing impedance, value " + i);
        double[] hard = solve("1e9");
        assertEquals(0, hard[1], 1e-4, "no loss in the closed first square");
        assertEquals(0, Math.hypot(hard[2], hard[3]), 1e-4, "no sound through a huge impedance");
    }
}
