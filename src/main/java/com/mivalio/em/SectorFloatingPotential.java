/*
 * Adds sector symmetry to a floating-potential feature; each named group has an nsect count, read
 * from the boundary pair equation. setVarData checks that count. For each group with at least two
 * sectors, addSectorMaps builds a pair of ElMapExtr operator sets that rotate positions by
 * multiples of 2π/nSect. addSectorConstraints writes constraint and weak expressions that
 * reference operators named by the same src2dst_sect/dst2src_sect pattern with the sector number
 * and group position. Both methods therefore rely on the same getNames order and sector numbering.
 */
package com.mivalio.em;

import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.CplEqu;
import com.mivalio.api.server.ElMapExtr;
import com.mivalio.api.server.Equ;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.ShapeCoeffSpec;
import com.mivalio.api.server.VarData;
import com.mivalio.api.server.VariableExpression;
import com.mivalio.api.server.VectorVariable;
import com.mivalio.server.FlParser;
import com.mivalio.server.FlParserException;
import com.mivalio.util.FlApiUtil;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlIntList;
import com.mivalio.util.FlStringUtil;

import java.util.ArrayList;
import java.util.HashMap;

public class SectorFloatingPotential extends FloatingPotential {

  public SectorFloatingPotential(Fem fem, ApplMode m) {
    super(fem, m);
  }

  public void setVarData(VarData data) throws FlException {
    int sdim = mode.getSDimMax();
    String[] groups = getNames();
    if (groups.length == 0) return;
    for (int i = 0; i < groups.length; i++) {
      int gIndex = Integer.parseInt(groups[i]);         // Group nr in the model
      // Each group name must parse as an integer and indexes the nsect coefficient; a count above
      // 50 raises an error that names the count and the group.
      CoeffValue val = (mode.getPairEqu(sdim-1)).get("nsect").get(gIndex);
      int nSect = FlParser.parseInt(val.getPlain(0, 0));
      if (nSect > 50)
        raiseError("Maximum_number_of_sector_is_50", new String[] {"Number_of_sectors", "Group"},
              new String[] {Integer.toString(nSect), groups[i]}, new int[0]);
    }
  }

  public void addSectorMaps(ArrayList ops) throws FlParserException {
    int sdim = mode.getSDimMax();
    // indices for equationsystem
    int[] ind_extr = mode.getEqu(sdim-1).getInd();
    String frame = fem.getSpatialFrame();
    int ndim = fem.getNSDims();
    int geoNbr = fem.getGeomNumber();
    VectorVariable position = new VectorVariable(fem.getSDim(frame).sDimCompute());
    VectorVariable zvec = new VectorVariable(new String[]{"0", "0", "1"});

    String[] groups = getNames();
    HashMap map_h = getMap(0);
    HashMap map_p = getMap(5);
    ElMapExtr eme;
    Equ eme_equ;
    for (int i = 0; i < groups.length; i++) { // Loop over sector sets
      int gIndex = Integer.parseInt(groups[i]);         // Group nr in the model
      CoeffValue val = (mode.getPairEqu(sdim-1)).get("nsect").get(gIndex);
      // Create two sets of maps, one for each direction
      int nSect = FlParser.parseInt(val.getPlain(0, 0));    // Value of nsect in group
      // A group with fewer than two sectors gets no operators.
      if (nSect < 2) continue;

      // First process src2dst operators, then dst2src
      for (int k1 = 0; k1 < 2; k1++) {
        boolean normalDir = (k1==0);       // We treat src2dst operators
        String pre = normalDir ? "src2dst_sect" : "dst2src_sect";
        String[] opNames = new String[nSect];

        // inds for transformed sets
        String[] setNames = new String[nSect];
        ArrayList thetas = new ArrayList();

        // Inds for different sectors of source group
        int[] subArr = normalDir ? 
            ((FlIntList)map_h.get(groups[i])).toArray() : ((FlIntList)map_p.get(groups[i])).toArray();

        // Create N operators, op_N(x,y,z) = op_(N-1)(Rot(x,y,z,delta))
        int[][] equInds = new int[opNames.length][];
        for (int k2 = 0; k2 < opNames.length; k2++) {
          opNames[k2] = mode.getAssign(pre + k2 + "_op" + i);
          // For example, nSect = 4 in the src2dst pass gives angles 0, -π/2, -π and -3π/2 for
          // operators 0 to 3.
          double theta = normalDir ? 
              -2*Math.PI*k2/nSect : 2*Math.PI*k2/nSect;
          // 2D models rotate in the plane; otherwise positions rotate about the z axis held in
          // zvec.
          VectorVariable rotPos = ndim == 2 ? position.rotate2D(Double.toString(theta)) :
            position.rotate(zvec, Double.toString(theta));
          // Operator 0 is the unrotated sector and gets null instead of a transformed position.
          // addSectorConstraints only refers to operators 1 onward.
          thetas.add(k2 == 0 ? null : rotPos.toArray());
          setNames[k2] = Integer.toString(k2+1);
          equInds[k2] = new int[ind_extr.length];
          // Every operator gets the same row: an array as long as the boundary equation's index,
          // with the group's entries from subArr set to 1.
          FlArrayUtil.setInd(equInds[k2], subArr, 1);
        }
        eme = new ElMapExtr(frame);
        // zeroOut is overridden with an empty body, so a request to zero this coupling equation's
        // coefficients changes nothing.
        eme_equ = new CplEqu(sdim-1){
          public void zeroOut(Fem fem, boolean[] needNames, boolean[] needCoeff) {
          }
        };
        Coeff mapSrc = new Coeff("src", new ShapeCoeffSpec());
        // The first merged row becomes the coupling equation's index. Each later row supplies src
        // entry k2 as the positions FlArrayUtil.find returns, shifted by one.
        int[][] fullInds = Equ.mergeInds(equInds);
        eme_equ.setInd(fullInds[0]);
        for (int k2 = 0; k2 < fullInds.length-1; k2++) {
          // Offset 0, expression = dofvalue
          int[] ceInd = FlArrayUtil.add(FlArrayUtil.find(fullInds[k2+1]), 1); 
          mapSrc.set(k2, new CoeffValue(ceInd));
        }
        eme_equ.set("src", mapSrc);
        eme.addOps(opNames, eme_equ, ndim);

        // geom nbr to extract from, same as the sector operators
        eme.setGeom(geoNbr);
        // Indices for variables
        eme.addVar("dstmap", setNames);
        eme.setTransExpr(thetas);
        // Each group with two or more sectors adds two ElMapExtr objects to ops, src2dst first.
        ops.add(eme);
      }
    }
  }

