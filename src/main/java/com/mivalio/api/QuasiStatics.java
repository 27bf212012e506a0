/*
 * Builds the equations of a time-harmonic potential formulation as expression strings. The
 * dependent variables are V, one A component per space coordinate, and psi. Fields defines named
 * expressions such as dVol, E, B, H, J, nJ and Qav, and Domain.compute and Bnd.compute refer to
 * them through getAssign when they write the weak and constraint coefficients of each domain or
 * boundary group. getEquationFormulation, read from the solvefor property, decides which terms are
 * written and which variables are held at zero. Boundary ports go to the PortEquation that
 * setPortInfo creates once and caches.
 */
package com.mivalio.api;

import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquDlgTab;
import com.mivalio.api.client.ModNavNode;
import com.mivalio.api.client.NewApplNode;
import com.mivalio.api.client.UnitSystem;
import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ApplModeArgs;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.EmptyApplModeArgs;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.FullCoeffSpec;
import com.mivalio.api.server.SDim;
import com.mivalio.api.server.ScalarCoeffSpec;
import com.mivalio.api.server.TensorCoeffSpec;
import com.mivalio.api.server.VarData;
import com.mivalio.em.AcdcApplMode;
import com.mivalio.em.AcdcApplMode_Equ;
import com.mivalio.em.AcdcBase;
import com.mivalio.em.AcdcBaseVarData;
import com.mivalio.em.AdmittanceMatrixVars;
import com.mivalio.em.BiasApplProp;
import com.mivalio.em.MixedModeHarmonicTab;
import com.mivalio.em.PortEquation;
import com.mivalio.util.FlException;

import java.util.HashMap;

/**
 * Time-harmonic quasi-statics in the electric potential V and the magnetic potential A (with the
 * gauge variable psi = -div(A), which makes curl(H) the vector Laplacian of A): E = -grad(V) -
 * j*omega*A, B = curl(A), and the total current J = sigma*E + j*omega*D + Je satisfies div(J) = 0
 * and curl(H) = J. Solving for "A" alone drops the electric potential, for "V" alone the magnetic
 * one. Boundaries carry an electric condition (type, a port among them) and a magnetic one
 * (magtype).
 */
public class QuasiStatics extends AcdcApplMode {
  private static final long serialVersionUID = 1L;

  public QuasiStatics(ApplModeArgs args) {
    // Only this constructor calls setBiasing; the EmptyApplModeArgs constructor installs no bias
    // handler of its own.
    super(args, args.frames.get(0).getNSDims());
    // Biased by a static mode, the coefficients of the domains that the bias mode couples (its
    // permittivity or conductivity) are taken from that mode; this mode biases none.
    setBiasing(new AcdcBase(this) {
      public HashMap getBaseMap() {
        // The base, extra and coupled maps are empty, and each call returns a fresh instance.
        return new HashMap();
      }

      public HashMap getExtraMap() {
        return new HashMap();
      }

      public HashMap getCoupledMap() {
        return new HashMap();
      }

      public HashMap getOverrideMap() {
        HashMap map = new HashMap();
        map.put("Je", computeNames);
        map.put("sigma", pairNames);
        map.put("epsilonr", pairNames);
        map.put("Dr", computeNames);
        return map;
      }
    });
  }

  public QuasiStatics(EmptyApplModeArgs args) {
    super(args, SDim.getNSDim(args.sdimtype));
  }

  public String getName() {
    return "Quasi-Statics";
  }

  public String defaultAbbrev() {
    return "emqvw";
  }

  public String[] defaultDim(int n) {
    // V comes first and psi last, with the A components between them: in 3D, x, y, z give {V, Ax,
    // Ay, Az, psi}, five variables. Domain, Bnd and Fields all index on this layout, with d[0] as
    // V, d[i + 1] as the A component of x[i], and the last entry as psi.
    String[] x = getSDim().sDimCompute();
    String[] d = new String[x.length + 2];
    d[0] = "V";
    for (int i = 0; i < x.length; i++)
      d[i + 1] = "A" + x[i];
    d[d.length - 1] = "psi";
    return d;
  }

  public ApplProp[] defaultApplProp() {
    return SmallCurrentsApplProp();
  }

  /** The model navigator's entry of 3D models, among the magnetic quasi-statics. */
  public ModNavNode[] getModNavNodes(int sdim, String sdimType) {
    // Only 3D models get a navigator entry; any other dimension gets an empty array.
    if (sdim != 3)
      return new ModNavNode[0];
    return new ModNavNode[] {new NewApplNode(defaultApplProp(), "quasistatics", "qsmagnetic", null, "quasistatics_descr", 3)};
  }

