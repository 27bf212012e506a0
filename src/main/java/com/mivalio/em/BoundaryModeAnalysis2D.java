/*
 * Defines the 2D boundary mode analysis application mode, which solves for one scalar out-of-plane
 * field: E for the TE field type and H for TM. The "field" property drives the name, the
 * formulation string, the dependent variable, the port prefix and the navigator nodes, while
 * "eigtype" and "inputvar" select the eigenvalue labels and the default variables. Three hooks
 * adjust imported models when the importer's version checks pass: updateEigenvalue converts
 * eigenvalues, and for axisymmetric models shown in the GUI updateDim strips "dr" from variable
 * names and updateAfterMeshextend rescales the solution. Four static Anisotropy descriptors cover
 * the material inputs; three of them are assigned in the static block at the end.
 */
package com.mivalio.em;

import com.mivalio.api.Anisotropy;
import com.mivalio.api.ElemEquTab;
import com.mivalio.api.Em_Util;
import com.mivalio.api.FlPDE_ElemInfo;
import com.mivalio.api.InitEquTab;
import com.mivalio.api.WeakConstrProp;
import com.mivalio.api.client.EquDescription;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquDlgTab;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.client.GroupNode;
import com.mivalio.api.client.GuiDefaults;
import com.mivalio.api.client.ModNavNode;
import com.mivalio.api.client.NewApplNode;
import com.mivalio.api.client.UnitSystem;
import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplModeArgs;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.EigTypeProp;
import com.mivalio.api.server.ElemInfo;
import com.mivalio.api.server.EmptyApplModeArgs;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.ModelImporter;
import com.mivalio.api.server.SDim;
import com.mivalio.api.server.VarData;
import com.mivalio.api.server.Variables;
import com.mivalio.api.server.XFem;
import com.mivalio.api.server.XFemImporter;
import com.mivalio.commands.UpdateSolutionCommand;
import com.mivalio.server.FL;
import com.mivalio.util.CoreUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlHashMap;
import com.mivalio.util.FlStringList;
import com.mivalio.util.FlStringUtil;
import com.mivalio.util.FlVersion;

public class BoundaryModeAnalysis2D extends RfApplMode {
  protected static final Anisotropy refractiveIndex = new Anisotropy("n", "ntensor", "ntype", "Refractive_index", "1", "n");
  protected static final Anisotropy permittivity;
  protected static final Anisotropy conductivity;
  protected static final Anisotropy permeability;

  public BoundaryModeAnalysis2D(ApplModeArgs args) {
    super(args, 1);
    // Unlike the 3D mapper, the prefix is the raw field value, and makeName has no TEM branch, so
    // every mode type gets the sqrt expression. Names come from getDim()[0] and getDim()[1], so
    // the mode must have at least two dependent variables.
    this.setPortExcitation(new NameMapper() {
      public String getPrefix() {
        return BoundaryModeAnalysis2D.this.getProp("field").get();
      }

      public String makeName(String modeType, String cutoff, boolean altForm) {
        return (altForm ? "" : "-j*") + "if(real(" + BoundaryModeAnalysis2D.this.getAssign("alpha") + ")*imag(" + BoundaryModeAnalysis2D.this.getAssign("alpha") + ")<0,-1,1)*sqrt(-(-" + BoundaryModeAnalysis2D.this.getAssign("alpha") + "^2-" + BoundaryModeAnalysis2D.this.getAssign("k") + "^2+" + cutoff + "^2))";
      }

      public String[] getVarNames(String mode) {
        return new String[]{BoundaryModeAnalysis2D.this.getDim()[0]};
      }

      public String[] getCoeffNames(String mode) {
        return new String[]{BoundaryModeAnalysis2D.this.getDim()[1]};
      }
    });
  }

  public BoundaryModeAnalysis2D(EmptyApplModeArgs args) {
    super(args, 1);
  }

  public boolean isHarmonic() {
    return true;
  }

  public boolean isTime() {
    return false;
  }

  public boolean isScattering() {
    return false;
  }

  public boolean isEfield() {
    return this.getProp("field").equals("TE");
  }

  public boolean isHfield() {
    return this.getProp("field").equals("TM");
  }

