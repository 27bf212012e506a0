/*
 * Defines the application mode for a two-phase mixture flow, either laminar or with the k-epsilon
 * turbulence model. The turbulence choice, read through getTurbulenceModel, drives the dependent
 * variable names, the extra sigmaT constant and the boundary descriptions. The four properties
 * built by ApplProp select analysis type, turbulence, slip and interfacial area. For each entity
 * dimension the mode hands out equation objects, dialog tabs and descriptions in step with
 * getEDims, and getModNavNodes builds navigator entries with their solver defaults.
 */
package com.mivalio.cfd;

import com.mivalio.api.ElemEquTab;
import com.mivalio.api.InitEquTab;
import com.mivalio.api.WeakConstrProp;
import com.mivalio.api.client.EquDescription;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquDlgTab;
import com.mivalio.api.client.FlProperties;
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
import com.mivalio.api.server.VarData;
import com.mivalio.api.server.Variables;
import com.mivalio.api.server.XFemImporter;
import com.mivalio.chem.AnalysisTypeProp;
import com.mivalio.controls.FlLocale;
import com.mivalio.util.FlStringList;
import com.mivalio.util.FlStringUtil;

public class MixtureModel extends CfdApplMode
{
  /**
   * Static, so one instance is shared by every MixtureModel; getDimInfo returns it and
   * updateGuiDefaults reads the Vanka variable name from it.
   */
  protected static CfdDimInfo dimInfo = new CfdDimInfo();

  public MixtureModel(EmptyApplModeArgs args)
  {
    super(args);
  }

  public MixtureModel(ApplModeArgs args)
  {
    // The space dimension count is taken from the first frame, so args.frames must not be empty.
    super(args, args.frames.get(0).getNSDims());
  }

  /**
   * Builds the velocity components, pressure and the dispersed fraction phid, then appends logk
   * and logd under k-epsilon. For example, 2D laminar gives u, v, p, phid, and 3D k-epsilon gives
   * u, v, w, p, phid, logk, logd.
   */
  public String[] defaultDim(int sdim) {
    int nsDims = getNSDims();
    FlStringList list = new FlStringList(new String[] { "u", "v" });
    if (nsDims > 2) {
      list.add("w");
    }
    list.addAll(new String[] { "p", "phid" });
    if (getTurbulenceModel().equals("k-epsilon"))
    {
      list.addAll(new String[] { "logk", "logd" });
    }
    return list.toArray();
  }

  public String[] addDimVars(String[] names) {
    names = names.clone();
    // Works on a copy of the caller's array. Unless slip is SN, slipvel goes at index
    // getNSDims()+2, which in 2D is index 4, just after u, v, p, phid.
    if (!getProp("slip").equals("SN"))
    {
      names = FlStringUtil.addString(names, "slipvel", getNSDims() + 2);
    }
    // logk and logd are added here only when k-epsilon is off, the case in which defaultDim leaves
    // them out. nd is likewise appended when interfacial area is off.
    if (!getTurbulenceModel().equals("k-epsilon"))
    {
      names = FlStringUtil.addString(names, "logk", names.length);
      names = FlStringUtil.addString(names, "logd", names.length);
    }
    if (getProp("interfacial").equals("off"))
    {
      names = FlStringUtil.addString(names, "nd", names.length);
    }
    return names;
  }
  /**
   * The order is fixed: analysis, turbulence model, slip model, interfacial area. defaultApplProp
   * and the navigator nodes all build their properties through this method.
   */
  public ApplProp[] ApplProp(String analysis, String turbModel) {
    ApplProp[] props = new ApplProp[4];
    props[0] = new AnalysisTypeProp(analysis);
    props[1] = new TurbulenceModelProp(new String[] { "None", "k-epsilon" }, new String[] { "None", "k-epsilon" }, turbModel);
    props[2] = new SlipModelProp();
    props[3] = new InterfacialAreaProp();
    return props; }

  public WeakConstrProp getWeakConstrProp() {
    // Lagrange multipliers are placed on entity dimension getNSDims()-1, the boundaries.
    return new LagrangeMultiplierProp(new int[] { getNSDims() - 1 }, this);
  }

  protected ElemDefaultProp getElemDefaultProp(ElemInfo info, String defaultValue) {
    return new ElemDefaultProp(info.getAllShortDescr(), info.getAllDescriptions(), defaultValue)
    {
      // Older models used Lagp4p3, which is mapped to Lagp3p2
      protected String updateValues(XFemImporter importer, String value)
      {
        if (value.equals("Lagp4p3"))
          return "Lagp3p2";
        return value;
      }
    };
  }

