/*
 * Builds symbolic expression strings by concatenating assigned variable names, passing each name
 * through cm.getAssign. The flux helpers return one string per dimension and variable, summed over
 * the mode's space-dimension components. The equation helpers return a pair of residual strings
 * scaled by a weak-form factor. getDmExpr projects a diffusion tensor onto direction expressions.
 * sortScalarPlotNames regroups a flat name list.
 */
package com.mivalio.chem;

import com.mivalio.api.server.ApplMode;
import com.mivalio.util.FlStringList;

/**
 * Returns specific chem-data, like fluxes.
 */
public class ChemVarData
{
  /**
   * Gives the normal flux for dimension i and variable j. For example, components x and y give
   * +nx*V_D_x+ny*V_D_y for variable V and dimension D, with each name assigned.
   */
  public static String[][] getBFlux(ChemApplMode cm, String[] vars, String[][][] fVC)
  {
    int nDim = cm.getDim().length;
    int nNSD = cm.getNSDims();
    int nVar = vars.length;
    String[] dVC = cm.getSDim().sDimCompute();
    String[][] sfluxVC = new String[nDim][nVar];
    for (int i=0; i<nDim; i++)
    {
      String xyz = cm.getDim()[i];
      for (int j=0; j<nVar; j++)
      {
        sfluxVC[i][j] = "";
        for (int k=0; k<nNSD; k++)
        {
          // The single-component branch assigns rather than appends. It replaces the empty start
          // and leaves no leading '+'.
          if ( nNSD > 1 )
          {
            sfluxVC[i][j] += "+" + cm.getAssign("n" + dVC[k]) + "*" +
                             cm.getAssign(vars[j] + "_" + xyz + "_" + dVC[k]);
          }
          else
          {
            sfluxVC[i][j] = cm.getAssign("n" + dVC[k]) + "*" +
                            cm.getAssign(vars[j] + "_" + xyz);
          }
        }
      }
    }
    return sfluxVC;
  }// end of getBFlux

  /**
   * With several components the result is a magnitude, such as sqrt(+V_D_x^2+V_D_y^2). With one
   * component, applied2[i][j][0] is copied as is.
   */
  public static String[][] getSFlux(ChemApplMode cm, String[] vars, String[][][] applied2)
  {
    int nDim = cm.getDim().length;
    int nNSD = cm.getNSDims();
    int nVar = vars.length;
    String[] dVC = cm.getSDim().sDimCompute();
    String[][] sfluxVC = new String[nDim][nVar];
    for (int i=0; i<nDim; i++)
    {
      String xyz = cm.getDim()[i];
      for (int j=0; j<nVar; j++)
      {
        if ( nNSD > 1 )
          sfluxVC[i][j] = "sqrt(";
        for (int k=0; k<nNSD; k++)
        {
          if ( nNSD > 1 )
          {
            sfluxVC[i][j] += "+" + cm.getAssign(vars[j] + "_" + xyz + "_" + dVC[k]) + "^2";
          }
          else
          {
            sfluxVC[i][j] = applied2[i][j][k];
          }
        }
        if ( nNSD > 1 )
          sfluxVC[i][j] += ")";
      }
    }
    return sfluxVC;
  }// end of getSFlux


  /**
   * Returns {residual, shock-capturing residual}. The residual subtracts every prefix2 term paired
   * with its prefix term (with one coordinate in arr1, only the diagonal one, named prefix2+molNr),
   * adds the eD projections and subtracts the flux; the shock-capturing residual has only the eD
   * projections minus the flux.
   */
  public static String[] getEquExpr(ApplMode cm,
    String prefix, String molNr,
    String[] arr1, String prefix2,
    String[] eD, String prefixFlux, String sfactWeak, boolean isNStrConv)
  {
    int nspc = arr1.length;
    String subsFcn = "", subsTest = "";
    for (int i=0; i<nspc; i++)
    {
      if ( nspc > 1 )
      {
        for (int j=0; j<nspc; j++)
          subsFcn += "-" + cm.getAssign(prefix2 + arr1[i] + arr1[j] + molNr) + "*" +
                     prefix + arr1[i] + arr1[j];
        // Only in the multi-entry case does isNStrConv add a diagonal term using the assigned 'T'
        // coefficient for each entry.
        if ( isNStrConv )
          subsFcn += "-" + cm.getAssign(prefix2 + "T") + "*" +
                     prefix + arr1[i] + arr1[i];
      }
      else
      {
        subsFcn += "-" + cm.getAssign(prefix2 + molNr) + "*" +
                   prefix + arr1[i] + arr1[i];
      }
      subsFcn += "+" + prefix + arr1[i] + "*" + "(" + eD[i] + ")";
      subsTest += "+" + prefix + arr1[i] + "*" + "(" + eD[i] + ")";
    }
    // With arr1 {x}, prefix p, prefix2 D, molNr 1 and flux prefix F, the result is
    // sfactWeak*(-D1*pxx+px*(e0)-F1), with D1 and F1 assigned.
    subsFcn  = sfactWeak + "*(" + subsFcn + "-" + cm.getAssign(prefixFlux + molNr) + ")";
    subsTest = sfactWeak + "*(" + subsTest + "-" + cm.getAssign(prefixFlux + molNr) + ")";
    return new String[] {subsFcn, subsTest};
  }// end of getEquExpr

