/*
 * Creates electromagnetics application modes with the EmModels helpers, sets coefficients on their
 * subdomain and boundary equations, runs multiphysics and compares the generated expressions as
 * exact strings. Each test keeps the same order: create the mode and a fem for it, set values,
 * give boundaries their groups with setInd, then read the fem returned by multiphysics, so all
 * settings come before that call. The number passed with getEqu, value and var is the entity
 * dimension: 2 for subdomains and 1 for boundaries in 2D, 3 and 2 in 3D. The index after the name
 * is the group.
 */
package com.mivalio.em;

import static com.mivalio.em.EmModels.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.EmptyApplModeArgs;
import com.mivalio.api.server.Fem;

import org.junit.jupiter.api.Test;

/**
 * The AC/DC modes as the model navigator creates them: settings set in their ApplEqu, the
 * equation step run, the weak forms, coefficients, constraints and variables it writes checked.
 */
class AcdcModesTest {

    @Test
    void electrostaticsIsGaussLawWithChargeAndPotentialConditionsIn2DAnd3D() throws Exception {
        ApplMode es = mode("2D", "electrostatics");
        Fem fem = model("2D", es);
        set(es.getEqu(2), "rho", 0, "5");
        ApplEqu bnd = es.getEqu(1);
        // Each of the square's four boundaries gets its own group, so groups 0 to 3 take the types
        // r, V, n0 and V0 set next.
        bnd.setInd(new int[] {0, 1, 2, 3});
        set(bnd, "type", 0, "r");
        set(bnd, "rhos", 0, "2");
        set(bnd, "type", 1, "V");
        set(bnd, "V0", 1, "3");
        set(bnd, "type", 2, "n0");
        set(bnd, "type", 3, "V0");
        fem = fem.multiphysics();
        // The weak form pairs D with the test of E and adds the charge density. D is epsilon0
        // times the xx permittivity times E, and E is -(Vx).
        assertEquals("dVol_emes*(-(Dx_emes*test(Ex_emes)+Dy_emes*test(Ey_emes))+rho_emes*test(V))", value(fem, 2, "weak", 0));
        assertEquals("5", var(fem, 2, "rho_emes", 0));
        assertEquals("epsilon0_emes*(epsilonrxx_emes*Ex_emes)", var(fem, 2, "Dx_emes", 0));
        assertEquals("-(Vx)", var(fem, 2, "Ex_emes", 0));
        // Group 0 gives a flux of rhos, group 1 constrains V to V0, group 2 has neither constraint
        // nor flux, and group 3 constrains V to zero.
        assertEquals("dVolbnd_emes*rhos_emes", value(fem, 1, "g", 0));
        assertEquals("V0_emes-V", value(fem, 1, "constr", 1));
        assertEquals("0", value(fem, 1, "constr", 2));
        assertEquals("0", value(fem, 1, "g", 2));
        assertEquals("-V", value(fem, 1, "constr", 3));
        // Every boundary group integrates with the out-of-plane thickness.
        assertEquals("1*d_emes", var(fem, 1, "dVolbnd_emes", 3));

        // The same mode in 3D gains the z terms, read at dimension 3.
        Fem fem3 = model("3D", mode("3D", "electrostatics")).multiphysics();
        assertEquals("dVol_emes*(-(Dx_emes*test(Ex_emes)+Dy_emes*test(Ey_emes)+Dz_emes*test(Ez_emes))+rho_emes*test(V))",
                     value(fem3, 3, "weak", 0));
    }

