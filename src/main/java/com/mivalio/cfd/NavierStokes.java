/*
 * Defines a fluid-flow application mode whose settings (swirl, non-Newtonian, Brinkman, weak
 * compressibility, k-epsilon or k-omega turbulence, level-set or phase-field two-phase flow) come
 * from its property objects. The getters near the end decide which settings are in effect. The
 * other methods read them to choose the dependent-variable names, the property sets, the model
 * navigator entries with their solver defaults, the equation dialog tabs, and the per-domain,
 * boundary, edge and point equation objects. elemCompute assembles extra couplings: inlet
 * integrals, density and velocity integrals, and a CFL time-step estimate. The import hooks rename
 * or insert variables and values for files written by older releases. State shared between calls
 * is the static mode identifiers and dimInfo, the application modes cloned in appl2Fem, and the
 * heat mode set through setHeatAppl.
 */
package com.mivalio.cfd;

import com.mivalio.api.ConvCond;
import com.mivalio.api.ElemEquTab;
import com.mivalio.api.InitEquTab;
import com.mivalio.api.MovingMesh;
import com.mivalio.api.WeakConstrProp;
import com.mivalio.api.client.EquDescription;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquDlgTab;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.client.FlProperties;
import com.mivalio.api.client.GroupNode;
import com.mivalio.api.client.GuiDefaults;
import com.mivalio.api.client.ModNavNode;
import com.mivalio.api.client.MultiphysicsNode;
import com.mivalio.api.client.NewApplNode;
import com.mivalio.api.client.ParticleForce;
import com.mivalio.api.client.ParticleForceKhan;
import com.mivalio.api.client.SegCompInfo;
import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ApplModeArgs;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.CplEqu;
import com.mivalio.api.server.DomainClassifier;
import com.mivalio.api.server.Elem;
import com.mivalio.api.server.ElemDefaultProp;
import com.mivalio.api.server.ElemElConst;
import com.mivalio.api.server.ElemInfo;
import com.mivalio.api.server.EmptyApplModeArgs;
import com.mivalio.api.server.Equ;
import com.mivalio.api.server.ExtrElemCpl;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FullCoeffSpec;
import com.mivalio.api.server.ModelImporter;
import com.mivalio.api.server.RelImportInfo;
import com.mivalio.api.server.SDim;
import com.mivalio.api.server.ScalarElemCpl;
import com.mivalio.api.server.ShapeFcn;
import com.mivalio.api.server.VarData;
import com.mivalio.api.server.VariableExpression;
import com.mivalio.api.server.Variables;
import com.mivalio.api.server.XFemImporter;
import com.mivalio.chem.ConvDiff;
import com.mivalio.chem.AnalysisTypeProp;
import com.mivalio.chem.NavierStokesCoupling;
import com.mivalio.controls.FlLocale;
import com.mivalio.mems.InletData;
import com.mivalio.mems.LevelSetUtil;
import com.mivalio.mems.LevelSet_InitTab;
import com.mivalio.mems.PhaseFieldUtil;
import com.mivalio.mems.PhaseField_InitTab;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlStringList;
import com.mivalio.util.FlStringUtil;
import com.mivalio.util.FlVersion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Application mode for the chemical-engineering module's momentum transport; the constructors and
 * overrides below adapt the CfdApplMode base to the flow options held in its properties.
 */
public class NavierStokes extends CfdApplMode
{
  /**
   * Mode identifiers passed to createNavNodes to pick the property and solver presets; 0 means
   * plain Navier-Stokes. swirlMode and nonNewtonianMode get their values (1 and 3) in the static
   * block at the end of the class, and the rest are set here. All thirteen values differ, so only
   * one branch of createNavNodes' if-else chain can match a given mode.
   */
  private static int swirlMode;
  protected static int weakCompNsMode = 2;
  protected static int weakCompKeMode = 21;
  protected static int weakCompKwMode = 22;
  private static int nonNewtonianMode;
  protected static int brinkmanMode = 4;
  protected static int kEpsilonMode = 5;
  protected static int twophaseLevelSetMode = 6;
  protected static int twophaseLevelSetTurbMode = 7;
  protected static int kOmegaKMode = 8;
  protected static int kOmegaLogkMode = 9;
  protected static int phaseFieldMode = 10;
  protected static int phaseFieldTurbMode = 11;
  /**
   * Clones of the Fem's application modes, taken in appl2Fem and returned by getAppl; null until
   * appl2Fem has run.
   */
  private ApplMode[] appls;
  /**
   * Companion heat-transfer mode set through setHeatAppl; when non-null, elemCompute adds a
   * density integration coupling that is limited to the domains where the heat mode is active.
   */
  private ApplMode heatApp = null;
  /**
   * Only stored and returned here; none of the methods shown read it.
   */
  private boolean isHeatCoupled = false;
  /**
   * Shared by all instances; getDimNames(appl, group) turns a group number into the variable names
   * for that mode, and the methods below use it for the turbulence, smoothing, Vanka and velocity
   * groups.
   */
  protected static CfdDimInfo dimInfo = new CfdDimInfo();

  /**
   * Takes empty arguments and, unlike the other constructor, creates no InletData.
   */
  public NavierStokes(EmptyApplModeArgs args)
  {
    super(args);
  }

  public NavierStokes(ApplModeArgs args)
  {
    // The spatial dimension of the flow equations comes from the first frame in the arguments.
    super(args, args.frames.elementAt(0).getNSDims());
    // getModules in this class returns one entry, so InletData is always created here; a subclass
    // whose getModules returns an empty array skips it, and the inlet code in elemCompute then has
    // no inlet data to use.
    if (getModules().length > 0)
      this.inletData = new InletData(this);
  }

  /**
   * The first active option decides the name: swirl, then non-Newtonian, then two-phase (phase
   * field or level set, each split by turbulence model), then single-phase turbulence, weak
   * compressibility and Brinkman. For example, a phase-field mode with "k-omega_k" matches neither
   * turbulence test and is named Phase_Field_Two-Phase_Flow_Laminar.
   */
  public String getName() {
    if (getSwirl().equals("On"))
      return "Swirl_Flow";
    if (getNonNewtonian().equals("On"))
      return "Non-Newtonian_Flow";
    // getTwophase returns "Off" whenever non-Newtonian flow is on, so this branch only runs for
    // Newtonian two-phase flow.
    if (!getTwophase().equals("Off")) {
      if (isPhaseField()) {
        if (getTurbulenceModel().equals("k-epsilon"))
          return "Phase_Field_Two-Phase_Flow_k_eps_Turbulence_Model";
        if (getTurbulenceModel().equals("k-omega_logk"))
          return "Phase_Field_Two-Phase_Flow_k_omega_Turbulence_Model";
        return "Phase_Field_Two-Phase_Flow_Laminar";
      }if (getTurbulenceModel().equals("k-epsilon"))
        return "Level_Set_Two-Phase_Flow_k_eps_Turbulence_Model";
      if (getTurbulenceModel().equals("k-omega_logk")) {
        return "Level_Set_Two-Phase_Flow_k_omega_Turbulence_Model";
      }
      return "Level_Set_Two-Phase_Flow_Laminar";
    }

    if (getTurbulenceModel().equals("k-epsilon"))
      return "K-Epsilon_Turbulence_Model";
    if (getTurbulenceModel().equals("k-omega_k"))
      return "k-omega_k_Turbulence_Model";
    if (getTurbulenceModel().equals("k-omega_logk"))
      return "k-omega_logk_Turbulence_Model";
    if (getWeakCompFlow().equals("On"))
      return "Weakly_Compressible_Navier-Stokes";
    if (getBrinkmanDefault().equals("On"))
      return "Brinkman_Equations";
    return "Incompressible_Navier-Stokes";
  }

  public String getForm()
  {
    return "general";
  }

  /**
   * Lists the entity dimensions that carry equations: a 3D mode with modules adds edges, giving
   * {0,1,2,3}; otherwise points, boundaries and domains, so 2D gives {0,1,2}. This matches the
   * size of the array that applEqu returns.
   */
  public int[] getEDims()
  {
    int dim = getNSDims();
    if ((dim == 3) && (getModules().length > 0)) {
      return new int[] { 0, 1, 2, 3 };
    }

    return new int[] { 0, dim - 1, dim };
  }

  /**
   * The equation dialogs never show an edge level, even in 3D.
   */
  public int[] getEquDlgDims() {
    int dim = getNSDims();
    return new int[] { 0, dim - 1, dim };
  }

  public ElemInfo elemInfo() {
    return new TwoPhaseElemInfo(getNSDims(), this);
  }

  public String defaultAbbrev()
  {
    return "chns";
  }

  public boolean isHeatCoupled() {
    return this.isHeatCoupled;
  }

  public void setHeatCoupled(boolean coupled)
  {
    this.isHeatCoupled = coupled;
  }

  /**
   * Returns the given names plus every name the mode could need when its options change, with each
   * added name placed at a fixed slot. Example: an axisymmetric 2D mode with swirl off, no
   * turbulence and var {u,v,p} gets w at 2, logk at 4, logd at 5, logw at 6, and then one
   * n<coord>w name per coordinate.
   */
  public String[] addDimVars(String[] var)
  {
    String[] dimCompute;
    String[] sdimCompute = var.clone();
    int ndim = getNSDims();
    boolean isAxisym = getSDim().isAxisymmetric();
    // Without swirl the axisymmetric mode still reserves the swirl slot; if "w" is already taken,
    // "v_sw" is used so that the names stay unique.
    if ((ndim == 2) && (isAxisym) && (getSwirl().equals("Off"))) {
      if (FlStringUtil.contains(var, "w"))
        sdimCompute = FlStringUtil.addString(sdimCompute, "v_sw", 2);
      else {
        sdimCompute = FlStringUtil.addString(sdimCompute, "w", 2);
      }
    }
    // logk, logd and logw are added only for models whose defaultDim does not already contain
    // them. In axisymmetric geometry each sits one slot further along because the swirl component
    // takes an extra position.
    if ((!getTurbulenceModel().equals("k-epsilon")) && (!getTurbulenceModel().equals("k-omega_logk")))
    {
      if (isAxisym) {
        sdimCompute = FlStringUtil.addString(sdimCompute, "logk", ndim + 2);
      }
      else sdimCompute = FlStringUtil.addString(sdimCompute, "logk", ndim + 1);
    }
    if (!getTurbulenceModel().equals("k-epsilon"))
    {
      if (isAxisym) {
        sdimCompute = FlStringUtil.addString(sdimCompute, "logd", ndim + 3);
      }
      else sdimCompute = FlStringUtil.addString(sdimCompute, "logd", ndim + 2);
    }

    if (!getTurbulenceModel().startsWith("k-omega"))
    {
      if (isAxisym) {
        sdimCompute = FlStringUtil.addString(sdimCompute, "logw", ndim + 4);
      }
      else sdimCompute = FlStringUtil.addString(sdimCompute, "logw", ndim + 3);
    }

    // A two-phase property set to "Off" still reserves phi and psi; level set already has phi from
    // defaultDim and phase field has both, so neither is added twice.
    if (getProp("twophase") != null)
    {
      if ((!isLevelSet()) && (!isPhaseField()))
        sdimCompute = FlStringUtil.addString(sdimCompute, "phi", sdimCompute.length);
      if (!isPhaseField())
      {
        sdimCompute = FlStringUtil.addString(sdimCompute, "psi", sdimCompute.length);
      }
    }

    // One name is appended per coordinate, e.g. coordinates x and y give nxw and nyw.
    SDim sdim = getSDim();
    dimCompute = sdim.sDimCompute();
    for (int i = 0; i < dimCompute.length; i++) {
      sdimCompute = FlStringUtil.addString(sdimCompute, "n" + dimCompute[i] + "w", sdimCompute.length);
    }

    return sdimCompute;
  }

