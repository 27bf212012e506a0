package com.mivalio.api;

import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplModeArgs;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.EmptyApplModeArgs;
import com.mivalio.api.server.SDim;
import com.mivalio.chem.ChemApplMode;
import com.mivalio.heat.HeatComputeUtil;

/**
 * Convection and conduction: heat transfer in the temperature T, in a fluid (with a velocity
 * field) or a solid, among the chemical-engineering modes.
 */
public class ConvCond extends ChemApplMode {
    private static final long serialVersionUID = 1L;

    public ConvCond(EmptyApplModeArgs args) {
        super(args);
    }

    public ConvCond(ApplModeArgs args) {
        super(args, ((SDim) args.frames.get(0)).getNSDims());
    }

    public String getName() {
        return "Convection_and_Conduction";
    }

    public String defaultAbbrev() {
        return "chcc";
    }

    public String[] defaultDim(int n) {
        return new String[] {"T"};
    }

    public boolean isConvCond() {
        return true;
    }

    public int[] getEDims() {
        return new int[] {getSDimMax() - 1, getSDimMax()};
    }

    public ApplProp[] defaultApplProp() {
        return ApplProp("time");
    }

    /** The analysis property: static or time. */
    public ApplProp[] ApplProp(String analysis) {
        return new ApplProp[] {analysisProp(analysis)};
    }

    /** The analysis, the turbulence model of the flow and the turbulent Prandtl number. */
    public ApplProp[] ApplProp(String analysis, String turbModel, String prandtl) {
        return new ApplProp[] {analysisProp(analysis), turbulenceProp(turbModel),
            new ApplProp("prandtlT", "Turbulent_Prandtl_number", new String[] {prandtl},
                new String[] {"#" + prandtl}, prandtl)};
    }

    static ApplProp analysisProp(String analysis) {
        return new ApplProp("analysis", "Analysis_type", new String[] {"static", "time"},
            new String[] {"Stationary", "Transient"}, analysis);
    }

    static ApplProp turbulenceProp(String model) {
        return new ApplProp("turbmodel", "Turbulence_model", new String[] {"None", "k-epsilon", "k-omega_logk"},
            new String[] {"None", "k-epsilon", "k-omega"}, model);
    }

    /** Whether the enthalpy carried by diffusing species counts ("active") or not. */
    public String getSpeciesDiffussion() {
        ApplProp p = getProp("sdiff");
        return p == null ? "inactive" : p.get();
    }

    public AppSpec appSpec() {
        return HeatComputeUtil.spec(this);
    }

    public ApplEqu[] applEqu(AppSpec spec) {
        return HeatComputeUtil.equations(this, spec);
    }
}
