package com.mivalio.gui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.mivalio.api.client.FlProperties;
import com.mivalio.api.client.Solver;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ApplProp;
import com.mivalio.util.CoreUtil;



import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A navigator entry with segregated groups gives the model's solver those groups. */
class SegregatedEntryTest {

    @BeforeAll
    static void start() throws Exception {
        Desktop.start();
    }

    @Test
    void turbulentReactingFlowEntrySetsUpTheSegregatedGroups() throws Exception {
        // File > New: 2D, Chemical Engineering > Non-Isothermal Flow > k-omega (logk), steady state.
        Desktop.newModel("chemturbthermal_kw_stat", "2D");

        Solver s = Gui.getSolveModel().getCurrSolver();
        assertEquals(4, s.getSolverType(), "the stationary segregated solver");
        FlProperties p = s.getProperties();
        // The groups' dependent variables: flow, turbulence, the two temperatures.
        assertArrayEquals(new String[] {"u", "v", "p"}, p.getProp("seggrp1").getStringArray("segcomp"));
        assertArrayEquals(new String[] {"logk", "logw"}, p.getProp("seggrp2").getStringArray("segcomp"));
        assertArrayEquals(new String[] {"T", "T2"}, p.getProp("seggrp3").getStringArray("segcomp"));
        // Each group with the entry's settings for it.
        assertEquals("1", p.getProp("seggrp1").getString("subiter"));
        assertEquals("3", p.getProp("seggrp2").getString("subiter"));
        assertEquals("pardiso", p.getProp("seggrp3").getString("linsolver"));
        assertNull(p.getString("chnschcc_seggrp2.subiter"), "the settings moved into their group");
    }

    @Test
    void turbulentFlowEntryTakesTheModesOwnGroups() throws Exception {
        // File > New: 2D, Fluid Dynamics > Turbulent Flow > k-epsilon, steady state (no groups of its own).
        Desktop.newModel("kepsilon_stat", "2D");

        Solver s = Gui.getSolveModel().getCurrSolver();
        assertEquals(4, s.getSolverType(), "the stationary segregated solver");
        FlProperties p = s.getProperties();
        // The mode's groups: velocity and pressure, then turbulence, with the mode's settings for each.
        assertArrayEquals(new String[] {"u", "v", "p"}, p.getProp("seggrp1").getStringArray("segcomp"));
        assertArrayEquals(new String[] {"logd", "logk"}, p.getProp("seggrp2").getStringArray("segcomp"));
        assertNull(p.getProp("seggrp3"));
        assertEquals("1", p.getProp("seggrp1").getString("subiter"));
        assertEquals("3", p.getProp("seggrp2").getString("subiter"));
        assertNull(p.getString("chns_seggrp2.subiter"), "the settings moved into their group");

        // Physics > Properties: transient, then stationary again, which picks the segregated solver anew.
        ApplMode ke = CoreUtil.getCurrFem().getAppl()[0];
        Desktop.onEdt(() -> PhysicsSettings.setProperties(ke, new ApplProp[] {ke.getAnalysisProp()}, new String[] {"time"}));
        Desktop.onEdt(() -> PhysicsSettings.setProperties(ke, new ApplProp[] {ke.getAnalysisProp()}, new String[] {"static"}));
        p = Gui.getSolveModel().getCurrSolver().getProperties();
        assertEquals(4, Gui.getSolveModel().getCurrSolver().getSolverType());
        assertArrayEquals(new String[] {"logd", "logk"}, p.getProp("seggrp2").getStringArray("segcomp"));
    }

}