  public ApplProp[] defaultApplProp()
  {
    return ApplProp("time", "None");
  }

  public ApplProp getAnalysisProp() {
    return getProp("analysis");
  }

  public AppSpec appSpec() {
    return new MixtureModel_Spec(getSDimMax(), getDim().length, this);
  }

  /**
   * Array index i serves entity dimension getEDims()[i]: points at 0, boundaries at 1 and the
   * domain at 2.
   */
  public ApplEqu[] applEqu(AppSpec spec) {
    ApplEqu[] equs = new ApplEqu[3];
    equs[2] = new MixtureModel_Equ(this, spec);
    equs[1] = new MixtureModel_Bnd(this, spec);
    equs[0] = new BubblyFlow_Pnt(this, spec);
    return equs; } 
  public String defaultAbbrev() {
    return "chmm";
  }

  public ElemInfo elemInfo() {
    return new ShapeFunctionGenerator(getNSDims(), this);
  }

  /**
   * Lists points, boundaries and domain, so 2D gives {0, 1, 2} and 3D gives {0, 2, 3} with no edge
   * level.
   */
  public int[] getEDims() {
    int nsDims = getNSDims();
    return new int[] { 0, nsDims - 1, nsDims };
  }

  /**
   * The domain gets six tabs, boundaries get liquid and gas tabs, and points get one tab. Any
   * other dimension gets none.
   */
  public EquDlgTab[] getEquTabs(int edim, EquDlg dlg) {
    String[] dims = getEqu(edim).dimCompute();
    if (edim == getSDimMax())
      return new EquDlgTab[] { new MixtureModel_MaterialTab(dlg, this), new MixtureModel_EquTab(dlg, this), new MixtureModel_MixtureTab(dlg, this), new BubblyFlow_MassTab(dlg, this, "mixture"), new InitEquTab(dlg, this, dims), new ElemEquTab(dlg, this, edim) };
    if (edim == getSDimMax() - 1)
      return new EquDlgTab[] { new BubblyFlow_LiquidTab(dlg, this, false), new BubblyFlow_GasTab(dlg, this, false) };
    if (edim == 0)
      return new EquDlgTab[] { new NavierStokes_PntTab(dlg, this) };
    return new EquDlgTab[0];
  }

  public String getForm()
  {
    return "general";
  }
  public String getOutForm() {
    return "general";
  }
  public String getName() {
    return "Mixture_Model";
  }

  public VarData varData(Fem fem, int[] ind, boolean flag) {
    return new DispersedPhaseVarData(fem, this, flag);
  }

