/*
 * Holds the equation settings of a perpendicular-waves application mode and turns them into the
 * symbolic PDE coefficients c, al, be, a and ea for each domain. The formulation reported by the
 * mode picks both the dependent variables (dimCompute) and the coefficient branch in compute.
 * Three-component formulations reuse the superclass coefficients; the others assemble expression
 * strings from the material tensors murEps and epsMur. The update methods upgrade coefficients of
 * imported older models. updateBeforeExpanding must run before updateEnumerated, because it
 * records ntypeExisted, which updateEnumerated reads.
 */
package com.mivalio.em;

import com.mivalio.api.Em_Util;
import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.SDim;
import com.mivalio.api.server.XFemImporter;
import com.mivalio.util.FlApiUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlStringList;
import com.mivalio.util.FlVersion;
import com.mivalio.util.UpdateModelUtil;

import java.util.HashMap;

public class PerpendicularWaves_Equ extends RfApplMode_Equ
{
  /**
   * Set in updateBeforeExpanding from whether the n-anisotropy type coefficient was a field before
   * nAnisotropy.updateOldModel ran. updateEnumerated derives matparams only when this is false.
   */
  private boolean ntypeExisted;

  public PerpendicularWaves_Equ(ApplMode mode, AppSpec spec) {
    super(mode, spec);
  }

  /**
   * After the superclass defaults, the matparams coefficient defaults to the value "n".
   */
  public void defaults(SDim sDim)
  {
    super.defaults(sDim);
    get("matparams").setDefault(new CoeffValue("n"));
  }

  /**
   * Maps the formulation to entries of app.getDim(), the mode's dependent-variable names. For
   * example, TE takes dim[5], E2 takes dim[0] and dim[1], and E3 takes dim[0], dim[1] and dim[6].
   */
  public String[] dimCompute()
  {
    String formulation = ((PerpendicularWaves)this.app).getEquationFormulation();
    String[] dim = this.app.getDim();

    FlStringList list = new FlStringList();

    if ((formulation.equals("TEBETA")) || (formulation.equals("TEK0")))
    {
      list.addAll(new String[] { dim[5] });
    } else if ((formulation.equals("TMBETA")) || (formulation.equals("TMK0")))
    {
      list.addAll(new String[] { dim[2] });
    } else if ((formulation.equals("E2BETA")) || (formulation.equals("E2K0")))
    {
      list.addAll(new String[] { dim[0], dim[1] });
    } else if ((formulation.equals("H2BETA")) || (formulation.equals("H2K0")))
    {
      list.addAll(new String[] { dim[3], dim[4] });
    } else if ((formulation.equals("E3K0")) || (formulation.equals("E3BETA")))
    {
      list.addAll(new String[] { dim[0], dim[1], dim[6] });
    } else
    {
      list.addAll(new String[] { dim[3], dim[4], dim[7] });
    }

    // With divOn, the last name in getDim() is appended, so an E3 formulation yields four names.
    if (((RfApplMode)this.app).divOn())
    {
      list.add(dim[(dim.length - 1)]);
    }

    return list.toArray();
  }

