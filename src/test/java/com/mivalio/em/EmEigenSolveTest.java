package com.mivalio.em;

import static com.mivalio.em.EmModels.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalio.api.client.EquDlg;
import com.mivalio.api.server.Fem;
import com.mivalio.commands.GeomCreateCmd;
import com.mivalio.geom.JPrim2D;
import com.mivalio.geom.JPrim3D;
import com.mivalio.gui.Desktop;
import com.mivalio.server.FL;
import com.mivalio.xmesh.Solution;

import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JCheckBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The 2D electromagnetic-wave eigenfrequency entries of the navigator, drawn as a 1 m x 0.5 m
 * rectangle with metal walls and solved from the desktop.
 */
class EmEigenSolveTest {
    private static final double C0 = 299792458;

    @BeforeAll
    static void start() throws Exception {
        Desktop.start();
    }

    /**
     * File > New with the 2D navigator entry tag, a 1 x 0.5 rectangle, Solve; the eigenfrequencies
     * above 1 MHz (lambda = -i*omega: the frequency i*lambda/(2*pi) of each eigenvalue), sorted.
     */
    private static double[] frequencies(final String tag) throws Exception {
        return frequencies(tag, "2D", 0);
    }

    /** As frequencies(tag), in the space dimension sdim with the rectangle's corner at x (or r) = x0. */
    private static double[] frequencies(final String tag, String sdim, double x0) throws Exception {
        Desktop.newModel(tag, sdim);
        Desktop.run(new GeomCreateCmd(new JPrim2D(JPrim2D.RECT, true, 1, 0.5, JPrim2D.CORNER, x0, 0), "Rectangle", "R1"));
        Desktop.click("Solve", "solve");
        Solution sol = FL.getWorkSpace().getSolution("xfem");
        assertEquals(3, sol.getType(), "an eigenvalue solution");
        return Arrays.stream(sol.getTListIm()).map(im -> -im / (2 * Math.PI)).filter(f -> f > 1e6).sorted().toArray();
    }

    @Test
    void theTeModesRingAtTheCutoffsOfTheRectangle() throws Exception {
        // Ez zero on the walls: f = c/2*sqrt(m^2+(2n)^2), m, n >= 1; D = epsilon*Ez needs the permittivity
        double[] f = frequencies("in_plane_waves_TE_eig");
        assertTrue(f.length >= 2, Arrays.toString(f));
        assertEquals(C0 / 2 * Math.sqrt(5), f[0], C0 / 2 * Math.sqrt(5) * 0.03, "TE11");
        assertEquals(C0 / 2 * Math.sqrt(8), f[1], C0 / 2 * Math.sqrt(8) * 0.03, "TE21");
    }

    @Test
    void theTmModesRingAtTheCutoffsOfTheRectangle() throws Exception {
        // Hz free on the walls: f = c/2*sqrt(m^2+(2n)^2), m or n >= 1; B = mu*Hz needs the permeability
        double[] f = frequencies("in_plane_waves_TM_eig");
        assertTrue(f.length >= 2, Arrays.toString(f));
        assertEquals(C0 / 2, f[0], C0 / 2 * 0.03, "TM10");
        assertEquals(C0, f[1], C0 * 0.03, "TM20 and TM01");
    }

    @Test
    void anAxisymmetricCoaxialCavityRingsAtItsTemFrequency() throws Exception {
        // H_phi ~ 1/r cos(pi z/L) between the conductors at r = 0.5, 1.5 and the end plates L = 0.5 apart: f = c/2L
        double[] f = frequencies("in_plane_waves_TM_eig", "axi2d", 0.5);
        assertTrue(Arrays.stream(f).anyMatch(x -> Math.abs(x - C0) < 0.01 * C0), Arrays.toString(f));
    }

    @Test
    void aBoundaryModeAnalysisOnOneFaceOfABlockGivesThatFacesModes() throws Exception {
        Desktop.newModel("bnd_TE_mode", "3D");
        Desktop.run(new GeomCreateCmd(new JPrim3D(JPrim3D.BLOCK, true, new String[] {"1", "0.5", "2", "corner"},
            new String[] {"0", "0", "0"}, new String[] {"0", "0", "1"}, "0"), "Block", "BLK1"));
        Desktop.click("Physics", "boundarysettings"); // the faces but z = 0 (the third) switched off
        EquDlg dlg = Desktop.showing(EquDlg.class);
        Desktop.onEdt(() -> {
            dlg.getDomainSelectionBox().setSelectedIndices(new int[] {0, 1, 3, 4, 5});
            Desktop.find(dlg, JCheckBox.class, "usage_check").doClick(0);
            Desktop.find(dlg, JButton.class, "ok").doClick(0);
        });
        Desktop.answer("Solve", "solverparams", "Number_of_eigenvalues", "6", "Eigenvalue_shift", "1");
        Desktop.click("Solve", "solve");
        double k0 = 2 * Math.PI * 1e9 / C0;
        double[] beta = Arrays.stream(FL.getWorkSpace().getSolution("xfem").getTListIm()).map(Math::abs).sorted().toArray();
        // the face's 1 x 0.5 waveguide modes TE10, and TE20 and TE01: beta = sqrt(k0^2 - kc^2), within 1%
        double te10 = Math.sqrt(k0 * k0 - Math.PI * Math.PI), te20 = Math.sqrt(k0 * k0 - 4 * Math.PI * Math.PI);
        assertEquals(1, Arrays.stream(beta).filter(b -> Math.abs(b - te10) < 0.01 * te10).count(), Arrays.toString(beta));
        assertEquals(2, Arrays.stream(beta).filter(b -> Math.abs(b - te20) < 0.01 * te20).count(), Arrays.toString(beta));
    }

    /** The hybrid perpendicular waves of the navigator: their equation step on the unit square. */
    private static Fem hybridWaves() throws Exception {
        return model("2D", mode("2D", "perp_waves_hybrid_eigen")).multiphysics();
    }

    @Test
    void theHybridWavesKeepTheElementCurlApartFromTheCurlComponents() throws Exception {
        // the in-plane field Hx, Hy (vector elements) has one out-of-plane curl; curl H its own x, y, z
        assertEquals("curlHxHy/1", var(hybridWaves(), 2, "curlHz_rfwv", 0));
    }

    @Test
    void theHybridWavesTakeAlphaTimesTheWholeInPlaneCurl() throws Exception {
        // curl H x = alpha*(Hy + d(hz)/dy) for H = (Hx, Hy, alpha*hz)*exp(-alpha*z)
        assertEquals("alpha_rfwv*(Hy+hzy)", var(hybridWaves(), 2, "curlHx_rfwv", 0));
    }

    @Test
    void aModesDampingInDbIsTwentyLogOfItsFieldDecayAndItsEnergyATimeAverage() throws Exception {
        // a field decaying as exp(-dampz*z) loses 20*log10(e) = 8.686 dB per neper; <We> = 1/4 real(E.D*)
        Fem fem = model("2D", mode("2D", "bnd_TE_mode")).multiphysics();
        assertEquals("20*log10(exp(1))*dampz_rfwb", fem.getVar().getScalarValue("dampzdB_rfwb"));
        assertTrue(var(fem, 1, "Weav_rfwb", 0).startsWith("0.25*real("), var(fem, 1, "Weav_rfwb", 0));
        fem = model("3D", mode("3D", "bnd_TE_mode")).multiphysics();
        assertEquals("20*log10(exp(1))*dampz_rfwb", fem.getVar().getScalarValue("dampzdB_rfwb"));
    }
}
