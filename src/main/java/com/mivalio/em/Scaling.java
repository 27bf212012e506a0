/*
 * Builds the stretched-coordinate mapping for subdomains whose type is not "none", and the
 * boundary terms that go with it, writing everything as expression strings into equation
 * coefficients or VarData variables. addMappingVarData defines per-group coordinate maps S, their
 * Jacobians J, the inverses invJ and detJ, plus "_guess" variables set to "0". setMappingDefaults
 * makes the S0, Sd, R0 and dr coefficients default to those guess names, and guessDefaultSettings
 * fills the guesses per group from the vertex positions of each mapped subdomain. The
 * setBoundaryDvol variants regroup boundaries by their neighbouring subdomains and give each group
 * an area factor built by tangentialProjection; setBoundaryCurrentPairs writes pair-dependent
 * source terms. diffS and getAssignOneZero build chain-rule derivatives that drop factors which
 * simplify to zero.
 */
package com.mivalio.em;

import com.mivalio.api.Em_Util;
import com.mivalio.api.client.UnitSystem;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.AssignOrZero;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Equ;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.Pair;
import com.mivalio.api.server.VarData;
import com.mivalio.api.server.VarDataAssignOneOrZero;
import com.mivalio.util.CoreUtil;
import com.mivalio.util.FlApiUtil;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlHashMap;
import com.mivalio.util.FlStringUtil;

/**
 * All methods are static and keep no state; they change only the equations and VarData objects
 * passed to them.
 */
public class Scaling {
  
  /**
   * Uses the "*(1+100*eps)" widening by default.
   */
  public static void guessDefaultSettings(ApplMode appl, Fem fem, FemEqu femequ) {
    guessDefaultSettings(appl, fem, femequ, true);
  }
  
  /**
   * Maps the generic keys read by the five-argument overload to this mode's variable prefixes: the
   * source-point keys become "S0" plus each computed dimension name, the width key "Sd", the
   * radial keys "R0" and "dr", and the type key "Stype". S0 keys are added only for as many
   * dimension names as exist, up to three.
   */
  public static void guessDefaultSettings(ApplMode appl, Fem fem, FemEqu femequ, boolean boolEpsOpt) {
    java.util.HashMap hm = new java.util.HashMap();
    String[] acSDim = appl.getSDim().defaultSDim().sDimCompute();
    hm.put("S01", "S0"+acSDim[0]);
    if (acSDim.length > 1) {
      hm.put("S02", "S0"+acSDim[1]);
    }
    if (acSDim.length > 2) {
      hm.put("S03", "S0"+acSDim[2]);
    }
    hm.put("SD", "Sd");
    hm.put("R0", "R0");
    hm.put("SDR", "dr");
    hm.put("type", "Stype");
    guessDefaultSettings(appl, fem, femequ, boolEpsOpt, hm);
  }
  
  /**
   * Same key mapping for the ACO coefficient names: point keys are R0/Z0 in axisymmetric modes and
   * X0/Y0 otherwise, the third key is always Z0, widths use the prefix "d" and the type
   * coefficient is "PMLtype". In the axisymmetric case both S01 and the R0 key map to "R0".
   */
  public static void guessDefaultSettingsACO(ApplMode appl, Fem fem, 
  												   FemEqu femequ, boolean boolEpsOpt) {
    java.util.HashMap hm = new java.util.HashMap();
    if (appl.getSDim().isAxisymmetric()) {
      hm.put("S01", "R0");
      hm.put("S02", "Z0");
    } else {
      hm.put("S01", "X0");
      hm.put("S02", "Y0");
    }
    hm.put("S03", "Z0");
    hm.put("SD", "d");
    hm.put("R0", "R0");
    hm.put("SDR", "dr");
    hm.put("type", "PMLtype");
    guessDefaultSettings(appl, fem, femequ, boolEpsOpt, hm);
  }
  
