/*
 * Sets up a chemistry application mode for Nernst-Planck transport. The first dependent variable
 * is named "V" and the rest "c1", "c2" and so on, with at least three required. Equations live on
 * the domain (getNSDims) and on its boundaries (one level lower). appSpec assembles the
 * coefficient specs, and applEqu pairs a boundary equation with a domain equation. The dialog
 * methods pick domain or boundary tabs by comparing iOther with getNSDims. The "equform" property
 * is set through analysisProps or setPropsFromSubmode and later read by globalCompute, which adds
 * extra continuity terms only for the "noncons" form.
 */
package com.mivalio.chem;

import com.mivalio.api.Anisotropy;
import com.mivalio.api.ElemEquTab;
import com.mivalio.api.FlPDE_ElemInfo;
import com.mivalio.api.InitEquTab;
import com.mivalio.api.WeakConstrProp;
import com.mivalio.api.client.EquDescription;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquDlgTab;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.client.GuiDefaults;
import com.mivalio.api.client.ModNavNode;
import com.mivalio.api.client.NewApplNode;
import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ApplModeArgs;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.ElemInfo;
import com.mivalio.api.server.EmptyApplModeArgs;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FullCoeffSpec;
import com.mivalio.api.server.ModelImporter;
import com.mivalio.api.server.RelImportInfo;
import com.mivalio.api.server.VarData;
import com.mivalio.api.server.Variables;
import com.mivalio.controls.FlLocale;
import com.mivalio.util.FlException;
import com.mivalio.util.FlVersion;

public class NernstPl extends ChemApplMode {

    /**
     * One static Anisotropy instance is shared by every instance and subclass, and is handed to
     * the spec, domain equation, tabs and variable data.
     */
    protected static final Anisotropy diffusion = new Anisotropy("D", "dtensor", "dtype", "Diffusion_coefficient", "1", "D");

    public NernstPl(EmptyApplModeArgs ema) {
        super(ema);
    }

    /**
     * Construct this using ApplModeArgs.
     * 
     * @param appl the appl mode args
     */
    public NernstPl(ApplModeArgs appl) {
        // The number of spatial dimensions comes from the first frame in the arguments.
        super(appl, appl.frames.get(0).getNSDims());
    }

    /**
     * Applies checkDims of super class. Fills up to 3 dependent variables if less than
     * three is present.
     */
    public String[] checkDims(String[] dim, String[][] pDims, ModelImporter mi, String[] errMsg,
            String ss) throws FlException {
        dim = super.checkDims(dim, pDims, mi, errMsg, ss);
        // Without an importer, too few variables is a hard error; during an import the error is
        // logged and the list is filled up instead.
        if (dim.length < 3) {
            if (mi == null) {
                throw new FlException("The_minimum_number_of_dependent_variables_is_3");
            }
            mi.error("must_have_at_least_3_dependent_variables#" + ss);
            final int noDepVar = -1;
            dim = fixCheckedDims(dim, errMsg, mi, "fillup", noDepVar);
        }
        return dim;
    }

    /**
     * @return true
     */
    public boolean isVarDims() {
        return true;
    }

    public String getName() {
        return "Nernst-Planck";
    }

    public String getForm() {
        return "general";
    }

    public int[] getEDims() {
        int nsd = getNSDims();
        // The boundary level is listed first; for example, a 2D mode gives {1, 2}.
        return new int[] { nsd - 1, nsd };
    }

    public ElemInfo elemInfo() {
        return new FlPDE_ElemInfo();
    }

    public String defaultAbbrev() {
        return "chnp";
    }

    public int defaultCoeffDims() {
        return 3;
    }

    public String[] defaultDim(int nDim) {
        // For example, nDim 3 gives {"V", "c1", "c2"}; nDim 0 throws at dim[0].
        String[] dim = new String[nDim];
        dim[0] = "V";
        for (int i = 1; i < nDim; i++) {
            dim[i] = "c" + String.valueOf(i);
        }
        return dim;
    }

    protected WeakConstrProp getWeakConstrProp() {
        // Weak constraints are declared only on the boundary level, one below the maximum space
        // dimension.
        return new WeakConstrSpecProp(new int[] { getSDimMax() - 1 }, this);
    }

    protected void setPropsFromSubmode(String conf) {
        getProp("equform").set(conf);
    }

