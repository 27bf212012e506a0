/*
 * Builds coupled multiphysics models from navigator entries with CfdModel.coupled and checks how
 * the modes feed each other once fem.multiphysics has assembled them. The place helper sets a
 * mode's domains into a named group. Place calls only take effect in what multiphysics assembles
 * afterwards, so each test places first and assembles second. Each test reads the modes by
 * position in getAppl, so it depends on the order in which an entry lists its modes: the flow is
 * m[0] in the non-isothermal entry and m[2] in the two turbulent ones.
 */
package com.mivalio.cfd;

import static com.mivalio.cfd.CfdModel.group;
import static com.mivalio.cfd.CfdModel.coupled;
import static com.mivalio.cfd.CfdModel.row;
import static com.mivalio.cfd.CfdModel.var;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;

import org.junit.jupiter.api.Test;

/**
 * The navigator's multiphysics entries of the flow modes: the coupled modes get the coupling's
 * named groups; a domain placed in them couples the equations.
 */
class CouplingsTest {

    /** Places every domain of the modes' settings at the entity dimension in the group called name. */
    private static void place(ApplMode am, int edim, String name) {
        ApplEqu equ = am.getEqu(edim);
        // The array has one slot per domain and every slot gets the same group index, so after
        // this call no domain keeps its old group.
        int[] ind = new int[equ.getInd().length];
        java.util.Arrays.fill(ind, group(equ, name));
        equ.setInd(ind);
    }

    @Test
    void nonIsothermalFlow() throws Exception {
        Fem fem = coupled("chemfluidthermal", "2D");
        ApplMode[] m = fem.getAppl();
        assertTrue(m[0] instanceof NavierStokes);
        // A solid domain leaves the flow out.
        place(m[0], 2, com.mivalio.controls.FlLocale.getString("Solid_domain"));
        // After the solid placement, domain 0's index points at the solid group, so its usage is
        // read from that group rather than from group 0.
        ApplEqu nsDom = m[0].getEqu(2);
        assertEquals(0, nsDom.get("usage").get(nsDom.getInd()[0]).getInt());
        // Both modes go back to the default group before assembly; the coupled variables asserted
        // below come from that group.
        place(m[0], 2, "default");
        place(m[1], 2, "default");
        fem.multiphysics();
        FemEqu dom = fem.getEqu(2);
        // The flow's names come first and the heat mode's T follows.
        assertArrayEquals(new String[] {"u", "v", "p", "T"}, dom.getDim());
        // getAssign gives the assembled name of a mode's local variable, so the flow's rho_chns
        // must evaluate to whatever the heat mode calls its density.
        String rhoHeat = m[1].getAssign("rho");
        assertEquals(rhoHeat, var(dom, "rho_chns", 0), "the flow takes the heat mode's density");
        // Row 2 is the continuity equation of group 0; the d(rho_chns,x) and d(rho_chns,y) terms
        // appear only because the density is not taken as constant.
        assertEquals("-(rho_chns*(divU_chns)+d(rho_chns,x)*u+d(rho_chns,y)*v)", row(dom, "f", 0, 2),
                     "the density varies with the temperature");
        // The heat mode's velocity components resolve to the flow's own dependent variables u and
        // v.
        assertEquals("u", var(dom, m[1].getAssign("u"), 0), "the heat is carried by the flow");
        assertEquals("v", var(dom, m[1].getAssign("v"), 0));
        assertTrue(((NavierStokes) m[0]).isHeatCoupled());
        // The flow's own group 0 stays isothermal; the coupled group's temperature still reaches the stabilization.
        assertEquals("-d(rho_chns,T)/rho_chns", var(dom, "alphap_chns", 0));
        // betaT_chns is the pressure derivative of the density over the density, with no minus
        // sign, unlike alphap_chns just above.
        assertEquals("d(rho_chns,p)/rho_chns", var(dom, "betaT_chns", 0), "compressibility is positive");
        // The heat mode defines the time scale and the residual the flow's stabilization reads.
        assertTrue(var(dom, m[1].getAssign("taue_T"), 0).startsWith("nojac(1/max(2*"));
        // The residual must hold both the convective part, via Tx*(, and the second derivative
        // *Tyy.
        String res = var(dom, m[1].getAssign("res_T"), 0);
        assertTrue(res.contains("Tx*(") && res.contains("*Tyy"), res);
    }

