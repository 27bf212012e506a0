package com.mivalio.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.commands.GeomCreateCmd;
import com.mivalio.commands.SolutionInfoCmd;
import com.mivalio.geom.JPrim2D;
import com.mivalio.server.FL;
import com.mivalio.util.CoreUtil;
import com.mivalio.xmesh.Solution;

import java.util.Arrays;


import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Eigenfrequency and mode-analysis models of the navigator, drawn as a 1 m x 0.5 m rectangle and solved from the desktop. */
class EigenSolveTest {

    @BeforeAll
    static void start() throws Exception {
        Desktop.start();
    }

    /** File > New with the 2D navigator entry tag, a 1 x 0.5 rectangle, Solve; the eigenvalues solved. */
    private static Solution solved(final String tag) throws Exception {
        Desktop.newModel(tag, "2D");
        Desktop.run(new GeomCreateCmd(new JPrim2D(JPrim2D.RECT, true, 1, 0.5, JPrim2D.CORNER, 0, 0), "Rectangle", "R1"));
        Desktop.click("Solve", "solve");
        Solution sol = FL.getWorkSpace().getSolution("xfem");
        assertEquals(3, sol.getType(), "an eigenvalue solution");
        assertEquals(6, sol.sizeTList(), "the default number of eigenvalues");
        return sol;
    }

    @Test
    void theSoundHardRectangleRingsAtHalfWavelengthsOfItsSides() throws Exception {
        Solution sol = solved("pressureAco_eigen");
        // lambda = -i*omega (iomega = -lambda): the frequency i*lambda/(2*pi) of each eigenvalue
        double[] im = sol.getTListIm();
        double[] f = new double[im.length];
        for (int k = 0; k < im.length; k++)
            f[k] = -im[k] / (2 * Math.PI);
        double[] positive = Arrays.stream(f).filter(x -> x > 1).sorted().toArray();
        assertTrue(positive.length >= 2, Arrays.toString(f));
        assertEquals(343 / 2.0, positive[0], 343 / 2.0 * 0.03, "c/(2*1 m)");
        assertEquals(343, positive[1], 343 * 0.03, "c/(2*0.5 m) and c/(1 m)");
    }

    @Test
    void twoSquaresDrawnAsAnAssemblyRingAsOneRectangle() throws Exception {
        // the pair holds p across: the 2 x 1 box's lowest tone, not each square's c/(2*1 m)
        Desktop.newModel("pressureAco_eigen", "2D");
        Desktop.squares(2, true);
        Desktop.click("Solve", "solve");
        double[] f = Arrays.stream(FL.getWorkSpace().getSolution("xfem").getTListIm()).map(x -> -x / (2 * Math.PI)).toArray();
        assertEquals(343 / 4.0, Arrays.stream(f).filter(x -> x > 1).min().getAsDouble(), 343 / 4.0 * 0.03, "c/(2*2 m)");
    }

    @Test
    void theWaveguideModesOfTheRectangleAreSolved() throws Exception {
        Solution sol = solved("perp_waves_TE_mode");
        double[] re = sol.getTListRe();
        double[] im = sol.getTListIm();
        for (int k = 0; k < re.length; k++) {
            // a lossless guide: lambda^2 is real, each constant propagating (imaginary) or evanescent (real)
            double mag = Math.hypot(re[k], im[k]);
            assertTrue(mag > 0 && Math.abs(re[k] * im[k]) < 1e-6 * mag * mag, re[k] + " " + im[k]);
        }
    }

    @Test
    void theModeAnalysisShiftIsAnEffectiveModeIndex() throws Exception {
        Desktop.newModel("perp_waves_TE_mode", "2D");
        Gui.getSolveModel().getCurrSolver().getProperties().init("shift", "0.975");
        Desktop.run(new GeomCreateCmd(new JPrim2D(JPrim2D.RECT, true, 1, 0.5, JPrim2D.CORNER, 0, 0), "Rectangle", "R1"));
        Desktop.click("Solve", "solve");
        // at 1 GHz, k0 = 20.958: the shift -j*k0*0.975 is nearest the TE10 mode, beta = sqrt(k0^2 - (pi/1 m)^2)
        double k0 = 2 * Math.PI * 1e9 / 299792458, beta = Math.sqrt(k0 * k0 - Math.PI * Math.PI);
        assertEquals(-beta, FL.getWorkSpace().getSolution("xfem").getTListIm()[0], beta * 0.01);
        double[] neff = (double[]) Desktop.run(new SolutionInfoCmd(2, "xfem", CoreUtil.getXFem())).get(0);
        assertEquals(beta / k0, neff[0], 0.003, "the mode's effective index, not the shift's");
    }

    @Test
    void aBoundaryModeAnalysisHoldsItsPecPoints() throws Exception {
        // the rectangle's corners PEC (Ez = 0 there): each side a guide of its own, the 1 m ones' beta = sqrt(k0^2 - (pi/1 m)^2), not k0
        Desktop.newModel("bnd_TE_mode", "2D");
        Desktop.run(new GeomCreateCmd(new JPrim2D(JPrim2D.RECT, true, 1, 0.5, JPrim2D.CORNER, 0, 0), "Rectangle", "R1"));
        ApplEqu pnt = CoreUtil.getCurrFem().getAppl()[0].getEqu(0);
        pnt.setInd(new int[pnt.getInd().length]);
        pnt.get("type").set(0, new CoeffValue("E0"));
        Desktop.click("Solve", "solve");
        double k0 = 2 * Math.PI * 1e9 / 299792458, beta = Math.sqrt(k0 * k0 - Math.PI * Math.PI);
        double top = Arrays.stream(FL.getWorkSpace().getSolution("xfem").getTListIm()).map(x -> -x).max().getAsDouble();
        assertEquals(beta, top, beta * 0.002);
    }
}