  // Give a reasonable default scaling factor. If boolEpsOpt is set, append the 
  // factor '*(1+100*eps)' to the width guess expression strings.
  public static void guessDefaultSettings(ApplMode appl, Fem fem, 
                           FemEqu femequ, boolean boolEpsOpt, java.util.HashMap hmS) {
    // hmS must hold "type", "SD", "R0", "SDR" and "S01" up to one key per dimension; "_guess" is
    // appended to each value, after a dimension name for the width key, before the assigned
    // variable name is looked up.
    int sDim        = appl.getSDimMax();
    ApplEqu applequ = appl.getEqu(sDim);
    int ndim        = appl.getNSDims();
    boolean boolAc  = appl.getSDim().isAxisymmetric();
    String[] acSDim =appl.getSDim().defaultSDim().sDimCompute();
    int[] ind = femequ.getInd();
    int[] ind2 = new int[ind.length];
    if (ind.length==0) return;
    String strEps = boolEpsOpt ? "*(1+100*eps)" : "";

    // Gives every domain entry of a mapped group (type not "none") its own consecutive label
    // starting at 0, while entries of "none" groups keep 0; merging these labels with the old
    // indices splits mapped groups so each mapped domain can get its own guesses. Example: ind
    // {0,1,1} with only group 1 mapped gives ind2 {0,0,1} and three merged groups.
    int nflt = 0;
    for (int p=0; p<femequ.length(); p++) {
      int[] indpp = new int[ind.length];
      if (!applequ.get((String)hmS.get("type")).get(p).getPlain(0, 0).equals("none")) {
        indpp = FlArrayUtil.find(ind, p);
        for (int indpq = 0; indpq < indpp.length; indpq++) {
          ind2[indpp[indpq]] = nflt++;
        }
      } 
    }
    // indin[0] is the merged index per domain and indin[1] gives each merged group the old group
    // it came from; both femequ and applequ are reordered with it so their coefficient lists stay
    // aligned with the new indices.
    int[][] indin = Equ.mergeInds(new int[][]{ind, ind2});
    femequ.reorder(indin[1]);
    femequ.setInd(indin[0]);
    applequ.setInd(indin[0]);
    applequ.reorder(indin[1]);
    
    // The guess coefficients are looked up by assigned name and may be null when femequ has no
    // such variable; every write below checks for null.
    Coeff[] s0q = new Coeff[ndim];
    Coeff[] sDq = new Coeff[ndim];
    for (int ii=0; ii<ndim; ii++) {
      s0q[ii] = femequ.getVar().get(appl.getAssign(
          (String)hmS.get("S0" + (ii+1)) + "_guess"));
      sDq[ii] = femequ.getVar().get(appl.getAssign(
          (String)hmS.get("SD") + acSDim[ii] + "_guess"));
    }
    Coeff r0q = femequ.getVar().get(appl.getAssign((String)hmS.get("R0") + "_guess"));
    Coeff dgr = femequ.getVar().get(appl.getAssign((String)hmS.get("SDR") + "_guess"));
    // Loops over the merged groups; groups whose type is "none" keep their current guesses.
    for (int p=0; p<femequ.length(); p++) {
      String s = applequ.get((String)hmS.get("type")).get(p).getPlain(0,0);
      if (!s.equals("none")){
        String[] qsy = new String[ndim];
        String[] sTypsy = new String[ndim];
        for (int ii = 0; ii < ndim; ii++) {
          // The source point comes from the vector coefficient "srcpnt" when the equation has one,
          // otherwise from scalar coefficients named after each dimension plus "0". The axis
          // direction is read only in 3D.
          if (applequ.get("srcpnt") != null)
            qsy[ii] = applequ.get("srcpnt").get(p).getPlain(ii, 0);
          else
            qsy[ii] = applequ.get(acSDim[ii] + "0").get(p).getPlain(0, 0);
          if (ndim > 2) {
            sTypsy[ii] = applequ.get("srcaxis").get(p).getPlain(ii, 0);
          }
        }
        double[] qsxnum = new double[ndim];
        double[] sTyCoe = new double[ndim];
        // In 3D the axis is parsed and scaled to unit length; if any component cannot be parsed,
        // the axis falls back to the last coordinate direction, (0,0,1). In fewer dimensions
        // sTyCoe stays all zeros and is not used.
        try {
          for (int ii = 0; ii < ndim; ii++) {
            if (ndim > 2) {
              sTyCoe[ii] = CoreUtil.parseDouble(CoreUtil.simplify(sTypsy[ii]));
            }
          }
          if (ndim > 2) {
            sTyCoe = FlArrayUtil.mul(sTyCoe, 1. / FlArrayUtil.norm(sTyCoe));
          }
        } catch (Exception e){ 
          sTyCoe = FlArrayUtil.mul(qsxnum, 0.);
          sTyCoe[sTyCoe.length - 1] = 1.;
        }
        // A source-point component that cannot be parsed counts as 0, so that coordinate is
        // measured from the origin.
        for (int ii = 0; ii < ndim; ii++)
          try {
            qsxnum[ii] = CoreUtil.parseDouble(CoreUtil.simplify(qsy[ii]));
          } catch (Exception e) {
            qsxnum[ii] = 0;
          }
        double[] tmp1 = new double[ndim], tmp2 = new double[ndim];
        // xyz holds one row per coordinate with the vertices adjacent to the first domain of
        // merged group p; xyzq is the same set relative to the source point.
        double[][] xyz = Em_Util.findVertexAdjToSub(fem, sDim, 
                                                    FlArrayUtil.find(femequ.getInd(), p)[0]);
        double[][] xyzq = new double[ndim][xyz[0].length];
        double[] xyzqd = new double[xyz[0].length];
        for (int ii = 0; ii < ndim; ii++)
          xyzq[ii] = FlArrayUtil.subtract(xyz[ii], qsxnum[ii]);
        // Per coordinate, the inner-position guess is the minSignAbs result of the offsets, and
        // the width guess is the absolute difference between the maxSignAbs result and it.
        double[] xyzqm = FlArrayUtil.minSignAbs(xyzq);
        double[] xyzqma = FlArrayUtil.abs(FlArrayUtil.subtract(FlArrayUtil.
                                          maxSignAbs(xyzq), xyzqm));
        // xyzqd gets one radial distance per vertex, chosen by type: for "cyl" in 3D the distance
        // from the axis line through the source point, in an axisymmetric mode the
        // first-coordinate offset, and otherwise the Euclidean distance from the source point.
        if (s.equals("cyl")) {
          if (ndim == 3) {
            double[][] tmp = new double[][]{sTyCoe};
            // For a unit axis a, -a×(a×q) is the part of q perpendicular to a, so its norm is the
            // distance from the axis; multiplying the 1×3 row a by xyzq gives each vertex's axial
            // coordinate, which replaces the last inner and width guesses. Example: a=(0,0,1),
            // q=(3,4,7) gives distance 5 and axial coordinate 7.
            xyzqd = 
              FlArrayUtil.norm(FlArrayUtil.cross(FlArrayUtil.negate(sTyCoe), 
                                                 FlArrayUtil.cross(sTyCoe, xyzq)));
            xyzq = FlArrayUtil.multiply(tmp, xyzq);
            xyzqm[ndim - 1] = FlArrayUtil.minSignAbs(xyzq)[0];
            xyzqma[ndim - 1] = Math.
              abs(FlArrayUtil.maxSignAbs(xyzq)[0] - xyzqm[ndim - 1]);
          } else if (boolAc) {
            xyzqd = xyzq[0];
          } else {
            xyzqd = FlArrayUtil.norm(xyzq);
          }
        } else {
          xyzqd = FlArrayUtil.norm(xyzq);
        }
        // Inner guesses are written as plain numbers and widths get strEps appended, so a width of
        // 3.0 becomes "3.0*(1+100*eps)" when boolEpsOpt is set.
        for (int ii = 0; ii < ndim; ii++) {
          if (s0q[ii] != null) {
            s0q[ii].set(p, new CoeffValue(String.valueOf(xyzqm[ii])));
          }
          if (sDq[ii] != null) {
            sDq[ii].set(p, new CoeffValue(String.valueOf(xyzqma[ii]) + strEps));
          }
        }
        // The radial width is the spread of the per-vertex distances; distances 1.5 and 2.5 give
        // an R0 guess "1.5" and a dr guess "1.0" plus strEps. In axisymmetric modes R0 and dr are
        // not written; for "sph" the first-coordinate S0 and Sd guesses are overwritten with these
        // radial values instead, while "cyl" keeps the per-coordinate guesses.
        String sradth = String.valueOf(FlArrayUtil.max(xyzqd) - FlArrayUtil.min(xyzqd));
        if (!boolAc) {
          if (r0q != null) {
            r0q.set(p, new CoeffValue(String.valueOf(FlArrayUtil.min(xyzqd))));
          }
          if (dgr != null) {
            dgr.set(p, new CoeffValue(sradth + strEps));
          }
        } else if (s.equals("sph")){
          if (s0q[0] != null) {
            s0q[0].set(p, new CoeffValue(String.valueOf(FlArrayUtil.min(xyzqd))));
          }
          if (sDq[0] != null) {
            sDq[0].set(p, new CoeffValue(sradth + strEps));
          }
        }
      }
    }
  }
  
  /**
   * Sets Dvolbnd on boundaries which does not equal the index for any other point.
   * @param mode An ApplMode object;
   * @param fem An FEM structure;
   * @param basicequ Equation array of the corresponding equivalent current equation;
   */
  public static void setBoundaryDvol(ApplMode mode, Fem fem, FemEqu basicequ, String strDVol) {
    // strDVol is passed on as the multiplier appended to each area factor; the target variable is
    // always "dVolbnd" and groups are classified by "Stype". With no Qs or load names, only the
    // groups of mapped boundaries are written.
    setBoundaryDvol(mode, fem, basicequ, new String[0], new String[0], 
      "dVolbnd", "Stype", strDVol);
  }  
  
  /**
   * Sets Dvolbnd on boundaries which does not equal the index for any other point.
   * @param mode An ApplMode object;
   * @param fem An FEM structure;
   * @param basicequ Equation array of the corresponding equivalent current equation;
   */
  public static void setBoundaryDvolAco(ApplMode mode, Fem fem, FemEqu basicequ, 
               String strDVol, String strType, String strDVol0) {
    // Forwards the ACO names unchanged; strDVol0 is the multiplier and may be null.
    setBoundaryDvol(mode, fem, basicequ, new String[0], new String[0], 
                    strDVol, strType, strDVol0);
  }    
  
  /**
   * Uses "dVolbnd" and "Stype" with no multiplier, so mapped boundaries get the bare area factor.
   */
  public static void setBoundaryDvol(ApplMode mode, Fem fem, FemEqu basicequ, 
                                     String[] coeffVars, String[] coeffLoadVars) {
    setBoundaryDvol(mode, fem, basicequ, coeffVars, coeffLoadVars, 
      "dVolbnd", "Stype", null);
  }
  
