/*
 * Checks how a mode's analysis property picks the solver and when it asks for an element reset.
 * setProp imitates the properties dialog: it records every property's value, sets one, then lets
 * that property convert the model given its old value and the record. The test changes analysis
 * and turbmodel one after another on the same mode, so each assertion depends on the state the
 * previous calls left.
 */
package com.mivalio.chem;

import static com.mivalio.chem.Models.*;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.Fem;
import com.mivalio.cfd.NavierStokes;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

/** The analysis property: the solver an analysis needs, and element resets. */
class AnalysisTypePropTest {

    /** Sets a property as the Physics menu's properties dialog does. */
    static void setProp(Fem fem, ApplMode am, String name, String value) {
        // The snapshot is taken before p.set, so propConvert sees every property as it was before
        // the change.
        HashMap<String, String> before = new HashMap<String, String>();
        for (ApplProp p : am.getApplProps())
            before.put(p.getName(), p.get());
        ApplProp p = am.getProp(name);
        String old = p.get();
        p.set(value);
        // propConvert gets the old value of the changed property and the snapshot of all of them,
        // so it can tell what changed.
        p.propConvert(fem, am, old, before);
    }

    @Test
    void theSolverFollowsTheAnalysisAndTheTurbulenceModel() throws Exception {
        NavierStokes ns = mode(NavierStokes.class, "2D");
        Fem fem = fem(square(), ns);
        AnalysisTypeProp a = (AnalysisTypeProp) ns.getProp("analysis");
        // A Navier-Stokes mode offers three analyses; the extra one is init_time.
        assertArrayEquals(new String[] {"static", "time", "init_time"}, a.getValues());

        setProp(fem, ns, "analysis", "static");
        // Stationary laminar flow uses nonlin. A turbulence model switches the stationary solver
        // to stationaryseg.
        assertEquals("nonlin", a.getSolverSettings(ns).getSolver());
        setProp(fem, ns, "turbmodel", "k-epsilon");
        assertEquals("stationaryseg", a.getSolverSettings(ns).getSolver());
        setProp(fem, ns, "turbmodel", "k-omega_logk");
        assertEquals("stationaryseg", a.getSolverSettings(ns).getSolver(), "k-omega is segregated too");
        setProp(fem, ns, "analysis", "time");
        assertEquals("time", a.getSolverSettings(ns).getSolver());
        // Going from static to time needs no element reset.
        assertFalse(a.needElementReset());

        setProp(fem, ns, "analysis", "init_time");
        assertEquals("time", a.getSolverSettings(ns).getSolver());
        // An element reset is needed on entering init_time and again on leaving it, so only moves
        // into or out of init_time trigger one.
        assertTrue(a.needElementReset(), "into init_time");
        setProp(fem, ns, "analysis", "static");
        assertTrue(a.needElementReset(), "out of init_time");

        ConvDiff cd = mode(ConvDiff.class, "2D");
        // ConvDiff lists only static and time.
        assertArrayEquals(new String[] {"static", "time"}, cd.getProp("analysis").getValues(), "no initialization run");
    }
}