  public boolean isNuInput() {
    return this.getProp("inputvar").equals("nu");
  }

  public String getEquationFormulation() {
    // Here the formulation string is just "TE" or "TM", not one of the BETA or K0 strings used by
    // the 3D class.
    return this.getProp("field").get();
  }

  public String getName() {
    String name;
    // Any field value other than "TE" gets the TM name.
    if (this.getProp("field").get().equals("TE")) {
      name = "Boundary_Mode_Analysis_TE_Waves";
    } else {
      name = "Boundary_Mode_Analysis_TM_Waves";
    }

    return name;
  }

  public String defaultAbbrev() {
    return "rfwb";
  }

  public AppSpec appSpec() {
    return new BoundaryModeAnalysis_Spec(this.getSDimMax(), this.getDim().length);
  }

  public String[] defaultDim(int index) {
    // The variable name is "E" or "H" joined with the out-of-plane coordinate name. For example,
    // TE with out-of-plane "z" gives "Ez".
    String outOfPlane = this.getSDim().getOutOfPlane();
    String[] dims;
    if (this.getProp("field").get().equals("TE")) {
      dims = new String[]{"E" + outOfPlane};
    } else {
      dims = new String[]{"H" + outOfPlane};
    }

    return dims;
  }

  public String[] addDimVars(String[] dims) {
    String outOfPlane = this.getSDim().getOutOfPlane();
    String field = this.getProp("field").get();
    String eName = "E" + outOfPlane;
    String hName = "H" + outOfPlane;
    // The result is always the pair {E name, H name}. The solved field takes dims[0] and the other
    // keeps its default, so TM with dims {"Hz"} and out-of-plane "z" gives {"Ez", "Hz"}.
    String[] vars = new String[2];
    if (field.equals("TE")) {
      vars[0] = dims[0];
      vars[1] = hName;
    } else {
      vars[0] = eName;
      vars[1] = dims[0];
    }

    return vars;
  }

  public VarData varData(Fem fem, int[] domains, boolean flag) {
    String[] sDims = this.getSDim().sDimCompute();

    // Registers "n" joined with each of the first getNSDims coordinate names in the inherited
    // noassign map before building WaveguideModeVars.
    for(int n = 0; n < this.getNSDims(); ++n) {
      noassign.put("n" + sDims[n], "n" + sDims[n]);
    }

    return new WaveguideModeVars(fem, this, flag);
  }

  public ApplEqu[] applEqu(AppSpec spec) {
    ApplEqu[] equs = new ApplEqu[2];
    equs[1] = new BoundaryModeAnalysis2D_Bnd(this, spec);
    equs[0] = new BoundaryModeAnalysis_Edg(this, spec);
    return equs;
  }

  public String getForm() {
    return "coefficient";
  }

  public ElemInfo elemInfo() {
    return new FlPDE_ElemInfo();
  }

  public EquDlgTab[] getEquTabs(int eDim, EquDlg dlg) {
    int sDimMax = this.getSDimMax();
    String[] dims = this.getEqu(sDimMax).dimCompute();
    Object tabs;
    if (eDim == sDimMax) {
      tabs = new EquTab[]{new ElectromagneticWavesEquTab(dlg, this, true, 1, 1, false, "coefficients_tab", "Physics"), new InitEquTab(dlg, this, dims), new ElemEquTab(dlg, this, sDimMax)};
    } else {
      tabs = new EquTab[]{new BoundaryModeAnalysis_EdgTab(dlg, this)};
    }

    return (EquDlgTab[])tabs;
  }

  public ApplProp[] defaultApplProp() {
    return this.createProps("TM");
  }

  private ApplProp[] createProps(String field) {
    ApplProp fieldProp = new FieldTypeProp(field);
    WaveSpecProp waveSpecProp = new WaveSpecProp();
    ManualEigenTypeProp eigTypeProp = new ManualEigenTypeProp(new String[]{"lambda", "modeind", "propconst", "manual"}, new String[]{"Eigenvalue", "Effective_mode_index", "Propagation_constant", "Manual_eigenvalue"}, "modeind");
    return new ApplProp[]{fieldProp, waveSpecProp, eigTypeProp};
  }