  /**
   * Time-harmonic analysis, solving for both potentials by default; the static or transient mode
   * of the model that biases it (none until chosen among the model's modes); ports driven by the
   * hidden "input" property (voltage, as in conductive media DC).
   */
  public static ApplProp[] SmallCurrentsApplProp() {
    return new ApplProp[] {
        new ApplProp("analysis", "Analysis_type", new String[] {"harmonic"}, new String[] {"Time-harmonic"},
            "harmonic"),
        new ApplProp("solvefor", "Solve_for", new String[] {"VA", "A", "V"},
            new String[] {"Electric_and_magnetic_potential", "Magnetic_potential", "Electric_potential"}, "VA"),
        new BiasApplProp(), new ApplProp("input", "Input_property", new String[] {"V", "I", "J"},
            new String[] {"Forced_voltage", "Fixed_current", "Fixed_current_density"}, "V") {
          public boolean isVisible() {
            return false;
          }
        }};
  }

  /** The ports give the admittance or impedance matrix, or the inductance. */
  public PortEquation setPortInfo(Fem fem) {
    // The port object is created on the first call and kept in portInfo; later calls return that
    // same object, whatever fem they pass.
    if (portInfo == null)
      portInfo = new AdmittanceMatrixVars(fem, this);
    return portInfo;
  }

  /** "VA", "A" or "V": the potentials solved for. */
  public String getEquationFormulation() {
    ApplProp p = getProp("solvefor");
    // Without a solvefor property both potentials are solved for.
    return p == null ? "VA" : p.get();
  }

  public boolean isHarmonic() {
    return true;
  }

  public boolean isStatic() {
    return false;
  }

  /** Whether a magnetic boundary type (in parentheses) is a condition on the magnetic field. */
  public boolean isMagneticNeumann(String magtype) {
    // Types arrive in parenthesized form, as get() returns them in Bnd.compute; (H) and (nxH0)
    // give true, while (nxA0), (A) and (cont) give false.
    return magtype.equals("(H)") || magtype.equals("(nxH0)");
  }

  public AppSpec appSpec() {
    int n = getNSDims();
    AppSpec s = new AppSpec(n, getDim().length) {
      // Each result has two rows, the values and their labels, in matching order; any other
      // coefficient name falls back to Electrostatics_Spec.moduleValidValues.
      public String[][] getValidValues(ApplMode mode, int edim, String name, int domainType) {
        if (name.equals("type"))
          return new String[][] {{"V", "V0", "nJ0", "nJ", "cont", "port"},
              {"Electric_potential", "Ground", "Electric_insulation", "Inward_current_flow", "Continuity", "Port"}};
        if (name.equals("magtype"))
          return new String[][] {{"nxA0", "A", "nxH0", "H", "cont"},
              {"Magnetic_insulation", "Magnetic_potential", "Perfect_magnetic_conductor", "Magnetic_field",
                  "Continuity"}};
        return Electrostatics_Spec.moduleValidValues(mode, name);
      }
    };
    s.add(n, "sigma", new TensorCoeffSpec(n, false, "Electrical_conductivity"), "electric conductivity");
    s.add(n, "epsilonr", new TensorCoeffSpec(n, false, "Relative_permittivity"), "dimensionsless");
    ConstitutiveRelationElectric.Instance().addSpec(s, n);
    s.add(n, "mur", "Relative_permeability", "dimensionsless");
    s.add(n, "Je", new FullCoeffSpec(n, 1, "External_current_density"), "current density");
    Electrostatics_Spec.addModuleSpec(s, this, n);
    // type and magtype are plain scalars whose allowed values come from getValidValues above.
    s.add(n - 1, "type", new ScalarCoeffSpec());
    s.add(n - 1, "magtype", new ScalarCoeffSpec());
    s.add(n - 1, "V0", "Electric_potential", "voltage");
    s.add(n - 1, "Jn", "Inward_current_flow", "current density");
    s.add(n - 1, "I0", "Current", "current");
    s.add(n - 1, "portnr", "Port_number", UnitSystem.DIMENSIONLESS);
    s.add(n - 1, "inport", new ScalarCoeffSpec());
    // A0 and H0 are columns of n components; Bnd.compute reads them per coordinate under the names
    // A0x, H0y and so on.
    s.add(n - 1, "A0", new FullCoeffSpec(n, 1, "Magnetic_potential"), "magnetic potential");
    s.add(n - 1, "H0", new FullCoeffSpec(n, 1, "Magnetic_field"), "magnetic field");
    return s;
  }