    @Test
    void conductiveMediaDcConservesCurrentAndHeatsTheJouleHeatingMode() throws Exception {
        ApplMode cm = mode("2D", "condmediaDC");
        Fem fem = model("2D", cm);
        set(cm.getEqu(2), "Qj", 0, "4");
        set(cm.getEqu(2), "sigma", 0, "6");
        ApplEqu bnd = cm.getEqu(1);
        // One group per boundary again: normal current, fixed potential, distributed resistance
        // and a current vector.
        bnd.setInd(new int[] {0, 1, 2, 3});
        set(bnd, "type", 0, "nJ");
        set(bnd, "Jn", 0, "2");
        set(bnd, "type", 1, "V");
        set(bnd, "V0", 1, "3");
        set(bnd, "type", 2, "ss");
        set(bnd, "sigmabnd", 2, "7");
        set(bnd, "Vref", 2, "1");
        set(bnd, "type", 3, "J");
        set(bnd, "J0", 3, "1", "2");
        fem = fem.multiphysics();
        // The conduction current is sigma times E with an off-diagonal term; the isotropic sigma 6
        // fills sigmaxx.
        assertEquals("dVol_emdc*(-(Jx_emdc*test(Ex_emdc)+Jy_emdc*test(Ey_emdc))+Qj_emdc*test(V))", value(fem, 2, "weak", 0));
        assertEquals("sigmaxx_emdc*Ex_emdc+sigmaxy_emdc*Ey_emdc", var(fem, 2, "Jix_emdc", 0));
        assertEquals("6", var(fem, 2, "sigmaxx_emdc", 0));
        assertEquals("dVolbnd_emdc*Jn_emdc", value(fem, 1, "g", 0));
        assertEquals("V0_emdc-V", value(fem, 1, "constr", 1));
        // Distributed resistance: Jn = sigmabnd/d*(Vref-V).
        assertEquals("dVolbnd_emdc*sigmabnd_emdc/d_emdc", value(fem, 1, "q", 2));
        // The distributed resistance splits into q, the factor on V, and g, the Vref part, so g -
        // q*V gives Jn = sigmabnd/d*(Vref-V).
        assertEquals("dVolbnd_emdc*sigmabnd_emdc/d_emdc*Vref_emdc", value(fem, 1, "g", 2));
        // Group 3's current vector J0 = (1, 2) enters as minus its normal component.
        assertEquals("dVolbnd_emdc*(-nx_emdc*J0x_emdc-ny_emdc*J0y_emdc)", value(fem, 1, "g", 3));

        // Joule heating: the heat mode's source is the electric mode's resistive heating.
        ApplMode[] jh = modes("2D", "acdc_jouleheating");
        // The joule heating entry yields several modes that couple links before multiphysics. The
        // heat mode's source is then Q_ht, set to the electric mode's Q_emdc = J·E.
        Fem joule = model("2D", jh);
        couple("2D", "acdc_jouleheating", jh);
        joule = joule.multiphysics();
        assertEquals("1*Q_ht", value(joule, 2, "f", 0, 0));
        assertEquals("Q_emdc", var(joule, 2, "Q_ht", 0));
        assertEquals("((Jx_emdc)*(Ex_emdc)+(Jy_emdc)*(Ey_emdc))", var(joule, 2, "Q_emdc", 0));
    }

    @Test
    void shellConductiveMediaWorksOnTheBoundariesOfA3DModelWithTheirThickness() throws Exception {
        // A shell mode on a 3D model writes its equations at dimension 2, the boundaries. dVol is
        // the thickness d, and E takes the tangential derivative VTx.
        ApplMode sh = mode("3D", "condmediaShell");
        Fem fem = model("3D", sh);
        set(sh.getEqu(2), "d", 0, "0.01");
        fem = fem.multiphysics();
        assertEquals("dVol_emdcsh*(-(Jx_emdcsh*test(Ex_emdcsh)+Jy_emdcsh*test(Ey_emdcsh)+Jz_emdcsh*test(Ez_emdcsh))+Qj_emdcsh*test(V))",
                     value(fem, 2, "weak", 0));
        assertEquals("1*d_emdcsh", var(fem, 2, "dVol_emdcsh", 0));
        assertEquals("-(VTx)", var(fem, 2, "Ex_emdcsh", 0));
        assertEquals("0.01", var(fem, 2, "d_emdcsh", 0));
    }

    @Test
    void generalizedElectrostaticsCombinesConductionAndDisplacementOverItsTimeScale() throws Exception {
        ApplMode gen = mode("2D", "electrostatics_gen");
        Fem fem = model("2D", gen);
        set(gen.getEqu(2), "sigma", 0, "2");
        set(gen.getEqu(2), "rho0", 0, "3");
        ApplEqu bnd = gen.getEqu(1);
        bnd.setInd(new int[] {0, 1, 2, 3});
        set(bnd, "type", 0, "V");
        set(bnd, "V0", 0, "1");
        set(bnd, "type", 1, "nJ");
        set(bnd, "Jn", 1, "5");
        set(bnd, "type", 2, "r");
        set(bnd, "rhos", 2, "6");
        set(bnd, "type", 3, "V0");
        fem = fem.multiphysics();
        // c joins conduction and displacement as sigma + epsilon0*epsilonr/T; the source and the
        // surface charge of group 2 are likewise divided by T.
        assertEquals("1*(sigma_emqv+epsilon0_emqv*epsilonr_emqv/T_emqv)", value(fem, 2, "c", 0));
        assertEquals("1*rho0_emqv/T_emqv", value(fem, 2, "f", 0));
        // Groups 0 and 3 are Dirichlet conditions, with h=1 and r equal to V0 or 0.
        assertEquals("1", value(fem, 1, "h", 0));
        assertEquals("V0_emqv", value(fem, 1, "r", 0));
        assertEquals("1*Jn_emqv", value(fem, 1, "g", 1));
        assertEquals("1*rhos_emqv/T_emqv", value(fem, 1, "g", 2));
        assertEquals("1", value(fem, 1, "h", 3));
        assertEquals("0", value(fem, 1, "r", 3));
    }

