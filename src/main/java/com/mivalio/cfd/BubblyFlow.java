/*
 * Bubbly-flow application mode for two-phase flow, built on CfdApplMode. Its dependent-variable
 * names, extra dimension variables and default constants depend on the turbulence model as read by
 * getTurbulenceModel, which folds both k-epsilon variants into one. Equations, dialog tabs and
 * descriptions are chosen by dimension: domain, boundary (one lower) or point. It also builds the
 * model-navigator tree with solver defaults per node, and rewrites element and variable names from
 * older imported models.
 */
package com.mivalio.cfd;

import com.mivalio.api.ElemEquTab;
import com.mivalio.api.InitEquTab;
import com.mivalio.api.WeakConstrProp;
import com.mivalio.api.client.EquDescription;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquDlgTab;
import com.mivalio.api.client.FlProperties;
import com.mivalio.api.client.GroupNode;
import com.mivalio.api.client.GuiDefaults;
import com.mivalio.api.client.ModNavNode;
import com.mivalio.api.client.NewApplNode;
import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplModeArgs;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.ElemDefaultProp;
import com.mivalio.api.server.ElemInfo;
import com.mivalio.api.server.EmptyApplModeArgs;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.ModelImporter;
import com.mivalio.api.server.VarData;
import com.mivalio.api.server.Variables;
import com.mivalio.api.server.XFemImporter;
import com.mivalio.chem.AnalysisTypeProp;
import com.mivalio.controls.FlLocale;
import com.mivalio.util.FlStringList;
import com.mivalio.util.FlStringUtil;
import com.mivalio.util.FlVersion;

/**
 * Bubbly flow appl mode.
 */

public class BubblyFlow extends CfdApplMode {

    /**
     * Static, so a single CfdDimInfo is shared by every instance and returned by getDimInfo.
     */
    protected static CfdDimInfo dimInfo = new CfdDimInfo();

    public BubblyFlow(EmptyApplModeArgs eargs) {
        super(eargs);
    }

    public BubblyFlow(ApplModeArgs args) {
        // The space dimension is taken from the first frame, so args must hold at least one frame.
        super(args, args.frames.get(0).getNSDims());
    }

    /**
     * Example: 3D with either k-epsilon model gives ul, vl, wl, p, rhogeff, logk, logd; 2D without
     * turbulence gives ul, vl, p, rhogeff.
     */
    public String[] defaultDim(int n) {
        int dim = getNSDims();
        FlStringList names = new FlStringList(new String[]{"ul", "vl"});
        if (dim > 2) {
            names.add("wl");
        }
        names.addAll(new String[]{"p", "rhogeff"});
        if (getTurbulenceModel().equals("k-epsilon")) {
            names.addAll(new String[]{"logk", "logd"});
        }
        return names.toArray();
    }

    public String[] addDimVars(String[] dims) {
        // Works on a copy; pos keeps the original length so logk and logd land right after the
        // given names.
        dims = dims.clone();
        int pos = dims.length;
        // Only when no k-epsilon model is active are logk and logd added here, since defaultDim
        // already lists them otherwise.
        if (!getTurbulenceModel().equals("k-epsilon")) {
            dims = FlStringUtil.addString(dims, "logk", pos);
            dims = FlStringUtil.addString(dims, "logd", pos + 1);
        }
        // nbub goes after everything else. Example: ul, vl, p, rhogeff with no turbulence and
        // interfacial off becomes ul, vl, p, rhogeff, logk, logd, nbub.
        if (getProp("interfacial").equals("off")) {
            dims = FlStringUtil.addString(dims, "nbub", dims.length);
        }
        return dims;
    }

