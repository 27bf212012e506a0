package com.mivalio.opt;

import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ApplModeArgs;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.EmptyApplModeArgs;
import com.mivalio.api.server.SDim;

/**
 * Sensitivity analysis: the derivatives of a model's objective with respect to its design
 * variables, by the forward or the adjoint method. The mode has no equations of its own.
 */
public class Sensitivity extends ApplMode {
    private static final long serialVersionUID = 1L;

    public Sensitivity(EmptyApplModeArgs args) {
        super(args, SDim.getNSDim(args.sdimtype));
    }

    public Sensitivity(ApplModeArgs args) {
        super(args, args.frames.get(0).getNSDims());
    }

    public String getName() {
        return "Sensitivity_Analysis";
    }

    public String defaultAbbrev() {
        return "sens";
    }

    public String[] defaultDim(int n) {
        return new String[0];
    }

    public int[] getEDims() {
        return new int[0];
    }

    public ApplProp[] defaultApplProp() {
        return new ApplProp[] {new ApplProp("sensmethod", "Sensitivity_method",
            new String[] {"forward", "adjoint"}, new String[] {"Forward", "Adjoint"}, "forward")};
    }
}
