/*
 * Turns the farfield coefficient of an application mode's boundary equations into kernel elements
 * for a far-field calculation. createElems first calls createNormalCoeff, which uses
 * partitionFaces to split the far-field boundaries by normal orientation and reorders the boundary
 * equation in place. It then copies, for each group, the farfield row naming the given variable
 * into per-space coefficients with a signed normal added. Each filled space becomes a boundary Equ
 * inside a kernel element from createKernelElem. Subclasses can change the elements, the
 * coefficient layout and the reading of a far-field type through createKernelElem, toCoeffValues
 * and usesFarType.
 */
package com.mivalio.em;

import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.DomainClassifier;
import com.mivalio.api.server.Elem;
import com.mivalio.api.server.Equ;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FullCoeffSpec;
import com.mivalio.api.server.KernelElem;
import com.mivalio.api.server.MaxwellElem;
import com.mivalio.api.server.ScalarCoeffSpec;
import com.mivalio.api.server.VarData;
import com.mivalio.geom.GeomInfo;
import com.mivalio.util.FlApiUtil;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlIntList;
import com.mivalio.util.FlStringList;
import com.mivalio.util.FlStringUtil;
import com.mivalio.view.GeomAdj;

import java.util.ArrayList;

public class FarFieldElemBuilder {
    protected ApplMode mode;
    
    public FarFieldElemBuilder() {
    }
    