  /**
   * Regroups the boundaries of basicequ by their neighbours and then writes, per group, the area
   * factor into strDVol, the coeffVars templates into Qsj1, Qsj2, … and "0" into coeffLoadVars.
   * Label 0 is for plain boundaries. Labels 1 and 2 exist only with coeffVars and are for
   * boundaries between a mapped and an unmapped subdomain. Higher labels are assigned one per
   * mapped subdomain for its exterior boundaries, and one per first neighbour for boundaries
   * between two mapped subdomains.
   */
  public static void setBoundaryDvol(ApplMode mode, Fem fem, FemEqu basicequ, 
                                     String[] coeffVars, String[] coeffLoadVars, 
                                     String strDVol, String strType, String strDVol0) {
    String[] sdims = mode.getSDim().sDimCompute();
    int sDim = mode.getSDimMax();
    ApplEqu applequ = mode.getEqu(sDim);
    // indbnd holds the group of each subdomain; ud is the geometry's getUD() table, of which only
    // the first row, indexed by boundary, is read.
    int[] indbnd = applequ.getInd();
    int[][] ud = fem.getGeomInfo().getUD();
    int[] ind = basicequ.getInd();
    String[] dims1 = mode.getEqu(sDim-1).dimCompute();
    // hmpos maps a mapped subdomain to the label of its exterior boundaries, hmneg maps the first
    // neighbour of a mapped–mapped boundary to its label, and hmdVol maps each label to its area
    // expression. Separate maps keep exterior and interior boundaries of one subdomain in
    // different groups.
    java.util.HashMap hmpos = new java.util.HashMap();
    java.util.HashMap hmneg = new java.util.HashMap();
    java.util.HashMap hmdVol= new java.util.HashMap();
    int[] ind2 = new int[ind.length];
    if (ind.length==0) return;

    // With coeffVars, labels 1 and 2 are reserved for mixed boundaries and new labels start at 3;
    // without them only 0 is reserved and new labels start at 1.
    int iBcoPos = coeffVars.length > 0 ? 1 : 0;
    int indneg = coeffVars.length>0 ? 2 : 0;
    int nflt = indneg + 1;
    Coeff stypeC = applequ.get(strType);
    for (int p=0; p<basicequ.length(); p++) {
      int[] indpp = FlArrayUtil.find(basicequ.getInd(), p);
      for (int indpq = 0; indpq < indpp.length; indpq++) {
        int[] indAdjSd = FlApiUtil.adjacentSubdomains(fem, mode, indpp[indpq]);
        // A boundary with a single mapped neighbour lies on the outside of the mapped region, and
        // its area factor is computed only once per subdomain. Example with coeffVars: the first
        // exterior boundary of subdomain 2 gets label 3, later ones of subdomain 2 reuse 3, and
        // the next new case gets 4.
        if (indAdjSd.length == 1 &&
            !stypeC.get(indAdjSd[0]).getPlain(0,0).equals("none")) {
          if (hmpos.containsKey(new Integer(indAdjSd[0]))) {
            ind2[indpp[indpq]] = ((Integer)hmpos.get(new Integer(indAdjSd[0]))).intValue();
          }
          else {
            String tangentialProj = tangentialProjection(mode, applequ, sdims, indAdjSd[0]);
            if (strDVol0 != null) 
              tangentialProj += "*"+strDVol0;
              
            hmdVol.put(new Integer(nflt), tangentialProj);
            hmpos.put(new Integer(indAdjSd[0]), new Integer(nflt));
            ind2[indpp[indpq]] = nflt++;
          }
          continue;
        }
        // A boundary between two mapped subdomains takes its area factor from the first neighbour
        // only.
        if ( (indAdjSd.length == 2) &&
            (! (stypeC.get(indAdjSd[0]).getPlain(0, 0).equals("none"))) &&
            (! (stypeC.get(indAdjSd[1]).getPlain(0, 0).equals("none")))) {
          if (hmneg.containsKey(new Integer(indAdjSd[0]))) {
            ind2[indpp[indpq]] = ( (Integer) hmneg.get(new Integer(indAdjSd[0]))).
                intValue();
          } else {
            String tangentialProj = tangentialProjection(mode, applequ, sdims,
                indAdjSd[0]);
            if (strDVol0 != null)
              tangentialProj += "*" + strDVol0;

            hmdVol.put(new Integer(nflt), tangentialProj);
            hmneg.put(new Integer(indAdjSd[0]), new Integer(nflt));
            ind2[indpp[indpq]] = nflt++;
          }
          continue;
        }
        else if (coeffVars.length > 0 && (indAdjSd.length == 2) &&
                 (!stypeC.get(indAdjSd[0]).getPlain(0,0).equals("none") ^ 
                  !stypeC.get(indAdjSd[1]).getPlain(0,0).equals("none"))) {
          int subd = indAdjSd[stypeC.get(indAdjSd[0]).getPlain(0, 0).equals("none") ? 0 : 1];
          ind2[indpp[indpq]] = indbnd[ud[0][indpp[indpq]]] != subd ? indneg : iBcoPos;
          hmdVol.put(new Integer(ind2[indpp[indpq]]), "1");
        } else {
          hmdVol.put(new Integer(0), "1");
          ind2[indpp[indpq]] = 0;
        }
      }
    }
    // As used here, indin[2] gives each merged group its label from ind2, and that label decides
    // what is written for the group below.
    int[][] indin = Equ.mergeInds(new int[][]{ind, ind2});
    basicequ.reorder(indin[1]);
    basicequ.setInd(indin[0]);
    
    // strAss rows are indexed by coeffVars entry, so coeffVars may have at most as many entries as
    // the boundary level has dimension names. Column 1 holds the template with "#N"→"un" and
    // "#OP"→"up", column 2 with "dn" and "down", and column 0 is not read. Example: "Q#N#OP"
    // becomes "Qunup" and "Qdndown".
    String[][] strAss = FlApiUtil.zeroStringArray(dims1.length, 3);
    Coeff[] bq1 = new Coeff[coeffVars.length];
    for (int ii=0; ii<coeffVars.length; ii++) {
      bq1[ii] = basicequ.getVar().get(mode.getAssign("Qsj" + (ii+1)));
      strAss[ii][1] = FlStringUtil.strReplace(coeffVars[ii], "#N", "un");
      strAss[ii][1] = FlStringUtil.strReplace(strAss[ii][1], "#OP", "up");
      strAss[ii][2] = FlStringUtil.strReplace(coeffVars[ii], "#N", "dn");
      strAss[ii][2] = FlStringUtil.strReplace(strAss[ii][2], "#OP", "down");
    }
    
    // Qsj coefficients may be null and are checked. The strDVol coefficient must exist once any
    // group has a label above 0, and the load coefficients must exist once any label exceeds
    // indneg.
    Coeff dvol_q = basicequ.getVar().get(mode.getAssign(strDVol));
    Coeff[] bql = new Coeff[coeffLoadVars.length];
    for (int ii=0; ii<coeffLoadVars.length; ii++) {
      bql[ii] = basicequ.getVar().get(mode.getAssign(coeffLoadVars[ii]));
    }
    // Groups with label 0 keep their coefficients. Mapped groups, with labels above indneg, get
    // their area factor and zero loads. Mixed groups, labels 1 and 2, get factor "1" and the Qsj
    // templates from the matching column. Without coeffVars indneg is 0, so every labelled group
    // counts as mapped.
    for (int p=0; p<basicequ.length(); p++) {
      if (indin[2][p]>0) {
        dvol_q.set(p, new CoeffValue((String)hmdVol.get(new Integer(indin[2][p]))));
        if (indin[2][p] > indneg)
          for (int ii = 0; ii < coeffLoadVars.length; ii++) {
            bql[ii].set(p, new CoeffValue("0"));
          }
        if (indin[2][p] <= indneg) {
          for (int ii = 0; ii < coeffVars.length; ii++) {
            if (bq1[ii] != null) {
              bq1[ii].set(p, new CoeffValue(strAss[ii][indin[2][p]]));
            }
          }
        }
      }
    }
  }

