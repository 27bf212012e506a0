package com.mivalio.sme;

import com.mivalio.aco.AcoSpec;
import com.mivalio.aco.PmlVarData;
import com.mivalio.api.InitEquTab;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquDlgTab;
import com.mivalio.api.client.GuiDefaults;
import com.mivalio.api.client.MultiphysicsCpl;
import com.mivalio.api.client.MultiphysicsNode;
import com.mivalio.api.client.NewApplNode;
import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ApplModeArgs;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.EmptyApplModeArgs;
import com.mivalio.api.server.EmptyStringScalarCoeffSpec;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.SDim;
import com.mivalio.api.server.VarData;
import com.mivalio.api.server.Variables;
import com.mivalio.em.Scaling;
import com.mivalio.util.FlException;
import com.mivalio.util.FlStringUtil;

/**
 * Solid, stress-strain: the structural mode of a linear elastic isotropic solid in 3D, with the
 * displacements u, v, w. Settings on domains: material (E, nu, rho), body load F&lt;x&gt;,
 * constraints (H&lt;x&gt; flags a prescribed displacement R&lt;x&gt;), damping (Rayleigh factors
 * alphadM/betadK or a loss factor eta) and perfectly matched layers (the PML settings of the
 * acoustics modes); on faces, edges and points: loads and constraints. Analyses: static,
 * eigenfrequency (undamped or damped), transient and frequency response. The variables are the
 * strains e&lt;..&gt;, the stresses s&lt;..&gt; and the accelerations u_tt (frequency response) or
 * utt (the other analyses). SmePlaneStrain and SmeAxialSolid write the strains of their frames.
 */
public class SmeSolid3 extends ApplMode {
  /** The excitation frequency a frequency response starts with. */
  static final String DEFAULT_FREQ = "100";

  public SmeSolid3(ApplModeArgs args) {
    super(args, args.frames.get(0).getNSDims());
  }

  public SmeSolid3(EmptyApplModeArgs args) {
    super(args, SDim.getNSDim(args.sdimtype));
  }

  public String getName() {
    return "Solid_Stress-Strain";
  }

  public String defaultAbbrev() {
    return "smsld";
  }

  public String getForm() {
    return "weak";
  }

  /** One displacement per space dimension. */
  public int defaultCoeffDims() {
    return getNSDims();
  }

  public String[] defaultDim(int n) {
    String[] d = {"u", "v", "w"};
    String[] r = new String[n];
    System.arraycopy(d, 0, r, 0, n);
    return r;
  }

  /* ---------------------------------------------------------------- analyses and navigator */

  /** The analysis types; skipStatic leaves out the static one. */
  public String[] getAnalysisTypes(boolean skipStatic) {
    return skipStatic ? new String[] {"eigen", "eigendamped", "time", "freq"}
                      : new String[] {"static", "eigen", "eigendamped", "time", "freq"};
  }

  /** The labels of getAnalysisTypes(false), in its order. */
  public String[] getAnalysisDescr() {
    return new String[] {"Static", "Eigenfrequency", "Damped_eigenfrequency", "Transient",
                         "Frequency_response"};
  }

  public ApplProp[] defaultApplProp() {
    return analysisApplProp("static");
  }

  /** The properties of the mode for an analysis type. */
  public ApplProp[] analysisApplProp(String analysis) {
    return new ApplProp[] {new ApplProp("analysis", "Analysis_type", getAnalysisTypes(false),
                                        getAnalysisDescr(), analysis)};
  }

  /** The analysis type. */
  public String getAnalysis() {
    return getProp("analysis").get();
  }

  /** Whether the analysis has perfectly matched layers: frequency response and eigenfrequency. */
  boolean hasPMLAnalysis() {
    String a = getAnalysis();
    return a.equals("freq") || a.startsWith("eigen");
  }

