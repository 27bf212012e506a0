/*
 * Fills the coefficients of an equation that lives two dimensions below the space dimension. For
 * each entry, compute writes a weak-form source term when the type is "(I)" or the formulation is
 * "Time" or "HaH". It sets field and psi constraints when the type is "(E0)" outside "Time", and
 * otherwise resets them to their defaults. The two constraint elements come from initConstrElems:
 * the first is always attached to the equation, the second only when divOn holds. Formulations
 * other than "HaE", "ScE", "EigE", "Time" and "HaH" leave the equation untouched.
 */
package com.mivalio.em;

import com.mivalio.api.Em_Util;
import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Elem;
import com.mivalio.api.server.Equ;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.SDim;

public class ElectromagneticWaves_Edg extends ElectromagneticWaves_VectorEqu {
  public ElectromagneticWaves_Edg(ApplMode mode, AppSpec spec) {
    // The third argument is the entity dimension, two below the number of space dimensions, so a
    // 3D model gives 1.
    super(mode, spec, mode.getNSDims() - 2);
  }

  public void defaults(SDim dim) {
    // "cont" matches neither "(I)" nor "(E0)", so a default entry gets a weak term only under
    // "Time" or "HaH", and its constraints stay at their defaults.
    this.get("type").setDefault(new CoeffValue("cont"));
  }

  public void compute(Fem fem, FemEqu equ) {
    String equationFormulation = ((ElectromagneticWaves)this.app).getEquationFormulation();
    boolean scattered = equationFormulation.equals("ScE");
    if (!equationFormulation.equals("HaE") && !scattered && !equationFormulation.equals("EigE") && !equationFormulation.equals("Time") && !equationFormulation.equals("HaH")) return;
    int coeffDims = this.app.getCoeffDims(this.app.getSDimMax());
    int nsDims = this.app.getNSDims();
    int sDimMax = this.app.getSDimMax();
    String[] dimNames = this.dimCompute();
    String[] dim = this.app.getDim();
    String[] sDimNames = this.app.getSDim().sDimCompute();
    Coeff typeCoeff = this.get("type");
    Coeff weakCoeff = equ.get("weak");
    String[] constrValues = new String[sDimNames.length];

    for(int i = 0; i < sDimNames.length; ++i) {
      // Under "ScE" each target is "t" followed by the matching entry of the application's dim
      // array; otherwise it is the matching name from dimCompute.
      constrValues[i] = scattered ? new StringBuffer().append("t").append(dim[i]).toString() : dimNames[i];
    }

    boolean divOn = ((ElectromagneticWaves)this.app).divOn();
    // 0 when the shcurl element is used, 1 otherwise
    int noShcurl = Em_Util.usingShcurl(this.app, this.app.getEqu(sDimMax)) ? 0 : 1;
    // Element 0 carries the field constraint and element 1 the psi constraint; both equations are
    // read at index sDimMax - 2.
    Elem[] elems = this.initConstrElems(fem, this.getInd());
    Elem constrElem = elems[0];
    Elem psiElem = elems[1];
    Equ constrEqu = constrElem.getEqu(sDimMax - 2);
    Equ psiEqu = psiElem.getEqu(sDimMax - 2);
    Coeff constrCoeff = constrEqu.get("constr");
    // "constrf" is dropped from the field constraint equation; only "constr" and "cshape" are
    // filled below.
    constrEqu.remove("constrf");
    Coeff psiConstrCoeff = psiEqu.get("constr");
    Coeff cshapeCoeff = constrEqu.get("cshape");
    Coeff psiCshapeCoeff = psiEqu.get("cshape");
    String[][] constrExpr = new String[1][sDimNames.length];
    String[][] psiConstrExpr = new String[1][sDimNames.length];

    for(int i = 0; i < sDimNames.length; ++i) {
      constrExpr[0][i] = constrValues[i];
      // Each psi target joins the last dimCompute name, "T" and a space-dimension name, so names
      // "p" and "x" give "pTx".
      psiConstrExpr[0][i] = new StringBuffer().append(dimNames[dimNames.length - 1]).append("T").append(sDimNames[i]).toString();
    }

    for(int i = 0; i < this.length(); ++i) {
      // The weak term is reset first, so an entry that matches no case below keeps the default
      // instead of an earlier value.
      weakCoeff.set(i, weakCoeff.getDefault());
      String[] weakExpr = new String[coeffDims];
      // All coeffDims slots start at "0"; only the first nsDims slots are overwritten.
      java.util.Arrays.fill(weakExpr, "0");
      String type = typeCoeff.get(i).get();
      int j;
      if (type.equals("(I)") || equationFormulation.equals("Time") || equationFormulation.equals("HaH")) {
        for(j = 0; j < nsDims; ++j) {
          if (equationFormulation.equals("HaH")) {
            weakExpr[j] = new StringBuffer().append(this.getAssign("jomega")).append("*").append(this.getAssign("epsilon0")).append("*").append(dimNames[j]).append("_test*t1").append(sDimNames[j]).append("*").append(this.getAssignOrZero("Im0", i)).toString();
          } else {
            // Under "Time" the "-jomega*" prefix is dropped, so for dim name "N" and space name
            // "x" the term reads mu0*N_test*t1x*I0 with the assigned names substituted.
            weakExpr[j] = new StringBuffer().append(equationFormulation.equals("Time") ? "" : new StringBuffer().append("-").append(this.getAssign("jomega")).append("*").toString()).append(this.getAssign("mu0")).append("*").append(dimNames[j]).append("_test*t1").append(sDimNames[j]).append("*").append(this.getAssignOrZero("I0", i)).toString();
          }
        }

        weakCoeff.set(i, new CoeffValue(weakExpr));
      }

      // An "(E0)" entry under "Time" still falls through to the default constraints.
      if (type.equals("(E0)") && !equationFormulation.equals("Time")) {
        constrCoeff.set(i, new CoeffValue(constrExpr));
        psiConstrCoeff.set(i, new CoeffValue(psiConstrExpr));
      } else {
        constrCoeff.set(i, constrCoeff.getDefault());
        psiConstrCoeff.set(i, psiConstrCoeff.getDefault());
      }

      // With the shcurl element both constraint shapes are fixed to 1; otherwise cshape is left as
      // it was.
      if (noShcurl == 0) {
        cshapeCoeff.set(i, new CoeffValue(1));
        psiCshapeCoeff.set(i, new CoeffValue(1));
      }
    }

    equ.addElement("constr", constrElem);
    if (divOn) {
      equ.addElement("psiconstr", psiElem);
    }

  }
}
