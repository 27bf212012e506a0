package com.mivalio.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalio.api.client.FlProperties;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.commands.GeomCreateCmd;
import com.mivalio.em.EmElectrostatics;
import com.mivalio.geom.JPrim2D;
import com.mivalio.util.CoreUtil;

import java.time.Duration;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Models whose answers are known, made from the navigator, drawn and solved from the desktop:
 * each rests on one form of the equations the modes hand to the solver (coefficient form with
 * convection, general form with its Newton steps, weak form with constraints).
 */
class EquationFormsSolveTest {

    @BeforeAll
    static void start() throws Exception {
        Desktop.start();
    }

    /** A w x h rectangle at the origin: boundary 1 at x=0, 2 and 3 the bottom and top, 4 at x=w. */
    private static ApplMode rectangle(double w, double h) throws Exception {
        Desktop.run(new GeomCreateCmd(new JPrim2D(JPrim2D.RECT, true, w, h, JPrim2D.CORNER, 0, 0), "Rectangle", "R1"));
        return CoreUtil.getCurrFem().getAppl()[0];
    }

    /** Sets a setting of a group (the groups of the boundaries by ind). */
    private static void set(ApplEqu equ, String name, int group, String value) {
        equ.get(name).set(group, new CoeffValue(value));
    }

    @Test
    void convectionAndDiffusionTakeTheVelocity() throws Exception {
        Desktop.newModel("convdiffstatChem", "2D");
        ApplMode cd = rectangle(1, 1);
        set(cd.getEqu(2), "u", 0, "1");
        cd.getEqu(1).setInd(new int[] {0, 1, 1, 2});
        set(cd.getEqu(1), "type", 0, "C");
        set(cd.getEqu(1), "c0", 0, "1");
        set(cd.getEqu(1), "type", 1, "N0");
        set(cd.getEqu(1), "type", 2, "C");
        set(cd.getEqu(1), "c0", 2, "0");
        Desktop.click("Solve", "solve");
        // c = (e - e^x) / (e - 1)
        assertEquals((Math.E - Math.exp(0.5)) / (Math.E - 1), Desktop.at("c", 0.5, 0.5), 0.01);
    }

    @Test
    void poiseuilleFlowComesOfTheGeneralFormInNewtonSteps() throws Exception {
        Desktop.newModel("NavierStokesChem_stat", "2D");
        ApplMode ns = rectangle(4, 1);
        set(ns.getEqu(2), "rho", 0, "1");
        set(ns.getEqu(2), "eta", 0, "1");
        ns.getEqu(1).setInd(new int[] {0, 1, 1, 2});
        set(ns.getEqu(1), "type", 0, "inlet");
        set(ns.getEqu(1), "intype", 0, "p");
        set(ns.getEqu(1), "p0", 0, "32");
        set(ns.getEqu(1), "type", 1, "walltype");
        set(ns.getEqu(1), "type", 2, "outlet");
        set(ns.getEqu(1), "outtype", 2, "p");
        set(ns.getEqu(1), "p0", 2, "0");
        Desktop.click("Solve", "solve");
        // u = 4 y (1 - y), p = 32 - 8 x
        assertEquals(1, Desktop.at("u", 2, 0.5), 0.03);
        assertEquals(0.75, Desktop.at("u", 2, 0.25), 0.03);
        assertEquals(24, Desktop.at("p", 1, 0.5), 0.5);
    }

    @Test
    void electrostaticsSolvesItsWeakFormWithTheConstraints() throws Exception {
        Desktop.newModel(EmElectrostatics.class);
        ApplMode es = rectangle(1, 1);
        es.getEqu(1).setInd(new int[] {0, 1, 1, 2});
        set(es.getEqu(1), "type", 0, "V");
        set(es.getEqu(1), "V0", 0, "1");
        set(es.getEqu(1), "type", 1, "n0");
        set(es.getEqu(1), "type", 2, "V0");
        Desktop.click("Solve", "solve");
        assertEquals(0.5, Desktop.at("V", 0.5, 0.5), 1e-3);

        // A global expression, as a circuit's device or an older model file sets it.
        set(es.getEqu(1), "V0", 0, "Vin");
        CoreUtil.getXFem().getExpr().set("Vin", "2");
        Desktop.click("Solve", "solve");
        assertEquals(1, Desktop.at("V", 0.5, 0.5), 1e-3);
    }

