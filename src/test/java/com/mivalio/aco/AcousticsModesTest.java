/*
 * Each test takes modes from a navigator entry with modes(), places them on a geometry with
 * model(), and edits ApplEqu coefficients by group index. It then calls multiphysics and compares
 * the written strings exactly, so an equivalent but reordered expression still fails. The level
 * passed to value and var is the entity dimension: 2 for subdomains in 2D (3 in 3D), one less for
 * boundaries, and 0 for points. Settings are changed on the ApplMode before multiphysics, and the
 * Fem it returns is the one read afterwards.
 */
package com.mivalio.aco;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalio.api.client.MultiphysicsCpl;
import com.mivalio.api.client.MultiphysicsNode;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Elem;
import com.mivalio.api.server.ElemUWHelm;
import com.mivalio.api.server.Equ;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.HelmholtzElem;
import com.mivalio.api.server.SDim;
import com.mivalio.controls.FlLocale;
import com.mivalio.geom.Block;
import com.mivalio.geom.Geom;
import com.mivalio.geom.GeomInfo;
import com.mivalio.geom.Rect;
import com.mivalio.gui.ModelNavigator;
import com.mivalio.util.EvalConst;

import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.Test;

/**
 * The acoustics modes as the program makes them: a navigator entry creates the modes, their
 * settings are set in the ApplEqu, the equation step (Fem.multiphysics) runs, and the equation
 * strings it writes are checked. The geometry is the unit square (or cube).
 */
class AcousticsModesTest {

    // ------------------------------------------------------------------ pressure acoustics

    @Test
    void timeHarmonicPressureIsScaledByDeltaAndHasTheOutOfPlaneWaveNumberIn2D() throws Exception {
        // [0] is the pressure mode, whose abbreviation acpr appears in every expected string.
        ApplMode acpr = modes("2D", "pressureAco_harmonic")[0];
        Fem fem = model("2D", acpr);
        // Group 0's rho is set to 1000, but the equations keep referring to rho_acpr; the number
        // appears only in that variable's definition.
        acpr.getEqu(2).get("rho").set(0, new CoeffValue("1000"));
        fem = fem.multiphysics();
        // In harmonic analysis c is 1/rho_acpr scaled by delta_acpr.
        assertEquals("1/rho_acpr*delta_acpr", value(fem, 2, "c", 0));
        // a combines the frequency term with the out-of-plane wave-number term ikz_acpr, which the
        // 3D test shows as 0.
        assertEquals("-1*(-iomega_acpr^2/(rho_acpr*cs_acpr^2)--ikz_acpr^2/rho_acpr)*delta_acpr", value(fem, 2, "a", 0));
        assertEquals("1000", var(fem, 2, "rho_acpr", 0));
    }

    @Test
    void eigenfrequencyPressureDropsTheDeltaScaling() throws Exception {
        // modes() returns the whole array, which goes straight into the varargs model().
        Fem fem = model("2D", modes("2D", "pressureAco_eigen")).multiphysics();
        // The delta scaling is replaced by a literal 1, so the coefficients keep their form and
        // simply end in *1.
        assertEquals("1/rho_acpr*1", value(fem, 2, "c", 0));
        assertEquals("-1*(-iomega_acpr^2/(rho_acpr*cs_acpr^2)--ikz_acpr^2/rho_acpr)*1", value(fem, 2, "a", 0));
    }

    @Test
    void transientPressureHasAMassTermInsteadOfTheFrequencyTerm() throws Exception {
        Fem fem = model("2D", modes("2D", "pressureAco_trans")).multiphysics();
        // The time term moves into the mass coefficient ea as 1/(rho_acpr*cs_acpr^2), which leaves
        // a at 0.
        assertEquals("1/(rho_acpr*cs_acpr^2)", value(fem, 2, "ea", 0));
        assertEquals("0", value(fem, 2, "a", 0));
        assertEquals("1/rho_acpr*1", value(fem, 2, "c", 0));
    }

    @Test
    void axisymmetricPressureIsWeightedByRAndHasTheCircumferentialWaveNumber() throws Exception {
        Fem fem = model("axi2d", modes("axi2d", "pressureAco_harmonic")).multiphysics();
        // The axisymmetric forms are weighted by r, and m_acpr/r takes the place of ikz_acpr in a.
        assertEquals("r/rho_acpr*delta_acpr", value(fem, 2, "c", 0));
        assertEquals("-r*(-iomega_acpr^2/(rho_acpr*cs_acpr^2)-(m_acpr/r)^2/rho_acpr)*delta_acpr", value(fem, 2, "a", 0));
    }

