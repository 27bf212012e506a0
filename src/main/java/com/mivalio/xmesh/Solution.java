package com.mivalio.xmesh;

import com.mivalio.util.FlException;
import com.mivalio.util.MatrixExch;
import com.mivalio.util.Prop;
import com.mivalio.util.VMatrixExch;

import java.io.Serializable;

/**
 * The solution of a model on an extended mesh: for each entry of its list (a time, a parameter
 * value or an eigenvalue) the values of all degrees of freedom. Its type is 0 stationary, 1
 * parametric, 2 time dependent or 3 eigenvalue; mcase is the mesh case it was solved on.
 */
public class Solution implements Serializable {
    private static final long serialVersionUID = 1L;
    private int type;
    private int mcase;
    private double[][] vals;
    private double[] tlistRe;
    private double[] tlistIm;
    private String[] pname;
    private boolean reacf;
    private boolean adj;
    private boolean sens;
    private boolean fsens;

    /** An empty stationary solution, to be filled by {@link #setExch}. */
    public Solution() {
        this(0, 0, new double[0][0], new double[0], null, new String[0]);
    }

    /**
     * @param vals one row of all degrees of freedom per list entry
     * @param tlistRe the list (real parts), tlistIm its imaginary parts (null: real)
     */
    public Solution(int type, int mcase, double[][] vals, double[] tlistRe, double[] tlistIm, String[] pname) {
        this.type = type;
        this.mcase = mcase;
        this.vals = vals;
        this.tlistRe = tlistRe;
        this.tlistIm = tlistIm;
        this.pname = pname;
    }

    /** Sets which derived results the solver also stored: reaction forces, adjoint, sensitivities. */
    public void setResults(boolean reacf, boolean adj, boolean sens, boolean fsens) {
        this.reacf = reacf;
        this.adj = adj;
        this.sens = sens;
        this.fsens = fsens;
    }

    public int getType() {
        return type;
    }

    public int getMCase() {
        return mcase;
    }

    /** The number of degrees of freedom. */
    public int getNGdofFull() {
        return vals.length == 0 ? 0 : vals[0].length;
    }

    /** The number of entries of the list (solutions stored). */
    public int sizeTList() {
        return vals.length;
    }

    public double[] getTListRe() {
        return tlistRe.clone();
    }

    /** The imaginary parts of the list (eigenvalues), zeros for a real list. */
    public double[] getTListIm() {
        return tlistIm != null ? tlistIm.clone() : new double[tlistRe.length];
    }

    /** The names of the parameters of a parametric solution. */
    public String[] getPName() {
        return pname;
    }

    /** The values of the degrees of freedom of list entry k. */
    public double[] getValues(int k) {
        return vals[k].clone();
    }

    public boolean hasReacf() {
        return reacf;
    }

    public boolean hasAdj() {
        return adj;
    }

    public boolean hasSens() {
        return sens;
    }

    public boolean hasFsens() {
        return fsens;
    }

    /**
     * The solution in exchange form: "tlist" (the list, complex where it has imaginary parts),
     * "valDyn" with "dofDyn" (one value vector per entry, all degrees of freedom), the empty
     * "valStat"/"dofStat" and "valDyn1"/"dvalDyn1" of second-order time solutions.
     */
    public Prop getExch() {
        Prop p = new Prop();
        int n = getNGdofFull();
        boolean real = tlistIm == null;
        MatrixExch t = new MatrixExch(new int[] {1, tlistRe.length}, real);
        double[] tv = new double[real ? tlistRe.length : 2 * tlistRe.length];
        for (int i = 0; i < tlistRe.length; i++) {
            if (real) {
                tv[i] = tlistRe[i];
            } else {
                tv[2 * i] = tlistRe[i];
                tv[2 * i + 1] = tlistIm[i];
            }
        }
        t.setVal(tv);
        p.setMatrixExch("tlist", t);
        VMatrixExch dyn = new VMatrixExch(2, vals.length);
        for (int k = 0; k < vals.length; k++) {
            dyn.setDim(new int[] {n, 1}, true, k);
            dyn.setVal(vals[k].clone(), k);
        }
        p.setVMatrixExch("valDyn", dyn);
        int[] dofs = new int[n];
        for (int i = 0; i < n; i++)
            dofs[i] = i;
        p.setVectorInt("dofDyn", dofs);
        p.setMatrixExch("valStat", new MatrixExch(new int[] {0, 1}, true));
        p.setVectorInt("dofStat", new int[0]);
        VMatrixExch empty = new VMatrixExch(2, 1); // one slot without values: none of second order
        empty.setDim(new int[] {0, 1}, true, 0);
        p.setVMatrixExch("valDyn1", empty);
        p.setVMatrixExch("dvalDyn1", empty);
        p.setVectorInt("dofDyn1", new int[0]);
        return p;
    }

    /**
     * Takes the solution back from exchange form (as getExch gives it, optionally with "solType",
     * "mCase", "pname" and "ngdofFull"); the value rows are resized to the list and the number
     * of degrees of freedom.
     */
    public void setExch(Prop p) throws FlException {
        if (p.got("solType"))
            type = p.getInt("solType");
        if (p.got("mCase"))
            mcase = p.getInt("mCase");
        if (p.got("pname"))
            pname = new String[] {p.getString("pname")};
        if (p.got("tlist")) {
            MatrixExch t = p.getMatrixExch("tlist");
            double[] tv = t.getVal();
            int m = t.isReal() ? tv.length : tv.length / 2;
            tlistRe = new double[m];
            tlistIm = t.isReal() ? null : new double[m];
            for (int i = 0; i < m; i++) {
                tlistRe[i] = t.isReal() ? tv[i] : tv[2 * i];
                if (!t.isReal())
                    tlistIm[i] = tv[2 * i + 1];
            }
        }
        int n = p.got("ngdofFull") ? p.getInt("ngdofFull") : dofCount(p, getNGdofFull());
        if (vals.length != tlistRe.length || getNGdofFull() != n) {
            double[][] nv = new double[tlistRe.length][n];
            for (int k = 0; k < nv.length && k < vals.length; k++)
                System.arraycopy(vals[k], 0, nv[k], 0, Math.min(n, vals[k].length));
            vals = nv;
        }
        if (p.got("valDyn")) {
            VMatrixExch dyn = p.getVMatrixExch("valDyn");
            int[] dofs = p.getVectorInt("dofDyn");
            for (int k = 0; k < dyn.getLen() && k < vals.length; k++) {
                double[] v = dyn.getVal(k);
                for (int i = 0; i < dofs.length && i < v.length; i++)
                    vals[k][dofs[i]] = v[i];
            }
        }
    }

    /** The number of degrees of freedom needed to hold n and every dof of "dofDyn". */
    private static int dofCount(Prop p, int n) throws FlException {
        if (p.got("dofDyn"))
            for (int d : p.getVectorInt("dofDyn"))
                n = Math.max(n, d + 1);
        return n;
    }
}