    @Test
    void turbulentWallHeatTransfer() throws Exception {
        // Fluid heat, solid heat and the turbulent flow.
        Fem fem = coupled("chemturbthermal_ke", "2D");
        ApplMode[] m = fem.getAppl();
        // Here the flow is the third mode, after the fluid and the solid heat modes.
        assertTrue(m[2] instanceof NavierStokes);
        ApplEqu fluid = m[0].getEqu(2);
        int g = group(fluid, "default");
        // The fluid's conductivity in its default group is the heat mode's C times the flow's
        // turbulent viscosity, both by their assigned names.
        assertEquals(m[0].getAssign("C") + "*" + m[2].getAssign("etaT"), fluid.get("kT").get(g).getPlain(), "turbulent conductivity");
        assertEquals("u", fluid.get("u").get(g).getPlain(), "the heat is carried by the flow");
        ApplEqu wall = m[0].getEqu(1);
        // Boundary settings are looked up in the fluid heat mode's group named wall.
        int w = group(wall, "wall");
        assertEquals("qw", wall.get("type").get(w).getPlain());
        // T2 is the solid heat mode's temperature variable, as the dependent variables asserted
        // below show.
        assertEquals("T2", wall.get("T0").get(w).getPlain(), "the wall is at the solid's temperature");
        assertTrue(wall.get("Tplus").get(w).getPlain().startsWith("1/" + m[2].getAssign("kappa") + "*log("), "wall function temperature");
        // The solid's wall flux is the fluid's q0 with a leading minus, so the heat leaving one
        // side enters the other.
        assertEquals("-" + m[0].getAssign("q0"), m[1].getEqu(1).get("q0").get(group(m[1].getEqu(1), "wall")).getPlain(),
                     "the solid takes the flux the fluid gives off");
        assertTrue(((NavierStokes) m[2]).isHeatCoupled());

        // In the fluid the solid's heat mode is off: its row stays in place, so the flow's rows keep theirs.
        for (ApplMode am : m)
            place(am, 2, "default");
        FemEqu dom = fem.multiphysics().getEqu(2);
        assertArrayEquals(new String[] {"T", "T2", "u", "v", "p", "logk", "logd"}, dom.getDim());
        // Index 1 is T2, whose row is the string "0" rather than dropped; that is why u is still
        // at index 2 on the next line.
        assertEquals("0", row(dom, "f", 0, 1));
        assertEquals("1*(0-rho_chns*(+u*ux+v*uy))", row(dom, "f", 0, 2));
    }

    @Test
    void generalHeatGivesTheTurbulentFlowItsStabilizationTerms() throws Exception {
        Fem fem = coupled("heatturbthermal_kw", "2D");
        ApplMode[] m = fem.getAppl();
        for (ApplMode am : m)
            place(am, 2, "default");
        // All three modes are placed in default before assembly, so the stabilization variables
        // are defined on group 0.
        FemEqu dom = fem.multiphysics().getEqu(2);
        assertTrue(((NavierStokes) m[2]).isHeatCoupled());
        // htgh is the general heat mode's suffix; its time scale takes the form
        // nojac(1/max(2*rho*C*sqrt(...))).
        assertTrue(var(dom, "taue_htgh", 0).startsWith("nojac(1/max(2*rho_htgh*C_htgh*sqrt("), var(dom, "taue_htgh", 0));
        assertTrue(var(dom, "res_htgh", 0).contains("Tx*(rho_htgh*C_htgh*u_htgh)"), var(dom, "res_htgh", 0));
    }

    @Test
    void rotatingMachinery() throws Exception {
        Fem fem = coupled("rotatingnavier", "2D");
        ApplMode[] m = fem.getAppl();
        // Boundary settings go to the flow's group no_slip_CCW, and domain settings to the mesh
        // mode's group Rotating_domain.
        place(m[0], 1, "no_slip_CCW");
        place(m[1], 2, "Rotating_domain");
        fem.multiphysics();
        FemEqu bnd = fem.getEqu(1);
        // The wall velocity is the mesh velocity xt, yt, so the wall turns with the rotating mesh.
        assertEquals("xt", var(bnd, m[0].getAssign("uwall"), 0), "the wall moves with the mesh");
        assertEquals("yt", var(bnd, m[0].getAssign("vwall"), 0));
        assertTrue(row(bnd, "constr", 0, 0).contains(m[0].getAssign("uwall")), "moving wall: " + row(bnd, "constr", 0, 0));
        ApplEqu mesh = m[1].getEqu(2);
        // d0 is read from the group domain 0 now points to; getPlain(0,0) and getPlain(1,0) are
        // its x and y entries.
        com.mivalio.api.server.CoeffValue d0 = mesh.get("d0").get(mesh.getInd()[0]);
        // Each entry is a rotated coordinate minus the original one, a displacement: at rotang 0
        // both entries come to zero.
        assertEquals("x*cos(rotang)-y*sin(rotang)-x", d0.getPlain(0, 0), "the mesh turns");
        assertEquals("x*sin(rotang)+y*cos(rotang)-y", d0.getPlain(1, 0));
    }

    @Test
    void reactingFlow() throws Exception {
        Fem fem = coupled("reactingflow", "2D");
        ApplMode[] m = fem.getAppl();
        // Only the species mode is placed; its velocity is then read from the flow's u and v.
        place(m[1], 2, "default");
        fem.multiphysics();
        FemEqu dom = fem.getEqu(2);
        assertArrayEquals(new String[] {"u", "v", "p", "c"}, dom.getDim());
        assertEquals("u", var(dom, m[1].getAssign("u"), 0), "the species moves with the flow");
        assertEquals("v", var(dom, m[1].getAssign("v"), 0));
    }
}