  public ApplEqu[] applEqu(AppSpec spec) {
    // The boundary equation comes first and the domain equation second, the same order as
    // getEDims.
    return new ApplEqu[] {new Bnd(this, spec), new Domain(this, spec)};
  }

  public int[] getEDims() {
    return new int[] {getNSDims() - 1, getNSDims()};
  }

  public VarData varData(Fem fem, int[] edims, boolean flag) throws FlException {
    return new Fields(fem, this, flag);
  }

  public EquDlgTab[] getEquTabs(int edim, EquDlg dlg) {
    // Boundaries get the condition tab and the port tab, domains get the material, initial value
    // and element tabs, and any other level gets none.
    if (edim == getNSDims() - 1)
      return new EquDlgTab[] {new QuasiStaticsBndTab(dlg, this), new QuasiStaticsPortTab(dlg, this)};
    if (edim != getNSDims())
      return new EquDlgTab[0];
    // Biased, the harmonic coefficients that the bias mode does not give.
    return new EquDlgTab[] {isMixedAC()
        ? new MixedModeHarmonicTab(dlg, this, "Harmonic_Parameters", "Harmonic_material_properties_and_current_sources",
            getNSDims(), getNSDims())
        : new QuasiStaticsElectricTab(dlg, this, "Electric_Parameters", "Electric_material_properties_and_current_sources",
            true, false),
        new InitEquTab(dlg, this, getDim()), new ElemEquTab(dlg, this, getNSDims())};
  }

  /** Ampere's law, current conservation and the gauge, in weak form. */
  static class Domain extends AcdcApplMode_Equ {
    private static final long serialVersionUID = 1L;

    Domain(ApplMode app, AppSpec spec) {
      super(app, spec, app.getNSDims());
    }

    public void defaults(SDim sdim) {
      super.defaults(sdim);
      get("sigma").setDefault(Anisotropy.getDefaultValue(sdim.getNSDims(), "0"));
      get("epsilonr").setDefault(Anisotropy.getDefaultValue(sdim.getNSDims(), "1"));
      get("mur").setDefault(new CoeffValue("1"));
      ConstitutiveRelationElectric.Instance().setDefault(this);
    }

    public void compute(Fem fem, FemEqu equ) {
      String[] d = dimCompute();
      String[] x = app.getSDim().sDimCompute();
      // solvefor is read each time compute runs, so a change to it alters which terms the next
      // compute writes.
      String form = ((QuasiStatics) app).getEquationFormulation();
      String dVol = getAssign("dVol");
      String div = "";
      String jv = "";
      // div(A) and the current term are built in the same loop, one summand per coordinate: in 3D,
      // div becomes +d(Ax,x)+d(Ay,y)+d(Az,z), and substring(1) later drops the leading plus.
      for (int i = 0; i < x.length; i++) {
        div += "+d(" + d[i + 1] + "," + x[i] + ")";
        jv += "+" + getAssign("J" + x[i]) + "*test(d(" + d[0] + "," + x[i] + "))";
      }
      String[] w = new String[d.length];
      // Current conservation as a weak term: J dotted with the gradient of the test function of V.
      // It is left as 0 when only A is solved for.
      w[0] = !form.equals("A") ? dVol + "*(" + jv.substring(1) + ")" : "0";
      // The Ampere expression goes into the first A slot only; the other A slots, and this slot
      // too in form V, hold 0.
      w[1] = !form.equals("V") ? computeWeakAmpere() : "0";
      for (int i = 2; i < d.length - 1; i++)
        w[i] = "0";
      String psi = d[d.length - 1];
      // the gauge psi = -div(A): its term in Ampere's law makes the curl-curl operator the vector
      // Laplacian, -lap(A) = mu0*mur*J (a plain multiplier of div(A) = 0 would take the part of J
      // that is a gradient, all of a uniform J, and leave A = 0)
      String mu = getAssign("mu0") + "*" + getAssign("mur");
      // In form V the gauge term is 0. Otherwise its first part ties psi to -div(A), and its
      // second part carries psi into the A equations, divided by mu0*mur.
      w[d.length - 1] = form.equals("V") ? "0"
          : dVol + "*(test(" + psi + ")*(" + div.substring(1) + "+" + psi + ")+" + psi + "*test(" + div.substring(1) + ")/(" + mu + "))";
      Coeff weak = equ.get("weak");
      // Every domain group gets the same weak array.
      for (int g = 0; g < length(); g++)
        weak.set(g, new CoeffValue(w));
      // When one potential is dropped, its variables are constrained to zero in every group. Form
      // V constrains the A components and psi, e.g. {0, -Ax, -Ay, -Az, -psi} in 3D; form A
      // constrains only V, giving {-V, 0, 0, 0, 0}.
      if (!form.equals("VA")) {
        Coeff constr = equ.get("constr");
        boolean v = form.equals("V");
        for (int g = 0; g < length(); g++) {
          String[] c = new String[d.length];
          java.util.Arrays.fill(c, "0");
          for (int i = v ? 1 : 0; i < (v ? d.length : 1); i++)
            c[i] = "-" + d[i];
          constr.set(g, new CoeffValue(c));
        }
      }
    }
  }

