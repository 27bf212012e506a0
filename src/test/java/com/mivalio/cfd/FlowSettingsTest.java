/*
 * Checks flow-mode settings by their effect on the assembled equations: artificial diffusion, weak
 * constraints, element choice, a turbulence model property that rewrites the walls, and the solver
 * presets navigator entries carry. For the presets, the solver helper reads an entry's GuiDefaults
 * through CfdModel.entry and first asserts the entry's solver name. Setting tests change the mode
 * or its properties and then call multiphysics again, so each assertion reads a freshly assembled
 * model.
 */
package com.mivalio.cfd;

import static com.mivalio.cfd.CfdModel.entry;
import static com.mivalio.cfd.CfdModel.mode;
import static com.mivalio.cfd.CfdModel.model;
import static com.mivalio.cfd.CfdModel.row;
import static com.mivalio.cfd.CfdModel.rows;
import static com.mivalio.cfd.CfdModel.set;
import static com.mivalio.cfd.CfdModel.setProp;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalio.api.client.FlProperties;
import com.mivalio.api.client.GuiDefaults;
import com.mivalio.api.client.NewApplNode;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;

import org.junit.jupiter.api.Test;

/**
 * Settings of the flow modes: artificial diffusion, weak constraints, elements, the solver
 * settings of a navigator entry and a property that converts the model.
 */
class FlowSettingsTest {

    @Test
    void artificialDiffusionOfADomain() throws Exception {
        ApplMode ns = mode("NavierStokesChem", "2D");
        Fem fem = model("2D", ns);
        FemEqu dom = fem.multiphysics().getEqu(2);
        // With default settings the weak row of u is 0 plus the gls_chns and shock_capt_chns
        // terms.
        assertEquals("0+gls_chns+shock_capt_chns", row(dom, "weak", 0, 0), "streamline and crosswind diffusion by default");

        // Streamline and crosswind diffusion are switched off and isotropic diffusion on, with a
        // tuning value of 0.7 found back in the rows.
        ApplEqu equ = ns.getEqu(2);
        set(equ, "sdon", 0, "0");
        set(equ, "cdon", 0, "0");
        set(equ, "idon", 0, "1");
        set(equ, "delid", 0, "0.7");
        dom = fem.multiphysics().getEqu(2);
        String[] weak = rows(dom, "weak", 0);
        assertTrue(weak[0].startsWith("0+") && weak[0].contains("0.7") && weak[0].contains("ux_test"),
                   "isotropic diffusion of u: " + weak[0]);
        assertTrue(weak[1].contains("vx_test") && weak[1].contains("0.7"), "and of v: " + weak[1]);
        // Once they are off, neither of the former terms is left in u's row.
        assertFalse(weak[0].contains("gls_chns") || weak[0].contains("shock_capt_chns"));
    }

    @Test
    void weakConstraints() throws Exception {
        ApplMode ns = mode("NavierStokesChem", "2D");
        Fem fem = model("2D", ns);
        // Weak constraints add three multipliers lm1 to lm3 to the boundary variables.
        setProp(fem, ns, "weakconstr", "on");
        fem.multiphysics();
        FemEqu bnd = fem.getEqu(1);
        assertArrayEquals(new String[] {"u", "v", "p", "lm1", "lm2", "lm3"}, bnd.getDim());
        assertArrayEquals(new String[] {"test(lm1)*(-u)+lm1*test(-u)", "test(lm2)*(-v)+lm2*test(-v)", "0", "0", "0", "0"},
                          rows(bnd, "weak", 0), "no-slip through multipliers");
        // With the multipliers doing the work, no constraint row is left.
        assertArrayEquals(new String[] {"0", "0", "0", "0", "0", "0"}, rows(bnd, "constr", 0));
    }

    @Test
    void elementChoice() throws Exception {
        ApplMode ns = mode("NavierStokesChem", "2D");
        // The element is set on the mode before its model is built, so the assembled shape
        // functions follow it.
        ns.getProp("elemdefault").set("Lagp3p2");
        FemEqu dom = model("2D", ns).multiphysics().getEqu(2);
        // Lagp3p2 gives velocity third-order and pressure second-order Lagrange shapes.
        assertArrayEquals(new String[] {"shlag(3,'u')", "shlag(3,'v')", "shlag(2,'p')"}, dom.get("shape").get(0).getPlain(0));

        ApplMode mini = mode("NavierStokesChem", "2D");
        mini.getProp("elemdefault").set("p1bp1");
        dom = model("2D", mini).multiphysics().getEqu(2);
        String[] shape = dom.get("shape").get(0).getPlain(0);
        // The p1bp1 choice adds bubble shapes, named shbub.
        assertTrue(String.join(" ", shape).contains("shbub"), "the Mini element has bubbles: " + String.join(" ", shape));
    }

