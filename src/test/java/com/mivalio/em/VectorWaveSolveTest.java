package com.mivalio.em;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalio.api.client.FlProperties;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.commands.GeomCreateCmd;
import com.mivalio.geom.GeomInfo;
import com.mivalio.geom.JPrim2D;
import com.mivalio.geom.JPrim3D;
import com.mivalio.gui.Desktop;
import com.mivalio.gui.Gui;
import com.mivalio.server.FL;
import com.mivalio.util.CoreUtil;
import com.mivalio.xmesh.Solution;

import java.util.Arrays;
import java.util.stream.IntStream;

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

    /** Solve with the solver's neigs and shift; |Im lambda| of the eigenvalues, sorted. */
    private static double[] solveEigen(String neigs, String shift) throws Exception {
        Gui.getSolveModel().getCurrSolver().getProperties().init("neigs", neigs);
        Gui.getSolveModel().getCurrSolver().getProperties().init("shift", shift);
        Desktop.click("Solve", "solve");
        Solution sol = FL.getWorkSpace().getSolution("xfem");
        return Arrays.stream(sol.getTListIm()).map(Math::abs).sorted().toArray();
    }

    /** The entities (0-based) of dimension edim whose vertices all lie in the plane coordinate c = v. */
    private static int[] entitiesAt(int edim, int c, double v) throws Exception {
        GeomInfo gi = CoreUtil.getCurrFem().getGeomInfo();
        int[][] adj = gi.getAdj().getAdjacent(edim, 0);
        return IntStream.range(0, adj.length).filter(i -> Arrays.stream(adj[i]).allMatch(k -> Math.abs(gi.getVtxCoord()[c][k] - v) < 1e-9)).toArray();
    }

    /** Whether each wanted value has an eigenvalue of its own within 1%. */
    private static void assertModes(double[] beta, double... want) {
        boolean[] used = new boolean[beta.length];
        for (double w : want) {
            int k = IntStream.range(0, beta.length).filter(i -> !used[i] && Math.abs(beta[i] - w) <= 0.01 * w).findFirst().orElse(-1);
            assertTrue(k >= 0, w + " in " + Arrays.toString(beta));
            used[k] = true;
        }
    }

    @Test
    void aMetalBoxRingsAtItsCavityModesWithoutTheGradientsOfTheEdgeElements() throws Exception {
        // 1 x 0.5 x 2, PEC walls: TE101 c/2*sqrt(1+1/4), TE102 c/2*sqrt(2); the curl-free fields (eigenvalue 0) are no modes
        Desktop.newModel("em_waves_eigen", "3D");
        block("1", "0.5", "2");
        double[] f = Arrays.stream(solveEigen("6", "1.5e8")).map(w -> w / (2 * Math.PI)).toArray();
        assertTrue(f.length >= 2 && f[0] > 1e7, Arrays.toString(f));
        assertEquals(C0 / 2 * Math.sqrt(1.25), f[0], 0.05 * f[0], "TE101");
        assertEquals(C0 / 2 * Math.sqrt(2), f[1], 0.05 * f[1], "TE102");
    }

    @Test
    void aRectangularGuideCarriesItsTe10WaveFromPortToPort() throws Exception {
        // 0.2 x 0.1 x 0.4 at 1 GHz, TE10 ports at z=0 (excited) and z=0.4, PEC walls: beta = sqrt(k0^2-(pi/0.2)^2)
        Desktop.newModel("em_waves_harm", "3D");
        block("0.2", "0.1", "0.4");
        Desktop.click("Mesh", "meshinit");
        ApplEqu bnd = CoreUtil.getCurrFem().getAppl()[0].getEqu(2);
        int[] ind = new int[bnd.getInd().length];
        ind[entitiesAt(2, 2, 0)[0]] = 1;
        ind[entitiesAt(2, 2, 0.4)[0]] = 2;
        bnd.setInd(ind);
        bnd.get("type").set(0, new CoeffValue("E0"));
        for (int g = 1; g <= 2; g++) {
            bnd.get("type").set(g, new CoeffValue("port"));
            bnd.get("portnr").set(g, new CoeffValue("" + g));
            bnd.get("inport").set(g, new CoeffValue(g == 1 ? "1" : "0"));
            bnd.get("modespec").set(g, new CoeffValue("rect"));
            bnd.get("rectmodetype").set(g, new CoeffValue("TE"));
            bnd.get("modenum").set(g, new CoeffValue("10"));
        }
        Desktop.click("Solve", "solve");
        assertEquals(1, Desktop.at("abs(S21_rfw)", 0.1, 0.05, 0.2), 0.05, "S21");
        assertTrue(Desktop.at("abs(S11_rfw)", 0.1, 0.05, 0.2) <= 0.1, "S11");
        double k0 = 2 * Math.PI * 1e9 / C0;
        double lag = Desktop.at("atan2(imag(Ey),real(Ey))", 0.1, 0.05, 0.1) - Desktop.at("atan2(imag(Ey),real(Ey))", 0.1, 0.05, 0.3);
        double want = 0.2 * Math.sqrt(k0 * k0 - Math.PI * Math.PI / 0.04);
        assertEquals(want, (lag % (2 * Math.PI) + 2 * Math.PI) % (2 * Math.PI), 0.05 * want, "the phase lag of the travelling wave");
    }

    @Test
    void aLossyGuidesWaveWarmsIt() throws Exception {
        // Microwave Heating, steady state: the port test's guide, closed at z=0.4, of sigma = 0.05 S/m between
        // walls at 293.15 K: the heat mode takes the waves' losses (the merged shape keeps the edge elements)
        Desktop.newModel("microwaveheating_harmstat", "3D");
        block("0.2", "0.1", "0.4");
        Desktop.click("Mesh", "meshinit");
        ApplMode rfw = CoreUtil.getCurrFem().getAppl()[1];
        ApplEqu bnd = rfw.getEqu(2);
        int[] ind = new int[bnd.getInd().length];
        ind[entitiesAt(2, 2, 0)[0]] = 1;
        bnd.setInd(ind);
        bnd.get("type").set(1, new CoeffValue("port"));
        bnd.get("portnr").set(1, new CoeffValue("1"));
        bnd.get("inport").set(1, new CoeffValue("1"));
        bnd.get("modespec").set(1, new CoeffValue("rect"));
        bnd.get("rectmodetype").set(1, new CoeffValue("TE"));
        bnd.get("modenum").set(1, new CoeffValue("10"));
        rfw.getEqu(3).get("sigma").set(0, new CoeffValue(new String[][] {{"0.05"}, {"0"}, {"0"}, {"0"}, {"0.05"}, {"0"}, {"0"}, {"0"}, {"0.05"}}));
        CoreUtil.getCurrFem().getAppl()[0].getEqu(2).get("type").set(0, new CoeffValue("T"));
        Desktop.click("Solve", "solve");
        assertTrue(Desktop.at("abs(S11_rfw)", 0.1, 0.05, 0.2) < 0.1, "the wave is taken up");
        assertTrue(Desktop.at("Qav_rfw", 0.1, 0.05, 0.1) > 100, "its losses");
        assertTrue(Desktop.at("T", 0.1, 0.05, 0.1) > 293.3, "warm the inside");
    }

    @Test
    void theHybridModesOfAMetalRectangleAreItsTeAndTmModesOnly() throws Exception {
        // 1 x 0.5 at 1 GHz: TE10, TE20, TE01, TE11/TM11 below k0; the edge elements' curl-free fields are no modes
        double k0 = 2 * Math.PI * 1e9 / C0;
        double[] want = {Math.sqrt(k0 * k0 - Math.PI * Math.PI), Math.sqrt(k0 * k0 - 4 * Math.PI * Math.PI),
                         Math.sqrt(k0 * k0 - 4 * Math.PI * Math.PI), Math.sqrt(k0 * k0 - 5 * Math.PI * Math.PI)};
        Desktop.newModel("perp_waves_hybrid_mode", "2D");
        Desktop.run(new GeomCreateCmd(new JPrim2D(JPrim2D.RECT, true, 1, 0.5, JPrim2D.CORNER, 0, 0), "Rectangle", "R1"));
        double[] beta = solveEigen("6", "1");
        assertModes(beta, want);
        assertTrue(Arrays.stream(beta).noneMatch(b -> b < 1 || Math.abs(b - k0) < 1e-3 * k0), Arrays.toString(beta));
        // the same on the face z=0 of a block (its edges PEC), the boundary mode analysis' edge elements on the triangles
        Desktop.newModel("bnd_hybrid_mode", "3D");
        block("1", "0.5", "2");
        Desktop.click("Mesh", "meshinit");
        ApplEqu bnd = CoreUtil.getCurrFem().getAppl()[0].getEqu(2);
        int[] ind = new int[bnd.getInd().length];
        Arrays.fill(ind, -1);
        ind[entitiesAt(2, 2, 0)[0]] = 0;
        bnd.setInd(ind);
        ApplEqu edg = CoreUtil.getCurrFem().getAppl()[0].getEqu(1);
        int[] eind = new int[edg.getInd().length];
        for (int e : entitiesAt(1, 2, 0))
            eind[e] = 1;
        edg.setInd(eind);
        edg.get("type").set(1, new CoeffValue("E0"));
        assertModes(solveEigen("6", "1"), want);
    }

    @Test
    void aMetalBoxsFieldLetGoSwingsAtItsCavityFrequency() throws Exception {
        // 0.2 x 0.1 x 0.4, PEC: A = sin(pi x/0.2) sin(pi z/0.4) in y at rest swings as cos(omega t), omega = c pi
        // sqrt(25 + 6.25); at 3e-10 s (a quarter period) it has gone into E = -dA/dt: the displacement current d(D,t)
        Desktop.newModel("em_waves_time", "3D");
        block("0.2", "0.1", "0.4");
        ApplMode rfw = CoreUtil.getCurrFem().getAppl()[0];
        String[][] init = new String[rfw.getDim().length][];
        for (int i = 0; i < init.length; i++)
            init[i] = new String[] {rfw.getDim()[i].equals("Ay") ? "sin(pi*x/0.2)*sin(pi*z/0.4)" : "0"};
        rfw.getEqu(3).get("init").set(0, new CoeffValue(init));
        Gui.getSolveModel().getCurrSolver().getProperties().init("tlist", "0 3e-10", FlProperties.DOUBLE_VECTOR);
        Desktop.click("Solve", "solve");
        assertEquals(0, Desktop.at("Ay", 0.1, 0.05, 0.2), 0.15);
    }

    @Test
    void aShortLineCurrentInASphereRadiatesTheDipolesFarField() throws Exception {
        // 1 A on 0.03 m along z in a sphere of air r = 0.3 at 1 GHz, scattering boundaries: the Stratton-Chu
        // integral of n x E and n x curl E over them is the dipole's pattern eta0*k*I*l/(4 pi) sin(theta)
        Desktop.newModel("em_waves_harm", "3D");
        Desktop.run(new GeomCreateCmd(new JPrim3D(JPrim3D.SPHERE, true, new String[] {"0.3"}, new String[] {"0", "0", "0"},
                                                  new String[] {"0", "0", "1"}, "0"), "Sphere", "SPH1"));
        Desktop.answer("Draw", "line", "Coordinates", "0 0 -0.015 0 0 0.015", "Closed", "no");
        Desktop.answer("Draw", "union", "Objects", "");
        ApplMode rfw = CoreUtil.getCurrFem().getAppl()[0];
        ApplEqu bnd = rfw.getEqu(2);
        bnd.get("type").set(0, new CoeffValue("SC"));
        bnd.get("farfield").set(0, new CoeffValue(new String[][] {{"Efar", "nxEx_rfw nxEy_rfw nxEz_rfw",
                                                                   "nxcurlEx_rfw nxcurlEy_rfw nxcurlEz_rfw", "ref"}}));
        ApplEqu edg = rfw.getEqu(1);
        int[] ind = new int[13];
        ind[12] = 1; // the segment, the last edge
        edg.setInd(ind);
        edg.get("type").set(1, new CoeffValue("I"));
        edg.get("I0").set(1, new CoeffValue("1"));
        Desktop.click("Mesh", "meshinit");
        Desktop.click("Solve", "solve");
        double e0 = 376.730313461 * 2 * Math.PI * 1e9 / C0 * 0.03 / (4 * Math.PI);
        assertEquals(e0, Desktop.at("normEfar", 0.27, 0, 0), 0.05 * e0, "toward x");
        assertEquals(e0, Desktop.at("normEfar", 0, 0.27, 0), 0.05 * e0, "toward y");
        assertEquals(e0 * Math.sqrt(0.5), Desktop.at("normEfar", 0.19, 0, 0.19), 0.05 * e0, "at 45 degrees");
    }
}
