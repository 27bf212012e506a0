/*
 * Defines the compressible potential flow application mode. It names the dependent variables Phi
 * and rho and supplies the coefficient spec, variable data, and boundary and domain equations. It
 * picks dialog tabs and equation descriptions according to whether a level is the domain level.
 * getEDims reports the two levels in use, sdim - 1 and sdim, which match the two equation slots
 * built in applEqu. The mode also declares static and transient analysis settings, model navigator
 * entries with solver defaults, and reference constants with physical dimensions.
 */
package com.mivalio.aco;

import com.mivalio.api.ElemEquTab;
import com.mivalio.api.FlPDE_ElemInfo;
import com.mivalio.api.InitEquTab;
import com.mivalio.api.client.EquDescription;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquDlgTab;
import com.mivalio.api.client.GuiDefaults;
import com.mivalio.api.client.ModNavNode;
import com.mivalio.api.client.NewApplNode;
import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplModeArgs;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.ElemInfo;
import com.mivalio.api.server.EmptyApplModeArgs;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.SDim;
import com.mivalio.api.server.VarData;
import com.mivalio.api.server.Variables;
import com.mivalio.util.FlException;

public class PotentialFlow extends AcoApplMode {

    public PotentialFlow(ApplModeArgs args) {
        // The number of space dimensions comes from the first frame of the arguments.
        super(args, args.frames.get(0).getNSDims());
    }

    public PotentialFlow(EmptyApplModeArgs args) {
        super(args, SDim.getNSDim(args.sdimtype));
    }

    public String getName() {
        return "Compressible_Potential_Flow";
    }

    public String defaultAbbrev() {
        return "acpf";
    }

    public String[] defaultDim(int smart) {
        String[] names = new String[]{"Phi", "rho"};
        return names;
    }

    public AppSpec appSpec() {
        return new PotentialFlow_Spec(this.getSDimMax(), this.getDim().length);
    }

    public VarData varData(Fem fem, int[] geomDimsInForm, boolean sdimChanged) throws FlException {
        return new PotentialFlowVarData(fem, this, sdimChanged);
    }

    public ApplEqu[] applEqu(AppSpec baseappl) {
        ApplEqu[] ae = new ApplEqu[2];
        // Slot 0 holds the boundary equation and slot 1 holds the domain equation.
        ae[1] = new PotentialFlow_Equ(this, baseappl);
        ae[0] = new PotentialFlow_Bnd(this, baseappl);
        return ae;
    }

    public String getForm() {
        return "coefficient";
    }

    public ElemInfo elemInfo() {
        return new FlPDE_ElemInfo();
    }

    public EquDlgTab[] getEquTabs(int geodim, EquDlg dialog) {
        EquDlgTab[] equgui;
        // The domain level gets equation, initial-value and element tabs; every other level gets
        // only the boundary tab.
        if (geodim == this.getSDimMax()) {
            equgui = new EquDlgTab[]{new PotentialFlowEquTab(dialog, this), new InitEquTab(dialog, this, this.getDim()), new ElemEquTab(dialog, this, geodim)};
        } else {
            equgui = new EquDlgTab[1];
            equgui[0] = new PotentialFlowBndTab(dialog, this);
        }
        return equgui;
    }

    public EquDescription getEquDescription(int geodim, EquDlg dialog) {
        if (this.getSDimMax() == geodim) {
            return new PotentialFlow_EquDescr(this, dialog);
        }
        return new PotentialFlow_BndDescr(this, dialog);
    }

    public int[] getEDims() {
        int sdim = this.getSDimMax();
        // The boundary level comes first, then the domain level, e.g. {1, 2} for a 2D model.
        int[] geodim = new int[]{sdim - 1, sdim};
        return geodim;
    }

    protected ApplProp[] analysisProps(String type) {
        return new ApplProp[]{new AnalysisProp2(type)};
    }

    /**
     * Static is the default analysis; transient settings come from transientAnalysisProps.
     */
    public ApplProp[] defaultApplProp() {
        return this.analysisProps("static");
    }

    protected ApplProp[] transientAnalysisProps() {
        return this.analysisProps("trans");
    }

    public ApplProp getAnalysisProp() {
        return this.getProp("analysis");
    }

    public ModNavNode[] getModNavNodes(int sdim, String form) {
        // The parent node and the static node use the nonlinear solver defaults. The transient
        // node uses time-solver defaults with masssingular set to yes.
        GuiDefaults stationary_defaults = new GuiDefaults();
        this.setSolverDefaults(stationary_defaults, "nonlin", sdim);
        GuiDefaults transient_defaults = new GuiDefaults();
        transient_defaults.getSolverDefaults().init("masssingular", "yes");
        this.setSolverDefaults(transient_defaults, "time", sdim);
        // Both child nodes name "potentialFlow" as their parent, and that node sits under
        // "acomodule".
        NewApplNode mn = new NewApplNode(this.defaultApplProp(), "potentialFlow", "acomodule", "Compressible_Potential_Flow", null, "potentialflow_descr");
        mn.setGuiDefaults(stationary_defaults);
        NewApplNode mnstat = new NewApplNode(this.defaultApplProp(), "statPotFlow", "potentialFlow", "Static_analysis", null, "statpotflow_descr");
        mnstat.setGuiDefaults(stationary_defaults);
        NewApplNode mntime = new NewApplNode(this.transientAnalysisProps(), "transPotFlow", "potentialFlow", "Transient_analysis", null, "transpotflow_descr");
        mntime.setGuiDefaults(transient_defaults);
        return new ModNavNode[]{mn, mnstat, mntime};
    }

    public Variables defaultVar() {
        // Each constant gets a value, a description and a dimension; e.g. p0 is 1e5 with dimension
        // pressure.
        Variables var = new Variables();
        var.set("p0", "1e5", "Reference_pressure");
        var.setDimension("p0", "pressure");
        var.set("rho0", "1.2", "Reference_density");
        var.setDimension("rho0", "density");
        var.set("v0", "0", "Reference_velocity");
        var.setDimension("v0", "speed");
        var.set("psi0", "0", "Reference_energy_level");
        var.setDimension("psi0", "energy per mass");
        return var;
    }
}