  protected WeakConstrProp getWeakConstrProp() {
    return null;
  }

  public String[] getLambdaInfo() {
    ApplProp eigType = this.getProp("eigtype");
    // "lambda" uses the library's standard eigenvalue labels, "freq" uses nu, and "propconst" uses
    // beta. Every other value, including "modeind" and "manual", falls back to the effective mode
    // index neff.
    if (eigType.equals("lambda")) {
      return EigTypeProp.EIGVALUE_LAMBDAINFO;
    } else if (eigType.equals("freq")) {
      return new String[]{"Eigenfrequency", "Eigenfrequency", this.getAssign("nu"), this.getAssign("nuinv")};
    } else {
      return eigType.equals("propconst") ? new String[]{"Eigenvalue", "Propagation_constant", this.getAssign("beta"), this.getAssign("betainv")} : new String[]{"Eigenvalue", "Effective_mode_index", this.getAssign("neff"), this.getAssign("neffinv")};
    }
  }

  public ModNavNode[] getModNavNodes(int sDim, String type) {
    // Only 2D geometry gets nodes, and there are just TE and TM, with no hybrid node as in the 3D
    // class.
    if (sDim == 2) {
      GuiDefaults defaults = new GuiDefaults();
      defaults.setSolver("eig");
      defaults.getSolverDefaults().init("shift", "1");
      defaults.getSolverDefaults().init("complexfun", "on");
      defaults.setPlotTypes(new String[]{"Boundary"});
      NewApplNode teNode = new NewApplNode(this.createProps("TE"), "bnd_TE_mode", "bnd_waves", "TE_Waves", (String)null, "bndmodeTE_descr");
      teNode.setGuiDefaults(defaults);
      NewApplNode tmNode = new NewApplNode(this.createProps("TM"), "bnd_TM_mode", "bnd_waves", "TM_Waves", (String)null, "bndmodeTM_descr");
      tmNode.setGuiDefaults(defaults);
      return new ModNavNode[]{new GroupNode("bnd_waves", "rfmodule", "Boundary_Mode_Analysis", null, "perpwavebnd_descr", 0), teNode, tmNode};
    } else {
      return new ModNavNode[0];
    }
  }

  public EquDescription getEquDescription(int eDim, EquDlg dlg) {
    int sDimMax = this.getSDimMax();
    this.getSDim();
    // The field symbol passed to the equation description is derived from the out-of-plane
    // coordinate name.
    String phi = SDim.getPhi(this.getSDim().getOutOfPlane());
    return (sDimMax == eDim ? new PerpendicularWaves_EquDescr(this, dlg, this.getProp("field").get(), phi, "<b>r</b>", "-λ<b>n</b>∙<b>r</b>") : new PerpendicularWaves_BndDescr(this, dlg, this.getProp("field").get(), false));
  }

  public int[] getEDims() {
    return new int[]{0, 1};
  }

  public Variables defaultVar() {
    // Starts from an empty Variables object instead of the superclass defaults. It always sets
    // epsilon0 and mu0, then adds either nu = 1e9 or lambda0 = 0.3 depending on "inputvar", and
    // beta = 30 when the eigenvalue type is "manual".
    Variables variables = new Variables();
    variables.set("epsilon0", "8.854187817e-12", "Permittivity_of_vacuum");
    variables.set("mu0", "4*pi*1e-7", "Permeability_of_vacuum");
    variables.setDimension("epsilon0", "permittivity");
    variables.setDimension("mu0", "electric permeability");
    if (this.getProp("inputvar").equals("nu")) {
      variables.set("nu", "1e9", "Frequency");
      variables.setDimension("nu", "frequency");
    } else {
      variables.set("lambda0", "0.3", "Free_space_wavelength");
      variables.setDimension("lambda0", "length");
    }

    if (this.isManualEigenValue()) {
      variables.set("beta", "30", "Propagation_constant_x#(Eigenvalue)");
      variables.setDimension("beta", "propagation constant");
    }

    return variables;
  }

