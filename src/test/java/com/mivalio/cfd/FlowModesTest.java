/*
 * Checks the assembled equations of four flow modes. The built helper gives a ready model for an
 * entry tag and space dimension. Where boundary groups need changing, mode and model give a mode
 * and its model first, and the test calls multiphysics after editing. Rows are read as plain
 * strings: row(equ, coeff, group, i) picks one entry and rows picks the whole column.
 */
package com.mivalio.cfd;

import static com.mivalio.cfd.CfdModel.built;
import static com.mivalio.cfd.CfdModel.mode;
import static com.mivalio.cfd.CfdModel.model;
import static com.mivalio.cfd.CfdModel.row;
import static com.mivalio.cfd.CfdModel.rows;
import static com.mivalio.cfd.CfdModel.set;
import static com.mivalio.cfd.CfdModel.var;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;


import org.junit.jupiter.api.Test;

/** Bubbly flow, the mixture model, Darcy's law and compressible Euler flow from the navigator. */
class FlowModesTest {

    @Test
    void bubblyFlowCarriesTheGasDensity() throws Exception {
        Fem fem = built("bubblyflow", "2D");
        FemEqu dom = fem.getEqu(2);
        assertArrayEquals(new String[] {"ul", "vl", "p", "rhogeff"}, dom.getDim());
        // da row 0 is the liquid's mass factor, phase fraction times liquid density.
        assertEquals("1*phil_chbf*rhol_chbf", row(dom, "da", 0, 0), "liquid mass");
        assertEquals("1*(-phil_chbf*rhol_chbf*(+ul*ulx+vl*uly)+phil_chbf*rhol_chbf*gx_chbf+Fx_chbf)", row(dom, "f", 0, 0));
        // getPlain(3) gives the flux of variable 3, rhogeff: its x and y components, carried by
        // the gas velocity.
        assertArrayEquals(new String[] {"1*rhogeff*ug_chbf", "1*rhogeff*vg_chbf"}, dom.get("ga").get(0).getPlain(3),
                          "the gas moves with the gas velocity");
        assertEquals("-1*masstrans_chbf", row(dom, "f", 0, 3));
        // Boundary group 0 constrains ul and vl to zero and leaves p and rhogeff free.
        assertArrayEquals(new String[] {"-ul", "-vl", "0", "0"}, rows(fem.getEqu(1), "r", 0), "walls hold the liquid");

        // The turbulent entry adds logk and logd after the same four variables.
        assertArrayEquals(new String[] {"ul", "vl", "p", "rhogeff", "logk", "logd"}, built("bubblyturb", "2D").getEqu(2).getDim());
    }

    @Test
    void mixtureModelCarriesTheDispersedPhase() throws Exception {
        Fem fem = built("mixturemodel", "2D");
        FemEqu dom = fem.getEqu(2);
        assertArrayEquals(new String[] {"u", "v", "p", "phid"}, dom.getDim());
        // The dispersed phase's flux adds (1-cd)-weighted slip velocity to the mixture velocity.
        assertArrayEquals(new String[] {"phid*1*(u+(1-cd_chmm)*uslip_chmm)", "phid*1*(v+(1-cd_chmm)*vslip_chmm)"},
                          dom.get("ga").get(0).getPlain(3), "the dispersed phase moves with its slip velocity");
        assertEquals("-rho_chmm*1*((+u*ux+v*uy)-gx_chmm)+1*Fx_chmm", row(dom, "f", 0, 0));
        assertEquals("(rhoc_chmm-rhod_chmm)*(+d(1*phid*(1-cd_chmm)*uslip_chmm,x)+d(1*phid*(1-cd_chmm)*vslip_chmm,y)"
                     + "+1*masstrans_chmm/rhod_chmm)+1*rhoc_chmm*(+ux+vy)", row(dom, "f", 0, 2));
        // Solving u = cd*ud+(1-cd)*uc for uc gives this expression.
        assertEquals("(u-cd_chmm*ud_chmm)/(1-cd_chmm)", var(dom, "uc_chmm", 0), "u = cd*ud+(1-cd)*uc");

        assertArrayEquals(new String[] {"u", "v", "w", "p", "phid", "logk", "logd"},
                          built("mixturemodelturb", "3D").getEqu(3).getDim());
    }

