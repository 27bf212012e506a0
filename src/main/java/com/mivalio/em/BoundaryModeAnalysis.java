/*
 * Defines the 3D boundary mode analysis application mode, where almost every choice (name,
 * dependent variables, variable slots, curl variables) is taken from the equation formulation
 * string provided by PerpendicularWaves. The constructor installs a NameMapper that builds
 * port-excitation names and expressions from the assigned "alpha", "k", tangential E and
 * tangential H variables through getAssign. defaultDim and addDimVars must agree: addDimVars takes
 * the names that defaultDim chose and places them into fixed slots of an eight-entry list.
 * Navigator nodes are produced only for 3D geometry, and varData fills the inherited noassign map
 * before it builds ModalFieldVariables.
 */
package com.mivalio.em;

import com.mivalio.api.ElemEquTab;
import com.mivalio.api.Em_Util;
import com.mivalio.api.WeakConstrProp;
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
import com.mivalio.api.server.EmptyApplModeArgs;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.ModelImporter;
import com.mivalio.api.server.VarData;
import com.mivalio.api.server.Variables;
import com.mivalio.parser.ModelFileNode;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlException;

import java.util.HashMap;

public class BoundaryModeAnalysis extends PerpendicularWaves {
  public BoundaryModeAnalysis(ApplModeArgs args) {
    super(args);
    // Only this constructor installs the port mapper; the EmptyApplModeArgs constructor does not
    // set one.
    this.setPortExcitation(new NameMapper() {
      public String getPrefix() {
        String formulation = BoundaryModeAnalysis.this.getEquationFormulation();
        // Only "TEBETA" and "TMBETA" map to a prefix, so the K0 and hybrid formulations yield
        // "unknown".
        if (formulation.equals("TEBETA")) {
          return "TE";
        } else {
          return formulation.equals("TMBETA") ? "TM" : "unknown";
        }
      }

      public String makeName(String modeType, String cutoff, boolean altForm) {
        // For a TEM mode the name is just the assigned k, with "j*" in front when altForm is set.
        if (modeType.equals("TEM")) {
          return (altForm ? "j*" : "") + BoundaryModeAnalysis.this.getAssign("k");
        } else {
          // The expression evaluates sqrt(alpha^2 + k^2 - cutoff^2), because -(-alpha^2 - k^2 +
          // cutoff^2) simplifies to that. Its sign flips to -1 when real(alpha)*imag(alpha) is
          // negative, and "-j*" is put in front unless altForm is set.
          return (altForm ? "" : "-j*") + "if(real(" + BoundaryModeAnalysis.this.getAssign("alpha") + ")*imag(" + BoundaryModeAnalysis.this.getAssign("alpha") + ")<0,-1,1)*sqrt(-(-" + BoundaryModeAnalysis.this.getAssign("alpha") + "^2-" + BoundaryModeAnalysis.this.getAssign("k") + "^2+" + cutoff + "^2))";
        }
      }

      public String[] getVarNames(String mode) {
        // The mode argument is ignored, and sDimCompute must return at least three coordinate
        // names, because indices 0 to 2 are read.
        String[] sDims = BoundaryModeAnalysis.this.getSDim().sDimCompute();
        return new String[]{BoundaryModeAnalysis.this.getAssign("tE" + sDims[0]), BoundaryModeAnalysis.this.getAssign("tE" + sDims[1]), BoundaryModeAnalysis.this.getAssign("tE" + sDims[2])};
      }

      public String[] getCoeffNames(String mode) {
        String[] sDims = BoundaryModeAnalysis.this.getSDim().sDimCompute();
        return new String[]{BoundaryModeAnalysis.this.getAssign("tH" + sDims[0]), BoundaryModeAnalysis.this.getAssign("tH" + sDims[1]), BoundaryModeAnalysis.this.getAssign("tH" + sDims[2])};
      }
    });
  }

  public BoundaryModeAnalysis(EmptyApplModeArgs args) {
    super(args);
  }

  public String getName() {
    String name;
    String formulation = this.getEquationFormulation();
    // "TEBETA" and "TEK0" select the TE name, "TMBETA" and "TMK0" select the TM name, and every
    // other formulation falls through to the hybrid name.
    if (!formulation.equals("TEBETA") && !formulation.equals("TEK0")) {
      if (formulation.equals("TMBETA") || formulation.equals("TMK0")) {
        name = "Boundary_Mode_Analysis_TM_Waves";
      } else {
        name = "Boundary_Mode_Analysis_Hybrid-Mode_Waves";
      }
    } else {
      name = "Boundary_Mode_Analysis_TE_Waves";
    }

    return name;
  }

