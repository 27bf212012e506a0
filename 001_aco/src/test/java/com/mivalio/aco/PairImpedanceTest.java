package com.mivalio.aco;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mivalio.api.client.FlProperties;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.commands.GeomCreateCmd;
import com.mivalio.commands.PostInterpCmd;
import com.mivalio.geom.JPrim2D;
import com.mivalio.gui.Desktop;
import com.mivalio.util.CoreUtil;

import org.junit.jupiter.api.Test;

/**
 * An interior impedance on an identity pair (type pIMP): two unit squares side by side, drawn as
 * an assembly, a pressure of 1 at x = 0 and an impedance at x = 2. The pair passes the normal
 * velocity (p1 - p2)/Z on both its sides: a vanishing Z joins the squares as their union does, a
 * huge one closes the second square off as a sound-hard pair does.
 */
class PairImpedanceTest {

    private static double at(String e, double x, double y) throws Exception {
        FlProperties p = new FlProperties();
        p.addProp("geomnum", "1");
        return ((double[][]) Desktop.run(new PostInterpCmd(new String[] {e}, new double[][] {{x}, {y}}, p)).get(0))[0][0];
    }

    /** Re and Im of p at (0.5, 0.5) and (1.5, 0.5); z the pair's impedance, null for the union. */
    private static double[] solve(String z) throws Exception {
        Desktop.start();
        Desktop.newModel(AcoPressure.class);
        Desktop.answer("Draw", "assembly", "Assembly", z != null ? "on" : "off");
        Desktop.run(new GeomCreateCmd(new JPrim2D(JPrim2D.RECT, true, 1, 1, JPrim2D.CORNER, 0, 0), "Rectangle", "R1"));
        Desktop.run(new GeomCreateCmd(new JPrim2D(JPrim2D.RECT, true, 1, 1, JPrim2D.CORNER, 1, 0), "Rectangle", "R2"));
        Desktop.click("Mesh", "meshinit");
        ApplMode m = CoreUtil.getCurrFem().getAppl()[0];
        // the first boundary is the side at x = 0, the last the one at x = 2
        ApplEqu bnd = m.getEqu(1);
        int[] ind = bnd.getInd().clone();
        int n = bnd.length();
        ind[0] = n;
        ind[ind.length - 1] = n + 1;
        bnd.setInd(ind);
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
        return new double[] {at("real(p)", 0.5, 0.5), at("imag(p)", 0.5, 0.5), at("real(p)", 1.5, 0.5), at("imag(p)", 1.5, 0.5)};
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