  /**
   * For formulations other than three-component, fills c, al, be, a and ea per domain by
   * concatenating expression strings. Each one is split on the scalar/vector case and on whether
   * each material array has length 1 (isotropic). Any other length is indexed as a row-major 3x3
   * tensor.
   */
  public void compute(Fem fem, FemEqu equ)
  {
    if (((PerpendicularWaves)this.app).threeCompEquation())
    {
      super.compute(fem, equ);
      // The mode's own shape functions (the Element tab's) replace the ones super.compute wrote.
      equ.set("shape", (Coeff) get("shape").clone());
    } else {
      String formulation = ((PerpendicularWaves)this.app).getEquationFormulation();

      Coeff cCoeff = equ.get("c");
      Coeff alCoeff = equ.get("al");
      Coeff beCoeff = equ.get("be");
      Coeff aCoeff = equ.get("a");
      Coeff eaCoeff = equ.get("ea");

      // 1 for the scalar (TE/TM) formulations, 0 otherwise
      int scalar = ((formulation.equals("TEBETA")) || (formulation.equals("TEK0")) || (formulation.equals("TMBETA")) || (formulation.equals("TMK0"))) ? 1 : 0;

      boolean twoComp = ((PerpendicularWaves)this.app).twoCompEquation();
      boolean modeAnalysis = ((PerpendicularWaves)this.app).isModeAnalysis();

      // offset is 0 for two-component formulations and 1 otherwise. It shifts the rows of the last
      // two fixed c entries down by one.
      int coeffDims = this.app.getCoeffDims(this.app.getSDimMax()); int nsDims = this.app.getNSDims(); int offset = twoComp ? 0 : 1;

      // Material tensors are flattened 3x3, so entry (j,k) sits at compDims*j+k and zzIndex is 8,
      // the (z,z) entry.
      int compDims = 3; int zzIndex = compDims * compDims - 1;
      // The two in-plane component indices select the 2x2 in-plane block of epsMur for the
      // determinant and inverse below.
      int[] inPlane = this.app.getSDim().inPlaneIndices();

      String[] sdims = this.app.getSDim().sDimCompute();
      String jomega = this.app.getAssign("jomega");
      String c0 = this.app.getAssign("c0");
      String alpha = getAssign("alpha");
      for (int dom = 0; dom < length(); dom++)
      {
        // The size argument is 1 for scalar formulations and 3 otherwise, so scalar branches only
        // ever read index 0.
        String[] murEps = ((PerpendicularWaves)this.app).murEpsilonr(this, dom, scalar != 0 ? 1 : compDims, true, "");
        String[] epsMur = ((PerpendicularWaves)this.app).epsilonrMur(this, dom, scalar != 0 ? 1 : compDims, true, "");

        if (scalar != 0)
        {
          cCoeff.set(dom, new CoeffValue(new StringBuffer().append("1/").append(epsMur[0]).toString()));
        } else
        {
          // The rows index component pairs and the columns index space-derivative pairs. Later
          // steps append "+term" to the current entry string, so each entry accumulates a sum.
          String[][] cMatrix = FlApiUtil.zeroStringArray(coeffDims * coeffDims, nsDims * nsDims);

          // zz is the (z,z) entry of an anisotropic epsMur, or the scalar itself.
          String zz = epsMur.length == 1 ? epsMur[0] : epsMur[zzIndex];

          cMatrix[0][3] = new StringBuffer().append("1/").append(zz).toString();
          cMatrix[1][2] = new StringBuffer().append("-1/").append(zz).toString();
          // With offset 1 these rows become 3 and 4, so coeffDims*coeffDims must be at least 5
          // here.
          cMatrix[(2 + offset)][1] = new StringBuffer().append("-1/").append(zz).toString();
          cMatrix[(3 + offset)][0] = new StringBuffer().append("1/").append(zz).toString();
          if (epsMur.length == 1)
          {
            if (murEps.length == 1)
            {
              // Isotropic in both materials: the diagonal entry (i,i) of the first four rows gets
              // +1/eps. For example, row 2 becomes its old value followed by "+1/e".
              for (int i = 0; i < 4; i++) {
                StringBuffer buffer = new StringBuffer();
                String[] row = cMatrix[i];
                row[i] = buffer.append(row[i]).append("+1/").append(epsMur[0]).toString();
              }
            } else
              for (int i = 0; i < nsDims; i++) {
                for (int j = 0; j < nsDims; j++) {
                  for (int k = 0; k < nsDims; k++) {
                    StringBuffer buffer = new StringBuffer();
                    String[] row = cMatrix[(nsDims * j + i)];
                    int col = nsDims * k + i;
                    row[col] = buffer.append(row[col]).append("+").append(murEps[(compDims * j + k)]).append("/(").append(murEps[zzIndex]).append("*").append(epsMur[0]).append(")").toString();
                  }
                }
              }
          } else {
            // Determinant of the in-plane block of epsMur. With inPlane {0,1} it uses flat entries
            // 0, 1, 3 and 4.
            String det = FlApiUtil.determinant2D(new String[] { epsMur[(compDims * inPlane[0] + inPlane[0])], epsMur[(compDims * inPlane[0] + inPlane[1])], epsMur[(compDims * inPlane[1] + inPlane[0])], epsMur[(compDims * inPlane[1] + inPlane[1])] });

            if (murEps.length == 1)
            {
              // Isotropic murEps: row nsDims*k+j, column nsDims*k+i gets eps_ji/det.
              for (int i = 0; i < nsDims; i++) {
                for (int j = 0; j < nsDims; j++) {
                  for (int k = 0; k < nsDims; k++) {
                    StringBuffer buffer = new StringBuffer();
                    String[] row = cMatrix[(nsDims * k + j)];
                    int col = nsDims * k + i;
                    row[col] = buffer.append(row[col]).append("+").append(epsMur[(compDims * j + i)]).append("/").append(det).toString();
                  }
                }
              }
            } else {
              // Both anisotropic: row nsDims*k+l, column nsDims*j+i gets eps_li*mu_kj/(mu_zz*det).
              for (int i = 0; i < nsDims; i++) {
                for (int j = 0; j < nsDims; j++) {
                  for (int k = 0; k < nsDims; k++) {
                    for (int l = 0; l < nsDims; l++) {
                      StringBuffer buffer = new StringBuffer();
                      String[] row = cMatrix[(nsDims * k + l)];
                      int col = nsDims * j + i;
                      row[col] = buffer.append(row[col]).append("+").append(epsMur[(compDims * l + i)]).append("*").append(murEps[(compDims * k + j)]).append("/(").append(murEps[zzIndex]).append("*").append(det).append(")").toString();
                    }
                  }
                }
              }
            }
          }

          cCoeff.set(dom, new CoeffValue(cMatrix));
        }

        // al is stored for every formulation. Outside the two-component case it stays the zero
        // array.
        String[][] alMatrix = FlApiUtil.zeroStringArray(coeffDims * coeffDims, nsDims);
        if (twoComp) {
          if (epsMur.length == 1)
          {
            for (int i = 0; i < nsDims; i++) {
              for (int j = 0; j < nsDims; j++) {
                String num;
                String den;
                // num is the derivative of mu along sdims[j] over mu, or the sum over k of
                // d(mu_jk)/d(x_k) over mu_zz.
                if (murEps.length == 1)
                {
                  num = FlApiUtil.diffOrZero(murEps[0], sdims[j]);
                  den = murEps[0];
                } else {
                  String sum = "(";
                  for (int k = 0; k < nsDims; k++) {
                    sum = new StringBuffer().append(sum).append("+").append(FlApiUtil.diffOrZero(murEps[(compDims * j + k)], sdims[k])).toString();
                  }

                  num = new StringBuffer().append(sum).append(")").toString();
                  den = murEps[zzIndex];
                }

                // Entry at row nsDims*j+i, column i is num/(den*eps).
                alMatrix[(nsDims * j + i)][i] = new StringBuffer().append(num).append("/(").append(den).append("*").append(epsMur[0]).append(")").toString();
              }
            }
          }
          else {
            String det = FlApiUtil.determinant2D(new String[] { epsMur[(compDims * inPlane[0] + inPlane[0])], epsMur[(compDims * inPlane[0] + inPlane[1])], epsMur[(compDims * inPlane[1] + inPlane[0])], epsMur[(compDims * inPlane[1] + inPlane[1])] });

            for (int i = 0; i < nsDims; i++) {
              for (int j = 0; j < nsDims; j++) {
                for (int k = 0; k < nsDims; k++) {
                  String num;
                  String den;
                  if (murEps.length == 1)
                  {
                    num = FlApiUtil.diffOrZero(murEps[0], sdims[j]);
                    den = murEps[0];
                  } else {
                    String sum = "(";
                    for (int l = 0; l < nsDims; l++) {
                      sum = new StringBuffer().append(sum).append("+").append(FlApiUtil.diffOrZero(murEps[(compDims * j + l)], sdims[l])).toString();
                    }

                    num = new StringBuffer().append(sum).append(")").toString();
                    den = murEps[zzIndex];
                  }

                  // num depends only on j, so it is rebuilt for each k. The entry at row
                  // nsDims*j+i, column k is eps_ik*num/(den*det).
                  alMatrix[(nsDims * j + i)][k] = new StringBuffer().append(epsMur[(compDims * i + k)]).append("*").append(num).append("/(").append(den).append("*").append(det).append(")").toString();
                }
              }
            }
          }

        }

        alCoeff.set(dom, new CoeffValue(alMatrix));

        // be follows the same pattern as al and also stays zero outside two-component
        // formulations.
        String[][] beMatrix = FlApiUtil.zeroStringArray(coeffDims * coeffDims, nsDims);
        if (twoComp) {
          if (epsMur.length == 1)
          {
            for (int i = 0; i < nsDims; i++) {
              for (int j = 0; j < nsDims; j++) {
                // deriv is diffOrZero applied to "1/eps" along sdims[j]. Anisotropic murEps
                // spreads it over rows nsDims*k+j, weighted by mu_ki/mu_zz.
                String deriv = FlApiUtil.diffOrZero(new StringBuffer().append("1/").append(epsMur[0]).toString(), sdims[j]);

                if (murEps.length == 1)
                  beMatrix[(nsDims * i + j)][i] = deriv;
                else {
                  for (int k = 0; k < nsDims; k++) {
                    beMatrix[(nsDims * k + j)][i] = new StringBuffer().append(deriv).append("*").append(murEps[(compDims * k + i)]).append("/").append(murEps[zzIndex]).toString();
                  }
                }
              }
            }
          }
          else {
            String det = FlApiUtil.determinant2D(new String[] { epsMur[(compDims * inPlane[0] + inPlane[0])], epsMur[(compDims * inPlane[0] + inPlane[1])], epsMur[(compDims * inPlane[1] + inPlane[0])], epsMur[(compDims * inPlane[1] + inPlane[1])] });

            for (int i = 0; i < nsDims; i++) {
              for (int j = 0; j < nsDims; j++) {
                String sum = "(";
                for (int k = 0; k < nsDims; k++) {
                  // Anisotropic epsMur replaces 1/eps with the sum over k of the derivative of
                  // eps_jk/det along x_k.
                  sum = new StringBuffer().append(sum).append("+").append(FlApiUtil.diffOrZero(new StringBuffer().append(epsMur[(compDims * j + k)]).append("/").append(det).toString(), sdims[k])).toString();
                }

                String deriv = new StringBuffer().append(sum).append(")").toString();
                if (murEps.length == 1)
                  beMatrix[(nsDims * i + j)][i] = deriv;
                else {
                  for (int k = 0; k < nsDims; k++) {
                    beMatrix[(nsDims * k + j)][i] = new StringBuffer().append(deriv).append("*").append(murEps[(compDims * k + i)]).append("/").append(murEps[zzIndex]).toString();
                  }
                }
              }
            }
          }

        }

        beCoeff.set(dom, new CoeffValue(beMatrix));

        // a and ea swap roles with modeAnalysis. A scalar mode analysis with murEps "m", epsMur
        // "e" gives a = m/c0^2*jw^2 and ea = -1/e. Otherwise a = -alpha^2/e and ea = m/c0^2.
        if (scalar != 0)
        {
          if (modeAnalysis)
            aCoeff.set(dom, new CoeffValue(new StringBuffer().append(murEps[0]).append("/").append(c0).append("^2").append("*").append(jomega).append("^2").toString()));
          else {
            aCoeff.set(dom, new CoeffValue(new StringBuffer().append("-").append(alpha).append("^2/").append(epsMur[0]).toString()));
          }
        } else {
          // aMatrix is flat with entry (i,j) at coeffDims*i+j. It is filled for i,j below nsDims
          // only.
          String[] aMatrix = FlApiUtil.zeroStringArray(coeffDims * coeffDims);
          if (modeAnalysis)
          {
            if (murEps.length == 1)
            {
              for (int i = 0; i < nsDims; i++) {
                aMatrix[(coeffDims * i + i)] = new StringBuffer().append(murEps[0]).append("/").append(c0).append("^2").append("*").append(jomega).append("^2").toString();
              }
            }
            else {
              for (int i = 0; i < nsDims; i++) {
                for (int j = 0; j < nsDims; j++) {
                  aMatrix[(coeffDims * i + j)] = new StringBuffer().append(murEps[(compDims * i + j)]).append("/").append(c0).append("^2").append("*").append(jomega).append("^2").toString();
                }
              }
            }
          }
          else if (epsMur.length == 1)
          {
            for (int i = 0; i < nsDims; i++) {
              aMatrix[(coeffDims * i + i)] = new StringBuffer().append("-").append(alpha).append("^2/").append(epsMur[0]).toString();
            }
          }
          else {
            // The inverse is taken from the in-plane epsMur block and read at nsDims*i+j, giving
            // -alpha^2 times the inverse.
            String[] inverse = Em_Util.transposeDividedByDeterminant(new String[] { epsMur[(compDims * inPlane[0] + inPlane[0])], epsMur[(compDims * inPlane[0] + inPlane[1])], epsMur[(compDims * inPlane[1] + inPlane[0])], epsMur[(compDims * inPlane[1] + inPlane[1])] });

            for (int i = 0; i < nsDims; i++) {
              for (int j = 0; j < nsDims; j++) {
                aMatrix[(coeffDims * i + j)] = new StringBuffer().append("-").append(alpha).append("^2*").append(inverse[(nsDims * i + j)]).toString();
              }
            }
          }

          // For both analysis kinds, a further term deriv*num/den is appended to flat entry
          // nsDims*j+i. It uses the same num/den as al and the i-derivative of 1/eps, or of the
          // inverse's column i.
          for (int i = 0; i < nsDims; i++) {
            for (int j = 0; j < nsDims; j++) {
              String num;
              String den;
              if (murEps.length == 1)
              {
                num = FlApiUtil.diffOrZero(murEps[0], sdims[j]);
                den = murEps[0];
              } else {
                String sum = "(";
                for (int k = 0; k < nsDims; k++) {
                  sum = new StringBuffer().append(sum).append("+").append(FlApiUtil.diffOrZero(murEps[(compDims * j + k)], sdims[k])).toString();
                }

                num = new StringBuffer().append(sum).append(")").toString();
                den = murEps[zzIndex];
              }

              String deriv;
              if (epsMur.length == 1) {
                deriv = FlApiUtil.diffOrZero(new StringBuffer().append("1/").append(epsMur[0]).toString(), sdims[i]);
              } else {
                String[] inverse = Em_Util.transposeDividedByDeterminant(new String[] { epsMur[(compDims * inPlane[0] + inPlane[0])], epsMur[(compDims * inPlane[0] + inPlane[1])], epsMur[(compDims * inPlane[1] + inPlane[0])], epsMur[(compDims * inPlane[1] + inPlane[1])] });

                String sum = "(";
                for (int k = 0; k < nsDims; k++) {
                  sum = new StringBuffer().append(sum).append("+").append(FlApiUtil.diffOrZero(inverse[(nsDims * k + i)], sdims[k])).toString();
                }

                deriv = new StringBuffer().append(sum).append(")").toString();
              }

              StringBuffer buffer = new StringBuffer();
              int index = nsDims * j + i;
              aMatrix[index] = buffer.append(aMatrix[index]).append("+").append(deriv).append("*").append(num).append("/").append(den).toString();
            }
          }

          aCoeff.set(dom, new CoeffValue(aMatrix));
        }

        if (scalar != 0)
        {
          if (modeAnalysis)
            eaCoeff.set(dom, new CoeffValue(new StringBuffer().append("-1/").append(epsMur[0]).toString()));
          else {
            eaCoeff.set(dom, new CoeffValue(new StringBuffer().append(murEps[0]).append("/").append(c0).append("^2").toString()));
          }
        }
        else
        {
          // ea mirrors a: -1/eps or minus the in-plane inverse for mode analysis, and mu/c0^2
          // otherwise.
          String[] eaMatrix = FlApiUtil.zeroStringArray(coeffDims * coeffDims);
          if (modeAnalysis)
          {
            if (epsMur.length == 1)
            {
              for (int i = 0; i < nsDims; i++) {
                eaMatrix[(coeffDims * i + i)] = new StringBuffer().append("-1/").append(epsMur[0]).toString();
              }
            }
            else {
              String[] inverse = Em_Util.transposeDividedByDeterminant(new String[] { epsMur[(compDims * inPlane[0] + inPlane[0])], epsMur[(compDims * inPlane[0] + inPlane[1])], epsMur[(compDims * inPlane[1] + inPlane[0])], epsMur[(compDims * inPlane[1] + inPlane[1])] });

              for (int i = 0; i < nsDims; i++) {
                for (int j = 0; j < nsDims; j++) {
                  eaMatrix[(coeffDims * i + j)] = new StringBuffer().append("-").append(inverse[(nsDims * i + j)]).toString();
                }
              }
            }
          }
          else if (murEps.length == 1)
          {
            for (int i = 0; i < nsDims; i++) {
              eaMatrix[(coeffDims * i + i)] = new StringBuffer().append(murEps[0]).append("/").append(c0).append("^2").toString();
            }
          }
          else {
            for (int i = 0; i < nsDims; i++) {
              for (int j = 0; j < nsDims; j++) {
                eaMatrix[(coeffDims * i + j)] = new StringBuffer().append(murEps[(compDims * i + j)]).append("/").append(c0).append("^2").toString();
              }
            }
          }
          eaCoeff.set(dom, new CoeffValue(eaMatrix));
        }
      }
    }
  }