    public Elem[] createElems(ApplMode mode, ApplEqu appl, String var,
            Fem fem) {
        this.mode = mode;
        
        int nSDims = mode.getSDimMax();
        
        String[] v = mode.getSDim().sDimCompute();
        // Default coordinate names, used to build the symmetry and symtype coefficient names; v
        // holds the current names used for the normal components.
        String[] dvars = mode.getSDim().defaultSDim().sDimCompute();
        Coeff farfield = appl.get("farfield");
        
        boolean be2D = mode.getSDim().isAxisymmetric();
        // In the axisymmetric case the symmetry loop starts at the second coordinate, so
        // symType[0] stays 0.
        int symdim = be2D ? 1 : 0;
        // symType and fartype are shared by all groups: a later group with the variable overwrites
        // what an earlier one set.
        int[] symType = new int[nSDims];
        String fartype = "";
        
        Coeff se = new Coeff(var, new FullCoeffSpec(5,1,""));
        Coeff sh = new Coeff(var, new FullCoeffSpec(5,1,""));
        Coeff[] space = new Coeff[]{se, sh};
        // Must run before the group loop, because it regroups appl in place; group i of the
        // returned coefficient holds 0 or 1 for the regrouped group i.
        Coeff norms = createNormalCoeff(mode, var, appl, fem, farfield, null);
        
        String[] prefix = new String[]{"", "-"};

        for (int i = 0; i < appl.length(); i++) { // Loops over equations
        
            CoeffValue vec = farfield.get(i);
            String[] vcomp = new String[vec.length()];
            
            for (int j = 0; j < vec.length(); j++) {
                vcomp[j] = vec.getPlain(j, 0);
            }

            // Row whose first entry is the variable name, or -1 when this group has no far-field
            // entry for it.
            int vindex = FlStringUtil.indexOf(vcomp, var);
            String[][] vlist = null;
            
            if (vec.length() > 0 && vindex != -1) {
                
                // One slot more than the row has entries, because slot 3 is kept for the normal
                // vector built below.
                vlist = new String[vec.length(vindex)+1][];
                int elem = 0;
                
                for (int j = 0; j < vec.length(vindex); j++) {
                    
                    String list = vec.getPlain(vindex, j);
                    int l1 = 0, l2;
                    FlStringList temp = new FlStringList();
                    
                    // Split the space separated expressions
                    while (l1 < list.length()) {
                        // Searching from l1+1 keeps a space that sits at l1, so "a b" gives "a"
                        // and "b", while "a  b" gives "a" and " b".
                        l2 = list.indexOf(" ", l1+1);
                        l2 = l2 != -1 ? l2 : list.length();
                        temp.add(list.substring(l1, l2));
                        l1 = l2 + 1;
                        elem++;
                    }
                    
                    // Entries 0 to 2 keep their slot and entry 3 moves to slot 4.
                    vlist[j+(j == 3 ? 1 : 0)] = temp.toArray();
                    
                }

                // One normal component per space dimension, each the assigned name of n plus a
                // coordinate, with the group's sign; e.g. in 2D with x, y and norm 1 the slot
                // holds "-" before the assigned nx and ny.
                if (nSDims == 1) {    
                    vlist[3] = new String[]{(prefix[norms.get(i).getInt()]) + mode.getAssign(new StringBuffer().append("n").append(v[0]).toString())};
                } else if (nSDims == 2)  {
                    vlist[3] = new String[]{(prefix[norms.get(i).getInt()]) + mode.getAssign(new StringBuffer().append("n").append(v[0]).toString()), 
                                            (prefix[norms.get(i).getInt()]) + mode.getAssign(new StringBuffer().append("n").append(v[1]).toString())};
                } else if (nSDims == 3) {
                    vlist[3] = new String[]{(prefix[norms.get(i).getInt()]) + mode.getAssign(new StringBuffer().append("n").append(v[0]).toString()), 
                                            (prefix[norms.get(i).getInt()]) + mode.getAssign(new StringBuffer().append("n").append(v[1]).toString()), 
                                            (prefix[norms.get(i).getInt()]) + mode.getAssign(new StringBuffer().append("n").append(v[2]).toString())};
                }  
                    
            } else {
                vlist = FlApiUtil.zeroStringArray(5, 0);
            }

            // The number of values returned decides how many spaces are filled; this version
            // returns one, so only se is set.
            CoeffValue[] val = toCoeffValues(vlist);

            for (int j = 0; j < val.length; j++) { // Loop over E and H
                space[j].set(i, val[j]);
            }
            
            // Symmetry types and the far-field type are read only from groups that have the
            // variable, at its row position.
            if (vindex != -1) {

                for (int j = symdim; j < nSDims; j++) {
                    boolean out = appl.get(new StringBuffer().append("symmetry").append(dvars[j]).toString()).get(i).getInt(vindex) == 1;
                    if (out) {
                        symType[j] = appl.get(new StringBuffer().append("symtype").append(dvars[j]).toString()).get(i).getInt(vindex);
                    }
                }
                
                if (usesFarType()) {
                    fartype = appl.get("fartype").get(i).getPlain(vindex, 0);
                }
                
            }
            
        }

        Equ equ;
        ArrayList elemList = new ArrayList();

        // Stops at the first space without groups, so sh gives an element only after se does.
        for (int i = 0; i < space.length && space[i].length() > 0; i++) {
            
            equ = new Equ(nSDims-1) {
                public void zeroOut(Fem fem, boolean[] sm, boolean[] em) {}
            };

            equ.set(var, space[i]);
            equ.setInd(appl.getInd());
            
            // Defaults to the dimension, e.g. "3D"; a TETM or TETMS field property gives TE for
            // the first space and TM for the second, any other field value its first two
            // characters.
            String kernelType = nSDims + "D";
            
            if (mode.getProp("field") != null && (mode.getProp("field").equals("TETM") || mode.getProp("field").equals("TETMS"))) {
                kernelType = i == 0 ? "TE" : "TM";
            } else if (mode.getProp("field") != null) {
                kernelType = mode.getProp("field").get().substring(0, 2);
            }

            KernelElem elem = createKernelElem(mode, kernelType,
                    fartype, var, symType, nSDims, fem);
            elem.addEqu(equ, nSDims-1);
            elemList.add(elem);
            
        }
        Elem[] elemArr = new Elem[elemList.size()];
        elemList.toArray(elemArr);
        
        return elemArr;
    }
    
    /**
     * Derivative variables are var followed by each coordinate, e.g. E with x, y, z gives Ex, Ey,
     * Ez; the order passed is twice mode.maxSOrder(fem) and the wave number is the assigned k0.
     */
    protected KernelElem createKernelElem(ApplMode mode, String kernelType,
            String fartype, String var, int[] symType, int nSDims, Fem fem) {
        
        MaxwellElem elem = new MaxwellElem();
        
        String[] dvars = new String[nSDims];
        String[] vars = mode.getSDim().sDimCompute();
        
        for (int i = 0; i < nSDims; i++) {
            dvars[i] = new StringBuffer().append(var).append(vars[i]).toString();
        }
        
        elem.setMaxwell(new StringBuffer().append(mode.getSDimMax()).append("D").toString(), dvars, mode.maxSOrder(fem)*2, 
                mode.getAssign("k0"), symType, nSDims-1);
        
        return elem;
    }

    protected CoeffValue[] toCoeffValues(String[][] vals) {
        CoeffValue ev = new CoeffValue(vals);
        return new CoeffValue[]{ev};
    }
    
    public String getDescription() {
        return "Far-Field_descr";
    }
    
    public String[] getSymmetryOptions() {
        final String symPEC = "Symmetric_H_field_(PEC)";
        final String symPMC = "Symmetric_E_field_(PMC)";
        return new String[]{symPEC, symPMC};
    }

