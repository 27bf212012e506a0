/*
 * Builds, in the constructor, the string expressions that a wave application mode registers for
 * its field components, derived fields, norms, energy, heating, power flow and boundary
 * quantities. Flags derived from the equation formulation choose which branch defines each
 * quantity. The coefficient arrays electricCoeffs and magneticCoeffs are filled first and spliced
 * into most later expressions. Later expressions refer to earlier ones through appl.getAssign
 * names, so the order of the addVar calls follows these dependencies. The public methods read the
 * same flags and name arrays to list plot variables, plot defaults, dimension descriptions and the
 * names returned by getVarsEqualsDim.
 */
package com.mivalio.em;

import com.mivalio.api.Anisotropy;
import com.mivalio.api.Em_Util;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.AssignOrZero;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.MatrixVariable;
import com.mivalio.api.server.VarDataAssignOneOrZero;
import com.mivalio.api.server.VarDataAssignOrZero;
import com.mivalio.api.server.VariableExpressionArray;
import com.mivalio.api.server.Variables;
import com.mivalio.api.server.VectorVariable;
import com.mivalio.util.FlApiUtil;
import com.mivalio.util.FlStringList;

public class PerpendicularWaveVariables extends EmWaveMode {
  /**
   * Curl variable names from Em_Util.curlVariables; set only when the formulation is a full curl
   * one, otherwise left null.
   */
  String curlVars[];
  /**
   * Field names taken from dims[0..2]; index 2 is the out-of-plane component.
   */
  String electricFieldNames[];
  /**
   * Per-component term spliced into expressions: either the assigned field name or the dependent
   * variable itself, depending on the formulation.
   */
  String electricCoeffs[];
  /**
   * Field names taken from dims[3..5]; index 2 is the out-of-plane component.
   */
  String magneticFieldNames[];
  /**
   * Counterpart of electricCoeffs for the magnetic components, chosen by the mirrored conditions
   * in the constructor.
   */
  String magneticCoeffs[];
  /**
   * Copied from isHarmonic(); selects how alpha relates to lambda or beta and whether conductive
   * heating enters Qav.
   */
  boolean harmonic2;
  /**
   * True for the formulations TEBETA and TEK0.
   */
  boolean transverseElectric;
  /**
   * True for the formulations TMBETA and TMK0.
   */
  boolean transverseMagnetic;
  boolean hField;
  boolean twoComponent;
  /**
   * True when Em_Util.usingShcurl reports false; getDimDescr then skips the curl variable's
   * description.
   */
  boolean needsCurlVariables;
  /**
   * Set when at least one boundary entry has type "(IM)"; getScalarPlotNames lists deltabnd only
   * in that case.
   */
  private boolean hasSkinDepth;