    /**
     *  Returns the application mode properties, i.e., the analysis mode,
     *  the turbulence model, low gas concentration and interfacial area.
     *
     *  @param sAnalysis  analysis mode ('time' or 'static')
     *  @param turbName  turbulence model ('None', 'k-epsilon_bub' or 'k-epsilon_nobub')
     */
    public ApplProp[] ApplProp(String sAnalysis, String turbName) {
        // The turbulence property allows None and two k-epsilon variants that differ in
        // bubble-induced turbulence; low gas concentration starts on.
        return new ApplProp[]{
            new AnalysisTypeProp(sAnalysis),
            new TurbulenceModelProp(new String[]{"None", "k-epsilon_bub", "k-epsilon_nobub"},
                    new String[]{"None", "k-epsilon_with_bubble_induced_turbulence",
                            "k-epsilon_without_bubble_induced_turbulence"},
                    turbName),
            new ApplProp("lowgc", "Low_gas_concentration", new String[]{"on", "off"},
                    new String[]{"On", "Off"}, "on"),
            new InterfacialAreaProp()
        };
    }

    public WeakConstrProp getWeakConstrProp() {
        // The Lagrange multiplier property is given the single dimension getNSDims() - 1, the
        // boundary level.
        return new LagrangeMultiplierProp(new int[]{getNSDims() - 1}, this);
    }


    protected ElemDefaultProp getElemDefaultProp(ElemInfo elemi, String sLm) {
        return new ElemDefaultProp(elemi.getAllShortDescr(), elemi.getAllDescriptions(), sLm) {
            // On import, the element value Lagp4p3 is rewritten to Lagp3p2; every other value
            // passes through unchanged.
            protected String updateValues(XFemImporter importer, String value) {
                if (value.equals("Lagp4p3")) {
                    // Map to P3P2
                    value = "Lagp3p2";
                }

                return value;
            }
        };
    }


    public ApplProp[] defaultApplProp() {
        return ApplProp("time", "None");
    }

    public ApplProp getAnalysisProp() {
        return getProp("analysis");
    }

    public AppSpec appSpec() {
        return new BubblyFlow_Spec(getSDimMax(), getDim().length, this);
    }

    public ApplEqu[] applEqu(AppSpec spec) {
        // Index 0 holds the point equation, 1 the boundary and 2 the domain, the same order as the
        // dimensions from getEDims.
        ApplEqu[] equs = new ApplEqu[3];
        equs[2] = new BubblyFlow_Equ(this, spec);
        equs[1] = new BubblyFlow_Bnd(this, spec);
        equs[0] = new BubblyFlow_Pnt(this, spec);
        return equs;
    }

    public String defaultAbbrev() {
        return "chbf";
    }

    public ElemInfo elemInfo() {
        return new TwoPhaseElemInfo(getNSDims(), this);
    }

    public int[] getEDims() {
        int dim = getNSDims();
        // Example: in 2D this gives 0, 1, 2 for points, boundaries and domains.
        return new int[]{0, dim - 1, dim};
    }

    public EquDlgTab[] getEquTabs(int n, EquDlg ed) {
        // Computed for every n, but only the domain branch uses these names, for the initial-value
        // tab.
        String[] names = getEqu(n).dimCompute();
        EquDlgTab[] tabs;
        // Branches are tested in order, so if getSDimMax() - 1 were 0 the boundary tabs would win
        // over the point tab; any other n gets no tabs.
        if (n == getSDimMax()) {
            tabs = new EquDlgTab[]{new BubblyFlow_EquTab(ed, this), new BubblyFlow_SlipTab(ed, this),
                    new BubblyFlow_MassTab(ed, this, "bubbly"),
                    new InitEquTab(ed, this, names),
                    new ElemEquTab(ed, this, n)
            };
        } else if (n == getSDimMax() - 1) {
            tabs = new EquDlgTab[]{new BubblyFlow_LiquidTab(ed, this, true), new BubblyFlow_GasTab(ed, this, true),};
        } else if (n == 0) {
            tabs = new EquDlgTab[]{new NavierStokes_PntTab(ed, this)};
        } else {
            tabs = new EquDlgTab[]{};
        }
        return tabs;
    }

    public String getForm() {
        return "general";
    }

    public String getOutForm() {
        return "general";
    }

    public String getName() {
        return "Bubbly_Flow";
    }

    public VarData varData(Fem fem, int[] solInds, boolean onlyLinear) {
        return new GasLiquidVarData(fem, this, onlyLinear);
    }

