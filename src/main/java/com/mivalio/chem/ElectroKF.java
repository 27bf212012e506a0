/*
 * Defines an electrokinetic-flow application mode built from convection-diffusion pieces, with one
 * species per dependent variable. A single diffusion anisotropy helper is shared by the equation,
 * specs, tabs and variables. Properties from createApplProps steer the rest: "analysis" picks
 * static or time, "equform" picks conservative or non-conservative, and an equilibrium property is
 * added whenever getRelImportInfo is non-null, which it always is in this class. globalCompute
 * adds non-conservative continuity terms only when the form is "noncons" and equilibrium is not
 * on.
 */
package com.mivalio.chem;

import com.mivalio.api.Anisotropy;
import com.mivalio.api.ElemEquTab;
import com.mivalio.api.FlPDE_ElemInfo;
import com.mivalio.api.InitEquTab;
import com.mivalio.api.client.EquDescription;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquDlgTab;
import com.mivalio.api.client.EquTab;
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
import com.mivalio.api.server.FullCoeffSpec;
import com.mivalio.api.server.RelImportInfo;
import com.mivalio.api.server.VarData;
import com.mivalio.api.server.Variables;
import com.mivalio.controls.FlLocale;

public class ElectroKF extends ChemApplMode {

    /**
     * Static and shared, so the equation, spec, tabs and variable data all see the same
     * coefficient names.
     */
    protected static final Anisotropy diffusionAnisotropy =
        new Anisotropy("D", "dtensor", "dtype", "Diffusion_coefficient", "1", "D");

    public ElectroKF(EmptyApplModeArgs args) {
        super(args);
    }

    public ElectroKF(ApplModeArgs args) {
        // The number of space dimensions is taken from the first frame in args.
        super(args, args.frames.get(0).getNSDims());
    }

    public String getName() {
        return "Electrokinetic_Flow";
    }

    public String getForm() {
        return "coefficient";
    }

    public String[] getModules() {
        return new String[] {"CHEM", "MEMS"};
    }

    /**
     * Equations exist on the space dimension and on the level below it, so n=2 gives {1, 2}.
     */
    public int[] getEDims() {

        int n = getNSDims();
        return new int[] {n - 1, n};

    }

    public ElemInfo elemInfo() {
        return new FlPDE_ElemInfo();
    }

    public String defaultAbbrev() {
        return "chekf";
    }

    /**
     * A single variable is named "c"; more are numbered from 1, so n=3 gives c1, c2, c3.
     */
    public String[] defaultDim(int n) {
        if (n == 1)
            return new String[] {"c"};
        String[] ss = new String[n];
        for (int i = 0; i < n; i++)
            ss[i] = "c" + String.valueOf(i + 1);
        return ss;
    }

    public boolean isVarDims() {
        return true;
    }

    public ModNavNode[] getModNavNodes(int n, String subMode) {
		// Two groups of three nodes are concatenated in order: the mass-balance group at position
		// 0, then the microfluidics group at position 4.
		ModNavNode[] diffCDNodes = buildModNavNodes(n, subMode, "Electrokinetic_Flow",
						"massbal", 0);
		ModNavNode[] mc2 = buildModNavNodes(n, subMode,
                                            "MEMS_Electrokinetic_Flow", "mems_microfluidics",
                                            4);
		ModNavNode[] mn = new ModNavNode[] {
			diffCDNodes[0], diffCDNodes[1], diffCDNodes[2],
			mc2[0], mc2[1], mc2[2] };
        return mn;
    }

	private ModNavNode[] buildModNavNodes(int n, String subMode, String applMode,
			String group, int modNavPos) {
        // For n=2 the label is "2D". An axi submode appends the localized axial-symmetry text and
        // adds "axi" to the node key.
        String dim = String.valueOf(n) + "D";
        String axi = "";
        if (subMode.startsWith("axi")) {
            dim += " " + FlLocale.getString("axial_symmetry");
            axi = "axi";
        }
        String sTimeStr = FlLocale.getString("tssastr_xD#" + dim + ".");
        String sTimeStr2 = FlLocale.getString("tastr_xD#" + dim + ".");
        String sTimeStr3 = FlLocale.getString("transstr_xD#" + dim + ".");

		// The nonlinear-solver defaults object is shared by the parent node and its steady-state
		// child. The transient child gets a fresh object with time-solver defaults.
		GuiDefaults id = new GuiDefaults();
		setSolverDefaults(id, "nonlin", n);
		NewApplNode appl = new NewApplNode(
				createApplProps("static"), applMode, group, "modnav_np" + "ek" + axi,
                "#" + FlLocale.getString("ElectroKF_descr") + sTimeStr, modNavPos);
		NewApplNode applst = new NewApplNode(
				createApplProps("static"),  applMode + "_stat", applMode, "Steady-state_analysis", null,
                "#" + FlLocale.getString("ElectroKF_descr") + sTimeStr2);
		appl.setGuiDefaults(id);
		applst.setGuiDefaults(id);

		id = new GuiDefaults();
		setSolverDefaults(id, "time", n);
		NewApplNode appltime = new NewApplNode(
				createApplProps("time"), applMode + "_time", applMode, "Transient_analysis", null,
				"#" + FlLocale.getString("ElectroKF_descr") + sTimeStr3);
		appltime.setGuiDefaults(id);

		ModNavNode[] mn = new ModNavNode[] { appl, applst, appltime };
        return mn;
    }