  public void addSectorConstraints(FemEqu fequ, ApplEqu equ) throws FlParserException {
    String[] groups = getNames();
    // dependent variables
    String[] sdim = equ.dimCompute(); 
    // vector with dimension length
    int me = sdim.length;
    VectorVariable sdimVar = new VectorVariable(sdim);
    // A non-ideal constraint type changes the constrf test for source-side entries below.
    boolean nonId = mode.getProp("constrtype").equals("non-ideal");
    
    Coeff fq = fequ.get("g");
    Coeff fq_sad = fequ.get("q");
    Coeff af = fequ.get("weak");
    Coeff dcoff1 = fequ.get("constr");
    Coeff dcoff2 = fequ.get("constrf");
    for (int i = 0; i < groups.length; i++) {
      int gIndex = Integer.parseInt(groups[i]);         // Group nr in the model
      // Get the set of offset indices for this group
      FlIntList srcSet = (FlIntList)getMap(0).get(groups[i]);
      FlIntList dstSet = (FlIntList)getMap(5).get(groups[i]);
      // Map 0 holds the source entries, map 5 the destination entries and map 3 the direction
      // strings; only dirs[0] is checked for antisector.
      String[] dirs = (String[])getMap(3).get(groups[i]);

      // Create two sets of constraints, one for each direction
      CoeffValue val = (mode.getPairEqu(mode.getSDimMax()-1)).get("nsect").get(gIndex);
      int nSect = FlParser.parseInt(val.getPlain(0, 0));    // Value of nsect in group
      // Fewer than two sectors means no operators, so no constraints.
      if (nSect < 2) continue;
      // With antisector, odd sectors use u + op(u) instead of u - op(u), so the sign alternates
      // from sector to sector.
      boolean antiSec = dirs[0].equals("antisector");

      VariableExpression feExpr = new VariableExpression(mode, sdim.length); // full expr
      VariableExpression fqExpr = new VariableExpression(mode, sdim.length); // for q-coeff
      VariableExpression faExpr = new VariableExpression(mode, sdim.length); // for q-coeff
      if (nSect > 1) {
        String br = "";
        fqExpr.append("if(");
        faExpr.append("if(");
        // Worked case, nSect = 3 and group 0, with op1 and op2 as the src2dst names and u as the
        // dependent-variable vector: fqExpr becomes if(op1||op2,0,#). feExpr becomes
        // if(op1,u-op1(u),if(op2,u-op2(u),#)), and br adds its two closing brackets.
        for (int k1 = 1; k1 < nSect; k1++) {
          String name_q = "src2dst_sect" + k1 + "_op" + i;
          String name_a = "dst2src_sect" + k1 + "_op" + i;
          br += ")";
          if (k1 > 1) { fqExpr.append("||");faExpr.append("||"); }
          fqExpr.appendVar(name_q);
          faExpr.appendVar(name_a);
          feExpr.append("if(").appendVar(name_q).append(",").appendVector(sdimVar).append(antiSec && (k1%2 > 0) ? "+" : "-").
                appendVar(name_q).append("(").appendVector(sdimVar).append(")," );
        }
        // # is later replaced by the original coefficient, so g, q and weak become 0 where an
        // operator applies and keep their value elsewhere.
        fqExpr.append(",0,#)");
        faExpr.append(",0,#)");
        feExpr.append("#").append(br);
      }
      // Outer2 loop over dofs in equ
      // For each dof, either set feExpr or fqExpr
      FlIntList tmpDof = new FlIntList();
      // Variables are recorded per group and applied by a single extendInd call at the end of each
      // group iteration.
      HashMap indexMap = new HashMap();
      HashMap exprMap = new HashMap();

      // Must extract constraints for one variable at a time
      for (int dof = 0; dof < fequ.length(); dof++) {
        // Loop over the dofs of this dependent variable
        int[] dofs = FlArrayUtil.find(equ.getInd(), dof);
        String[][] fq_dof = new String[dofs.length][me];
        String[][] fq_sad_dof = new String[dofs.length][me];
        String[][] af_dof = new String[dofs.length][me];
        String[][] dcoff1_dof = new String[dofs.length][me];
        String[][] sadConstr_dof = new String[dofs.length][0];
        boolean dirichlet = false;
        for (int k2 = 0; k2 < dofs.length; k2++) {
          boolean trafoDof = false;
          // Destination entries take the nested feExpr constraint and have g, q and weak gated by
          // fqExpr; their constrf entry tests that same constraint.
          if (dstSet.contains(dofs[k2])) {
            // Dof in destination group, use src2dst operators
            sadConstr_dof[k2] = new String[me];
            for (int k3 = 0; k3 < me; k3++) {
              dcoff1_dof[k2][k3] = FlStringUtil.strReplace(feExpr.toString(), 
                  "#", dcoff1.get(dof).getPlain(k3, 0));
              sadConstr_dof[k2][k3] = "test(" + dcoff1_dof[k2][k3] + ")";
              fq_dof[k2][k3] = FlStringUtil.strReplace(fqExpr.toString(), 
                  "#", fq.get(dof).getPlain(k3, 0));
              fq_sad_dof[k2][k3] = FlStringUtil.strReplace(fqExpr.toString(), 
                  "#", fq_sad.get(dof).getPlain(k3, 0));
              af_dof[k2][k3] = FlStringUtil.strReplace(fqExpr.toString(), 
                  "#", af.get(dof).getPlain(k3, 0));
            }
            trafoDof = true;
          } else if (srcSet.contains(dofs[k2])) {
            // Dof in source group, use dst2src operators
            sadConstr_dof[k2] = new String[me];
            for (int k3 = 0; k3 < me; k3++) {
              dcoff1_dof[k2][k3] = FlStringUtil.strReplace(faExpr.toString(), 
                  "#", dcoff1.get(dof).getPlain(k3, 0));
              sadConstr_dof[k2][k3] =
                (nonId && !dcoff1_dof[k2][k3].equals("0")) ? "test(" + 
                    FlStringUtil.strReplace(faExpr.toString(), "#", "-" + sdim[k3]) + ")" :
                        "test(" + dcoff1_dof[k2][k3] + ")";
              fq_dof[k2][k3] = FlStringUtil.strReplace(faExpr.toString(), 
                  "#", fq.get(dof).getPlain(k3, 0));
              fq_sad_dof[k2][k3] = FlStringUtil.strReplace(faExpr.toString(), 
                  "#", fq_sad.get(dof).getPlain(k3, 0));
              af_dof[k2][k3] = FlStringUtil.strReplace(faExpr.toString(), 
                  "#", af.get(dof).getPlain(k3, 0));
            }
            trafoDof = true;
          }
          // Entries outside both sets keep their original coefficients and an empty constrf row. A
          // variable is recorded only if at least one of its entries lies in a set.
          if (trafoDof) {
            dirichlet = true;
          } else {
            for (int k3 = 0; k3 < me; k3++) {
              fq_dof[k2][k3] = fq.get(dof).getPlain(k3, 0);
              fq_sad_dof[k2][k3] = fq_sad.get(dof).getPlain(k3, 0);
              af_dof[k2][k3] = af.get(dof).getPlain(k3, 0);
              dcoff1_dof[k2][k3] = dcoff1.get(dof).getPlain(k3, 0);
            }
          }
        }
        // To facilitate redimensioning, some temp variables
        if (dirichlet) {
          // The five expression arrays are stored in the same order as the coefficients passed to
          // extendInd: q, g, weak, constr, then the constrf tests.
          tmpDof.add(dof);
          indexMap.put(new Integer(dof), dofs);
          exprMap.put(new Integer(dof), 
              new String[][][] {fq_sad_dof, fq_dof, af_dof, dcoff1_dof, sadConstr_dof});
        }
      }
      // Extend the equations for constraints
      FlApiUtil.extendInd(tmpDof.toArray(), indexMap,
          new Coeff[] {fq_sad, fq, af, dcoff1, dcoff2}, exprMap, fequ);
    }
  }
}
