/*
 * Builds symbolic expression strings for material coefficient matrices (sigma, epsilonr, mur, n)
 * and registers them in a VarData. Each matrix is built per entry index of an ApplEqu, and the
 * "matparams" value for that index decides its form: "(epsr)" reads the stored epsilonr, n and mur
 * entries, while any other value derives permittivity from sigma times sigma and uses an identity
 * mur. Matrices travel as flattened sDim*sDim String arrays filled with "0". Diagonals sit at
 * i*sDim+i and general entries at j*sDim+i. Inverses, normal projections and isotropy tests are
 * built on those arrays, and updateMatParams rewrites older stored settings into the matparams
 * form.
 */
package com.mivalio.em;

import com.mivalio.api.Anisotropy;
import com.mivalio.api.Em_Util;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.VarData;
import com.mivalio.api.server.XFemImporter;
import com.mivalio.util.FlApiUtil;

/**
 * Stateless static helpers; every method reads its inputs from the ApplEqu/ApplMode arguments and
 * returns new strings or writes into the given VarData.
 */
public class RefractiveIndex {

  /**
   * Private constructor so the class cannot be instantiated.
   */
  private RefractiveIndex() {}

  /**
   * Registers, in order, the scalar vars, the per-index tensor vars and, if computeInverse is set,
   * the inverse permittivity and permeability vars. sDim sizes the sigma/epsilonr/mur tensors and
   * nSDim sizes the n tensor.
   */
  public static void addVarData(VarData outCoeffData, ApplEqu srcEqu_, ApplMode comp, 
                                String sigma, String epsilonr, String mur, String n,
                                int dim, int sDim, int nSDim, boolean useComplex,
                                boolean computeInverse) {
    
    // Number of entries in srcEqu_; every tensor below keeps one expression per entry in its last
    // dimension.
    int meshSize = srcEqu_.length();
    // Component suffixes used in variable names; sigma, epsilonr and mur all share the sigma-based
    // suffixes, while n gets its own with nSDim components.
    String[] epArr = Anisotropy.vectorSDimComp(comp, srcEqu_.get(sigma), sDim);
    String[] mArr = Anisotropy.vectorSDimComp(comp, srcEqu_.get(n), nSDim);
    
    // Add scalar coeff vars
    outCoeffData.addCoeffVar(sigma, dim, 
                             comp.getCoeffDescr(dim, sigma),
                             comp.getCoeffSpec(dim, sigma),
                             new String[]{comp.getAssign(sigma+epArr[0]+epArr[0])});
    // Like sigma above, each scalar var is assigned the first diagonal component, formed by
    // appending suffix epArr[0] twice to the name.
    outCoeffData.addCoeffVar(epsilonr, dim, 
                             comp.getCoeffDescr(dim, epsilonr),
                             comp.getCoeffSpec(dim, epsilonr),
                             new String[]{comp.getAssign(epsilonr+epArr[0]+epArr[0])});
    outCoeffData.addCoeffVar(mur, dim, 
                             comp.getCoeffDescr(dim, mur),
                             comp.getCoeffSpec(dim, mur),
                             new String[]{comp.getAssign(mur+epArr[0]+epArr[0])});
    outCoeffData.addCoeffVar(n, dim, 
                             comp.getCoeffDescr(dim, n),
                             comp.getCoeffSpec(dim, n),
                             new String[]{comp.getAssign(n+mArr[0]+mArr[0])});

    // Add tensor coeff vars    
    String[][][] sigmaMat = new String[sDim][sDim][meshSize];
    // Indexed [row][column][entry]; every cell is filled by the loop below before being handed to
    // addMatrixCoeffVars.
    String[][][] epMat = new String[sDim][sDim][meshSize];
    String[][][] murMat = new String[sDim][sDim][meshSize];
    String[][][] nMat = new String[nSDim][nSDim][meshSize];

    // nEp and nMur are the stored matrix sizes and serve as column strides into the flat stored
    // values: with nEp=3 and ep2y={0,1,2}, entry (1,2) reads stored index 1+3*2=7.
    int nEp = Anisotropy.coeffSize(srcEqu_, sigma);
    int nMur = Anisotropy.coeffSize(srcEqu_, n);
    int[] ep2y = Anisotropy.vectorComp(nEp, comp, sDim);
    int[] m2y = Anisotropy.vectorComp(nMur, comp, nSDim);
    for (int i=0; i < meshSize; i++) {
      CoeffValue epCv = srcEqu_.get(epsilonr).get(i);
      CoeffValue sigmaCv = srcEqu_.get(sigma).get(i);
      CoeffValue murCv = srcEqu_.get(mur).get(i);
      CoeffValue nCv = srcEqu_.get(n).get(i);

      // Material parameters specified as epsr
      boolean coorDep = srcEqu_.get("matparams").get(i).get().equals("(epsr)");
      boolean isotropicN = Anisotropy.isDiagonal(comp, srcEqu_, epsilonr, sDim, i);

      // coorDep is true only when this entry's matparams is "(epsr)". In that case sigma becomes
      // sqrt of the epsilonr diagonal when epsilonr is diagonal, with "0" off the diagonal, or "1"
      // everywhere otherwise. epsilonr and mur are then read from their stored values using the
      // sigma-sized stride. For any other matparams value, sigma is read directly, epsilonr is the
      // product sigma*sigma and mur is "0".
      for (int iMat=0; iMat < sDim; iMat++) {
        for (int jMat=0; jMat < sDim; jMat++) {
          if (coorDep) {
            sigmaMat[iMat][jMat][i] = (isotropicN)? ((iMat == jMat)? "sqrt("+comp.getAssign(epsilonr+epArr[iMat]+epArr[jMat])+")" : "0") : "1";
            
            int yI = ep2y[iMat] + nEp * ep2y[jMat];
            epMat[iMat][jMat][i] = epCv.getPlain(yI,0);
            murMat[iMat][jMat][i] = murCv.getPlain(yI,0);
          } else {
            sigmaMat[iMat][jMat][i] = sigmaCv.getPlain(ep2y[iMat] + nEp * ep2y[jMat],0);
            epMat[iMat][jMat][i] = rowColumnProduct(comp, srcEqu_, sigma, iMat, jMat, sDim, i);
            murMat[iMat][jMat][i] = "0";
          }
        }
      }
      // n is read from its stored values for "(epsr)" entries and is the nSDim identity matrix
      // otherwise.
      for (int iMat=0; iMat < nSDim; iMat++)
        for (int jMat=0; jMat < nSDim; jMat++)
          if (coorDep) nMat[iMat][jMat][i] = nCv.getPlain(m2y[iMat] + nMur * m2y[jMat], 0);
          else nMat[iMat][jMat][i] = (iMat == jMat)? "1":"0";
    }
 
    // Add coeff vars
    Anisotropy.addMatrixCoeffVars(comp, outCoeffData, dim, sigma, comp.getCoeffDescr(dim, sigma), sigmaMat, epArr);
    Anisotropy.addMatrixCoeffVars(comp, outCoeffData, dim, epsilonr, comp.getCoeffDescr(dim, epsilonr), epMat, epArr);
    Anisotropy.addMatrixCoeffVars(comp, outCoeffData, dim, mur, comp.getCoeffDescr(dim, mur), murMat, epArr);
    Anisotropy.addMatrixCoeffVars(comp, outCoeffData, dim, n, comp.getCoeffDescr(dim, n), nMat, mArr);

    // Add inverse of eps and mu
    if (computeInverse) {
      String[][] epInvMat = new String[meshSize][];
      String[][] muInvMat = new String[meshSize][];
      
      for (int i=0; i < meshSize; i++) {
        epInvMat[i] = complexEpsilonInverse(srcEqu_, comp, sigma, epsilonr, mur, useComplex, i, sDim);
        muInvMat[i] = murInverse(srcEqu_, comp, n, nSDim, i);
      }
      Anisotropy.addMatrixVarData(outCoeffData, comp, epsilonr+"inv", "Inverse_complex_relative_permittivity", epInvMat, epArr, dim, sDim, true);
      Anisotropy.addMatrixVarData(outCoeffData, comp, n+"inv", "Inverse_relative_permeability", muInvMat, mArr, dim, nSDim, true);
    }
  }

