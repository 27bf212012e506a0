package com.mivalio.em;

import static com.mivalio.em.EmModels.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalio.api.client.EquDlg;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.commands.GeomCompCmd;
import com.mivalio.commands.GeomCreateCmd;
import com.mivalio.geom.JPrim2D;
import com.mivalio.geom.JPrim3D;
import com.mivalio.gui.Desktop;
import com.mivalio.gui.Gui;
import com.mivalio.gui.ModelNavigator;
import com.mivalio.util.CoreUtil;

import java.time.Duration;

import org.junit.jupiter.api.Test;

/** Electromagnetics models drawn and solved from the desktop, with answers known. */
class EmSolveTest {

    /** A block (faces: x = 0 first, then y = 0, z = 0, z = 1, y = 1, x = 1) drawn in a new 3D model of the entry tag. */
    private static ApplEqu block(String tag) throws Exception {
        return block(tag, 1);
    }

    /** n unit blocks in a row along x (more than one as an assembly, each block's faces in turn), meshed. */
    private static ApplEqu block(String tag, int n) throws Exception {
        Desktop.start();
        Desktop.newModel(tag, "3D");
        if (n > 1)
            Desktop.answer("Draw", "assembly", "Assembly", "on");
        for (int k = 0; k < n; k++)
            Desktop.run(new GeomCreateCmd(new JPrim3D(JPrim3D.BLOCK, true, new String[] {"1", "1", "1", "corner"},
                new String[] {"" + k, "0", "0"}, new String[] {"0", "0", "1"}, "0"), "Block", "BLK" + (k + 1)));
        Desktop.click("Mesh", "meshinit");
        return CoreUtil.getCurrFem().getAppl()[0].getEqu(2);
    }

    /**
     * Periodic faces x = 0 and x = 1 take one potential, though the potential set at y = 0 is not
     * even in x; solved twice; and with a second block as an assembly (periodic at x = 0, 2).
     */
    @Test
    void periodicFacesTakeTheSamePotential() throws Exception {
        for (int[] ind : new int[][] {{0, 1, 2, 3, 2, 0}, {0, 1, 2, 2, 3, 2, 2, 1, 2, 2, 3, 0}}) {
            ApplEqu bnd = block("magnetostatics_nocurr_total", ind.length / 6);
            bnd.setInd(ind);
            set(bnd, "type", 0, "periodic");
            set(bnd, "index", 0, "1");
            set(bnd, "type", 1, "Vm");
            set(bnd, "Vm0", 1, "sin(2*pi*x)+cos(2*pi*x)");
            set(bnd, "type", 2, "nB0");
            set(bnd, "type", 3, "Vm0");
            for (int k = 0; k < 2; k++) { // the second solve classifies the faces afresh
                Desktop.click("Solve", "solve");
                double v0 = Desktop.at("Vm", 0, 0.2, 0.6);
                assertEquals(v0, Desktop.at("Vm", ind.length / 6, 0.2, 0.6), 0.01); // the two faces' meshes differ
                assertTrue(v0 > 0.1 && v0 < 0.5, "" + v0);
            }
        }
    }

    /** In-plane TE waves of a 2 x 1 strip (two squares, as an assembly or not), perfect conductors at y = 0 and 1, periodic in x. */
    @Test
    void aPeriodicStripRingsAtWavesThatFitItsPeriod() throws Exception {
        Desktop.start();
        for (boolean assembly : new boolean[] {false, true}) {
            Desktop.newModel("in_plane_waves_TE_eig", "2D");
            ApplEqu bnd = Desktop.squares(2, assembly).getEqu(1);
            for (int g = bnd.length() - 2; g < bnd.length(); g++) {
                set(bnd, "type", g, "periodic");
                set(bnd, "index", g, "1");
            }
            Desktop.click("Solve", "solve");
            // omega = c k, k = (pi m, pi n) with n >= 1: m = 0 once, m = +-1 twice (walls at x = 0, 2 give pi sqrt(5/4) c instead)
            double[] omega = java.util.Arrays.stream(com.mivalio.server.FL.getWorkSpace().getSolution("xfem").getTListIm())
                .filter(x -> x > 0).sorted().toArray();
            double c = 299792458;
            assertEquals(3, omega.length);
            assertEquals(Math.PI * c, omega[0], 0.01 * omega[0]);
            assertEquals(Math.PI * Math.sqrt(2) * c, omega[1], 0.01 * omega[1]);
            assertEquals(omega[1], omega[2], 0.001 * omega[1]);
        }
    }

    /** A floating electrode between two grounded plates takes the potential of its charge: Q0 / (C1 + C2). */
    @Test
    void aFloatingPotentialCarriesItsCharge() throws Exception {
        Desktop.start();
        Desktop.newModel(EmElectrostatics.class);
        Desktop.run(new GeomCreateCmd(new JPrim2D(JPrim2D.RECT, true, 1, 1, JPrim2D.CORNER, 0, 0), "Rectangle", "R1"));
        Desktop.run(new GeomCreateCmd(new JPrim2D(JPrim2D.RECT, true, 1, 1, JPrim2D.CORNER, 1, 0), "Rectangle", "R2"));
        ApplEqu bnd = CoreUtil.getCurrFem().getAppl()[0].getEqu(1);
        bnd.setInd(new int[] {0, 1, 1, 2, 1, 1, 0}); // x = 0, 2 grounded; the electrode at x = 1
        set(bnd, "type", 0, "V0");
        set(bnd, "type", 1, "n0");
        set(bnd, "type", 2, "fp");
        set(bnd, "Q0", 2, "epsilon0_emes");
        Desktop.click("Solve", "solve");
        assertEquals(0.5, Desktop.at("V", 1, 0.5), 1e-3);
        assertEquals(0.25, Desktop.at("V", 0.5, 0.5), 1e-3);
    }