    @Test
    void anImpedanceEndedDuctCarriesTheComplexPlaneWave() throws Exception {
        Desktop.newModel("pressureAco_harmonic", "2D");
        ApplMode aco = rectangle(1, 0.1);
        aco.getEqu(1).setInd(new int[] {0, 1, 1, 2});
        set(aco.getEqu(1), "type", 0, "P0");
        set(aco.getEqu(1), "p0", 0, "2");
        set(aco.getEqu(1), "type", 1, "SH");
        set(aco.getEqu(1), "type", 2, "IMP");
        set(aco.getEqu(1), "Z", 2, "1.25*343");
        Desktop.click("Solve", "solve");
        // the impedance of air ends the duct without reflection: 2 exp(-ikx), whose real part alone varies
        for (double x : new double[] {0.3, 0.6, 0.9})
            assertEquals(2, Desktop.at("abs(p)", x, 0.05), 0.06);
    }

    @Test
    void theFarFieldOfARadiatingBoundaryIsItsBoundaryIntegral() throws Exception {
        Desktop.newModel("pressureAco_harmonic", "2D");
        ApplMode aco = rectangle(1, 0.1);
        aco.getEqu(1).setInd(new int[] {0, 1, 1, 2});
        set(aco.getEqu(1), "type", 0, "P0");
        set(aco.getEqu(1), "p0", 0, "2");
        set(aco.getEqu(1), "type", 1, "SH");
        set(aco.getEqu(1), "type", 2, "IMP");
        set(aco.getEqu(1), "Z", 2, "1.25*343");
        aco.getEqu(1).get("farfield").set(2, new CoeffValue(new String[][] {{"pfar", "p", "ngradp_acpr"}}));
        Desktop.click("Solve", "solve");
        // the end x = 1 of height 0.1 sends the plane wave 2 exp(-ikx) out: along the axis
        // |pfar| = 0.1 * 2 * 2k / sqrt(8 pi k), with k = 2 pi 100 / 343
        double k = 2 * Math.PI * 100 / 343;
        assertEquals(0.1 * 4 * k / Math.sqrt(8 * Math.PI * k), Desktop.at("abs(pfar)", 0.9, 0.05), 0.005);
    }

    @Test
    void aWaveFrontTravelsAtTheSpeedOfSound() throws Exception {
        Desktop.newModel("pressureAco_trans", "2D");
        ApplMode aco = rectangle(1, 0.1);
        set(aco.getEqu(2), "cs", 0, "0.5");
        aco.getEqu(1).setInd(new int[] {0, 1, 1, 2});
        set(aco.getEqu(1), "type", 0, "P0");
        set(aco.getEqu(1), "p0", 0, "1");
        set(aco.getEqu(1), "type", 1, "SH");
        set(aco.getEqu(1), "type", 2, "SS");
        Desktop.click("Solve", "solve");
        // at t = 1 the step has come to x = 0.5, not further
        assertEquals(1, Desktop.at("p", 0.2, 0.05), 0.15);
        assertEquals(0, Desktop.at("p", 0.8, 0.05), 0.1);
    }

    @Test
    void aLevelSetChannelCarriesFluidTwoDownstream() throws Exception {
        // fluid 2 fills the first of two unit squares; equal fluids, pressure 16 | 0: Poiseuille u(centre) = 1
        Desktop.newModel("twophase_time", "2D");
        ApplMode ns = CoreUtil.getCurrFem().getAppl()[0];
        Desktop.onEdt(() -> PhysicsSettings.setProperties(ns, new ApplProp[] {ns.getProp("analysis")}, new String[] {"time"}));
        Desktop.squares(2, false);
        ns.getEqu(2).setInd(new int[] {0, 1});
        set(ns.getEqu(2), "startfluid", 0, "2");
        for (int g = 0; g < 2; g++)
            set(ns.getEqu(2), "sigma", g, "0");
        ApplEqu b = ns.getEqu(1);
        int n = b.length() - 2;
        set(b, "type", n, "inlet");
        set(b, "intype", n, "p");
        set(b, "p0", n, "16");
        set(b, "type", n + 1, "outlet");
        set(b, "outtype", n + 1, "p");
        set(b, "p0", n + 1, "0");
        set(b, "inttype", b.getInd()[3], "init");
        Gui.getSolveModel().getCurrSolver().getProperties().init("tlist", "0 0.2", FlProperties.DOUBLE_VECTOR);
        assertTimeoutPreemptively(Duration.ofSeconds(60), () -> Desktop.click("Solve", "solve"));
        assertTrue(Desktop.at("phi", 1.1, 0.5) > 0.5, "fluid 2 has come past the interface");
        assertTrue(Desktop.at("phi", 1.1, 0.05) < 0.5, "not at the walls");
    }

    @Test
    void anUndefinedNameInTheModesVariablesStopsTheSolve() throws Exception {
        Desktop.newModel("NavierStokesChem_stat", "2D");
        ApplMode ns = rectangle(1, 1);
        set(ns.getEqu(2), "rho", 0, "rhoo");
        AssertionError e = assertThrows(AssertionError.class, () -> Desktop.click("Solve", "solve"));
        assertTrue(e.getMessage().contains("Undefined_value_found#rhoo"), e.getMessage());
    }
}