  /**
   * Convenience form with no suffix on the factors.
   */
  private static String rowColumnProduct(ApplMode comp, ApplEqu equ,
        String coeffName, int iMat, int jMat, int sDim, int coeffIdx) {
    return rowColumnProduct(comp, equ, coeffName, iMat, jMat, sDim, coeffIdx, "");
  }
  
  private static String rowColumnProduct(ApplMode comp, ApplEqu equ,
      String coeffName, int iMat, int jMat, int sDim, int coeffIdx, String squareThese) {
    // Builds the symbolic (i,j) entry of the coefficient matrix multiplied by itself, skipping
    // terms with a "0" factor. With sDim=2, a00="s", a01="0", a10="0", a11="t" and i=j=0, ret
    // becomes "0+s*s" and the result is "(s*s)". If every term is skipped, the result is "0".
    String ret = "0";
    for (int k=0; k < sDim; k++) {
      String rowEntry = Anisotropy.getAssignOrZero(equ, comp, coeffName, iMat, k, sDim, coeffIdx);
      String colEntry = Anisotropy.getAssignOrZero(equ, comp, coeffName, k, jMat, sDim, coeffIdx);
      // squareThese is appended after each factor, not after the whole product.
      if (!rowEntry.equals("0") && !colEntry.equals("0"))
        ret += "+" + rowEntry + squareThese + "*" + colEntry + squareThese;
    }
    // Drop the leading "0+" of the accumulated sum
    return ret.equals("0")? "0" : "(" + ret.substring(2) + ")";
  }
  