  /**
   * Same regrouping as the FemEqu overload, but it writes into VarData at boundary level sDim-1.
   * fhmQs maps variable names to "#N"/"#OP" templates, strC lists load variables that are zeroed
   * on mapped boundaries, and area factors read the neighbour's invJ from vardata. Where a label
   * gives no new value, a group keeps its existing expression.
   */
  public static void setBoundaryDvol(ApplMode mode, VarData vardata, Fem fem, ApplEqu basicequ, 
                                     FlHashMap fhmQs, String[] strC,
                                     String strDVol, String strType, String strDVol0) {
    String[] sdims = mode.getSDim().sDimCompute();
    int sDim = mode.getSDimMax();
    ApplEqu applequ = mode.getEqu(sDim);
    int[] indbnd = applequ.getInd();
    int[][] ud = fem.getGeomInfo().getUD();
    int[] ind = basicequ.getInd();
    java.util.HashMap hmpos = new java.util.HashMap();
    java.util.HashMap hmneg = new java.util.HashMap();
    java.util.HashMap hmdVol= new java.util.HashMap();
    int[] ind2 = new int[ind.length];
    if (ind.length==0) return;

    int iBcoPos = fhmQs.size() > 0 ? 1 : 0;
    int indneg = fhmQs.size()>0 ? 2 : 0;
    int nflt = indneg + 1;
    Coeff stypeC = applequ.get(strType);
    for (int p=0; p<basicequ.length(); p++) {
      int[] indpp = FlArrayUtil.find(basicequ.getInd(), p);
      for (int indpq = 0; indpq < indpp.length; indpq++) {
        int[] indAdjSd = FlApiUtil.adjacentSubdomains(fem, mode, indpp[indpq]);
        
        // Built from the first neighbour, matching the first-neighbour choice for interior
        // boundaries; it is null only for boundaries with no neighbour, and those reach neither
        // tangentialProjection call.
        VarDataAssignOneOrZero zsrc = indAdjSd.length > 0 ? 
                  new VarDataAssignOneOrZero(vardata, indAdjSd[0], sDim) : null;
        
        if (indAdjSd.length == 1 &&
            !stypeC.get(indAdjSd[0]).getPlain(0,0).equals("none")) {
          if (hmpos.containsKey(new Integer(indAdjSd[0]))) {
            ind2[indpp[indpq]] = ((Integer)hmpos.get(new Integer(indAdjSd[0]))).intValue();
          }
          else {
            String tangentialProj = tangentialProjection(mode, zsrc, sdims);
            if (strDVol0 != null) 
              tangentialProj += "*"+strDVol0;
              
            hmdVol.put(new Integer(nflt), tangentialProj);
            hmpos.put(new Integer(indAdjSd[0]), new Integer(nflt));
            ind2[indpp[indpq]] = nflt++;
          }
          continue;
        }
        if ( (indAdjSd.length == 2) &&
            (! (stypeC.get(indAdjSd[0]).getPlain(0, 0).equals("none"))) &&
            (! (stypeC.get(indAdjSd[1]).getPlain(0, 0).equals("none")))) {
          if (hmneg.containsKey(new Integer(indAdjSd[0]))) {
            ind2[indpp[indpq]] = ( (Integer) hmneg.get(new Integer(indAdjSd[0]))).
                intValue();
          } else {
            String tangentialProj = tangentialProjection(mode, zsrc, sdims);
            if (strDVol0 != null)
              tangentialProj += "*" + strDVol0;

            hmdVol.put(new Integer(nflt), tangentialProj);
            hmneg.put(new Integer(indAdjSd[0]), new Integer(nflt));
            ind2[indpp[indpq]] = nflt++;
          }
          continue;
        }
        else if (fhmQs.size() > 0 && (indAdjSd.length == 2) &&
                 (!stypeC.get(indAdjSd[0]).getPlain(0,0).equals("none") ^ 
                  !stypeC.get(indAdjSd[1]).getPlain(0,0).equals("none"))) {
          int subd = indAdjSd[stypeC.get(indAdjSd[0]).getPlain(0, 0).equals("none") ? 0 : 1];
          ind2[indpp[indpq]] = indbnd[ud[0][indpp[indpq]]] != subd ? indneg : iBcoPos;
          hmdVol.put(new Integer(ind2[indpp[indpq]]), "1");
        } else {
          hmdVol.put(new Integer(0), "1");
          ind2[indpp[indpq]] = 0;
        }
      }
    }
    // vardata's boundary-level expressions are reordered with the same mapping as basicequ, so the
    // per-group arrays read below line up with the merged groups.
    int[][] indin = Equ.mergeInds(new int[][]{ind, ind2});
    basicequ.reorder(indin[1]);
    basicequ.setInd(indin[0]);
    
    vardata.reorder(sDim-1, indin[1]);
    
    // nom fixes one order of the fhmQs keys, used alike for strAss, strAssS and the final writes.
    String[] nom = (String[])fhmQs.getKeys(false);
    String[][] strAss = FlApiUtil.zeroStringArray(fhmQs.size(), 3);
    String strAssS[][] = new String[fhmQs.size()][basicequ.length()];
    for (int ii=0; ii<fhmQs.size(); ii++) {
      strAss[ii][1] = FlStringUtil.strReplace((String)fhmQs.get(nom[ii]), "#N", "un");
      strAss[ii][1] = FlStringUtil.strReplace(strAss[ii][1], "#OP", "up");
      strAss[ii][2] = FlStringUtil.strReplace((String)fhmQs.get(nom[ii]), "#N", "dn");
      strAss[ii][2] = FlStringUtil.strReplace(strAss[ii][2], "#OP", "down");
    }
    String[][] strQ1 = new String[strC.length][basicequ.length()];
    String[] strDVol1 = new String[basicequ.length()];
    // For each group, the area factor is the new one for labelled groups and otherwise the
    // existing strDVol expression; an expression array of length 1 applies to every group. strC
    // values become "0" on mapped groups, fhmQs templates are used only on mixed groups (labels 1
    // to indneg), and all other groups keep their existing expressions.
    for (int p=0; p<basicequ.length(); p++) {
      if (indin[2][p] > 0) {
        strDVol1[p] = (String)hmdVol.get(new Integer(indin[2][p]));
      } else {
        String[] myAssign = vardata.getExpr(sDim-1, strDVol);
        strDVol1[p] = myAssign[myAssign.length==1 ? 0 : p];
      }
      for (int ii=0; ii<strC.length; ii++) {
        if (indin[2][p] > indneg) {
          strQ1[ii][p] = "0";
        } else {
          String[] myAssign = vardata.getExpr(sDim-1, strC[ii]);
          strQ1[ii][p] = myAssign[myAssign.length==1 ? 0 : p];
        }
      }
      for (int ii=0; ii<fhmQs.size(); ii++) {
        if (indin[2][p] <= 0 || indin[2][p] > indneg) {
          String[] myAssign = vardata.getExpr(sDim-1, nom[ii]);
          strAssS[ii][p] = myAssign[myAssign.length==1 ? 0 : p];
        } else {
          strAssS[ii][p] = strAss[ii][indin[2][p]];
        }
      }
    }
    // Each variable is re-added with its full per-group array; the existing description of each
    // strC and fhmQs name is read back, and so is the dimension of each fhmQs name. strDVol gets a
    // fixed description.
    vardata.addVar(strDVol, sDim-1, 
                   "Area_integration_contribution", strDVol1);
    for (int ii=0; ii<strC.length; ii++)
      vardata.addVar(strC[ii], sDim-1, 
                   vardata.getDescr(sDim-1, strC[ii]), strQ1[ii]);
    for (int ii=0; ii<fhmQs.size(); ii++) {
      vardata.addVar(nom[ii], sDim-1, vardata.getDescr(sDim-1, nom[ii]), strAssS[ii]);
      vardata.setDimension(nom[ii], sDim-1, vardata.getDimension(sDim-1, nom[ii]));
    }
  }
  