  /**
   * Builds the default dependent variables from the options. Example: a 3D k-epsilon mode gives
   * {u,v,w,p,logk,logd}; a 2D level-set laminar mode gives {u,v,p,phi}; phase field appends phi
   * and psi.
   */
  public String[] defaultDim(int sdim)
  {
    String[] var;
    int fluidDim = getNSDims();
    // Only an axisymmetric 2D mode with swirl on gets a third velocity component.
    if ((fluidDim == 2) && ((!getSDim().isAxisymmetric()) || (getSwirl().equals("Off")))) {
      var = new String[] { "u", "v", "p" };
    }
    else {
      var = new String[] { "u", "v", "w", "p" };
    }
    String[] res;
    if (getTurbulenceModel().equals("k-epsilon")) {
      res = FlStringUtil.addString(var, "logk", var.length);
      var = FlStringUtil.addString(res, "logd", res.length);
    } else if (getTurbulenceModel().equals("k-omega_k")) {
      res = FlStringUtil.addString(var, "k", var.length);
      var = FlStringUtil.addString(res, "logw", res.length);
    }
    else if (getTurbulenceModel().equals("k-omega_logk")) {
      res = FlStringUtil.addString(var, "logk", var.length);
      var = FlStringUtil.addString(res, "logw", res.length);
    }
    if (!getTwophase().equals("Off")) {
      if (isLevelSet()) {
        var = FlStringUtil.addString(var, "phi", var.length);
      }
      else
      {
        res = FlStringUtil.addString(var, "phi", var.length);
        var = FlStringUtil.addString(res, "psi", res.length);
      }
    }
    return var;
  }

  /**
   * Splits the mode's variables into two groups for a segregated solver. The second group is the
   * dimInfo names of groups 3, 2, 5 and 4, gathered when the default dims contain logd, logk, logw
   * or k. The first group holds every domain, boundary and point variable that is not in the
   * second. If the second group is empty, only the first is returned.
   */
  public String[][] getApplSegComp(Fem fem) {
    FlStringList fsl = new FlStringList();
    String[] dim = defaultDim(getSDim().getNSDims());
    if (FlStringUtil.contains(dim, "logd")) {
      fsl.addAll(dimInfo.getDimNames(this, 3));
    }
    if (FlStringUtil.contains(dim, "logk")) {
      fsl.addAll(dimInfo.getDimNames(this, 2));
    }
    if (FlStringUtil.contains(dim, "logw")) {
      fsl.addAll(dimInfo.getDimNames(this, 5));
    }
    if (FlStringUtil.contains(dim, "k")) {
      fsl.addAll(dimInfo.getDimNames(this, 4));
    }
    FlStringList all = new FlStringList(getEqu(getSDimMax()).dimCompute());
    all.addAll(getEqu(getSDimMax() - 1).dimCompute());
    all.addAll(getEqu(0).dimCompute());
    String[] segcomp = fsl.toArray();

    String[] noseg = FlStringUtil.setDiff2(all.toArray(), segcomp);
    if (segcomp.length > 0) {
      return new String[][] { noseg, segcomp };
    }
    return new String[][] { noseg };
  }

  /**
   * With corner smoothing on (never during init_time, see getCornerSmoothing), the first getNSDims
   * names of dimInfo group 6 are appended as extra degrees of freedom, e.g. two names in 2D.
   */
  public String[] addDofs(String[] dofs)
  {
    FlStringList fsl = new FlStringList(super.addDofs(dofs));

    CfdDimInfo dimInfo = NavierStokes.dimInfo;
    String[] smoothDofs = dimInfo.getDimNames(this, 6);

    if (getCornerSmoothing().equals("On")) {
      for (int i = 0; i < getNSDims(); i++) {
        fsl.add(smoothDofs[i]);
      }
    }
    return fsl.toArray();
  }
  public Variables defaultVar() {
    Variables var = super.defaultVar();
    // The electroosmotic boundary condition needs the vacuum permittivity, so it is added as a
    // constant with its physical dimension.
    if (useElectroosmoticFlowBc()) {
      var.set("epsilon0", "8.854187817e-12", "Permittivity_of_vacuum");
      var.setDimension("epsilon0", "permittivity");
    }
    return var;
  }

  public String[] getModules() {
    return new String[] { "CHEM" };
  }

  public final boolean isModule() {
    return FlStringUtil.contains(getModules(), "CHEM");
  }

  /**
   * Clones each of the Fem's application modes before the superclass conversion, so getAppl
   * returns copies that changes made during the conversion do not reach.
   */
  public Fem appl2Fem(Fem fem, int[] geomNr) throws FlException {
    ApplMode[] newappls = fem.getAppl();
    this.appls = new ApplMode[newappls.length];
    for (int i = 0; i < newappls.length; i++) {
      this.appls[i] = ((ApplMode)newappls[i].clone());
    }
    return super.appl2Fem(fem, geomNr);
  }

  public ApplMode[] getAppl()
  {
    return this.appls;
  }
  /**
   * Builds the model navigator tree: the group nodes first, then the mode nodes of each flow type.
   * Nothing is offered for 0D or 1D. Swirl nodes are added only for axisymmetric geometry types.
   * Only the Navier-Stokes call passes hasFluidReaction=true, so the multiphysics nodes appear
   * once, right after the Navier-Stokes nodes.
   */
  public ModNavNode[] getModNavNodes(int sdim, String sdimType) {
    if (sdim <= 1)
      return new ModNavNode[0];
    GroupNode mombal = new GroupNode("mombal", "chem", "Momentum_Transport", null, "Mombal_descr");
    GroupNode laminarflow = new GroupNode("laminarflow", "mombal", "Laminar_Flow", null, "Laminarflow_descr");
    ModNavNode[] navier = createNavNodes(sdim, sdimType, "NavierStokesChem", "laminarflow", "Incompressible_Navier-Stokes", "NavierStokes_descr", 0, true);

    ModNavNode[] swirl = createNavNodes(sdim, sdimType, "Swirl_Flow", "laminarflow", "Swirl_Flow", "Swirl_descr", swirlMode, false);

    ModNavNode[] nonnewtonian = createNavNodes(sdim, sdimType, "nonnewtonian", "laminarflow", "Non-Newtonian_Flow", "NonNewtonian_descr", nonNewtonianMode, false);

    GroupNode turbflow = new GroupNode("turbulentflow", "mombal", "Turbulent_Flow", null, "Turbulentflow_descr");
    ModNavNode[] kep = createNavNodes(sdim, sdimType, "kepsilon", "turbulentflow", "K-Epsilon_Turbulence_Model", "KEpsilon_descr", kEpsilonMode, false);

    ModNavNode[] komegalogk = createNavNodes(sdim, sdimType, "komegalogk", "turbulentflow", "k-omega_logk_Turbulence_Model", "KOmegaLogk_descr", kOmegaLogkMode, false);

    GroupNode porousmediaflow = new GroupNode("porousmediaflow", "mombal", "Porous_Media_Flow", null, "Porousmediaflow_descr");

    ModNavNode[] brinkman = createNavNodes(sdim, sdimType, "Brinkman_Equations", "porousmediaflow", "Brinkman_Equations", "Brinkman_descr", brinkmanMode, false);
    ModNavNode[] twophase = createNavNodes(sdim, sdimType, "twophase", "twophase_group", "Level_Set_Two-Phase_Flow_Laminar", "twophase_descr\n\n", twophaseLevelSetMode, false);

    ModNavNode[] twophase_turb = createNavNodes(sdim, sdimType, "twophase_turb", "twophase_group", "Level_Set_Two-Phase_Flow_k_eps_Turbulence_Model", "twophaseturb_descr\n\n", twophaseLevelSetTurbMode, false);

    ModNavNode[] pftwophase = createNavNodes(sdim, sdimType, "pftwophase", "twophase_group", "Phase_Field_Two-Phase_Flow_Laminar", "pftwophase_descr\n\n", phaseFieldMode, false);

    ModNavNode[] pftwophase_turb = createNavNodes(sdim, sdimType, "pftwophase_turb", "twophase_group", "Phase_Field_Two-Phase_Flow_k_eps_Turbulence_Model", "pftwophaseturb_descr\n\n", phaseFieldTurbMode, false);

    GroupNode rhovar = new GroupNode("flowvariabledensity", "chem", "Flow_with_Variable_Density", null, "Flowvariabledensity_descr");

    GroupNode weakcompflow = new GroupNode("weakcompflow", "flowvariabledensity", "Weakly_Compressible_Momentum_Transport", null, "WeakCompFlow_descr", 200);
    ModNavNode[] weakcompns = createNavNodes(sdim, sdimType, "weakcompns", "weakcompflow", "Weakly_Compressible_Navier-Stokes", "WeakCompFlow_descr", weakCompNsMode, false);

    ModNavNode[] weakcompkeps = createNavNodes(sdim, sdimType, "weakcompke", "weakcompflow", "K-Epsilon_Turbulence_Model", "WeakCompKE_descr", weakCompKeMode, false);

    ModNavNode[] weakcompkomega = createNavNodes(sdim, sdimType, "weakcompkw", "weakcompflow", "k-omega_logk_Turbulence_Model", "WeakCompKW_descr", weakCompKwMode, false);

    ArrayList list = new ArrayList();
    list.add(mombal);
    list.add(laminarflow);
    list.add(turbflow);
    list.add(porousmediaflow);

    list.add(rhovar);
    list.add(weakcompflow);

    for (int i = 0; i < navier.length; i++) {
      list.add(navier[i]);
    }
    for (int i = 0; i < weakcompns.length; i++) {
      list.add(weakcompns[i]);
    }
    for (int i = 0; i < weakcompkeps.length; i++) {
      list.add(weakcompkeps[i]);
    }
    for (int i = 0; i < weakcompkomega.length; i++) {
      list.add(weakcompkomega[i]);
    }
    for (int i = 0; i < kep.length; i++) {
      list.add(kep[i]);
    }
    for (int i = 0; i < komegalogk.length; i++) {
      list.add(komegalogk[i]);
    }
    for (int i = 0; i < nonnewtonian.length; i++) {
      list.add(nonnewtonian[i]);
    }
    for (int i = 0; i < brinkman.length; i++) {
      list.add(brinkman[i]);
    }

    if (sdimType.startsWith("axi")) {
      for (int i = 0; i < swirl.length; i++) {
        list.add(swirl[i]);
      }
    }
    for (int i = 0; i < twophase.length; i++) {
      list.add(twophase[i]);
    }
    for (int i = 0; i < twophase_turb.length; i++) {
      list.add(twophase_turb[i]);
    }
    for (int i = 0; i < pftwophase.length; i++) {
      list.add(pftwophase[i]);
    }
    for (int i = 0; i < pftwophase_turb.length; i++) {
      list.add(pftwophase_turb[i]);
    }

    ModNavNode[] nodes = new ModNavNode[list.size()];
    list.toArray(nodes);
    return nodes;
  }

