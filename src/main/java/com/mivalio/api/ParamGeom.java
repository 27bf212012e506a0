package com.mivalio.api;

import com.mivalio.api.server.ApplModeArgs;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.EmptyApplModeArgs;

/**
 * Parameterized geometry: a moving mesh whose displacement, prescribed as a function of a design
 * parameter, is solved for in a stationary analysis (for sensitivities and virtual work).
 */
public class ParamGeom extends MovingMesh {
    private static final long serialVersionUID = 1L;

    public ParamGeom(EmptyApplModeArgs args) {
        super(args);
    }

    public ParamGeom(ApplModeArgs args) {
        super(args);
    }

    public String getName() {
        return "Parameterized_Geometry";
    }

    public String defaultAbbrev() {
        return "pg";
    }

    public ApplProp[] defaultApplProp() {
        return applProps("static", "laplace");
    }
}
