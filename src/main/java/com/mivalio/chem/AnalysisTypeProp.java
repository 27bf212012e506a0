/*
 * Defines the analysis-type property, whose stored values are static and time, plus init_time when
 * support is requested, each with a matching display label. getSolverSettings turns the current
 * value, and for stationary runs the mode's turbmodel property, into a solver choice. propConvert
 * runs when the value changes from oldVal to the current one. For modes with both turbmodel and
 * brinkmandef properties, it rewrites matching entries of the Navier-Stokes init coefficient. It
 * also records whether the change crossed into or out of init_time, which needElementReset then
 * reports.
 */
package com.mivalio.chem;

import com.mivalio.api.client.GuiDefaults;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Fem;
import com.mivalio.cfd.NavierStokes_Equ;

import java.util.HashMap;

public class AnalysisTypeProp extends ApplProp {

    /**
     * Recomputed on every propConvert call, so it only describes the most recent value change.
     */
    private boolean elementReset;
    /**
     * Fixed at construction and only read back through needResolveConflicts.
     */
    private boolean resolveConflicts;

    public AnalysisTypeProp(String value) {
        this(value, false);
    }

    public AnalysisTypeProp(String value, boolean support) {
        this(value, support, false);
    }

    public AnalysisTypeProp(String value, boolean resolveConflicts, boolean support) {
        // The value and label arrays are parallel, so index k of one names the entry at index k of
        // the other; support only adds the third pair, and value is the initial selection.
        super("analysis", "Analysis_type",
                support ? new String[]{"static", "time", "init_time"} : new String[]{
                        "static", "time"}, support ? new String[]{
                        "Stationary",
                        "Transient",
                        "Transient_initialization"} : new String[]{
                        "Stationary", "Transient"},
                value);
        this.resolveConflicts = resolveConflicts;
    }

    /**
     * A stationary run uses stationaryseg with the k-epsilon or a k-omega turbulence model and
     * nonlin otherwise; time and init_time both map to the time solver.
     */
    public GuiDefaults getSolverSettings(ApplMode m) {
        GuiDefaults def = new GuiDefaults();
        if (this.get().equals("static")) {
            ApplProp p = m.getProp("turbmodel");
            // A mode without a turbmodel property gets null here and falls through to nonlin;
            // startsWith lets every turbmodel value beginning with k-omega pick stationaryseg.
            if (p != null && (p.get().equals("k-epsilon") || p.get().startsWith("k-omega"))) {
                def.setSolver("stationaryseg");
            } else {
                def.setSolver("nonlin");
            }
        } else {
            def.setSolver("time");
        }
        return def;
    }

    public boolean needElementReset() {
        return this.elementReset;
    }

    public boolean needResolveConflicts() {
        return this.resolveConflicts;
    }

    public void propConvert(Fem f, ApplMode m, String oldVal, HashMap old) {
        // Only modes that expose both properties get the init rewrite; for all others only the
        // element-reset flag below is updated.
        if (m.getProp("turbmodel") != null && m.getProp("brinkmandef") != null) {
            NavierStokes_Equ nsequ = (NavierStokes_Equ)m.getEqu(m.getSDimMax());
            nsequ.defaults(m.getSDim());
            // Only time maps to "-8"; static and init_time both map to "0". For example, going
            // from static to time gives oldStr "0" and newStr "-8", while going from init_time to
            // static changes nothing here.
            String oldStr = oldVal.equals("time") ? "-8" : "0";
            String newStr = this.get().equals("time") ? "-8" : "0";
            Coeff init = nsequ.get("init");
            for (int i = 0; i < init.length(); ++i) {
                CoeffValue cv = init.get(i);
                // Only the last two rows of each group's init value are touched, and only entries
                // exactly equal to the old default are replaced, so values that differ from it are
                // kept.
                if (cv.getPlain(cv.length() - 2, 0).equals(oldStr)) {
                    cv.set(cv.length() - 2, 0, newStr);
                }
                if (cv.getPlain(cv.length() - 1, 0).equals(oldStr)) {
                    cv.set(cv.length() - 1, 0, newStr);
                }
            }
        }
        // Example: static to time leaves the flag false; time to init_time or init_time to static
        // sets it true.
        this.elementReset = false;
        if (oldVal.equals("init_time") && !this.get().equals("init_time")
                || !oldVal.equals("init_time") && this.get().equals("init_time")) {
            this.elementReset = true;
        }
    }

}
