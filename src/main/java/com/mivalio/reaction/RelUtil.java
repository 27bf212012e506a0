package com.mivalio.reaction;

import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlException;

/**
 * Equilibrium reactions in a species balance. The stoichiometry has one row per reaction and one
 * column per species. The rows in equilSel are reactions in equilibrium: their rates are unknown,
 * and each has a slave species (slaveSel, in the same order) whose balance is replaced by an
 * algebraic equilibrium equation. The other reactions are kinetic, with known rates r0 in row
 * order. The balances of the free species are combined with those of the slave species so that
 * the unknown equilibrium rates drop out.
 */
public class RelUtil {

    /**
     * Eliminates the equilibrium rates. Species are ordered free first (ascending), then the
     * slave species in slaveSel order; with nFree free species and nKin kinetic reactions it
     * returns
     * <ul>
     * <li>[0] the equilibrium stoichiometry in that species order (equilibria by species),</li>
     * <li>[1] the combination matrix E (nFree by species): row i is free species i's balance plus
     * multiples of the slave balances, so that E times the transposed equilibrium stoichiometry is
     * zero (E = [I W], W = -(S_slave^-1 S_free)^T),</li>
     * <li>[2] the transposed kinetic stoichiometry in that species order (species by nKin), so
     * that E * [2] * r0 are the reaction terms of the combined balances.</li>
     * </ul>
     * Throws FlException when there are no reactions, an index is out of range or repeated,
     * equilSel and slaveSel differ in length, no species is left free or the slave species do not
     * determine the equilibrium rates (singular block).
     */
    public static double[][][] elimination(double[][] stoich, int[] equilSel, int[] slaveSel)
            throws FlException {
        if (stoich.length == 0 || equilSel.length != slaveSel.length)
            throw new FlException("Equilibrium_equations_are_not_consistent.");
        int nSpec = stoich[0].length;
        checkIndices(equilSel, stoich.length);
        checkIndices(slaveSel, nSpec);
        int nEq = equilSel.length;
        int[] free = FlArrayUtil.setdiff(FlArrayUtil.range(0, 1, nSpec - 1), slaveSel);
        if (free.length == 0)
            throw new FlException("Equilibrium_equations_are_not_consistent.");
        int[] order = FlArrayUtil.merge(new int[][] {free, slaveSel});
        int[] kinetic = FlArrayUtil.setdiff(FlArrayUtil.range(0, 1, stoich.length - 1), equilSel);

        double[][] equil = new double[nEq][nSpec];
        for (int e = 0; e < nEq; e++)
            for (int m = 0; m < nSpec; m++)
                equil[e][m] = stoich[equilSel[e]][order[m]];

        double[][] elim = new double[free.length][nSpec];
        for (int i = 0; i < free.length; i++)
            elim[i][i] = 1;
        if (nEq > 0) {
            // S_slave W^T = -S_free: the weights of the slave balances for each free species.
            double[][] sSlave = new double[nEq][nEq];
            double[][] sFree = new double[nEq][free.length];
            for (int e = 0; e < nEq; e++) {
                for (int s = 0; s < nEq; s++)
                    sSlave[e][s] = equil[e][free.length + s];
                for (int i = 0; i < free.length; i++)
                    sFree[e][i] = -equil[e][i];
            }
            if (isSingular(sSlave))
                throw new FlException("Equilibrium_equations_are_not_consistent.");
            double[][] w = FlArrayUtil.solveLinSystem(sSlave, sFree);
            for (int i = 0; i < free.length; i++)
                for (int s = 0; s < nEq; s++)
                    elim[i][free.length + s] = w[s][i] + 0.0; // no -0.0 in the expressions
        }

        double[][] rates = new double[nSpec][kinetic.length];
        for (int m = 0; m < nSpec; m++)
            for (int k = 0; k < kinetic.length; k++)
                rates[m][k] = stoich[kinetic[k]][order[m]];
        return new double[][][] {equil, elim, rates};
    }

    /**
     * Whether the equilibrium data fit together: every stoichiometry row has repreDim species
     * entries, there is one algebraic equation per slave species, r0 is empty or holds one rate per
     * kinetic reaction, and the elimination succeeds.
     */
    public static boolean checkConsistencyEquil(double[][] stoich, int[] equilSel, int[] slaveSel,
                                                String[] algEqu, String[] r0, int repreDim) {
        for (int i = 0; i < stoich.length; i++)
            if (stoich[i].length != repreDim)
                return false;
        if (algEqu.length != slaveSel.length
                || r0.length != 0 && r0.length != stoich.length - equilSel.length)
            return false;
        try {
            elimination(stoich, equilSel, slaveSel);
        } catch (FlException e) {
            return false;
        }
        return true;
    }

    private static void checkIndices(int[] ind, int n) throws FlException {
        for (int i = 0; i < ind.length; i++)
            if (ind[i] < 0 || ind[i] >= n || FlArrayUtil.indexOf(ind, ind[i]) != i)
                throw new FlException("Equilibrium_equations_are_not_consistent.");
    }

    /** Gaussian elimination with partial pivoting; a pivot below 1e-10 of the largest entry. */
    private static boolean isSingular(double[][] a) {
        int n = a.length;
        double[][] m = new double[n][];
        double scale = 0;
        for (int i = 0; i < n; i++) {
            m[i] = a[i].clone();
            for (int j = 0; j < n; j++)
                scale = Math.max(scale, Math.abs(a[i][j]));
        }
        for (int k = 0; k < n; k++) {
            int p = k;
            for (int i = k + 1; i < n; i++)
                if (Math.abs(m[i][k]) > Math.abs(m[p][k]))
                    p = i;
            if (Math.abs(m[p][k]) <= 1e-10 * scale || scale == 0)
                return true;
            double[] t = m[k]; m[k] = m[p]; m[p] = t;
            for (int i = k + 1; i < n; i++) {
                double f = m[i][k] / m[k][k];
                for (int j = k; j < n; j++)
                    m[i][j] -= f * m[k][j];
            }
        }
        return false;
    }
}