  /**
   * Gives each pair its own group in both basicequ and applequ, then sets Qsj1, Qsj2, … of pair p
   * to the sum of two if terms on ispml. The first term is the template itself when this side has
   * ispml 0 and the destination side has 1. The second is the template taken through the
   * destination operator when this side has 1 and the destination has 0. Otherwise both terms are
   * 0.
   */
  public static void setBoundaryCurrentPairs(ApplEqu applequ, Fem fem, 
                                           FemEqu basicequ, String[] strQsname) {
    Pair[] pair = applequ.getPairs();
    // ind2 holds one label per pair, 0 to the pair count minus one; after the merge, both
    // equations are reordered and indexed by ind2 directly, so pair index p also names its group.
    int[] ind2 = FlArrayUtil.range(0, 1, pair.length-1);
    int[][] indin = Equ.mergeInds(new int[][]{basicequ.getInd(), applequ.getInd(), ind2});
    basicequ.reorder(indin[1]);
    basicequ.setInd(ind2);
    applequ.reorder(indin[2]);
    applequ.setInd(ind2);
    
    String[] strAss = new String[strQsname.length];
    Coeff[] bq1 = new Coeff[strQsname.length];
    for (int ii=0; ii<strQsname.length; ii++) {
      bq1[ii] = basicequ.getVar().get(applequ.getAssign("Qsj" + (ii+1)));
      // "#N" becomes "n" and "#OP" is dropped, so "Q#N#OP" becomes "Qn".
      strAss[ii] = FlStringUtil.strReplace(strQsname[ii], "#N", "n");
      strAss[ii] = FlStringUtil.strReplace(strAss[ii], "#OP", "");
    }
    for (int p=0; p<pair.length; p++) {
      String dstname = pair[p].getDstOperator().getName();
      for (int ii=0; ii<strQsname.length; ii++) {
        // Example, if getAssign returns "ispml" and the destination operator is "dst", with
        // template "Qn": "if(ispml==0&&dst(ispml)==1,Qn,0)+if(ispml==1&&dst(ispml)==0,dst(Qn),0)".
        String strA = "if("+applequ.getAssign("ispml")+"==0&&"+dstname+
          "("+applequ.getAssign("ispml")+")==1,"+strAss[ii]+",0)+if("+
          applequ.getAssign("ispml")+"==1&&"+dstname+"("+
          applequ.getAssign("ispml")+")==0,"+dstname+"("+strAss[ii]+"),0)";
        bq1[ii].set(p, new CoeffValue(strA));
      }
    }
    return;
  }

  /**
   * VarData variant: the same per-pair regrouping, applied to applequ only, with the expressions
   * replacing the fhmQs variables at boundary level.
   */
  public static void setBoundaryCurrentPairs(ApplMode mode, ApplEqu applequ, Fem fem, 
      VarData vardata, FlHashMap fhmQs) {
    int sDim = mode.getSDimMax();
    Pair[] pair = applequ.getPairs();
    int[] ind2 = FlArrayUtil.range(0, 1, pair.length-1);
    int[][] indin = Equ.mergeInds(new int[][]{applequ.getInd(), ind2});
    applequ.reorder(indin[1]);
    applequ.setInd(ind2);
    
    // Keeps vardata's boundary-level arrays aligned with the per-pair groups of applequ.
    vardata.reorder(sDim-1, indin[1]);
    
    String[] strAss = new String[fhmQs.size()];
    String[][] strA1 = new String[fhmQs.size()][applequ.length()];
    String[] nom = (String[])fhmQs.getKeys(false);
    for (int ii=0; ii<fhmQs.size(); ii++) {
      strAss[ii] = FlStringUtil.strReplace((String)fhmQs.get(nom[ii]), "#N", "n");
      strAss[ii] = FlStringUtil.strReplace(strAss[ii], "#OP", "");
    }
    for (int p=0; p<pair.length; p++) {
      String dstname = pair[p].getDstOperator().getName();
      for (int ii=0; ii<fhmQs.size(); ii++) {
        String strA = "if("+applequ.getAssign("ispml")+"==0&&"+dstname+
          "("+applequ.getAssign("ispml")+")==1,"+strAss[ii]+",0)+if("+
          applequ.getAssign("ispml")+"==1&&"+dstname+"("+
          applequ.getAssign("ispml")+")==0,"+dstname+"("+strAss[ii]+"),0)";
        strA1[ii][p] = strA;
      }
    }
    for (int ii=0; ii<fhmQs.size(); ii++) {
      vardata.addVar(nom[ii], sDim-1, vardata.getDescr(sDim-1, nom[ii]), strA1[ii]);
      vardata.setDimension(nom[ii], sDim-1, vardata.getDimension(sDim-1, nom[ii]));
    }
    return;
  }

  /**
   * Returns the area-scaling expression for a boundary of subdomain subd. When applequ has a
   * "PMLtype" coefficient, the result is built from the JT entries: in 3D it is the sum of the
   * three cyclic 2×2 minors (pairs 0–1, 1–2, 2–0) and starts with "+", in 2D it is the single
   * minor, and in 1D it is "1".
   */
  public static String tangentialProjection(ApplMode mode, 
                                         ApplEqu applequ, String[] sdims, int subd) {
    if (applequ.get("PMLtype") != null){
      String JF = "";
      if (sdims.length > 2) {
        for (int ii=0; ii < sdims.length; ii++) {
          JF += ("+("+
                mode.getAssign("JT"+sdims[ii]+sdims[ii]) + "*" + 
                mode.getAssign("JT"+sdims[(ii+1)%3]+sdims[(ii+1)%3]) + "-" + 
                mode.getAssign("JT"+sdims[ii]+sdims[(ii+1)%3]) + "*" + 
                mode.getAssign("JT"+sdims[(ii+1)%3]+sdims[ii]) + ")");
        }
      }
      else if (sdims.length > 1) {
        JF += ("("+
          mode.getAssign("JT"+sdims[0]+sdims[0]) + "*" + 
          mode.getAssign("JT"+sdims[1]+sdims[1]) + "-" + 
          mode.getAssign("JT"+sdims[0]+sdims[1]) + "*" + 
          mode.getAssign("JT"+sdims[1]+sdims[0]) + ")");
      }
      else {
        JF = "1";
      }
      return JF;
    }
    // Otherwise the result is detJ times the length of invJᵀ·n, where component ii is the sum over
    // jj of invJ(jj,ii)·n(jj). In 2D with names x, y it reads
    // "detJ*sqrt((invJxx*nx+invJyx*ny)^2+(invJxy*nx+invJyy*ny)^2)", with each name in its assigned
    // form.
    String[] n = Em_Util.getVectorAssign(mode, "n", sdims);
    String strNorm = "";
    for (int ii=0; ii<sdims.length; ii++) {
      String strF = "";
      for (int jj=0; jj<sdims.length; jj++) {
        strF += "+"+applequ.getAssignOrZero("invJ"+sdims[jj]+sdims[ii], subd)+"*"+n[jj];
      }
      strNorm += "+("+strF.substring(1)+")^2";
    }
    return mode.getAssign("detJ")+"*" +"sqrt("+strNorm.substring(1)+")";
  }

