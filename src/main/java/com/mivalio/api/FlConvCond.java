package com.mivalio.api;

import com.mivalio.api.server.ApplModeArgs;
import com.mivalio.api.server.EmptyApplModeArgs;

/**
 * Convection and conduction of the base program (no module): the heat-transfer partner of the
 * base Navier-Stokes mode in fluid-thermal interaction.
 */
public class FlConvCond extends ConvCond {
    private static final long serialVersionUID = 1L;

    public FlConvCond(EmptyApplModeArgs args) {
        super(args);
    }

    public FlConvCond(ApplModeArgs args) {
        super(args);
    }

    public String defaultAbbrev() {
        return "cc";
    }

    public String[] getModules() {
        return new String[0];
    }

    public boolean isFlConvCond() {
        return true;
    }
}
