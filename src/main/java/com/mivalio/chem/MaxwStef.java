/*
 * Maxwell-Stefan diffusion-and-convection application mode built on ChemApplMode. Its dependent
 * variables are named w1..wn, and it needs at least two of them. It supplies navigator nodes for
 * stationary and transient analysis, the analysis and equation-form properties, and coefficient
 * specs by element dimension. The boundary and domain equations come back from applEqu, with
 * matching dialog tabs and descriptions. At solve time, varData hands variables to
 * MaxwellStefanMode. For the non-conservative form, globalCompute adds continuity terms built from
 * the boundary fluxes. elemCompute adds a symmetric-matrix element once there are more than three
 * species.
 */
package com.mivalio.chem;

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
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ApplModeArgs;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.Elem;
import com.mivalio.api.server.ElemInfo;
import com.mivalio.api.server.EmptyApplModeArgs;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FullCoeffSpec;
import com.mivalio.api.server.ModelImporter;
import com.mivalio.api.server.RelImportInfo;
import com.mivalio.api.server.VarData;
import com.mivalio.api.server.XFemImporter;
import com.mivalio.controls.FlLocale;
import com.mivalio.util.FlException;
import com.mivalio.util.FlStringList;
import com.mivalio.util.FlStringUtil;

import java.util.HashSet;

public class MaxwStef extends ChemApplMode {
  public MaxwStef(EmptyApplModeArgs args) {
    super(args);
  }

  public MaxwStef(ApplModeArgs args) {
    // Passes the space-dimension count of the first frame to the superclass.
    super(args, args.frames.get(0).getNSDims());
  }

  public String getName() {
    return "Maxwell-Stefan_Diffusion_and_Convection";
  }

  public String getForm() {
    return "coefficient";
  }

  /**
   * Fewer than four dependent variables gives "general", otherwise "weak". For example, w1..w3
   * gives "general" and w1..w4 gives "weak".
   */
  public String getOutForm() {
    String outForm = new String();
    if (this.getDim().length < 4)
      outForm = "general";
    else
      outForm = "weak";
    return outForm;
  }

  /**
   * Returns the boundary and domain dimensions. For example, 2 space dimensions gives {1, 2}.
   */
  public int[] getEDims() {
    int nSDim = this.getNSDims();
    return new int[] {nSDim-1, nSDim};
  }

  public ElemInfo elemInfo() {
    return new FlPDE_ElemInfo();
  }

  public String defaultAbbrev() {
    return "chms";
  }

  public int defaultCoeffDims() {
    return 2;
  }

  public String[] defaultDim(int nDim) {
    // For example, nDim 3 gives {"w1", "w2", "w3"}.
    String[] res = new String[nDim];
    for (int i = 0; i < nDim; i++)
      res[i] = "w"+String.valueOf(i+1);
    return res;
  }

  protected void setPropsFromSubmode(String subm) {
    // The submode string is stored directly as the equation-form value.
    getProp("equform").set(subm);
  }

  public ModNavNode[] getModNavNodes(int sDim, String axialStart) {
    String specString = String.valueOf(sDim) + "D";

    String nlhelp;
    String shelp;
    String ahelp;
    String symmStr2 = "";
    if (axialStart.startsWith("axi")) {
      specString += " " + FlLocale.getString("axial_symmetry");
      // The suffix goes onto the fifth argument of the parent node only; its children pass null
      // there.
      symmStr2 = "axi";
    }
    nlhelp = FlLocale.getString("tssastr_xD#" + specString + ".");
    shelp  = FlLocale.getString("tastr_xD#" + specString + ".");
    ahelp  = FlLocale.getString("transstr_xD#" + specString + ".");
    GuiDefaults gdefs = new GuiDefaults();
    this.setSolverDefaults(gdefs, "nonlin", sDim);
    NewApplNode appl1 = new NewApplNode(this.makeApplProps("static"),
      "maxwstef", "massbal", "Maxwell-Stefan_Diffusion_and_Convection",
      "modnav_mcd" + symmStr2, "#" + FlLocale.getString("MaxwStef_descr")+nlhelp, 8);
    NewApplNode appl2 = new NewApplNode(this.makeApplProps("static"),
      "maxwstefstat", "maxwstef", "Steady-state_analysis", null,
      "#" + FlLocale.getString("MaxwStef_descr")+shelp);
    // Both stationary-related nodes hold the same defaults object, so changes to it affect both.
    appl1.setGuiDefaults(gdefs);
    appl2.setGuiDefaults(gdefs);

    //// Time-dependent
    gdefs = new GuiDefaults();
    // The fresh object created just above keeps the time settings out of the defaults shared by
    // appl1 and appl2.
    this.setSolverDefaults(gdefs, "time", sDim);
    NewApplNode appl3 = new NewApplNode(this.makeApplProps("time"),
      "maxwsteftime", "maxwstef", "Transient_analysis", null,
      "#" + FlLocale.getString("MaxwStef_descr")+ahelp);
    appl3.setGuiDefaults(gdefs);
    return new ModNavNode[] {appl1, appl2, appl3};
  }