  /**
   * All variables are defined here, once per instance, so the other methods can rely on the name
   * arrays and flags being filled.
   */
  public PerpendicularWaveVariables(Fem fem, ApplMode appl, boolean stdVars) {
    super(fem, appl, stdVars);
    this.electricCoeffs = new String[3];
    this.magneticCoeffs = new String[3];
    this.electricFieldNames = new String[3];
    this.magneticFieldNames = new String[3];

    ApplEqu equ = this.getEqu(sDimMax);
    ApplEqu bndEqu = this.getEqu(sDimMax - 1);
    // Evaluated before the curl variables are built, because it decides whether
    // Em_Util.addCurlVariables runs below.
    this.needsCurlVariables = !Em_Util.usingShcurl(appl, equ);
    String sdims[] = this.sDim.getSDim();
    String dim0[] = this.sDim.sDimCompute();
    String outOfPlane = this.sDim.getOutOfPlane();
    int outOfPlaneInd = this.sDim.outOfPlaneIndex();
    String formulation = ((PerpendicularWaves)appl).getEquationFormulation();
    this.harmonic2 = ((RfApplMode)appl).isHarmonic();
    this.transverseElectric = (formulation.equals("TEBETA") || formulation.equals("TEK0"));
    this.transverseMagnetic = (formulation.equals("TMBETA") || formulation.equals("TMK0"));
    this.hField = ((RfApplMode)appl).isHfield();
    this.twoComponent = ((PerpendicularWaves)appl).twoCompEquation();
    // Full curl means none of TE, TM or two-component holds; most later branches split on this
    // flag.
    boolean fullCurl = !this.transverseElectric && !this.transverseMagnetic && !this.twoComponent;
    // This test uses the same four strings as the TE and TM flags, so it is false exactly when one
    // of those flags is set.
    boolean fullTensor = !formulation.equals("TEK0") && !formulation.equals("TEBETA") && !formulation.equals("TMK0") && !formulation.equals("TMBETA");
    // Material tensors get 3 components in full tensor cases and 1 otherwise; for example TEK0
    // gives 1.
    int nCompPropComplex = fullTensor ? 3 : 1;
    // Number of entries in the domain equation; every per-entry expression array below has this
    // many entries.
    int nCompInfVol = equ.length();
    // The || operators bind looser than &&, so the last term is (!twoComponent && !hField &&
    // harmonic2). Example: an E-field two-component case (TE, TM and hField false, twoComponent
    // true) gives dimVars[0], the dependent variable itself; a full harmonic E case gives the
    // assigned field name.
    this.electricCoeffs[0] = (this.transverseElectric || this.transverseMagnetic || this.hField || !this.twoComponent && !this.hField && this.harmonic2) ? appl.getAssign(this.dims[0]) : this.dimVars[0];
    this.electricCoeffs[1] = (this.transverseElectric || this.transverseMagnetic || this.hField || !this.twoComponent && !this.hField && this.harmonic2) ? appl.getAssign(this.dims[1]) : this.dimVars[1];
    // In TM the out-of-plane electric component is the first dependent variable, so no separate
    // expression is needed for it.
    this.electricCoeffs[2] = this.transverseMagnetic ? this.dimVars[0] : appl.getAssign(this.dims[2]);
    // Mirror of the electric rule: the dependent variable is used only for in-plane H in an H
    // formulation that is two-component or not harmonic.
    this.magneticCoeffs[0] = (this.transverseElectric || this.transverseMagnetic || !this.hField || !this.twoComponent && this.hField && this.harmonic2) ? appl.getAssign(this.dims[3]) : this.dimVars[0];
    this.magneticCoeffs[1] = (this.transverseElectric || this.transverseMagnetic || !this.hField || !this.twoComponent && this.hField && this.harmonic2) ? appl.getAssign(this.dims[4]) : this.dimVars[1];
    // In TE the out-of-plane magnetic component is the first dependent variable.
    this.magneticCoeffs[2] = this.transverseElectric ? this.dimVars[0] : appl.getAssign(this.dims[5]);
    this.electricFieldNames[0] = this.dims[0];
    this.electricFieldNames[1] = this.dims[1];
    this.electricFieldNames[2] = this.dims[2];
    this.magneticFieldNames[0] = this.dims[3];
    this.magneticFieldNames[1] = this.dims[4];
    this.magneticFieldNames[2] = this.dims[5];
    ((RfApplMode)appl).setVectorAssignAndDerivatives("E", this.electricFieldNames);
    ((RfApplMode)appl).setVectorAssignAndDerivatives("H", this.magneticFieldNames);
    ((RfApplMode)appl).setAssignAndDerivatives("E" + outOfPlane, this.electricFieldNames[2]);
    ((RfApplMode)appl).setAssignAndDerivatives("H" + outOfPlane, this.magneticFieldNames[2]);
    // Only full curl formulations also register "t"-prefixed names, which getDimDescr labels as
    // tangential fields.
    if (fullCurl) {
      ((RfApplMode)appl).setVectorAssignAndDerivatives("tE", FlApiUtil.addString(this.electricFieldNames, "t"));
      ((RfApplMode)appl).setVectorAssignAndDerivatives("tH", FlApiUtil.addString(this.magneticFieldNames, "t"));
    }
    this.addVar("dVol", this.sDimMax, "Volume_integration_contribution", new String[] {this.volumeScale});
    // In harmonic mode alpha follows the eigenvalue lambda and beta is derived from it; otherwise
    // alpha is derived from beta, which is read only by its assigned name.
    if (this.harmonic2) {
      this.addVar("alpha", "Temperature_coefficient", "-lambda");
      this.addVar("beta", "Propagation_constant", "imag(" + appl.getAssign("alpha") + ")");
      this.addVar("betainv", "Eigenvalue", "-j*" + appl.getAssign("beta"));
      this.addVar("neffinv", "Eigenvalue", "-j*" + appl.getAssign("k0") + "*" + appl.getAssign("neff"));
    } else {
      this.addVar("alpha", "Temperature_coefficient", "j*" + appl.getAssign("beta"));
      this.setDimension("alpha", -1, "1/length");
    }
    // dampz and neff both depend on alpha, so they are defined after both branches. Example: with
    // alpha = j*beta, neff = -j*j*beta/k0 = beta/k0.
    this.addVar("dampz", "Damping_coefficient_for_mode_analysis", "real(" + appl.getAssign("alpha") + ")");
    // The factor 20*log10(e) is about 8.686, so dampz = 0.1 gives a dampzdB of about 0.869.
    this.addVar("dampzdB", "Damping_in_dB_for_mode_analysis", "20*log10(exp(1))*" + appl.getAssign("dampz"));
    this.addVar("neff", "Effective_mode_index", "-j*" + appl.getAssign("alpha") + "/" + appl.getAssign("k0"));
    this.setBaseDimPowers("beta", -1, new int[] {0, 0, 0, 0, 0, 0, 0, -1});
    this.setDimension("dampz", -1, "1/length");
    // Material data use nCompPropComplex components, so TE and TM get scalar properties and the
    // other formulations get tensors.
    RefractiveIndex.addVarData(this, equ, appl, "n", "epsilonr", "sigma", "mur", this.sDimMax, nCompPropComplex, nCompPropComplex, true, false);
    // epsilon and mu are built as epsilon0 or mu0 times the relative tensors registered just
    // above.
    Anisotropy.addMatrixVarData(this, appl, "epsilon", "Permittivity", appl.getAssign("epsilon0"), "epsilonr", null, this.sDimMax, nCompPropComplex);
    Anisotropy.addMatrixVarData(this, appl, "mu", "Permeability", appl.getAssign("mu0"), "mur", null, this.sDimMax, nCompPropComplex);
    // getDimDescr dereferences curlVars[0] only in branches where fullCurl holds, and the array is
    // set there.
    this.curlVars = null;
    // One selector pair per equation entry, built from entry index i; they are passed to the
    // matrix and expression helpers so each entry gets its own expression.
    AssignOrZero dvol[] = new AssignOrZero[nCompInfVol];
    AssignOrZero epsoper[] = new AssignOrZero[nCompInfVol];
    for (int i = 0; i < nCompInfVol; ++i) {
      dvol[i] = new VarDataAssignOneOrZero(this, i, this.sDimMax);
      epsoper[i] = new VarDataAssignOrZero(this, i, this.sDimMax);
    }
    // Each array holds dim0.length components for each of the nCompInfVol entries; they are filled
    // in the loop below and registered later with addVar.
    VariableExpressionArray depHQ = new VariableExpressionArray(appl, dim0.length, nCompInfVol);
    VariableExpressionArray depEQ = new VariableExpressionArray(appl, dim0.length, nCompInfVol);
    VariableExpressionArray curlkHQ = new VariableExpressionArray(appl, dim0.length, nCompInfVol);
    VariableExpressionArray curlkEQ = new VariableExpressionArray(appl, dim0.length, nCompInfVol);
    // Built from dvol instead of a component count, because it carries one scalar out-of-plane
    // expression per entry.
    VariableExpressionArray curlOutOfPlaneQ = new VariableExpressionArray(appl, dvol, nCompInfVol);
    VariableExpressionArray inducedCurrentQ = new VariableExpressionArray(appl, dim0.length, nCompInfVol);
    VariableExpressionArray epspsiQ = new VariableExpressionArray(appl, dim0.length, nCompInfVol);
    VariableExpressionArray mupsiQ = new VariableExpressionArray(appl, dim0.length, nCompInfVol);
    if (fullCurl) {
      this.curlVars = Em_Util.curlVariables(appl, equ, 0, 1);
      if (this.needsCurlVariables) {
        Em_Util.addCurlVariables(this, appl, this.curlVars, equ, this.sDimMax, 0, 1);
      }
      if (nCompInfVol > 0) {
        // 90 degree rotation in the cross-section plane
        MatrixVariable DinvC1 = new MatrixVariable(new String[] {"0", "1", "-1", "0"});
        for (int i = 0; i < nCompInfVol; ++i) {
          // Per entry, the inverse Jacobian transforms the field and the gradient of the third
          // dependent variable.
          MatrixVariable DinvC = new MatrixVariable(dvol[i], "invJ", dim0);
          // curlpsi is the transformed gradient of dimVars[2] over the in-plane coordinates; it
          // feeds both the derivative and the curl expressions.
          VectorVariable curlpsi = DinvC.mul(VectorVariable.diff(this.dimVars[2], dim0, "#@"));
          // The out-of-plane curl is the curl variable scaled by 1/detJ.
          curlOutOfPlaneQ.get(i).append(this.curlVars[0]).append("/").appendAssignOrZero("detJ");
          VectorVariable E = new VectorVariable(appl, "E", dim0);
          VectorVariable H = new VectorVariable(appl, "H", dim0);
          MatrixVariable epsrQ = new MatrixVariable(epsoper[i], "epsilonr", dim0);
          MatrixVariable sigmaQ = new MatrixVariable(epsoper[i], "sigma", dim0);
          MatrixVariable murQ = new MatrixVariable(epsoper[i], "mur", dim0);
          // Registered later as the in-plane derivatives of the out-of-plane field, under prefix
          // "H" or "E" plus outOfPlane.
          curlkHQ.get(i).appendAssign("alpha").append("*").append(curlpsi);
          // Only the field of the active formulation is transformed by DinvC; the other stays a
          // plain VectorVariable, and depHQ, depEQ, mupsiQ, epspsiQ and inducedCurrentQ all take
          // the vectors as they stand after this step.
          if (this.hField) {
            H = DinvC.mul(H);
            // Curl term is alpha times the 90 degree rotation of (field + curlpsi).
            curlkEQ.get(i).appendAssign("alpha").append("*").append(DinvC1.mul(H.plus(curlpsi)));
          } else {
            E = DinvC.mul(E);
            curlkEQ.get(i).appendAssign("alpha").append("*").append(DinvC1.mul(E.plus(curlpsi)));
          }
          depHQ.get(i).append(H);
          depEQ.get(i).append(E);
          // Constitutive products per entry: mu0*mur*H, epsilon0*epsr*E and sigma*E, registered
          // later as B, D and Ji.
          mupsiQ.get(i).appendAssign("mu0").append("*").append(murQ.mul(H));
          epspsiQ.get(i).appendAssign("epsilon0").append("*").append(epsrQ.mul(E));
          inducedCurrentQ.get(i).append(sigmaQ.mul(E));
        }
      }
    }
    // With divergence terms enabled, gauge scaling uses epsilonr for an H field and mur otherwise,
    // and the psi out-of-plane variable is defined as zero.
    if (((RfApplMode)appl).divOn()) {
      if (((RfApplMode)appl).isHfield()) {
        this.addGaugeScaling("epsilonr");
      } else {
        this.addGaugeScaling("mur");
      }
      this.addVar("psi" + outOfPlane, this.sDimMax, "psi_x#" + outOfPlane, new String[] {"0"});
    }
    // H full curl: the out-of-plane field is alpha*dimVars[2], and its test variable carries the
    // opposite sign.
    if (fullCurl && this.hField) {
      this.addVar(this.magneticFieldNames[2], this.sDimMax, "Magnetic_field_x#" + outOfPlane, new String[] {appl.getAssign("alpha") + "*" + this.dimVars[2]});
      this.addVar("depH" + outOfPlane, this.sDimMax, "Magnetic_field_test_variable_x#" + outOfPlane, new String[] {"-" + appl.getAssign("alpha") + "*" + this.dimVars[2]});
      curlkHQ.addVar(this, this.sDimMax, "H" + outOfPlane, "Magnetic_field_derivative#" + outOfPlane, dim0);
      depHQ.addVar(this, this.sDimMax, "depH", "Magnetic_field_test_variable_x", dim0);
      curlkEQ.addVar(this, this.sDimMax, "curlH", "Curl_of_magnetic_field_x", dim0);
      this.addVar("curlH" + outOfPlane, this.sDimMax, "Curl_of_magnetic_field_x#" + outOfPlane, curlOutOfPlaneQ.toArray());
    }
    // E full curl: same pattern as the H branch, applied to the electric names.
    if (fullCurl && !this.hField) {
      this.addVar("E" + outOfPlane, this.sDimMax, "Electric_field_x#" + outOfPlane, new String[] {appl.getAssign("alpha") + "*" + this.dimVars[2]});
      this.addVar("depE" + outOfPlane, this.sDimMax, "Electric_field_test_variable_x#" + outOfPlane, new String[] {"-" + appl.getAssign("alpha") + "*" + this.dimVars[2]});
      curlkHQ.addVar(this, this.sDimMax, "E" + outOfPlane, "Electric_field_derivative#" + outOfPlane, dim0);
      depEQ.addVar(this, this.sDimMax, "depE", "Electric_field_test_variable_x", dim0);
      curlkEQ.addVar(this, this.sDimMax, "curlE", "Curl_of_electric_field_x", dim0);
      this.addVar("curlE" + outOfPlane, this.sDimMax, "Curl_of_electric_field_x#" + outOfPlane, curlOutOfPlaneQ.toArray());
    }
    // In-plane E in H full curl, per entry j: jwE_i = -(inv[i]*curlH_x +
    // inv[n+i]*curlH_y)/epsilon0 with n = dim0.length. Example with n = 2: i = 0 reads entries 0
    // and 2, i = 1 reads entries 1 and 3. E is then jwE divided by jomega.
    if (fullCurl && this.hField) {
      for (int i = 0; i < dim0.length; ++i) {
        String jwE[] = new String[nCompInfVol];
        for (int j = 0; j < nCompInfVol; ++j) {
          String epsEInverse[] = RefractiveIndex.complexEpsilonInverse(equ, appl, "n", "epsilonr", "sigma", true, j, this.sDimMax);
          jwE[j] = "-(" + epsEInverse[i] + "*" + appl.getAssign("curlH" + dim0[0]) + "+" + epsEInverse[dim0.length + i] + "*" + appl.getAssign("curlH" + dim0[1]) + ")/" + appl.getAssign("epsilon0");
        }
        this.addVar("jwE" + dim0[i], this.sDimMax, "Electric_field_times_jomega_x#" + dim0[i], jwE);
        this.addVar(this.electricFieldNames[i], this.sDimMax, "Electric_field_x#" + dim0[i], new String[] {appl.getAssign("jwE" + dim0[i]) + "/" + appl.getAssign("jomega")});
      }
    } else if (!fullCurl) {
      String E[] = new String[dim0.length];
      for (int i = 0; i < dim0.length; ++i) {
        String mod[] = new String[1];
        if (this.transverseMagnetic) {
          // TM: i = 0 has a plus sign and uses magneticCoeffs[1]; i = 1 has a minus sign and uses
          // magneticCoeffs[0].
          mod[0] = (i == 0 ? "" : "-") + appl.getAssign("alpha") + "/(" + appl.getAssign("sigma") + "+" + appl.getAssign("jomega") + "*" + appl.getAssign("epsilon") + ")*" + this.magneticCoeffs[i == 0 ? 1 : 0];
        } else if (this.transverseElectric) {
          // TE: the name dimVars[0] followed by the other coordinate, times -jomega*mu for i = 0
          // and +jomega*mu for i = 1, divided by k^2+alpha^2.
          mod[0] = (i == 0 ? "-" : "") + appl.getAssign("jomega") + "*" + appl.getAssign("mu") + "*" + this.dimVars[0] + dim0[i == 0 ? 1 : 0] + "/(" + appl.getAssign("k") + "^2+" + appl.getAssign("alpha") + "^2)";
        } else if (this.hField) {
          for (int j = 0; j < dim0.length; ++j) {
            E[j] = "d(" + this.magneticCoeffs[outOfPlaneInd] + "," + dim0[j] + ")";
          }
          mod = new String[nCompInfVol];
          for (int j = 0; j < nCompInfVol; ++j) {
            String epsEInverse[] = RefractiveIndex.complexEpsilonInverse(equ, appl, "n", "epsilonr", "sigma", true, j, this.sDimMax);
            // Example for i = 0:
            // -(-inv[0]*(E[1]+alpha*H1)+inv[n]*(E[0]+alpha*H0))/(jomega*epsilon0), one expression
            // per equation entry.
            mod[j] = "-(-" + epsEInverse[i] + "*(" + E[1] + "+" + appl.getAssign("alpha") + "*" + this.magneticCoeffs[1] + ")+" + epsEInverse[dim0.length + i] + "*(" + E[0] + "+" + appl.getAssign("alpha") + "*" + this.magneticCoeffs[0] + "))/(" + appl.getAssign("jomega") + "*" + appl.getAssign("epsilon0") + ")";
          }
        }
        // Two-component E reaches here with an empty mod; its in-plane electric coefficients are
        // the dependent variables, so nothing is registered.
        if (!this.transverseElectric && !this.transverseMagnetic && !this.hField) continue;
        this.addVar(this.electricFieldNames[i], this.sDimMax, "Electric_field_x#" + dim0[i], mod);
        this.setDimension(this.electricFieldNames[i], this.sDimMax, "electric field");
      }
    }
    // H full curl, out-of-plane E per entry: curlH_oop/(sigma_oo/jomega + epsilon_oo), then
    // divided by jomega.
    if (fullCurl && this.hField) {
      String Ez[] = new String[nCompInfVol];
      for (int i = 0; i < nCompInfVol; ++i) {
        String curlHz = appl.getAssign("curlH" + outOfPlane);
        Ez[i] = curlHz + "/(" + this.simplifiedExpr("sigma" + outOfPlane + outOfPlane, i, false) + "/" + appl.getAssign("jomega") + "+" + appl.getAssign("epsilon" + outOfPlane + outOfPlane) + ")";
      }
      this.addVar("jwE" + outOfPlane, this.sDimMax, "Electric_field_times_jomega_x#" + outOfPlane, Ez);
      this.addVar(this.electricFieldNames[2], this.sDimMax, "Electric_field_x#" + outOfPlane, new String[] {appl.getAssign("jwE" + outOfPlane) + "/" + appl.getAssign("jomega")});
    } else if (!this.transverseMagnetic && !fullCurl) {
      String Ez = "";
      if (this.transverseElectric) {
        Ez = "0";
      } else if (this.hField) {
        // Two-component H: the names dimVars[1]+dim0[0] minus dimVars[0]+dim0[1], over (sigma_oo +
        // jomega*epsilon_oo).
        String mod = "(" + this.dimVars[1] + dim0[0] + "-" + this.dimVars[0] + dim0[1] + ")/(";
        mod = mod + "(" + appl.getAssign("sigma" + outOfPlane + outOfPlane) + "+";
        Ez = mod + appl.getAssign("jomega") + "*" + appl.getAssign("epsilon" + outOfPlane + outOfPlane) + "))";
      } else {
        // Two-component E: a sum of d(epsilonr_jk*E_k, x_j) over all j and k (four terms for two
        // coordinates), divided by alpha*epsilonr_oo.
        Ez = "(";
        for (int j = 0; j < dim0.length; ++j) {
          for (int k = 0; k < dim0.length; ++k) {
            Ez = Ez + "+d(" + appl.getAssign("epsilonr" + dim0[j] + dim0[k]) + "*" + this.electricCoeffs[k] + "," + dim0[j] + ")";
          }
        }
        Ez = Ez + ")/(" + appl.getAssign("alpha") + "*" + appl.getAssign("epsilonr" + outOfPlane + outOfPlane) + ")";
      }
      this.addVar(this.electricFieldNames[2], this.sDimMax, "Electric_field_x#" + outOfPlane, new String[] {Ez});
      this.setDimension(this.electricFieldNames[2], this.sDimMax, "electric field");
    }
    // D is built from epspsiQ in full curl, from scalar epsilon in TE and TM, and from
    // vectorDerivativeWith in two-component cases; each branch adds the out-of-plane part
    // separately, or covers it in the sdims loop.
    if (fullCurl) {
      epspsiQ.addVar(this, this.sDimMax, "D", "Electric_displacement_x", dim0);
      this.addVar("D" + outOfPlane, this.sDimMax, "Electric_displacement_x#" + outOfPlane, new String[] {appl.getAssign("epsilon0") + "*" + appl.getAssign("epsilonr" + outOfPlane + outOfPlane) + "*" + appl.getAssign("E" + sdims[outOfPlaneInd])});
    } else {
      if (this.transverseElectric || this.transverseMagnetic) {
        for (int i = 0; i < sdims.length; ++i) {
          this.addVar("D" + sdims[i], this.sDimMax, "Electric_displacement_x#" + sdims[i], new String[] {appl.getAssign("epsilon") + "*" + appl.getAssign("E" + sdims[i])});
        }
      } else {
        for (int i = 0; i < dim0.length; ++i) {
          this.addVar("D" + dim0[i], this.sDimMax, "Electric_displacement_x#" + dim0[i], this.vectorDerivativeWith("epsilon", "epsilonr", "E", i));
        }
        this.addVar("D" + outOfPlane, this.sDimMax, "Electric_displacement_x#" + outOfPlane, new String[] {appl.getAssign("epsilon" + outOfPlane + outOfPlane) + "*" + appl.getAssign("E" + sdims[outOfPlaneInd])});
      }
    }
    // E full curl, per entry: jwB_i = curlE_i, jwH_i = sum over k of invMur[i +
    // sDimMax*k]*jwB_k/mu0, H_i = jwH_i/jomega. The inverse is read with a stride of sDimMax.
    if (fullCurl && !this.hField) {
      for (int i = 0; i < dim0.length; ++i) {
        String BoverJw[] = new String[nCompInfVol];
        String zz[] = new String[nCompInfVol];
        for (int j = 0; j < nCompInfVol; ++j) {
          String invMurB[] = RefractiveIndex.murInverse(equ, appl, "mur", this.sDimMax, j);
          BoverJw[j] = appl.getAssign("curlE" + dim0[i]);
          zz[j] = "(";
          for (int k = 0; k < dim0.length; ++k) {
            zz[j] = zz[j] + "+" + invMurB[i + this.sDimMax * k] + "*" + appl.getAssign("jwB" + dim0[k]);
          }
          zz[j] = zz[j] + ")/" + appl.getAssign("mu0");
        }
        this.addVar("jwB" + dim0[i], this.sDimMax, "Magnetic_flux_density_times_jomega_x#" + dim0[i], BoverJw);
        this.addVar("jwH" + dim0[i], this.sDimMax, "Magnetic_field_times_jomega_x#" + dim0[i], zz);
        this.addVar(this.magneticFieldNames[i], this.sDimMax, "Magnetic_field_x#" + dim0[i], new String[] {appl.getAssign("jwH" + dim0[i]) + "/" + appl.getAssign("jomega")});
      }
    } else if (!fullCurl) {
      for (int i = 0; i < dim0.length; ++i) {
        String mod[] = new String[1];
        if (this.transverseMagnetic) {
          // TM: mirrors the TE case of the electric loop, with (sigma+jomega*epsilon) in place of
          // jomega*mu.
          mod[0] = (i == 0 ? "" : "-") + "(" + appl.getAssign("sigma") + "+" + appl.getAssign("jomega") + "*" + appl.getAssign("epsilon") + ")" + "*" + this.dimVars[0] + dim0[i == 0 ? 1 : 0] + "/(" + appl.getAssign("k") + "^2+" + appl.getAssign("alpha") + "^2)";
        } else if (this.transverseElectric) {
          // TE: i = 0 gives -alpha/jomega/mu*electricCoeffs[1]; i = 1 gives
          // +alpha/jomega/mu*electricCoeffs[0].
          mod[0] = (i == 0 ? "-" : "") + appl.getAssign("alpha") + "/" + appl.getAssign("jomega") + "/" + appl.getAssign("mu") + "*" + this.electricCoeffs[i == 0 ? 1 : 0];
        } else if (!this.hField) {
          mod = new String[nCompInfVol];
          for (int j = 0; j < nCompInfVol; ++j) {
            String invMurB[] = RefractiveIndex.murInverse(equ, appl, "mur", this.sDimMax, j);
            mod[j] = "(";
            for (int k = 0; k < dim0.length; ++k) {
              mod[j] = mod[j] + "+" + invMurB[i + this.sDimMax * k] + "*" + appl.getAssign("B" + dim0[k]);
            }
            mod[j] = mod[j] + ")/" + appl.getAssign("mu0");
          }
        }
        if (this.transverseElectric || this.transverseMagnetic || !this.hField) {
          this.addVar(this.magneticFieldNames[i], this.sDimMax, "Magnetic_field_x#" + dim0[i], mod);
        }
        // Only TE and TM attach a unit here.
        if (!this.transverseElectric && !this.transverseMagnetic) continue;
        this.setDimension(this.magneticFieldNames[i], this.sDimMax, "magnetic field");
      }
    }
    // E full curl out-of-plane chain: jwB = -curlE_oop, jwH = jwB/mu_oo, H = jwH/jomega.
    if (fullCurl && !this.hField) {
      String BoverJw = "";
      BoverJw = "-" + appl.getAssign("curlE" + outOfPlane);
      this.addVar("jwB" + outOfPlane, this.sDimMax, "Magnetic_flux_density_times_jomega_x#" + outOfPlane, new String[] {BoverJw});
      this.addVar("jwH" + outOfPlane, this.sDimMax, "Magnetic_field_times_jomega_x#" + outOfPlane, new String[] {appl.getAssign("jwB" + outOfPlane) + "/" + appl.getAssign("mu" + outOfPlane + outOfPlane)});
      this.addVar(this.magneticFieldNames[2], this.sDimMax, "Magnetic_field_x#" + outOfPlane, new String[] {appl.getAssign("jwH" + outOfPlane) + "/" + appl.getAssign("jomega")});
    } else if (!this.transverseElectric && !fullCurl) {
      String Hz = "";
      if (this.transverseMagnetic) {
        Hz = "0";
      } else if (!this.hField) {
        Hz = appl.getAssign("B" + outOfPlane) + "/" + appl.getAssign("mu" + outOfPlane + outOfPlane);
      } else {
        // Two-component H: the sum of d(mur_jk*H_k, x_j) divided by alpha*mur_oo, built like the E
        // sum above.
        Hz = "(";
        for (int j = 0; j < dim0.length; ++j) {
          for (int k = 0; k < dim0.length; ++k) {
            Hz = Hz + "+d(" + appl.getAssign("mur" + dim0[j] + dim0[k]) + "*" + this.magneticCoeffs[k] + "," + dim0[j] + ")";
          }
        }
        Hz = Hz + ")/(" + appl.getAssign("alpha") + "*" + appl.getAssign("mur" + outOfPlane + outOfPlane) + ")";
      }
      this.addVar(this.magneticFieldNames[2], this.sDimMax, "Magnetic_field_x#" + outOfPlane, new String[] {Hz});
      if (!this.hField || this.twoComponent) {
        this.setDimension(this.magneticFieldNames[2], this.sDimMax, "magnetic field");
      }
    }
    // E full curl defines B as jwB/jomega for every component; H full curl uses mupsiQ plus
    // mu0*mur_oo*H_oop.
    if (fullCurl) {
      if (this.hField) {
        mupsiQ.addVar(this, this.sDimMax, "B", "Magnetic_flux_density_x", dim0);
        this.addVar("B" + outOfPlane, this.sDimMax, "Magnetic_flux_density_x#" + outOfPlane, new String[] {appl.getAssign("mu0") + "*" + appl.getAssign("mur" + outOfPlane + outOfPlane) + "*" + appl.getAssign("H" + outOfPlane)});
      } else {
        for (int i = 0; i < sdims.length; ++i) {
          this.addVar("B" + sdims[i], this.sDimMax, "Magnetic_flux_density_x#" + sdims[i], new String[] {appl.getAssign("jwB" + sdims[i]) + "/" + appl.getAssign("jomega")});
        }
      }
    } else if (!this.transverseElectric && !this.transverseMagnetic) {
      if (this.hField) {
        // Each term starts with "+", so substring(1) drops the leading one. Example for i = 0:
        // "+mu_xx*c0+mu_xy*c1" becomes "mu_xx*c0+mu_xy*c1".
        for (int i = 0; i < dim0.length; ++i) {
          String zz = "";
          for (int j = 0; j < dim0.length; ++j) {
            zz = zz + "+" + appl.getAssign("mu" + dim0[i] + dim0[j]) + "*" + this.magneticCoeffs[j];
          }
          this.addVar("B" + dim0[i], this.sDimMax, "Magnetic_flux_density_x#" + dim0[i], new String[] {zz.substring(1)});
        }
        this.addVar("B" + outOfPlane, this.sDimMax, "Magnetic_flux_density_x#" + outOfPlane, new String[] {appl.getAssign("mu" + outOfPlane + outOfPlane) + "*" + this.magneticCoeffs[outOfPlaneInd]});
      } else {
        for (int i = 0; i < dim0.length; ++i) {
          // Two-component E: B_i = ±(-d(E_oop, other coordinate) - alpha*E_other)/jomega, with a
          // plus sign for i = 0 and a minus sign for i = 1.
          String mod = "d(" + this.electricCoeffs[outOfPlaneInd] + "," + dim0[i == 0 ? 1 : 0] + ")";
          this.addVar("B" + dim0[i], this.sDimMax, "Magnetic_flux_density_x#" + dim0[i], new String[] {(i == 0 ? "" : "-") + "(-" + mod + "-" + appl.getAssign("alpha") + "*" + this.electricCoeffs[i == 0 ? 1 : 0] + ")/" + appl.getAssign("jomega")});
          this.setDimension("B" + dim0[i], this.sDimMax, "magnetic flux density");
        }
        this.addVar("B" + outOfPlane, this.sDimMax, "Magnetic_flux_density_x#" + outOfPlane, new String[] {"-(" + this.dimVars[1] + dim0[0] + "-" + this.dimVars[0] + dim0[1] + ")/(" + appl.getAssign("jomega") + ")"});
        this.setDimension("B" + outOfPlane, this.sDimMax, "magnetic flux density");
      }
    } else {
      // TE and TM use scalar mu times each magnetic coefficient.
      for (int i = 0; i < sdims.length; ++i) {
        this.addVar("B" + sdims[i], this.sDimMax, "Magnetic_flux_density_x#" + sdims[i], new String[] {appl.getAssign("mu") + "*" + this.magneticCoeffs[i]});
      }
    }
    // Current densities exist only for full curl: Ji from inducedCurrentQ plus sigma_oo*E_oop, and
    // Jd = jomega*D for every component.
    if (fullCurl) {
      inducedCurrentQ.addVar(this, this.sDimMax, "Ji", "Induced_current_density_x", dim0);
      this.addVar("Ji" + outOfPlane, this.sDimMax, "Induced_current_density_x#" + outOfPlane, new String[] {appl.getAssign("sigma" + outOfPlane + outOfPlane) + "*" + appl.getAssign("E" + outOfPlane)});
      for (int i = 0; i < sdims.length; ++i) {
        this.addVar("Jd" + sdims[i], this.sDimMax, "Displacement_current_density_x#" + sdims[i], new String[] {appl.getAssign("jomega") + "*" + appl.getAssign("D" + sdims[i])});
      }
    }
    String Esquared = "";
    String Dsquared = "";
    String Bsquared = "";
    String Hsquared = "";
    String Posquared = "";
    // Each norm string collects "+abs(x)^2" per component, and substring(1) strips the first "+";
    // this needs sdims to be non-empty. The Po*av names are defined further down.
    for (int i = 0; i < sdims.length; ++i) {
      Esquared = Esquared + "+abs(" + appl.getAssign("E" + sdims[i]) + ")^2";
      Dsquared = Dsquared + "+abs(" + appl.getAssign("D" + sdims[i]) + ")^2";
      Bsquared = Bsquared + "+abs(" + appl.getAssign("B" + sdims[i]) + ")^2";
      Hsquared = Hsquared + "+abs(" + appl.getAssign("H" + sdims[i]) + ")^2";
      Posquared = Posquared + "+abs(" + appl.getAssign("Po" + sdims[i] + "av") + ")^2";
    }
    this.addVar("normE", this.sDimMax, "Electric_field_norm", new String[] {"sqrt(" + Esquared.substring(1) + ")"});
    this.addVar("normD", this.sDimMax, "Electric_displacement_norm", new String[] {"sqrt(" + Dsquared.substring(1) + ")"});
    this.addVar("normB", this.sDimMax, "Magnetic_flux_density_norm", new String[] {"sqrt(" + Bsquared.substring(1) + ")"});
    this.addVar("normH", this.sDimMax, "Magnetic_field_norm", new String[] {"sqrt(" + Hsquared.substring(1) + ")"});
    this.addVar("normPoav", this.sDimMax, "Power_flow_time_average_norm", new String[] {"sqrt(" + Posquared.substring(1) + ")"});
    String We = "";
    String Wm = "";
    for (int i = 0; i < sdims.length; ++i) {
      // Energy densities pair each coefficient with the conjugate of D or B; the averages take
      // 0.25*real of the sum.
      We = We + "+" + this.electricCoeffs[i] + "*conj(" + appl.getAssign("D" + sdims[i]) + ")";
      Wm = Wm + "+" + this.magneticCoeffs[i] + "*conj(" + appl.getAssign("B" + sdims[i]) + ")";
    }
    this.addVar("Weav", this.sDimMax, "Electric_energy_density_time_average", new String[] {"0.25*real(" + We.substring(1) + ")"});
    this.addVar("Wmav", this.sDimMax, "Magnetic_energy_density_time_average", new String[] {"0.25*real(" + Wm.substring(1) + ")"});
    this.addVar("Wav", this.sDimMax, "Total_energy_density_time_average", new String[] {appl.getAssign("Weav") + "+" + appl.getAssign("Wmav")});
    String Qrh = "";
    // The conduction term is added only in harmonic mode: sigma*normE^2 for TE and TM, otherwise
    // the in-plane sigma tensor double sum plus the out-of-plane term.
    if (this.harmonic2) {
      if (this.transverseElectric || this.transverseMagnetic) {
        Qrh = appl.getAssign("sigma") + "*" + appl.getAssign("normE") + "^2";
      } else {
        for (int i = 0; i < dim0.length; ++i) {
          for (int j = 0; j < dim0.length; ++j) {
            Qrh = Qrh + "+" + appl.getAssign("sigma" + dim0[i] + dim0[j]) + "*" + this.electricCoeffs[j] + "*conj(" + this.electricCoeffs[i] + ")";
          }
        }
        Qrh = Qrh + "+" + appl.getAssign("sigma" + outOfPlane + outOfPlane) + "*abs(" + this.electricCoeffs[outOfPlaneInd] + ")^2";
      }
    }
    // For all formulations, -j*omega*E_i*conj(D_i) is appended for every component before 0.5*real
    // is taken.
    for (int i = 0; i < sdims.length; ++i) {
      Qrh = Qrh + "-j*" + appl.getAssign("omega") + "*" + this.electricCoeffs[i] + "*conj(" + appl.getAssign("D" + sdims[i]) + ")";
    }
    this.addVar("Qav", this.sDimMax, "Resistive_heating_time_average", new String[] {"0.5*real(" + Qrh + ")"});
    this.setDimension("Qav", this.sDimMax, "volumetric heat source");
    VectorVariable H = new VectorVariable(appl, "H", sdims);
    VectorVariable B1 = new VectorVariable(appl, "B", sdims);
    // Magnetic loss is real(0.5*j*omega*B dotted with conj(H)) over all components of sdims.
    String Qmi = B1.mul("0.5*j*" + appl.getAssign("omega")).dotconj(H);
    new VectorVariable(new String[] {Qmi}).op("real").addVar(this, this.sDimMax, new String[] {"Qmav"}, new String[] {"Magnetic_hysteresis_losses"}, "volumetric heat source");
    // The three power flow components follow the cross product of the electric coefficients with
    // the conjugated magnetic ones: x uses (1,2), y uses (2,0), z uses (0,1), each scaled by
    // 0.5*real.
    this.addVar("Po" + sdims[0] + "av", this.sDimMax, "Power_flow_time_average_x#" + sdims[0], new String[] {"0.5*real(" + this.electricCoeffs[1] + "*conj(" + this.magneticCoeffs[2] + ")-" + this.electricCoeffs[2] + "*conj(" + this.magneticCoeffs[1] + "))"});
    this.addVar("Po" + sdims[1] + "av", this.sDimMax, "Power_flow_time_average_x#" + sdims[1], new String[] {"0.5*real(" + this.electricCoeffs[2] + "*conj(" + this.magneticCoeffs[0] + ")-" + this.electricCoeffs[0] + "*conj(" + this.magneticCoeffs[2] + "))"});
    this.addVar("Po" + sdims[2] + "av", this.sDimMax, "Power_flow_time_average_x#" + sdims[2], new String[] {"0.5*real(" + this.electricCoeffs[0] + "*conj(" + this.magneticCoeffs[1] + ")-" + this.electricCoeffs[1] + "*conj(" + this.magneticCoeffs[0] + "))"});
    // Boundary level sDimMax-1 uses radialScale and its own *bnd material names.
    this.addVar("dVolbnd", this.sDimMax - 1, "Area_integration_contribution", new String[] {this.radialScale});
    RefractiveIndex.addVarData(this, bndEqu, appl, "nbnd", "epsilonrbnd", "sigmabnd", "murbnd", this.sDimMax - 1, nCompPropComplex, nCompPropComplex, true, false);
    this.addVector("Js0", this.sDimMax - 1, appl.getCoeffDescr(this.sDimMax - 1, "Js0"));
    this.addVectorComponent("Js0", this.sDimMax - 1, appl.getCoeffDescr(this.sDimMax - 1, "Js0"), 2);
    this.addVector("Es", this.sDimMax - 1, appl.getCoeffDescr(this.sDimMax - 1, "Es"));
    this.addVectorComponent("Es", this.sDimMax - 1, appl.getCoeffDescr(this.sDimMax - 1, "Es"), 2);
    this.addVector("srcpnt", this.sDimMax - 1, appl.getCoeffDescr(this.sDimMax - 1, "srcpnt"));
    // Surface current comes from the jump magneticCoeffs_down - _up crossed with the normal: x =
    // un_y*jump_z, y = -un_x*jump_z, z = un_x*jump_y - un_y*jump_x.
    this.addVar("Js" + sdims[0], this.sDimMax - 1, "Surface_current_density_x#" + sdims[0], new String[] {"un" + sdims[1] + "*(" + this.magneticCoeffs[2] + "_down-" + this.magneticCoeffs[2] + "_up)"});
    this.addVar("Js" + sdims[1], this.sDimMax - 1, "Surface_current_density_x#" + sdims[1], new String[] {"-un" + sdims[0] + "*(" + this.magneticCoeffs[2] + "_down-" + this.magneticCoeffs[2] + "_up)"});
    this.addVar("Js" + sdims[2], this.sDimMax - 1, "Surface_current_density_x#" + sdims[2], new String[] {"un" + sdims[0] + "*(" + this.magneticCoeffs[1] + "_down-" + this.magneticCoeffs[1] + "_up)-un" + sdims[1] + "*(" + this.magneticCoeffs[0] + "_down-" + this.magneticCoeffs[0] + "_up)"});
    String deltaqs[] = new String[bndEqu.length()];
    String mu = appl.getAssign("mu0") + "*" + appl.getAssign("murbnd");
    String eps = appl.getAssign("epsilon0") + "*" + appl.getAssign("epsilonrbnd");
    this.hasSkinDepth = false;
    // Entries of type "(IM)" get 1/real(sqrt(j*omega*mu*(sigmabnd + j*omega*eps))); the others get
    // an empty expression. The variable is registered only if at least one entry matched.
    for (int i = 0; i < bndEqu.length(); ++i) {
      if (bndEqu.get("type").get(i).get().equals("(IM)")) {
        this.hasSkinDepth = true;
        deltaqs[i] = "1/real(sqrt(j*" + appl.getAssign("omega") + "*" + mu + "*(" + appl.getAssign("sigmabnd") + "+j*" + appl.getAssign("omega") + "*" + eps + ")" + "))";
        continue;
      }
      deltaqs[i] = "";
    }
    if (this.hasSkinDepth) {
      this.addVar("deltabnd", this.sDimMax - 1, "Skin_depth", deltaqs);
      this.setDimension("deltabnd", this.sDimMax - 1, "length");
    }
    // Surface heating is 0.5*real of Js dotted with the conjugated electric coefficients, over all
    // three components.
    this.addVar("Qsav", this.sDimMax - 1, "Surface_resistive_heating_time_average", new String[] {"0.5*real(" + appl.getAssign("Js" + sdims[0]) + "*conj(" + this.electricCoeffs[0] + ")+" + appl.getAssign("Js" + sdims[1]) + "*conj(" + this.electricCoeffs[1] + ")+" + appl.getAssign("Js" + sdims[2]) + "*conj(" + this.electricCoeffs[2] + "))"});
  }