    /**
     * Slot 1 collects the assigned nxE names and slot 2 the assigned nxcurlE names, each followed
     * by a space, e.g. "nxEx nxEy " in 2D; slots 0 and 3 keep emptyStringArray's entries.
     * FarFieldEquTable uses slots 1 to 3 as column defaults.
     */
    public String[] getBoundaryExprs(ApplMode mode) {
        
        String[] cmp = mode.getSDim().sDimCompute();
        String[] rhsLabels = FlApiUtil.emptyStringArray(4);
        
        for (int i = 0; i < mode.getNSDims(); i++ ) {
            rhsLabels[1] += mode.getAssign(new StringBuffer().append("nxE").append(cmp[i]).toString()) + " ";
            rhsLabels[2] += mode.getAssign(new StringBuffer().append("nxcurlE").append(cmp[i]).toString()) + " ";
        }
        
        return rhsLabels;
    }

    public boolean usesFarType() {
        return false;
    }

    /* Splits the connected set of faces "ind" into two sets. */
    public int[][] partitionFaces(int[] ind, GeomInfo geom,
                                 int[] common) throws FlException {

        GeomAdj adj = geom.getAdj();
        // ud[0] and ud[1] give the domain on each side of a face, negative for none; faces are
        // split by their orientation relative to the domains they share. ind must not be empty.
        int[][] ud = geom.getUD();

        int sDim = geom.getSDim();
          
        FlIntList[] vind = new FlIntList[2];
        for (int i = 0; i < 2; i++) {
            vind[i] = new FlIntList();
        }
            
        // Faces of ind that are also in common seed partition 0 and the first of them starts the
        // search; otherwise ind[0] alone does.
        int[] vnum1 = FlArrayUtil.intersect(ind, common);
        int v1;
        if (vnum1.length > 0) {
            v1 = vnum1[0];
            vind[0].addAll(vnum1);
        } else {
            v1 = ind[0];
            vind[0].add(v1);
        }
        
        // Find unassigned faces connected to the first partition.

        while (vind[0].size() + vind[1].size() < ind.length) {
            int vp;
            // vp is the partition oriented like v1: a common face maps to 1 when its ud[0] side
            // has no domain, any other face to the partition it is in.
            if (FlArrayUtil.contains(common, v1)) {
                vp = ud[0][v1] < 0 ? 1 : 0; 
            } else {
                vp = vind[0].contains(v1) ? 0 : 1;
            }
            // For each side k of v1 with a domain d, unplaced faces of ind with d on side k join
            // vp, those with d on the other side join the opposite partition; e.g. ud[0][v1]=5
            // sends a face with ud[0]=5 to vp and one with ud[1]=5 to the other.
            for (int k = 0; k < 2; k++) {
                if (ud[k][v1] < 0)
                    continue;
                int[] t1 = FlArrayUtil.find(ud[k], ud[k][v1]);
                vind[vp].addAll(FlArrayUtil.setdiff(FlArrayUtil.intersect(ind, t1),
                                               FlArrayUtil.union(vind[0].toArray(), vind[1].toArray())));
                int[] t2 = FlArrayUtil.find(ud[(k+1) % 2], ud[k][v1]);
                vind[(vp+1) % 2].addAll(
                    FlArrayUtil.setdiff(FlArrayUtil.intersect(ind,t2),
                                        FlArrayUtil.union(vind[0].toArray(), vind[1].toArray())));
            }
              
            // Start up on the next face
            if (vind[0].size() + vind[1].size() < ind.length) {
                int[] dind0 = FlArrayUtil.setdiff(ind,
                    FlArrayUtil.union(vind[0].toArray(), vind[1].toArray()));
                // Locate an unplaced face that shares an edge with v1
                int v2 = -1;
                // First unplaced face sharing an edge with v1; if none does, next stays -1 and v2
                // is the last unplaced face.
                int next = -1;
                for (int i = 0; i < dind0.length; i++) {
                    v2 = dind0[i];
                    // Find the edges the two faces have in common
                    int[] t1 = adj.getAdjacent(sDim-1, sDim-2, v1);
                    int[] t2 = adj.getAdjacent(sDim-1, sDim-2, v2);
                    int[] t3 = FlArrayUtil.intersect(t1, t2);
                    next = t3.length > 0 ? t3[0] : -1;
                    if (next != -1)
                        break;
                }
                int[] facesToTest = null;
                if (next > -1) {
                    // Faces outside the set that share the common edge are candidates
                    int[] t3 = adj.getAdjacent(sDim-2, sDim-1, next);
                    facesToTest = FlArrayUtil.setdiff(t3, ind);
                } else {
                    facesToTest = new int[0];
                }

                int[] cdoms = new int[] {ud[0][v1]};
                int[] cset = new int[] {v1};

                // Trace around the common edge until a domain of v2 is reached
                while (cdoms.length == 1 && cset.length == 1
                        && ud[0][v2] != cdoms[0] && ud[1][v2] != cdoms[0]
                        && (cdoms[0] != -1)) {
                    // Each step crosses the single candidate face bounding the current domain,
                    // other than the one just crossed, into the domain beyond it; the walk starts
                    // at v1's ud[0] domain and stops when v2 touches the domain, the domain is -1,
                    // or a step finds zero or several faces or domains.
                    cset = FlArrayUtil.setdiff(FlArrayUtil.intersect(facesToTest,
                            adj.getAdjacent(sDim, sDim-1, cdoms[0])), cset);
                    if (cset.length == 1)
                        cdoms = FlArrayUtil.setdiff(adj.getAdjacent(sDim-1, sDim, cset[0]), cdoms);
                }

                // v2 joins vp when the reached domain is its ud[0] side and the other partition
                // when it is its ud[1] side, then becomes the next start.
                if (cdoms.length == 1 && cset.length == 1) {
                    if (cdoms[0] == ud[0][v2]) {
                        vind[vp].add(v2);
                    } else if (cdoms[0] == ud[1][v2]) {
                        vind[(vp+1) % 2].add(v2);
                    }
                    v1 = v2;
                } else {
                    throw new FlException(new StringBuffer().append("Failed to locate all faces").toString());
                }
            }
        }
        return new int[][] {vind[0].toArray(), vind[1].toArray()};
    }
    
