/*
 * Supplies the domain-level defaults of an RF application mode and, in compute, writes weak-form
 * expression strings into the FEM equation's "weak" and "shape" coefficients, one entry per
 * domain. compute picks the weak terms that apply from the mode's time, E-field and H-field flags
 * and numbers them with a running slot counter, so setCurrentWeak fills the first slot and
 * setFieldWeak the next one. Every expression builder takes its vector components from
 * getCompIndices, whose result changes with the geometry's dimension count and element type. The
 * other helpers set source defaults, pad or reset coefficient values, migrate material
 * coefficients and map material names.
 */
package com.mivalio.em;

import com.mivalio.api.Anisotropy;
import com.mivalio.api.Em_Util;
import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplEquAssignOneOrZero;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.SDim;
import com.mivalio.api.server.VariableExpression;
import com.mivalio.api.server.VectorVariable;
import com.mivalio.util.FlHashMap;

public class RfApplMode_Equ extends ApplEqu {
  /**
   * The first three strings of each descriptor repeat the scalar, tensor and type coefficient
   * names that updateAnisoCoeffs and RfApplMode_Spec.oldSpec use for the same material property.
   */
  protected static final Anisotropy nAnisotropy = new Anisotropy("n", "ntensor", "ntype", "Refractive_index", "1", "n");
  protected static final Anisotropy epsrAnisotropy = new Anisotropy("epsilonr", "epsrtensor", "epstype", "Relative_permittivity", "1", "<html>\u03b5<sub>r");
  protected static final Anisotropy murAnisotropy = new Anisotropy("mur", "murtensor", "mutype", "Relative_permeability", "1", "<html>\u03bc<sub>r");
  protected static final Anisotropy sigmaAnisotropy = new Anisotropy("sigma", "sigmatensor", "sigtype", "Electrical_conductivity", "0", "\u03c3");

  public RfApplMode_Equ(ApplMode mode, AppSpec spec) {
    // The equation belongs to the mode's highest space dimension, the same level compute and
    // getCompIndices query.
    super(mode, spec, mode.getSDimMax());
  }

  /**
   * Tensor defaults are always built for three components, matching tensorsize in RfApplMode_Spec.
   * Permittivity, permeability and index default to 1, conductivity to 0 and matparams to epsr,
   * while source defaults differ between axisymmetric and other geometries.
   */
  public void defaults(SDim sDim) {
    boolean isAxi = sDim.isAxisymmetric();
    int nTensorDim = 3;

	get("n").setDefault(Anisotropy.getDefaultValue(nTensorDim, "1"));
	get("epsilonr").setDefault(Anisotropy.getDefaultValue(nTensorDim, "1"));
	get("mur").setDefault(Anisotropy.getDefaultValue(nTensorDim, "1"));
	get("sigma").setDefault(Anisotropy.getDefaultValue(nTensorDim, "0"));
    get("matparams").setDefault(new CoeffValue("epsr"));
    setSourceDefaults(isAxi);
  }
  
  /**
   * All four legacy type coefficients default to "iso"; these are the type names that
   * updateAnisoCoeffs passes along.
   */
  public void oldDefaults(SDim sDim) {
	get("mutype").setDefault(new CoeffValue("iso"));
	get("epstype").setDefault(new CoeffValue("iso"));
	get("sigtype").setDefault(new CoeffValue("iso"));
	get("ntype").setDefault(new CoeffValue("iso"));
  }