  /** The electric (type) and magnetic (magtype) conditions of boundaries. */
  static class Bnd extends ApplEqu {
    private static final long serialVersionUID = 1L;

    Bnd(ApplMode app, AppSpec spec) {
      super(app, spec, app.getNSDims() - 1);
    }

    /**
     * Unset boundaries are insulating in both senses, nJ0 and nxA0, with cont as the default for
     * index 3; new ports get number 1 and are not marked as input.
     */
    public void defaults(SDim sdim) {
      get("type").setDefault(new CoeffValue("nJ0"));
      get("type").setDefault(3, new CoeffValue("cont"));
      get("magtype").setDefault(new CoeffValue("nxA0"));
      get("magtype").setDefault(3, new CoeffValue("cont"));
      get("portnr").setDefault(new CoeffValue("1"));
      get("inport").setDefault(new CoeffValue("0"));
    }

    public void compute(Fem fem, FemEqu equ) throws FlException {
      String[] d = dimCompute();
      String[] x = app.getSDim().sDimCompute();
      String dVol = getAssign("dVolbnd");
      Coeff weak = equ.get("weak");
      Coeff constr = equ.get("constr");
      for (int g = 0; g < length(); g++) {
        String[] w = new String[d.length];
        String[] c = new String[d.length];
        // Every slot starts at 0. A type or magtype with no branch below, such as nJ0, cont, port
        // or nxH0, adds no constraint or weak term here, and psi is never touched on boundaries.
        java.util.Arrays.fill(w, "0");
        java.util.Arrays.fill(c, "0");
        String t = get("type").get(g).get();
        // A constraint is written as value minus variable: type V gives the group's V0 minus V,
        // and ground gives -V, both zero when the condition is met.
        if (t.equals("(V)"))
          c[0] = getAssignOrZero("V0", g) + "-" + d[0];
        else if (t.equals("(V0)"))
          c[0] = "-" + d[0];
        else if (t.equals("(nJ)"))
          w[0] = dVol + "*" + getAssignOrZero("Jn", g) + "*test(" + d[0] + ")";
        String m = get("magtype").get(g).get();
        // The magnetic condition acts on each A component: nxA0 constrains all of them to zero, A
        // constrains each to the matching A0 entry, and H adds the matching H0 entry as a weak
        // flux.
        for (int i = 0; i < x.length; i++) {
          if (m.equals("(nxA0)"))
            c[i + 1] = "-" + d[i + 1];
          else if (m.equals("(A)"))
            c[i + 1] = getAssignOrZero("A0" + x[i], g) + "-" + d[i + 1];
          else if (m.equals("(H)"))
            w[i + 1] = dVol + "*" + getAssignOrZero("H0" + x[i], g) + "*test(" + d[i + 1] + ")";
        }
        weak.set(g, new CoeffValue(w));
        constr.set(g, new CoeffValue(c));
      }
      // Ports are handled after every group's weak and constr are written, and only when
      // getPortInfo returns a port object.
      PortEquation port = ((AcdcApplMode) app).getPortInfo();
      if (port != null) {
        port.classifyPorts(this, handlingPairs(), "portnr", "port");
        port.checkPortNumbers(this, fem, "type");
        port.checkInputPorts(this, 1);
        port.addBoundaryTerms(equ, this, "I", "J", "nJ", "V");
      }
    }
  }

  /**
   * The fields: E = -grad(V) - j*omega*A, B = curl(A), H = B/(mu0*mur), D of the electric
   * constitutive relation and J = sigma*E + j*omega*D + Je; the energy densities and the resistive
   * heating.
   */
  static class Fields extends AcdcBaseVarData {