  protected boolean updateEigenvalue(ModelImporter importer, UnitSystem system, double[] oldValues, double[] newValues) {
    // Eigenvalues are converted only when the importer reports Mivalio 3.2 or older, or a 3.3 build
    // below 314. A null version returns false with the values untouched.
    if (importer.getMivalioVersion() != null && (importer.getMivalioVersion().isMivalio32OrOlder() || importer.getMivalioVersion().isMivalio33() && importer.getMivalioVersion().build() < 314)) {
      // The unit system and both value arrays are handed to Em_Util.modeLambdaUpdate; the true
      // result tells the caller that this conversion ran.
      Em_Util.modeLambdaUpdate(system, oldValues, newValues);
      return true;
    } else {
      return false;
    }
  }

  public boolean isManualEigenValue() {
    return this.getProp("eigtype").equals("manual");
  }

  public String[] updateDim(Fem fem, String[] dims, String tag, ModelImporter importer) {
    FlVersion version = importer.getMivalioVersion();
    // Renaming happens only when the tag is empty, there are exactly two names, the version check
    // passes, the geometry is axisymmetric and the importer targets the GUI.
    FlStringList list = new FlStringList(dims);
    // Older axisymmetric models carry a "dr" in the dependent variable names; strip it
    if (tag.equals("") && list.size() == 2 && version != null && (version.isMivalio33OrOlder() || version.isMivalio34() && version.build() < 264) && this.getSDim().isAxisymmetric() && importer.toGUI()) {
      // A new map replaces any earlier oldDim, keyed by stripped name with the original name as
      // value. For example, "Ephidr" becomes "Ephi" and is stored as Ephi -> Ephidr.
      oldDim = new FlHashMap();
      int[] indices = new int[]{0, 1};

      for(int n = 0; n < indices.length; ++n) {
        String stripped = FlStringUtil.strReplace(list.get(indices[n]), "dr", "");
        if (!stripped.equals(list.get(indices[n]))) {
          oldDim.put(stripped, list.get(indices[n]));
          list.set(indices[n], stripped);
        }
      }

      // The flag is set only when at least one of the two names actually contained "dr".
      numberOfDimsChanged = oldDim.size() > 0;
    }

    return list.toArray();
  }

  public boolean isEigen() {
    return false;
  }

  public boolean updateAfterMeshextend(XFemImporter importer, String tag, Fem fem) {
    FlVersion version = importer.getMivalioVersion();
    // Uses the same version gate and axisymmetric test as updateDim, so solutions are rescaled for
    // exactly the models whose names were stripped there, as long as the importer targets the GUI.
    if (version != null && importer.toGUI() && (version.isMivalio33OrOlder() || version.isMivalio34() && version.build() < 264) && this.getSDim().isAxisymmetric()) {
      try {
        String[] dims = this.getDim();
        XFem xFem = CoreUtil.getXFem();
        // Scale the imported solution by the first space coordinate
        if (this.isEfield()) {
          // For TE, the first dependent variable is replaced by itself multiplied by the first
          // space coordinate; for TM, the second variable is scaled the same way.
          FL.getCommandManager().execute(new UpdateSolutionCommand(2, xFem.getTag(), dims[0], dims[0] + "*" + this.getSDim().sDimCompute()[0]));
        }

        if (this.isHfield()) {
          FL.getCommandManager().execute(new UpdateSolutionCommand(2, xFem.getTag(), dims[1], dims[1] + "*" + this.getSDim().sDimCompute()[0]));
        }
      } catch (FlException e) {
        // A failing command is reported through the importer and not rethrown. The method returns
        // false whether or not anything was updated.
        importer.error(e.getMessage());
      }
    }

    return false;
  }

  public int getCoeffDims(int eDim) {
    return 1;
  }

  static {
    // These three descriptors are assigned here, while refractiveIndex is initialized in its
    // declaration.
    permittivity = new Anisotropy("epsilonr", "epsrtensor", "epstype", "Relative_permittivity", "1", "<html>ε<sub>r");
    conductivity = new Anisotropy("sigma", "sigmatensor", "sigtype", "Electrical_conductivity", "0", "σ");
    permeability = new Anisotropy("mur", "murtensor", "mutype", "Relative_permeability", "1", "<html>μ<sub>r");
  }
}