  /** The navigator entry that creates the mode for an analysis, under the entry parent. */
  public NewApplNode getAnalysisNode(String analysis, String parent, String prefix) {
    NewApplNode node = new NewApplNode(analysisApplProp(analysis), prefix + "_" + analysis, parent,
                                       analysisLabel(analysis), null,
                                       prefix + "_" + analysis + "_descr");
    node.setGuiDefaults(analysisDefaults(analysis));
    return node;
  }

  /**
   * The navigator entry that creates the coupled modes of cpl for an analysis, under the entry
   * parent: this mode with the analysis, the other with props.
   */
  public MultiphysicsNode getMultiphysicsAnalysisNode(MultiphysicsCpl cpl, String[] modules,
                                                      ApplProp[] props, String analysis,
                                                      String parent, String prefix) {
    MultiphysicsNode node = new MultiphysicsNode(cpl, modules,
        new ApplProp[][] {analysisApplProp(analysis), props}, prefix + "_" + analysis, parent,
        analysisLabel(analysis), null, prefix + "_" + analysis + "_descr", 0);
    node.setGuiDefaults(analysisDefaults(analysis));
    return node;
  }

  private String analysisLabel(String analysis) {
    int k = FlStringUtil.indexOf(getAnalysisTypes(false), analysis);
    return k < 0 ? analysis : getAnalysisDescr()[k];
  }

  private GuiDefaults analysisDefaults(String analysis) {
    GuiDefaults gd = new GuiDefaults();
    setSolverDefaults(gd, analysis, getNSDims());
    return gd;
  }

  /**
   * The solver of an analysis: stationary, eigenvalue, time-dependent, or parametric over the
   * excitation frequency for a frequency response.
   */
  public void setSolverDefaults(GuiDefaults gd, String analysis, int sdim) {
    String solver = analysis.equals("static") ? "stationary"
        : analysis.startsWith("eigen") ? "eig" : analysis.equals("time") ? "time" : "param";
    super.setSolverDefaults(gd, solver, sdim);
    if (solver.equals("param")) {
      gd.getSolverDefaults().init("pname", getAssign("freq"));
      gd.getSolverDefaults().init("plist", DEFAULT_FREQ);
    }
  }

  /* ---------------------------------------------------------------- settings */

  public AppSpec appSpec() {
    return new Spec(this);
  }

  public ApplEqu[] applEqu(AppSpec spec) {
    ApplEqu[] e = new ApplEqu[getSDimMax() + 1];
    for (int i = 0; i < e.length; i++)
      e[i] = new Equ(this, spec, i);
    return e;
  }

  public Variables defaultVar() {
    Variables v = new Variables();
    if (getAnalysis().equals("freq")) {
      v.set("freq", DEFAULT_FREQ, "Excitation_frequency");
      v.setDimension("freq", "frequency");
    }
    return v;
  }

  public VarData varData(Fem fem, int[] edims, boolean flag) {
    return new Vars(fem, this, flag);
  }

  /** The domain settings tabs; the other entity dimensions get constraints and loads. */
  public EquDlgTab[] getEquTabs(int edim, EquDlg dlg) {
    if (edim == getSDimMax())
      return getSubTabs(dlg, edim);
    return new EquDlgTab[] {new SmeConstrTab(dlg, this, edim), new SmeLoadTab(dlg, this, edim)};
  }

  /** The tabs of the domain settings. */
  public EquDlgTab[] getSubTabs(EquDlg dlg, int edim) {
    return new EquDlgTab[] {new SmeMaterialTab(dlg, this, edim), new SmeConstrTab(dlg, this, edim),
                            new SmeLoadTab(dlg, this, edim), new DampingModelsTab(dlg, this, edim),
                            new InitEquTab(dlg, this, getDim()),
                            new SmeElemEquTab(dlg, this, getNSDims(), true)};
  }

  /* ---------------------------------------------------------------- kinematics (per frame) */