    /**
     *  Returns model-navigator nodes for the current application mode.
     */
    public ModNavNode[] getModNavNodes(final int dim, String mode) {
        // Lines and points get no navigator entries.
        if (dim <= 1) {
            return new ModNavNode[]{};
        }
        // Example: dim 2 with an axisymmetric mode gives "2D" plus the localized axial-symmetry
        // text, appended to each description key after '#'.
        String sSpace = dim + "D";
        if (mode.startsWith("axi")) {
            sSpace += " " + FlLocale.getString("axial_symmetry");
        }
        NewApplNode bfmd, bfs, bft;
        NewApplNode btms, btmt;
        NewApplNode turbmd;

        GroupNode mbgrp = new GroupNode("twophase_group", "mombal", "Multiphase_Flow", null, "multiphase_descr");
        // Laminar parent node using the default properties; the transient and steady children
        // below name it as their parent.
        bfmd = new NewApplNode(defaultApplProp(), "bubblyflow", "twophase_group", "Bubbly_Flow_Laminar",
                null, ("bubblyflow_descr#" + sSpace), 4);

        // Turbulent parent node with the k-epsilon_bub model; its transient and steady children
        // follow.
        turbmd = new NewApplNode(ApplProp("time", "k-epsilon_bub"), "bubblyturb", "twophase_group",
                "Bubbly_Flow_k_eps_Turbulence_Model", null, ("bubblyturb_descr#" + sSpace), 3);

        bft = new NewApplNode(defaultApplProp(), "bubblyflow_time", "bubblyflow", "Transient_analysis", null, ("bubblyflowtrans_descr#" + sSpace));
        bfs = new NewApplNode(ApplProp("static", "None"), "bubblyflow_stat", "bubblyflow", "Steady-state_analysis", null, ("bubblyflowstat_descr#" + sSpace));

        btmt = new NewApplNode(ApplProp("time", "k-epsilon_bub"), "bubblyturb_time", "bubblyturb", "Transient_analysis", null, ("bubblyturbtrans_descr#" + sSpace));
        btms = new NewApplNode(ApplProp("static", "k-epsilon_bub"), "bubblyturb_stat", "bubblyturb", "Steady-state_analysis", null, ("bubblyturbstat_descr#" + sSpace));

        // Surface, slice and arrow plot defaults are added only to the laminar nodes.
        addPostDefaults(new ModNavNode[]{bfmd, bfs, bft}, new String[]{"Surface", "Slice", "Arrow"});

        GuiDefaults staDef, staIniDef, tIniDef, tDef;

        staDef = new GuiDefaults();
        GuiDefaults pstmp = staDef;
        setSolverDefaults(pstmp, "stationary", dim);
        // staDef is the stationary base; in 3D it also gets an iterative linear solver with a
        // geometric multigrid preconditioner and Vanka smoothing.
        staDef.getSolverDefaults().init("estrat", "1");

        FlProperties props = staDef.getSolverDefaults();
        if (dim == 3) {
            props.init("linsolver", "fgmres");
            props.init("prefun", "gmg");
            props.init("mgauto", "meshscale");
            props.init("presmooth", "vanka");
            props.init("postsmooth", "vanka");
            props.init("presmooth.iter", "2");
            props.init("postsmooth.iter", "2");
            props.init("csolver", "pardiso");
            props.init("preorder", "nd");
        }

        staIniDef = new GuiDefaults();
        pstmp = staIniDef;
        setSolverDefaults(pstmp, "stationary", dim);
        // staIniDef starts from a clone of staDef's solver properties and adds maxiter 50 and
        // hnlin on, which the time defaults below can then inherit.
        staIniDef.setSolverDefaults((FlProperties) staDef.getSolverDefaults().clone());
        staIniDef.getSolverDefaults().init("maxiter", "50");
        staIniDef.getSolverDefaults().init("hnlin", "on");

        tIniDef = new GuiDefaults();
        pstmp = tIniDef;
        setSolverDefaults(pstmp, "time", dim);
        // After setSolverDefaults, the solver properties of tIniDef are replaced with a clone of
        // staDef's, and those of tDef with a clone of staIniDef's.
        tIniDef.setSolverDefaults((FlProperties) staDef.getSolverDefaults().clone());

        tDef = new GuiDefaults();
        pstmp = tDef;
        setSolverDefaults(pstmp, "time", dim);
        tDef.setSolverDefaults((FlProperties) staIniDef.getSolverDefaults().clone());

        // Laminar nodes get tIniDef or staDef, while turbulent nodes get tDef or staIniDef, which
        // carry maxiter 50 and hnlin on.
        bfmd.setGuiDefaults(tIniDef);
        bft.setGuiDefaults(tIniDef);
        bfs.setGuiDefaults(staDef);
        turbmd.setGuiDefaults(tDef);
        btmt.setGuiDefaults(tDef);
        btms.setGuiDefaults(staIniDef);

        ModNavNode[] modes = new ModNavNode[]{mbgrp,
                bfmd, bfs, bft,
                turbmd, btms, btmt};

        return modes;
    }