  /**
   * Reads the application's own "shape" coefficient but writes the FEM equation's "shape". "weak"
   * is written only in the slots chosen below, plus slot nDim-1 when divOn is set.
   */
  public void compute(Fem fem, FemEqu femEqu) {
    String[] dc = this.dimCompute();
    Coeff weak = femEqu.get("weak");
    Coeff weakReac = this.get("shape");
    Coeff shape = femEqu.get("shape");
    boolean divOn = ((RfApplMode)app).divOn();
    int nDim = this.app.getCoeffDims(this.app.getSDimMax());
    // Running slot index: in the harmonic case with both E-field and H-field active, the current
    // term goes to slot 0 and the field term to slot 1. The time formulation never adds the field
    // term.
    int equ = 0;
    if (((RfApplMode)app).isTime() || ((RfApplMode)app).isEfield()) {
      this.setCurrentWeak(weak,equ++);
    }

    if (((RfApplMode)app).isHfield() && !((RfApplMode)app).isTime()) {
      this.setFieldWeak(weak,equ++);
    }

    // Pairs the Gf components with the last compute dimension name. When divOn, it is written into
    // slot nDim-1 of every domain and overwrites whatever the weak setters put there.
    String gf = this.buildSymmetricTerm("Gf",dc[nDim-1],"1");
    String depVar = this.app.getDim()[this.app.getDim().length-1];

    for(int i=0; i<this.length(); i++) {
      if (divOn) {
        weak.get(i).set(nDim-1,gf);
      }

      // Without an application shape coefficient the FEM shape is left untouched.
      if (weakReac != null) {
        // Row 0 of the domain's shape value decides, column by column, what is copied; an empty
        // value yields no columns.
        String[] plainCoeffTimesTest = weakReac.get(i).length() > 0 ? weakReac.get(i).getPlain(0) : new String[0];
        CoeffValue coeffToSet = new CoeffValue(new String[weakReac.get(i).length()][0]);

        for(int j=0; j<plainCoeffTimesTest.length; j++) {
          for(int k=0; k<coeffToSet.length(); k++) {
            // A column whose row-0 entry contains the last dependent variable in single quotes is
            // dropped unless divOn. For example, if only column 1's row-0 entry holds it and divOn
            // is false, column 0 is copied in full and column 1 stays unset.
            if (plainCoeffTimesTest[j].indexOf("\'"+depVar+"\'") < 0 || divOn) {
              coeffToSet.set(k,j,weakReac.get(i).getPlain(k,j));
            }
          }
        }

        shape.set(i,coeffToSet);
      }
    }

    // Scaling defaults are guessed only with the time formulation off and only when the top
    // dimension equals the geometry's dimension count.
    if (!((RfApplMode)app).isTime() && this.app.getSDimMax() == this.app.getNSDims()) {
      Scaling.guessDefaultSettings(this.app, fem, femEqu, false);
    }

  }

  /**
   * For two geometry dimensions, the XOR gives the in-plane indices when exactly one of vector
   * elements and doReferenceDim holds, and the single out-of-plane index otherwise. For example,
   * with vector elements the field components are in-plane and the curl components are
   * out-of-plane. Any other count uses all three components.
   */
  protected int[] getCompIndices(boolean doReferenceDim) {
    boolean isVector = Em_Util.usingVectorElems(this.app, this.app.getEqu(this.app.getSDimMax()));
    
      if (this.app.getNSDims() == 2) {
          return(isVector ^ doReferenceDim) ? this.app.getSDim().inPlaneIndices() : new int[] {this.app.getSDim().outOfPlaneIndex()};
      } else {
          return new int[] { 0,1,2 };
      }
  }

  /**
   * Builds [-]dVol*mu0*([jomega*](Jd+Ji)·test(E) - H·curl(test)) from assigned names and writes it
   * into slot tr of every domain. The time formulation drops the sign and jomega and uses depA, H
   * and curlA in place of depE, jwH and curlE.
   */
  protected void setCurrentWeak(Coeff weak, int tr) {
    boolean isTime = ((RfApplMode)app).isTime();
    // Current and field vectors use the field component set, while H and the curl use the
    // reference set from getCompIndices(true).
    VectorVariable jdott = VectorVariable.threeCompVector("Jd", this.getCompIndices(false), this.app);
    VectorVariable jz = VectorVariable.threeCompVector("Ji", this.getCompIndices(false), this.app);
    VectorVariable depE = VectorVariable.threeCompVector(isTime ? "depA" : "depE", this.getCompIndices(false), this.app);
    VectorVariable h = VectorVariable.threeCompVector(isTime ? "H" : "jwH", this.getCompIndices(true), this.app);
    VectorVariable curlE = VectorVariable.threeCompVector(isTime ? "curlA" : "curlE", this.getCompIndices(true), this.app);
    VariableExpression weakExpr = new VariableExpression(this.app);

    weakExpr.append(isTime ? "" : "-").appendAssign("dVol").append("*").appendAssign("mu0").append("*(");
    if (!isTime) {
      weakExpr.appendAssign("jomega").append("*");
    }
    weakExpr.append(jdott.plus(jz).dot(depE.op("test"))).append("-").append(h.dot(curlE.op("test"))).append(")");

    // If the weak coefficient's entry count differs from the domain count, each domain entry is
    // first reset to the default, which discards its earlier contents before slot tr is written.
    boolean replaceWeak = this.length() != weak.length();
    boolean isAxi = this.app.getSDim().isAxisymmetric();
    boolean isCyl = this.app.getNSDims() == this.app.getSDimMax();

    for(int i=0; i<this.length(); i++) {
      // In axisymmetric geometry the expression is rebuilt per domain from the curl of the test
      // vector itself. When the geometry dimension count equals the top dimension, that vector is
      // wrapped in ScaledVectorVariable with this domain's one-or-zero assignment.
      if (isAxi) {
        weakExpr = new VariableExpression(this.app);
        ApplEquAssignOneOrZero zeroAssign = new ApplEquAssignOneOrZero(this, i);
        VectorVariable scaledVar = (isCyl) ? new ScaledVectorVariable(zeroAssign, depE.op("test")) :
                                             new VectorVariable(depE.op("test").toArray());
        VectorVariable curlTest = scaledVar.curl(this.app, null);

        weakExpr.append(isTime ? "" : "-").appendAssign("dVol").append("*").appendAssign("mu0").append("*(");
        if (!isTime) {
          weakExpr.appendAssign("jomega").append("*");
        }
        weakExpr.append(jdott.plus(jz).dot(depE.op("test"))).append("-").append(h.dot(curlTest)).append(")");
      }

      if (replaceWeak) {
        weak.set(i, weak.getDefault());
      }

      weak.get(i).set(tr,weakExpr.toString());
    }

  }

