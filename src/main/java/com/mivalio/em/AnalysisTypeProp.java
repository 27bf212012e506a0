/*
 * Declares the "analysis" property with the choices mode and eigen. Changing it requests conflict
 * resolution and an element reset, and the solver settings it returns always select the "eig"
 * solver.
 */
package com.mivalio.em;

import com.mivalio.api.client.GuiDefaults;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ApplProp;

public class AnalysisTypeProp extends ApplProp {
    public AnalysisTypeProp(String group) {
        super("analysis", "Analysis_type", new String[]{"mode", "eigen"}, new String[]{"Mode_analysis", "Eigenfrequency"}, group);
    }

    public boolean needResolveConflicts() {
        return true;
    }

    public boolean needElementReset() {
        return true;
    }

    public GuiDefaults getSolverSettings(ApplMode mode) {
        GuiDefaults set = new GuiDefaults();
        set.setSolver("eig");
        return set;
    }
}
