/*
 * Checks the equation coefficients that Navier-Stokes-family application modes produce, compared
 * as exact expression strings. Each test either builds a mode with mode and model, changes domain
 * settings with set or setProp, and rereads fem.multiphysics(), or takes a finished model from
 * built by entry name and space dimension. Domain equations are read at the level equal to the
 * space dimension (2 in 2D and axisymmetry, 3 in 3D), and boundary constraints one level lower.
 * Any change in term order, sign spelling or variable suffix (_chns, _ns) makes these comparisons
 * fail.
 */
package com.mivalio.cfd;

import static com.mivalio.cfd.CfdModel.built;
import static com.mivalio.cfd.CfdModel.mode;
import static com.mivalio.cfd.CfdModel.model;
import static com.mivalio.cfd.CfdModel.row;
import static com.mivalio.cfd.CfdModel.rows;
import static com.mivalio.cfd.CfdModel.set;
import static com.mivalio.cfd.CfdModel.setProp;
import static com.mivalio.cfd.CfdModel.var;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;

import org.junit.jupiter.api.Test;

/**
 * The Navier-Stokes family as the model navigator offers it: a model with the mode, settings of
 * its domains changed, the equation step run, the equations checked.
 */
class NavierStokesTest {

    @Test
    void incompressibleFlowIn2dAxisymmetryAnd3d() throws Exception {
        // Settings are written on the mode's own domain equation, ns.getEqu(2), and checked in the
        // assembled result under suffixed names: rho set to 1000 must come back as rho_chns =
        // 1000.
        ApplMode ns = mode("NavierStokesChem", "2D");
        Fem fem = model("2D", ns);
        set(ns.getEqu(2), "rho", 0, "1000");
        set(ns.getEqu(2), "eta", 0, "2e-3");
        // multiphysics() is read after the set calls; later tests call it again after each change,
        // so it is not read once and cached here.
        FemEqu dom = fem.multiphysics().getEqu(2);
        // Velocities come first and pressure last, so in the row checks below row 0 is x momentum,
        // row 1 is y momentum and row 2 is continuity.
        assertArrayEquals(new String[] {"u", "v", "p"}, dom.getDim());
        assertEquals("1000", var(dom, "rho_chns", 0));
        assertEquals("2e-3", var(dom, "eta_chns", 0));
        // The flux of u in Cartesian form: the x entry is -2*eta*ux + p, and the y entry is the
        // shear part -eta*(uy+vx).
        assertArrayEquals(new String[] {"0-2*1*eta_chns*ux+1*p", "0-1*eta_chns*(uy+vx)"}, dom.get("ga").get(0).getPlain(0));
        assertArrayEquals(new String[] {"1*(0-rho_chns*(+u*ux+v*uy))", "1*(0-rho_chns*(+u*vx+v*vy))", "-(divU_chns)"},
                          rows(dom, "f", 0));
        assertEquals("+ux+vy", var(dom, "divU_chns", 0));
        // At the default boundaries the constraint rows force u = 0 and v = 0, and the 0 in the
        // pressure row leaves p free.
        assertArrayEquals(new String[] {"-u", "-v", "0"}, rows(fem.getEqu(1), "constr", 0), "no-slip walls");

        // Axisymmetry: every term carries the radius, the radial row its hoop terms.
        FemEqu axi = built("NavierStokesChem", "axi2d").getEqu(2);
        // Every row is multiplied by r. The radial row also gets the hoop terms -2*eta*u/r + p,
        // which have no counterpart in the 2D Cartesian rows above.
        assertArrayEquals(new String[] {"r*(0-rho_chns*(+u*ur+v*uz))-2*eta_chns*u/r+p", "r*(0-rho_chns*(+u*vr+v*vz))",
                                        "-(r*divU_chns)"}, rows(axi, "f", 0));
        // Compared with the Cartesian +ux+vy, the axisymmetric divergence adds u/r.
        assertEquals("+ur+vz+u/r", var(axi, "divU_chns", 0));

        // 3D: a third velocity component and its row.
        FemEqu d3 = built("NavierStokesChem", "3D").getEqu(3);
        // w comes before p, so the pressure moves to index 3 and the w momentum row is index 2.
        assertArrayEquals(new String[] {"u", "v", "w", "p"}, d3.getDim());
        assertEquals("1*(0-rho_chns*(+u*wx+v*wy+w*wz))", row(d3, "f", 0, 2));
        // getPlain(2, 2) is the z entry of w's flux, built the same way as u's x entry in 2D.
        assertEquals("0-2*1*eta_chns*wz+1*p", d3.get("ga").get(0).getPlain(2, 2));

        // In time, mass on the velocities only.
        FemEqu time = built("navierstokes_time", "2D").getEqu(2);
        // The 3x3 da is flattened, so its diagonal is at 0, 4 and 8. Only the two velocity entries
        // carry rho_ns; the pressure entry at 8 is 0. This entry uses the _ns suffix, not _chns.
        assertArrayEquals(new String[] {"1*rho_ns", "0", "0", "0", "1*rho_ns", "0", "0", "0", "0"}, rows(time, "da", 0));
    }