    @Test
    void magnetostaticsWithoutCurrentsSolvesForTheTotalOrTheReducedPotential() throws Exception {
        ApplMode total = mode("3D", "magnetostatics_nocurr_total");
        Fem fem = model("3D", total);
        set(total.getEqu(3), "mur", 0, "4");
        ApplEqu bnd = total.getEqu(2);
        // In 3D the boundaries are the block's six faces; the last three share group 3.
        bnd.setInd(new int[] {0, 1, 2, 3, 3, 3});
        set(bnd, "type", 0, "nB");
        set(bnd, "Bn", 0, "2");
        set(bnd, "type", 1, "Vm");
        set(bnd, "Vm0", 1, "3");
        set(bnd, "type", 2, "nB0");
        set(bnd, "type", 3, "Vm0");
        fem = fem.multiphysics();
        assertEquals("dVol_emnc*(-(Bx_emnc*test(Hx_emnc)+By_emnc*test(Hy_emnc)+Bz_emnc*test(Hz_emnc)))", value(fem, 3, "weak", 0));
        // H is minus the gradient of Vm and B is mu0 times murxx times H, with murxx taking the
        // isotropic mur 4.
        assertEquals("-1*Vmx", var(fem, 3, "Hx_emnc", 0));
        assertEquals("mu0_emnc*(murxx_emnc*Hx_emnc)", var(fem, 3, "Bx_emnc", 0));
        assertEquals("4", var(fem, 3, "murxx_emnc", 0));
        assertEquals("dVolbnd_emnc*Bn_emnc", value(fem, 2, "g", 0));
        assertEquals("Vm0_emnc-Vm", value(fem, 2, "constr", 1));
        assertEquals("0", value(fem, 2, "g", 2));
        assertEquals("-Vm", value(fem, 2, "constr", 3));

        // The reduced potential adds the external field to H and its flux through the boundaries.
        ApplMode reduced = mode("3D", "magnetostatics_nocurr_reduced");
        Fem red = model("3D", reduced).multiphysics();
        // With the reduced potential, H is the reduced field plus the external field, and the
        // boundary weak term carries the flux Qsj1_emnc.
        assertEquals("redHx_emnc+extHx_emnc", var(red, 3, "Hx_emnc", 0));
        assertEquals("0+Qsj1_emnc*test(Vm)", value(red, 2, "weak", 0));
    }

    @Test
    void inPlaneInductionCurrentsAreFaradaysLawForTheOutOfPlaneMagneticField() throws Exception {
        ApplMode ipc = mode("2D", "in_plane_curr_harm");
        Fem fem = model("2D", ipc);
        set(ipc.getEqu(2), "sigma", 0, "5");
        ApplEqu bnd = ipc.getEqu(1);
        // Group 0 fixes Hz to H0z (h=1, r=H0z), group 1 gives a tangential E from E0 = (1, 0)
        // through ny*E0x-nx*E0y, and group 3 fixes Hz to 0; group 2 is not checked.
        bnd.setInd(new int[] {0, 1, 2, 3});
        set(bnd, "type", 0, "H");
        set(bnd, "H0z", 0, "2");
        set(bnd, "type", 1, "E");
        set(bnd, "E0", 1, "1", "0");
        set(bnd, "type", 2, "IM");
        set(bnd, "type", 3, "H0");
        fem = fem.multiphysics();
        assertEquals("-dVol_emqh*(((Bz_emqh)*(j*omega_emqh))*(test(Hz))+((Ex_emqh)*(test(curlHx_emqh))+(Ey_emqh)*(test(curlHy_emqh))))",
                     value(fem, 2, "weak", 0));
        assertEquals("curlHx_emqh", var(fem, 2, "Jx_emqh", 0));
        assertEquals("Hzy", var(fem, 2, "curlHx_emqh", 0));
        assertEquals("mu0_emqh*mur_emqh*Hz", var(fem, 2, "Bz_emqh", 0));
        assertEquals("1", value(fem, 1, "h", 0));
        assertEquals("H0z_emqh", value(fem, 1, "r", 0));
        assertEquals("dVolbnd_emqh*1*(ny_emqh*E0x_emqh-nx_emqh*E0y_emqh)", value(fem, 1, "g", 1));
        assertEquals("1", value(fem, 1, "h", 3));
        assertEquals("0", value(fem, 1, "r", 3));
    }