  /**
   * Same structure as setCurrentWeak, for the H-field term -dVol*epsilon0*(jomega^2*B·test(H) +
   * jwE·curl(test H)). It uses the same per-domain axisymmetric rebuild and the same default
   * reset.
   */
  protected void setFieldWeak(Coeff weak, int tr) {
    VectorVariable b = VectorVariable.threeCompVector("B", this.getCompIndices(false), this.app);
    VectorVariable depJomegaE = VectorVariable.threeCompVector("jwE", this.getCompIndices(true), this.app);
    VectorVariable depH = VectorVariable.threeCompVector("depH", this.getCompIndices(false), this.app);
    VectorVariable curlH = VectorVariable.threeCompVector("curlH", this.getCompIndices(true), this.app);
    VariableExpression weakExpr = new VariableExpression(this.app);

    weakExpr.append("-").appendAssign("dVol").append("*").appendAssign("epsilon0").append("*(").appendAssign("jomega").append("^2*").append(b.dot(depH.op("test"))).
            append("+").append(depJomegaE.dot(curlH.op("test"))).append(")");

    boolean replaceWeak = this.length() != weak.length();
    boolean isAxi = this.app.getSDim().isAxisymmetric();
    boolean isCyl = this.app.getNSDims() == this.app.getSDimMax();

    for(int i=0; i<this.length(); i++) {
      if (isAxi) {
        weakExpr = new VariableExpression(this.app);
        ApplEquAssignOneOrZero zeroAssign = new ApplEquAssignOneOrZero(this, i);
        VectorVariable scaledVar = (isCyl) ? new ScaledVectorVariable(zeroAssign, depH.op("test")) :
                                             new VectorVariable(depH.op("test").toArray());
        VectorVariable curlTest = scaledVar.curl(this.app, null);

        weakExpr.append("-").appendAssign("dVol").append("*").appendAssign("epsilon0").append("*(").appendAssign("jomega").append("^2*").append(b.dot(depH.op("test"))).
                append("+").append(depJomegaE.dot(curlTest)).append(")");
      }

      if (replaceWeak) {
        weak.set(i,weak.getDefault());
      }

      weak.get(i).set(tr,weakExpr.toString());
    }

  }

  /**
   * Concatenates weight*(a_c*test(b_c)+b_c*test(a_c)+...) over the field components, passing each
   * name through getAssign. For example, weight 1 with components c1 and c2 gives
   * 1*(Gfc1*test(Bc1)+Bc1*test(Gfc1)+Gfc2*test(Bc2)+Bc2*test(Gfc2)) before assignment, with B
   * standing for bVar.
   */
  protected String buildSymmetricTerm(String aVar, String bVar, String weight) {
    String[] sDim = this.app.getSDim().getSDim();
    String exp = weight + "*(";
    int[] compIndices = this.getCompIndices(false);

    for(int i=0; i<compIndices.length; i++) {
      exp = exp + this.app.getAssign(aVar+sDim[compIndices[i]]) + "*test(" + this.app.getAssign(bVar+sDim[compIndices[i]]) + ")+" +
            this.app.getAssign(bVar+sDim[compIndices[i]]) + "*test(" + this.app.getAssign(aVar+sDim[compIndices[i]]) + ")+";
    }

    // Drops the trailing plus left by the last component.
    exp = exp.substring(0,exp.length()-1);
    return exp + ")";
  }