  /**
   * The displacement components in the frame's directions, as expressions of the dependent
   * variables with suffix appended to each ("t" gives velocities, "tt" accelerations).
   */
  protected String[] disp(String suffix) {
    String[] d = getDim();
    String[] r = new String[d.length];
    for (int i = 0; i < d.length; i++)
      r[i] = d[i] + suffix;
    return r;
  }

  /** The names under which the accelerations are variables (u_tt in frequency response, else utt). */
  protected String[] accelNames() {
    String[] d = getDim();
    String[] r = new String[d.length];
    for (int i = 0; i < d.length; i++)
      r[i] = d[i] + (getAnalysis().equals("freq") ? "_tt" : "tt");
    return r;
  }

  /** Derivatives of the dependent variables: d(var, k) is var differentiated along coordinate k. */
  protected interface Deriv {
    String d(String var, int k);
  }

  /** The number of normal strains; they come first in strains. */
  protected int nNormalStrains() {
    return 3;
  }

  /**
   * {names, expressions} of the strain components (tensor strains, normal ones first) in the
   * coordinates x, with r the radial coordinate of axisymmetric frames.
   */
  protected String[][] strains(String[] x, Deriv dv, String r) {
    String[] u = getDim();
    return new String[][] {
        {"e" + x[0], "e" + x[1], "e" + x[2], "e" + x[0] + x[1], "e" + x[1] + x[2], "e" + x[0] + x[2]},
        {dv.d(u[0], 0), dv.d(u[1], 1), dv.d(u[2], 2), shear(dv, u[0], 1, u[1], 0),
         shear(dv, u[1], 2, u[2], 1), shear(dv, u[0], 2, u[2], 0)}};
  }

  static String shear(Deriv dv, String a, int ka, String b, int kb) {
    return "0.5*(" + dv.d(a, ka) + "+" + dv.d(b, kb) + ")";
  }

  /* ---------------------------------------------------------------- spec */

  /** The coefficients of the structural modes. */
  static class Spec extends AcoSpec {
    private static final long serialVersionUID = 1L;

    Spec(SmeSolid3 app) {
      super(app.getSDimMax(), app.getDim().length);
      int top = app.getSDimMax();
      int n3 = 3 - app.getNSDims();
      String[] x = app.getSDim().sDimCompute();
      String[] xd = app.getSDim().defaultSDim().sDimCompute();
      add(top, "E", "Young's_modulus", "pressure");
      add(top, "nu", "Poisson's_ratio", "dimensionless");
      add(top, "rho", "Density", "density");
      add(top, "dampingtype", new EmptyStringScalarCoeffSpec("Damping_model"));
      add(top, "alphadM", "Mass_damping_parameter", "frequency");
      add(top, "betadK", "Stiffness_damping_parameter", "time");
      add(top, "eta", "Loss_factor", "dimensionless");
      addPMLSettings(app);
      String[] load = {"Point_load", "Edge_load", "Face_load", "Body_load"};
      for (int e = 0; e <= top; e++) {
        for (int i = 0; i < xd.length; i++) {
          // A force per measure of the entity (planar and axisymmetric frames have one length
          // more: the thickness or the circumference).
          add(e, "F" + xd[i], load[e + n3] + "#" + x[i],
              new int[] {1 - e - n3, 1, -2, 0, 0, 0, 0, 0});
          add(e, "H" + xd[i], "Constrained_in_direction#" + x[i]);
          add(e, "R" + xd[i], "Prescribed_displacement_in_direction#" + x[i], "length");
        }
      }
    }

