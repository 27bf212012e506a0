/*
 * Turns the boundary settings of 3D electromagnetic waves into expression strings for the finite
 * element model. defaults fills each coefficient's default, and compute then works through the
 * boundary groups one at a time. For each group, the type string picks a weak-form term, a
 * tangential constraint on the field with its companion psi constraint, or only zeros. The private
 * helpers return one string per space coordinate in x. After the group loop, compute adds the
 * constraint elements, the periodic constraints and, when pairs are not being handled, the port
 * integrals. Those integrals come from addSParameters and addLumpedPorts and are turned into
 * global couplings by addIntegrals.
 */
package com.mivalio.em;

import com.mivalio.api.Anisotropy;
import com.mivalio.api.Em_Util;
import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.CplEqu;
import com.mivalio.api.server.Elem;
import com.mivalio.api.server.Equ;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.SDim;
import com.mivalio.api.server.ScalarElemCpl;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlException;

import java.util.HashMap;

/**
 * Boundary settings of 3D electromagnetic waves. The tangential field of the formulation (E, H or
 * the magnetic potential A in time) is constrained on conductors and given fields, and the
 * boundary terms of the weak form carry surface currents, magnetic fields, absorbing (scattering,
 * matched, impedance) conditions and ports; periodic boundaries are constrained to their
 * partners.
 */
public class ElectromagneticWaves_Bnd extends ElectromagneticWaves_VectorEqu {

  public ElectromagneticWaves_Bnd(ApplMode mode, AppSpec spec) {
    // Boundaries have one dimension less than the space, so the equation is built on the number of
    // space dimensions minus one.
    super(mode, spec, mode.getNSDims() - 1);
  }

  /**
   * The one-argument setDefault calls set the value for every group, and the two-argument calls
   * then give indices 3 and 50 the type cont instead of E0.
   */
  public void defaults(SDim sd) {
    get("type").setDefault(new CoeffValue("E0"));
    get("type").setDefault(3, new CoeffValue("cont"));
    get("type").setDefault(50, new CoeffValue("cont"));
    // kdir defaults to the negated normal, one entry per coordinate: with coordinates x, y, z it
    // is minus the assigned nx, ny and nz.
    String[] x = sd.sDimCompute();
    String[] k = new String[x.length];
    for (int i = 0; i < x.length; i++)
      k[i] = "-" + getAssign("n" + x[i]);
    get("kdir").setDefault(new CoeffValue(k));
    get("srcaxis").setDefault(new CoeffValue(new String[] {"0", "0", "1"}));
    get("ah").setDefault(new CoeffValue(new String[] {"0", "1", "0"}));
    get("nbnd").setDefault(Anisotropy.getDefaultValue(3, "1"));
    get("epsilonrbnd").setDefault(Anisotropy.getDefaultValue(3, "1"));
    get("murbnd").setDefault(Anisotropy.getDefaultValue(3, "1"));
    get("sigmabnd").setDefault(Anisotropy.getDefaultValue(3, "0"));
    get("eta").setDefault(new CoeffValue("1"));
    get("matparams").setDefault(new CoeffValue("epsr"));
    get("wavetype").setDefault(new CoeffValue("plane"));
    get("scsource").setDefault(new CoeffValue("E"));
    get("mbsource").setDefault(new CoeffValue("E"));
    get("portnr").setDefault(new CoeffValue("1"));
    get("inport").setDefault(new CoeffValue("0"));
    get("Pport").setDefault(new CoeffValue("1"));
    get("modespec").setDefault(new CoeffValue("userdef"));
    get("usermodetype").setDefault(new CoeffValue("TE"));
    get("rectmodetype").setDefault(new CoeffValue("TE"));
    get("nummodetype").setDefault(new CoeffValue("auto"));
    get("modenum").setDefault(new CoeffValue("10"));
    get("circmodenum").setDefault(new CoeffValue("11"));
    get("curofforbeta").setDefault(new CoeffValue("beta1"));
    get("sparammethod").setDefault(new CoeffValue("field"));
    get("lporttype").setDefault(new CoeffValue("uniform"));
    get("V0").setDefault(new CoeffValue(((RfApplMode) app).isTime() ? "cos(2*pi*1[GHz]*t)" : "1"));
    get("Z_ref").setDefault(new CoeffValue("50"));
    get("wport").setDefault(new CoeffValue("1"));
    get("hport").setDefault(new CoeffValue("1"));
    get("pertype").setDefault(new CoeffValue("sym"));
    // The symmetry coefficients are named after the coordinates of the default space dimension,
    // not after those of sd.
    String[] names = sd.defaultSDim().sDimCompute();
    for (int i = 0; i < names.length; i++) {
      get("symmetry" + names[i]).setDefault(new CoeffValue("0"));
      get("symtype" + names[i]).setDefault(new CoeffValue("-1"));
    }
  }