    @Test
    void swirlFlowAddsTheAzimuthalVelocity() throws Exception {
        // The swirl entry adds the azimuthal velocity w before p, keeping the axisymmetric
        // r-weighted form.
        FemEqu dom = built("Swirl_Flow", "axi2d").getEqu(2);
        assertArrayEquals(new String[] {"u", "v", "w", "p"}, dom.getDim());
        // The radial row ends with rho*w^2, so the centrifugal term is appended after the usual
        // terms.
        assertTrue(row(dom, "f", 0, 0).endsWith("+rho_chns*w^2"), "centrifugal force: " + row(dom, "f", 0, 0));
        // In the w row, the r-weighted convection is followed by -rho*u*w and the viscous
        // correction eta*(wr - w/r).
        assertEquals("r*(0-rho_chns*(+u*wr+v*wz))-rho_chns*u*w+eta_chns*(wr-w/r)", row(dom, "f", 0, 2));
        assertArrayEquals(new String[] {"-eta_chns*(r*wr-w)", "-eta_chns*r*wz"}, dom.get("ga").get(0).getPlain(2));
    }

    @Test
    void weaklyCompressibleFlowKeepsTheDensityInTheContinuityEquation() throws Exception {
        // Row 2, continuity, keeps rho inside: rho*div u, the convected density gradient, and
        // minus the time derivative of rho.
        FemEqu dom = built("weakcompns_time", "2D").getEqu(2);
        assertEquals("-(rho_chns*(divU_chns)+d(rho_chns,x)*u+d(rho_chns,y)*v)-1*diff(rho_chns,t)", row(dom, "f", 0, 2));
        // The flux gains (2*eta/3 - kappadv)*divU, the dilatational part that vanishes in the
        // incompressible entry.
        assertEquals("0-2*1*eta_chns*ux+1*p+1*((2*eta_chns/3-kappadv_chns)*divU_chns)", dom.get("ga").get(0).getPlain(0, 0));
    }

    @Test
    void nonNewtonianViscosityFollowsTheChosenLaw() throws Exception {
        ApplMode ns = mode("nonnewtonian", "2D");
        Fem fem = model("2D", ns);
        set(ns.getEqu(2), "m", 0, "2");
        set(ns.getEqu(2), "n", 0, "0.5");
        FemEqu dom = fem.multiphysics().getEqu(2);
        // Power law: with m = 2 and n = 0.5 the exponent n-1 is -0.5, so eta falls as the shear
        // rate sr_chns grows.
        assertEquals("m_chns*sr_chns^(n_chns-1)", var(dom, "eta_chns", 0), "power law");
        // The shear rate is the square root of half the squared strain-rate terms, with eps added
        // under the root.
        assertEquals("sqrt(0.5*(4*ux^2+2*(uy+vx)^2+4*vy^2)+eps)", var(dom, "sr_chns", 0));

        set(ns.getEqu(2), "type_visc", 0, "carreau");
        set(ns.getEqu(2), "lambda", 0, "3");
        // The domain equations are reassembled after switching the law, so eta_chns now follows
        // the Carreau form.
        dom = fem.multiphysics().getEqu(2);
        // The Carreau form with an infinite-shear viscosity of 0: eta0*(1 +
        // (lambda*sr)^2)^((n-1)/2).
        assertEquals("0+(eta0_chns-0)*(1+(lambda_chns*sr_chns)^2)^(0.5*(n_chns-1))", var(dom, "eta_chns", 0), "Carreau");
    }

    @Test
    void brinkmanEquationsForPorousMedia() throws Exception {
        ApplMode ns = mode("Brinkman_Equations", "2D");
        Fem fem = model("2D", ns);
        set(ns.getEqu(2), "Q", 0, "5");
        FemEqu dom = fem.multiphysics().getEqu(2);
        // Each velocity row gets the drag (eta/kappabr + Q)*velocity. The continuity row gets the
        // mass source Q/rho, here with Q = 5.
        assertArrayEquals(new String[] {"1*(0-(eta_chns/kappabr_chns+Q_chns)*u)", "1*(0-(eta_chns/kappabr_chns+Q_chns)*v)",
                                        "-(divU_chns)+1*Q_chns/rho_chns"}, rows(dom, "f", 0));
        assertTrue(dom.get("ga").get(0).getPlain(0, 0).startsWith("0-2*1*(eta_chns/epsilonp_chns)*ux"), "viscosity over porosity");
        // The weak row of u is exactly "0" in a porous domain.
        assertEquals("0", row(dom, "weak", 0, 0), "no streamline stabilization in porous domains");

        // A domain switched to free flow gets the Navier-Stokes terms back.
        set(ns.getEqu(2), "brinkmaneqns", 0, "0");
        dom = fem.multiphysics().getEqu(2);
        assertEquals("1*(0-rho_chns*(+u*ux+v*uy))", row(dom, "f", 0, 0));
    }