    @Test
    void pressureIn3DHasNoOutOfPlaneTermAndTakesSourcesOnEdgesAndPoints() throws Exception {
        ApplMode acpr = modes("3D", "pressureAco_harmonic")[0];
        Fem fem = model("3D", acpr);
        acpr.getEqu(1).get("pnttype").set(0, new CoeffValue("I"));
        acpr.getEqu(1).get("I").set(0, new CoeffValue("2"));
        acpr.getEqu(1).get("distance").set(0, new CoeffValue("1"));
        // At points (level 0) the type S uses iS_acpr, set to 3 here.
        acpr.getEqu(0).get("iS").set(0, new CoeffValue("3"));
        acpr.getEqu(0).get("pnttype").set(0, new CoeffValue("S"));
        fem = fem.multiphysics();
        // In 3D the out-of-plane term is written as 0, leaving -0/rho_acpr in a.
        assertEquals("-1*(-iomega_acpr^2/(rho_acpr*cs_acpr^2)-0/rho_acpr)*delta_acpr", value(fem, 3, "a", 0));
        assertEquals("4*pi*sqrt(freq_acpr*distance_acpr*I_acpr/rho_acpr)*test(p)*1*delta_acpr", value(fem, 1, "weak", 0));
        assertEquals("iS_acpr*omega_acpr*test(p)*1*delta_acpr", value(fem, 0, "weak", 0));
    }

    @Test
    void pressureBoundaryConditionsBecomeConstraintsAndImpedanceTerms() throws Exception {
        ApplMode acpr = modes("2D", "pressureAco_harmonic")[0];
        Fem fem = model("2D", acpr);
        ApplEqu bnd = acpr.getEqu(1);
        // Boundaries 1 and 2 get groups 0 and 1, and boundaries 3 and 4 share group 2, so three
        // groups are set below.
        bnd.setInd(new int[] {0, 1, 2, 2});
        bnd.get("type").set(0, new CoeffValue("SS"));
        bnd.get("type").set(1, new CoeffValue("P0"));
        bnd.get("p0").set(1, new CoeffValue("5"));
        bnd.get("type").set(2, new CoeffValue("IMP"));
        fem = fem.multiphysics();
        // SS is a constraint with h=1 and r=0, P0 keeps h=1 with r=p0_acpr, and IMP has no
        // constraint (h=0) but an impedance term in q.
        assertEquals("1", value(fem, 1, "h", 0));
        assertEquals("0", value(fem, 1, "r", 0));
        assertEquals("1", value(fem, 1, "h", 1));
        assertEquals("p0_acpr", value(fem, 1, "r", 1));
        assertEquals("1*delta_acpr*iomega_acpr/Z_acpr", value(fem, 1, "q", 2));
        assertEquals("0", value(fem, 1, "h", 2));
    }

    // ------------------------------------------------------------------ other modes

    @Test
    void simpleAcousticsHasDomainAndBoundarySettingsOnly() throws Exception {
        // This entry uses the abbreviation aco instead of acpr.
        ApplMode aco = modes("2D", "Acoustics_harmonic")[0];
        Fem fem = model("2D", aco);
        aco.getEqu(1).get("type").set(0, new CoeffValue("SS"));
        fem = fem.multiphysics();
        // This mode has no point level, so getEqu(0) is null.
        assertNull(aco.getEqu(0));
        assertEquals("1/rho_aco*delta_aco", value(fem, 2, "c", 0));
        assertEquals("1", value(fem, 1, "h", 0));
    }

    @Test
    void boundaryModeAnalysisSolvesOnTheBoundariesOfA3DModel() throws Exception {
        // The weak form is written at level 2, the faces of the cube, using tangential derivatives
        // pTx, pTy and pTz.
        Fem fem = model("3D", modes("3D", "boundary_mode")).multiphysics();
        assertEquals("(1*omega_acbm^2/(rho_acbm*cs_acbm^2))*p*test(p)-(1/rho_acbm*pTx-1*qx_acbm)*test(pTx)"
            + "-(1/rho_acbm*pTy-1*qy_acbm)*test(pTy)-(1/rho_acbm*pTz-1*qz_acbm)*test(pTz)"
            + "+1/rho_acbm*(ikz_acbm)^2*p*test(p)+1*0*p_test", value(fem, 2, "weak", 0));
    }

