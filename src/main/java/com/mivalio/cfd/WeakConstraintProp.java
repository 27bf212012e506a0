/*
 * Adds weak constraints for a normal-flow stress condition on top of the Lagrange multipliers that
 * the parent property sets up. compute first runs the parent, then acts only for three space
 * dimensions and equation nsd-1. For each qualifying domain it writes a sum of multiplier times
 * normal component into the constr and constrf coefficients. It then merges these coefficients
 * with those from boundary pairs and copies the merged constraint rows back, using CfdDimInfo to
 * find the multiplier names and rows.
 */
package com.mivalio.cfd;

import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.Equ;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.Pair;
import com.mivalio.util.FlException;

public class WeakConstraintProp extends LagrangeMultiplierProp {

    /**
     * Defaults the property to "off".
     */
    public WeakConstraintProp(int[] i, ApplMode am) {
        this(i, am, "off");
    }

    public WeakConstraintProp(int[] i, ApplMode am, String defProp) {
        super(i, am, defProp);
    }

    public void compute(Fem fem, Equ equ, ApplMode appl, int phType) throws FlException {
        // Add the Lagrange multiplier
        super.compute(fem, equ, appl, phType);

        // Write weak constraint
        if (get().equals("off"))
            return;

        // Extract data
        int sdim = appl.getNSDims();
        // With sdim 3 only equation 2 is handled; for any other dimension count or equation
        // nothing is done beyond the parent's multiplier setup.
        if (sdim == 3 && phType == sdim-1) {
            ApplEqu phEqu = appl.getEqu(phType);

            // Extract data
            String[] sDimComp = appl.getSDim().sDimCompute();
            CfdDimInfo dimInfo = ((CfdApplMode)appl).getDimInfo();

            // Get the weak constraints and the associated Lagrange multipliers
            FemEqu phFem = fem.getEqu(phType);
            Coeff femConstr = phFem.get("constr");
            Coeff femConstrf = phFem.get("constrf");

            Coeff constrType = phEqu.get("type");
            Coeff stressType = phEqu.get("stresstype");

            Pair[] nbrs = phFem.getPairs();

            // Build the weak constraint only where the stress condition with
            // normal flow is used and weak constraints are enabled
            String weakEqu, equf;
            weakEqu = equf = "";
            for (int i=0; i<phEqu.length(); i++) {
                String ctype = constrType.get(i).get();
                // A missing stresstype coefficient yields "", so the condition below fails for
                // that entry.
                String sctype = stressType!=null ? stressType.get(i).get() : "";
                // All three settings must match for entry i; otherwise its constraint rows keep
                // what the parent wrote.
                if (ctype.equals("(stress)") &&
                    sctype.equals("(ntotnflow)") &&
                    phEqu.get("weakconstr").get(i).get().equals("(1)")) {
                    String[] constraintVars = dimInfo.getWeakDimNames((NavierStokes)appl, 0);
                    int[] constraintInd = dimInfo.getWeakEquIndices((NavierStokes)appl, 0);
                    weakEqu = "";   // Sum of each multiplier times the matching normal component
                    // With multiplier names a, b, c and normals na, nb, nc this builds
                    // "+a*na+b*nb+c*nc"; constraintVars must hold at least sdim names.
                    for (int j=0; j<sdim; j++) {
                        weakEqu = weakEqu + "+" +
                            constraintVars[j] + "*" +
                            appl.getAssign("n" + sDimComp[j]);
                    }
                    // The expression goes into row constraintInd[0], column 0, and its test form
                    // into constrf at the same place.
                    femConstr.get(i).set(constraintInd[0], 0, weakEqu);
                    femConstrf.get(i).set(constraintInd[0], 0, "test(" + weakEqu + ")");
                }
            }

            // Merge
            Equ fullFem = new Equ(phType);
            // fullFem starts from phFem's indices and clones of the two coefficients. fem1 and
            // fem2 each hold one default entry with an index array as long as nbrs.
            fullFem.setInd(phFem.getInd());
            fullFem.set("constr", (Coeff) femConstr.clone());
            fullFem.set("constrf", (Coeff) femConstrf.clone());

            Equ fem1 = new Equ(phType);
            Equ fem2 = new Equ(phType);

            Coeff femEcEq = new Coeff("constr", phFem.get("constr").getSpec());
            Coeff femEcDisEq = new Coeff("constr", phFem.get("constr").getSpec());
            Coeff femLoadCEq = new Coeff("constrf", phFem.get("constrf").getSpec());
            Coeff femLoadCDisEq = new Coeff("constrf", phFem.get("constrf").getSpec());

            fem1.setInd(new int[nbrs.length]);
            femEcEq.set(0, femEcEq.getDefault());
            femLoadCEq.set(0, femLoadCEq.getDefault());
            fem1.set("constr", femEcEq);
            fem1.set("constrf", femLoadCEq);

            fem2.setInd(new int[nbrs.length]);
            femEcDisEq.set(0, femEcDisEq.getDefault());
            femLoadCDisEq.set(0, femLoadCDisEq.getDefault());
            fem2.set("constr", femEcDisEq);
            fem2.set("constrf", femLoadCDisEq);

            // prepareMergeCompute returns an int[][] in slot 0 and a boolean[] in slot 1, which
            // are cast and passed to mergeCompute together with the pairs.
            Object[] tmpObj = appl.prepareMergeCompute(fem, nbrs, phType,
                                                       fullFem.getInd().length,
                                                       appl.getPairEqu(phType).
                                                       getPairUsage());
            fullFem.mergeCompute(fem1, fem2,
                                (int[][])tmpObj[0], nbrs,
                                (boolean[]) tmpObj[1],
                                appl.mergeContactWithIf());

            // Add the weak constraints to the auxiliary variables
            int[][] constrInds = Equ.mergeInds(new int[][] {phFem.getInd(),
                                               fullFem.getInd()});

            // mergeInds returns the combined index list in slot 0, and in slots 1 and 2 the
            // reorderings for phFem and fullFem. phFem takes the combined list, and then each of
            // the two is reordered by its own map.
            phFem.setInd(constrInds[0]);
            phFem.reorder(constrInds[1]);
            fullFem.reorder(constrInds[2]);

            Coeff fullConstr = fullFem.get("constr");
            Coeff fullConstrf = fullFem.get("constrf");

            // Copies row constraintInd[0] of each merged entry back into femConstr and femConstrf.
            // The index does not depend on i, so the same row is used for every entry.
            for (int i=0; i<femConstr.length(); i++) {
                int[] constraintInd = dimInfo.getWeakEquIndices((NavierStokes)appl, 0);
                femConstr.get(i).set(constraintInd[0], 0, fullConstr.get(i).getPlain(constraintInd[0], 0));
                femConstrf.get(i).set(constraintInd[0], 0, fullConstrf.get(i).getPlain(constraintInd[0], 0));
            }
        }
    }
}
