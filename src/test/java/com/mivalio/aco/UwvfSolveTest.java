package com.mivalio.aco;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.commands.GeomCreateCmd;
import com.mivalio.geom.JPrim2D;
import com.mivalio.gui.Desktop;
import com.mivalio.util.CoreUtil;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Pressure Acoustics' time-harmonic analysis with UWVF (UW elements), made from the navigator and solved from the desktop. */
class UwvfSolveTest {

    @BeforeAll
    static void start() throws Exception {
        Desktop.start();
    }

    @Test
    void aDuctDrivenAtOneEndAndSoftAtTheOtherStandsAsItsWave() throws Exception {
        // 1 x 0.1 at 100 Hz, p0 = 2 at x=0, sound soft at x=1, hard walls: p = 2 sin(k(1-x))/sin(k)
        Desktop.newModel("pressureAco_uw", "2D");
        Desktop.run(new GeomCreateCmd(new JPrim2D(JPrim2D.RECT, true, 1, 0.1, JPrim2D.CORNER, 0, 0), "Rectangle", "R1"));
        ApplEqu bnd = CoreUtil.getCurrFem().getAppl()[0].getEqu(1);
        bnd.setInd(new int[] {0, 1, 1, 2});
        bnd.get("type").set(0, new CoeffValue("P0"));
        bnd.get("p0").set(0, new CoeffValue("2"));
        bnd.get("type").set(1, new CoeffValue("SH"));
        bnd.get("type").set(2, new CoeffValue("SS"));
        Desktop.click("Solve", "solve");
        double k = 2 * Math.PI * 100 / 343;
        assertEquals(2 * Math.sin(k * 0.75) / Math.sin(k), Desktop.at("p", 0.25, 0.05), 0.03 * 2.03);
    }
}
