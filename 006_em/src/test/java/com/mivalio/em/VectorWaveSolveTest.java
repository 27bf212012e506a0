package com.mivalio.em;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalio.commands.GeomCreateCmd;
import com.mivalio.geom.JPrim3D;
import com.mivalio.gui.Desktop;
import com.mivalio.gui.Gui;
import com.mivalio.server.FL;
import com.mivalio.xmesh.Solution;

import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The electromagnetic-wave entries whose elements are vector (curl) elements, made from the
 * navigator, drawn and solved from the desktop.
 */
class VectorWaveSolveTest {
    private static final double C0 = 299792458;

    @BeforeAll
    static void start() throws Exception {
        Desktop.start();
    }

    /** A block of the sizes at the origin. */
    private static void block(String x, String y, String z) throws Exception {
        Desktop.run(new GeomCreateCmd(new JPrim3D(JPrim3D.BLOCK, true, new String[] {x, y, z, "corner"},
                                                  new String[] {"0", "0", "0"}, new String[] {"0", "0", "1"}, "0"), "Block", "BLK1"));
    }

    @Test
    void aMetalBoxRingsAtItsCavityModesWithoutTheGradientsOfTheEdgeElements() throws Exception {
        // 1 x 0.5 x 2, PEC walls: TE101 c/2*sqrt(1+1/4), TE102 c/2*sqrt(2); the curl-free fields (eigenvalue 0) are no modes
        Desktop.newModel("em_waves_eigen", "3D");
        block("1", "0.5", "2");
        Gui.getSolveModel().getCurrSolver().getProperties().init("neigs", "6");
        Gui.getSolveModel().getCurrSolver().getProperties().init("shift", "1.5e8");
        Desktop.click("Solve", "solve");
        Solution sol = FL.getWorkSpace().getSolution("xfem");
        double[] f = Arrays.stream(sol.getTListIm()).map(im -> Math.abs(im) / (2 * Math.PI)).sorted().toArray();
        assertTrue(f.length >= 2 && f[0] > 1e7, Arrays.toString(f));
        assertEquals(C0 / 2 * Math.sqrt(1.25), f[0], 0.05 * f[0], "TE101");
        assertEquals(C0 / 2 * Math.sqrt(2), f[1], 0.05 * f[1], "TE102");
    }
}