  // Projections for postprocessing variables 
  public static String[] complexEpsilon(ApplEqu equ, ApplMode comp, String sigma, String epsilonr, 
                                        String n, int coeffIdx, int sDim, boolean useComplex, String squareThese) {
    // The useComplex flag is not passed on, so this gives the same result as the eight-argument
    // form.
    return complexEpsilon(equ, comp, sigma, epsilonr, n, coeffIdx, sDim, squareThese);
  }

  public static String[] complexEpsilon(ApplEqu equ, ApplMode comp, String sigma, String epsilonr, 
                                        String n, int coeffIdx, int sDim, String squareThese) {
    // Returns a flattened sDim*sDim array. comp must be an RfApplMode, since the cast throws
    // ClassCastException otherwise. div is the "/(jomega*epsilon0)" divisor built from comp's
    // assignments, and the n term is scaled by it.
    String[] ep = FlApiUtil.zeroStringArray(sDim*sDim);
    boolean frequencyDomain = ((RfApplMode)comp).isTime();
    String div = "/(" + comp.getAssign("jomega") + "*" + comp.getAssign("epsilon0") + ")";

    // The isotropic branch is taken when epsilonr is isotropic and n is either null or isotropic.
    // Then each diagonal is "(" + epsilonr + optional n/div + ")". The n term is left out when
    // isTime() is true, n is null, or n's (0,0) entry is "0". Example: assignments "e" and "c",
    // squareThese "" and sDim=2 give {"(e+c/(...))","0","0","(e+c/(...))"}.
    if (equ.get("matparams").get(coeffIdx).get().equals("(epsr)")) {
      if (Anisotropy.isIsotropic(comp, equ, epsilonr, sDim, coeffIdx) &&
          (n == null || Anisotropy.isIsotropic(comp, equ, n, sDim, coeffIdx))) {
        String par = comp.getAssign(epsilonr) + squareThese +
          ((frequencyDomain || n == null || 
           Anisotropy.getAssignOrZero(equ, comp, n, 0, 0, sDim, coeffIdx).equals("0"))?
           "" :  "+" + comp.getAssign(n) + squareThese + div);
        for (int i=0; i < sDim; i++) {
          ep[i*sDim+i] = "(" + par + ")";
        }
      } else {
        // Anisotropic case: each entry sums the epsilonr entry and the n entry over div, and is
        // parenthesized unless both parts are "0". An entry with only the n part reads
        // "(0+c/(...))".
        for (int i=0; i < sDim; i++) {
          for (int j=0; j < sDim; j++) {
            String parE = Anisotropy.getAssignOrZero(equ, comp, epsilonr, i, j, sDim, coeffIdx);
            String parM = (frequencyDomain || n == null)? "0" : Anisotropy.getAssignOrZero(equ, comp, n, i, j, sDim, coeffIdx);
            if (!parE.equals("0")) ep[j*sDim + i] = parE + squareThese;
            if (!parM.equals("0")) ep[j*sDim + i] += "+" + parM + squareThese + div;
            ep[j*sDim + i] = (ep[j*sDim + i].equals("0")) ? "0" : "(" + ep[j*sDim + i] + ")";
          }
        }
      }
    } else {
      // For any matparams value other than "(epsr)", permittivity is sigma squared: "(sigma^2)" on
      // the diagonal when sigma is isotropic, otherwise the full symbolic sigma*sigma product.
      if (Anisotropy.isIsotropic(comp, equ, sigma, sDim, coeffIdx)) {
        for (int i=0; i < sDim; i++) ep[i*sDim + i] = "(" + comp.getAssign(sigma) + squareThese + "^2)";
      } else
        for (int i=0; i < sDim; i++)
          for (int j=0; j < sDim; j++)
            ep[j*sDim + i] = rowColumnProduct(comp, equ, sigma, i, j, sDim, coeffIdx, squareThese);
    }

    return ep;
  }