  /**
   * The same normal-based factor as the other overload, with invJ names read through vardatasrc
   * instead of the equation and no PMLtype branch.
   */
  public static String tangentialProjection(ApplMode mode, 
                                         AssignOrZero vardatasrc, String[] sdims) {
    String[] n = Em_Util.getVectorAssign(mode, "n", sdims);
    String strNorm = "";
    for (int ii=0; ii<sdims.length; ii++) {
      String strF = "";
      for (int jj=0; jj<sdims.length; jj++) {
        strF += "+"+vardatasrc.getAssignOrZero("invJ"+sdims[jj]+sdims[ii])+"*"+n[jj];
      }
      strNorm += "+("+strF.substring(1)+")^2";
    }
    return mode.getAssign("detJ")+"*" +"sqrt("+strNorm.substring(1)+")";
  }

  public static boolean[] addMappingVarData(Fem fem, ApplMode mode, VarData vardata) {
    return addMappingVarData(fem, mode, vardata, null);
  }
  
  /**
   * 
   * @param fem A Fem object.
   * @param mode The application mode.
   * @param vardata A VarData object to store the results.
   * @param applEM An application mode whose mapping variables are reused, or null.
   * @return The returned boolean[] indicates for each subdomain whether it
   *         uses stretched coordinates.
   */
  public static boolean[] addMappingVarData(Fem fem, ApplMode mode, VarData vardata, 
                                            ApplMode applEM) {
    // bCoord and pml have one entry per Stype group. When applEM is null, each group gets its own
    // mapping expressions; otherwise the mapping variables name applEM's variables and bCoord
    // stays all false.
    int sd = mode.getSDimMax();
    ApplEqu applequ = mode.getEqu(sd);
    String[] sdim = mode.getSDim().sDimCompute();
    String[] sdimda = mode.getSDim().defaultSDim().sDimCompute();
    int dim = mode.getSDim().getNSDims();
    Coeff stype = applequ.get("Stype");
    boolean[] bCoord = new boolean[stype.length()];
    String[] pml = new String[stype.length()];
    if (applEM == null) {
      String[] detJb = new String[stype.length()];
      String[][] S = new String[dim][stype.length()];
      String[][][] J = new String[stype.length()][dim][dim];
      String[][][] invJb = new String[stype.length()][dim][dim];
      String[] srcoord = new String[stype.length()];
      String[][] rcyl = FlApiUtil.emptyStringArray(stype.length(), dim);
      boolean boolAc = mode.getSDim().isAxisymmetric();
      String[] rStr    = new String[dim];
      String[] rStrCyl = new String[dim];
      String[][] invJb0  = new String[dim][dim];
      // rStr is the position relative to the source point, except that the first coordinate of an
      // axisymmetric mode is used as it is; rStrCyl holds the assigned rCyl names.
      for (int ii=0; ii<dim; ii++) {
        rStr[ii] = sdim[ii] + (boolAc&&ii==0 ? ""
                               : "-"+mode.getAssign("srcpnt"+sdim[ii]));
        rStrCyl[ii] = mode.getAssign("rCyl"+sdim[ii]);
        for (int jj = 0; jj < dim; jj++) {
          invJb0[ii][jj] = mode.getAssign("invJ"+sdim[ii]+sdim[jj]);
        }
      }
      
      for (int cp=0; cp<stype.length(); cp++) {
        // Types are compared in the form returned by get(), such as "(none)" and "(cyl)"; any type
        // other than "(none)" sets ispml to 1 for the group.
        String s = stype.get(cp).get();
        pml[cp] = s.equals("(none)") ? "0" : "1";
        String[] sTypsy = new String[dim];
        String srcoordtmp = "0";
        String dr  = "";
        bCoord[cp] = false;
        // The axis is the last coordinate direction in axisymmetric modes and is read from srcaxis
        // otherwise; its magnitude string is used as a divisor only in 3D.
        for (int ii = 0; ii < dim; ii++) {
          sTypsy[ii] = boolAc ? 
              (ii == dim-1 ? "1" : "0") :
                  Em_Util.getCoeffOrZero(mode, "srcaxis", cp, ii);
        }
        String sTyCoe = (dim==3) ? 
            FlApiUtil.magnitude(sTypsy) : "1";
        // dr is the radial distance. For "(cyl)" it is the radial coordinate in axisymmetric
        // modes, the in-plane distance from the source point in 2D, and the magnitude of rCyl in
        // 3D, where rcyl is the offset's part perpendicular to the axis and srcoordtmp its axial
        // coordinate. Other types use the distance from the source point.
        if (s.equals("(cyl)")){
          if (boolAc) {
            dr = mode.getSDim().getRadialAxis(); 
            rcyl[cp] = new String[]{dr, "0"};
            srcoordtmp = rStr[dim-1];
          }
          else if (dim==2) {
            dr = FlApiUtil.magnitude(rStr);
            rcyl[cp] = rStr;
          } 
          else if (dim>2) {
            dr = FlApiUtil.magnitude(rStrCyl);
            rcyl[cp] = FlApiUtil.addString("(", 
                              FlApiUtil.cross(sTypsy, 
                              FlApiUtil.cross(rStr, sTypsy)), ")/"+sTyCoe.substring(4));
            srcoordtmp = FlApiUtil.scalarProd(sTypsy, rStr);
          }
        }
        else {
          dr = FlApiUtil.magnitude(rStr);
        }
        
        // SRcoord = R0·dr/(R0+dr−r), using the first coordinate's S0 and Sd instead in
        // axisymmetric modes. It equals R0 at r = R0 and grows without bound as r nears R0+dr; R0
        // = 1, dr = 1, r = 1.5 gives 1/0.5 = 2.
        String name1 = mode.getAssign(boolAc ? "Sd"+sdim[0] : "dr");
        String name2 = mode.getAssign(boolAc ? "S0"+sdim[0] : "R0");
        srcoord[cp] = name2 + "*" + name1 + "/(" + name2 + "+"
            + name1 + "-" + dr +")";
        
        // dScoord collects the derivative entries used for the inverse; where a derivative stays
        // symbolic, it holds the assigned J name instead.
        String[][] dScoord = FlApiUtil.identityMatrix(dim, dim); // Will be used for invJ
        
        J[cp] = FlApiUtil.identityMatrix(dim, dim);
        // S starts as the plain coordinate, so directions that are not stretched keep an identity
        // row. "(coord)" stretches each enabled axis to srcpnt+|S0|·Sd/(S0+sign(S0)·Sd−offset);
        // with S0 = 1 and Sd = 1, offset 1 maps to 1 and offset 1.5 to 2.
        for (int ii=0; ii<dim; ii++) {
          S[ii][cp] = sdim[ii];
          if (s.equals("(coord)") && applequ.get("coordOn").get(cp).get(ii).equals("(1)")) {
            S[ii][cp] = mode.getAssign("srcpnt"+sdim[ii]) + "+abs(" + 
                mode.getAssign("S0"+sdim[ii]) + ")*" + mode.getAssign("Sd"+sdim[ii]) + 
                "/(" + mode.getAssign("S0" + sdim[ii]) + "+" + 
                "sign(" + mode.getAssign("S0"+sdim[ii]) + ")*"+mode.getAssign("Sd" + 
                sdim[ii]) + "-(" + rStr[ii] + "))";
            bCoord[cp] = true;
          }
          else if (s.equals("(userdef)")) {
            S[ii][cp] = mode.getAssign("user"+sdim[ii]);
            bCoord[cp] = true;
          }
          else if (s.equals("(cyl)")) { // Cylindrical, S is cylindric
            if (dim == 3) {
              if (applequ.get("rOn").get(cp).getInt() == 1) {
                S[ii][cp] = mode.getAssign("SRcoord") + "*" + 
                            rStrCyl[ii] + "/" + dr + "+";
              } else {
                S[ii][cp] = rStrCyl[ii] + "+";
              }
              if (applequ.get("coordOn").get(cp).get(dim-1).equals("(1)")) {
                S[ii][cp] += (sTypsy[ii] + "/" + sTyCoe + 
                  "*abs(" + mode.getAssign("S0" + sdim[dim-1]) + ")*" +
                  mode.getAssign("Sd" + sdim[dim-1]) + "/(" + 
                  mode.getAssign("S0" + sdim[dim-1]) + "+" +
                  "+sign(" + mode.getAssign("S0" + sdim[dim-1]) + ")*" +
                  mode.getAssign("Sd" + sdim[dim-1]) + "-(" +
                  srcoordtmp + ")/"+sTyCoe+")+");
              } else {
                S[ii][cp] += (sTypsy[ii] + "*(" + srcoordtmp + ")/" + 
                              sTyCoe.substring(4) + "+");
              }
              S[ii][cp] += mode.getAssign("srcpnt"+sdim[ii]);
              bCoord[cp] = true;
            } 
            else if (!boolAc) {
              S[ii][cp] = mode.getAssign("SRcoord") + "*(" + 
                  rStr[ii] + ")/" + dr + "+" + 
                  mode.getAssign("srcpnt"+sdim[ii]);
              bCoord[cp] = true;
            } 
            else if (boolAc){
              if (applequ.get("coordOn").get(cp).get(ii).equals("(1)")) {
                S[ii][cp] = ii == 0 ? mode.getAssign("SRcoord") : (
                    "abs(" + mode.getAssign("S0" + sdim[ii]) + ")*" + 
                    mode.getAssign("Sd" + sdim[ii]) + "/("+
                    mode.getAssign("S0" + sdim[ii]) + "+" +
                    "sign(" + mode.getAssign("S0" + sdim[ii]) + ")*" +
                    mode.getAssign("Sd" + sdim[ii]) + "-(" + srcoordtmp + "))");
                bCoord[cp] = true;
              }
            }
          }
          else if (s.equals("(sph)")) { // Spherical, S is spherical coordinate
            S[ii][cp] = mode.getAssign("srcpnt"+sdim[ii]) + "+" +
                        mode.getAssign("SRcoord") + "*(" + rStr[ii] + ")/" + dr;
            bCoord[cp] = true;
          }
          else if (s.equals("(rad)")) { // Radial, S is the radial coordinate
            S[ii][cp] = mode.getAssign("SRcoord");
            bCoord[cp] = true;
          }
          // J(ii,jj) is the derivative of S_ii along coordinate jj. For "(coord)" only the
          // diagonal is differentiated, because each stretched coordinate uses only its own
          // offset, so the off-diagonal identity entries stay. When diffOrZero returns a string
          // starting with "diff", J uses d(...) of the assigned S variable and dScoord uses the
          // assigned J name.
          for (int jj=0; jj < dim; jj++) {
            if (!s.equals("(coord)") || jj == ii) {
              J[cp][ii][jj] = FlApiUtil.diffOrZero(S[ii][cp], sdim[jj], sdim);
              if (J[cp][ii][jj].startsWith("diff")) {
                J[cp][ii][jj] = "d(" + mode.getAssign("S"+sdim[ii]) + "," + 
                                sdim[jj] + ")";
                dScoord[ii][jj] = mode.getAssign("J"+sdim[ii]+sdim[jj]);
              }
              else {
                dScoord[ii][jj] = J[cp][ii][jj];
              }
            }
          }
        }
        // Groups without a stretched coordinate get identity J and invJ, detJ "1", and empty
        // SRcoord and rCyl, so their mapping is the identity.
        if (bCoord[cp]) {
          detJb[cp] = FlApiUtil.determinant(J[cp]);
          if (dim == 1)
            invJb[cp][0][0] = "1/(" + dScoord[0][0] + ")";
          else
            invJb[cp] = FlApiUtil.inverse(dScoord, mode.getAssign("detJ"));
        }
        else {
          detJb[cp] = "1";
          J[cp]     = FlApiUtil.identityMatrix(dim, dim);
          invJb[cp] = FlApiUtil.identityMatrix(dim, dim);
          srcoord[cp] = "";
          rcyl[cp] = FlApiUtil.emptyStringArray(dim);
        }
      }
      // Guess variables are declared as "0" with dimension length, under the default dimension
      // names that guessDefaultSettings and setMappingDefaults also use. R0, dr and their guesses
      // exist only in non-axisymmetric modes.
      vardata.addCoeffVar("ispml",sd,"Is_the_domain_a_PML", 
          UnitSystem.DIMENSIONLESS, pml);
      if (dim == 3) {
        vardata.addVector("srcaxis", sd, mode.getCoeffDescr(sd, "srcaxis"));
      }
      vardata.addVector("srcpnt", sd, mode.getCoeffDescr(sd, "srcpnt"));
      vardata.addVector("user", sd, mode.getCoeffDescr(sd, "user"));
      vardata.addVector("Sd", sd, mode.getCoeffDescr(sd, "Sd"));
      vardata.addVector("S0", sd, mode.getCoeffDescr(sd, "S0"));
      if (!boolAc) {
        vardata.addCoeffVar("dr", sd, mode.getCoeffSpec(sd, "dr"));
        vardata.addCoeffVar("R0", sd, mode.getCoeffSpec(sd, "R0"));
        vardata.addVar("dr_guess", sd, "Width_in_radial_direction_default_guess", new String[]{"0"});
        vardata.setDimension("dr_guess", sd, "length");
        vardata.addVar("R0_guess", sd, "Inner_radius_default_guess", new String[]{"0"});
        vardata.setDimension("R0_guess", sd, "length");
      }
      vardata.addCoeffVar("SRcoord", sd, "Infinite_element_radial_coordinate", 
          "length", srcoord);
      
      for (int ii=0; ii<dim; ii++) {
        vardata.addVar("S"+sdim[ii], sd, "Infinite_element_coordinate_x#"+sdim[ii], S[ii]);
        vardata.addVar("S0"+sdimda[ii]+"_guess", sd, "Inner_coordinate_default_guess#"+sdim[ii], new String[]{"0"});
        vardata.setDimension("S0"+sdimda[ii]+"_guess", sd, "length");
        vardata.addVar("Sd"+sdimda[ii]+"_guess", sd, "Width_in_direction_default_guess#"+sdim[ii], new String[]{"0"});
        vardata.setDimension("Sd"+sdimda[ii]+"_guess", sd, "length");        
        vardata.addCoeffVar("rCyl"+sdim[ii], sd, "Infinite_element_r_cylindrical_vector#"+sdim[ii], 
            "length", FlApiUtil.permuteInd(rcyl,new int[]{stype.length(), dim})[ii]);
        vardata.setDimension("rCyl"+sdim[ii], sd, "length");
      }
      vardata.addCoeffVar("detJ", sd, "Infinite_element_transformation_matrix_determinant", "dimensionsless", detJb);
      // J and invJb are permuted so that, as indexed below, each matrix entry becomes one variable
      // with a value per group.
      J = FlApiUtil.permuteInd(J,new int[]{stype.length(), dim, dim});
      invJb = FlApiUtil.permuteInd(invJb,new int[]{stype.length(), dim, dim});
      for (int ii=0; ii<dim; ii++)
        for (int jj=0; jj<dim; jj++) {
          vardata.addCoeffVar("J"+sdim[ii]+sdim[jj], sd, 
            "Infinite_element_transformation_matrix#"+sdim[ii]+sdim[jj], 
            "dimensionsless", J[ii][jj]);
          vardata.addCoeffVar("invJ"+sdim[ii]+sdim[jj], sd, 
            "Infinite_element_inverse_transformation_matrix#"+sdim[ii]+sdim[jj], 
            "dimensionsless", invJb[ii][jj]);
        }
    } else {
      // With applEM, every variable is a single expression naming applEM's variable, so all groups
      // share its mapping; ispml, SRcoord and the guess variables are not defined in this branch.
      for (int cp=0; cp<stype.length(); cp++) {
        bCoord[cp] = false;
      }
      
      vardata.addCoeffVar("detJ", sd, "Infinite_element_transformation_matrix_determinant", 
        "dimensionsless", new String[]{applEM.getAssign("detJ")});
      for (int ii=0; ii<dim; ii++) {
        vardata.addVar("S"+sdim[ii], sd, "Infinite_element_coordinate_x#"+sdim[ii], 
               new String[]{applEM.getAssign("S"+sdim[ii])});
        for (int jj=0; jj<dim; jj++) {
          vardata.addCoeffVar("J"+sdim[ii]+sdim[jj], sd, 
               "Infinite_element_transformation_matrix#"+sdim[ii]+sdim[jj], 
               "dimensionsless", new String[]{applEM.getAssign("J"+sdim[ii]+sdim[jj])});
          vardata.addCoeffVar("invJ"+sdim[ii]+sdim[jj], sd, 
               "Infinite_element_inverse_transformation_matrix#"+sdim[ii]+sdim[jj], 
               "dimensionsless", new String[]{applEM.getAssign("invJ"+sdim[ii]+sdim[jj])});
        }
      }
    }
    return bCoord;
  }
  