  /**
   * Returns an empty Variables for any level other than the domain. The sdims buffer is reused for
   * D and B and cloned for each; its loop reads dim0 up to sDimMax entries.
   */
  public Variables getVectorPlotData(int sd) {
    String sdims[] = new String[this.sDimMax];
    String dim0[] = this.sDim.sDimCompute();
    Variables vars = new Variables();
    String[] compnams = null;
    if (sd == this.sDimMax) {
      String[] comps = new String[] {"D", "B"};
      compnams = new String[] {"Electric_displacement", "Magnetic_flux_density"};
      vars.set("Electric_field", new String[] {this.electricFieldNames[0], this.electricFieldNames[1]});
      vars.set("Magnetic_field", new String[] {this.magneticFieldNames[0], this.magneticFieldNames[1]});
      for (int comp = 0; comp < comps.length; ++comp) {
        for (int i = 0; i < this.sDimMax; ++i) {
          sdims[i] = comps[comp] + dim0[i];
        }
        vars.set(compnams[comp], sdims.clone());
      }
      vars.set("Power_flow_time_average", new String[] {"Po" + dim0[0] + "av", "Po" + dim0[1] + "av"});
    }
    return vars;
  }

  /**
   * Domain level defaults to the electric field; other levels return null.
   */
  public String getVectorPlotDefaults(int sd) {
    if (sd == this.sDimMax) {
      return "Electric_field";
    }
    return null;
  }