  public ApplEqu[] applEqu(AppSpec appSpec) {
    // Index 0 holds the boundary equation and index 1 the domain equation.
    ApplEqu[] res = new ApplEqu[2];
    res[1] = new MaxwStef_Equ(this, appSpec);
    res[0] = new ConvDiff_Bnd(this, appSpec);
    return res;
  }

  private ApplProp[] makeApplProps(String anType) {
    ApplProp[] res = new ApplProp[2];
    res[0] = new AnalysisTypeProp(anType);

    // Choices are conservative or non-conservative, with non-conservative as the default.
    // globalCompute reads this property.
    res[1] = new ApplProp("equform","Equation_form",
                          new String[] {"cons", "noncons"},
                          new String[] {"Conservative", "Non-conservative"},
                          "noncons");
    return res;
  }

  public ApplProp[] defaultApplProp() {
    // Without a submode, the properties default to transient analysis.
    return this.makeApplProps("time");
  }
  /** Get the application property defining analysis */
  public ApplProp getAnalysisProp() {
    return this.getProp("analysis");
  }

  public AppSpec appSpec() {
    int sDim = this.getSDimMax();
    int nSDims = this.getDim().length;
    ChemSpec res = new ChemSpec(sDim, nSDims) {
      // On the domain, pseudo modes also get the coefficient "u". On the boundary, only "w"
      // applies, and every other dimension gets none.
      public String[] oldCoefficients(ApplMode mode, int edim) {
        if (edim == mode.getSDimMax()) {
          if (((ChemApplMode) mode).isPseudo())
            return new String[] {"Mi", "Ri", "u"};
          return new String[] {"Mi", "Ri"};
        }
        if (edim == mode.getNSDims()-1)
          return new String[] {"w"};
        return new String[0];
      }

      public String[] getDomainDiffValues(ApplMode mode, int edim) {
        if (edim == mode.getNSDims()-1)
          return new String[] {"type"};
        return new String[0];
      }

      // Only "type" has listed values. Value index 0 always offers C, N and N0, adds Nc unless the
      // mode is pseudo, and adds ax when axisymmetric. Indices 3 and 50 offer C, dN and cont, and
      // anything else yields null.
      public String[][] getValidValues(ApplMode mode, int edim, String coeffName, int valueInd) {
        if (coeffName.equals("type")) {
          switch (valueInd) {
            case 0: {
              FlStringList values = new FlStringList(new String[] {"C", "N", "N0"});
              FlStringList descrs = new FlStringList(new String[] {"Mass_fraction", "Flux",
                "Insulation/Symmetry"});
              if (!((ChemApplMode) mode).isPseudo()) {
                values.add("Nc");
                descrs.add("Convective_flux");
              }
              if (mode.getSDim().isAxisymmetric()) {
                values.add("ax");
                descrs.add("Axial_symmetry");
              }
              return new String[][] {values.toArray(), descrs.toArray()};
            }
            case 3:
            case 50:
              return new String[][] {{"C", "dN", "cont"},
                {"Mass_fraction", "Flux_discontinuity", "Continuity"}};
            default:
              break;
          }
        }
        return null;
      }
    };
    res.addMaxwellStefanSpecs(this, sDim, nSDims);
    // This class always reports MASSBAL, so relExpr is added on domain and boundary.
    // MaxwStefPseudo returns null here and skips it.
    if (this.getRelImportInfo() != null &&
        this.getRelImportInfo().getType().equals(RelImportInfo.MASSBAL)) {
      res.add(sDim,   "relExpr", new FullCoeffSpec(0,1,""));
      res.add(sDim-1, "relExpr", new FullCoeffSpec(0,1,""));
    }
    return res;
  }
  