  public ModNavNode[] getModNavNodes(int sdim, String type)
  {
    // Modes of one dimension or less get no navigator entries.
    if (sdim <= 1) return new ModNavNode[0];

    String dimText = String.valueOf(sdim) + "D";
    if (type.startsWith("axi"))
      dimText = dimText + " " + FlLocale.getString("axial_symmetry");
    // Two parent nodes sit under twophase_group, and each transient or stationary child names its
    // parent id, mixturemodel or mixturemodelturb.
    NewApplNode laminarNode = new NewApplNode(defaultApplProp(), "mixturemodel", "twophase_group", "Mixture_Model_Laminar", null, "mixturemodel_descr#" + dimText);

    NewApplNode laminarTimeNode = new NewApplNode(defaultApplProp(), "mixturemodel_time", "mixturemodel", "Transient_analysis", null, "mixturemodeltrans_descr#" + dimText);

    NewApplNode laminarStatNode = new NewApplNode(ApplProp("static", "None"), "mixturemodel_stat", "mixturemodel", "Steady-state_analysis", null, "mixturemodelstat_descr#" + dimText);

    NewApplNode turbNode = new NewApplNode(ApplProp("time", "k-epsilon"), "mixturemodelturb", "twophase_group", "Mixture_Model_k_eps_Turbulence_Model", null, "mixtureturb_descr#" + dimText);

    NewApplNode turbTimeNode = new NewApplNode(ApplProp("time", "k-epsilon"), "mixturemodelturb_time", "mixturemodelturb", "Transient_analysis", null, "mixtureturbtrans_descr#" + dimText);

    NewApplNode turbStatNode = new NewApplNode(ApplProp("static", "k-epsilon"), "mixturemodelturb_stat", "mixturemodelturb", "Steady-state_analysis", null, "mixtureturbstat_descr#" + dimText);

    // Postprocessing defaults are attached to the laminar nodes only.
    addPostDefaults(new ModNavNode[] { laminarNode, laminarStatNode, laminarTimeNode }, new String[] { "Surface", "Slice", "Arrow" });

    GuiDefaults statDefaults = new GuiDefaults();
    // estrat is set to 1 in every dimension. In 3D the stationary set also switches the linear
    // solver, preconditioner, smoothers and coarse solver to the values below.
    setSolverDefaults(statDefaults, "stationary", sdim);
    statDefaults.getSolverDefaults().init("estrat", "1");
    FlProperties solverDefaults = statDefaults.getSolverDefaults();
    if (sdim == 3)
    {
      solverDefaults.init("linsolver", "fgmres");
      solverDefaults.init("prefun", "gmg");
      solverDefaults.init("mgauto", "meshscale");
      solverDefaults.init("presmooth", "vanka");
      solverDefaults.init("postsmooth", "vanka");
      solverDefaults.init("presmooth.iter", "2");
      solverDefaults.init("postsmooth.iter", "2");
      solverDefaults.init("csolver", "pardiso");
      solverDefaults.init("preorder", "nd");
    }

    GuiDefaults turbStatDefaults = new GuiDefaults();
    setSolverDefaults(turbStatDefaults, "stationary", sdim);
    // The stationary turbulent set replaces its own solver properties with a clone of the laminar
    // stationary ones. This way it inherits the 3D choices, while its maxiter and hnlin edits stay
    // off the laminar set.
    turbStatDefaults.setSolverDefaults((FlProperties)statDefaults.getSolverDefaults().clone());
    turbStatDefaults.getSolverDefaults().init("maxiter", "50");
    turbStatDefaults.getSolverDefaults().init("hnlin", "on");

    GuiDefaults timeDefaults = new GuiDefaults();
    setSolverDefaults(timeDefaults, "time", sdim);
    // Both transient sets likewise take clones of the matching stationary solver properties. The
    // laminar transient set carries the 3D choices, and the turbulent transient set also keeps
    // maxiter 50 and hnlin on.
    timeDefaults.setSolverDefaults((FlProperties)statDefaults.getSolverDefaults().clone());

    GuiDefaults turbTimeDefaults = new GuiDefaults();
    setSolverDefaults(turbTimeDefaults, "time", sdim);
    turbTimeDefaults.setSolverDefaults((FlProperties)turbStatDefaults.getSolverDefaults().clone());

    // A parent node and its transient child share one GuiDefaults instance.
    laminarNode.setGuiDefaults(timeDefaults);
    laminarTimeNode.setGuiDefaults(timeDefaults);
    laminarStatNode.setGuiDefaults(statDefaults);
    turbNode.setGuiDefaults(turbTimeDefaults);
    turbTimeNode.setGuiDefaults(turbTimeDefaults);
    turbStatNode.setGuiDefaults(turbStatDefaults);
    return new ModNavNode[] { laminarNode, laminarStatNode, laminarTimeNode, turbNode, turbStatNode, turbTimeNode }; }

  public void updateGuiDefaults(GuiDefaults defaults, int sdim) {
    FlProperties solverDefaults = defaults.getSolverDefaults();
    // vankavars is set to the first name that dimInfo returns for this mode with argument 1.
    String vankaVars = dimInfo.getDimNames(this, 1)[0];
    defaults.getSolverDefaults();solverDefaults.init("vankavars", vankaVars, 7);
  }
  public Variables defaultVar() {
    Variables variables = super.defaultVar();
    // sigmaT (0.35) joins the inherited variables only under k-epsilon.
    if (getTurbulenceModel().equals("k-epsilon"))
    {
      variables.set("sigmaT", "0.35", "SigmaT_turbulence_modeling_constant");
      variables.setDimension("sigmaT", "dimensionsless");
    }
    return variables;
  }
  public EquDescription getEquDescription(int edim, EquDlg dlg) {
    // The domain and boundary levels get mixture-specific descriptions. Every other dimension,
    // points included, falls back to the Navier-Stokes point description.
    if (edim == getSDimMax())
      return new MixtureModel_EquDescr(this, dlg);
    if (edim == getSDimMax() - 1)
      return new MixtureModel_BndDescr(this, dlg);
    return new NavierStokes_PntDescr();
  }
  public String getTurbulenceModel() {
    // Any value starting with k-epsilon is normalized to k-epsilon. A missing property or any
    // other value yields None.
    ApplProp prop = getProp("turbmodel");
    if (prop == null) return "None";
    if (prop.get().startsWith("k-epsilon")) return "k-epsilon";
    return "None";
  }
  public CfdDimInfo getDimInfo() {
    return dimInfo;
  }
}