  /**
   * Picks the complex form with n when useComplex is set; otherwise the real form, which never
   * includes the n term. matrixCoeffType then chooses the inversion. A value above 1 means a full
   * symbolic inverse. Otherwise the diagonal is reciprocated, using ep[0] for every diagonal when
   * the type is 0 and each own diagonal entry when it is 1. Example: type 0 with ep[0]="(e)" gives
   * diagonal "1/(e)".
   */
  public static String[] complexEpsilonInverse(ApplEqu equ, ApplMode comp, String sigma, String epsilonr, 
                                              String n, boolean useComplex, int coeffIdx, int sDim) {
    String[] ep = useComplex ? complexEpsilon(equ, comp, sigma, epsilonr, n, coeffIdx, sDim, "") :
      epsilonr(equ, comp, sigma, epsilonr, coeffIdx, sDim, false, "");

    int isIso = Anisotropy.matrixCoeffType(ep, sDim);
    String[] epInv = FlApiUtil.zeroStringArray(sDim*sDim);
    int scalarEntry = (isIso == 0)? 1 : 0;
    if (isIso > 1) { // anisotropic
      epInv= FlApiUtil.inverse(ep);
    } else {
      for (int i=0; i < sDim; i++) {
        epInv[i*sDim + i] = "1/" + ep[(scalarEntry != 0)? 0 : i*sDim + i];
      }
    }
    return epInv;
  }

  /**
   * Returns "0" unless matparams is "(epsr)"; the isotropy check uses comp's NSDims rather than a
   * passed dimension.
   */
  public static String normalProjectionOfSigma(ApplEqu equ, ApplMode comp, String sigma, int coeffIdx) {
    String ret = "0";

    if (equ.get("matparams").get(coeffIdx).get().equals("(epsr)")) {
      if (Anisotropy.isIsotropic(comp, equ, sigma, comp.getNSDims(), coeffIdx))
        ret = comp.getAssign(sigma);
      else
        ret = Em_Util.normalProjection(equ, comp, sigma, coeffIdx);
    }
    return ret;
  }

  /**
   * Same three-way inversion as complexEpsilonInverse, applied to the mur matrix.
   */
  public static String[] murInverse(ApplEqu equ, ApplMode comp, String n, int sDim, int coeffIdx) {
    String[] mu = mur(equ, comp, n, coeffIdx, sDim, true, "");
    int isIso = Anisotropy.matrixCoeffType(mu, sDim);

    String[] muInv = FlApiUtil.zeroStringArray(sDim*sDim);
    int scalarEntry = (isIso == 0)? 1 : 0;
    if (isIso > 1) { // anisotropic
      muInv = FlApiUtil.inverse(mu);
    } else {
      for (int i=0; i < sDim; i++) {
        muInv[i*sDim + i] = "1/" + mu[(scalarEntry != 0)? 0 : i*sDim + i];
      }
    }
    return muInv;
  }