  /**
   * Creates the navigator nodes of one mode: a parent node, a steady-state child when the mode has
   * stationary properties, and always a transient child, plus the multiphysics nodes when
   * hasFluidReaction is set. The mode selects the property preset, the node type value, the
   * navigator image key and the solver defaults.
   */
  protected ModNavNode[] createNavNodes(int sdim, String sdimType, String abbrev, String parent, String label, String descriptionKey, int mode, boolean hasFluidReaction)
  {
    // Example: sdim 2 with an axisymmetric type gives "2D " plus the localized axial-symmetry
    // text, and tag "axi" selects the axisymmetric image key.
    String dim = String.valueOf(sdim) + "D";
    String tag = "";
    if (sdimType.startsWith("axi")) {
      dim = dim + " " + FlLocale.getString("axial_symmetry");
      tag = "axi";
    }
    // Localized description suffixes for the parent, steady-state and transient nodes, looked up
    // by keys such as "tssastr_xD#2D.".
    String tssa = FlLocale.getString(new StringBuffer().append("tssastr_xD#").append(dim).append(".").toString());

    String ta = FlLocale.getString(new StringBuffer().append("tastr_xD#").append(dim).append(".").toString());

    String tts = FlLocale.getString(new StringBuffer().append("transstr_xD#").append(dim).append(".").toString());

    ApplProp[] prop = null;
    ApplProp[] timeprop = null;
    // Type 7 stays for mode 0 and for any mode that matches no branch below.
    int type = 7;
    if (mode == 0) {
      prop = createDefaultProps("static");
      timeprop = createDefaultProps("time");
    } else if (mode == brinkmanMode) {
      prop = createApplProps("static", "Off", "Off", "Off", "On", "None", "Off");
      timeprop = createApplProps("time", "Off", "Off", "Off", "On", "None", "Off");
      type = 4;
    } else if (mode == swirlMode) {
      prop = createApplProps("static", "Off", "Off", "On", "Off", "None", "Off");
      timeprop = createApplProps("time", "Off", "Off", "On", "Off", "None", "Off");
      type = 3;
    } else if (mode == weakCompNsMode) {
      prop = createShortProps("static", "On", "None");
      timeprop = createShortProps("time", "On", "None");
      type = 6;
    } else if (mode == weakCompKeMode) {
      prop = createShortProps("static", "On", "k-epsilon");
      timeprop = createShortProps("time", "On", "k-epsilon");
      type = 6;
    } else if (mode == weakCompKwMode) {
      prop = createShortProps("static", "On", "k-omega_logk");
      timeprop = createShortProps("time", "On", "k-omega_logk");
      type = 6;
    } else if (mode == nonNewtonianMode) {
      prop = createApplProps("static", "Off", "On", "Off", "Off", "None", "Off");
      timeprop = createApplProps("time", "Off", "On", "Off", "Off", "None", "Off");
      type = 5;
    } else if (mode == kEpsilonMode) {
      prop = createShortProps("static", "Off", "k-epsilon");
      timeprop = createShortProps("time", "Off", "k-epsilon");
      type = 3;

    }
    else if (mode == kOmegaKMode) {
      prop = createShortProps("static", "Off", "k-omega_k");
      timeprop = createShortProps("time", "Off", "k-omega_k");
      type = 3;
    }
    else if (mode == kOmegaLogkMode) {
      prop = createShortProps("static", "Off", "k-omega_logk");
      timeprop = createShortProps("time", "Off", "k-omega_logk");
      type = 3;
    }
    else if (mode == twophaseLevelSetMode) {
      // The two-phase modes have no stationary properties: their only analysis is init_time, so
      // prop stays null and no steady-state node is created below.
      prop = null;
      timeprop = createApplProps("init_time", "Off", "Off", "Off", "Off", "None", "noncons");
      type = 2;
    }
    else if (mode == twophaseLevelSetTurbMode) {
      prop = null;
      timeprop = createApplProps("init_time", "Off", "Off", "Off", "Off", "k-epsilon", "noncons");
      type = 2;
    }
    else if (mode == phaseFieldMode) {
      prop = null;
      timeprop = createApplProps("init_time", "Off", "Off", "Off", "Off", "None", "pfnoncons");
      type = 2;
    }
    else if (mode == phaseFieldTurbMode) {
      prop = null;
      timeprop = createApplProps("init_time", "Off", "Off", "Off", "Off", "k-epsilon", "pfnoncons");
      type = 2;
    } else {
      // A mode that matches no branch gets the default transient properties for both slots.
      prop = defaultApplProp();
      timeprop = defaultApplProp();
    }

    String modenav;
    
    // All three single-phase turbulence modes share the k-epsilon image key; every mode not named
    // here, including swirl and the two-phase modes, uses the Navier-Stokes one.
    if (mode == nonNewtonianMode)
      modenav = "modnav_nn" + tag;
    else if (mode == brinkmanMode)
      modenav = "modnav_br" + tag;
    else if ((mode == kEpsilonMode) || (mode == kOmegaKMode) || (mode == kOmegaLogkMode))
    {
      modenav = "modnav_ke" + tag;
    } else {
      modenav = "modnav_ns" + tag;
    }

    // Stationary solver defaults are built first, then the Navier-Stokes defaults are written into
    // the same properties; the turbulence modes then switch to segregated stationary settings and
    // add turbulence defaults.
    GuiDefaults guiDefs = new GuiDefaults();
    setSolverDefaults(guiDefs, "stationary", sdim);
    FlProperties solverDefs = guiDefs.getSolverDefaults();
    NavierStokes_SolvDefaults.getNSDefaults(solverDefs, sdim, getAbbrev());
    if ((mode == kEpsilonMode) || (mode == kOmegaKMode) || (mode == kOmegaLogkMode) || (mode == weakCompKeMode) || (mode == weakCompKwMode))
    {
      setSolverDefaults(guiDefs, "stationaryseg", sdim);
      NavierStokes_SolvDefaults.getTurbSolvDefaults(solverDefs, sdim);
    }
    if ((mode == brinkmanMode) && (sdim == 3))
      NavierStokes_SolvDefaults.getBrinkmanDefaults(solverDefs, sdim);
    // The time-dependent defaults follow the same pattern; the level-set turbulence mode also gets
    // segregated time settings. Phase field uses the two-phase defaults instead of the
    // Navier-Stokes ones, and level set adds its own on top of them.
    GuiDefaults timeGuiDefs = new GuiDefaults();
    setSolverDefaults(timeGuiDefs, "time", sdim);
    if ((mode == kEpsilonMode) || (mode == kOmegaKMode) || (mode == kOmegaLogkMode) || (mode == weakCompKeMode) || (mode == weakCompKwMode) || (mode == twophaseLevelSetTurbMode))
    {
      setSolverDefaults(timeGuiDefs, "timeseg", sdim);
    }FlProperties solverDefs2 = timeGuiDefs.getSolverDefaults();
    if ((mode == phaseFieldMode) || (mode == phaseFieldTurbMode))
      NavierStokes_SolvDefaults.getMemsTwoPhaseFlowDefaults(solverDefs2, sdim);
    else {
      NavierStokes_SolvDefaults.getNSDefaults(solverDefs2, sdim, getAbbrev());
    }
    if ((mode == twophaseLevelSetMode) || (mode == twophaseLevelSetTurbMode)) {
      NavierStokes_SolvDefaults.getLevelSetDefaults(solverDefs2, sdim);
    }

    ArrayList list = new ArrayList();
    // With stationary properties the parent node and its "_stat" child share guiDefs; without them
    // the parent itself uses the time properties and defaults.
    if (prop != null) {
      NewApplNode stat = new NewApplNode(prop, abbrev, parent, label, modenav, "#" + FlLocale.getString(descriptionKey) + tssa, type);

      NewApplNode stat7 = new NewApplNode(prop, new StringBuffer().append(abbrev).append("_stat").toString(), abbrev, "Steady-state_analysis", null, new StringBuffer().append("#").append(FlLocale.getString(descriptionKey)).append(ta).toString(), 3);

      stat.setGuiDefaults(guiDefs);
      stat7.setGuiDefaults(guiDefs);
      list.add(stat);
      list.add(stat7);
    } else {
      NewApplNode stat2 = new NewApplNode(timeprop, abbrev, parent, label, modenav, "#" + FlLocale.getString(descriptionKey) + tts, type);

      stat2.setGuiDefaults(timeGuiDefs);
      list.add(stat2);
    }
    // The transient child always uses the time properties and defaults, and its key is abbrev plus
    // "_time".
    NewApplNode stat3 = new NewApplNode(timeprop, new StringBuffer().append(abbrev).append("_time").toString(), abbrev, "Transient_analysis", null, new StringBuffer().append("#").append(FlLocale.getString(descriptionKey)).append(tts).toString(), 1);

    stat3.setGuiDefaults(timeGuiDefs);
    list.add(stat3);

    // Adds the coupled-physics entries: reacting flow, non-isothermal flow (laminar and the two
    // turbulence models) and rotating machinery. All of them use this class's "CHEM" module.
    if (hasFluidReaction) {
      ArrayList list2 = new ArrayList();

      ModNavNode fluidgroup = new GroupNode("fluidreactiongroup", "chem", "Fluid_Chemical_Reactions_Interaction", null, "fluidreaction_descr", -1);

      // The geometry type string is turned into the index that the empty arguments need to build
      // the companion modes.
      int sdimindex = FlStringUtil.indexOf(SDim.sDimTypesShort, sdimType);
      EmptyApplModeArgs args = new EmptyApplModeArgs();
      args.sdimtype = sdimindex;
      ConvDiff cd = new ConvDiff(args);
      String module = "CHEM";
      fluidgroup.setModule(module);
      NavierStokesCoupling coupling = new NavierStokesCoupling(this, cd, sdimType);
      NewApplNode statcouple = new MultiphysicsNode(coupling, new String[] { module, module }, new ApplProp[][] { createDefaultProps("static"), cd.ApplProp("static") }, "reactingflow", "fluidreactiongroup", "Reacting_Flow", null, "reactingflow_descr", 0);

      NewApplNode statcouple2 = new MultiphysicsNode(coupling, new String[] { module, module }, new ApplProp[][] { createDefaultProps("static"), cd.ApplProp("static") }, "reactingflow_stat", "reactingflow", "Steady-state_analysis", null, new StringBuffer().append("#").append(FlLocale.getString("reactingflow_descr")).append("\n\n").append(ta).toString(), 10);

      GuiDefaults guiDefs1 = new GuiDefaults();
      // Here the Navier-Stokes defaults are written before the stationary solver defaults are set,
      // the reverse of the order used for guiDefs above.
      NavierStokes_SolvDefaults.getNSDefaults(guiDefs1.getSolverDefaults(), sdim, getAbbrev(), false, false);

      setSolverDefaults(guiDefs1, "stationary", sdim);
      statcouple.setGuiDefaults(guiDefs1);
      statcouple2.setGuiDefaults(guiDefs1);

      NewApplNode timecouple = new MultiphysicsNode(coupling, new String[] { module, module }, new ApplProp[][] { createDefaultProps("time"), cd.ApplProp("time") }, "reactingflow_time", "reactingflow", "Transient_analysis", null, new StringBuffer().append("#").append(FlLocale.getString("reactingflow_descr")).append("\n\n").append(tts).toString(), 10);

      GuiDefaults guiDefs2 = new GuiDefaults();
      NavierStokes_SolvDefaults.getNSDefaults(guiDefs2.getSolverDefaults(), sdim, getAbbrev(), false, false);

      setSolverDefaults(guiDefs2, "time", sdim);
      timecouple.setGuiDefaults(guiDefs2);

      ConvCond ad = new ConvCond(args);
      ApplProp[] statProp = ad.ApplProp("static");
      ApplProp[] timeProp = ad.ApplProp("time");

      LagrangeCoupling coupling2 = new LagrangeCoupling(this, ad, sdimType);

      GroupNode isotFluid = new GroupNode("nisotflow", "flowvariabledensity", "Non-Isothermal_Flow", null, "nisotflow_descr");
      list2.add(isotFluid);
      NewApplNode statcouple3 = new MultiphysicsNode(coupling2, new String[] { module, module }, new ApplProp[][] { createShortProps("static", "On", "None"), statProp }, "chemfluidthermal", "nisotflow", "Laminar", null, "chem_fluidthermal_descr", 0);

      NewApplNode statcouple4 = new MultiphysicsNode(coupling2, new String[] { module, module }, new ApplProp[][] { createShortProps("static", "On", "None"), statProp }, "chemfluidthermal_stat", "chemfluidthermal", "Steady-state_analysis", null, new StringBuffer().append("#").append(FlLocale.getString("chem_fluidthermal_descr")).append("\n\n").append(ta).toString(), 10);

      GuiDefaults guiDefs3 = new GuiDefaults();
      setSolverDefaults(guiDefs3, "stationary", sdim);
      // The non-isothermal laminar nodes start from a clone of this mode's stationary solver
      // properties, so the thermal changes made by getFluidThermalDefaults do not reach the plain
      // flow nodes that share solverDefs.
      guiDefs3.setSolverDefaults((FlProperties)solverDefs.clone());
      NavierStokes_SolvDefaults.getFluidThermalDefaults(guiDefs3.getSolverDefaults(), sdim);
      statcouple3.setGuiDefaults(guiDefs3);
      statcouple4.setGuiDefaults(guiDefs3);

      NewApplNode timecouple2 = new MultiphysicsNode(coupling2, new String[] { module, module }, new ApplProp[][] { createShortProps("time", "On", "None"), timeProp }, "chemfluidthermal_time", "chemfluidthermal", "Transient_analysis", null, new StringBuffer().append("#").append(FlLocale.getString("chem_fluidthermal_descr")).append("\n\n").append(tts).toString(), 10);

      timecouple2.setGuiDefaults(timeGuiDefs);

      list2.add(statcouple3);
      list2.add(statcouple4);
      list2.add(timecouple2);

      ConvCond acDiff = new ConvCond(args);
      ApplProp[] statAcDiffProp = acDiff.ApplProp("static", "None", "1");

      ApplProp[] timeAcDiffProp = acDiff.ApplProp("time", "None", "1");

      // Runs twice: i=0 builds the k-epsilon nodes and i=1 the k-omega_logk nodes. i is also the
      // variant passed to segCompIdx, which shifts the last index of the second group.
      for (int i = 0; i < 2; i++)
      {
        String turbmodel;
        String turbmodelName;
        String descrKey;
        String modelID_abbrev;
        if (i == 0) {
          turbmodel = "k-epsilon";
          turbmodelName = "K-Epsilon_Turbulence_Model";
          descrKey = "chem_turbthermal_ke_descr";
          modelID_abbrev = "chemturbthermal_ke";
        } else {
          turbmodel = "k-omega_logk";
          turbmodelName = "k-omega_logk_Turbulence_Model";
          descrKey = "chem_turbthermal_kw_descr";
          modelID_abbrev = "chemturbthermal_kw";
        }

        ApplProp[] statAcAppProp = acDiff.ApplProp("static", turbmodel, "1");

        ApplProp[] timeAcAppProp = acDiff.ApplProp("time", turbmodel, "1");

        // The same convection-conduction mode is passed in both companion slots of the three-mode
        // coupling.
        TurbulentWallCoupling coupling3 = new TurbulentWallCoupling(acDiff, acDiff, this, turbmodel, sdimType);

        MultiphysicsNode statcouple5 = new MultiphysicsNode(coupling3, new String[] { module, module, module }, new ApplProp[][] { statAcAppProp, statAcDiffProp, createShortProps("static", "On", turbmodel) }, modelID_abbrev, "nisotflow", turbmodelName, null, descrKey, 0);

        MultiphysicsNode statcouple6 = new MultiphysicsNode(coupling3, new String[] { module, module, module }, new ApplProp[][] { statAcAppProp, statAcDiffProp, createShortProps("static", "On", turbmodel) }, new StringBuffer().append(modelID_abbrev).append("_stat").toString(), modelID_abbrev, "Steady-state_analysis", null, new StringBuffer().append("#").append(FlLocale.getString(descrKey)).append("\n\n").append(ta).toString(), 0);

        NewApplNode timecouple3 = new MultiphysicsNode(coupling3, new String[] { module, module, module }, new ApplProp[][] { timeAcAppProp, timeAcDiffProp, createShortProps("time", "On", turbmodel) }, new StringBuffer().append(modelID_abbrev).append("_time").toString(), modelID_abbrev, "Transient_analysis", null, new StringBuffer().append("#").append(FlLocale.getString(descrKey)).append("\n\n").append(tts).toString(), 0);

        GuiDefaults guiDefs4 = new GuiDefaults();
        setSolverDefaults(guiDefs4, "stationaryseg", sdim);
        FlProperties fp = guiDefs4.getSolverDefaults();
        // The stationary segregated defaults use the fixed abbreviation "chnschcc" for the
        // combined model, matching the SegCompInfo given to the stationary nodes.
        NavierStokes_SolvDefaults.getNSDefaults(fp, sdim, "chnschcc");
        guiDefs4.setSolverDefaults(fp);
        NavierStokes_SolvDefaults.getTurbSolvDefaults(guiDefs4.getSolverDefaults(), sdim);

        GuiDefaults guiDefs5 = new GuiDefaults();
        // The transient defaults start from a clone of the stationary ones, so setting the
        // time-dependent segregated solver does not change guiDefs4.
        guiDefs5.setSolverDefaults((FlProperties)guiDefs4.getSolverDefaults().clone());
        NavierStokes_SolvDefaults.getNSDefaults(guiDefs5.getSolverDefaults(), sdim, getAbbrev());

        setSolverDefaults(guiDefs5, "timeseg", sdim);
        statcouple5.setGuiDefaults(guiDefs4);
        statcouple5.setSegCompInfo(new SegCompInfo(segCompIdx(i), "chnschcc"));

        list2.add(statcouple5);
        statcouple6.setGuiDefaults(guiDefs4);
        statcouple6.setSegCompInfo(new SegCompInfo(segCompIdx(i), "chnschcc"));

        list2.add(statcouple6);

        timecouple3.setGuiDefaults(guiDefs5);

        list2.add(timecouple3);
      }

      // Rotating machinery couples the flow to a moving mesh smoothed by the laplace method; its
      // nodes are added only for the plain "2D" and "3D" geometry types.
      MovingMesh md = new MovingMesh(args);
      ApplProp[] mmApplProp = md.applProps("transient", "laplace");

      ModNavNode rotatinmachinegroup = new GroupNode("chem_rotatingmachinegroup", "chem", "Rotating_Machinery", null, "rotatinmachinegroup_descr", -1);

      LagrangeWallMachinery coupling4 = new LagrangeWallMachinery(this, md, sdimType);
      NewApplNode statcouple7 = new MultiphysicsNode(coupling4, new String[] { module, null }, new ApplProp[][] { createDefaultProps("time"), mmApplProp }, "rotatingnavier", "chem_rotatingmachinegroup", "Rotating_Navier_Stokes", null, "rotatingnavier_descr", 0);

      statcouple7.setGuiDefaults(timeGuiDefs);
      NewApplNode timecouple4 = new MultiphysicsNode(coupling4, new String[] { module, null }, new ApplProp[][] { createDefaultProps("time"), mmApplProp }, "rotatingnavier_time", "rotatingnavier", "Transient_analysis", null, "rotatingnavier_time_descr", 0);

      timecouple4.setGuiDefaults(timeGuiDefs);
      // list2 ends up in this order: non-isothermal group and nodes, reacting-flow group and
      // nodes, then rotating machinery; the whole of it follows this mode's own nodes in the
      // result.
      list2.add(fluidgroup);
      list2.add(statcouple);
      list2.add(statcouple2);
      list2.add(timecouple);

      if ((sdimType.equals("2D")) || (sdimType.equals("3D"))) {
        list2.add(rotatinmachinegroup);
        list2.add(statcouple7);
        list2.add(timecouple4);
      }
      for (int i = 0; i < list2.size(); i++) {
        list.add(list2.get(i));
      }
    }
    ModNavNode[] nodes = new ModNavNode[list.size()];
    list.toArray(nodes);
    return nodes;
  }
  /**
   * Index groups for segregated solving, with variant (0 or 1) added to the last entry of the
   * second group. Example: a 2D non-axisymmetric mode with variant 1 gives {{2,3,4},{5,7},{0,1}}.
   * In 3D every index from 2 up is one higher. An axisymmetric mode with modules leaves 4 out of
   * the first group.
   */
  public int[][] segCompIdx(int variant) {
    if (getSDimMax() == 3)
      return new int[][] { { 2, 3, 4, 5 }, { 6, 7 + variant }, { 0, 1 } };
    if ((getSDim().isAxisymmetric()) && (isModule()))
      return new int[][] { { 2, 3, 5 }, { 6, 7 + variant }, { 0, 1 } };
    return new int[][] { { 2, 3, 4 }, { 5, 6 + variant }, { 0, 1 } };
  }