    Fields(Fem fem, ApplMode app, boolean flag) throws FlException {
      super(fem, app, flag);
      String[] x = sdim.sDimCompute();
      // d is the domain equation's variable list, with the same layout as defaultDim.
      String[] d = app.getEqu(sdim_max).dimCompute();
      String jw = "j*" + app.getAssign("omega");
      addVar("dVol", sdim_max, "Volume_integration_contribution", new String[] {dvol});
      addVar("dVolbnd", sdim_max - 1, "Area_integration_contribution", new String[] {dvolbnd});
      for (int i = 0; i < x.length; i++) {
        // These are cyclic indices for the curl: for i = 0 (x) they are y and z, which gives
        // curlAx = d(Az,y)-d(Ay,z). Outside 3D every curl component is 0.
        int j = (i + 1) % x.length;
        int k = (i + 2) % x.length;
        // E combines the gradient of V with the A component of the same coordinate, scaled by jw,
        // which is j times the assigned omega.
        addVar("E" + x[i], sdim_max, "Electric_field_x#" + x[i],
            new String[] {"-d(" + d[0] + "," + x[i] + ")-" + jw + "*" + d[i + 1]});
        addVar("depA" + x[i], sdim_max, "Magnetic_potential_test_variable_x#" + x[i], new String[] {d[i + 1]});
        addVar("curlA" + x[i], sdim_max, "Curl_of_magnetic_potential_x#" + x[i],
            new String[] {x.length == 3 ? "d(" + d[k + 1] + "," + x[j] + ")-d(" + d[j + 1] + "," + x[k] + ")" : "0"});
        // B, H and later J refer to curlA, B, mu0, mur, D and Je by their assigned names rather
        // than inlining those expressions.
        addVar("B" + x[i], sdim_max, "Magnetic_flux_density_x#" + x[i], new String[] {app.getAssign("curlA" + x[i])});
        addVar("H" + x[i], sdim_max, "Magnetic_field_x#" + x[i],
            new String[] {app.getAssign("B" + x[i]) + "/(" + app.getAssign("mu0") + "*" + app.getAssign("mur") + ")"});
      }
      ConstitutiveRelationElectric.Instance().addVarData(this, equ, app, "epsilonr", x, sdim_max, nsdims, true, false);
      Anisotropy.addMatrixCoeffVars(app, this, sdim_max, "sigma", x.length, nsdims);
      // The scalar sigma and epsilonr are the first diagonal tensor entries, for example sigmaxx.
      addVar("sigma", sdim_max, "Electrical_conductivity", new String[] {app.getAssign("sigma" + x[0] + x[0])});
      addVar("epsilonr", sdim_max, "Relative_permittivity", new String[] {app.getAssign("epsilonr" + x[0] + x[0])});
      if (useBias) // the coefficients the bias mode couples are its own
        ((AcdcApplMode) app).getBiasing().addCoeffVars(biasApp, this);
      String q = "";
      for (int i = 0; i < x.length; i++) {
        String ji = "";
        // The induced current is the conductivity tensor times E: in 2D, Jix is sigmaxx*Ex +
        // sigmaxy*Ey.
        for (int j = 0; j < x.length; j++)
          ji += "+" + app.getAssign("sigma" + x[i] + x[j]) + "*" + app.getAssign("E" + x[j]);
        addVar("Ji" + x[i], sdim_max, "Induced_current_density_x#" + x[i], new String[] {ji.substring(1)});
        addVar("J" + x[i], sdim_max, "Total_current_density_x#" + x[i], new String[] {app.getAssign("Ji" + x[i]) + "+"
            + jw + "*" + app.getAssign("D" + x[i]) + "+" + app.getAssign("Je" + x[i])});
        q += "+" + app.getAssign("Ji" + x[i]) + "*conj(" + app.getAssign("E" + x[i]) + ")";
      }
      // The time average of the resistive heating is half the real part of Ji dotted with conj(E).
      addVar("Qav", sdim_max, "Resistive_heating_time_average", new String[] {"0.5*real(" + q.substring(1) + ")"});
      addNorm(app, "E", "Electric_field", x);
      addNorm(app, "B", "Magnetic_flux_density", x);
      addNorm(app, "J", "Total_current_density", x);
      String nJ = "";
      // Every summand starts with a minus, so nJ needs no substring: in 2D it is -nx*Jx-ny*Jy,
      // using the assigned names.
      for (int i = 0; i < x.length; i++)
        nJ += "-" + app.getAssign("n" + x[i]) + "*" + app.getAssign("J" + x[i]);
      addVar("nJ", sdim_max - 1, "Inward_current_flow", new String[] {nJ});
      ApplEqu bnd = getEqu(sdim_max - 1);
      Electrostatics_VarData.addCoeffVarOf(this, bnd, "V0", "V0port", "Electric_potential");
      Electrostatics_VarData.addCoeffVarOf(this, bnd, "I0", "I0port", "Current");
      // Ports are classified on the boundary equation before setVarData, with false passed where
      // Bnd.compute passes handlingPairs().
      portInfo.classifyPorts(bnd, false, "portnr", "port");
      portInfo.setVarData(this);
    }
  }
}