  public String defaultAbbrev() {
    return "rfwb";
  }

  public String[] defaultDim(int index) {
    String[] sDims = this.getSDim().sDimCompute();
    String formulation = this.getEquationFormulation();
    String[] dims;
    // The index argument is ignored. TE and TM solve for a single normal component, while the
    // other formulations solve for three components plus a normal one: the e components for
    // "E3BETA" and the h components otherwise.
    if (formulation.equals("TEBETA")) {
      dims = new String[]{"hn"};
    } else if (formulation.equals("TMBETA")) {
      dims = new String[]{"en"};
    } else if (formulation.equals("E3BETA")) {
      dims = new String[]{"e" + sDims[0], "e" + sDims[1], "e" + sDims[2], "en"};
    } else {
      dims = new String[]{"h" + sDims[0], "h" + sDims[1], "h" + sDims[2], "hn"};
    }

    return dims;
  }

  public String[] addDimVars(String[] dims) {
    String[] sDims = this.getSDim().sDimCompute();
    // The slots are 0 = en, 1 = hn, 2-4 = e components and 5-7 = h components, and they start with
    // default names. Only the slots of the solved fields are overwritten, so for example "TEBETA"
    // with dims {"hn1"} changes only slot 1.
    String[] vars = new String[]{"en", "hn", "e" + sDims[0], "e" + sDims[1], "e" + sDims[2], "h" + sDims[0], "h" + sDims[1], "h" + sDims[2]};
    String formulation = this.getEquationFormulation();
    if (formulation.equals("TEBETA")) {
      vars[1] = dims[0];
    } else if (formulation.equals("TMBETA")) {
      vars[0] = dims[0];
    } else if (formulation.equals("E3BETA")) {
      // dims[3] is the normal component because defaultDim puts it last in the four-entry
      // formulations.
      vars[0] = dims[3];
      vars[2] = dims[0];
      vars[3] = dims[1];
      vars[4] = dims[2];
    } else {
      vars[1] = dims[3];
      vars[5] = dims[0];
      vars[6] = dims[1];
      vars[7] = dims[2];
    }

    return vars;
  }

  public ModNavNode[] getModNavNodes(int sDim, String type) {
    // Any other space dimension gets an empty array, so this mode is not offered there.
    if (sDim == 3) {
      GuiDefaults defaults = new GuiDefaults();
      defaults.setSolver("eig");
      defaults.setLinSolDefaults("spooles", null, "auto");
      defaults.getSolverDefaults().init("conjugate", "off");
      defaults.getSolverDefaults().init("complexfun", "on");
      defaults.getSolverDefaults().init("shift", "1");
      defaults.setPlotTypes(new String[]{"Boundary"});
      // The same GuiDefaults instance, configured for the eigenvalue solver, is passed to all
      // three nodes.
      NewApplNode teNode = new NewApplNode(this.createProps("TE"), "bnd_TE_mode", "bnd_waves", "TE_Waves", (String)null, "perpTEwavebnd_mode_descr");
      teNode.setGuiDefaults(defaults);
      NewApplNode tmNode = new NewApplNode(this.createProps("TM"), "bnd_TM_mode", "bnd_waves", "TM_Waves", (String)null, "perpTMwavebnd_mode_descr");
      tmNode.setGuiDefaults(defaults);
      NewApplNode hybridNode = new NewApplNode(this.createProps("TETM"), "bnd_hybrid_mode", "bnd_waves", "Hybrid-Mode_Waves", (String)null, "perphybridwavebnd_mode_descr");
      hybridNode.setGuiDefaults(defaults);
      // The group node comes first, and each child node names "bnd_waves" as its parent, matching
      // the group's identifier.
      return new ModNavNode[]{new GroupNode("bnd_waves", "rfmodule", "Boundary_Mode_Analysis", null, "perpwavebnd_descr", 0), teNode, tmNode, hybridNode};
    } else {
      return new ModNavNode[0];
    }
  }

  public ApplProp[] defaultApplProp() {
    return this.createProps("TETM");
  }

