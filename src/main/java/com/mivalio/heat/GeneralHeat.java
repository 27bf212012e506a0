/*
 * Defines a heat application mode with two dependent variables, the temperature T and a radiosity
 * J, where only T gets an element shape and equation terms. Its coefficient specification and its
 * equation objects come from HeatComputeUtil, whose Domain and Boundary classes build the PDE
 * coefficients. varData adds that helper's stabilization variables. The settings dialog gets a
 * domain tab, the initial-value and element tabs, and a boundary tab whose list of conditions
 * depends on axisymmetry and on the turbmodel property.
 */
package com.mivalio.heat;

import com.mivalio.api.ElemEquTab;
import com.mivalio.api.FlPDE_ElemInfo;
import com.mivalio.api.InitEquTab;
import com.mivalio.api.client.EquCheck;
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
import com.mivalio.api.server.ElemInfo;
import com.mivalio.api.server.EmptyApplModeArgs;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.SDim;
import com.mivalio.api.server.VarData;
import com.mivalio.util.FlException;
import com.mivalio.util.FlStringList;

/**
 * General heat transfer: conduction and convection in the temperature T, with the surface radiosity
 * J (heat transfer module).
 */
public class GeneralHeat extends ApplMode {
    private static final long serialVersionUID = 1L;

    public GeneralHeat(EmptyApplModeArgs args) {
        // This constructor takes the space dimensions from the argument's sdimtype; the other
        // constructor takes them from the first frame.
        super(args, SDim.getNSDim(args.sdimtype));
    }

    public GeneralHeat(ApplModeArgs args) {
        super(args, args.frames.get(0).getNSDims());
    }

    public String getName() {
        return "General_Heat_Transfer";
    }

    public String defaultAbbrev() {
        return "htgh";
    }

    /**
     * The names are the same for any n: T comes first, then J. HeatComputeUtil reads getDim()[0]
     * as the temperature.
     */
    public String[] defaultDim(int n) {
        return new String[] {"T", "J"};
    }

    /** J has a shape only where surfaces radiate to each other; this mode has no such radiation. */
    public ElemInfo elemInfo() {
        return new FlPDE_ElemInfo() {
            // Only the first name in dims, the temperature, is passed on, so the shape is built as
            // if J did not exist; for example, dims {"T","J"} becomes {"T"}.
            public String[] getShape(String elem, String[] dims) {
                return super.getShape(elem, new String[] {dims[0]});
            }
        };
    }

    public String[] getModules() {
        return new String[] {"HT"};
    }

    public int[] getEDims() {
        // Returns the boundary and domain levels; with getSDimMax() of 3 this gives {2, 3}, the
        // two levels at which HeatComputeUtil builds its equations.
        return new int[] {getSDimMax() - 1, getSDimMax()};
    }

    public ApplProp[] defaultApplProp() {
        // Without arguments the mode is time-dependent, and only the analysis property is set.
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
        // The turbulent Prandtl number has a single choice, the given value itself, and its label
        // is that value preceded by "#".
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

    /** The variables, and the time scale taue and residual res that a coupled flow's stabilization reads. */
    public VarData varData(Fem fem, int[] edims, boolean flag) throws FlException {
        VarData vd = super.varData(fem, edims, flag);
        // Uses an empty suffix and no pseudo mode, so the variables are named taue and res and the
        // convection switch is honored.
        HeatComputeUtil.addStabilizationVars(this, fem, vd, "", false);
        return vd;
    }

    /**
     * The settings tabs: on the domains the material, the heat source and the convection by a
     * velocity field, the initial value and the element; on the boundaries the condition with
     * its values.
     */
    public EquDlgTab[] getEquTabs(int edim, EquDlg dlg) {
        int sd = getSDimMax();
        // The domain level gets three tabs and the boundary level one; any other entity dimension
        // gets an empty array.
        if (edim == sd)
            return new EquDlgTab[] {domainTab(dlg, sd), new InitEquTab(dlg, this, getDim()), new ElemEquTab(dlg, this, sd)};
        return edim == sd - 1 ? new EquDlgTab[] {boundaryTab(dlg, edim)} : new EquDlgTab[0];
    }

    private EquTab domainTab(EquDlg dlg, int sd) {
        EquTab t = new EquTab(dlg, "coefficients_tab", "Physics", "Material_properties_and_sources");
        String[] c = {"k", "rho", "C", "Q"};
        String[] l = {"#k", "#\u03c1", "#<html>C<sub>p", "#Q"};
        // A running row index places the convection check and the velocity rows below the four
        // material rows.
        int row = 0;
        for (int i = 0; i < c.length; i++)
            t.addRow(row++, l[i], new EquEdit(dlg, c[i] + "_edit", c[i]), getCoeffDescr(sd, c[i]));
        EquCheck conv = new EquCheck(dlg, "convOn_check", "convOn", "Enable_convective_heat_transfer");
        t.addRow(row++, (String) null, conv, null);
        String[] vel = {"u", "v", "w"};
        String[] x = getSDim().sDimCompute();
        FlStringList tags = new FlStringList();
        // There is one velocity row per computed coordinate, for example u and v in 2D. The same
        // edit names are collected so the convection check can control them.
        for (int i = 0; i < x.length; i++) {
            t.addRow(row++, "#" + vel[i], new EquEdit(dlg, vel[i] + "_edit", vel[i]), getCoeffDescr(sd, vel[i]));
            tags.add(vel[i] + "_edit");
        }
        // Ties the velocity edits to the state of the convection check.
        conv.setEnableControls(tags.toArray());
        return t;
    }

    private EquTab boundaryTab(EquDlg dlg, int edim) {
        EquTab t = new EquTab(dlg, "coefficients_tab", "Coefficients", "Boundary_conditions");
        FlStringList values = new FlStringList(new String[] {"T", "q", "q0", "cont"});
        FlStringList labels = new FlStringList(new String[] {"Temperature", "Heat_flux", "Thermal_insulation", "Continuity"});
        // Axial symmetry is offered only in axisymmetric geometry.
        if (getSDim().isAxisymmetric()) {
            values.add("ax");
            labels.add("Axial_symmetry");
        }
        // The wall-function condition is listed only when a turbulence model property exists and
        // is not None; modes made with the one-argument ApplProp have no turbmodel.
        if (getProp("turbmodel") != null && !getProp("turbmodel").get().equals("None")) {
            values.add("qw");
            labels.add("Logarithmic_wall_function");
        }
        EquListbox type = new EquListbox(dlg, "type_list", "type", values.toArray(), labels.toArray());
        t.addRow(0, "Boundary_condition:", type, null);
        String[] c = {"T0", "q0", "h", "Tinf"};
        String[] l = {"#<html>T<sub>0", "#<html>q<sub>0", "#h", "#<html>T<sub>inf"};
        for (int i = 0; i < c.length; i++)
            t.addRow(i + 1, l[i], new EquEdit(dlg, c[i] + "_edit", c[i]), getCoeffDescr(edim, c[i]));
        // Temperature shows only T0, and heat flux shows q0, h and Tinf; the remaining conditions
        // get no controls here.
        type.setShowControls("T", new String[] {"T0_edit"});
        type.setShowControls("q", new String[] {"q0_edit", "h_edit", "Tinf_edit"});
        return t;
    }
}