    @Test
    void aeroacousticsWritesTheConvectedWaveEquationForHarmonicAndTransientAnalysis() throws Exception {
        // The whole weak string is compared for both analyses.
        Fem harm = model("2D", modes("2D", "harmAeroaco")).multiphysics();
        assertEquals("1*((+phix_test*(rho_acae*phix-rho_acae*Vx_acae/cs_acae^2*(i*omega_acae*phi+(+Vx_acae*phix+Vy_acae*phiy+-ikz_acae*Vz_acae*phi)))"
            + "+phiy_test*(rho_acae*phiy-rho_acae*Vy_acae/cs_acae^2*(i*omega_acae*phi+(+Vx_acae*phix+Vy_acae*phiy+-ikz_acae*Vz_acae*phi)))"
            + "+phi_test*i*omega_acae*rho_acae/cs_acae^2*(i*omega_acae*phi+(+Vx_acae*phix+Vy_acae*phiy+-ikz_acae*Vz_acae*phi)))"
            + "-((-ikz_acae)^2*phi*rho_acae--ikz_acae*Vz_acae*rho_acae/cs_acae^2*(i*omega_acae*phi+(+Vx_acae*phix+Vy_acae*phiy+-ikz_acae*Vz_acae*phi)))*phi_test)",
            value(harm, 2, "weak", 0));
        // The transient form replaces i*omega_acae with the time derivatives phit, phitt and
        // phixt, and drops the out-of-plane Vz term.
        Fem trans = model("2D", modes("2D", "transaeroaco")).multiphysics();
        assertEquals("1*((+phix_test*(rho_acae*phix-rho_acae*Vx_acae/cs_acae^2*(phit+(+Vx_acae*phix+Vy_acae*phiy)))"
            + "+phiy_test*(rho_acae*phiy-rho_acae*Vy_acae/cs_acae^2*(phit+(+Vx_acae*phix+Vy_acae*phiy)))"
            + "+phi_test*rho_acae/cs_acae^2*(phitt+(+Vx_acae*phixt+Vy_acae*phiyt))))", value(trans, 2, "weak", 0));
    }

    @Test
    void aeroacousticBoundaryModeUsesTangentialDerivativesAndTheNormalFlow() throws Exception {
        Fem fem = model("3D", modes("3D", "flowAcobnd")).multiphysics();
        String weak = value(fem, 2, "weak", 0);
        // Only the start of the weak string is compared, which covers the tangential x term and
        // the normal flow nV_acab.
        assertTrue(weak.startsWith("1*((+phiTx_test*(rho_acab*phiTx-rho_acab*tVx_acab/cs_acab^2*(i*omega_acab*phi"
            + "+(+tVx_acab*phiTx+tVy_acab*phiTy+tVz_acab*phiTz+-ikz_acab*nV_acab*phi)))"), weak);
    }

    @Test
    void potentialFlowWritesTheMassBalanceAndBernoulliForPhiAndRho() throws Exception {
        Fem stat = model("2D", modes("2D", "statPotFlow")).multiphysics();
        // Two dependent variables, Phi then rho; getPlain(1, 0) below reads the entry for rho.
        assertEquals(Arrays.asList("Phi", "rho"), Arrays.asList(stat.getEqu(2).getDim()));
        assertEquals("-1*rho", value(stat, 2, "c", 0));
        assertEquals("(-((+Phix^2+Phiy^2)/2+p0_acpf/rho0_acpf^gamma_acpf*gamma_acpf*rho^(gamma_acpf-1)/(gamma_acpf-1)+0)"
            + "+(v0_acpf^2/2+p0_acpf*gamma_acpf/(rho0_acpf*(gamma_acpf-1))+psi0_acpf))*1",
            stat.getEqu(2).get("f").get(0).getPlain(1, 0));
        // da for rho is 0 in the stationary flow and 1 in the transient one; this is the only
        // difference checked between the two.
        assertEquals("0", stat.getEqu(2).get("da").get(0).getPlain(1, 0));
        Fem trans = model("2D", modes("2D", "transPotFlow")).multiphysics();
        assertEquals("1", trans.getEqu(2).get("da").get(0).getPlain(1, 0));
    }

    // ------------------------------------------------------------------ couplings