    @Test
    void kEpsilonAndKOmegaTurbulence() throws Exception {
        Fem ke = built("kepsilon", "2D");
        FemEqu dom = ke.getEqu(2);
        // Turbulence adds logk and logd after p, so rows 3 and 4 belong to them.
        assertArrayEquals(new String[] {"u", "v", "p", "logk", "logd"}, dom.getDim());
        // The turbulent viscosity etaT_chns is added to eta inside the momentum flux.
        assertEquals("0-2*1*(eta_chns+etaT_chns)*ux+1*p", dom.get("ga").get(0).getPlain(0, 0), "turbulent viscosity");
        assertEquals("1*(-rho_chns*(+u*logkx+v*logky)+Dlogk_chns*(+logkx^2+logky^2)+Slogk_chns)", row(dom, "f", 0, 3));
        assertArrayEquals(new String[] {"-1*Dlogd_chns*logdx", "-1*Dlogd_chns*logdy"}, dom.get("ga").get(0).getPlain(4));
        // At walls, logd is fixed by a wall function in logk, Cmu, kappa and the wall distance
        // dw_chns instead of by a zero velocity.
        assertEquals("-logd+0.75*log(Cmu_chns)+1.5*logk-log(kappa_chns)-(log(dw_chns))", row(ke.getEqu(1), "constr", 0, 4),
                     "wall function for the dissipation");

        Fem kw = built("komegalogk", "2D");
        assertArrayEquals(new String[] {"u", "v", "p", "logk", "logw"}, kw.getEqu(2).getDim());
        assertEquals("1*(-rho_chns*(+u*logwx+v*logwy)+Dlogw_chns*(+logwx^2+logwy^2)+Slogw_chns)", row(kw.getEqu(2), "f", 0, 4));
        // The k-omega wall function uses -0.25*log(Cmu) and 0.5*logk, where k-epsilon uses 0.75
        // and 1.5.
        assertEquals("-logw-0.25*log(Cmu_chns)+0.5*logk-log(kappa_chns)-(log(dw_chns))", row(kw.getEqu(1), "constr", 0, 4));
    }

    @Test
    void levelSetAndPhaseFieldTwoPhaseFlow() throws Exception {
        // The navigator's two-phase model starts by initializing the interface alone.
        ApplMode ls = mode("twophase", "2D");
        // In its initial stage the level-set entry has phi as its only unknown.
        Fem fem = model("2D", ls);
        FemEqu init = fem.multiphysics().getEqu(2);
        assertArrayEquals(new String[] {"phi"}, init.getDim());
        // The initialization flux balances phi*(1-phi) along the interface normal against epsilon
        // times the gradient of phi. The normal is wrapped in nojac, so no Jacobian is taken of
        // it.
        assertArrayEquals(new String[] {"1*(gamma_chns*(phi*(1-phi)*nojac(normx_chns)-epsilon_chns*phix))",
                                        "1*(gamma_chns*(phi*(1-phi)*nojac(normy_chns)-epsilon_chns*phiy))"},
                          init.get("ga").get(0).getPlain(0));

        // Then the flow and the interface are solved in time.
        setProp(fem, ls, "analysis", "time");
        // After analysis is switched to time through setProp, the flow unknowns come before phi.
        FemEqu dom = fem.multiphysics().getEqu(2);
        assertArrayEquals(new String[] {"u", "v", "p", "phi"}, dom.getDim());
        assertEquals("-1*(+u*phix+v*phiy)", row(dom, "f", 0, 3), "the interface moves with the flow");
        // The viscosity is linear in phi: phi = 0 gives eta1_chns and phi = 1 gives eta2_chns.
        assertEquals("eta1_chns+(eta2_chns-eta1_chns)*phi", var(dom, "eta_chns", 0));
        // Surface tension enters the v row as a weak term in the interface normals, weighted by
        // sigma and the delta function.
        assertTrue(row(dom, "weak", 0, 1).startsWith("0-1*sigma_chns*(-test(vx)*(normx_chns*normy_chns)-test(vy)*(normy_chns*normy_chns-1))*delta_chns"),
                   "surface tension: " + row(dom, "weak", 0, 1));

        ApplMode pf = mode("pftwophase", "2D");
        fem = model("2D", pf);
        assertArrayEquals(new String[] {"phi", "psi"}, fem.multiphysics().getEqu(2).getDim());
        setProp(fem, pf, "analysis", "time");
        dom = fem.multiphysics().getEqu(2);
        assertArrayEquals(new String[] {"u", "v", "p", "phi", "psi"}, dom.getDim());
        // In the phase-field entry, surface tension Fst and external forces are added to the
        // momentum row as volume forces, followed by gravity.
        assertEquals("1*(0-rho_chns*(+u*ux+v*uy))+1*(Fstx_chns+Fextx_chns)+rho_chns*gx_chns", row(dom, "f", 0, 0),
                     "surface tension as a volume force");
        // The psi row holds psi - (phi^2-1)*phi.
        assertEquals("1*(psi-(phi^2-1)*phi-epsilon_chns^2/lam_chns*0)", row(dom, "f", 0, 4));

        // An inlet fixes the phase field by the volume fraction of fluid 2 the dialog sets.
        set(pf.getEqu(1), "type", 0, "inlet");
        set(pf.getEqu(1), "Vf0", 0, "1");
        // The inlet constraint is phi = 2*Vf0 - 1, so Vf0 = 1 gives phi = 1. The boundary
        // equations are reassembled here with multiphysics().
        assertEquals("(2*Vf0_chns-1)-phi", row(fem.multiphysics().getEqu(1), "constr", 0, 3));
    }