    /**
     * Returns a two-group scalar coefficient, values 0 and 1, reordered onto the new grouping;
     * appl's index and values, and varData's boundary data when given, are regrouped as a side
     * effect.
     */
    public Coeff createNormalCoeff(ApplMode mode, String var, ApplEqu appl,
                                   Fem fem, Coeff coeff, VarData varData) {
        
        boolean[] dom = mode.getEqu(mode.getNSDims()).getUsage();        
        boolean[][] domainUsage = new boolean[][]{dom};
        boolean[] between = new boolean[]{false};
        // Converts the domain usage of the mode's domain equation into a per-boundary 0/1 usage.
        domainUsage = DomainClassifier.domainUsage(fem, domainUsage, between, mode.getNSDims()-1, mode.getNSDims());
        int[] bnd = FlArrayUtil.boolean2Int(domainUsage[0]);
        
        Coeff norms = new Coeff("n_"+var, new ScalarCoeffSpec());
        int[] allnindex = new int[bnd.length];
        
        FlIntList exIndex = new FlIntList();
        for (int i = 0; i < coeff.length(); i++) {
            CoeffValue vec = coeff.get(i);
            String[] temp = new String[vec.length()];
            for (int j = 0; j < vec.length(); j++) {
                temp[j] = vec.getPlain(j, 0);
            }
            int indx = FlStringUtil.indexOf(temp, var);
            if (indx != -1) {
                // Boundaries mapped by appl's group index to a group whose farfield value has a
                // row for the variable.
                exIndex.addAll(FlArrayUtil.find(appl.getInd(), i));
            }
        }
        
        if (exIndex.toArray().length > 0) {          
            int[] port = null;
            try {
                // Faces of the second partition get 1, the rest keep 0; used boundaries serve as
                // the common faces.
                port = partitionFaces(exIndex.toArray(), fem.getGeomInfo(), FlArrayUtil.find(bnd))[1];
                FlArrayUtil.setInd(allnindex, port, 1);  
            } catch (FlException e) {
                // If partitioning fails, every boundary gets 1, so all normals are negated.
                allnindex = FlArrayUtil.add(new int[bnd.length], 1);
            }
        }

        // merged[0] becomes appl's group index, and merged[1] and merged[2] reorder appl and norms
        // so group i of each refers to the same boundaries.
        int[][] merged = Equ.mergeInds(new int[][]{appl.getInd(), allnindex});
        norms.set(0, new CoeffValue(0));
        norms.set(1, new CoeffValue(1));
        appl.setInd(merged[0]);
        appl.reorder(merged[1]);
        if (varData != null) {
            varData.reorder(mode.getNSDims()-1, merged[1]);
        }
        norms.reorder(merged[2]);
        
        return norms;
        
    }
    
}