  /**
   * Sets the Vanka variables, then, except for MEMS and phase-field modes, a time step that is a
   * multiple of the CFL estimate: 2 for level set and 5 otherwise. Example: geomidx 1 and
   * abbreviation chns give "5*dt_cfl_g1_chns", a name of the form elemCompute defines as dt_cfl.
   */
  public void updateGuiDefaults(GuiDefaults gd, int geomidx)
  {
    FlProperties subSolver = gd.getSolverDefaults();
    String varString = getVankaVariables();

    gd.getSolverDefaults(); subSolver.init("vankavars", varString, 7);
    if ((!isMems()) && (!isPhaseField())) {
      if (isLevelSet()) {
        gd.getSolverDefaults().init("timestep", new StringBuffer().append("2*dt_cfl_g").append(geomidx).append("_").append(getAbbrev()).toString());
      }
      else
      {
        gd.getSolverDefaults().init("timestep", new StringBuffer().append("5*dt_cfl_g").append(geomidx).append("_").append(getAbbrev()).toString());
      }
    }
  }

  /**
   * Builds a space-separated list with a leading space, one name per active feature: dimInfo group
   * 1 for phase field or MEMS, group 23 for phase field, group 50 for laminar inflow, and every
   * name of group 55 for electroosmotic or semislip walls. The list is empty when no feature
   * applies.
   */
  public String getVankaVariables()
  {
    CfdDimInfo util = getDimInfo();
    StringBuffer list = new StringBuffer();
    if ((isPhaseField()) || (isMems())) {
      String var = util.getDimNames(this, 1)[0];
      list.append(" ").append(var);
    }
    if (isPhaseField()) {
      String var = util.getDimNames(this, 23)[0];
      list.append(" ").append(var);
    }
    if (useLaminarInflowBc()) {
      String var = util.getDimNames(this, 50)[0];
      list.append(" ").append(var);
    }
    if ((useElectroosmoticFlowBc()) || (useSemislipBc())) {
      String[] varVec = util.getDimNames(this, 55);
      for (int i = 0; i < varVec.length; i++) {
        list.append(" ").append(varVec[i]);
      }
    }
    return list.toString();
  }

  /**
   * Orders the equations by entity dimension: points at 0, the domain last, boundaries just before
   * it, and edges at 1 only in the four-level case. So 2D gives [Pnt, Bnd, Equ] and 3D with
   * modules [Pnt, Edge, Bnd, Equ], as in getEDims.
   */
  public ApplEqu[] applEqu(AppSpec spec)
  {
    int numEq = 3;
    if ((getNSDims() == 3) && (getModules().length > 0))
      numEq = 4;
    ApplEqu[] ae = new ApplEqu[numEq];
    ae[(numEq - 1)] = new NavierStokes_Equ(this, spec);
    ae[(numEq - 2)] = new NavierStokes_Bnd(this, spec);
    ae[0] = new NavierStokes_Pnt(this, spec);
    if (numEq == 4) {
      ae[1] = new NavierStokes_Edge(this, spec);
    }
    return ae;
  }

  public ApplProp[] defaultApplProp()
  {
    return createApplProps("time", "Off", "Off", "Off", "Off", "None", "Off");
  }

  protected ApplProp[] createDefaultProps(String analysis)
  {
    return createApplProps(analysis, "Off", "Off", "Off", "Off", "None", "Off");
  }

  protected ApplProp[] createShortProps(String analysis, String weakComp, String turbulenceModel)
  {
    return createApplProps(analysis, weakComp, "Off", "Off", "Off", turbulenceModel, "Off");
  }