    public String[][] getValidValues(ApplMode mode, int edim, String name, int domainType) {
      if (name.equals("dampingtype")) {
        // A loss factor is a frequency-domain model.
        if (((SmeSolid3) mode).getAnalysis().equals("time"))
          return new String[][] {{"Rayleigh", "nodamping"}, {"Rayleigh", "No_damping"}};
        return new String[][] {{"Rayleigh", "lossfactor", "nodamping"},
                               {"Rayleigh", "Loss_factor", "No_damping"}};
      }
      if (name.equals("PMLtype")) {
        boolean axi = mode.getSDim().isAxisymmetric();
        String[][] all = {{"none", "coord", "cyl", "sph", "userdef"},
                          {"None", "Cartesian", "Cylindrical", "Spherical", "User_defined"}};
        boolean[] use = {true, !axi, true, axi || mode.getSDimMax() == 3, true};
        int n = 0;
        for (int i = 0; i < use.length; i++)
          n += use[i] ? 1 : 0;
        String[][] r = new String[2][n];
        for (int i = 0, k = 0; i < use.length; i++) {
          if (use[i]) {
            r[0][k] = all[0][i];
            r[1][k++] = all[1][i];
          }
        }
        return r;
      }
      return null;
    }
  }

  /* ---------------------------------------------------------------- equations */

  /**
   * The settings of one entity dimension and their equations. Every dimension has loads and
   * constraints; the domains add the elastic stiffness, inertia, damping and PMLs.
   */
  static class Equ extends ApplEqu {
    private static final long serialVersionUID = 1L;

    Equ(ApplMode app, AppSpec spec, int edim) {
      super(app, spec, edim);
    }

    public void defaults(SDim sdim) {
      if (getEDim() != app.getSDimMax())
        return;
      get("E").setDefault(new CoeffValue("2e11"));
      get("nu").setDefault(new CoeffValue("0.33"));
      get("rho").setDefault(new CoeffValue("7850"));
      get("dampingtype").setDefault(new CoeffValue("Rayleigh"));
      // PMLs: widths and inner coordinates from the guesses made at the equation step.
      boolean axi = sdim.isAxisymmetric();
      String[] xd = sdim.defaultSDim().sDimCompute();
      String[] origin = {axi ? "R0" : "X0", axi ? "Z0" : "Y0", "Z0"};
      get("PMLtype").setDefault(new CoeffValue("none"));
      get("coord").setDefault(new CoeffValue(SmeUtil.GLOBAL));
      get("n").setDefault(new CoeffValue("1"));
      get("userPML").setDefault(new CoeffValue(sdim.sDimCompute()));
      for (int i = 0; i < xd.length; i++) {
        get("d" + xd[i]).setDefault(new CoeffValue(getAssign("d" + xd[i] + "_guess")));
        get("L" + xd[i]).setDefault(new CoeffValue(getAssign("d" + xd[i])));
        get(origin[i]).setDefault(new CoeffValue(getAssign(origin[i] + "_guess")));
      }
      get("R0").setDefault(new CoeffValue(getAssign("R0_guess")));
      if (get("dr") != null) {
        get("dr").setDefault(new CoeffValue(getAssign("dr_guess")));
        get("Lr").setDefault(new CoeffValue(getAssign("dr")));
      }
      if (get("srcaxis") != null)
        get("srcaxis").setDefault(new CoeffValue(new String[] {"0", "0", "1"}));
    }

    public void compute(Fem fem, FemEqu femEqu) throws FlException {
      SmeSolid3 sme = (SmeSolid3) app;
      String analysis = sme.getAnalysis();
      boolean top = getEDim() == app.getSDimMax();
      String[] xd = app.getSDim().defaultSDim().sDimCompute();
      String[] u = sme.disp("");
      String r = app.getSDim().getRadialAxis();
      Coeff weak = femEqu.get("weak");
      Coeff constr = femEqu.get("constr");
      Coeff constrf = femEqu.get("constrf");
      String[] x = app.getSDim().sDimCompute();
      String[] strains = sme.strains(x, Vars.plain(x), r)[0];
      for (int g = 0; g < length(); g++) {
        String[] w = new String[u.length];
        String[] c = new String[u.length];
        String[] cf = new String[u.length];
        for (int k = 0; k < u.length; k++) {
          w[k] = getAssignOrZero("F" + xd[k], g) + "*test(" + u[k] + ")";
          boolean fixed = get("H" + xd[k]).get(g).getInt() != 0;
          c[k] = fixed ? getAssignOrZero("R" + xd[k], g) + "-(" + u[k] + ")" : "0";
          cf[k] = fixed ? "test(" + c[k] + ")" : "0";
        }
        if (top)
          domainTerms(sme, analysis, g, strains, u, w);
        // In a PML the volume element is that of the PML coordinates.
        boolean pml = top && isPML(g);
        String dAx = pml && app.getSDim().isAxisymmetric() ? getAssign("PML" + r) : r;
        for (int k = 0; k < u.length; k++)
          w[k] = "(" + w[k] + ")*" + dAx + (pml ? "*" + getAssign("detJ") : "");
        weak.set(g, new CoeffValue(w));
        constr.set(g, new CoeffValue(c));
        constrf.set(g, new CoeffValue(cf));
      }
      if (top && sme.hasPMLAnalysis())
        Scaling.guessDefaultSettingsACO(app, fem, femEqu, false);
    }