  public void compute(Fem fem, FemEqu equ) throws FlException {
    ElectromagneticWaves ew = (ElectromagneticWaves) app;
    String form = ew.getEquationFormulation();
    boolean time = ew.isTime();
    boolean hField = ew.isHfield();
    boolean harm = ew.isHarmonic();
    String[] x = app.getSDim().sDimCompute();
    String[] dims = dimCompute();
    // dA is the boundary area element, and jwmu is the product j*omega*mu0 used by the surface
    // current terms.
    String dA = getAssign("dVolbnd");
    String jwmu = getAssign("jomega") + "*" + getAssign("mu0");
    int sDimMax = app.getSDimMax();
    // shcurl decides below whether cshape is forced to 1 on both constraint equations.
    boolean shcurl = Em_Util.usingShcurl(app, app.getEqu(sDimMax));
    // elems[0] holds the tangential constraint and elems[1] the psi constraint, both read on the
    // boundary dimension sDimMax-1.
    Elem[] elems = initConstrElems(fem, getInd());
    Equ constrEqu = elems[0].getEqu(sDimMax - 1);
    Equ psiEqu = elems[1].getEqu(sDimMax - 1);
    Coeff constr = constrEqu.get("constr");
    Coeff psiConstr = psiEqu.get("constr");
    constrEqu.remove("constrf");
    Coeff weak = equ.get("weak");
    Coeff type = get("type");
    boolean anyConstr = false;
    // For each group, w starts as all "0", so a type that adds no weak term still overwrites the
    // group's earlier weak value, and given stays null unless the type constrains the field.
    for (int c = 0; c < length(); c++) {
      String t = type.get(c).get();
      String[] w = new String[dims.length];
      java.util.Arrays.fill(w, "0");
      String[] given = null;
      // && binds tighter than ||, so this branch covers E0 while solving for E, or H0 while
      // solving for H. The field is then held at zero, except in the E_SC formulation, where minus
      // the tangential Ei is used.
      if (t.equals("(E0)") && !hField || t.equals("(H0)") && hField) {
        given = zeros(x.length);
        if (form.equals(ElectromagneticWaves.E_SC))
          given = neg(tangential("Ei", x, c, false));
      } else if (t.equals("(E)") && !hField) {
        given = tangential("E0", x, c, true);
      } else if (t.equals("(H)") && hField) {
        given = tangential("H0", x, c, true);
      } else if (t.equals("(A)") && time) {
        given = tangential("A0", x, c, true);
      } else if (t.equals("(H)") || t.equals("(Js)") || t.equals("(lport)") || t.equals("(cport)")) {
        String[] src = t.equals("(H)") ? nCross("H0", x, c) : t.equals("(Js)") ? tangential("Js0", x, c, true)
            : assigned("Js", x);
        // n x H on the boundary is the surface current: -j*omega*mu0*Js.v (mu0*Js.v in time).
        String f = time ? (t.equals("(H)") ? "-" : "") + getAssign("mu0")
            : (t.equals("(H)") ? "" : "-") + jwmu;
        // Only the first x.length entries of w are filled, so any further entries of dims keep the
        // weak term "0".
        for (int k = 0; k < x.length; k++)
          w[k] = f + "*" + dA + "*(" + src[k] + ")*test(" + dims[k] + ")";
      } else if (t.equals("(SC)") || t.equals("(M)") || t.equals("(IM)") || t.equals("(port)")) {
        // -gamma*(u - target).v: first-order absorption of the tangential field, driven by twice
        // an incoming field (scattering, ports) or by a surface field (impedance).
        String gamma;
        // The target stays zero unless a case below sets it; the matched condition (M) never sets
        // one.
        String[] target = zeros(x.length);
        if (t.equals("(SC)")) {
          // A scattering boundary absorbs with j*k and is driven by twice the incident field, but
          // only in the harmonic case while solving for E.
          gamma = "j*" + getAssign("k");
          if (harm && !hField)
            target = twice(incident(x, c));
        } else if (t.equals("(M)")) {
          gamma = "j*" + getAssignOrZero("beta", c);
        } else if (t.equals("(IM)")) {
          // gamma is j*omega*sqrt(mu0*murbnd*(epsilon0*epsilonrbnd - j*sigmabnd/omega)), the
          // propagation constant of the boundary material, and the target is the tangential
          // surface field Es.
          gamma = getAssign("jomega") + "*sqrt(" + getAssign("mu0") + "*" + getAssign("murbnd") + "*("
              + getAssign("epsilon0") + "*" + getAssign("epsilonrbnd") + "-j*" + getAssign("sigmabnd") + "/"
              + getAssign("omega") + "))";
          target = tangential("Es", x, c, true);
        } else {
          // A port absorbs with alpha, and only an input port (inport 1) in the harmonic case is
          // driven, by twice the normalized mode field.
          gamma = getAssign("alpha");
          if (harm && get("inport").get(c).getInt() == 1)
            target = twice(assigned(hField ? "H0norm" : "E0norm", x));
        }
        for (int k = 0; k < x.length; k++) {
          // In time the term is sqrt(epsilon0*mu0)*d(u,t), so gamma and target do not appear. For
          // a harmonic SC group the first entry reads -dA*j*k*(u-(2*(inc)))*test(u).
          String u = time ? "sqrt(" + getAssign("epsilon0") + "*" + getAssign("mu0") + ")*d(" + dims[k] + ",t)"
              : gamma + "*(" + dims[k] + "-(" + target[k] + "))";
          w[k] = "-" + dA + "*" + u + "*test(" + dims[k] + ")";
        }
      }
      weak.set(c, new CoeffValue(w));
      // A constrained group gets v = u - given per coordinate. p is built from the last entry of
      // dims, "T" and the coordinate name.
      if (given != null) {
        String[][] v = new String[1][x.length];
        String[][] p = new String[1][x.length];
        for (int k = 0; k < x.length; k++) {
          v[0][k] = dims[k] + "-(" + given[k] + ")";
          p[0][k] = dims[dims.length - 1] + "T" + x[k];
        }
        constr.set(c, new CoeffValue(v));
        psiConstr.set(c, new CoeffValue(p));
        anyConstr = true;
      } else {
        // Unconstrained groups are reset to the defaults, so a group that was constrained in an
        // earlier compute does not keep that constraint.
        constr.set(c, constr.getDefault());
        psiConstr.set(c, psiConstr.getDefault());
      }
      if (!shcurl) {
        constrEqu.get("cshape").set(c, new CoeffValue(1));
        psiEqu.get("cshape").set(c, new CoeffValue(1));
      }
    }
    // The constraint elements are added only when at least one group is constrained; addPsiElement
    // decides whether the psi element is added as well.
    if (anyConstr) {
      equ.addElement("constr", elems[0]);
      // With weak constraints the tangential constraints become weak terms of multipliers.
      if (((ElectromagneticWaves) app).vectorWeakConstraints())
        addConstrElement("constr");
      if (addPsiElement())
        equ.addElement("psiconstr", elems[1]);
    }
    // Periodic constraints, S-parameters and lumped ports are set only when pairs are not being
    // handled.
    if (!handlingPairs() && ((RfApplMode) app).getPeriodicInfo() != null)
      ((RfApplMode) app).getPeriodicInfo().setConstraints(equ, this);
    if (!handlingPairs()) {
      addSParameters(equ, dims, hField);
      addLumpedPorts(equ);
    }
  }