    public void updateGuiDefaults(GuiDefaults gd, int dim) {
        FlProperties solverProps = gd.getSolverDefaults();
        // Only the first name returned for dimension 1 is used for vankavars.
        String[] dimNames = dimInfo.getDimNames(this, 1);
        gd.getSolverDefaults();
        solverProps.init("vankavars", dimNames[0], 7);
    }

    public EquDescription getEquDescription(int n, EquDlg ed) {
        // Domain level gives the equation description and boundary level the boundary description;
        // any other n, not only 0, gets the point description.
        if (getNSDims() == n) {
            return new BubblyFlow_EquDescr(this, ed);
        }
        if (getNSDims() - 1 == n) {
            return new BubblyFlow_BndDescr(this, ed);
        }
        return new NavierStokes_PntDescr();
    }

    /**
     * Returns the default constants for this model.
     *
     * @return the default constants for this model.
     */
    public Variables defaultVar() {
        Variables dv = super.defaultVar();
        // Ck is 1 for k-epsilon_bub and 0 for k-epsilon_nobub; Ce is 1.0 for both. R and pref are
        // set whatever the turbulence model.
        if (this.getTurbulenceModel().equals("k-epsilon")) {
            if (this.getProp("turbmodel").equals("k-epsilon_bub")) {
                dv.set("Ck", "1", "Ck_bubble_induced_turbulence_modeling_constant");
            } else {
                dv.set("Ck", "0", "Ck_bubble_induced_turbulence_modeling_constant");
            }
            dv.set("Ce", "1.0", "Ce_bubble_induced_turbulence_modeling_constant");
            dv.setDimension("Ck", "dimensionsless");
            dv.setDimension("Ce", "dimensionsless");
        }
        dv.set("R", "8.315", "Universal_gas_constant");
        dv.setDimension("R", "ideal gas constant");

        dv.set("pref", "1e5", "Reference_pressure");
        dv.setDimension("pref", "pressure");

        return dv;
    }

    /**
     * Returns the turbulence model name.
     */
    public String getTurbulenceModel() {
        String turbVal;
        ApplProp prop = this.getProp("turbmodel");
        // A missing property counts as no turbulence model.
        if (prop == null) {
            return "None";
        }
        turbVal = prop.get();
        // Both k-epsilon variants map to "k-epsilon", and any other value maps to "None", so
        // callers compare against those two strings only.
        if (turbVal.startsWith("k-epsilon")) {
            return "k-epsilon";
        } else {
            return "None";
        }
    }

    public CfdDimInfo getDimInfo() {
        return dimInfo;
    }

    /**
     * Returns modified names of the dependent variables in the
     * model. A potential use is to convert old to new names.
     */
    public String[] updateDim(Fem fem, String[] dims, String ver, ModelImporter importer) {
        FlVersion mivalioVersion = importer.getMivalioVersion();
        dims = dims.clone();
        if (mivalioVersion != null) {
            // Applies to files from version 3.3 or older, or from 3.4 with a build below 159.
            if (mivalioVersion.isMivalio33OrOlder() ||
                    (mivalioVersion.isMivalio34() && mivalioVersion.build() < 159)) {
                if (ver.equals("lm")) {
                    // lmp is added at position getNSDims(), e.g. position 2 in 2D.
                    dims = FlStringUtil.addString(dims, "lmp", getNSDims());
                }
            }
        }
        return dims;
    }
}
