/*
 * Defines the diffusion application mode for chemical species, answering the framework's queries
 * for its name, properties, navigator entries, equations, specification, dialog tabs, descriptions
 * and variables. One static anisotropy object, naming the diffusion coefficient D and its tensor
 * and type properties, is handed to the equation, specification, species tab and variable classes,
 * so they agree on those names. Subdomain and boundary levels are told apart by comparing a
 * requested dimension with getNSDims.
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
import com.mivalio.api.client.GroupNode;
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
import com.mivalio.api.server.XFemImporter;
import com.mivalio.controls.FlLocale;
import com.mivalio.util.FlStringList;

public class Diffusion extends ChemApplMode {

  private static final Anisotropy diffusionTensor =
    new Anisotropy("D", "dtensor", "dtype", "Diffusion_coefficient", "1", "D");

  /** Create a new instance. */
  public Diffusion(EmptyApplModeArgs args) {
    super(args);
  }

  /** Create a new instance. */
  public Diffusion(ApplModeArgs args) {
    // Takes the number of space dimensions from the first frame in the arguments.
    super(args, args.frames.get(0).getNSDims());
  }

  /**
   * Return the application mode name.
   */
  public String getName() {
    return "Diffusion";
  }

  /**
   * Return the application mode form, "coefficient" or "weak".
   */
  public String getForm() {
    return "coefficient";
  }

  /**
   * Return the element dimensions.
   */
  public int[] getEDims() {
    // Boundaries and subdomains: a 2D model gives {1, 2}.
    int nsd = getNSDims();
    return new int[]{nsd - 1, nsd};
  }

  public ElemInfo elemInfo() {
    return new FlPDE_ElemInfo();
  }

  /**
   * Default variable name abbreviation.
   */
  public String defaultAbbrev() {
    return "chdi";
  }

  /**
   * Return the default dependent variables.
   */
  public String[] defaultDim(int nc) {
    // A single species is named c; otherwise names are numbered from 1, so nc = 3 gives c1, c2, c3
    // and nc = 0 gives an empty array.
    if (nc == 1) {
      return new String[]{"c"};
    } else {
      String[] f = new String[nc];
      for (int i = 0; i < nc; i++) {
        f[i] = "c" + String.valueOf(i + 1);
      }
      return f;
    }
  }

  /**
   * The variable number of dependent variables for this application
   * mode?
   */
  public boolean isVarDims() {
    return true;
  }

  protected ApplProp[] buildProps(String defAnalysis) {
    // The analysis property starts at defAnalysis, and the equilibrium property is included only
    // when relational import info is present.
    AnalysisTypeProp analysis = new AnalysisTypeProp(defAnalysis);
    String[] dim = getDim();
    String[] notFrozenList = new String[]{};
    if (dim != null) {
      notFrozenList = new String[dim.length];
      for (int it = 0; it<dim.length; it++) {
        notFrozenList[it] = getAssign("ndflux_" + dim[it]);
      }
    }

    EquilibriumProp equProp = new EquilibriumProp();
    if (getRelImportInfo() != null) {
      return new ApplProp[]{analysis, equProp};
    } else {
      return new ApplProp[]{analysis};
    }
  }

  /**
   * Return the default application properties.
   */
  public ApplProp[] defaultApplProp() {
    // New models default to transient analysis.
    return buildProps("time");
  }

  public ApplProp getAnalysisProp() {
    return getProp("analysis");
  }

  /**
   * Return the model navigator nodes.
   */
  public ModNavNode[] getModNavNodes(int sdim, String comp) {
    GroupNode energybal = new GroupNode("energybal", "chem", "Energy_Transport",
                                        null, "Energybal_descr");
    GroupNode massbal = new GroupNode("massbal", "chem", "Mass_Transport",
                                      null, "Massbal_descr");

    // For example sdim 2 with an "axi" component gives "2D" plus the localized axial symmetry
    // text, and the modnav_di argument below gains the axi suffix.
    String dim = String.valueOf(sdim) + "D";
    String comp1 = "";
    if (comp.startsWith("axi")) {
      dim = dim + " " + FlLocale.getString("axial_symmetry");
      comp1 = "axi";
    }

    String tssaDescr = FlLocale.getString("tssastr_xD#" + dim + ".");
    String tDescr = FlLocale.getString("tastr_xD#" + dim + ".");
    String transDescr = FlLocale.getString("transstr_xD#" + dim + ".");
    // The parent diffusion node sits under the massbal group, with the steady-state and transient
    // nodes under it; only the transient node uses time as its default analysis.
    NewApplNode diffusion =
      new NewApplNode(buildProps("static"), "diffusionChem", "massbal", "Diffusion",
                      "modnav_di" + comp1,
                      "#" + FlLocale.getString("Diffusion_descr") + tssaDescr, 10);
    NewApplNode diffusionStat =
      new NewApplNode(buildProps("static"), "diffusion_statChem", "diffusionChem",
                      "Steady-state_analysis",
                      null, "#" + FlLocale.getString("Diffusion_descr") + tDescr);
    NewApplNode diffusionTime =
      new NewApplNode(buildProps("time"), "diffusion_timeChem", "diffusionChem",
                      "Transient_analysis",
                      null, "#" + FlLocale.getString("Diffusion_descr") + transDescr);

    GuiDefaults nonlinDefaults = new GuiDefaults();
    GuiDefaults timeDefaults = new GuiDefaults();
    setSolverDefaults(nonlinDefaults, "nonlin", sdim);
    setSolverDefaults(timeDefaults, "time", sdim);

    // The parent and steady-state nodes share one nonlinear defaults object, so a change to it
    // affects both.
    diffusion.setGuiDefaults(nonlinDefaults);
    diffusionStat.setGuiDefaults(nonlinDefaults);
    diffusionTime.setGuiDefaults(timeDefaults);

    return new ModNavNode[] { energybal, massbal, diffusion, diffusionStat,
                              diffusionTime };
  }

  public void setSolverDefaults(GuiDefaults defs, String solType, int sdim) {
    defs.setSolver(solType);
    // Only 3D models get these linear solver defaults; lower dimensions keep whatever GuiDefaults
    // holds.
    if (sdim==3) {
      defs.setLinSolDefaults("cg", "amg", "auto");
    }
  }

  /**
   * Return the equation array.
   */
  public ApplEqu[] applEqu(AppSpec appSpec) {
    // The boundary equation goes at index 0 and the subdomain equation at index 1, the same order
    // as getEDims.
    ApplEqu[] equ = new ApplEqu[2];
    equ[1] = new Diffusion_Equ(this, appSpec, diffusionTensor);
    equ[0] = new Diffusion_Bnd(this, appSpec);
    return equ;
  }

  /**
   * Return a specification describing all components of the application mode.
   */
  public AppSpec appSpec() {
    int maxSdim = getSDimMax();
    int nEqu = getDim().length;

    ChemSpec spec = new Diffusion_Spec(maxSdim, nEqu, diffusionTensor, this);
    // For a mass balance relational import, a relExpr coefficient is added on subdomains and on
    // boundaries.
    if (getRelImportInfo() != null &&
        getRelImportInfo().getType().equals(RelImportInfo.MASSBAL)) {
      spec.add(maxSdim, "relExpr", new FullCoeffSpec(0, 1, ""));
      spec.add(maxSdim - 1, "relExpr", new FullCoeffSpec(0, 1, ""));
    }
    return spec;
  }

  /**
   * Return the equation tabs for the given dimension.
   */
  public EquDlgTab[] getEquTabs(int sdim, EquDlg dlg) {
    int nsd = getNSDims();
    int ncoeff = getCoeffDims(sdim);
    String[] dim = getDim();
    EquDlgTab[] equTabs;
    // Subdomains get one tab per coefficient dimension followed by the initial value and element
    // tabs, so ncoeff = 2 gives four tabs with init at index 2; boundaries get only the
    // per-coefficient tabs.
    if (sdim == nsd) {
      equTabs = new EquTab[ncoeff + 2];
      for (int comp = 0; comp < ncoeff; comp++) {
        equTabs[comp] = new Diffusion_EquTab(dlg, this, diffusionTensor, comp);
      }
      equTabs[equTabs.length - 2] = new InitEquTab(dlg, this, dim);
      equTabs[equTabs.length - 1] = new ElemEquTab(dlg, this, nsd);
    } else {
      equTabs = new EquTab[ncoeff];
      for (int comp = 0; comp < ncoeff; comp++) {
        equTabs[comp] = new Diffusion_BndTab(dlg, this, comp);
      }
    }
    return equTabs;
  }

  /**
   * Return an object describing the equations of a group of subdomains of
   * a certain dimension.
   */
  public EquDescription getEquDescription(int sdim, EquDlg dlg) {
    // Equal dimensions mean subdomains; any other value gets the boundary description.
    if (getNSDims() == sdim) {
      return new Diffusion_EquDescr(this, dlg);
    } else {
      return new Diffusion_BndDescr(this, dlg);
    }
  }

  /**
   * Return an object describing the variables of the application mode.
   */
  public VarData varData(Fem fem, int[] solNumbers, boolean isAxi) {
    return new ChemSpeciesVars(fem, this, diffusionTensor, isAxi);
  }

  /**
   * This application mode is a diffusion mode.
   */
  public boolean isDiffusion() {
    return true;
  }

  /**
   * Updates the equilibrium property from the importer.
   */
  protected void updateProperties(XFemImporter importv, FlStringList oldModes) {
    // Runs only with relational import info and expects the equilibrium property to be an
    // EquilibriumProp, which buildProps adds in that case.
    if (getRelImportInfo() != null) {
      EquilibriumProp equprop = (EquilibriumProp)getProp("equilibrium");
      equprop.negateForLegacy(importv);
    }
  }

  public RelImportInfo getRelImportInfo() {
    // A new object is built on each call, of mass balance type and with the same abbreviation as
    // defaultAbbrev.
    return new RelImportInfo(RelImportInfo.MASSBAL, "chdi");
  }

}