    /** The far field of the waves a metal box scatters is the boundary integral of the field: finite. */
    @Test
    void theFarFieldOfScatteredPlaneWavesIsFinite() throws Exception {
        Desktop.start();
        Desktop.newModel("in_plane_waves_TE_scatter", "2D");
        Desktop.run(new GeomCreateCmd(new JPrim2D(JPrim2D.RECT, true, 1, 1, JPrim2D.CORNER, 0, 0), "Rectangle", "R1"));
        ApplMode rfweh = CoreUtil.getCurrFem().getAppl()[0];
        String[] exprs = rfweh.farField().getBoundaryExprs(rfweh);
        rfweh.getEqu(1).get("farfield").set(0, new CoeffValue(new String[][] {{"Efar", exprs[1], exprs[2], "ref"}}));
        Desktop.click("Solve", "solve");
        double e = Desktop.at("normEfar", 1, 0);
        assertTrue(e > 0 && e < 100, "" + e);
    }

    /** Electrostatics with quasi-statics added on a unit cube (six unknowns a node, complex) solves in time. */
    @Test
    void electrostaticsWithQuasiStaticsInThreeDimensionsSolvesInTime() throws Exception {
        Desktop.start();
        Desktop.onEdt(() -> ModelNavigator.newModel(entry("3D", "electrostatics"), type("3D"))); // File > New
        Desktop.run(new GeomCreateCmd(new JPrim3D(JPrim3D.BLOCK, true, new String[] {"1", "1", "1", "corner"},
            new String[] {"0", "0", "0"}, new String[] {"0", "0", "1"}, "0"), "Block", "BLK1"));
        final ApplMode qs = ModelNavigator.createModes(entry("3D", "quasistatics"), type("3D"))[0];
        Desktop.onEdt(() -> ModelNavigator.addModes(new ApplMode[] {qs})); // the navigator's Add
        Desktop.click("Physics", "subdomainsettings"); // the model takes the drawn geometry
        final EquDlg dlg = Desktop.showing(EquDlg.class);
        Desktop.onEdt(() -> dlg.dispose());
        ApplEqu bnd = CoreUtil.getFem(Gui.getCurrFem()).getAppl()[0].getEqu(2);
        bnd.setInd(new int[] {0, 1, 1, 1, 1, 2}); // the faces at x = 0 and x = 1 first and last
        set(bnd, "type", 0, "V");
        set(bnd, "V0", 0, "1");
        set(bnd, "type", 1, "n0");
        set(bnd, "type", 2, "V0");
        assertTimeoutPreemptively(Duration.ofSeconds(60), () -> Desktop.click("Solve", "solve"));
        assertEquals(0.5, Desktop.at("V", 0.5, 0.5, 0.5), 1e-3);
    }

    /** A port of quasi-statics solved for the electric potential gives a bar's admittance: Y = I/V = sigma*area/length. */
    @Test
    void aQuasiStaticsPortGivesTheAdmittanceOfABar() throws Exception {
        ApplEqu bnd = block("quasistatics");
        ApplMode qs = CoreUtil.getCurrFem().getAppl()[0];
        qs.getProp("solvefor").set("V");
        set(qs.getEqu(3), "sigma", 0, "2");
        bnd.setInd(new int[] {0, 1, 1, 1, 1, 2});
        set(bnd, "type", 0, "port");
        set(bnd, "inport", 0, "1");
        set(bnd, "V0", 0, "1");
        set(bnd, "type", 2, "V0");
        Desktop.click("Solve", "solve");
        assertEquals(0.5, Desktop.at("V", 0.5, 0.5, 0.5), 1e-6);
        assertEquals(2, Desktop.at("Y11_emqvw", 0.5, 0.5, 0.5), 1e-6);
        assertEquals(0, Desktop.at("imag(Y11_emqvw)", 0.5, 0.5, 0.5), 1e-6); // no magnetic potential
    }

    /**
     * Quasi-statics of a unit cube, sigma = 0, Je = (0, 0, 1) A/m^2, A = 0 on every face, ground at
     * z = 0 and 1: -lap Az = mu0 Jz gives Az = mu0 * 0.056213 at the centre.
     */
    @Test
    void anExternalCurrentInQuasiStaticsGivesItsMagneticPotential() throws Exception {
        for (String form : new String[] {"A", "VA"}) { // the magnetic potential, both potentials
            ApplEqu bnd = block("quasistatics");
            ApplMode qs = CoreUtil.getCurrFem().getAppl()[0];
            qs.getProp("solvefor").set(form);
            set(qs.getEqu(3), "Je", 0, "0", "0", "1");
            bnd.setInd(new int[] {0, 0, 1, 1, 0, 0});
            set(bnd, "type", 1, "V0");
            assertTimeoutPreemptively(Duration.ofSeconds(60), () -> Desktop.click("Solve", "solve"));
            assertEquals(4e-7 * Math.PI * 0.056213, Desktop.at("Az", 0.5, 0.5, 0.5), 0.05 * 4e-7 * Math.PI * 0.056213);
        }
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
        double v = Desktop.at("V", 1, 0.25); // on the hole's lower side
        assertEquals(0.327, v, 0.007);
        assertEquals(v, Desktop.at("V", 1, 0.75), 1e-6); // and on its upper side
        double eps0 = 8.854187817e-12;
        assertEquals(eps0 / 2.9, Desktop.at("C11_emes", 2, 0.5), 0.05 * eps0 / 2.9);
    }
}