  /**
   * The port integrals that the S-parameters and the normalized port fields read, per port name:
   * its area, the power flow of its mode field and, with one input port, the S-parameter
   * integral: the overlap of the field (less the incoming mode on the input port) with the
   * normalized mode, over the port power. An evanescent port mode (real alpha) reflects fully.
   */
  private void addSParameters(FemEqu femEqu, String[] dims, boolean hField) throws FlException {
    FloatingPotential fp = ((RfApplMode) app).getPortInfo();
    if (fp == null)
      return;
    String[] x = app.getSDim().sDimCompute();
    String[] names = fp.getNames();
    // Groups whose Integer index is a key of map 1 are skipped below. The size of map 3, the input
    // ports, decides whether S-parameter integrals exist: they exist only with exactly one input
    // port.
    HashMap<?, ?> unused = fp.getMap(1);
    HashMap<?, ?> inports = fp.getMap(3);
    String frame = app.getProp("frame").get();
    Equ spa = new CplEqu(app.getSDimMax() - 1);
    spa.setInd(getInd());
    int maxInd = FlArrayUtil.max(getInd());
    // Every port name first gets its area and power-flow coefficients with maxInd groups. The loop
    // below then sets the value of each port group.
    for (int i = 0; i < names.length; i++) {
      ((RfApplMode) app).getOrCreateCoeff(spa, fp.geomSuffix("port_area_" + names[i]), maxInd);
      ((RfApplMode) app).getOrCreateCoeff(spa, fp.geomSuffix("power_flow_" + names[i]), maxInd);
      if (inports.size() == 1)
        ((RfApplMode) app).getOrCreateCoeff(spa, fp.geomSuffix("S_parameter_integral_" + names[i]), maxInd);
    }
    String f = hField ? "H" : "E";
    for (int j = 0; j < length(); j++) {
      // Skips groups that are not ports, groups listed in map 1, and every group when there is no
      // input port.
      if (!get("type").get(j).getPlain(0, 0).equals("port") || inports.size() == 0 || unused.containsKey(new Integer(j)))
        continue;
      String mode = getModeType(j);
      // Any mode type other than TE or TM reads Z_TEM.
      String z = getAssign(mode.equals("TE") ? "Z_TE" : mode.equals("TM") ? "Z_TM" : "Z_TEM");
      // Power of a tangential E field: |E|^2*real(Z)/(2|Z|^2); of an H field: |H|^2*real(Z)/2.
      String power = hField ? "*real(" + z + ")/2" : "/(2*abs(" + z + ")^2)*real(" + z + ")";
      String portid = get("portnr").get(j).getPlain(0, 0);
      String area = fp.geomSuffix("port_area_" + portid);
      ((RfApplMode) app).getOrCreateCoeff(spa, area, j).set(j, new CoeffValue(new String[] {area, "1", "2", frame}));
      String norm = "";
      for (int k = 0; k < x.length; k++)
        norm += "+abs(" + getAssign(f + "0" + x[k]) + ")^2";
      String name = fp.geomSuffix("power_flow_" + portid);
      // When imag(alpha) is 0, the power integrand is 1. The S-parameter integrand is then 1/area
      // on the input port and 0 elsewhere, so it integrates to 1 or 0.
      String real = "if(imag(" + getAssign("alpha") + ")==0,";
      ((RfApplMode) app).getOrCreateCoeff(spa, name, j).set(j,
          new CoeffValue(new String[] {name, real + "1,(" + norm.substring(1) + ")" + power + ")", "4", frame}));
      if (inports.size() == 1) {
        boolean in = get("inport").get(j).getInt() == 1;
        String overlap = "";
        for (int k = 0; k < x.length; k++) {
          String modeField = getAssign(f + "0norm" + x[k]);
          // On the input port the incoming mode is subtracted first, for example
          // +(u-E0normx)*conj(E0normx), so that only the reflected part overlaps.
          overlap += "+(" + dims[k] + (in ? "-" + modeField : "") + ")*conj(" + modeField + ")";
        }
        name = fp.geomSuffix("S_parameter_integral_" + portid);
        ((RfApplMode) app).getOrCreateCoeff(spa, name, j).set(j, new CoeffValue(new String[] {name,
            real + (in ? "1/" + area : "0") + ",(" + overlap.substring(1) + ")" + power + "/" + getAssign("Pin_port") + ")",
            "4", frame}));
      }
    }
    addIntegrals(femEqu, spa, "Sparam");
  }