  protected void setSourceDefaults(boolean isAxi) {
    String[] comps = this.app.getSDim().defaultSDim().sDimCompute();
    String[] sGuessDefaults = new String[comps.length];
    String[] SdGuessDefaults = new String[comps.length];
    String[] srcAxisDefault = new String[comps.length];

    for(int i=0; i<comps.length; i++) {
      sGuessDefaults[i] = this.app.getAssign("S0"+comps[i]+"_guess");
      SdGuessDefaults[i] = this.app.getAssign("Sd"+comps[i]+"_guess");
      // srcaxis becomes a unit vector on the third compute component, e.g. {0,0,1} for three
      // components; it is all zeros when there are fewer than three.
      srcAxisDefault[i] = (i == 2) ? "1" : "0";
    }

    this.get("Sd").setDefault(new CoeffValue(SdGuessDefaults));
    this.get("srcaxis").setDefault(new CoeffValue(srcAxisDefault));
    // Non-axisymmetric geometry gets radius and width guesses, and axisymmetric geometry gets
    // per-component S0 guesses instead; Sd is set in both cases.
    if (!isAxi) {
      this.get("R0").setDefault(new CoeffValue(this.app.getAssign("R0_guess")));
      this.get("dr").setDefault(new CoeffValue(this.app.getAssign("dr_guess")));
    } else {
      this.get("S0").setDefault(new CoeffValue(sGuessDefaults));
    }

    this.get("Stype").setDefault(new CoeffValue("none"));
  }

  /**
   * Lengthens each domain value that has fewer rows than the default. Only the existing
   * first-column entries are kept, and the missing rows come from the default, so default {a,b,c}
   * and value {x,y} become {x,y,c}. A null coefficient and values as long as the default are left
   * alone.
   */
  protected void padCoeffValues(Coeff c) {
    if (c == null) {
      return;
    }
    CoeffValue def = c.getDefault();
    for(int i=0; i<c.length(); i++) {
      CoeffValue cv = c.get(i);
      if (def.length() > cv.length()) {
        String[] vals = new String[def.length()];
        for(int j=0; j<cv.length(); j++) {
          vals[j] = cv.getPlain(j,0);
        }
        for(int j=cv.length(); j<def.length(); j++) {
          vals[j] = def.getPlain(j,0);
        }
        c.set(i, new CoeffValue(vals));
      }
    }
  }

  /**
   * Sets any srcpnt component still equal to its assigned _guess name to "0". The coefficient is
   * marked updated only if at least one component changed, and a missing srcpnt does nothing.
   */
  protected void resetSrcPointGuess() {
    Coeff c = this.get("srcpnt");
    String[] dim = this.app.getSDim().defaultSDim().sDimCompute();
    if (c != null) {
      boolean applyUpd = false;
      for(int i=0; i<c.length(); i++) {
        for(int j=0; j<dim.length; j++) {
          String guess = this.app.getAssign("srcpnt"+dim[j]+"_guess");
          if (c.get(i).getPlain(j,0).equals(guess)) {
            c.get(i).set(j,"0");
            applyUpd = true;
          }
        }
      }

      if (applyUpd) {
        this.markAsUpdated("srcpnt");
      }

    }
  }

  /**
   * Migrates the four scalar material coefficients to their tensor and type counterparts, using
   * the same name triples as the Anisotropy fields.
   */
  protected void updateAnisoCoeffs() {
    Anisotropy.updateIsoToAnisoCoeff(this, "mur", "murtensor", "mutype");
	Anisotropy.updateIsoToAnisoCoeff(this, "epsilonr", "epsrtensor", "epstype");
	Anisotropy.updateIsoToAnisoCoeff(this, "sigma", "sigmatensor", "sigtype");
	Anisotropy.updateIsoToAnisoCoeff(this, "n", "ntensor", "ntype");
  }

  /**
   * Each scalar name and its 3D tensor key map to the same starred material name, so both forms
   * resolve to one material property.
   */
  public FlHashMap getMaterialParams() {
    FlHashMap hm = new FlHashMap();
    String prefix = "*";
	hm.put("epsilonr", prefix + "epsilonr");
	hm.put("sigma", prefix + "sigma");
	hm.put("mur", prefix + "mur");
	hm.put("n", prefix + "n");
	hm.put("epsilonrtensor3D", prefix + "epsilonr");
	hm.put("sigmatensor3D", prefix + "sigma");
	hm.put("murtensor3D", prefix + "mur");
	hm.put("ntensor3D", prefix + "n");

    return hm;
  }
}