  /**
   * With "(epsr)", mur comes from n: the same assignment on every diagonal if isotropic, else each
   * stored entry placed at j*sDim+i with "0" kept unsuffixed. Any other matparams value gives the
   * identity matrix.
   */
  public static String[] mur(ApplEqu equ, ApplMode comp, String n, int coeffIdx, int sDim, boolean nonZeroNormals, String squareThese) {
    String[] mu = FlApiUtil.zeroStringArray(sDim*sDim);
    
    if (equ.get("matparams").get(coeffIdx).get().equals("(epsr)")) {
      if (Anisotropy.isIsotropic(comp, equ, n, sDim, coeffIdx))
        for (int i=0; i < sDim; i++)
          mu[i*sDim + i] = comp.getAssign(n) + squareThese;
      else
        for (int i=0; i < sDim; i++)
          for (int j=0; j < sDim; j++) {
            String coef = Anisotropy.getAssignOrZero(equ, comp, n, i, j, sDim, coeffIdx);
            mu[j*sDim + i] = coef.equals("0") ? "0" : coef + squareThese;
          }
    } else {
      for (int i=0; i < sDim; i++)
        mu[i*sDim + i] = "1";
    }
    
    return mu;
  }

  /**
   * Passes n as null, so complexEpsilon never adds the n/div term; nonZeroNormals is not passed
   * on.
   */
  public static String[] epsilonr(ApplEqu equ, ApplMode comp, String sigma, String epsilonr,
                                  int coeffIdx, int sDim, boolean nonZeroNormals, String squareThese) {
    return complexEpsilon(equ, comp, sigma, epsilonr, null, coeffIdx, sDim, squareThese);
  }

  /**
   * Only "(epsr)" entries get the rot-rot expression; every other entry returns coef unchanged as
   * a constant CoeffValue.
   */
  public static CoeffValue cComputeTE(ApplEqu equ, ApplMode comp, String n, int coeffIdx, String coef) {
    if (equ.get("matparams").get(coeffIdx).get().equals("(epsr)"))
      return Em_Util.cComputeRotRot2Dperp(equ, comp, n, coeffIdx, coef);
    else
      return new CoeffValue(coef);
  }

  /**
   * Builds a fixed 2x2 permittivity, scales each non-zero entry of its transpose-over-determinant
   * by coef, and returns it as a single-row CoeffValue. Zero entries stay "0" so they keep reading
   * as zero.
   */
  public static CoeffValue cComputeTM(ApplEqu equ, ApplMode comp, String n, String sigma,
                                      String epsilonr, boolean useComplex, int coeffIdx, String coef) {
    String[] ep = useComplex? complexEpsilon(equ, comp, n, sigma, epsilonr, coeffIdx, 2, true, "") :
      epsilonr(equ, comp, n, sigma, coeffIdx, 2, true, "");
    String[] epInv = Em_Util.transposeDividedByDeterminant(ep);
    for (int i=0; i < epInv.length; i++)
      if (!epInv[i].equals("0")) epInv[i] = coef + "*" + epInv[i];
    return new CoeffValue(new String[][]{epInv});
  }

  /**
   * Despite the flag's name, squared=true wraps the projection in sqrt(...).
   */
  public static String normalProjectionOfComplexEpsilonTilde(ApplEqu equ, ApplMode comp, int coeffIdx, String n, String sigma,
                                                             String epsilonr, boolean squared, boolean useComplex) {
    String[] eTilde = Em_Util.transposeDividedByDeterminant(complexEpsilon(equ, comp, n, sigma, epsilonr, coeffIdx, 2, useComplex, ""));

    String projection = Em_Util.normalProjection(comp, eTilde, comp.getSDim().sDimCompute());
    if (squared)
      projection = "sqrt(" + projection + ")";
    return projection;
  }