    @Test
    void solverPresetsOfNavigatorEntries() throws Exception {
        FlProperties p = solver("NavierStokesChem", "2D", "stationary");
        assertEquals("pardiso", p.getString("linsolver"));
        // chns is this entry's suffix; segregated group settings are keyed under it.
        assertEquals("3", p.getString("chns_seggrp2.subiter"), "segregated groups under the mode's abbreviation");

        p = solver("NavierStokesChem", "3D", "stationary");
        assertEquals("bicgstab", p.getString("linsolver"));
        assertEquals("gmg", p.getString("prefun"));
        assertEquals("vanka", p.getString("presmooth"));

        // The turbulent entry's presets override the flow's own, so the linear solver differs from
        // the 3D stationary flow.
        p = solver("kepsilon", "3D", "stationaryseg");
        assertEquals("fgmres", p.getString("linsolver"), "turbulence presets over the flow presets");
        assertEquals("50", p.getString("maxiter"));

        assertEquals("2", solver("twophase_time", "2D", "time").getString("maxorder"), "level set");

        // The mode completes the presets for its model: Vanka variables and a time step from the CFL number.
        GuiDefaults gd = ((NewApplNode) entry("twophase_time", "2D").node).getGuiDefaults();
        NavierStokes ls = (NavierStokes) mode("twophase_time", "2D");
        // The argument 1 matches the g1 inside the time step's name below.
        ls.updateGuiDefaults(gd, 1);
        assertEquals("2*dt_cfl_g1_chns", gd.getSolverDefaults().getString("timestep"));
        gd = ((NewApplNode) entry("navierstokes_time", "2D").node).getGuiDefaults();
        ((NavierStokes) mode("navierstokes_time", "2D")).updateGuiDefaults(gd, 1);
        // The plain Navier-Stokes entry uses factor 5 and its own suffix ns, the level-set entry
        // factor 2.
        assertEquals("5*dt_cfl_g1_ns", gd.getSolverDefaults().getString("timestep"));
    }

    /** The solver presets of a navigator entry, whose solver is the one named. */
    private static FlProperties solver(String tag, String type, String solver) {
        // Fails the calling test if the entry's solver is not the one named, so presets are never
        // read from an unexpected solver.
        GuiDefaults gd = ((NewApplNode) entry(tag, type).node).getGuiDefaults();
        assertEquals(solver, gd.getSolver());
        return gd.getSolverDefaults();
    }

    @Test
    void turbulenceModelConvertsTheModel() throws Exception {
        ApplMode ns = mode("NavierStokesChem", "2D");
        Fem fem = model("2D", ns);
        ApplEqu bnd = ns.getEqu(1);
        // walltype is read raw, with its parentheses.
        assertEquals("(noslip)", bnd.get("walltype").get(0).get());
        setProp(fem, ns, "turbmodel", "k-epsilon");
        // Choosing k-epsilon rewrites the boundary settings straight away, before any assembly.
        assertEquals("(wall)", bnd.get("walltype").get(0).get(), "walls become wall functions");
        fem.multiphysics();
        assertArrayEquals(new String[] {"u", "v", "p", "logk", "logd"}, fem.getEqu(2).getDim());
        // The wall row of the boundary g column uses Cmu_chns^(1/4)*exp(0.5*logk).
        assertTrue(row(fem.getEqu(1), "g", 0, 0).contains("Cmu_chns^(1/4)*exp(0.5*logk)"), "wall function shear");

        setProp(fem, ns, "turbmodel", "None");
        // Turning turbulence off puts the walls back, and the assembled constraint is again -u, -v
        // on velocity only.
        assertEquals("(noslip)", bnd.get("walltype").get(0).get(), "and back to no slip");
        assertArrayEquals(new String[] {"-u", "-v", "0"}, rows(fem.multiphysics().getEqu(1), "constr", 0));
    }
}
