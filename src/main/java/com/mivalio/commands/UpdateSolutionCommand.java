/*
 * Runs a workspace command against the extended mesh and solution stored under one tag.
 * evalOnServer first calls initDofInfo, which asks the mesh for its DOF info, checks the requested
 * DOF name and fills the dofNames and inds fields. copyValues relies on those fields, so that call
 * must come first. For type 2 the mesh assembles initial values from the expression, and
 * copySolutionValues merges the entries of the chosen DOF into the stored Stat, Dyn and Dyn1 value
 * sets before the solution is written back to the workspace. A missing mesh or solution yields
 * null rather than an error.
 */
package com.mivalio.commands;

import com.mivalio.server.FL;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlStringList;
import com.mivalio.util.MatrixExch;
import com.mivalio.util.Prop;
import com.mivalio.util.VMatrixExch;
import com.mivalio.xmesh.Solution;
import com.mivalio.xmesh.Xmesh;

/**
 *  Command that either lists the DOF names of an extended mesh (type 1)
 *  or recomputes the initial values of one DOF from an expression and
 *  writes them into the stored solution (type 2).
 *  The solution must have been previously generated and stored.
 */
public class UpdateSolutionCommand extends FlCommand {
    /**
     * Selects the branch in evalOnServer: 1 returns DOF names and 2 updates the solution; any
     * other value does nothing and returns null.
     */
    private int type;
    private String xfemTag;
    private String dofName;
    private String expr;
    /**
     * Set by initDofInfo; the position of dofName in this list, plus one, is the code that inds
     * uses for that DOF.
     */
    private FlStringList dofNames;
    /**
     * Per-entry DOF name code, converted from the doubles of the nameinds matrix; copyValues
     * indexes it with the stored solution's dof indices.
     */
    private int[] inds;

    public UpdateSolutionCommand(int type, String xfemTag,
                                 String dofName, String expr) {
        this.type = type;
        this.xfemTag = xfemTag;
        this.dofName = dofName;
        this.expr = expr;
    }

    public CommandOutput evalOnServer() throws FlException {
        switch (this.type) {
            case 1:
                // get DOF names
                Xmesh xmesh = FL.getWorkSpace().getXmesh(this.xfemTag);
                if (xmesh == null) {
                    return null;
                }
                // Throws Invalid_DOF_name when dofName is not a DOF of the mesh, so even a plain
                // listing needs a valid dofName.
                Prop dofs = initDofInfo(xmesh);
                String[] dofNames = dofs.getVectorString("names");
                CommandOutput res = new CommandOutput(1);
                res.set(0, dofNames);
                return res;

            case 2:
                // recalc initial u, and put in solution
                xmesh = FL.getWorkSpace().getXmesh(this.xfemTag);
                if (xmesh == null) {
                    return null;
                }
                dofs = initDofInfo(xmesh);

                // solution
                Solution sol = FL.getWorkSpace()
                    .getSolution(this.xfemTag);
                if (sol == null) {
                    return null;
                }

                int lts = sol.sizeTList();
                Prop solProp = sol.getExch();

                // compute the initial values from the expression
                Prop init = new Prop();
                init.initSolution("u", sol);
                // The solution numbers for the assembly are built from the size of the stored time
                // list.
                init.initVectorInt("solnum", FlArrayUtil.range(0,1,lts-1));
                init.initVectorString("init",
                                      new String[] {this.dofName, this.expr});
                Xmesh initXmesh = xmesh;
                // The assembled exchange supplies the valDyn1, valDyn and dvalDyn1 sets that
                // copySolutionValues reads.
                Prop props = initXmesh.assemInit(init).getExch();

                // Each call writes into solProp only the entries of the chosen DOF, so other DOFs
                // keep their stored values.
                copySolutionValues(solProp, props, "Stat");
                copySolutionValues(solProp, props, "Dyn");
                copySolutionValues(solProp, props, "Dyn1");
                sol.setExch(solProp);
                FL.getWorkSpace().setSolution(this.xfemTag, sol);
                break;
        }
        return null;
    }

    /**
     * Requests only the dofs output from xmeshInfo, which fills meshInfo, and returns that
     * sub-prop; as side effects it sets dofNames and inds.
     */
    private Prop initDofInfo(Xmesh xmesh) throws FlException {
        Prop metaProp = new Prop();
        String[] outs = new String[1];
        outs[0] = "dofs";
        metaProp.setVectorString("out", outs);
        Prop meshInfo = new Prop();
        xmesh.xmeshInfo(metaProp, meshInfo);
        Prop dofs = meshInfo.getProp("dofs");
        this.dofNames = new FlStringList(dofs.getVectorString("names"));
        if (!this.dofNames.contains(this.dofName)) {
            throw new FlException("Invalid_DOF_name");
        }
        MatrixExch nameinds = dofs.getMatrixExch("nameinds");
        double[] val = nameinds.getVal();
        this.inds = new int[val.length];
        for (int i = 0; i < val.length; i++) {
            this.inds[i] = (int)val[i];
        }
        return dofs;
    }