    @Test
    void theNavigatorsPhaseFieldModelStartsWithoutStreamlineAndCrosswindDiffusion() throws Exception {
        // The phase-field equations have no crosswind residual: the defaults follow all of the entry's properties.
        ApplMode pf = com.mivalio.gui.ModelNavigator.createModes(CfdModel.entry("pftwophase", "2D"),
                                                                 CfdModel.sdim("2D").getSDimTypeNum())[0];
        // The streamline (sdon) and crosswind (cdon) defaults both read "0".
        assertEquals("0", pf.getEqu(2).get("sdon").getDefault().getPlain());
        assertEquals("0", pf.getEqu(2).get("cdon").getDefault().getPlain());
    }

    @Test
    void thinVariantsKeepTheirOwnNamesAndDefaults() throws Exception {
        // The base program's mode: abbreviation ns, no laminar inflow unknowns at the points.
        Fem fl = built("NavierStokes", "2D");
        // The first application mode's class identifies the variant. Its terms use the _ns suffix.
        assertTrue(fl.getAppl()[0] instanceof FlNavierStokes);
        assertEquals("1*(0-rho_ns*(+u*ux+v*uy))", row(fl.getEqu(2), "f", 0, 0));
        // Level 0 also lists u, v and p.
        assertArrayEquals(new String[] {"u", "v", "p"}, fl.getEqu(0).getDim());

        // The heat transfer module's weakly compressible flow.
        Fem ht = built("Weakly_Compressible_NS_Heat", "2D");
        assertTrue(ht.getAppl()[0] instanceof HtNavierStokes);
        // In this variant, continuity has the density terms but no -diff(rho,t) term, unlike the
        // time-dependent weakcompns_time entry.
        assertEquals("-(rho_chns*(divU_chns)+d(rho_chns,x)*u+d(rho_chns,y)*v)", row(ht.getEqu(2), "f", 0, 2));

        // The electrical modules' Navier-Stokes and Brinkman entries.
        Fem es = built("ES_NavierStokesChem", "2D");
        assertTrue(es.getAppl()[0] instanceof EsNavierStokes);
        assertEquals("1*(0-rho_chns*(+u*ux+v*uy))", row(es.getEqu(2), "f", 0, 0));
        Fem esb = built("ES_Brinkman_Equations", "2D");
        // The "+0" is the default Q. The Brinkman drag appears without any domain setting being
        // changed.
        assertEquals("1*(0-(eta_chns/kappabr_chns+0)*u)", row(esb.getEqu(2), "f", 0, 0), "Brinkman in every domain");
        // EsBrinkman is constructed directly, not through an entry name, to check that the class
        // alone defaults to Brinkman.
        ApplMode brinkman = new EsBrinkman(new com.mivalio.api.server.ApplModeArgs(CfdModel.sdim("2D")));
        FemEqu eb = model("2D", brinkman).multiphysics().getEqu(2);
        assertEquals("1*(0-(eta_chns/kappabr_chns+0)*u)", row(eb, "f", 0, 0), "EsBrinkman defaults to Brinkman");
        // The weak term of u does not contain gls.
        assertFalse(eb.get("weak").get(0).getPlain(0, 0).contains("gls"));
    }
}