  /**
   * Domain defaults to the out-of-plane power flow, the boundary to the out-of-plane surface
   * current, and any other level to the first name of app.getDim().
   */
  public String getScalarPlotDefaults(int sd) {
    if (sd == this.sDimMax) {
      return "Po" + this.sDim.getOutOfPlane() + "av";
    }
    if (sd == this.sDimMax - 1) {
      return "Js" + this.sDim.getOutOfPlane();
    }
    return this.app.getDim()[0];
  }

  /**
   * Order: material data, energies and losses, E then normE, H then normH, D and B each followed
   * by its norm, power flow. The boundary lists Js, Qsav, deltabnd when an "(IM)" entry exists,
   * then dependent variables chosen by formulation.
   */
  public String[] getScalarPlotNames(int sd) {
    FlStringList pdvars = new FlStringList();
    String[] dim0 = this.getEqu(this.app.getNSDims() - 1).dimCompute();
    String[] comps = new String[] {"D", "B"};
    String[] dims0 = this.sDim.getSDim();
    if (sd == this.sDimMax) {
      pdvars.addAll(new String[] {"n", "epsilonr", "mur"});
      if (this.harmonic2) {
        pdvars.add("sigma");
        pdvars.add("delta");
      }
      pdvars.addAll(new String[] {"Weav", "Wmav", "Wav", "Qav", "Qmav"});
      for (int i = 0; i < dims0.length; ++i) {
        pdvars.add(this.electricFieldNames[i]);
      }
      pdvars.add("normE");
      for (int i = 0; i < dims0.length; ++i) {
        pdvars.add(this.magneticFieldNames[i]);
      }
      pdvars.add("normH");
      int comp = 0;
      while (comp < comps.length) {
        for (int i = 0; i < dims0.length; ++i) {
          pdvars.add(comps[comp] + dims0[i]);
        }
        pdvars.add("norm" + comps[comp]);
        ++comp;
      }
      for (int i = 0; i < dims0.length; ++i) {
        pdvars.add("Po" + dims0[i] + "av");
      }
      pdvars.add("normPoav");
    } else if (sd == this.sDimMax - 1) {
      for (int i = 0; i < dims0.length; ++i) {
        pdvars.add("Js" + dims0[i]);
      }
      pdvars.add("Qsav");
      if (this.hasSkinDepth) {
        pdvars.add("deltabnd");
      }
      if (this.transverseElectric || this.transverseMagnetic) {
        pdvars.add(this.dimVars[0]);
      } else if (this.twoComponent) {
        pdvars.addAll(new String[] {this.dimVars[0], this.dimVars[1]});
      } else {
        if (!this.harmonic2) {
          pdvars.addAll(new String[] {dim0[0], dim0[1]});
        } else {
          pdvars.addAll(new String[] {this.hField ? this.magneticFieldNames[0] : this.electricFieldNames[0], this.hField ? this.magneticFieldNames[1] : this.electricFieldNames[1]});
        }
        pdvars.add(this.hField ? this.magneticFieldNames[2] : this.electricFieldNames[2]);
      }
    }
    return pdvars.toArray();
  }