    public ApplEqu[] applEqu(AppSpec spec) {

        // The boundary equation goes in slot 0 and the domain equation in slot 1; globalCompute
        // casts getEqu(nSDim - 1) to the boundary type.
        ApplEqu[] applEqus = new ApplEqu[2];

        applEqus[1] = new ConvDiff_Equ(this, spec, diffusionAnisotropy);
        applEqus[0] = new ConvDiff_Bnd(this, spec);

        return applEqus;
    }

    protected ApplProp[] createApplProps(String analysisType) {
        // The equilibrium property is appended as a third entry only when relation import info
        // exists.
        ApplProp[] props = new ApplProp[2];
        props[0] = new AnalysisTypeProp(analysisType);
        // The equation form defaults to the non-conservative choice.
        props[1] =
            new ApplProp("equform", "Equation_form", new String[] {"cons", "noncons"},
                         new String[] {"Conservative", "Non-conservative"},
                         "noncons");
		EquilibriumProp equilibProp = new EquilibriumProp();
		if (getRelImportInfo() != null)
			return new ApplProp[] {props[0], props[1], equilibProp};
		else
			return new ApplProp[] {props[0], props[1]};
	}

    public ApplProp[] defaultApplProp() {
        return createApplProps("time");
    }

    public ApplProp getAnalysisProp() {
        return getProp("analysis");
    }

    public AppSpec appSpec() {
        int n = getSDimMax();
        int nSpec = getDim().length;

        ChemSpec spec = new ConvDiff_Spec(n, nSpec, diffusionAnisotropy, this);
        spec.addVelocityComponentSpecs(this, n, nSpec);
        spec.addIonSpecs(this, n, nSpec);
        spec.addStabilizationSpecs(n, nSpec);
        // relExpr is registered on both the top level and the level below, each with an empty
        // FullCoeffSpec default.
        spec.add(n, "relExpr", new FullCoeffSpec(0, 1, ""));
        spec.add(n - 1, "relExpr", new FullCoeffSpec(0, 1, ""));
        return spec;
    }

    public Variables defaultVar() {
        Variables var = new Variables();
        var.set("F", "96485.3415", "Faraday's_constant");
        var.setBaseDimPowers("F", new int[] {0, 0, 1, 1, 0, 0, -1, 0});
        return var;
    }

    protected void setPropsFromSubmode(String submode) {
        // The submode name is written straight into equform, whose listed values are "cons" and
        // "noncons".
        ApplProp eform = getProp("equform");
        eform.set(submode);
    }

    public EquDlgTab[] getEquTabs(int sDim, EquDlg equDlg) {

        EquTab[] tabs;
        int nDim = getNSDims();
        int nSpec = getCoeffDims(sDim);
        String[] dim = getDim();

        // On the domain level there is one tab per species, then the initial-value and element
        // tabs in the last two slots, so 3 species give 5 tabs. Every other level gets only one
        // boundary tab per species.
        if (sDim == nDim) {
            tabs = new EquTab[nSpec + 2];
            for (int i = 0; i < nSpec; i++)
                tabs[i] =
                    new ConvDiff_EquTab(equDlg, this, diffusionAnisotropy, getDim()[i], i);
            tabs[tabs.length - 2] = new InitEquTab(equDlg, this, dim);
            tabs[tabs.length - 1] = new ElemEquTab(equDlg, this, nDim);
        } else {
            tabs = new EquTab[nSpec];
            for (int i = 0; i < nSpec; i++)
                tabs[i] = new ConvDiff_BndTab(equDlg, this, i);
        }

        return tabs;
    }

    public EquDescription getEquDescription(int n, EquDlg equDlg) {
        if (getNSDims() == n)
            return new ConvDiff_EquDescr(this, equDlg);
        else
            return new ConvDiff_BndDescr(this, equDlg);
    }

    public VarData varData(Fem fem, int[] geomRep, boolean lastGeomRep) {
        return new ChemModeVariables(fem, this, diffusionAnisotropy, lastGeomRep);
    }

    /**
     * Sets up the non-conservative continuity terms
     * flux*c*c_test for each species.
     * @param fem a Fem struct
     */
    public void globalCompute(Fem fem, int[] coords) {

		// Pseudo modes and border modes add no extra terms.
		if (isPseudo())
			return;

		if (getBorder())
			return;

		ApplProp eqProp;
		// Returns unless the form is non-conservative and the equilibrium property is absent or
		// not on.
		if (!(getProp("equform")).equals("noncons") ||
			((eqProp = getProp("equilibrium")) != null && (eqProp).equals("on")))
			return;

        int nSDim = getNSDims();
        ConvDiff_Bnd bnd = (ConvDiff_Bnd)getEqu(nSDim - 1);
        String[] dims = bnd.dimCompute();
        String[] rhs = new String[dims.length];
        // Variable c1 with flux expression f yields "f*c1*c1_test", one term per boundary
        // variable.
        for (int i = 0; i < dims.length; i++)
            rhs[i] =
                bnd.fluxExpression(i) + "*" + dims[i] + "*" + dims[i] + "_test";
        ChemUtil.nonConservativeContinuity(this, fem, coords, rhs);

    }

	public RelImportInfo getRelImportInfo() {
		return new RelImportInfo(RelImportInfo.MASSBAL, "chekf");
	}

	public boolean isElectroKF() {
		return true;
	}

}