  /**
   * Works on the highest space-dimension level.
   */
  public static String[] diffS(ApplMode mode, VarData data, 
                               String strC, String dir, boolean perComp) {
    return diffS(mode, data, strC, dir, mode.getSDimMax(), perComp);
  }
  
  /**
   * Builds the derivative of strC along stretched direction dir by the chain rule, as the sum over
   * coordinates ii of invJ(dir,ii) times the derivative along ii. With perComp set, there is one
   * string per group of level sd; otherwise the result is one plain derivative. Factors that
   * getAssignOneZero reports as "0" are dropped. When strC is a dimCompute name of level sd, the
   * derivative is written as strC, strL and the coordinate name instead of d(...), and a factor
   * "1" is omitted.
   */
  public static String[] diffS(ApplMode mode, VarData data, 
                               String strC, String dir, int sd, boolean perComp) {
    ApplEqu applequ = mode.getEqu(sd);
    String[] sdim = applequ.dimCompute();
    int ndim = mode.getSDim().getNSDims();
    
    boolean bB = false;
    for (int pp = 0; pp < sdim.length; pp++)
      bB |= strC.equals(sdim[pp]);
    // strL is "T" when sd is below the number of space dimensions, such as on boundaries, giving
    // names like "uTx".
    String strL = ndim > sd ? "T" : "";
    String[] sdimda = mode.getSDim().sDimCompute();
    String[] strRes = new String[applequ.length()];
    if (applequ.length() > 0 && perComp) {
      for (int cp=0; cp < applequ.length(); cp++) {
        strRes[cp] = "";
        for (int ii=0; ii<ndim; ii++) {
          String strA = getAssignOneZero(mode, data, 
                                 "invJ"+dir+sdimda[ii], cp);
          if (!strA.equals("0")) {
            if (bB) {
              strRes[cp] += 
                "+"+(strA.equals("1") ? "" : (strA+"*"))+strC+strL+sdimda[ii];
            } else {
              strRes[cp] += "+"+strA+"*d("+strC+","+sdimda[ii]+")";
            }
          }
        }
        // A single term only loses its leading "+", and several terms are wrapped in parentheses.
        // Example: with factors "1" and "0" and strC "u" among the names, the result is "ux"; with
        // non-trivial factors A and B it is "(A*ux+B*uy)".
        if (strRes[cp].indexOf("+", 1) < 0)
          strRes[cp] = strRes[cp].substring(1);
        else if (strRes[cp].length() > 0)
          strRes[cp] = "("+strRes[cp].substring(1)+")";
        else
          strRes[cp] = "0";
      }
    }
    else {
      // Without perComp, or when level sd has no groups, one unmapped derivative in direction dir
      // is returned.
      strRes = new String[1];
      if (bB) {
        strRes[0] = strC+strL+dir;
      } else {
        strRes[0] = "d("+strC+","+dir+")";
      }
    }
    return strRes;
  }
  