  /**
   * Describes each dependent variable and its unit by formulation. lambda takes 1/length in
   * harmonic mode and frequency otherwise, and when gauge fixing is on the last dim0 name is the
   * divergence variable.
   */
  public Variables getDimDescr() {
    Variables var = new Variables();
    String sdims[] = this.sDim.sDimCompute();
    String dim0[] = this.getEqu(this.sDimMax).dimCompute();
    String outOfPlane = this.sDim.getOutOfPlane();
    if (this.transverseElectric) {
      var.set(dim0[0], "", "Magnetic_field_x#" + outOfPlane);
      var.setDimension(dim0[0], "magnetic field");
    } else if (this.transverseMagnetic) {
      var.set(dim0[0], "", "Electric_field_x#" + outOfPlane);
      var.setDimension(dim0[0], "electric field");
    } else if (this.hField) {
      var.set(dim0[0], "", "Magnetic_field_x#" + sdims[0]);
      var.set(dim0[1], "", "Magnetic_field_x#" + sdims[1]);
      var.setDimension(dim0[0], "magnetic field");
      var.setDimension(dim0[1], "magnetic field");
      if (!this.twoComponent) {
        var.set(dim0[2], "", "Magnetic_field_times_-jk0_x#" + outOfPlane);
        var.setDimension(dim0[2], "current");
        var.set("t" + dim0[0], "", "Tangential_magnetic_field_x#" + sdims[0]);
        var.set("t" + dim0[1], "", "Tangential_magnetic_field_x#" + sdims[1]);
        var.setDimension("t" + dim0[0], "magnetic field");
        var.setDimension("t" + dim0[1], "magnetic field");
        if (!this.needsCurlVariables) {
          var.set(this.curlVars[0], "");
          var.setDimension(this.curlVars[0], "current density");
        }
      }
    } else {
      var.set(dim0[0], "", "Electric_field_x#" + sdims[0]);
      var.set(dim0[1], "", "Electric_field_x#" + sdims[1]);
      var.setDimension(dim0[0], "electric field");
      var.setDimension(dim0[1], "electric field");
      if (!this.twoComponent) {
        var.set(dim0[2], "", "Electric_field_times_-jk0_x#" + outOfPlane);
        var.setDimension(dim0[2], "voltage");
        var.set("t" + dim0[0], "", "Tangential_electric_field_x#" + sdims[0]);
        var.set("t" + dim0[1], "", "Tangential_electric_field_x#" + sdims[1]);
        var.setDimension("t" + dim0[0], "electric field");
        var.setDimension("t" + dim0[1], "electric field");
        if (!this.needsCurlVariables) {
          var.set(this.curlVars[0], "");
          var.setDimension(this.curlVars[0], "electric field/length");
        }
      }
    }
    var.set("lambda", "lambda");
    if (this.harmonic2) {
      var.setDimension("lambda", "1/length");
    } else {
      var.setDimension("lambda", "frequency");
    }
    if (((GaugeConstraints)this.app).gaugeFixing()) {
      var.set(dim0[dim0.length - 1], "", "Divergence_condition_variable");
      if (this.hField) {
        var.setDimension(dim0[dim0.length - 1], "current density");
      } else {
        var.setDimension(dim0[dim0.length - 1], "electric field/length");
      }
    }
    if (((RfApplMode)this.app).isEfield()) {
      this.setWeakContraintDims(var, "electric field/length");
    } else {
      this.setWeakContraintDims(var, "current density");
    }
    return var;
  }