    /** Whether group g is a PML in an analysis that has them. */
    boolean isPML(int g) {
      return ((SmeSolid3) app).hasPMLAnalysis() && !get("PMLtype").get(g).getPlain(0, 0).equals("none");
    }

    /** The damping model of group g that the analysis uses ("nodamping" where it has none). */
    String damping(String analysis, int g) {
      String d = get("dampingtype").get(g).getPlain(0, 0);
      // A loss factor is a frequency-domain model.
      if (analysis.equals("static") || analysis.equals("eigen")
          || analysis.equals("time") && d.equals("lossfactor"))
        return "nodamping";
      return d;
    }

    /**
     * Adds the stiffness (the stresses against the strains; the shear components twice), the
     * inertia and the damping of group g to the weak terms w, one per displacement u.
     */
    private void domainTerms(SmeSolid3 sme, String analysis, int g, String[] e, String[] u,
                             String[] w) {
      String damp = damping(analysis, g);
      boolean time = analysis.equals("time");
      String alpha = getAssignOrZero("alphadM", g);
      String beta = getAssignOrZero("betadK", g);
      // Rayleigh stiffness damping adds beta times the stress rate (iomega times the stress in the
      // frequency domain); a loss factor makes the stiffness complex.
      String stressFactor = "";
      if (damp.equals("Rayleigh") && !beta.equals("0") && !time)
        stressFactor = "*(1+" + getAssign("iomega") + "*" + beta + ")";
      else if (damp.equals("lossfactor"))
        stressFactor = "*(1+i*" + getAssignOrZero("eta", g) + ")";
      String stiff = "";
      for (int i = 0; i < e.length; i++) {
        String s = getAssign("s" + e[i].substring(1));
        if (time && damp.equals("Rayleigh") && !beta.equals("0"))
          s = "(" + s + "+" + beta + "*d(" + s + ",t))";
        stiff += "-" + (i < sme.nNormalStrains() ? "" : "2*") + s + stressFactor + "*test("
            + getAssign(e[i]) + ")";
      }
      w[0] = stiff + "+" + w[0];
      if (analysis.equals("static"))
        return;
      String[] acc = sme.accelNames();
      String[] vel = sme.disp("t");
      for (int k = 0; k < u.length; k++) {
        String inertia = getAssign(acc[k]);
        if (damp.equals("Rayleigh") && !alpha.equals("0"))
          inertia += "+" + alpha + "*" + (time ? vel[k] : getAssign("iomega") + "*" + u[k]);
        w[k] += "-" + getAssignOrZero("rho", g) + "*(" + inertia + ")*test(" + u[k] + ")";
      }
    }
  }

  /* ---------------------------------------------------------------- variables */

  /**
   * The variables of the structural modes: on domains the strains and stresses (through the PML
   * coordinates in PML groups) and the PML variables; on every entity dimension the
   * accelerations; globally the angular frequency.
   */
  static class Vars extends PmlVarData {