  /**
   * Uses the same sums as getEquExpr, split differently. The first string holds only the eD
   * projections minus the flux. The second holds only the diffusion terms, with no flux.
   */
  public static String[] getEquExprConvDiff(ApplMode cm,
    String prefix, String molNr,
    String[] arr1, String prefix2,
    String[] eD, String prefixFlux, String sfactWeak, boolean isNStrConv)
  {
    int nspc = arr1.length;
    String subsFcn = "", subsTest = "";
    for (int i=0; i<nspc; i++)
    {
      if ( nspc > 1 )
      {
        for (int j=0; j<nspc; j++)
          subsTest += "-" + cm.getAssign(prefix2 + arr1[i] + arr1[j] + molNr) + "*" +
                     prefix + arr1[i] + arr1[j];
        if ( isNStrConv )
          subsTest += "-" + cm.getAssign(prefix2 + "T") + "*" +
                     prefix + arr1[i] + arr1[i];
      }
      else
      {
        subsTest += "-" + cm.getAssign(prefix2 + molNr) + "*" +
                   prefix + arr1[i] + arr1[i];
      }
      subsFcn  += "+" + prefix + arr1[i] + "*" + "(" + eD[i] + ")";
    }
    subsFcn  = sfactWeak + "*(" + subsFcn + "-" + cm.getAssign(prefixFlux + molNr) + ")";
    subsTest = sfactWeak + "*(" + subsTest + ")";
    return new String[] {subsFcn, subsTest};
  }// end of getEquExprConvDiff

  // Diffusion coefficient expression projected on the given directions
  public static String getDmExpr(ApplMode cm,
    String molNr,
    String[] arr1, String prefix,
    String[] eD, String sfactWeak, boolean isNStrConv)
  {
    int nspc = arr1.length;
    String subsDnew = "", subsDdenom = "";
    for (int i=0; i<nspc; i++)
    {
      // Builds the quadratic form, the sum of D_ij*e_i*e_j over all pairs, plus T*e_i^2 when
      // isNStrConv is set.
      for (int j=0; j<nspc; j++)
      {
        subsDnew += "+" + cm.getAssign(prefix + arr1[i] + arr1[j] + molNr) + "*" +
                          "(" + eD[i] + ")*(" + eD[j] + ")";
      }
      if ( isNStrConv )
        subsDnew += "+" + cm.getAssign(prefix + "T") + "*" +
                          "(" + eD[i] + ")*(" + eD[i] + ")";

      // The denominator is the squared length of the direction, so the quotient is the diffusivity
      // along the normalized direction.
      subsDdenom += "+(" + eD[i] + ")^2";
    }
    // A single entry skips the projection. Otherwise the leading '+' is cut from both sums, and
    // eps is added so a zero direction does not divide by zero.
    if ( nspc == 1 )
      return  sfactWeak + "*" + cm.getAssign(prefix + molNr);
    else
      return sfactWeak + "*(" + subsDnew.substring(1) + ")" +
           "/(" + subsDdenom.substring(1) + "+eps)";
  }// end of getDmExpr

  /**
   * Turns nVar blocks of nDim names into nDim blocks of nVar names. For example, nVar 2 and
   * [a1,a2,b1,b2] give [a1,b1,a2,b2]. Extra entries left over by the integer division are dropped.
   */
  public static FlStringList sortScalarPlotNames(FlStringList names, int nVar)
  {
    FlStringList out = new FlStringList();
    int nDim = names.size() / nVar;
    for (int i = 0; i < nDim; i++)
    {
      for (int j = 0; j < nVar; j++)
      {
        out.add(names.get(j * nDim + i));
      }
    }
    return out;
  }
}// end of class ChemVarData