  public static String normalProjectionOfComplexEpsilon(ApplEqu equ, ApplMode comp, int coeffIdx, String n, String sigma,
                                                        String epsilonr, int sDim, boolean squared) {
    // Always requests the complex form, and the result is parenthesized or wrapped in sqrt(...)
    // according to squared.
    String[] eps = complexEpsilon(equ, comp, n, sigma, epsilonr, coeffIdx, sDim, true, "");
    return (squared? "sqrt(" : "(") + Em_Util.normalProjection(comp, eps, comp.getSDim().sDimCompute()) + ")";
  }

  public static String normalProjectionOfEpsilon(ApplEqu equ, ApplMode comp, int coeffIdx, String n, String sigma,
                                                 int sDim, boolean squared) {
    String[] eps = epsilonr(equ, comp, n, sigma, coeffIdx, sDim, true, "");

    String projection = null;
    // eps has sDim*sDim entries, so a length of 1 means sDim=1 and the single entry is the
    // projection itself.
    if (eps.length == 1) 
      projection = squared? "sqrt("+eps[0]+")" : eps [0];
    else {
      projection = Em_Util.normalProjection(comp, eps, comp.getSDim().sDimCompute());
      if (squared)
        projection = "sqrt(" + projection + ")";
    }
    return projection;
  }

  public static String normalProjectionOfComplexEpsilonInverse(ApplEqu equ, ApplMode comp, int coeffIdx, String n, String sigma,
                                                               String epsilonr, int sDim, boolean squared) {
    // The complex permittivity is inverted with a full symbolic inverse even when it is diagonal.
    String[] epsInverse = FlApiUtil.inverse(complexEpsilon(equ, comp, n, sigma, epsilonr, coeffIdx, sDim, true, ""));
    return (squared? "sqrt(" : "(") + Em_Util.normalProjection(comp, epsInverse, comp.getSDim().sDimCompute()) + ")";
  }

  public static String normalProjectionOfMur(ApplEqu equ, ApplMode comp, String n, int coeffIdx, boolean squared) {
    // mur is sized from the number of computed space-dimension names, so it matches the dimensions
    // used for the projection.
    String[] sPDimArr = comp.getSDim().sDimCompute();
    String[] mur = mur(equ, comp, n, coeffIdx, sPDimArr.length, true, "");
    return (squared? "sqrt(" : "(") + Em_Util.normalProjection(comp, mur, sPDimArr) + ")";
  }

  public static String normalProjectionOfMurTilde(ApplEqu equ, ApplMode comp, String n, int coeffIdx, 
                                                  boolean squared, boolean extrapolateEps) {
    // Non-"(epsr)" entries get "1", matching the identity mur used for them.
    String projection = "1";
    if (equ.get("matparams").get(coeffIdx).get().equals("(epsr)")) {
      projection = Em_Util.normalTildeProjection(equ, comp, n, coeffIdx, comp.getSDim().sDimCompute(), extrapolateEps);
      if (squared)
        projection = "sqrt(" + projection + ")";
    }
    
    return projection;
  }

  public static String normalProjectionOfMurInverse(ApplEqu equ, ApplMode comp, String n, int coeffIdx,
                                                    int sDim, boolean squared) {
    // Parenthesized or sqrt-wrapped like the other projections.
    String[] muInverse = murInverse(equ, comp, n, sDim, coeffIdx);
    return (squared? "sqrt(" : "(") + Em_Util.normalProjection(comp, muInverse, comp.getSDim().sDimCompute()) + ")";
  }

