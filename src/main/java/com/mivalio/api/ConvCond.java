package com.mivalio.api;

import com.mivalio.api.client.EquDescription;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquDlgTab;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.EquListbox;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ApplModeArgs;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.EmptyApplModeArgs;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FullCoeffSpec;
import com.mivalio.api.server.ScalarCoeffSpec;
import com.mivalio.api.server.VarData;
import com.mivalio.chem.ChemApplMode;
import com.mivalio.chem.MaxwStef;
import com.mivalio.chem.NernstPl;
import com.mivalio.chem.SDiffEquTab;
import com.mivalio.util.FlException;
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
        super(args, args.frames.get(0).getNSDims());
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

    /**
     * Whether the enthalpy carried by diffusing species counts: "active" where a domain group's
     * sdiff names a mass-transport mode of the model, "inactive" otherwise.
     */
    public String getSpeciesDiffussion() {
        ApplEqu q = getEqu(getSDimMax());
        for (int g = 0; q != null && q.get("sdiff") != null && g < q.length(); g++)
            if (getApple(q.get("sdiff").get(g).getPlain()) != null)
                return "active";
        return "inactive";
    }

    /** The mode of the model with that abbreviation (the one a domain's sdiff names), null if none. */
    public ApplMode getApple(String abbrev) {
        ApplMode[] modes = getAppl();
        for (int i = 0; i < modes.length; i++)
            if (modes[i].getAbbrev().equals(abbrev))
                return modes[i];
        return null;
    }

    /** The mass-transport modes of the model, whose species may carry enthalpy. */
    private ApplMode[] massTransportModes() {
        java.util.ArrayList<ApplMode> r = new java.util.ArrayList<ApplMode>();
        for (ApplMode m : getAppl())
            if (m instanceof ChemApplMode && !((ChemApplMode) m).isConvCond())
                r.add(m);
        return r.toArray(new ApplMode[0]);
    }

    /**
     * The heat coefficients, and on the domains: sdiff (off, or the abbreviation of the mass-
     * transport mode whose species' enthalpy Hp (one row per species) the heat carries); udl, the
     * pseudo coordinate's dimensionless velocity, in a pseudo mode.
     */
    public AppSpec appSpec() {
        AppSpec s = HeatComputeUtil.spec(this);
        int sd = getSDimMax();
        s.add(sd, "sdiff", new ScalarCoeffSpec("Species_diffusion"));
        s.add(sd, "Hp", new FullCoeffSpec(0, 1, "Partial_molar_enthalpy"), "enthalpy");
        if (isPseudo())
            s.add(sd, "udl", "Dimensionless_velocity");
        return s;
    }

    public ApplEqu[] applEqu(AppSpec spec) {
        return HeatComputeUtil.equations(this, spec);
    }

    /**
     * The variables, and Q_spec_diff: per domain group, the heat the diffusing species of the mode
     * sdiff names carry, the sum over coordinates x and species c of d(Hp_c,x)*dflux_c_x, the
     * flux's x component (dflux_c in 1D), over M_c for mass fractions.
     */
    public VarData varData(Fem fem, int[] edims, boolean flag) throws FlException {
        VarData vd = super.varData(fem, edims, flag);
        int sd = getSDimMax();
        ApplEqu q = getEqu(sd);
        String[] x = getSDim().sDimCompute();
        String[] src = new String[q.length()];
        for (int g = 0; g < src.length; g++) {
            ApplMode m = getApple(q.get("sdiff").get(g).getPlain());
            StringBuilder sb = new StringBuilder();
            String[] species = m == null ? new String[0] : m.getDim();
            if (m instanceof NernstPl)
                species = java.util.Arrays.copyOfRange(species, 1, species.length);
            CoeffValue hp = q.get("Hp").get(g);
            for (int j = 0; j < x.length; j++)
                for (int k = 0; k < species.length; k++) {
                    sb.append("+d(").append(k < hp.length() ? hp.getPlain(k, 0) : "0").append(",").append(x[j])
                        .append(")*").append(m.getAssign("dflux_" + species[k] + (x.length > 1 ? "_" + x[j] : "")));
                    if (m instanceof MaxwStef)
                        sb.append("/").append(m.getAssign("M_" + species[k]));
                }
            src[g] = sb.length() == 0 ? "0" : sb.toString();
        }
        vd.addVar("Q_spec_diff", sd, "Species_diffusion_heat_source", src);
        vd.setDimension("Q_spec_diff", sd, "volumetric heat source");
        HeatComputeUtil.addStabilizationVars(this, fem, vd, "_" + getDim()[0], isPseudo());
        return vd;
    }

    /**
     * The domain settings: the heat coefficients, the species enthalpy of each mass-transport
     * mode (shown for the domains whose sdiff names it), the initial value and the element.
     */
    public EquDlgTab[] getEquTabs(int edim, EquDlg dlg) {
        if (edim != getSDimMax())
            return new EquDlgTab[] {boundaryTab(dlg)};
        ApplMode[] mass = massTransportModes();
        EquDlgTab[] tabs = new EquDlgTab[mass.length + 3];
        tabs[0] = domainTab(dlg, mass);
        for (int i = 0; i < mass.length; i++)
            tabs[i + 1] = new SDiffEquTab(dlg, mass[i]);
        tabs[tabs.length - 2] = new InitEquTab(dlg, this, getDim());
        tabs[tabs.length - 1] = new ElemEquTab(dlg, this, edim);
        return tabs;
    }

    private EquTab domainTab(EquDlg dlg, ApplMode[] mass) {
        EquTab t = new EquTab(dlg, "coefficients_tab", "Physics", "Heat_transfer");
        int row = 0;
        t.addHeaders(row++, new String[] {"Quantity", null, null, "Value/Expression", "Description"});
        String[] names = isPseudo() ? new String[] {"k", "rho", "C", "Q", "udl"}
            : new String[] {"k", "rho", "C", "Q", "u", "v", "w"};
        for (int i = 0; i < names.length && (i < 4 || isPseudo() || i - 4 < getNSDims()); i++)
            t.addRow(row++, "#" + names[i], new EquEdit(dlg, names[i] + "_edit", names[i]), getCoeffDescr(getSDimMax(), names[i]));
        String[] values = new String[mass.length + 1];
        String[] labels = new String[mass.length + 1];
        values[0] = "off";
        labels[0] = "Off";
        for (int i = 0; i < mass.length; i++) {
            values[i + 1] = mass[i].getAbbrev();
            labels[i + 1] = "#" + mass[i].getFullName();
        }
        t.addRow(row++, null, new EquListbox(dlg, "sdiff_list", "sdiff", values, labels), "Species_diffusion");
        return t;
    }

    private EquTab boundaryTab(EquDlg dlg) {
        EquTab t = new EquTab(dlg, "bnd_tab", "Boundary_conditions", "Boundary_conditions");
        int row = 0;
        String[] types = {"q0", "T", "q", "cont", "ax"};
        String[] labels = {"Thermal_insulation", "Temperature", "Heat_flux", "Continuity", "Axial_symmetry"};
        t.addRow(row++, null, new EquListbox(dlg, "type_list", "type", types, labels), "Boundary_condition");
        String[] names = {"T0", "q0", "h", "Tinf"};
        for (int i = 0; i < names.length; i++)
            t.addRow(row++, "#" + names[i], new EquEdit(dlg, names[i] + "_edit", names[i]),
                getCoeffDescr(getSDimMax() - 1, names[i]));
        return t;
    }

    /** The heat equation, or the boundary condition. */
    public EquDescription getEquDescription(final int edim, EquDlg dlg) {
        final boolean dom = edim == getSDimMax();
        return new EquDescription(1) {
            public void update() {
                setEqu(new String[] {dom
                    ? (isPseudo() ? "u<sub>dl</sub>" : "\u03B4<sub>ts</sub>") + "\u03C1C<sub>p</sub>\u2202T/\u2202t + \u2207\u00B7(-k\u2207T) = Q"
                        + (isPseudo() ? "" : " - \u03C1C<sub>p</sub><b>u</b>\u00B7\u2207T")
                    : "-<b>n</b>\u00B7(-k\u2207T) = q<sub>0</sub> + h(T<sub>inf</sub> - T)"});
            }
        };
    }
}