  /**
   * Field type "TE" or "TM" disables the "solvefor" property, so the E/H choice stays active only
   * for "TETM". The eigenvalue type defaults to "modeind".
   */
  private ApplProp[] createProps(String field) {
    ApplProp fieldProp = new FieldTypeProp2(field);
    WaveSpecProp waveSpecProp = new WaveSpecProp();
    SolveForEHProp solveForProp = new SolveForEHProp("E");
    ManualEigenTypeProp eigTypeProp = new ManualEigenTypeProp(new String[]{"lambda", "modeind", "propconst", "manual"}, new String[]{"Eigenvalue", "Effective_mode_index", "Propagation_constant", "Manual_eigenvalue"}, "modeind");
    fieldProp.disableProp("TE", new String[]{"solvefor"});
    fieldProp.disableProp("TM", new String[]{"solvefor"});
    return new ApplProp[]{fieldProp, waveSpecProp, solveForProp, eigTypeProp};
  }

  public AppSpec appSpec() {
    return new BoundaryModeAnalysis_Spec(this.getSDimMax(), this.getDim().length);
  }

  public ApplEqu[] applEqu(AppSpec spec) {
    // Slot 1 holds the boundary equation and slot 0 the edge equation. The 2D class uses the same
    // layout.
    ApplEqu[] equs = new ApplEqu[2];
    equs[1] = new BoundaryModeAnalysis_Bnd(this, spec);
    equs[0] = new BoundaryModeAnalysis_Edg(this, spec);
    return equs;
  }

  public EquDlgTab[] getEquTabs(int eDim, EquDlg dlg) {
    int sDimMax = this.getSDimMax();
    String[] dims = this.getEqu(sDimMax).dimCompute();
    Object tabs;
    // Only the top dimension gets the physics, initial-value and element tabs; lower dimensions
    // show only the edge tab.
    if (eDim == sDimMax) {
      tabs = new EquTab[]{new ElectromagneticWavesEquTab(dlg, this, this.isModeAnalysis(), 1, 1, false, "coefficients_tab", "Physics"), new BoundaryModeAnalysis_InitTab(dlg, this, dims), new ElemEquTab(dlg, this, sDimMax)};
    } else {
      tabs = new EquTab[]{new BoundaryModeAnalysis_EdgTab(dlg, this)};
    }

    return (EquDlgTab[])tabs;
  }

  public EquDescription getEquDescription(int eDim, EquDlg dlg) {
    return (this.getSDimMax() == eDim ? new PerpendicularWaves_EquDescr(this, dlg, this.getEquationFormulation(), "n", "<b>r</b>", "-λ<b>n</b>∙<b>r</b>") : new PerpendicularWaves_BndDescr(this, dlg, this.getEquationFormulation(), false));
  }

  public VarData varData(Fem fem, int[] domains, boolean flag) {
    String[] dims = this.getDim();

    for(int n = 0; n < dims.length; ++n) {
      // The tangential "t"-prefixed name of every dependent variable is registered in the
      // inherited noassign map before the variables are built.
      noassign.put("t" + dims[n], "t" + dims[n]);
    }

    String formulation = this.getEquationFormulation();
    // Curl variables exist only for the four-component formulations, so they are registered for
    // every formulation except the two scalar BETA ones.
    if (!formulation.equals("TEBETA") && !formulation.equals("TMBETA")) {
      String[] curlVars = Em_Util.curlVariables(this, this.getEqu(this.getSDimMax()), 0, 1);

      for(int n = 0; n < curlVars.length; ++n) {
        noassign.put(curlVars[n], curlVars[n]);
      }
    }

    return new ModalFieldVariables(fem, this, flag);
  }

  public boolean[] propConvert(Fem fem, HashMap map) {
    // Returns two false flags and converts nothing. updateDim and the import hook below likewise
    // leave their input as it is.
    return new boolean[2];
  }

  public String[] updateDim(Fem fem, String[] dims, String tag, ModelImporter importer) {
    return dims;
  }

  protected void fetchPropertiesAtImport(ModelImporter importer, String tag, ModelFileNode node, String prefix) throws FlException {
  }

  public boolean gaugeFixing() {
    return false;
  }

  protected WeakConstrProp getWeakConstrProp() {
    return null;
  }

  public ApplProp getVecWeakConstrProp() {
    return null;
  }

  public int[] getEDims() {
    return FlArrayUtil.range(1, 1, this.getSDimMax());
  }

  public boolean isManualEigenValue() {
    return this.getProp("eigtype").equals("manual");
  }

  public Variables defaultVar() {
    // "beta" is added to the inherited defaults, with value 30, only when the eigenvalue type is
    // "manual".
    Variables variables = super.defaultVar();
    if (this.isManualEigenValue()) {
      variables.set("beta", "30", "Propagation_constant_x#(Eigenvalue)");
      variables.setDimension("beta", "propagation constant");
    }

    return variables;
  }
}