    public ModNavNode[] getModNavNodes(int sDim, String smooth) {
        String dDim = sDim + "D";
        String axiStr = "";
        if (smooth.startsWith("axi")) {
            dDim += " " + FlLocale.getString("axial_symmetry");
            axiStr = "axi";
        }
        // Create analysis string part
        String tssastr = FlLocale.getString("tssastr_xD#" + dDim + ".");
        String tastr = FlLocale.getString("tastr_xD#" + dDim + ".");
        String transstr = FlLocale.getString("transstr_xD#" + dDim + ".");

        // Create nav nodes
        GuiDefaults solImp = new GuiDefaults();
        // Both stationary nodes share this nonlinear GuiDefaults object, while the transient node
        // gets its own time-dependent one.
        setSolverDefaults(solImp, "nonlin", sDim);
        NewApplNode nan1 = new NewApplNode(analysisProps("static"), "nernstpl", "massbal",
                "Nernst-Planck", "modnav_npek" + axiStr, "#" + FlLocale.getString("NernstPl_descr")
                        + tssastr, 7);
        // Both nan2 and nan3 name "nernstpl", the identifier given to nan1.
        NewApplNode nan2 = new NewApplNode(analysisProps("static"), "nernstplstat", "nernstpl",
                "Steady-state_analysis", null, "#" + FlLocale.getString("NernstPl_descr") + tastr);
        nan1.setGuiDefaults(solImp);
        nan2.setGuiDefaults(solImp);

        GuiDefaults solImpTrans = new GuiDefaults();
        setSolverDefaults(solImpTrans, "time", sDim);
        NewApplNode nan3 = new NewApplNode(analysisProps("time"), "nernstpltime", "nernstpl",
                "Transient_analysis", null, "#" + FlLocale.getString("NernstPl_descr") + transstr);
        nan3.setGuiDefaults(solImpTrans);
        return new ModNavNode[] { nan1, nan2, nan3 };
    }

    public ApplEqu[] applEqu(AppSpec spec) {
        // Index 0 holds the boundary equation and index 1 the domain equation, in the same order
        // as getEDims.
        ApplEqu[] appl = new ApplEqu[2];
        appl[1] = new NernstPl_Equ(this, spec, diffusion);
        appl[0] = new NernstPl_Bnd(this, spec);
        return appl;
    }

    private ApplProp[] analysisProps(String an) {
        ApplProp[] pr = new ApplProp[2];
        pr[0] = new AnalysisTypeProp(an);
        // The default is "noncons", the only form for which globalCompute adds continuity terms.
        pr[1] = new ApplProp("equform", "Equation_form", new String[] { "cons", "noncons" },
                new String[] { "Conservative", "Non-conservative" }, "noncons");
        return pr;
    }

    public ApplProp[] defaultApplProp() {
        return analysisProps("time");
    }

    public ApplProp getAnalysisProp() {
        return getProp("analysis");
    }

    public AppSpec appSpec() {
        final int SDimMax = getSDimMax();
        // iEnd is the index of the last dependent variable.
        final int iEnd = getDim().length - 1;
        ChemSpec spec = new NernstPl_Spec(SDimMax, iEnd, diffusion, this);
        spec.addVelocitySpecs(this, SDimMax);
        spec.addIonSpecs(this, SDimMax, iEnd);
        spec.addStabilizationSpecs(SDimMax, iEnd);
        // An empty relExpr coefficient is added on both the domain and boundary levels.
        spec.add(SDimMax, "relExpr", new FullCoeffSpec(0, 1, ""));
        spec.add(SDimMax - 1, "relExpr", new FullCoeffSpec(0, 1, ""));
        return spec;
    }

    public Variables defaultVar() {
        Variables var = new Variables();
        var.set("F", "96485.3415", "Faraday's_constant"); // Faraday's constant [C/mol]

        // Base dimension powers of the Faraday constant
        var.setBaseDimPowers("F", new int[] { 0, 0, 1, 1, 0, 0, -1, 0 });
        return var;
    }