    @Test
    void meridionalCurrentsAreTheAxisymmetricFormWithTheAzimuthalField() throws Exception {
        Fem fem = model("axi2d", mode("axi2d", "meridional_curr_harm")).multiphysics();
        assertEquals("-dVol_emqh*(((Bphi_emqh)*(j*omega_emqh))*(test(Hphi))+((Er_emqh)*(test(curlHr_emqh))+(Ez_emqh)*(test(curlHz_emqh))))",
                     value(fem, 2, "weak", 0));
        // dVol is r. curlHz uses its limit on the axis: where abs(r) < eps, Hphi/r is replaced by
        // Hphir, giving Hphir+Hphir.
        assertEquals("r", var(fem, 2, "dVol_emqh", 0));
        assertEquals("-Hphiz", var(fem, 2, "curlHr_emqh", 0));
        assertEquals("if(abs(r)<eps,Hphir+Hphir,Hphi/r+Hphir)", var(fem, 2, "curlHz_emqh", 0));
    }

    @Test
    void quasiStaticsWithSmallCurrentsCouplesTheElectricAndMagneticPotentialsWithAGauge() throws Exception {
        EmptyApplModeArgs args = new EmptyApplModeArgs();
        args.sdimtype = type("3D");
        // This mode is constructed directly from EmptyApplModeArgs with the 3D sdim type instead
        // of through mode.
        ApplMode qs = new QuasiStaticsSmallCurrents(args);
        Fem fem = model("3D", qs);
        set(qs.getEqu(3), "Je", 0, "0", "0", "1");
        ApplEqu bnd = qs.getEqu(2);
        // Face 0 has its own group and the other five share group 1.
        bnd.setInd(new int[] {0, 1, 1, 1, 1, 1});
        set(bnd, "type", 0, "V");
        set(bnd, "V0", 0, "2");
        set(bnd, "magtype", 0, "A");
        fem = fem.multiphysics();
        // The last index selects separate weak expressions: one tests the gradient of V, one tests
        // A and its curl, and one couples psi with the divergence of A.
        assertEquals("dVol_emqvw*(Jx_emqvw*test(d(V,x))+Jy_emqvw*test(d(V,y))+Jz_emqvw*test(d(V,z)))", value(fem, 3, "weak", 0, 0));
        assertEquals("dVol_emqvw*(Jx_emqvw*test(depAx_emqvw)+Jy_emqvw*test(depAy_emqvw)+Jz_emqvw*test(depAz_emqvw)"
                     + "-(Hx_emqvw*test(curlAx_emqvw)+Hy_emqvw*test(curlAy_emqvw)+Hz_emqvw*test(curlAz_emqvw)))",
                     value(fem, 3, "weak", 0, 1));
        assertEquals("dVol_emqvw*(test(psi)*(d(Ax,x)+d(Ay,y)+d(Az,z)+psi)+psi*test(d(Ax,x)+d(Ay,y)+d(Az,z))/(mu0_emqvw*mur_emqvw))",
                     value(fem, 3, "weak", 0, 4));
        assertEquals("-d(V,x)-j*omega_emqvw*Ax", var(fem, 3, "Ex_emqvw", 0));
        assertEquals("Jiz_emqvw+j*omega_emqvw*Dz_emqvw+Jez_emqvw", var(fem, 3, "Jz_emqvw", 0));
        assertEquals("1", var(fem, 3, "Jez_emqvw", 0));
        // Group 0 constrains V to V0 and Az to A0z; in group 1, Ax is constrained to zero.
        assertEquals("V0_emqvw-V", value(fem, 2, "constr", 0, 0));
        assertEquals("A0z_emqvw-Az", value(fem, 2, "constr", 0, 3));
        assertEquals("-Ax", value(fem, 2, "constr", 1, 1));
    }
}