  /**
   * Builds the property list in fixed slots: 0 analysis, 1 corner smoothing, 2 weak
   * compressibility, 3 turbulence, 4 realizability, 5 non-Newtonian, 6 Brinkman, 7 two-phase, and
   * 8 swirl only for axisymmetric geometry. A null SDim is treated as non-axisymmetric and gives
   * eight entries. The disableProp calls register which values of one property switch off others.
   */
  protected ApplProp[] createApplProps(String analysis, String weakComp, String nonNewtonian, String swirl, String brinkman, String turbulenceModel, String twophase)
  {
    SDim dim = getSDim();
    ApplProp[] prop;
    if ((dim != null) && (dim.isAxisymmetric()))
      prop = new ApplProp[9];
    else {
      prop = new ApplProp[8];
    }
    prop[0] = new AnalysisTypeProp(analysis, true, true);
    // Changing corner smoothing always asks for an element reset, because addDofs adds or removes
    // smoothing degrees of freedom with it.
    prop[1] = new ApplProp("cornersmoothing", "Corner_smoothing", new String[] { "On", "Off" }, new String[] { "On", "Off" }, "Off")
    {
      public boolean needElementReset()
      {
        return true;
      }
    };
    prop[2] = new ApplProp("weakcompflow", "Weakly_compressible_flow", new String[] { "On", "Off" }, new String[] { "On", "Off" }, weakComp);

    prop[2].disableProp("On", "twophase", new String[] { "cons", "pfcons" });

    prop[3] = new TurbulenceMode(new String[] { "None", "k-epsilon", "k-omega_logk" }, new String[] { "None", "k-epsilon", "k-omega_logk" }, turbulenceModel);

    prop[3].disableProp("k-epsilon", new String[] { "nonnewtonian", "brinkmandef" });

    prop[3].disableProp("k-omega_logk", new String[] { "nonnewtonian", "brinkmandef" });

    prop[3].disableProp("k-omega_k", new String[] { "nonnewtonian", "brinkmandef" });

    prop[3].disableProp("None", new String[] { "realizability" });

    prop[4] = new ApplProp("realizability", "Realizability", new String[] { "On", "Off" }, new String[] { "On", "Off" }, "Off");

    prop[5] = new NonNewtonianProp(nonNewtonian);
    prop[5].disableProp("On", new String[] { "twophase" });

    // Brinkman-by-default is kept hidden in the dialog; its value is set by the presets and read
    // through getBrinkmanDefault.
    prop[6] = new ApplProp("brinkmandef", "Brinkman_on_by_default", new String[] { "On", "Off" }, new String[] { "On", "Off" }, brinkman)
    {
      public boolean isVisible() {
        return false; } 
    };
    prop[7] = new TwoPhaseProp(twophase);
    prop[7].disableProp("cons", new String[] { "brinkmandef" });

    prop[7].disableProp("noncons", new String[] { "brinkmandef" });

    prop[7].disableProp("pfcons", new String[] { "brinkmandef" });

    prop[7].disableProp("pfnoncons", new String[] { "brinkmandef" });

    if ((dim != null) && (dim.isAxisymmetric()))
      prop[8] = new SwirlProp(swirl);
    return prop;
  }