  /**
   * Three-component formulations use all components {0,1,2}. Otherwise the in-plane indices are
   * returned when exactly one of vectorElems and inverted holds, else the single out-of-plane
   * index. For example, vector elements with inverted true give the out-of-plane index.
   */
  protected int[] getCompIndices(boolean inverted)
  {
    boolean vectorElems = Em_Util.usingVectorElems(this.app, this.app.getEqu(this.app.getSDimMax()));

    if (!((PerpendicularWaves)this.app).threeCompEquation())
      if (vectorElems ^ inverted)
        return this.app.getSDim().inPlaneIndices();
      else {
        return new int[] { this.app.getSDim().outOfPlaneIndex() };
      }
    return new int[] { 0, 1, 2 };
  }

  protected void updateBeforeExpanding(XFemImporter importer, HashMap map, String prefix) throws FlException
  {
    // Empty anisotropic entries become zero before the old-model update. The sigma tensor is not
    // included here.
    UpdateModelUtil.emptyToZero(get(this.epsrAnisotropy.getAnisotropic()));
    UpdateModelUtil.emptyToZero(get(this.nAnisotropy.getAnisotropic()));
    UpdateModelUtil.emptyToZero(get(this.murAnisotropy.getAnisotropic()));

    int maxCoeffLen = getMaxCoeffLen(map);
    this.epsrAnisotropy.updateOldModel(importer, this, map, "epsilonr", maxCoeffLen, prefix);
    this.sigmaAnisotropy.updateOldModel(importer, this, map, "sigma", maxCoeffLen, prefix);
    this.murAnisotropy.updateOldModel(importer, this, map, "mur", maxCoeffLen, prefix);
    // Must be read before the n update below, since it records the state of the imported model.
    this.ntypeExisted = isField(this.nAnisotropy.getType());
    this.nAnisotropy.updateOldModel(importer, this, map, "n", maxCoeffLen, prefix);

    Coeff coeff;
    // Models made with a fixed mode index get default gporder and cporder in every domain (skipped
    // when absent). They also get a shape rebuilt from the default element and dimCompute.
    // Two-entry init values are replaced by twelve zero entries, dropping their contents.
    if (((PerpendicularWaves)this.app).madeFromFixedModeIndex())
    {
      coeff = get("gporder");
      if (coeff != null) {
        for (int i = 0; i < coeff.length(); i++) {
          coeff.set(i, coeff.getDefault());
        }
      }

      coeff = get("cporder");
      if (coeff != null) {
        for (int i = 0; i < coeff.length(); i++) {
          coeff.set(i, coeff.getDefault());
        }
      }

      this.app.setShape(0, this.app.elemInfo().getShape(this.app.getProp("elemdefault").get(), dimCompute()));

      coeff = get("init");
      for (int i = 0; i < coeff.length(); i++) {
        if (coeff.get(i).length() == 2) {
          coeff.set(i, new CoeffValue(FlApiUtil.zeroStringArray(12)));
        }
      }
    }

    coeff = get("init");
    // Init values holding exactly the formulation's count of entries are spread into a 12-entry
    // array at fixed slots. For example, a TE value "v" becomes twelve entries with "v" at slot 5.
    // Values of any other length are left unchanged.
    if (this.app.madeFrom23Model(importer)) {
      String formulation = ((PerpendicularWaves)this.app).getEquationFormulation();
      int[] indices;
      if ((formulation.equals("TEK0")) || (formulation.equals("TEBETA")))
        indices = new int[] { 5 };
      else if ((formulation.equals("TMK0")) || (formulation.equals("TMBETA")))
        indices = new int[] { 2 };
      else if (formulation.equals("H3BETA"))
        indices = new int[] { 9, 10, 11 };
      else if (formulation.equals("H3K0"))
        indices = new int[] { 3, 4, 11 };
      else if (formulation.equals("E3BETA"))
        indices = new int[] { 6, 7, 8 };
      else if (formulation.equals("E3K0"))
        indices = new int[] { 0, 1, 8 };
      else if ((formulation.equals("H2BETA")) || (formulation.equals("H2K0")))
        indices = new int[] { 3, 4 };
      else {
        indices = new int[] { 0, 1 };
      }

      for (int i = 0; i < coeff.length(); i++) {
        CoeffValue value = coeff.get(i);
        String[] oldValues = new String[indices.length];
        if (value.length() == indices.length) {
          for (int j = 0; j < indices.length; j++) {
            oldValues[j] = value.getPlain(j, 0);
          }
          String[] newValues = FlApiUtil.zeroStringArray(12);
          for (int j = 0; j < indices.length; j++) {
            newValues[indices[j]] = oldValues[j];
          }
          coeff.set(i, new CoeffValue(newValues));
        }
      }
    }
    // Both version blocks act on the init coefficient fetched above, whether or not the remap ran.
    // The 12-to-8 compaction comes before the padding.
    FlVersion version = importer.getMivalioVersion();

    if ((version != null) && (
      (version.isMivalio32OrOlder()) || ((importer.getMivalioVersion().isMivalio33()) && (importer.getMivalioVersion().build() < 314))))
    {
      int[] indices;
      // Twelve-entry init values shrink to eight by picking these slots in order. The default list
      // keeps slots 0 to 5, then 8 and 11.
      if ((((PerpendicularWaves)this.app).threeCompEquation()) && (((PerpendicularWaves)this.app).isModeAnalysis()))
        indices = new int[] { 6, 7, 2, 9, 10, 5, 8, 11 };
      else {
        indices = new int[] { 0, 1, 2, 3, 4, 5, 8, 11 };
      }
      for (int i = 0; i < coeff.length(); i++) {
        CoeffValue value = coeff.get(i);
        String[] newValues = FlApiUtil.zeroStringArray(8);
        if (value.length() == 12) {
          for (int j = 0; j < indices.length; j++) {
            newValues[j] = value.getPlain(indices[j], 0);
          }
          coeff.set(i, new CoeffValue(newValues));
        }
      }
    }
    if ((version != null) && (
      (version.isMivalio32OrOlder()) || ((version.isMivalio33()) && (version.build() < 446))))
    {
      // Every entry is rewritten from its plain form, then zeros pad the value up to
      // getDim().length. For example, eight entries against nine names gain one "0".
      int dimCount = this.app.getDim().length;

      for (int i = 0; i < coeff.length(); i++) {
        CoeffValue value = coeff.get(i);
        int valueLength = value.length();

        for (int j = 0; j < valueLength; j++)
        {
          value.set(j, value.getPlain(j, 0));
        }

        for (int j = valueLength; j < dimCount; j++)
          value.set(j, "0");
      }
    }
  }