  /**
   * The integrals of lumped and circuit ports per port name: the area, the voltage (tE.ah over the
   * port width) and the current (-Js.ah over the port height) that the port impedance and the
   * voltage S-parameters read.
   */
  private void addLumpedPorts(FemEqu femEqu) throws FlException {
    FloatingPotential lp = ((RfApplMode) app).getLPortInfo();
    if (lp == null)
      return;
    String[] x = app.getSDim().sDimCompute();
    String frame = app.getProp("frame").get();
    Equ spa = new CplEqu(app.getSDimMax() - 1);
    spa.setInd(getInd());
    for (int j = 0; j < length(); j++) {
      String t = get("type").get(j).getPlain(0, 0);
      // Only lport and cport groups that are not listed in map 1 get integrals.
      if (!t.equals("lport") && !t.equals("cport") || lp.getMap(1).containsKey(new Integer(j)))
        continue;
      String portid = get("portnr").get(j).getPlain(0, 0);
      String v = "";
      String c = "";
      for (int k = 0; k < x.length; k++) {
        // v collects +tE.ah terms and loses its leading "+" below. c collects -Js.ah terms and
        // keeps its leading "-" as the sign of the current.
        v += "+" + getAssign("tE" + x[k]) + "*" + getAssign("ah" + x[k]);
        c += "-" + getAssign("Js" + x[k]) + "*" + getAssign("ah" + x[k]);
      }
      // Each port gets three integrals under its port number: the area ("2"), the voltage over
      // wport and the current over hport (both "4").
      String[][] integrals = {{"lport_area_", "1", "2"}, {"Vport_", "(" + v.substring(1) + ")/" + getAssign("wport"), "4"},
                              {"Iport_", "(" + c + ")/" + getAssign("hport"), "4"}};
      for (String[] in : integrals) {
        String name = lp.geomSuffix(in[0] + portid);
        ((RfApplMode) app).getOrCreateCoeff(spa, name, j).set(j, new CoeffValue(new String[] {name, in[1], in[2], frame}));
      }
    }
    addIntegrals(femEqu, spa, "LPort");
  }