  /**
   * Returns true to block a change of analysis type. init_time is blocked when two-phase is "Off",
   * or when non-Newtonian is "On" with no turbulence model. static is blocked for any active
   * two-phase setting when non-Newtonian is "Off" or a turbulence model is set. Example: twophase
   * "noncons" with nonnewtonian "Off" blocks static. Missing entries never trigger a block by
   * themselves.
   */
  public boolean disableProp(String variable, String newValue, HashMap appl)
  {
    if (variable.equals("analysis")) {
      String twophase = (String)appl.get("twophase");
      String nonNewtonian = (String)appl.get("nonnewtonian");
      String turbmod = (String)appl.get("turbmodel");

      if ((newValue.equals("init_time")) && (((twophase != null) && (twophase.equals("Off"))) || ((nonNewtonian != null) && (nonNewtonian.equals("On")) && ((turbmod == null) || (turbmod.equals("None")))))) {
        return true;
      }

      if ((newValue.equals("static")) && (twophase != null) && (!twophase.equals("Off")) && (((nonNewtonian != null) && (nonNewtonian.equals("Off"))) || ((turbmod != null) && (!turbmod.equals("None")))))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns the standard properties for the analysis with the constraint-type property and then
   * the weak-constraint property appended, both preset to the given values.
   */
  public ApplProp[] defaultApplProp0WeakConstr(String analysis, String constrType, String weakConstr)
  {
    ApplProp wcprop = getWeakConstrProp();
    wcprop.set(weakConstr);

    ApplProp waprop = getConstrTypeProp();
    waprop.set(constrType);

    ArrayList list = new ArrayList();
    ApplProp[] base = createDefaultProps(analysis);
    for (int i = 0; i < base.length; i++) {
      list.add(base[i]);
    }
    list.add(waprop);
    list.add(wcprop);

    ApplProp[] props = new ApplProp[list.size()];
    list.toArray(props);
    return props;
  }

  public ApplProp getAnalysisProp()
  {
    return getProp("analysis");
  }
  protected void checkProperties(XFemImporter imp, String analysis) {
    // Only init_time combined with single-phase flow is reported as an error; other combinations
    // are accepted here.
    if ((getProp("analysis").equals("init_time")) && (getProp("twophase").equals("Off"))) {
      imp.error("analysis_type_must_not_be_init_time_for_single_phase_flow");
    }
  }

  /**
   * The specification is sized by the highest space dimension and the current number of dependent
   * variables.
   */
  public AppSpec appSpec()
  {
    int numSDims = getSDimMax();
    int numDeps = getDim().length;
    return new NavierStokes_Spec(numSDims, numDeps, this);
  }

  /**
   * Only three-name lists in axisymmetric geometry change: a third slot is inserted before the
   * last name, e.g. {u,v,p} becomes {u,v,w,p}, or takes "v_sw" when "w" is already taken, as in
   * addDimVars.
   */
  public String[] convertImportedDim(String[] varNames, String dim) {
    if (varNames.length != 3)
      return varNames;
    if (getSDim().isAxisymmetric()) {
      String tmp = "w";
      if (FlStringUtil.contains(varNames, "w")) {
        tmp = "v_sw";
      }
      return new String[] { varNames[0], varNames[1], tmp, varNames[2] };
    }

    return varNames;
  }
  /**
   * Builds the dialog tabs for each level. Domain tabs always end with the element tab, which
   * follows the initial-value tab, and the stabilization tab takes the third-last slot except for
   * phase field. Example: plain flow gives [equation, stabilization, init, element]. Phase field
   * has five slots, so slot 2 keeps its phase-field tab. Other levels get one tab, or null.
   */
  public EquDlgTab[] getEquTabs(int index, EquDlg edlg) {
    EquDlgTab[] tabs;
    int dim = getNSDims();
    String[] dcp = getEqu(index).dimCompute();

    if (index == dim) {
      ArrayList list = new ArrayList();
      ArrayList names = new ArrayList();

      list.add("navierstokes");
      names.add("Navier-Stokes");
      // The ids and labels list the equation groups that the stabilization tab covers; turbulence
      // and level set add their own entries.
      if ((getTurbulenceModel().equals("k-epsilon")) || (getTurbulenceModel().startsWith("k-omega"))) {
        list.add("ketype");
        names.add("Turbulence");
      }

      if (getNonNewtonian().equals("On"))
      {
        tabs = new EquTab[6];
        tabs[0] = new NavierStokes_EquTab(edlg, this);
        tabs[1] = NonNewtonian_EquTab.powerTab(edlg, this);
        tabs[2] = NonNewtonian_EquTab.carreauTab(edlg, this);

        tabs[(tabs.length - 2)] = new InitEquTab(edlg, this, dcp);
      }
      else if (!getTwophase().equals("Off")) {
        // The two-phase init tabs are given the domain variables without the trailing interface
        // variables. Level set drops the last name. Phase field drops the last two, because after
        // the first removal the index dcp.length-2 is the new last entry.
        FlStringList src;
        if (isLevelSet()) {
          src = new FlStringList(dcp);
          src.remove(dcp.length - 1);
          tabs = new EquTab[6];
          tabs[0] = new Twophase_FluidTab(edlg, this);

          if (getTurbulenceModel().equals("None"))
            tabs[1] = new Twophase_SourceTab(edlg, this);
          else {
            tabs[1] = new Twophase_SourceTabTurb(edlg, this);
          }
          tabs[2] = new NavierStokes_LevelSetTab(edlg, this);
          list.add("levelset");
          names.add("Level_Set");
          tabs[(tabs.length - 2)] = new LevelSet_InitTab(edlg, this, src.toArray());
        }
        else
        {
          src = new FlStringList(dcp);
          src.remove(dcp.length - 1);
          src.remove(dcp.length - 2);

          tabs = new EquTab[5];
          tabs[0] = new Twophase_FluidTab(edlg, this);
          tabs[1] = new Twophase_SourceTab(edlg, this);
          tabs[2] = new NavierStokes_PhaseFieldTab(edlg, this);

          tabs[(tabs.length - 2)] = new PhaseField_InitTab(edlg, this, src.toArray());
        }
      }
      else {
        tabs = new EquTab[4];
        tabs[0] = new NavierStokes_EquTab(edlg, this);

        tabs[(tabs.length - 2)] = new InitEquTab(edlg, this, dcp);
      }

      String[] ids = new String[list.size()];
      list.toArray(ids);
      String[] labels = new String[names.size()];
      names.toArray(labels);

      if (!isPhaseField()) {
        tabs[(tabs.length - 3)] = new StabilizationEquTab(edlg, "artstab_tab", "Stabilization", this, ids, labels);
      }

      tabs[(tabs.length - 1)] = new ElemEquTab(edlg, this, dim);
    }
    else if (index == dim - 1) {
      tabs = new EquTab[1];
      tabs[0] = new NavierStokes_BndTab(edlg, this);
    } else {
      if (index == 0) {
        tabs = new EquTab[1];
        tabs[0] = new NavierStokes_PntTab(edlg, this);
      }
      else
      {
        tabs = null;
      }
    }
    return tabs;
  }

  /**
   * Chooses a description by level: the domain for index == NS dims, the boundary one level below,
   * and the point at 0; any other index returns null.
   */
  public EquDescription getEquDescription(int index, EquDlg edlg)
  {
    if (getNSDims() == index)
      return new NavierStokes_EquDescr(this, edlg);
    if (getNSDims() == index + 1)
      return new NavierStokes_BndDescr(this, edlg);
    if (index == 0) {
      return new NavierStokes_PntDescr();
    }
    return null;
  }

  public VarData varData(Fem fem, int[] geomidx, boolean expr) throws FlException
  {
    String[] dim = getDim();
    for (int i = 0; i < dim.length; i++) {
      // For each dependent variable, the name with "t" appended (e.g. ut for u) is mapped to
      // itself in noassign before the variable data is built.
      this.noassign.put(new StringBuffer().append(dim[i]).append("t").toString(), new StringBuffer().append(dim[i]).append("t").toString());
    }

    return new NavierStokes_VarData(fem, this, expr);
  }

  /**
   * The weak constraint acts on the boundary level, one below the flow dimension.
   */
  public WeakConstrProp getWeakConstrProp()
  {
    int[] forceN = new int[1];
    forceN[0] = (getNSDims() - 1);
    return new WeakConstraintProp(forceN, this);
  }

  /**
   * On import, the "Lagp4p3" element choice is replaced by "Lagp3p2" and other choices are kept;
   * converting properties resets the domain equation to the defaults for the mode's geometry.
   */
  protected ElemDefaultProp getElemDefaultProp(ElemInfo ei, String initMesh)
  {
    return new ElemDefaultProp(ei.getAllShortDescr(), ei.getAllDescriptions(), initMesh)
    {
      protected String updateValues(XFemImporter imp, String prevElem) {
        if (prevElem.equals("Lagp4p3")) {
          return "Lagp3p2";
        }
        return prevElem;
      }

      public void propConvert(Fem fem, ApplMode appl, String initMesh, HashMap propDesc) {
        NavierStokes.this.getEqu(NavierStokes.this.getSDimMax()).defaults(appl.getSDim());
      }
    };
  }

  /**
   * Returns the index of the first name that matches: "speed gradient" or "viscosity", or "energy
   * density" when both the lam and epsilon assignments are present. Otherwise it returns 0, so the
   * first name is the fallback.
   */
  public int getPreferredDimension(String[] names, HashSet keySet)
  {
    for (int i = 0; i < names.length; i++) {
      if (names[i].equals("speed gradient"))
        return i;
      if (names[i].equals("viscosity"))
        return i;
      if ((names[i].equals("energy density")) && (keySet.contains(getAssign("lam"))) && (keySet.contains(getAssign("epsilon"))))
      {
        return i;
      }
    }
    return 0;
  }

  /**
   * The particle force gets every dependent variable except the last, e.g. {u,v,p} gives
   * velocities {u,v}, together with the assigned density and viscosity names.
   */
  public ParticleForce[] getParticleForces()
  {
    String[] velo = getDim();
    String[] newVelo = new String[velo.length - 1];
    for (int i = 0; i < newVelo.length; i++) newVelo[i] = velo[i];
    String rho = getAssign("rho");
    String eta = getAssign("eta");
    ParticleForce[] force = { new ParticleForceKhan(this, newVelo, rho, eta) };
    return force;
  }
  protected void setPropsFromSubmode(String submode) {
    getProp("stensor").set("visc");
  }

  /**
   * Collects the extra element objects. With laminar inflow outside init_time it adds the inlet
   * area, flow-rate and pressure couplings. For two-phase flow it adds the level-set or
   * phase-field elements. Outside MEMS and phase field it adds the density, volume and velocity
   * integrals, the CFL time step, and optionally the heat-density integral. For k-omega_k it adds
   * the wall logd coupling.
   */
  public Elem[] elemCompute(Fem fem, int[] geomIndex) {
    String abbrev = fem.getReferenceTag();
    ArrayList list = new ArrayList();

    // Each inlet gets its own integrals, summed over that inlet's boundaries and made available at
    // its point. The inlet pressure is then carried back from the point to those boundaries.
    if ((useLaminarInflowBc()) && (!getAnalysisProp().equals("init_time")))
    {
      String bndArea = "bndarea";
      String bndVol = "bndvol";

      String[] equdim = getEqu(0).dimCompute();
      String[] sdimComp = getSDim().sDimCompute();
      int nInlets = this.inletData.getNumInlets();

      ScalarElemCpl esp = new ScalarElemCpl();

      CplEqu re = new CplEqu(getNSDims() - 1);

      String areaVar = new StringBuffer().append("Ainl").append(getAssignSuffix()).toString();

      String volVar = new StringBuffer().append("Vinl").append(getAssignSuffix()).toString();

      Coeff areacfs = new Coeff(bndArea, esp.srcCoeffSpec());
      areacfs.set(0, new CoeffValue(new String[] { areaVar, "", "" }));

      Coeff volcfs = new Coeff(bndVol, esp.srcCoeffSpec());
      volcfs.set(0, new CoeffValue(new String[] { volVar, "", "" }));

      // A zero-filled index array of length nInlets+1 sizes each coefficient to entry 0 plus one
      // entry per inlet; the loops below address inlet i as entry 1+i.
      areacfs.reorder(new int[nInlets + 1]);
      volcfs.reorder(new int[nInlets + 1]);
      String area_coeff;
      // The area weight is 2*pi*r in axisymmetric 2D (r being the first coordinate), the thickness
      // in plain 2D when the domain sets one, and 1 otherwise.
      if (getSDim().getSDimType().equals("axi2d")) {
        area_coeff = new StringBuffer().append("2*pi*").append(sdimComp[0]).toString();
      }
      else if (getSDim().getSDimType().equals("2D")) {
        String foo = "1";
        if (getEqu(2).get("thickness") != null) {
          foo = getAssign("thickness");
        }
        area_coeff = foo;
      }
      else {
        area_coeff = "1";
      }
      // Each inlet's entry is filled, the coefficient is cloned under a numbered name (bndarea0,
      // bndarea1, ...), and the entry is blanked again, so each clone holds just one active inlet.
      for (int i = 0; i < nInlets; i++) {
        areacfs.get(1 + i).set(1, area_coeff);
        areacfs.get(1 + i).set(2, "4");
        re.set(new StringBuffer().append(areacfs.getName()).append(i).toString(), (Coeff) areacfs.clone());

        areacfs.get(1 + i).set(1, "");
        areacfs.get(1 + i).set(2, "");

        String vol_coeff = new StringBuffer().append("-").append(area_coeff).append("*(").toString();

        for (int j = 0; j < getNSDims(); j++)
        {
          String snAssign = getAssign(new StringBuffer().append("n").append(sdimComp[j]).toString());

          vol_coeff = new StringBuffer().append(vol_coeff).append(equdim[j]).append("*").append(snAssign).append("+").toString();
        }

        vol_coeff = new StringBuffer().append(vol_coeff.substring(0, vol_coeff.length() - 1)).append(")").toString();

        volcfs.get(1 + i).set(1, vol_coeff);
        volcfs.get(1 + i).set(2, "4");
        re.set(new StringBuffer().append(volcfs.getName()).append(i).toString(), (Coeff) volcfs.clone());

        volcfs.get(1 + i).set(1, "");
        volcfs.get(1 + i).set(2, "");
      }

      re.setInd(this.inletData.getBoundaryInd());
      esp.addSource(re, getNSDims());

      // On the destination points only the matching inlet's entry is "1", so each point receives
      // only its own inlet's integral.
      CplEqu te = new CplEqu(0);
      Coeff areacft = new Coeff(bndArea, esp.dstCoeffSpec());
      areacft.set(0, new CoeffValue(new String[][] { { "0" }, new String[0] }));

      areacft.reorder(new int[nInlets + 1]);
      Coeff volcft = new Coeff(bndVol, esp.dstCoeffSpec());
      volcft.set(0, new CoeffValue(new String[][] { { "0" }, new String[0] }));

      volcft.reorder(new int[nInlets + 1]);
      for (int i = 0; i < nInlets; i++) {
        areacft.get(1 + i).set(0, "1");
        te.set(new StringBuffer().append(areacft.getName()).append(i).toString(), (Coeff) areacft.clone());
        areacft.get(1 + i).set(0, "0");

        volcft.get(1 + i).set(0, "1");
        te.set(new StringBuffer().append(volcft.getName()).append(i).toString(), (Coeff) volcft.clone());
        volcft.get(1 + i).set(0, "0");
      }
      te.setInd(this.inletData.getPointInd());
      esp.addDestination(fem.getGeomNumber(), te, getNSDims());

      esp.setGlobal(new HashMap());

      String PinConst = getAssign("Pinl");
      String bndPin = "pntpin";

      ExtrElemCpl ee = new ExtrElemCpl();

      ee.setTransType(new HashMap());
      HashMap tt = ee.getTransType();

      // The pressure coupling runs the other way: the assigned inlet pressure is taken at each
      // inlet point and extruded as a local transformation onto that inlet's boundaries.
      CplEqu cpl2 = new CplEqu(0);
      Coeff pinCoeffs2 = new Coeff(bndPin, ee.srcCoeffSpec());

      pinCoeffs2.set(0, new CoeffValue(new String[][] { { PinConst }, { "" }, new String[0] }));

      pinCoeffs2.reorder(new int[nInlets + 1]);
      for (int i = 0; i < nInlets; i++) {
        pinCoeffs2.get(1 + i).set(1, PinConst);
        String name = new StringBuffer().append(pinCoeffs2.getName()).append(i).toString();
        cpl2.set(name, (Coeff) pinCoeffs2.clone());
        tt.put(name, "local");
        pinCoeffs2.get(1 + i).set(1, "");
      }
      cpl2.setInd(this.inletData.getPointInd());
      ee.addSource(cpl2, 0);

      CplEqu cpl3 = new CplEqu(getNSDims() - 1);
      Coeff pinCoeffs3 = new Coeff(bndPin, ee.dstCoeffSpec());
      pinCoeffs3.set(0, new CoeffValue(new String[][] { { "0" }, new String[0] }));

      pinCoeffs3.reorder(new int[nInlets + 1]);
      for (int i = 0; i < nInlets; i++) {
        pinCoeffs3.get(1 + i).set(0, "1");
        cpl3.set(new StringBuffer().append(pinCoeffs3.getName()).append(i).toString(), (Coeff) pinCoeffs3.clone());

        pinCoeffs3.get(1 + i).set(0, "0");
      }
      cpl3.setInd(this.inletData.getBoundaryInd());
      ee.addDestination(fem.getGeomNumber(), cpl3, getNSDims());

      list.add(ee);
      list.add(esp);
    }

    ApplEqu eqn = getEqu(getSDimMax());
    if ((eqn.length() > 0) && (!getTwophase().equals("Off")))
    {
      if (isLevelSet())
        list.add(LevelSetUtil.elemCompute(fem, this));
      else {
        list.add(PhaseFieldUtil.elemCompute(fem, this));
      }
    }

    if ((eqn.length() > 0) && (!isMems()) && (!isPhaseField())) {
      // A domain group is integrated unless its brinkmaneqns value is exactly "1"; if the
      // coefficient is missing, every group is enabled.
      boolean[] enabled = new boolean[eqn.length()];
      for (int i = 0; i < eqn.length(); i++) {
        if ((eqn.get("brinkmaneqns") == null) || (!eqn.get("brinkmaneqns").get(i).getPlain().equals("1")))
          enabled[i] = true;
        else {
          enabled[i] = false;
        }
      }
      FlStringList flsl = new FlStringList();
      FlStringList flsl2 = new FlStringList();

      // flsl holds the integral names and flsl2 the integrands at the same index: density, volume,
      // squared velocity and the CFL metric.
      flsl.add("rhoint");
      flsl2.add(new StringBuffer().append("nojac(").append(getAssign("rho")).append(")").toString());

      flsl.add("vol");
      flsl2.add("nojac(1)");

      Object frameName = getProp("frame").get();
      // When the flow frame is not the Fem's reference frame, the mesh velocity (coordinate plus
      // "t") is subtracted from each component.
      boolean useMovMesh = !frameName.equals(fem.getReferenceTag());

      flsl.add("u2int");
      String[] dep = dimInfo.getDimNames(this, 0);
      // Example in 2D on a fixed mesh: "(+(u)^2+(v)^2)". The integrand below takes the larger of
      // this and (eta/rho/h)^2, so slow flow still gets a viscous velocity scale.
      StringBuffer expr = new StringBuffer("(");
      for (int i = 0; i < getNSDims(); i++) {
        expr.append(new StringBuffer().append("+(").append(dep[i]).toString());
        if (useMovMesh) {
          expr.append(new StringBuffer().append("-").append(getSDim().sDimCompute()[i]).append("t").toString());
        }

        expr.append(")^2");
      }
      expr.append(")");
      String h = getSizeName(fem);

      StringBuffer vMetric = new StringBuffer("");
      vMetric.append("nojac(max(").append(expr).append(",(").append(getAssign("eta")).append("/").append(getAssign("rho")).append("/").append(h).append(")^2))");

      flsl2.add(vMetric.toString());

      flsl.add("mdt2_cfl");
      String depList = "";
      for (int i = 0; i < getNSDims(); i++) {
        depList = new StringBuffer().append(depList).append(dep[i]).toString();
        if (useMovMesh) depList = new StringBuffer().append(depList).append("-").append(getSDim().sDimCompute()[i]).append("t").toString();

        if (i < getNSDims() - 1) depList = new StringBuffer().append(depList).append(",").toString(); 
      }
      StringBuffer tMetric = new StringBuffer("");
      // Level set, outside init_time, gives
      // nojac(-1/(max(emetric(u,v),(0.5*gamma*epsilon)^2*emetric2))). In init_time the velocity
      // term is dropped, giving nojac(-1/((0.5*gamma*epsilon)^2*emetric2)).
      if (isLevelSet()) {
        tMetric.append("nojac(-1/(");
        if (!getAnalysisProp().equals("init_time")) {
          tMetric.append("max(").append(fem.getEmetricName(getProp("frame").get())).append("(").append(depList).append("),");
        }
        tMetric.append("(0.5*").append(getAssign("gamma")).append("*").append(getAssign("epsilon")).append(")^2*").append(fem.getEmetric2Name(getProp("frame").get())).append("))");

        if (!getAnalysisProp().equals("init_time"))
          tMetric.append(")");
      }
      else {
        tMetric.append("nojac(-1/max(").append(fem.getEmetricName(getProp("frame").get())).append("(").append(depList).append("),(").append(getAssign("visc_vel_fact")).append("*").append(getAssign("eta")).append("/").append(getAssign("rho")).append(")^2*").append(fem.getEmetric2Name(getProp("frame").get())).append("))");
      }

      flsl2.add(tMetric.toString());
      boolean[] maxflag = new boolean[flsl.size()];
      // Only the CFL metric is combined by maximum rather than sum. For positive metric values x,
      // -1/x grows with x, so the maximum picks the element with the largest x, and the square
      // root below gives dt_cfl = 1/sqrt(largest x).
      maxflag[flsl.indexOf("mdt2_cfl")] = true;

      list.add(genIntCoupling(fem, this, eqn, flsl2.toArray(), flsl.toArray(), enabled, abbrev, maxflag));

      // With a heat mode attached, a group stays enabled only when the heat equation uses the
      // group that its index list maps there. The density-variable name comes from the first
      // domain group whose Tflowtype is nonisoT.
      if (this.heatApp != null) {
        ApplEqu heatEqu = this.heatApp.getEqu(getSDimMax());
        String varname = "";
        boolean[] hUsedDlgs = heatEqu.getDlgUsage();
        int[] ind = heatEqu.getInd();
        for (int space = 0; space < hUsedDlgs.length; space++) {
          if (enabled[ind[space]]) {
            enabled[ind[space]] = hUsedDlgs[space];
          }
        }

        boolean[] maxflagha = new boolean[flsl.size()];

        if (eqn.get("rhofcnTname") != null)
          for (int i = 0; i < eqn.length(); i++) {
            if (eqn.get("Tflowtype").get(i).getPlain().equals("nonisoT")) {
              varname = eqn.get("rhofcnTname").get(i).getPlain();
              break;
            }
          }
        FlStringList flsl3 = new FlStringList();
        FlStringList flsl4 = new FlStringList();

        flsl3.add(new StringBuffer().append(varname).append("int").toString());
        flsl4.add(new StringBuffer().append("nojac(").append(varname).append(")").toString());

        flsl3.add(new StringBuffer().append(varname).append("_").append("vol").toString());
        flsl4.add("nojac(1)");

        list.add(genIntCoupling(fem, this, eqn, flsl4.toArray(), flsl3.toArray(), enabled, abbrev, maxflagha));
      }

      // Geometry numbers are 0-based in the Fem but 1-based in variable names, as in
      // getGeomAssign.
      int nGeom = fem.getGeomNumber() + 1;

      VariableExpression mdtCFL = new VariableExpression(this);
      // dt_cfl = sqrt(-mdt2_cfl) for this geometry, undoing the sign of the -1/x integrand.
      mdtCFL.append("nojac(sqrt(-").append(getAssign(new StringBuffer().append("mdt2_cfl_g").append(Integer.toString(nGeom)).toString())).append("))");

      ElemElConst eec = new ElemElConst();
      eec.addVar(getGeomAssign(fem, "dt_cfl"), mdtCFL.toString());
      list.add(eec);
    }

    if ((eqn.length() > 0) && (getTurbulenceModel().equals("k-omega_k"))) {
      list.add(getSubLogdCplVariable(fem, this));
    }

    Elem[] res = new Elem[list.size()];
    list.toArray(res);
    return res;
  }

  /**
   * For each integral name builds a coefficient "<name>coeff_<abbrev>" with one value per domain
   * group: the geometry-qualified target name, the integrand (or "0" where the group is disabled),
   * "0" and the frame. intvar, fcn and maxflag are read at the same index. Every coefficient is
   * marked global, and those with maxflag set are also marked as maximum variables.
   */
  public Elem genIntCoupling(Fem fem, ApplMode appl, ApplEqu eqn, String[] fcn, String[] intvar, boolean[] enabled, String frame, boolean[] maxflag)
  {
    ScalarElemCpl esp = new ScalarElemCpl();
    Equ eq = new CplEqu(appl.getNSDims());

    HashMap hm = new HashMap();
    HashMap hmmax = new HashMap();

    for (int i = 0; i < intvar.length; i++) {
      Coeff coeffs = new Coeff(new StringBuffer().append(intvar[i]).append("coeff").append("_").append(appl.getAbbrev()).toString(), new FullCoeffSpec(4, 1, ""));

      for (int j = 0; j < eqn.length(); j++) {
        if (enabled[j])
          coeffs.set(j, new CoeffValue(new String[] { getGeomAssign(fem, intvar[i]), fcn[i], "0", frame }));
        else {
          coeffs.set(j, new CoeffValue(new String[] { getGeomAssign(fem, intvar[i]), "0", "0", frame }));
        }
      }

      eq.set(new StringBuffer().append(intvar[i]).append("coeff").append("_").append(appl.getAbbrev()).toString(), coeffs);

      hm.put(new StringBuffer().append(intvar[i]).append("coeff").append("_").append(appl.getAbbrev()).toString(), new Boolean(true));

      if (maxflag[i])
        hmmax.put(new StringBuffer().append(intvar[i]).append("coeff").append("_").append(appl.getAbbrev()).toString(), new Boolean(true));
    }
    eq.setInd(eqn.getInd());
    esp.addSource(eq, appl.getNSDims());

    esp.setGlobal(hm);
    esp.setMaxvars(hmmax);
    return esp;
  }

  /**
   * Example: "dt_cfl" on geometry 0 gives "dt_cfl_g1" plus the mode's assign suffix.
   */
  public String getGeomAssign(Fem fem, String assignName)
  {
    return new StringBuffer().append(assignName).append("_g").append(fem.getGeomNumber() + 1).append(getAssignSuffix()).toString();
  }

  /**
   * Extrudes logwh2 from the domain onto no-slip boundaries, evaluating it half an element size
   * inside the wall along the normal. It also changes the mode's own boundary equation: its group
   * indices are merged with the boundary groups next to used domains, and its values are reordered
   * to match.
   */
  public Elem getSubLogdCplVariable(Fem fem, NavierStokes appl)
  {
    ExtrElemCpl cpl = new ExtrElemCpl();
    int sdim = appl.getSDimMax();

    ApplEqu eqn3 = appl.getEqu(sdim);
    ApplEqu eqn2 = appl.getEqu(sdim - 1);
    String[] sdc = appl.getSDim().sDimCompute();

    Equ eq3 = new Equ(sdim);
    Equ eq2 = new CplEqu(sdim - 1);
    HashMap transType = new HashMap();

    boolean[] usage = appl.getEqu(appl.getNSDims()).getUsage();
    boolean[] axiusage = DomainClassifier.domainUsage(fem, new boolean[][] { usage }, new boolean[] { true }, appl.getNSDims() - 1, appl.getNSDims())[0];

    int[] ind2Indusage = FlArrayUtil.boolean2Int(axiusage);

    // sets[0] becomes the merged group index list, sets[1] the reorder for eqn2's values, and
    // sets[2] the per-group flag tested in the loop below.
    int[][] sets = Equ.mergeInds(new int[][] { eqn2.getInd(), ind2Indusage });
    eqn2.setInd(sets[0]);
    eqn2.reorder(sets[1]);
    eq2.setInd(sets[0]);

    transType.put(new StringBuffer().append("logwh2_").append(appl.getAbbrev()).toString(), "general");

    CfdDimInfo util = appl.getDimInfo();
    appl.getDimInfo();
    String visOmegaDof = util.getDimNames(appl, 5)[0];

    Coeff coeffs3 = new Coeff(new StringBuffer().append("logwh2_").append(appl.getAbbrev()).toString(), cpl.srcCoeffSpec());

    for (int i = 0; i < eqn3.length(); i++) {
      coeffs3.set(i, new CoeffValue(new String[][] { { appl.getAssign("logwh2") }, { visOmegaDof }, sdc }));
    }

    eq3.set(coeffs3.getName(), coeffs3);

    Coeff coeffs2 = new Coeff(new StringBuffer().append("logwh2_").append(appl.getAbbrev()).toString(), cpl.dstCoeffSpec());

    String[] sdimtCell = new String[sdim];
    for (int i = 0; i < sdim; i++) {
      // Example: coordinate x gives "x-h/2*<nx>", moving the evaluation point half an element size
      // against the assigned normal.
      sdimtCell[i] = new StringBuffer().append(sdc[i]).append("-h/2*").append(appl.getAssign(new StringBuffer().append("n").append(sdc[i]).toString())).toString();
    }

    for (int i = 0; i < eqn2.length(); i++) {
      // Only no-slip groups flagged in sets[2] get weight "1" at the shifted point; every other
      // group gets "0" at the plain coordinates.
      if (eqn2.get("type").get(i).get().equals("(noslip)")) {
        if (sets[2][i] == 0)
          coeffs2.set(i, new CoeffValue(new String[][] { { "0" }, sdc }));
        else
          coeffs2.set(i, new CoeffValue(new String[][] { { "1" }, sdimtCell }));
      }
      else {
        coeffs2.set(i, new CoeffValue(new String[][] { { "0" }, sdc }));
      }
    }
    eq2.set(coeffs2.getName(), coeffs2);

    eq3.setInd(eqn3.getInd());
    eq2.setInd(eqn2.getInd());

    cpl.addSource(eq3, sdim);

    cpl.addDestination(fem.getGeomNumber(), eq2, sdim);

    cpl.setTransType(transType);
    return cpl;
  }

  /**
   * A missing property reads as "Off" here and in the getters below, so modes built without a
   * given property behave as if the option were off.
   */
  public String getSwirl() {
    ApplProp sp = getProp("swirl");
    if (sp == null) {
      return "Off";
    }
    return sp.get();
  }

  public String getWeakCompFlow() {
    ApplProp wc = getProp("weakcompflow");
    if (wc == null) {
      return "Off";
    }
    return wc.get();
  }

  public String getTurbulenceModel() {
    ApplProp tm = getProp("turbmodel");
    if (tm == null) {
      return "None";
    }
    return tm.get();
  }

  /**
   * Non-Newtonian flow takes precedence and turns two-phase off, while getNonNewtonian itself
   * yields to turbulence and to init_time.
   */
  public String getTwophase() {
    ApplProp tm = getProp("twophase");
    if ((tm == null) || (getNonNewtonian().equals("On"))) {
      return "Off";
    }
    return tm.get();
  }

  public boolean isLevelSet() {
    ApplProp tm = getProp("twophase");
    if ((tm == null) || (getNonNewtonian().equals("On"))) {
      return false;
    }
    // "cons" and "noncons" are level set, "pfcons" and "pfnoncons" are phase field; "Off" and any
    // other value count as neither.
    return (tm.equals("cons")) || (tm.equals("noncons"));
  }

  public boolean isPhaseField()
  {
    ApplProp tm = getProp("twophase");
    if ((tm == null) || (getNonNewtonian().equals("On"))) {
      return false;
    }
    return (tm.equals("pfcons")) || (tm.equals("pfnoncons"));
  }

  public String getRealizability()
  {
    ApplProp tm = getProp("realizability");
    if (tm == null)
      return "Off";
    // Realizability only counts with a turbulence model; with "None" it is reported "Off" even if
    // the property is "On".
    if (getTurbulenceModel().equals("None"))
      return "Off";
    return tm.get();
  }

  public String getCornerSmoothing()
  {
    ApplProp tm = getProp("cornersmoothing");
    if ((tm == null) || (getAnalysisProp().equals("init_time"))) {
      return "Off";
    }
    return tm.get();
  }

  public String getNonNewtonian() {
    ApplProp nnw = getProp("nonnewtonian");
    // Any turbulence model, or the init_time analysis, switches non-Newtonian off whatever the
    // property holds.
    if ((nnw == null) || (!getTurbulenceModel().equals("None")) || (getAnalysisProp().equals("init_time"))) {
      return "Off";
    }
    return nnw.get();
  }

  public String getInertialTerm()
  {
    ApplProp nnw = getProp("inerterm");
    if (nnw == null)
      return "On";
    return nnw.get();
  }

  public String getBrinkmanDefault()
  {
    ApplProp nnw = getProp("brinkmandef");
    // Brinkman-by-default is ignored with turbulence or active two-phase flow.
    if ((nnw == null) || (!getTurbulenceModel().equals("None")) || (!getTwophase().equals("Off")))
    {
      return "Off";
    }
    return nnw.get();
  }

  public boolean hasBrinkman()
  {
    // Brinkman is available only for laminar, Newtonian, single-phase flow in modes that have the
    // brinkmandef property.
    return (getTurbulenceModel().equals("None")) && (getNonNewtonian().equals("Off")) && (getTwophase().equals("Off")) && (getProp("brinkmandef") != null);
  }

  protected void updateScalarVariables(XFemImporter imp)
  {
    fixSigmakForOldVersion(imp);
  }

  /**
   * A file that still has the "nisot" property but no "weakcompflow" carries its value over, since
   * oldApplProp keeps nisot for import.
   */
  protected void updateProperties(XFemImporter imp, FlStringList currentProps) {
    if ((getProp("nisot") != null) && (getProp("weakcompflow") != null) && (currentProps.contains("nisot")) && (!currentProps.contains("weakcompflow")))
    {
      getProp("weakcompflow").set(getProp("nisot").get());
    }
  }

  /**
   * Applies only to files that isMivalio32OrOlder reports, or to isMivalio33 files with build
   * below 497, and only for k-epsilon. sigmak is changed to 1.0 only if it is exactly "0.9", so
   * values the user changed are kept.
   */
  protected void fixSigmakForOldVersion(XFemImporter imp) {
    FlVersion version = imp.getMivalioVersion();
    if (version == null) {
      return;
    }

    if (((!version.isMivalio32OrOlder()) && ((!version.isMivalio33()) || (version.build() >= 497))) || (getProp("turbmodel") == null) || (!getProp("turbmodel").equals("k-epsilon")))
    {
      return;
    }

    Variables vars = getVar();
    String sigma_k = vars.getScalarValue("sigmak");
    if (sigma_k.equals("0.9"))
      vars.set("sigmak", "1.0");
  }

  /**
   * Files that isMivalio32OrOlder reports, and isMivalio33 files below build 334, get two
   * turbulence names appended ("lmlogk"/"lmlogd" for the lm geometry, else "logk"/"logd") before
   * the later version steps run.
   */
  public String[] updateDim(Fem fem, String[] initdim, String geomtag, ModelImporter t)
  {
    FlVersion version = t.getMivalioVersion();
    String[] dim = initdim.clone();
    if ((version != null) && (getProp("turbmodel") != null) && ((version.isMivalio32OrOlder()) || ((version.isMivalio33()) && (version.build() < 334)))) {
      String[] res;
      if (geomtag.equals("lm")) {
        res = FlStringUtil.addString(dim, "lmlogk", dim.length);
        dim = FlStringUtil.addString(res, "lmlogd", res.length);
      }
      else
      {
        res = FlStringUtil.addString(dim, "logk", dim.length);
        dim = FlStringUtil.addString(res, "logd", res.length);
      }
    }

    return updateDimForVersion(dim, geomtag, t);
  }

  /**
   * Applies the version steps in order. Each inserts or removes names at positions that depend on
   * earlier steps, so reordering them would misplace variables. Every step is gated by release and
   * build, and most also by which properties exist.
   */
  protected String[] updateDimForVersion(String[] dim, String geomtag, ModelImporter t)
  {
    FlVersion version = t.getMivalioVersion();
    if (version != null)
    {
      if (((version.isMivalio32OrOlder()) || ((version.isMivalio33()) && (version.build() < 346))) && (!geomtag.equals("lm")))
      {
        String[] sdimcomp = getSDim().sDimCompute();
        for (int i = 0; i < sdimcomp.length; i++) {
          dim = FlStringUtil.addString(dim, new StringBuffer().append("n").append(sdimcomp[i]).append("w").toString(), dim.length);
        }
      }

      if (((version.isMivalio32OrOlder()) || ((version.isMivalio33()) && (version.build() < 431))) && (getProp("twophase") != null))
      {
        if (geomtag.equals("lm"))
          dim = FlStringUtil.addString(dim, "lmphi", dim.length);
        else {
          // phi is inserted before the last getSDimMax() entries, which keeps the trailing
          // per-coordinate names at the end.
          dim = FlStringUtil.addString(dim, "phi", dim.length - getSDimMax());
        }
      }
      if (((version.isMivalio32OrOlder()) || ((version.isMivalio33()) && (version.build() < 449))) && (getProp("turbmodel") != null))
      {
        if (geomtag.equals("lm")) {
          String lmK = "lmk";
          String lmLogw = "lmlogw";
          // One counter serves both names, e.g. if "lmk" and "lmlogw" both exist the results are
          // "lmk1" and "lmlogw2".
          int nextunique = 1;
          while (FlStringUtil.contains(dim, lmK)) {
            lmK = new StringBuffer().append("lmk").append(nextunique++).toString();
          }
          while (FlStringUtil.contains(dim, lmLogw)) {
            lmLogw = new StringBuffer().append("lmlogw").append(nextunique++).toString();
          }

          if (getProp("swirl") != null)
            dim = FlStringUtil.addString(FlStringUtil.addString(dim, lmK, getNSDims() + 3), lmLogw, getNSDims() + 4);
          else
          {
            dim = FlStringUtil.addString(FlStringUtil.addString(dim, lmK, getNSDims() + 1), lmLogw, getNSDims() + 3);
          }

        }
        else if (getProp("swirl") != null)
          dim = FlStringUtil.addString(FlStringUtil.addString(dim, "k", getNSDims() + 4), "logw", getNSDims() + 5);
        else
        {
          dim = FlStringUtil.addString(FlStringUtil.addString(dim, "k", getNSDims() + 3), "logw", getNSDims() + 4);
        }

      }

      // Removes one entry at the slot where the previous step inserted k (or lmk), shifted by one
      // in modes with a swirl property.
      if (((version.isMivalio32OrOlder()) || ((version.isMivalio33()) && (version.build() < 479))) && (getProp("turbmodel") != null))
      {
        if (geomtag.equals("lm")) {
          if (getProp("swirl") != null)
            dim = FlStringUtil.removeString(dim, getNSDims() + 3);
          else
            dim = FlStringUtil.removeString(dim, getNSDims() + 1);
        }
        else if (getProp("swirl") != null)
          dim = FlStringUtil.removeString(dim, getNSDims() + 4);
        else {
          dim = FlStringUtil.removeString(dim, getNSDims() + 3);
        }
      }
      if (((version.isMivalio33OrOlder()) || ((version.isMivalio34()) && (version.build() < 159))) && (geomtag.equals("lm")))
      {
        // "lmp" goes to index 3 for axisymmetric modes with a swirl property and to index
        // getNSDims otherwise.
        dim = FlStringUtil.addString(dim, "lmp", (getSDim().isAxisymmetric()) && (getProp("swirl") != null) ? 3 : getNSDims());

      }

      if (((version.isMivalio34OrOlder()) || ((version.isMivalio35()) && (version.build() < 412))) && (getProp("twophase") != null))
      {
        if (geomtag.equals("lm"))
          dim = FlStringUtil.addString(dim, "lmpsi", dim.length);
        else {
          dim = FlStringUtil.addString(dim, "psi", dim.length - getSDimMax());
        }
      }
    }
    return dim;
  }

  /**
   * Old files without a CHEM license are reassigned to the heat-transfer variant if HT is
   * licensed, else to the ES variant; null keeps the class.
   */
  protected String updateClass(ModelImporter t) {
    FlVersion version = t.getMivalioVersion();
    String newClass = null;
    if ((version != null) && (version.isMivalio32OrOlder()) && (!hasLicenseFor("CHEM"))) {
      if (hasLicenseFor("HT"))
        newClass = "HtNavierStokes";
      else if (hasLicenseFor("ES"))
        newClass = "EsNavierStokes";
    }
    return newClass;
  }

  /**
   * Besides the superclass check, files that isMivalio32OrOlder reports, isMivalio33 files below
   * build 392, and older files with weak constraints "on" are all reported as having a changed
   * number of dependent variables.
   */
  public boolean numberOfDimsHaveChanged(XFemImporter imp) {
    if (super.numberOfDimsHaveChanged(imp)) {
      return true;
    }
    FlVersion version = imp.getMivalioVersion();
    if ((version != null) && ((version.isMivalio32OrOlder()) || ((version.isMivalio33()) && (version.build() < 392))))
    {
      return true;
    }
    if ((version != null) && ((version.isMivalio33OrOlder()) || ((version.isMivalio34()) && (version.build() < 159))) && (getProp("weakconstr").equals("on")))
    {
      return true;
    }
    return false;
  }

  /**
   * For older files, the weak-constraint shape of "lmp" is set one order below the element's shape
   * function, at least 1. Example: order 3 gives "shlag(2,'lmp')", and order 1 gives
   * "shlag(1,'lmp')". An unreadable shape falls back to order 2 and so gets order 1. The elements
   * are unpacked before the edit and packed afterward.
   */
  public boolean updateAfterMeshextend(XFemImporter imp, String initmesh, Fem fem) {
    boolean modified = false;
    FlVersion version = imp.getMivalioVersion();
    int i;
    if ((version != null) && ((version.isMivalio33OrOlder()) || ((version.isMivalio34()) && (version.build() < 159))))
    {
      unpackElem();
      int tmp = FlStringUtil.indexOf(getProp("weakconstr").dimCompute(this, getNSDims() - 1), "lmp");

      if (tmp > -1) {
        Coeff shape = getEqu(getNSDims() - 1).get("wcshape");
        int nCases = getShapeMeshCase().getNCases();
        for (int cn = 0; cn < nCases; cn++)
          for (i = 0; i < shape.length(); i++) {
            CoeffValue cv = shape.get(i);
            int sOrder;
            try {
              sOrder = ShapeFcn.getShapeObj(getSDim().getSDim(), cv.getPlain(cn, 0)).getSOrder();
            }
            catch (FlException e)
            {
              sOrder = 2;
            }
            cv.set(cn, tmp, new StringBuffer().append("shlag(").append(sOrder > 1 ? sOrder - 1 : 1).append(",'lmp')").toString());
            modified = true;
          }
      }
      packElem();
    }
    return modified;
  }

  /**
   * Weakly compressible modes are imported under the weakcompflow key and all others under chns.
   */
  public RelImportInfo getRelImportInfo() {
    if ((getProp("weakcompflow") != null) && (getProp("weakcompflow").equals("On")))
    {
      return new RelImportInfo(RelImportInfo.MOMMBAL, "weakcompflow");
    }
    return new RelImportInfo(RelImportInfo.MOMMBAL, "chns");
  }

  /**
   * The laminar inflow condition is offered only for Newtonian flow without a turbulence model.
   */
  public boolean useLaminarInflowBc()
  {
    return (getNonNewtonian().equals("Off")) & (getTurbulenceModel().equals("None"));
  }

  /**
   * Legacy properties kept so older files can be read: the stress tensor type, and non-isothermal
   * flow, which updateProperties carries over to weakcompflow.
   */
  public ApplProp[] oldApplProp() {
    ApplProp[] op = new ApplProp[2];
    op[0] = new ApplProp("stensor", "Stress_tensor", new String[] { "full", "visc" }, new String[] { "Total", "Viscous" }, "full");

    op[1] = new ApplProp("nisot", "Non-isothermal_flow", new String[] { "On", "Off" }, new String[] { "On", "Off" }, "Off");

    return op;
  }

  public CfdDimInfo getDimInfo() {
    return dimInfo;
  }

  /**
   * With laminar inflow, any segregated group holding the first velocity name is replaced by the
   * point equation's variables, so the inlet unknowns are solved together with the velocities.
   */
  public String[][] getSegComp(Fem fem) {
    String[][] sc = super.getSegComp(fem);

    String[] pDep = dimInfo.getDimNames(this, 0);
    String[] equDep = getEqu(0).dimCompute();

    for (int i = 0; i < sc.length; i++) {
      String[] seg = sc[i];

      if ((useLaminarInflowBc()) && (FlStringUtil.contains(seg, pDep[0])))
      {
        sc[i] = equDep;
        continue;
      }
    }
    return sc;
  }

  /**
   * Only stores the mode; elemCompute reads it when building the couplings.
   */
  public void setHeatAppl(ApplMode a)
  {
    this.heatApp = a;
  }

  public ApplMode getHeatApp()
  {
    return this.heatApp;
  }

  /**
   * Gives the two private mode identifiers their values; together with the values above, all mode
   * identifiers stay distinct.
   */
  static
  {
    swirlMode = 1;

    nonNewtonianMode = 3;
  }
}
