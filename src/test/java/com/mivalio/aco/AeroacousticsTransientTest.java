package com.mivalio.aco;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.commands.GeomCreateCmd;
import com.mivalio.geom.JPrim2D;
import com.mivalio.gui.Desktop;
import com.mivalio.util.CoreUtil;

import org.junit.jupiter.api.Test;

/** A transient aeroacoustics model solved from the desktop program. */
class AeroacousticsTransientTest {

    @Test
    void aPulseStartedDownstreamTravelsAtTheSoundSpeedPlusTheMeanFlow() throws Exception {
        // phi = f(x - 1.5 t) in a duct with cs = 1 and V = (0.5, 0): phi(0) = f, phit(0) = -1.5 f'
        Desktop.start();
        Desktop.newModel("transaeroaco", "2D");
        Desktop.run(new GeomCreateCmd(new JPrim2D(JPrim2D.RECT, true, 2, 0.2, JPrim2D.CORNER, 0, 0), "Rectangle", "R1"));
        Desktop.onEdt(() -> {
            ApplEqu equ = CoreUtil.getCurrFem().getAppl()[0].getEqu(2);
            equ.get("cs").set(0, new CoeffValue("1"));
            equ.get("rho").set(0, new CoeffValue("1"));
            equ.get("V").set(0, new CoeffValue(new String[] {"0.5", "0", "0"}));
            equ.get("init").set(0, new CoeffValue(new String[] {"exp(-((x-0.5)/0.1)^2)"}));
            equ.get("dinit").set(0, new CoeffValue(new String[] {"300*(x-0.5)*exp(-((x-0.5)/0.1)^2)"}));
        });
        Desktop.answer("Solve", "solverparams", "Output_times", "0:0.1:0.4");
        Desktop.click("Mesh", "meshinit");
        Desktop.click("Mesh", "meshrefine");
        Desktop.click("Solve", "solve");
        // at t = 0.4 the pulse stands at x = 1.1 (damped by the backward Euler steps); none went upstream
        assertEquals(0.57, Desktop.at("phi", 1.1, 0.1), 0.05);
        assertEquals(0, Desktop.at("phi", 0.3, 0.1), 0.01);
        assertEquals(0, Desktop.at("phi", 0.9, 0.1) - Desktop.at("phi", 1.3, 0.1), 0.01, "symmetric about x = 1.1");
    }
}