  /** Adds the integrals of spa as global integration couplings of femEqu, when there are any. */
  private void addIntegrals(FemEqu femEqu, Equ spa, String tag) {
    String[] names = spa.getNames();
    // Without any coefficient no coupling element is added.
    if (names.length == 0)
      return;
    String frame = app.getProp("frame").get();
    HashMap<String, Boolean> global = new HashMap<String, Boolean>();
    for (int i = 0; i < names.length; i++) {
      Coeff v = spa.get(names[i]);
      global.put(names[i], Boolean.TRUE);
      // Each coefficient is padded up to length() groups with an empty integrand, so every group
      // has a value.
      for (int j = v.length(); j < length(); j++)
        v.set(j, new CoeffValue(new String[] {names[i], "", "", frame}));
    }
    ScalarElemCpl cpl = new ScalarElemCpl();
    cpl.addSource(spa, app.getNSDims());
    cpl.setGlobal(global);
    femEqu.addElement(tag, cpl);
  }

  /**
   * The mode type (TE, TM or TEM) of the port of group i: from the rectangular or circular mode
   * type, TEM for coaxial ports, the numeric mode's own type, or the user's choice.
   */
  public String getModeType(int i) {
    // Rectangular and circular ports both read rectmodetype.
    String spec = get("modespec").get(i).getPlain(0, 0);
    if (spec.equals("rect") || spec.equals("circular"))
      return get("rectmodetype").get(i).getPlain(0, 0);
    if (spec.equals("coaxial"))
      return "TEM";
    if (spec.equals("numeric")) {
      String t = get("nummodetype").get(i).getPlain(0, 0);
      // In auto mode the type comes from the port excitation of the mode named by applmode.
      // Otherwise "auto" itself is returned, which addSParameters treats as TEM.
      ApplMode other = ((ElectromagneticWaves) app).findApplByAbbrev(get("applmode").get(i).getPlain(0, 0));
      if (t.equals("auto") && other instanceof RfApplMode && ((RfApplMode) other).getPortExcitation() != null)
        return ((RfApplMode) other).getPortExcitation().getPrefix();
      return t;
    }
    return get("usermodetype").get(i).getPlain(0, 0);
  }

