/*
 * Abstract equation base for constraining vector fields against a source frame. slaveCompute fills
 * the constraint coefficients of two constraint elements, one for each pair: a main element and a
 * psi element. Each vector component becomes an expression of the form "component minus its frame
 * value", and scalar dimensions are passed on to slaveConstraints. convertConstrElementToWeak
 * later turns those constraint entries into weak-form terms in dsteq, zeroes the consumed entries
 * and returns the affected variable names. Subclasses choose the constrained dimensions and
 * whether a psi element is used.
 */
package com.mivalio.em;

import com.mivalio.api.Em_Util;
import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.ElCurlConstr;
import com.mivalio.api.server.Elem;
import com.mivalio.api.server.Equ;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.Pair;
import com.mivalio.api.server.SConstrElem;
import com.mivalio.api.server.ShapeMeshCase;
import com.mivalio.util.FlApiUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlStringUtil;

public abstract class VectorEqu extends ApplEqu {

  public VectorEqu(ApplMode _app, AppSpec _item, int dim) {
    super(_app, _item, dim);
  }

  protected void slaveCompute(Fem fem, FemEqu fequ) throws FlException {
  	int dim = app.getSDimMax();
    // The shcurl flag is true when Em_Util.usingShcurl returns false; the same test in
    // initConstrElems decides which element class is built.
    boolean withpsi = addPsiElement();
    boolean shcurl = !Em_Util.usingShcurl(app, app.getEqu(dim));
    Pair[] pairs = fequ.getPairs(app);

    Elem[] el = initConstrElems(fem, fequ.getInd());
    Elem cel = el[0];
    Elem psicel = el[1];
    Equ cequ = cel.getEqu(getEDim());
    Equ psiequ = psicel.getEqu(getEDim());
    Coeff constr = cequ.get("constr");
    Coeff constrf = cequ.get("constrf");
    Coeff psiconstr = psiequ.get("constr");
    Coeff constr_cshape = cequ.get("cshape");
    Coeff psiconstr_cshape = psiequ.get("cshape");

    // Setup elements for constraints
    String[] vecdims = vectorConstraintDims();
    // When vectorConstraintDims returns null no constraint element is added, but scalar
    // constraints are still processed.
    if (vecdims != null) {
      for (int pairnr = 0; pairnr < pairs.length; pairnr++) {
        String frame = pairs[pairnr].getSrcOperator().getName();
        String[][] constrval = new String[1][vecdims.length];
        String[][] constrfval = new String[1][vecdims.length];
        String[][] psiconstrval = new String[1][vecdims.length];
        psiconstrval[0] = FlApiUtil.zeroStringArray(vecdims.length);
        for (int j=0; j< constrval[0].length; j++) {
          // With vecdims {"Ax"} and frame "src" this gives "Ax-src(Ax)", and the constrf entry
          // becomes "test(Ax-src(Ax))".
          constrval[0][j] = vecdims[j] + "-" + frame + "(" + vecdims[j] + ")";
          constrfval[0][j] =  "test(" + constrval[0][j] + ")";
        }
        constr.set(pairnr, new CoeffValue(constrval));
        constrf.set(pairnr, new CoeffValue(constrfval));
        psiconstr.set(pairnr, new CoeffValue(psiconstrval));
        // cshape is set to 1 only on the SConstrElem path, that is, when usingShcurl returned
        // true.
        if (!shcurl) {
          constr_cshape.set(pairnr, new CoeffValue(1));
          psiconstr_cshape.set(pairnr, new CoeffValue(1));
        }
      }
      fequ.addElement("constr", cel);
      if (withpsi)
        fequ.addElement("psiconstr", psicel);
    }
    slaveConstraints(fequ, scalarConstraintDims());
  }
  
  protected abstract String[] scalarConstraintDims();
  protected abstract String[] vectorConstraintDims();
  /**
   *  Indicates whether a separate psi constraint element is added.
   */
  protected abstract boolean addPsiElement();
	
	protected Elem[] initConstrElems(Fem fem, int[] ind) {
		int dim = app.getSDimMax();
        Elem o1, o2;
        boolean shcurl = !Em_Util.usingShcurl(app, app.getEqu(dim));
        // Two separate element objects are built, so the main and psi constraints can hold
        // different coefficient values for the same pair index.
        if (shcurl) {
          o1 = new ElCurlConstr(getEDim(), app.getNSDims(), ind);
          o2 = new ElCurlConstr(getEDim(), app.getNSDims(), ind);
        } else {
          // The shape case is cloned before keepOnlyShCurl changes it, and o2 gets a further
          // clone, so neither element shares shape data with fem or with the other element.
          ShapeMeshCase shcase = (ShapeMeshCase) fem.getShapeMeshCase().clone();
          Em_Util.keepOnlyShCurl(shcase);
          o1 = new SConstrElem(getEDim(), ind, app.getSDim().sDimCompute(), 
            app.getProp("frame").get(), shcase);
          o2 = new SConstrElem(getEDim(), ind, app.getSDim().sDimCompute(),
            app.getProp("frame").get(), (ShapeMeshCase) shcase.clone());
          // The psi element has no constrf coefficient, which is why convertConstrElementToWeak
          // accepts a null constrf.
          o2.getEqu(getEDim()).remove("constrf");
        }
        return new Elem[] { o1, o2 };
	}
	
