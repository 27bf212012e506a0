/*
 * Provides helpers for chemistry modes. One helper appends named terms to the weak expressions of
 * the mode's top-dimension equation, cloning entries for groups whose faces need the original
 * expressions. The others derive post-processing name suffixes from a mode's assign suffix or
 * abbreviation.
 */
package com.mivalio.chem;

import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Equ;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.ScalarCoeffSpec;
import com.mivalio.util.FlApiUtil;
import com.mivalio.util.FlArrayUtil;

public class ChemUtil
{
  /**
   * Works on a scratch copy of the weak rows start to start+names.length-1, edits it per group,
   * merges indices, then writes the rows back.
   */
  public static void nonConservativeContinuity(ApplMode amMivalio,
    Fem fem, int[] iStart, String[] names)
  {
    // This is the offset of this mode's variables inside the weak coefficient, taken for its
    // highest space dimension.
    int start = iStart[amMivalio.getSDimMax()-1];
    FemEqu eq = fem.getEqu(amMivalio.getNSDims() - 1);
    int[] ind = eq.getInd();
    Coeff c = eq.get("weak");
    Coeff ctmp = new Coeff("tmp", new ScalarCoeffSpec());
    int[] indnew = new int[ind.length];
    System.arraycopy(ind, 0, indnew, 0, ind.length);
    for (int e = 0; e < c.length(); e++)
    {
      String[] sarr = new String[names.length];
      for (int i = 0; i < names.length; i++)
      {
        sarr[i] = c.get(e).getPlain(start+i, 0);
      }
      ctmp.set(e, new CoeffValue(sarr));
    }
    int[] ind2 = FlApiUtil.indGroupsWithBorders(fem, amMivalio, eq);
    int[][] ud = fem.getGeomInfo().getUD();
    // Clones are appended after the existing entries. Their indices start at the current length
    // and grow by one for each group that needs one.
    int nxt = c.length(); // next element, if we have to add a new one
    for (int i = 0; i < ind2.length; i++)
    {
      int e = ind2[i];
      int[] flist = FlArrayUtil.find(eq.getInd(), e);
      boolean newelem = false;
      for (int fi = 0; fi < flist.length; fi++)
      {
        for (int sf=0; sf<2; sf++)
        {
          // A negative value in either up/down row for one of the group's faces moves that face to
          // the clone. The clone is taken before the '+name' terms are appended, so it keeps the
          // unedited expressions.
          if (ud[sf][flist[fi]] < 0)
          {
            newelem = true;
            indnew[flist[fi]] = nxt;
          }
        }
      }
      if (newelem)
      {
        // add a new geometry location
        ctmp.set(nxt, (CoeffValue) ctmp.get(e).clone());
        nxt++;
      }
      for (int i2 = 0; i2 < names.length; i2++)
      {
        String sold = ctmp.get(e).getPlain(i2, 0);
        ctmp.get(e).set(i2, sold + "+" + names[i2]);
      }
    }
    // mergeInds returns the combined index list plus the permutations for the equation and the
    // scratch coefficient. Both are reordered so the write-back loop can use one element index for
    // both.
    int[][] indarr = Equ.mergeInds(new int[][] {ind, indnew});
    ind = indarr[0];
    eq.setInd(ind);
    eq.reorder(indarr[1]);
    ctmp.reorder(indarr[2]);
    for (int e = 0; e < eq.length(); e++)
    {
      // put ctmp back in eq
      for (int i = 0; i < names.length; i++)
      {
        c.get(e).set(start+i, 0, ctmp.get(e).getPlain(i, 0));
      }
    }
  }// end of nonConservativeContinuity

  /**
   * Strips a single leading underscore, so '_abc' gives 'abc'. An empty suffix falls back to the
   * mode abbreviation.
   */
  public static String getPostName(ApplMode amChem)
  {
    String sName = amChem.getAssignSuffix();
    if ( sName.startsWith("_") )
      sName = sName.substring(1, sName.length());
    if ( sName.length() == 0 )
      sName = amChem.getAbbrev();
    return sName;
  }// end of getPostName

  public static String getElemSuffix(ApplMode amChem)
  { return "_" + getPostName(amChem); }// end of getElemSuffix

}// end of class ChemUtil