    public EquDlgTab[] getEquTabs(int iOther, EquDlg dlg) {
        final int nsd = this.getNSDims();
        final int depVar = this.getCoeffDims(iOther);
        final String[] thisDim = this.getDim();
        // Every dependent variable except index 1: {V, c1, c2, c3} with depVar 4 gives {V, c2,
        // c3}. depVar must be at least 2.
        final String[] dimallphabnd = new String[depVar - 1];
        dimallphabnd[0] = thisDim[0];
        for (int i = 1; i < depVar - 1; i++) {
            dimallphabnd[i] = thisDim[i + 1];
        }
        EquTab[] tab;
        if (iOther == nsd) {
            // On the domain there are depVar-1 species tabs, then an init tab and an element tab.
            // For depVar 3, tabs 0 and 1 use c1 and c2, tab 2 is init and tab 3 is element.
            tab = new EquTab[depVar + 1];
            for (int i = 0; i < tab.length - 2; i++) {
                tab[i] = new NernstPl_EquTab(dlg, this, diffusion, this.getDim(this, i), i);
            }
            tab[tab.length - 2] = new InitEquTab(dlg, this, dimallphabnd) {
                // The initial-value tab lists the other mode's domain-level computed variables.
                protected String[] allDims(ApplMode other) {
                    final int nsds = other.getSDimMax();
                    return other.getEqu(nsds).dimCompute();
                }
            };
            tab[tab.length - 1] = new ElemEquTab(dlg, this, nsd);
        } else {
            // On the boundary, tab 0 covers current and potential, and tabs 1 onward are species
            // tabs numbered i+1. For depVar 3 this gives two tabs, the second built with 2.
            tab = new EquTab[depVar - 1];
            tab[0] = NernstPl_BndTab.CurrPotTab(dlg, this);
            for (int i = 1; i < tab.length; i++) {
                tab[i] = NernstPl_BndTab.SpeciesTab(dlg, this, i + 1);
            }

        }
        return tab;
    }

    public EquDescription getEquDescription(int iOther, EquDlg dlg) {
        final int nsd = this.getNSDims();
        EquDescription descr;
        if (nsd == iOther) {
            descr = new NernstPl_EquDescr(this, dlg);
        } else {
            descr = new NernstPl_BndDescr(this, dlg);
        }
        return descr;
    }

    public VarData varData(Fem fem, int[] elementsUsed, boolean nullFix) {
        return new NernstPl_VarData(fem, this, diffusion, nullFix);
    }

    public void globalCompute(Fem fem, int[] ss) {
        // Extra continuity terms are only needed for the non-conservative form.
        if (isPseudo() || this.getBorder() || !getProp("equform").equals("noncons")) {
            return;
        }

        final String ax = this.getSDim().getRadialAxis();
        // The variables come from the boundary level.
        String[] dim = this.getEqu(getNSDims() - 1).dimCompute().clone();
        String[] res = new String[dim.length];

        final String[] ud = { "u", "d" };
        final String nx = "n";
        final String[] axes = this.getSDim().sDimCompute();
        final String[] h = { "_up", "_down" };
        final String[] u = { "u", "v", "w" };
        String[] sum = new String[2];
        // sum[0] is built from the "u" prefix with "_up", and sum[1] from "d" with "_down". With
        // axes {r, z}, sum[0] is "unr*<u>_up+unz*<v>_up", where <u> is getAssign("u").
        for (int i = 0; i < 2; i++) {
            sum[i] = "";
            for (int j = 0; j < axes.length; j++) {
                if (j > 0) {
                    sum[i] += "+";
                }
                sum[i] += ud[i] + nx + axes[j] + "*" + this.getAssign(u[j]) + h[i];
            }
        }
        // The first variable gets no term; each other variable ci gets ax*(sum0+sum1)*ci*ci_test.
        res[0] = "0";
        for (int i = 1; i < dim.length; i++) {
            res[i] = ax + "*(" + sum[0] + "+" + sum[1] + ")*" + dim[i] + "*" + dim[i] + "_test";
        }
        ChemUtil.nonConservativeContinuity(this, fem, ss, res);
    }

    /**
     * Returns the dependent variable at position iter + 1 of the given mode.
     */
    public String getDim(final ApplMode amOne, int iter) {
        // With default naming, iter 0 gives "c1", matching the tab order in getEquTabs.
        return amOne.getDim()[iter + 1];
    }

    /**
     * For models from older versions, inserts the variable application + "c1" at
     * position 1 of the dependent variables.
     */
    public String[] updateDim(Fem fem, String[] dim, String application, ModelImporter mi) {
        FlVersion importedVersion = mi.getMivalioVersion();
        // Because && binds tighter than ||, the build < 158 limit applies only to 3.1, so every
        // 2.3 and 3.0 import is updated.
        if (importedVersion != null
                && (importedVersion.isMivalio23() || importedVersion.isMivalio30() || importedVersion
                        .isMivalio31()
                        && importedVersion.build() < 158)) {
            // Elements from index 1 shift up by one, so {a, b} becomes {a, application+"c1", b}.
            String[] newdim = new String[dim.length + 1];
            newdim[0] = dim[0];
            for (int i = 2; i < newdim.length; i++) {
                newdim[i] = dim[i - 1];
            }
            newdim[1] = application + "c1";
            return newdim;
        } else {
            return dim;
        }
    }

    public RelImportInfo getRelImportInfo() {
        // Uses the same abbreviation as defaultAbbrev.
        return new RelImportInfo(RelImportInfo.MASSBAL, "chnp");
    }
}