  /**
   * Converts older settings into a matparams field and does nothing if that field already exists.
   * For each index, "n"/"iso_n" set n and sigma to "iso" with matparams "n". "aniso_n" sets n to
   * "iso" and sigma to "aniso" with matparams "n". "epsr" sets n to "iso" with matparams "epsr". A
   * model made from the older format with "iso"/"aniso" gets matparams "epsr". Every other index
   * keeps the matparams default.
   */
  public static void updateMatParams(XFemImporter importer, ApplMode comp, ApplEqu equ, Anisotropy sigma, Anisotropy epsilonr) {
    if (equ.isField("matparams")) return; // already there

    boolean wasFrom23Model = comp.madeFrom23Model(importer);
    Coeff src_n = equ.get(epsilonr.getType());
    Coeff src_sigma = equ.get(sigma.getType());
    Coeff dst_mp = equ.get("matparams");

    String mp = dst_mp.getDefault().getPlain(0,0);
    boolean sigmaModified=false, mpModified=false;
    for (int i=0; i < src_n.length(); i++) {
      String s_n = src_n.get(i).getPlain(0,0);
      String s_sigma = src_sigma.get(i).getPlain(0,0);
      String ep = mp;
      if (s_n.equals("n") || s_n.equals("iso_n")) {
        s_n = "iso"; s_sigma = "iso"; ep="n"; mpModified = true;
      } else if (s_n.equals("aniso_n")) {
        s_n = "iso"; s_sigma = "aniso"; ep="n"; mpModified = true; sigmaModified = true;
      } else if (s_n.equals("epsr")) {
        s_n = "iso"; ep="epsr"; mpModified = true;
      } else if (wasFrom23Model && (s_n.equals("iso") || s_n.equals("aniso"))) {
        ep = "epsr"; mpModified = true;
      }

      // Every index is written back, including unchanged ones, so all three coefficients end up
      // with the same length as src_n.
      src_n.set(i, new CoeffValue(s_n));
      src_sigma.set(i, new CoeffValue(s_sigma));
      dst_mp.set(i, new CoeffValue(ep));
    }
    // sigma is flagged as updated only for the "aniso_n" case, and matparams only when some index
    // matched a rewrite rule.
    if (sigmaModified)
      equ.markAsUpdated(sigma.getType());
    if (mpModified)
      equ.markAsUpdated("matparams");
  }

  public static boolean complexEpsilonIsIsotropic(ApplMode comp, ApplEqu equ, String sigma,
                                                    String epsilonr, String n, int coeffIdx, int sDim) {
    // returns true if the coefficients in use are isotropic
    if (sDim == 1) return true;
    // Only matparams "(epsr)" or "(n)" can yield true when sDim exceeds 1. "(epsr)" needs both
    // epsilonr and n isotropic, "(n)" needs sigma isotropic, and any other value returns false.
    return (equ.get("matparams").get(coeffIdx).get().equals("(epsr)") &&
            Anisotropy.isIsotropic(comp, equ, epsilonr, sDim, coeffIdx) &&
            Anisotropy.isIsotropic(comp, equ, n, sDim, coeffIdx)) ||
           (equ.get("matparams").get(coeffIdx).get().equals("(n)") &&
            Anisotropy.isIsotropic(comp, equ, sigma, sDim, coeffIdx));
  }

  public static boolean epsilonrIsIsotropic(ApplMode comp, ApplEqu equ, String sigma,
                                             String epsilonr, int coeffIdx, int sDim) {
    // returns true if the coefficients in use are isotropic
    if (sDim == 1) return true;
    // Like complexEpsilonIsIsotropic, but n is not checked, matching the real form that ignores
    // the n term.
    return (equ.get("matparams").get(coeffIdx).get().equals("(epsr)") &&
            Anisotropy.isIsotropic(comp, equ, epsilonr, sDim, coeffIdx)) ||
           (equ.get("matparams").get(coeffIdx).get().equals("(n)") &&
            Anisotropy.isIsotropic(comp, equ, sigma, sDim, coeffIdx));
  }

  public static boolean murIsIsotropic(ApplMode comp, ApplEqu equ, String n, int coeffIdx, int sDim) {
    // returns true if mur is isotropic
    if (sDim == 1) return true;
    // For "(n)" the result is true with no further check, consistent with mur being the identity
    // there.
    return (equ.get("matparams").get(coeffIdx).get().equals("(epsr)") &&
            Anisotropy.isIsotropic(comp, equ, n, sDim, coeffIdx)) ||
           (equ.get("matparams").get(coeffIdx).get().equals("(n)"));
  }

}