    @Test
    void potentialFlowGivesAeroacousticsItsDensitySoundSpeedAndMeanFlow() throws Exception {
        ApplMode[] m = modes("2D", "flowacoharm");
        Fem fem = model("2D", m);
        // Finds the group named default at level 2 of the second mode and assigns the single
        // subdomain to it before the equations are written.
        int g = namedGroup(m, 1, 2, "default");
        m[1].getEqu(2).setInd(new int[] {g});
        fem = fem.multiphysics();
        // The aeroacoustic mean flow, sound speed and density are defined by the potential-flow
        // mode's variables; rho is that mode's dependent variable, with no suffix.
        assertEquals("vx_acpf", var(fem, 2, "Vx_acae", 0));
        assertEquals("vy_acpf", var(fem, 2, "Vy_acae", 0));
        assertEquals("cs_acpf", var(fem, 2, "cs_acae", 0));
        assertEquals("rho", var(fem, 2, "rho_acae", 0));
    }

    @Test
    void fluidStructureCouplingLoadsTheSolidWithPressureAndTheFluidWithAcceleration() throws Exception {
        String[][] cases = {
            // sdim, entry, the fluid's normal acceleration, the solid's load component
            {"2D", "acopn_freq", "nx_acpn*u_tt_acpn+ny_acpn*v_tt_acpn", "Fx"},
            {"axi2d", "acoaxi_freq", "nr_acaxi*uaxi_tt_acaxi+nz_acaxi*w_tt_acaxi", "Fr"},
            {"3D", "acosld_freq", "nx_acsld*u_tt_acsld+ny_acsld*v_tt_acsld+nz_acsld*w_tt_acsld", "Fx"}};
        for (String[] c : cases) {
            ApplMode[] m = modes(c[0], c[1]);
            // The boundary level is one below the highest space dimension: 1 in 2D and axi2d, 2 in
            // 3D.
            int bdim = m[0].getSDimMax() - 1;
            // The group names come from FlLocale, so the lookup follows the current locale's
            // wording.
            int fluid = namedGroup(m, 1, bdim, FlLocale.getString("Structural_acceleration"));
            int solid = namedGroup(m, 0, bdim, FlLocale.getString("Fluid_load"));
            // The fluid's interface group has the type (NA); it is read with get() rather than
            // getPlain.
            assertEquals("(NA)", m[1].getEqu(bdim).get("type").get(fluid).get(), c[1]);
            // Dropping the first letter of the load component gives the normal: Fx gives nx_acpr*p
            // and Fr gives nr_acpr*p.
            assertEquals("n" + c[3].substring(1) + "_acpr*p", m[0].getEqu(bdim).get(c[3]).get(solid).getPlain(0, 0), c[1]);
            // Every boundary in the coupling's groups, as the boundary settings assign them.
            int[] ind = new int[c[0].equals("3D") ? 6 : 4];
            Arrays.fill(ind, fluid);
            m[1].getEqu(bdim).setInd(ind);
            Arrays.fill(ind, solid);
            m[0].getEqu(bdim).setInd(ind);
            Fem fem = model(c[0], m).multiphysics();
            // The fluid's normal acceleration is the solid's normal component of the second time
            // derivative of its displacement.
            assertEquals(c[2], var(fem, bdim, "nacc_acpr", 0), c[1]);
            // The solid's load variable is named after the component and the solid mode's
            // abbreviation, for example Fx_acpn.
            assertEquals("n" + c[3].substring(1) + "_acpr*p", var(fem, bdim, c[3] + "_" + m[0].getAbbrev(), 0), c[1]);
        }
    }

    // ------------------------------------------------------------------ settings that change the equations

    @Test
    void cartesianPmlStretchesTheCoordinatesOfItsDomain() throws Exception {
        ApplMode acpr = modes("2D", "pressureAco_harmonic")[0];
        Fem fem = model("2D", acpr);
        // Only x is stretched in group 0, so PMLy_acpr stays y.
        acpr.getEqu(2).get("PMLtype").set(0, new CoeffValue("coord"));
        acpr.getEqu(2).get("coordOnx").set(0, new CoeffValue("1"));
        fem = fem.multiphysics();
        String weak = value(fem, 2, "weak", 0);
        // The stretched gradient pPMLx_acpr enters the weak form, tested against itself.
        assertTrue(weak.contains("+test(pPMLx_acpr)*(-1/rho_acpr)*(pPMLx_acpr-qx_acpr)"), weak);
        // The weak form ends with detJ_acpr, the determinant of the stretching's Jacobian.
        assertTrue(weak.endsWith("*delta_acpr*1*detJ_acpr"), weak);
        // The stretched x grows as |x-X0_acpr+eps|^n_acpr with its sign, scaled by
        // Lx_acpr/dx_acpr^n_acpr and by the complex factor (1-i).
        assertEquals("sign( x-X0_acpr+eps)*abs(x-X0_acpr+eps)^n_acpr*Lx_acpr/dx_acpr^n_acpr*(1-i)", var(fem, 2, "PMLx_acpr", 0));
        assertEquals("y", var(fem, 2, "PMLy_acpr", 0));
        // This is the 2-by-2 determinant of the J entries.
        assertEquals("Jxx_acpr*Jyy_acpr-Jxy_acpr*Jyx_acpr", var(fem, 2, "detJ_acpr", 0));
    }