  public static String getAssignOneZero(ApplMode appl, VarData vardata, 
                                        String name, int p) {
    return getAssignOneZero(appl, vardata, name, p, true);
  }
  
  public static String getAssignOneZero(ApplMode appl, VarData vardata, 
                                        String name, int p, boolean booln1) {
    return getAssignOneZero(appl, vardata, name, appl.getSDimMax(), p, booln1);
  }
  
  /**
   * Returns "0" or "1" when the expression of name at level sdim for group p simplifies to that
   * value, and the assigned name otherwise; "1" is reported only when booln1 is set. A missing
   * variable or a failed simplification gives the assigned name.
   */
  public static String getAssignOneZero(ApplMode appl, VarData vardata, 
                                        String name, int sdim, int p, boolean booln1) {
    String[] strA = vardata.getExpr(sdim, name);
    if (strA == null)
      return appl.getAssign(name);
    // A single expression serves every group; p = 3 with one expression reads index 0.
    p = strA.length == 1 && p > 0 ? 0 : p;
    try{
      strA[p] = CoreUtil.simplify(strA[p]);
    } catch (Exception e) {
      return appl.getAssign(name);
    }
    if (strA[p].equals("0") || strA[p].equals("(0)"))
      return "0";
    else if (booln1 && (strA[p].equals("1") || strA[p].equals("(1)")))
      return "1";
    else
      return appl.getAssign(name);
  }
  
  /**
   * Add default expressions for S0, Sd, srcaxis and possibly dr and R0. Also
   * add the Stype = none coefficient.
   * 
   */
  public static void setMappingDefaults(ApplMode appl, 
                                        ApplEqu applequ, boolean boolAc) {
    // The defaults are the assigned "_guess" names for each default dimension name, which
    // guessDefaultSettings writes per group. srcaxis defaults to the third axis: (0,0,1) in 3D and
    // all zeros in fewer dimensions.
    String[] sdim = appl.getSDim().defaultSDim().sDimCompute();
    
    String[] qsxnum = new String[sdim.length];
    String[] sTypsy = new String[sdim.length];
    String[] qsy = new String[sdim.length];
    for (int ii = 0; ii < sdim.length; ii++) {
      qsxnum[ii] = appl.getAssign("S0"+sdim[ii]+"_guess");
      qsy[ii] = appl.getAssign("Sd"+sdim[ii]+"_guess");
      sTypsy[ii] = (ii==2) ? "1" : "0";
    }
    applequ.get("S0").setDefault(new CoeffValue(qsxnum));
    applequ.get("Sd").setDefault(new CoeffValue(qsy    ));
    applequ.get("srcaxis").setDefault(new CoeffValue(sTypsy));
    
    if (!boolAc) {
      applequ.get("R0").setDefault(new CoeffValue(appl.getAssign("R0_guess")));
      applequ.get("dr").setDefault(new CoeffValue(appl.getAssign("dr_guess")));
    }
    // Groups therefore start unmapped; guessDefaultSettings and the setBoundaryDvol variants skip
    // groups whose type reads "none".
    applequ.get("Stype").setDefault(new CoeffValue("none"));
  }
}
