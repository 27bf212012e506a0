package com.mivalio.heat;

import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ApplModeArgs;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.EmptyApplModeArgs;
import com.mivalio.api.server.SDim;

/** General heat transfer: conduction and convection in the temperature T (heat transfer module). */
public class GeneralHeat extends ApplMode {
    private static final long serialVersionUID = 1L;

    public GeneralHeat(EmptyApplModeArgs args) {
        super(args, SDim.getNSDim(args.sdimtype));
    }

    public GeneralHeat(ApplModeArgs args) {
        super(args, ((SDim) args.frames.get(0)).getNSDims());
    }

    public String getName() {
        return "General_Heat_Transfer";
    }

    public String defaultAbbrev() {
        return "htgh";
    }

    public String[] defaultDim(int n) {
        return new String[] {"T"};
    }

    public String[] getModules() {
        return new String[] {"HT"};
    }

    public int[] getEDims() {
        return new int[] {getSDimMax() - 1, getSDimMax()};
    }

    public ApplProp[] defaultApplProp() {
        return ApplProp("time");
    }

    public ApplProp[] ApplProp(String analysis) {
        return new ApplProp[] {analysis(analysis)};
    }

    /**
     * The analysis, the diffusing-species enthalpy (on/off), the turbulence model of the flow and
     * the turbulent Prandtl number.
     */
    public ApplProp[] ApplProp(String analysis, String sdiff, String turbModel, String prandtl) {
        return new ApplProp[] {analysis(analysis),
            new ApplProp("sdiff", "Include_species_diffusion", new String[] {"on", "off"},
                new String[] {"On", "Off"}, sdiff),
            new ApplProp("turbmodel", "Turbulence_model", new String[] {"None", "k-epsilon", "k-omega_logk"},
                new String[] {"None", "k-epsilon", "k-omega"}, turbModel),
            new ApplProp("prandtlT", "Turbulent_Prandtl_number", new String[] {prandtl},
                new String[] {"#" + prandtl}, prandtl)};
    }

    private static ApplProp analysis(String analysis) {
        return new ApplProp("analysis", "Analysis_type", new String[] {"static", "time"},
            new String[] {"Stationary", "Transient"}, analysis);
    }

    public AppSpec appSpec() {
        return HeatComputeUtil.spec(this);
    }

    public ApplEqu[] applEqu(AppSpec spec) {
        return HeatComputeUtil.equations(this, spec);
    }
}
