/*
 * Defines the convection and diffusion application mode. It names the mode, its per-species
 * dependent variables and its element dimensions. It builds the model navigator entries and hands
 * out the equation objects, coefficient specification, dialog tabs and variable data that the
 * framework asks for. The boundary equation built in applEqu also supplies the convective flux
 * strings that globalCompute feeds into the non-conservative continuity term. Properties created
 * by ApplProp (analysis type, equation form, and equilibrium when relation import info exists) are
 * read back by name through getProp, so the names used there and in globalCompute must agree.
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
import com.mivalio.api.server.XFemImporter;
import com.mivalio.controls.FlLocale;
import com.mivalio.util.FlStringList;

public class ConvDiff extends ChemApplMode {

  /**
   * Shared diffusion anisotropy descriptor passed to the domain equation, the spec, the equation
   * tabs and the variables, so all of them name the diffusion coefficient the same way.
   */
  protected static final Anisotropy diffusionAnisotropy =
          new Anisotropy("D", "dtensor", "dtype", "Diffusion_coefficient",
          "1", "D");

  public ConvDiff(EmptyApplModeArgs args) {
    super(args);
  }

  public ConvDiff(ApplModeArgs args) {
    // The spatial dimension comes from the first frame, so args.frames must hold at least one
    // frame.
    super(args, args.frames.elementAt(0).getNSDims());
  }

  public String getName() {
    return "Convection_and_Diffusion";
  }

  public String getForm() {
    return "coefficient";
  }

  public int[] getEDims() {
    // Element dimensions are the boundary and the subdomain; for example, sdim 2 gives {1, 2}.
    int sdim = getNSDims();
    return new int[] { sdim-1, sdim };
  }

  public ElemInfo elemInfo() {
    return new FlPDE_ElemInfo();
  }

  public String defaultAbbrev() {
    return "chcd";
  }

  /** Return a default array of independent variable names */
  public String[] defaultDim(int nDim) {
    // A single species is named c; otherwise the names are numbered from 1, so nDim 3 gives c1, c2
    // and c3.
    if (nDim == 1)
      return new String[] {"c"};
    String[] res = new String[nDim];
    for (int i=0; i<nDim; i++)
      res[i] = "c" + String.valueOf(i+1);
    return res;
  }
  
  public boolean isVarDims() {
    return true;
  }

  protected void setPropsFromSubmode(String type) {
    // The submode string becomes the equation form, which globalCompute and the boundary compute
    // later test against cons and noncons.
    getProp("equform").set(type); // should be "cons" or "noncons"
  }

  public ModNavNode[] getModNavNodes(int nDim, String type) {
    String subTypeStr = nDim+"D";
    String sTypePrefix = "";
    // Axisymmetric types add a localized suffix to the description and the prefix axi to the key
    // built from modnav_cd.
    if (type.startsWith("axi")) {
      subTypeStr = subTypeStr + " " + FlLocale.getString("axial_symmetry");
      sTypePrefix="axi";
    }

    String str = FlLocale.getString("tssastr_xD#"+subTypeStr+".");
    String addInfo = "#" + FlLocale.getString("ConvDiff_descr") + str;
    // The first three nodes sit under the massbal group: a parent entry plus steady-state and
    // transient children, linked through the tag convdiffChem.
    NewApplNode tssaNode = new NewApplNode(ApplProp("static"), "convdiffChem", "massbal", "Convection_and_Diffusion", "modnav_cd" + sTypePrefix, addInfo, 9);

    str = FlLocale.getString("tastr_xD#"+subTypeStr+".");
    addInfo = "#" + FlLocale.getString("ConvDiff_descr") + str;
    NewApplNode tstaNode = new NewApplNode(ApplProp("static"), "convdiffstatChem", "convdiffChem", "Steady-state_analysis", null, addInfo);

    addInfo = "#" + FlLocale.getString("ConvDiff_descr") + FlLocale.getString("transstr_xD#"+subTypeStr+".");
    NewApplNode tsNode = new NewApplNode(ApplProp("time"), "convdifftimeChem", "convdiffChem", "Transient_analysis", null, addInfo);

    // Both stationary nodes share a nonlinear solver default, and the transient node gets a
    // time-dependent one.
    GuiDefaults gd = new GuiDefaults();
    setSolverDefaults(gd, "nonlin", nDim);
    tssaNode.setGuiDefaults(gd);
    tstaNode.setGuiDefaults(gd);
    GuiDefaults gdts = new GuiDefaults();
    setSolverDefaults(gdts, "time", nDim);
    tsNode.setGuiDefaults(gdts);

    // MEMS nav nodes
    str = FlLocale.getString("tssastr_xD#"+subTypeStr+".");
    addInfo = "#" + FlLocale.getString("ConvDiff_descr") + str;
    // The MEMS copies reuse the same descriptions and defaults; their child tags are derived from
    // the parent tag, giving convdiffMems_stat and convdiffMems_time.
    NewApplNode tssaNode1 = new NewApplNode(ApplProp("static"), "convdiffMems", "mems_microfluidics", "Convection_and_Diffusion", "modnav_cd" + sTypePrefix, addInfo, 5);

    str = FlLocale.getString("tastr_xD#"+subTypeStr+".");
    addInfo = "#" + FlLocale.getString("ConvDiff_descr") + str;
    NewApplNode tstaNode1 = new NewApplNode(ApplProp("static"), tssaNode1.getTag() + "_stat", tssaNode1.getTag(), "Steady-state_analysis", null, addInfo);

    addInfo = "#" + FlLocale.getString("ConvDiff_descr") + FlLocale.getString("transstr_xD#"+subTypeStr+".");
    NewApplNode tsNode1 = new NewApplNode(ApplProp("time"), tssaNode1.getTag() + "_time", tssaNode1.getTag(), "Transient_analysis", null, addInfo);

    tssaNode1.setGuiDefaults(gd);
    tstaNode1.setGuiDefaults(gd);
    tsNode1.setGuiDefaults(gdts);

    return new ModNavNode[] { tssaNode, tstaNode, tsNode, 
	    tssaNode1, tstaNode1, tsNode1
    };
  }

  public void setSolverDefaults(GuiDefaults gd, String type, int nDim) {
    gd.setSolver(type);
    // Only 3D models switch the linear solver to gmres with amg; other dimensions keep whatever
    // GuiDefaults holds.
    if (nDim == 3)
      gd.setLinSolDefaults("gmres", "amg", "off");
  }

  public ApplEqu[] applEqu(AppSpec appSpec) {
    // Index 0 holds the boundary equation and index 1 the domain equation; globalCompute and
    // ConvDiff_Bnd reach the boundary one through getEqu(sdim-1) and cast it to ConvDiff_Bnd.
    ApplEqu[] equs = new ApplEqu[2];
    equs[1] = new ConvDiff_Equ(this, appSpec, diffusionAnisotropy);
    equs[0] = new ConvDiff_Bnd(this, appSpec);
    return equs;
  }

  public ApplProp[] ApplProp(String type) {
    AnalysisTypeProp ats = new AnalysisTypeProp(type);
    // The equation form defaults to noncons, which enables the extra flux terms in globalCompute
    // and in the boundary conditions.
    ApplProp equForm = new ApplProp("equform", "Equation_form",
				    new String[] { "cons", "noncons" },
				    new String[] { "Conservative",
						   "Non-conservative" },
				    "noncons");
    EquilibriumProp eq = new EquilibriumProp();

    // In ConvDiff itself getRelImportInfo never returns null, so three properties come back; a
    // subclass that returns null gets only analysis and form.
    if (getRelImportInfo() != null)
      return new ApplProp[] { ats, equForm, eq };
    return new ApplProp[] { ats, equForm };
  }

  public ApplProp[] defaultApplProp() {
    String timeS = "time";
    return ApplProp(timeS);
  }

  public ApplProp getAnalysisProp() {
    return (getProp("analysis"));
  }

  public AppSpec appSpec() {
    int sdim = getSDimMax();
    int dDim = getDim().length;
    ChemSpec appSpec = new ConvDiff_Spec(sdim, dDim, diffusionAnisotropy, this);
    appSpec.addVelocityComponentSpecs(this, sdim, dDim);
    appSpec.addStabilizationSpecs(sdim, dDim);

    // Mass balance relation import adds an empty relExpr coefficient on both the subdomain and the
    // boundary; with this class's getRelImportInfo the test always passes.
    if (getRelImportInfo() != null &&
	getRelImportInfo().getType().equals(RelImportInfo.MASSBAL)) {
      appSpec.add(sdim, "relExpr", new FullCoeffSpec(0, 1, ""));
      appSpec.add(sdim-1, "relExpr", new FullCoeffSpec(0, 1, ""));
    }

    return appSpec;
  }

  public EquDlgTab[] getEquTabs(int eqTabInd, EquDlg equDlg) {
    int sdim = getNSDims();
    int cdims = getCoeffDims(eqTabInd);
    String[] dims = this.getDim();
    EquTab[] res;

    // The subdomain dialog gets one tab per coefficient dimension, with the init and element tabs
    // at the end. For example, cdims 2 gives four tabs, with init at index 2 and element at index
    // 3. Boundary dialogs get only one boundary tab per coefficient dimension.
    if (eqTabInd == sdim) {
      res = new EquTab[cdims+2];
      for (int i=0; i<cdims; i++)
	res[i] = new ConvDiff_EquTab(equDlg, this, diffusionAnisotropy, this.getDim()[i], i);
      res[res.length-2] = new InitEquTab(equDlg, this, dims);
      res[res.length-1] = new ElemEquTab(equDlg, this, sdim);
    } else {
      res = new EquTab[cdims];
      for (int i=0; i<cdims; i++) {
	res[i] = new ConvDiff_BndTab(equDlg, this, i);
      }
    }

    return res;
  }

  public EquDescription getEquDescription(int eqIndex, EquDlg equDlg) {
    if (this.getNSDims() == eqIndex)
      return new ConvDiff_EquDescr(this, equDlg);
    else
      return new ConvDiff_BndDescr(this, equDlg);
  }

  public VarData varData(Fem fem, int[] shape, boolean modifyFem) {
    return new ChemModeVariables(fem, this, diffusionAnisotropy, modifyFem);
  }

  public void globalCompute(Fem fem, int[] pmInds) {
    // The extra continuity term is added only for a non-pseudo, non-border mode in
    // non-conservative form whose equilibrium property is absent or not on.
    if (!isPseudo() && !getBorder() && getProp("equform").equals("noncons") &&
	(getProp("equilibrium") == null ||
	 !getProp("equilibrium").equals("on"))) {
      int sdim = getNSDims();
      String[] dims = getEqu(sdim-1).dimCompute();
      String[] fluxStrings = new String[dims.length];

      // Each species contributes its boundary flux times the variable and its test function; for
      // species c the string ends in *c*c_test.
      for (int i=0; i<dims.length; i++)
        fluxStrings[i] = ((ConvDiff_Bnd) getEqu(sdim-1)).fluxExpression(i) +
                         "*" + dims[i] + "*" + dims[i] + "_test";

      ChemUtil.nonConservativeContinuity(this, fem, pmInds, fluxStrings);
    }
  }

  public boolean isConvDiff() {return true;}

  protected void updateProperties(XFemImporter importer, FlStringList errMsgs) {

    // Legacy imports pass the equilibrium property through negateForLegacy; the cast relies on
    // that property existing, which ApplProp only adds when relation import info is present.
    if (getRelImportInfo() != null)
      ((EquilibriumProp) getProp("equilibrium")).negateForLegacy(importer);
  }

  public String[] getModules() {
    return new String[] {"CHEM", "MEMS"};
  }

  public RelImportInfo getRelImportInfo() {
    return new RelImportInfo(RelImportInfo.MASSBAL, "chcd");
  }
}