  public String[] checkDims(String[] dims, String[][] relImportedDims,
    ModelImporter fromFl3, String[] depVars, String context) throws FlException
  {
    String[] checked = super.checkDims(dims, relImportedDims, 
      fromFl3, depVars, context);
    // With no importer, too few variables is an error. During an import, it is reported and the
    // list is padded through fixCheckedDims with "fillup".
    if (checked.length < 2) {
      if (fromFl3 == null)
        throw new FlException("The_minimum_number_of_dependent_variables_is_2");
      fromFl3.error("must_have_at_least_2_dependent_variables"+"#"+context);
      return this.fixCheckedDims(checked, depVars, 
        fromFl3, "fillup", -1);
    }     
    return checked;
  }

  public EquDlgTab[] getEquTabs(int eqInd, EquDlg app) {
    int nSDims = this.getNSDims();
    int nEqs = this.getCoeffDims(eqInd);
    String[] dep = this.getDim();
    EquTab[] res;
    // The domain gets a general tab, one tab per equation, an init tab and an element tab. For
    // example, nEqs 3 gives 6 tabs, and the same nEqs gives the boundary 2 tabs.
    if (eqInd == nSDims) {
      res = new EquTab[nEqs+3]; // PDE_Equ[0] + equs + Init + Element
      res[0] = MaxwStef_EquTab.genTab(app, this);
      for (int i = 0; i < nEqs; i++)
        res[1+i] = MaxwStef_EquTab.coeffTab(app, this, i);
      // The init tab covers every dependent variable except the last.
      res[res.length-2] = new InitEquTab(app, this, FlStringUtil.truncate(dep, dep.length-1));
      res[res.length-1] = new ElemEquTab(app, this, nSDims);
    }
    else { // Bnd
      res = new EquTab[nEqs-1];
      for (int i = 0; i < nEqs-1; i++)
        res[i] = new ConvDiff_BndTab(app, this, i);
    }
    return res;
  }

  public EquDescription getEquDescription(int eq, EquDlg app) {
    // The domain index gets the domain description, and any other index gets the boundary one.
    if (this.getNSDims() == eq)
      return new MaxwStef_EquDescr(this, app);
    else
      return new MaxwStef_BndDescr(this, app);
  }

  public VarData varData(Fem fem, int[] solind, boolean isLin) 
  {
    return new MaxwellStefanMode(fem, this, isLin);
  }

  public void globalCompute(Fem fem, int[] solind) {
    // Continuity terms apply only when the mode is not pseudo, not a border, and in the
    // non-conservative form.
    if (this.isPseudo()) return;
    if (this.getBorder()) return;
    if (!this.getProp("equform").equals("noncons")) return;

    int lastDimInd = this.getNSDims()-1;
    String[] lastVars = this.getEqu(lastDimInd).dimCompute();

    String[] cont = new String[lastVars.length];
    String lastFluxes;
    // Each boundary variable gets its flux times itself times its test function. For example, flux
    // F on w1 gives "F*w1*w1_test".
    for (int i = 0; i < lastVars.length; i++) {
      lastFluxes = ((ConvDiff_Bnd) this.getEqu(lastDimInd)).fluxExpression(i);
      cont[i] = lastFluxes + "*" + lastVars[i] + "*" + lastVars[i]+"_test";
    }
    ChemUtil.nonConservativeContinuity(this, fem, solind, cont);
  }

  public Elem[] elemCompute(Fem fem, int[] solind) throws FlException {
    // The inverse is needed, and its M help variables exist, only beyond three species.
    if (getDim().length <= 3)
      return new Elem[0];
    // With more than three species, a single symmetric-matrix element is returned.
    Elem[] res = new Elem[1];
    res[0] = new SymmetricMatrixElem(fem, this);
    return res;
  }

  public boolean isVarDims() {
    return true;
  }

  public boolean isMaxwStef() {
    return true;
  }

  public int getPreferredDimension(String[] dimNames, HashSet entitled) {
    // Returns the index of the first name equal to "mass flux", else 0.
    for (int i=0; i<dimNames.length; i++)
      if (dimNames[i].equals("mass flux"))
        return i;
    return 0;
  }

  public RelImportInfo getRelImportInfo() {
    // Always MASSBAL with "chms", which makes appSpec add the relExpr coefficients.
    return new RelImportInfo(RelImportInfo.MASSBAL, "chms");
  }

  // ChemApplMode overrides

  public boolean numberOfDimsHaveChanged(XFemImporter imp)
  {
    // Reports a change when the superclass does or madeFrom23Model(imp) holds, otherwise false.
    if (super.numberOfDimsHaveChanged(imp))
      return true;
    if (madeFrom23Model(imp))
    return true;

    return false;
  }
    
    
}