    @Test
    void farFieldBoundaryGetsAHelmholtzKernelElement() throws Exception {
        ApplMode acpr = modes("2D", "pressureAco_harmonic")[0];
        Fem fem = model("2D", acpr);
        // A row as the far-field tab writes it: name, field, normal derivative, frame.
        acpr.getEqu(1).get("farfield").set(0, new CoeffValue(new String[][] {{"pfar", "p", "ngradp_acpr", "ref"}}));
        fem = fem.multiphysics();
        // If several Helmholtz kernel elements were written, the loop keeps the last one.
        HelmholtzElem kernel = null;
        for (Elem e : fem.getElem())
            if (e instanceof HelmholtzElem)
                kernel = (HelmholtzElem) e;
        assertNotNull(kernel);
        // The spaces on both sides make the check match the whole k=k0_acpr entry, not a longer
        // name that contains it.
        assertTrue(kernel.toString().contains(" k=k0_acpr "), kernel.toString());
        // Entry (3,0) of the kernel's pfar boundary coefficient is nx_acpr.
        assertEquals("nx_acpr", kernel.getEqu(1).get("pfar").get(0).getPlain(3, 0));
        // As in the import test, pfar becomes a subdomain variable evaluated at x and y.
        assertEquals("pfar(x,y)", var(fem, 2, "pfar", 0));
    }

    @Test
    void ultraWeakFormulationWritesPlaneWaveElementsAndTheUwBoundaryTerm() throws Exception {
        ApplMode acpr = modes("2D", "pressureAco_uw")[0];
        Fem fem = model("2D", acpr);
        // The element chosen in the element tab: ultraweak with 20 directions.
        acpr.getEqu(2).get("shape").set(0, new CoeffValue(new String[][] {acpr.elemInfo().getShape("Uwhelm20", new String[] {"p"})}));
        fem = fem.multiphysics();
        // The boundary weak term couples gUW_acpr to the test functions dzUW_acpr and uzUW_acpr,
        // divided by sigmaUW_acpr.
        assertEquals("-1/sigmaUW_acpr*((gUW_acpr)*test(dzUW_acpr)+(gUW_acpr)*test(uzUW_acpr))", value(fem, 1, "weak", 0));
        // Counts the ultraweak elements; the test needs exactly 2, each with ndir=20 from the
        // chosen element.
        int uw = 0;
        for (Elem e : fem.getElem())
            if (e instanceof ElemUWHelm) {
                uw++;
                assertTrue(e.toString().contains("ndir=20"), e.toString());
            }
        assertEquals(2, uw);
    }

    @Test
    void changingToTransientConvertsBoundaryAndSourceTypesAndTheEquations() throws Exception {
        ApplMode acpr = modes("2D", "pressureAco_harmonic")[0];
        Fem fem = model("2D", acpr);
        acpr.getEqu(1).get("type").set(0, new CoeffValue("M"));
        acpr.getEqu(0).get("pnttype").set(0, new CoeffValue("I"));
        // What the Physics menu's properties do: set the value, convert with the old values.
        HashMap<String, String> before = new HashMap<String, String>();
        // Records every property's value before the change; propConvert receives these as the old
        // values.
        for (ApplProp p : acpr.getApplProps())
            before.put(p.getName(), p.get());
        ApplProp analysis = acpr.getProp("analysis");
        analysis.set("wave");
        // "harmonic" is passed as the previous analysis value, which gives the conversion its
        // starting point.
        analysis.propConvert(fem, acpr, "harmonic", before);
        fem = fem.multiphysics();
        assertEquals("(RAD)", acpr.getEqu(1).get("type").get(0).get());
        assertEquals("(S)", acpr.getEqu(0).get("pnttype").get(0).get());
        // The incident pressure becomes a Gaussian pulse travelling along x at cs_acpr with a
        // width of 0.01 s.
        assertEquals("exp(-1/2*((t-x/cs_acpr)/0.01[s])^2)[Pa]", acpr.getVar().getScalarValue("p_i"));
        assertEquals("1/(rho_acpr*cs_acpr^2)", value(fem, 2, "ea", 0));
    }