  /**
   * Derives matparams from the n and epsilonr anisotropy only when the imported model had no n
   * type field. It always returns an empty table.
   */
  protected Object[][] updateEnumerated(XFemImporter importer, HashMap map, Fem fem, String prefix)
  {
    if (!this.ntypeExisted) {
      RefractiveIndex.updateMatParams(importer, this.app, this, this.nAnisotropy, this.epsrAnisotropy);
    }

    return new Object[0][0];
  }

  protected void updateAfterExpanding(XFemImporter importer, HashMap map, String prefix) throws FlException
  {
    // Applies UpdateModelUtil.zeroOutSubTensor with the space dimension to all four anisotropic
    // material tensors after expansion.
    UpdateModelUtil.zeroOutSubTensor(get(this.murAnisotropy.getAnisotropic()), this.app.getSDim());
    UpdateModelUtil.zeroOutSubTensor(get(this.epsrAnisotropy.getAnisotropic()), this.app.getSDim());
    UpdateModelUtil.zeroOutSubTensor(get(this.sigmaAnisotropy.getAnisotropic()), this.app.getSDim());
    UpdateModelUtil.zeroOutSubTensor(get(this.nAnisotropy.getAnisotropic()), this.app.getSDim());
  }

  /**
   * The source point guess is always reset. updateAnisoCoeffs runs for two- and three-component
   * formulations, but for scalar ones only when the version is unknown or passes the isMivalio34
   * check.
   */
  protected void backCompatibility(Fem fem, XFemImporter importer, String prefix)
    throws FlException
  {
    FlVersion version = importer.getMivalioVersion();

    resetSrcPointGuess();
    if (version == null || version.isMivalio34() || ((PerpendicularWaves)this.app).threeCompEquation() || ((PerpendicularWaves)this.app).twoCompEquation())
      updateAnisoCoeffs();
  }
}
