package com.mivalio.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.SDim;
import com.mivalio.cfd.NavierStokes;
import com.mivalio.chem.ConvDiff;
import com.mivalio.commands.CommandOutput;
import com.mivalio.commands.GeomCreateCmd;
import com.mivalio.commands.SolutionInfoCmd;
import com.mivalio.geom.JPrim2D;
import com.mivalio.server.FL;
import com.mivalio.util.CoreUtil;
import com.mivalio.xmesh.Solution;



import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Models of the navigator's entries (flow with convection and diffusion, axisymmetric eigenvalue entries), drawn and solved from the desktop. */
class CoupledSolveTest {

    @BeforeAll
    static void start() throws Exception {
        Desktop.start();
    }

    /** A rectangle, Solve; the solution stored, with its number of solutions. */
    private static int rectangleSolved() throws Exception {
        assertEquals(ConvDiff.class, CoreUtil.getCurrFem().getAppl()[1].getClass(), "flow with convection and diffusion");
        Desktop.run(new GeomCreateCmd(new JPrim2D(JPrim2D.RECT, true, 2, 1, JPrim2D.CORNER, 0, 0), "Rectangle", "R1"));
        Desktop.click("Solve", "solve");
        CommandOutput info = Desktop.run(new SolutionInfoCmd(3, "xfem"));
        assertTrue(info.getBoolean(0), "a solution is stored");
        assertTrue(CoreUtil.getCurrFem().isSolValid(), "the solution is of the model's equations");
        return info.getInt(2);
    }

    @Test
    void theStationaryFlowWithConvectionAndDiffusionIsSolved() throws Exception {
        Desktop.newModel(NavierStokes.class); // the first entry: Navier-Stokes with convection and diffusion
        assertEquals(1, rectangleSolved());
    }

    @Test
    void theTransientOneIsSolvedAtTheDefaultOutputTimes() throws Exception {
        Desktop.newModel("reactingflow_time", SDim.sDimTypesShort[1]);
        assertEquals(11, rectangleSolved(), "the times 0:0.1:1");
    }

    @Test
    void theNonIsothermalFlowCarriesItsHeat() throws Exception {
        // plug flow u = 1 (slip walls) through a unit square; T = 1 at x = 0, 0 at x = 1, k = rho*C = 1: T = (e - e^x)/(e - 1)
        Desktop.newModel("fluidthermal_stat", SDim.sDimTypesShort[1]);
        ApplMode ns = Desktop.squares(1, false);
        ApplEqu b = ns.getEqu(1);
        int n = b.length() - 2;
        b.get("type").set(0, new CoeffValue("walltype"));
        b.get("walltype").set(0, new CoeffValue("slip"));
        b.get("type").set(n, new CoeffValue("inlet"));
        b.get("U0in").set(n, new CoeffValue("1"));
        b.get("type").set(n + 1, new CoeffValue("outlet"));
        ApplMode heat = CoreUtil.getCurrFem().getAppl()[1];
        for (String c : new String[] {"k", "rho", "C"})
            heat.getEqu(2).get(c).set(0, new CoeffValue("1"));
        b = heat.getEqu(1);
        int[] ind = b.getInd().clone();
        n = ind[0] = b.length();
        ind[ind.length - 1] = n + 1;
        b.setInd(ind);
        b.get("type").set(n, new CoeffValue("T"));
        b.get("T0").set(n, new CoeffValue("1"));
        b.get("type").set(n + 1, new CoeffValue("T"));
        b.get("T0").set(n + 1, new CoeffValue("0"));
        Desktop.click("Solve", "solve");
        assertEquals((Math.E - Math.exp(0.5)) / (Math.E - 1), Desktop.at("T", 0.5, 0.5), 0.005);
    }

    /** An axisymmetric entry on a 1 x 1 rectangle off the axis (r from 0.1), Solve: its eigenvalues. */
    private static double[] axiEigenvalues(String tag) throws Exception {
        Desktop.newModel(tag, "axi2d");
        Desktop.run(new GeomCreateCmd(new JPrim2D(JPrim2D.RECT, true, 1, 1, JPrim2D.CORNER, 0.1, 0), "Rectangle", "R1"));
        Desktop.click("Solve", "solve");
        Solution sol = FL.getWorkSpace().getSolution("xfem");
        assertEquals(3, sol.getType(), "an eigenvalue solution");
        assertEquals(6, sol.sizeTList(), "the default number of eigenvalues");
        return sol.getTListRe();
    }

    @Test
    void anAxisymmetricBoundaryModeAnalysisTakesTheNormalOfTheRZPlane() throws Exception {
        // its boundary equation uses the normal nr, nz
        for (double re : axiEigenvalues("flowAcobnd"))
            assertTrue(Double.isFinite(re));
    }

    @Test
    void theAxisymmetricAcousticStructureEigenfrequencyModelIsSolved() throws Exception {
        // the structure's rows weigh some 1e11 times the air's
        for (double re : axiEigenvalues("acoaxi_eigen"))
            assertTrue(Double.isFinite(re));
    }
}