	public abstract int[] getVecPosInDim();
	
  public String convertConstrElementToWeak(Fem fem, String name, Elem el, 
    String[] destvar, CoeffValue dsteq, int[] vecind, int[] dimpos, int equnr)
    throws FlException {

    // Returns null when there is no element, no vector positions, or every constraint entry is the
    // string "0"; otherwise returns the destination variable name(s) that received weak terms.
    if (el == null)
      return null;
    Coeff constr = el.getEqu(getEDim()).get("constr");
    Coeff constrf = el.getEqu(getEDim()).get("constrf");
    int[] vecPosInDim = getVecPosInDim();
    if (vecPosInDim.length == 0)
      return null;
    CoeffValue constrval = constr.get(equnr);
    // simplify works on the coefficient taken from the element, so the zeroing done by the helpers
    // below writes into that element's values.
    constrval.simplify();
    CoeffValue constrfval = null;
    if (constrf!=null) {
      constrfval = constrf.get(equnr);
      constrfval.simplify();
    }

    boolean onlyZero = true;
    String[] testnames = FlApiUtil.addStringAfter(destvar, "_test");

    for (int j=0; j<constrval.length(0); j++)
      onlyZero &= constrval.getPlain(0, j).equals("0");

    if (!onlyZero) {
      String elvec = "";
      String result; 
      // The caller's dimpos is passed where addPsiWeakTerms expects its vecind parameter.
      if (name.equals("psiconstr") && addPsiElement()) {
        addPsiWeakTerms(fem, constrval, dsteq, dimpos, testnames, destvar);
        result = destvar[vecind[vecind.length-1]];
      } else {
        addWeakTestTerms(constrval, constrfval, dsteq, vecPosInDim, vecind, destvar);
        for (int j=0; j<app.getNSDims(); j++) {
          // Each name loses its first character and is joined with "','". For names "#a", "#b"
          // elvec is "','a','b", and dropping the leading three characters yields "a','b".
          elvec = elvec + "','" + destvar[vecind[vecPosInDim[j]]].substring(1);
        }
        result = elvec.substring(3);
      }
      return result;
    }

    // Constraint is identically zero
    return null;
  }

  private void addWeakTestTerms(CoeffValue constrval, CoeffValue constrfval, CoeffValue dsteq,
      int[] vecPosInDim, int[] vecind, String[] destvar) {
    String[] s = app.getSDim().sDimCompute();
    // Each spatial dimension j maps through vecPosInDim and vecind to one destination variable.
    // Its dsteq entry is overwritten, not appended. With destvar "L", constrf "test(c)" and
    // constraint "c" the entry becomes "-test(c)*L-test(L)*c". The constraint entry is then set to
    // "0" so it is not applied again.
    for (int j=0; j<s.length; j++) {
      int ind = vecPosInDim[j];
      int varind = vecind[ind];
      String testcoeff = constrfval != null ? constrfval.get(0, j) : "test" + constrval.get(0, j);
      dsteq.set(varind, "-" + testcoeff + "*" + destvar[varind] + "-" +
        "test(" + destvar[varind] + ")*" +
        constrval.get(0, j));
      constrval.set(0, j, "0");
      if (constrfval != null)
        constrfval.set(0, j, "0");
    }
  }

  private void addPsiWeakTerms(Fem fem, CoeffValue constrval, CoeffValue dsteq,
      int[] vecind, String[] testnames, String[] destvar) {
    String[] sdims = fem.getSDim().sDimCompute();
    int vecnr = destvar.length-1;
    String res = dsteq.get(vecnr);
    // The first residual is saved before the loop, since the loop sets entry (0,0) to "0".
    String firstResidual = constrval.getPlain(0, 0);
    for (int j=0; j < sdims.length; j++) {
      // Terms are appended to the existing dsteq entry of the last destination variable, pairing
      // each residual with the test of that variable suffixed by "T" and the dimension name.
      res = res + "-" + constrval.getPlain(0, j)
          + "*test(" + destvar[vecnr] + "T" + sdims[j] + ")";
      constrval.set(0, j, "0");
    }
    // In the saved first residual, the name formed from the last vecind variable plus "T" and the
    // first dimension is replaced by the last destination variable. The result is multiplied by
    // the matching name from testnames.
    res = res + "-" + FlStringUtil.strReplace(firstResidual, 
        destvar[vecind[vecind.length-1]] +"T"+ sdims[0], destvar[vecnr])
       + "*" + testnames[vecind[vecind.length-1]];
    dsteq.set(vecnr, res);
  }


}
