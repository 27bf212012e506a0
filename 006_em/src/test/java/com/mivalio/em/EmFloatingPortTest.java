package com.mivalio.em;

import static com.mivalio.em.EmModels.set;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mivalio.api.client.FlProperties;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.commands.GeomCompCmd;
import com.mivalio.commands.GeomCreateCmd;
import com.mivalio.commands.PostInterpCmd;
import com.mivalio.geom.JPrim2D;
import com.mivalio.gui.Desktop;
import com.mivalio.util.CoreUtil;

import org.junit.jupiter.api.Test;

/** A floating conductor and a port of the same number in electrostatics. */
class EmFloatingPortTest {

    private static double at(String expr, double x, double y) throws Exception {
        FlProperties pr = new FlProperties();
        pr.addProp("geomnum", "1");
        return ((double[][]) Desktop.run(new PostInterpCmd(new String[] {expr}, new double[][] {{x}, {y}}, pr)).get(0))[0][0];
    }

    /**
     * A 3x1 gap, ground at x = 0, input port 1 at x = 3 (V0 = 1), zero charge above and below; the hole
     * at x = 0.9..1.1 is floating potential 1 without charge. The uncharged conductor takes about the
     * potential of its place, between 1/3 (no conductor) and 0.9/2.8 (one of the full height); the
     * capacitance is about epsilon0/2.9, within a few per cent. The port's charge integrates nD on an
     * exterior boundary, so it needs the native stand-in to take the side outside the geometry as 0.
     */
    @Test
    void aFloatingConductorBesideAPortOfTheSameNumber() throws Exception {
        Desktop.start();
        Desktop.newModel(EmElectrostatics.class);
        String r1 = Desktop.run(new GeomCreateCmd(new JPrim2D(JPrim2D.RECT, true, 3, 1, JPrim2D.CORNER, 0, 0), "Rectangle", "R1")).getString(0);
        String r2 = Desktop.run(new GeomCreateCmd(new JPrim2D(JPrim2D.RECT, true, 0.2, 0.5, JPrim2D.CORNER, 0.9, 0.25), "Rectangle", "R2")).getString(0);
        Desktop.run(new GeomCompCmd("Difference", new String[] {r1, r2}, "R1-R2", new String[] {"R1", "R2"}, false, null));
        ApplEqu bnd = CoreUtil.getCurrFem().getAppl()[0].getEqu(1);
        bnd.setInd(new int[] {0, 1, 1, 2, 2, 2, 2, 3}); // x = 0, y = 0 and 1, the hole, x = 3
        set(bnd, "type", 0, "V0");
        set(bnd, "type", 1, "n0");
        set(bnd, "type", 2, "fp");
        set(bnd, "Q0", 2, "0");
        set(bnd, "type", 3, "port");
        set(bnd, "V0", 3, "1");
        set(bnd, "inport", 3, "1");
        Desktop.click("Solve", "solve");
        double v = at("V", 1, 0.25); // on the hole's lower side
        assertEquals(0.327, v, 0.007);
        assertEquals(v, at("V", 1, 0.75), 1e-6); // and on its upper side
        double eps0 = 8.854187817e-12;
        assertEquals(eps0 / 2.9, at("C11_emes", 2, 0.5), 0.05 * eps0 / 2.9);
    }
}