  /**
   * The names returned are those whose coefficient in the constructor is an assigned field name;
   * the names left out are the ones bound directly to dependent variables, such as H out of plane
   * in TE.
   */
  public String[] getVarsEqualsDim(ApplMode appl) {
    if (this.transverseElectric) {
      return new String[] {this.electricFieldNames[0], this.electricFieldNames[1], this.electricFieldNames[2], this.magneticFieldNames[0], this.magneticFieldNames[1]};
    }
    if (this.transverseMagnetic) {
      return new String[] {this.electricFieldNames[0], this.electricFieldNames[1], this.magneticFieldNames[0], this.magneticFieldNames[1], this.magneticFieldNames[2]};
    }
    if (this.hField) {
      if (!this.twoComponent && this.harmonic2) {
        return new String[] {this.electricFieldNames[0], this.electricFieldNames[1], this.electricFieldNames[2], this.magneticFieldNames[0], this.magneticFieldNames[1], this.magneticFieldNames[2]};
      }
      return new String[] {this.electricFieldNames[0], this.electricFieldNames[1], this.electricFieldNames[2], this.magneticFieldNames[2]};
    }
    if (!this.twoComponent && this.harmonic2) {
      return new String[] {this.electricFieldNames[0], this.electricFieldNames[1], this.electricFieldNames[2], this.magneticFieldNames[0], this.magneticFieldNames[1], this.magneticFieldNames[2]};
    }
    return new String[] {this.magneticFieldNames[0], this.magneticFieldNames[1], this.magneticFieldNames[2], this.electricFieldNames[2]};
  }

  /**
   * For E3K0, E3BETA, H3BETA and H3K0 only the last entry is flagged true, so mat must be
   * non-empty; other formulations defer to the superclass.
   */
  protected boolean[] addDerivativeDerivativeVariable(String mat[]) {
    String formulation = ((PerpendicularWaves)this.app).getEquationFormulation();
    if (formulation.equals("E3K0") || formulation.equals("E3BETA") || formulation.equals("H3BETA") || formulation.equals("H3K0")) {
      boolean comp[] = new boolean[mat.length];
      comp[mat.length - 1] = true;
      return comp;
    }
    return super.addDerivativeDerivativeVariable(mat);
  }
}