    @Test
    void elementChoiceSetsTheShapeFunctionsAndOrders() throws Exception {
        ApplMode acpr = modes("2D", "pressureAco_harmonic")[0];
        // The element property, set as a navigator entry sets its properties: before the domains
        // get their settings.
        acpr.getProp("elemdefault").set("Lag3");
        Fem fem = model("2D", acpr).multiphysics();
        // Lag3 gives quadratic-plus-one Lagrange shapes of order 3; gporder 6 is twice that order
        // and cporder equals it.
        assertEquals("shlag(3,'p')", value(fem, 2, "shape", 0));
        assertEquals("6", value(fem, 2, "gporder", 0));
        assertEquals("3", value(fem, 2, "cporder", 0));
    }

    // ------------------------------------------------------------------ helpers

    static int type(String sdim) {
        // Position of the short name, such as "2D" or "axi2d", in SDim.sDimTypesShort; an unknown
        // name gives -1.
        return Arrays.asList(SDim.sDimTypesShort).indexOf(sdim);
    }

    static ModelNavigator.Entry entry(String sdim, String tag) {
        // Returns the first entry whose node tag matches; if none matches, an AssertionError names
        // both tag and sdim.
        for (ModelNavigator.Entry e : ModelNavigator.getEntries(type(sdim)))
            if (e.node.getTag().equals(tag))
                return e;
        throw new AssertionError("no navigator entry " + tag + " for " + sdim);
    }

    /**
     * The modes of the navigator entry tag for the space dimension; a multiphysics entry's
     * coupling then adds its named groups to each mode's settings (which the navigator's
     * createModes does not do yet).
     */
    static ApplMode[] modes(String sdim, String tag) throws Exception {
        ModelNavigator.Entry e = entry(sdim, tag);
        ApplMode[] modes = ModelNavigator.createModes(e, type(sdim));
        // Only multiphysics nodes carry a coupling, so single-mode entries return their modes
        // unchanged.
        if (e.node instanceof MultiphysicsNode) {
            MultiphysicsCpl cpl = ((MultiphysicsNode) e.node).getCoupling();
            // For every mode and every entity dimension it reports, the coupling adds its named
            // groups; levels without settings (null), such as the points of simple acoustics, are
            // skipped.
            for (int k = 0; k < modes.length; k++)
                for (int edim : modes[k].getEDims())
                    if (modes[k].getEqu(edim) != null)
                        cpl.addNamedIndGroups(k, modes[k].getEqu(edim), modes);
        }
        return modes;
    }

    /** A model of the unit square (or cube) with the modes. */
    static Fem model(String sdim, ApplMode... modes) throws Exception {
        // A 1-by-1-by-1 block in 3D or a 1-by-1 rectangle otherwise, both with a corner at the
        // origin.
        Geom g = sdim.equals("3D")
            ? new Block(3, "1", "1", "1", "corner", new String[] {"0", "0", "0"}, new String[] {"0", "0", "1"}, "0", new EvalConst(), null)
            : new Rect(2, 1.0, 1.0, "corner", new double[] {0, 0}, 0, null);
        Fem fem = new Fem("geom1", new SDim(type(sdim)));
        fem.setGeomInfo(new GeomInfo(g, null));
        for (ApplMode m : modes)
            fem.addAppl(m);
        return fem;
    }

    /** The group called name in the settings of mode k at entity dimension edim. */
    static int namedGroup(ApplMode[] modes, int k, int edim, String name) {
        ApplEqu equ = modes[k].getEqu(edim);
        // name.equals is called on the argument, so a null plain value is just a non-match; the
        // first group whose name matches is returned.
        for (int g = 0; g < equ.length(); g++)
            if (name.equals(equ.get("name").get(g).getPlain(0, 0)))
                return g;
        throw new AssertionError("no group " + name);
    }

    static String value(Fem fem, int edim, String coeff, int group) {
        // Reads only cell (0,0) of the group's coefficient, the first entry.
        return fem.getEqu(edim).get(coeff).get(group).getPlain(0, 0);
    }

    static String var(Fem fem, int edim, String name, int group) {
        Equ v = fem.getEqu(edim).getVar();
        // Fails with the variable's name as the message instead of a NullPointerException when
        // multiphysics did not define it.
        assertNotNull(v.get(name), name);
        return v.get(name).get(group).getPlain(0, 0);
    }
}