    Vars(Fem fem, SmeSolid3 sme, boolean flag) {
      super(fem, sme, flag);
      String analysis = sme.getAnalysis();
      int top = sme.getSDimMax();
      final String[] x = sme.getSDim().sDimCompute();
      if (analysis.equals("freq")) {
        addVar("omega", "Angular_frequency", "2*pi*" + sme.getAssign("freq"));
        addVar("iomega", "Imaginary_angular_frequency", "i*" + sme.getAssign("omega"));
      } else if (analysis.startsWith("eigen")) {
        addVar("iomega", "Imaginary_angular_frequency", "-lambda");
      }
      ApplEqu equ = getEqu(top);
      boolean pml = sme.hasPMLAnalysis() && equ.get("PMLtype") != null;
      if (pml)
        definePmlVariables(equ, sme);
      int ng = equ.length();
      String[][] names = sme.strains(x, plain(x), x[0]);
      String[][] exprs = new String[names[0].length][ng];
      for (int g = 0; g < ng; g++) {
        boolean pmlGroup = pml && !equ.get("PMLtype").get(g).getPlain(0, 0).equals("none");
        Deriv dv = pmlGroup ? pmlDeriv(sme, x) : plain(x);
        String r = pmlGroup && sme.getSDim().isAxisymmetric() ? sme.getAssign("PML" + x[0]) : x[0];
        String[] e = sme.strains(x, dv, r)[1];
        for (int i = 0; i < e.length; i++)
          exprs[i][g] = e[i];
      }
      String trace = "";
      for (int i = 0; i < sme.nNormalStrains(); i++)
        trace += (i > 0 ? "+" : "") + sme.getAssign(names[0][i]);
      String lambda = sme.getAssign("E") + "*" + sme.getAssign("nu") + "/((1+" + sme.getAssign("nu")
          + ")*(1-2*" + sme.getAssign("nu") + "))";
      String mu = sme.getAssign("E") + "/(2*(1+" + sme.getAssign("nu") + "))";
      for (int i = 0; i < names[0].length; i++) {
        String e = names[0][i];
        addVar(e, top, "Strain#" + e.substring(1), exprs[i]);
        setDimension(e, top, "dimensionless");
        String s = "2*" + mu + "*" + sme.getAssign(e)
            + (i < sme.nNormalStrains() ? "+" + lambda + "*(" + trace + ")" : "");
        addVar("s" + e.substring(1), top, "Stress#" + e.substring(1), fill(ng, s));
        setDimension("s" + e.substring(1), top, "pressure");
      }
      // The accelerations, on every entity dimension (fluid-structure couplings read them on
      // boundaries).
      String[] acc = sme.accelNames();
      String[] u = sme.disp("");
      String[] utt = sme.disp("tt");
      for (int k = 0; k < acc.length; k++) {
        String a = analysis.equals("static") ? "0"
            : analysis.equals("time") ? utt[k] : sme.getAssign("iomega") + "^2*" + u[k];
        for (int edim = 0; edim <= top; edim++) {
          if (getEqu(edim) != null) {
            addVar(acc[k], edim, "Acceleration#" + x[k], fill(getEqu(edim).length(), a));
            setDimension(acc[k], edim, "acceleration");
          }
        }
      }
    }

    static Deriv plain(final String[] x) {
      return new Deriv() {
        public String d(String var, int k) {
          return var + x[k];
        }
      };
    }

    /** Derivatives along the PML coordinates: the sum over m of var_m * invJ_mk. */
    private static Deriv pmlDeriv(final ApplMode app, final String[] x) {
      return new Deriv() {
        public String d(String var, int k) {
          String s = "(";
          for (int m = 0; m < x.length; m++)
            s += (m > 0 ? "+" : "") + var + x[m] + "*" + app.getAssign("invJ" + x[m] + x[k]);
          return s + ")";
        }
      };
    }

    private static String[] fill(int n, String s) {
      String[] r = new String[n];
      java.util.Arrays.fill(r, s);
      return r;
    }
  }
}