  /** The tangential part v - (n.v)n of a vector coefficient (or of the variables of a name). */
  private String[] tangential(String name, String[] x, int c, boolean coefficient) {
    // The dot product starts with "+", which substring(1) removes. Each component is then
    // v_k-(n.v)*n_k.
    String[] v = coefficient ? coeff(name, x, c) : assigned(name, x);
    String dot = "";
    for (int k = 0; k < x.length; k++)
      dot += "+" + getAssign("n" + x[k]) + "*(" + v[k] + ")";
    String[] t = new String[x.length];
    for (int k = 0; k < x.length; k++)
      t[k] = "(" + v[k] + ")-(" + dot.substring(1) + ")*" + getAssign("n" + x[k]);
    return t;
  }

  /** n x v of a vector coefficient. */
  private String[] nCross(String name, String[] x, int c) {
    String[] v = coeff(name, x, c);
    String[] r = new String[x.length];
    for (int k = 0; k < x.length; k++) {
      // The cyclic indices need exactly three components; for k = 0, r[0] = ny*(vz)-nz*(vy).
      int i = (k + 1) % 3;
      int j = (k + 2) % 3;
      r[k] = getAssign("n" + x[i]) + "*(" + v[j] + ")-" + getAssign("n" + x[j]) + "*(" + v[i] + ")";
    }
    return r;
  }

  /** The tangential incident field of a plane wave E0*exp(-j*k*kdir.r/|kdir|), or Ei. */
  private String[] incident(String[] x, int c) {
    String src = get("scsource").get(c).getPlain(0, 0);
    if (src.equals("I"))
      return tangential("Ei", x, c, false);
    if (!src.equals("E"))
      return zeros(x.length);
    String[] kd = coeff("kdir", x, c);
    String norm = "";
    String proj = "";
    for (int k = 0; k < x.length; k++) {
      norm += "+(" + kd[k] + ")^2";
      proj += "+(" + kd[k] + ")*" + x[k];
    }
    // For kdir (0,0,-1), norm is (0)^2+(0)^2+(-1)^2 and proj is (0)*x+(0)*y+(-1)*z, so the phase
    // is exp(-j*k*(proj)/sqrt(norm)), a wave along minus z.
    String phase = "exp(-j*" + getAssign("k") + "*(" + proj.substring(1) + ")/sqrt(" + norm.substring(1) + "))";
    String[] e = tangential("E0", x, c, true);
    for (int k = 0; k < x.length; k++)
      e[k] = "(" + e[k] + ")*" + phase;
    return e;
  }

  private String[] coeff(String name, String[] x, int c) {
    CoeffValue v = get(name).get(c);
    String[] r = new String[x.length];
    // Components missing from a shorter coefficient value read "0".
    for (int k = 0; k < x.length; k++)
      r[k] = k < v.length() ? v.getPlain(k, 0) : "0";
    return r;
  }

  private String[] assigned(String name, String[] x) {
    String[] r = new String[x.length];
    // Each component is the assigned name of name plus coordinate, for example Js with x.
    for (int k = 0; k < x.length; k++)
      r[k] = getAssign(name + x[k]);
    return r;
  }

  private static String[] zeros(int n) {
    String[] z = new String[n];
    java.util.Arrays.fill(z, "0");
    return z;
  }

  private static String[] twice(String[] v) {
    String[] r = new String[v.length];
    // The parentheses make the whole of a sum doubled, not just its first term.
    for (int k = 0; k < v.length; k++)
      r[k] = "2*(" + v[k] + ")";
    return r;
  }

  private static String[] neg(String[] v) {
    String[] r = new String[v.length];
    for (int k = 0; k < v.length; k++)
      r[k] = "-(" + v[k] + ")";
    return r;
  }
}