    // valStat, valDyn, valDyn1, dvalDyn1
    private void copySolutionValues(Prop solProp, Prop props, String type)
        throws FlException {
        // prefer valDyn1, fall back to valDyn when it is empty
        VMatrixExch vals2 = props.getVMatrixExch("valDyn1");
        // An empty first slot of valDyn1 means no Dyn1 values were assembled, so valDyn becomes
        // the source for all three sets.
        if (vals2.getDim(0)[0] == 0) {
            vals2 = props.getVMatrixExch("valDyn");
        }

        // The static set is a single matrix, so only slot 0 of the assembled values is copied into
        // it, and only when it has rows.
        if (type.equals("Stat")) {
            // a single value vector
            MatrixExch vals1 = solProp.getMatrixExch("val" + type);
            int[] dofs = solProp.getVectorInt("dof" + type);
            if (vals1.getDim()[0] > 0) {
                double[] val2 = vals2.getVal(0);
                double[] val1 = vals1.getVal();
                copyValues(val2, vals2.isReal(0), val1, vals1.isReal(), dofs);
                vals1.setVal(val1);
                solProp.setMatrixExch("val" + type, vals1);
            }
        } else {
            VMatrixExch vals1 = solProp.getVMatrixExch("val" + type);
            int[] dofs = solProp.getVectorInt("dof" + type);
            // Slot i of the stored set draws from slot i of the assembled set, and the result is
            // set back into the same slot.
            for (int i = 0; i < vals1.getLen(); i++) {
                // The first empty slot ends the copy of the value slots.
                if (vals1.getDim(i)[0] <= 0) {
                    break;
                }
                // copy the new values of the DOF into the stored solution
                double[] val2 = vals2.getVal(i);
                double[] val1 = vals1.getVal(i);

                copyValues(val2, vals2.isReal(i), val1, vals1.isReal(i), dofs);

                vals1.setVal(val1, i);
            }
            solProp.setVMatrixExch("val" + type, vals1);
            if (type.equals("Dyn1")) {
                // also copy dvals
                VMatrixExch dvals1 = solProp.getVMatrixExch("dval" + type);
                VMatrixExch dvals2 = props.getVMatrixExch("dvalDyn1");
                for (int i = 0; i < dvals1.getLen(); i++) {
                    // Stops at the first slot that is empty in either set, leaving the method
                    // without the write-back below.
                    if (dvals1.getDim(i)[0] <= 0 || dvals2.getDim(i)[0] <= 0) {
                        return;
                    }
                    double[] val2 = dvals2.getVal(i);
                    double[] val1 = dvals1.getVal(i);
                    copyValues(val2, dvals2.isReal(i), val1,
                               dvals1.isReal(i), dofs);
                    dvals1.setVal(val1, i);
                }
                solProp.setVMatrixExch("dval" + type, dvals1);
            }
        }
    }

    private void copyValues(double[] val2, boolean real2,
                            double[] val1, boolean real1,
                            int[] dofs) {
        // indexOf is zero-based while inds holds one-based codes; for example, a dofName third in
        // the list gives ind1 = 3, and only entries whose inds value is 3 are copied.
        int ind1 = this.dofNames.indexOf(this.dofName) + 1;
        // real into real, real into complex with zero imaginary part,
        // complex values as (re, im) pairs
        if (real2 && real1) {
            // Real data is one double per entry: stored entry j takes the assembled value at
            // global index dofs[j].
            for (int j = 0; j < dofs.length; j++) {
                if (this.inds[dofs[j]] == ind1) {
                    val1[j] = val2[dofs[j]];
                }
            }
        } else if (real2 && !real1) {
            // A complex target stores entry j as (re, im) at 2j and 2j+1; a real source sets re
            // and clears im.
            for (int j = 0; j < dofs.length; j++) {
                if (this.inds[dofs[j]] == ind1) {
                    val1[2 * j] = val2[dofs[j]];
                    val1[2 * j + 1] = 0;
                }
            }
        } else if (!real2) {
            // A complex source is read as a pair at 2*dofs[j] and 2*dofs[j]+1 and copied into the
            // pair at 2j and 2j+1.
            for (int j = 0; j < dofs.length; j++) {
                if (this.inds[dofs[j]] == ind1) {
                    val1[2 * j] = val2[2 * dofs[j]];
                    val1[2 * j + 1] = val2[2 * dofs[j] + 1];
                }
            }
        }

    }
}