    @Test
    void darcysLawForThePressure() throws Exception {
        ApplMode dl = mode("darcyslawtime", "2D");
        Fem fem = model("2D", dl);
        ApplEqu bnd = dl.getEqu(1);
        // A new group with a pressure condition of 2e5 is given to boundary 0 only; boundaries 1
        // to 3 stay in group 0.
        int g = bnd.addDefaultIndGroup();
        set(bnd, "type", g, "P");
        set(bnd, "p0", g, "2e5");
        bnd.setInd(new int[] {g, 0, 0, 0});
        fem.multiphysics();
        FemEqu dom = fem.getEqu(2);
        assertArrayEquals(new String[] {"p"}, dom.getDim());
        String c = "1*rho_chdl*k_chdl/eta_chdl";
        // c is a 2-by-2 tensor read as four entries; the two off-diagonal entries are 0, so the
        // permeability is the same in every direction.
        assertArrayEquals(new String[] {c, "0", "0", c}, dom.get("c").get(0).getPlain(0), "isotropic permeability");
        assertEquals("1*0-1*Dts_chdl*diff(rho_chdl*epsilon_chdl,t)", row(dom, "f", 0, 0), "storage in time");
        FemEqu b = fem.getEqu(1);
        // The group that boundary 0 got is read back from the assembled boundary equation.
        int pressure = b.getInd()[0];
        assertEquals("p0_chdl", row(b, "r", pressure, 0));
        // The pressure boundary carries p0_chdl in r and 1 in h.
        assertEquals("1", row(b, "h", pressure, 0));
        assertEquals("0", row(b, "r", b.getInd()[1], 0), "the other boundaries are closed");

        // In axisymmetric coordinates the leading factor 1 becomes r.
        String axi = built("darcyslaw", "axi2d").getEqu(2).get("c").get(0).getPlain(0, 0);
        assertEquals("r*rho_chdl*k_chdl/eta_chdl", axi);
    }

    @Test
    void compressibleEulerFlowWithSlipAndInflowBoundaries() throws Exception {
        ApplMode ce = mode("compeuler", "2D");
        Fem fem = model("2D", ce);
        ApplEqu bnd = ce.getEqu(1);
        // Boundary 0 keeps group 0 and boundaries 1 to 3 take the inflow group.
        int inflow = bnd.addDefaultIndGroup();
        set(bnd, "type", inflow, "ruvp");
        set(bnd, "rho_a", inflow, "1");
        set(bnd, "rho0", inflow, "1.2");
        bnd.setInd(new int[] {0, inflow, inflow, inflow});
        fem.multiphysics();
        FemEqu dom = fem.getEqu(2);
        // lmn is a fifth variable, the multiplier used on boundary 0.
        assertArrayEquals(new String[] {"rho", "u", "v", "p", "lmn"}, dom.getDim());
        // Rows follow rho, u, v, p, lmn; lmn has no domain equation, hence "0".
        assertArrayEquals(new String[] {"-u*rhox-v*rhoy-rho*(ux+vy)", "-(u*ux+v*uy+px/rho)+0/rho", "-(u*vx+v*vy+py/rho)+0/rho",
                                        "-(u*px+v*py+gamma_chce*p*(ux+vy))+(gamma_chce-1)*(0-u*0-v*0)", "0"}, rows(dom, "f", 0));

        FemEqu b = fem.getEqu(1);
        // Row 4 of the weak column is lmn's row, read on boundary 0's group.
        assertEquals("(u_test*nx_chce+v_test*ny_chce)*lmn/rho+lmn_test/rho*(u*nx_chce+v*ny_chce)",
                     row(b, "weak", b.getInd()[0], 4), "slip through the multiplier");
        // Only the density is fixed on inflow; the other four rows are "0".
        assertArrayEquals(new String[] {"-rho+rho0_chce", "0", "0", "0", "0"}, rows(b, "r", b.getInd()[1]),
                          "inflow density, the unchecked quantities free");
    }
}
