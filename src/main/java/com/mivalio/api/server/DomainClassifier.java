package com.mivalio.api.server;

import java.util.HashSet;

/**
 * Classifies the entities of a model for an application mode: boundaries are exterior (type 0)
 * or interior (3, active domains on both sides); boundaries of identity pairs are type 50.
 */
public class DomainClassifier {

    /** For each boundary of the model, 0 (exterior), 3 (a domain on both sides) or 50 (of an identity pair). */
    public static int[] boundaries(Fem fem) {
        int[][] ud = fem.getUD();
        int[] t = new int[ud[0].length];
        for (int b = 0; b < t.length; b++)
            t[b] = ud[0][b] >= 0 && ud[1][b] >= 0 ? 3 : 0;
        for (Pair p : fem.getPairs(fem.getNSDims() - 1))
            for (int[] side : new int[][] {p.getSrcDomains(), p.getDstDomains()})
                for (int b : side)
                    if (b >= 0 && b < t.length)
                        t[b] = 50;
        return t;
    }

    /**
     * For each usage array of the entities of dimension fromEdim, the usage of the entities of
     * dimension edim: a boundary is used next to a used domain; with border false, not between a
     * used and an unused domain.
     */
    public static boolean[][] domainUsage(Fem fem, boolean[][] usages, boolean[] border, int edim, int fromEdim) {
        boolean[][] r = new boolean[usages.length][];
        if (edim == fromEdim) {
            for (int k = 0; k < usages.length; k++)
                r[k] = usages[k].clone();
            return r;
        }
        int[][] ud = fem.getUD();
        int n = fem.getNDom(edim);
        for (int k = 0; k < usages.length; k++) {
            r[k] = new boolean[n];
            boolean b = border == null || k >= border.length || border[k];
            for (int e = 0; e < n; e++) {
                if (edim != fem.getNSDims() - 1 || e >= ud[0].length) {
                    r[k][e] = any(usages[k]);
                    continue;
                }
                int dn = ud[0][e];
                int up = ud[1][e];
                boolean uDn = dn >= 0 && dn < usages[k].length && usages[k][dn];
                boolean uUp = up >= 0 && up < usages[k].length && usages[k][up];
                boolean between = dn >= 0 && up >= 0 && uDn != uUp;
                r[k][e] = (uDn || uUp) && (b || !between);
            }
        }
        return r;
    }

    private static boolean any(boolean[] u) {
        for (int i = 0; i < u.length; i++)
            if (u[i])
                return true;
        return false;
    }

    /**
     * The type of each entity of dimension edim for the mode: a boundary is 3 between two of its
     * domains, 2 beside one (exterior), else 0.
     */
    public int[] getDomainTypes(ApplMode mode, Fem fem, int edim) {
        int n = fem.getNDom(edim);
        int[] t = new int[n];
        if (edim != fem.getNSDims() - 1)
            return t;
        ApplEqu dom = mode.getEqu(mode.getSDimMax());
        boolean[] used = dom == null ? null : dom.getUsage();
        int[][] ud = fem.getUD();
        for (int e = 0; e < n && e < ud[0].length; e++) {
            boolean dn = ud[0][e] >= 0 && (used == null || (ud[0][e] < used.length && used[ud[0][e]]));
            boolean up = ud[1][e] >= 0 && (used == null || (ud[1][e] < used.length && used[ud[1][e]]));
            t[e] = dn && up ? 3 : dn || up ? 2 : 0;
        }
        return t;
    }

    /** Like getDomainTypes, with the entities of identity pairs of type 50. */
    public int[] getPairTypes(ApplMode mode, Fem fem, int edim) {
        int[] t = getDomainTypes(mode, fem, edim);
        HashSet<Integer> inPair = new HashSet<Integer>();
        Pair[] p = fem.getPairs(edim);
        for (int i = 0; i < p.length; i++) {
            for (int d : p[i].getSrcDomains())
                inPair.add(Integer.valueOf(d));
            for (int d : p[i].getDstDomains())
                inPair.add(Integer.valueOf(d));
        }
        for (int e = 0; e < t.length; e++)
            if (inPair.contains(Integer.valueOf(e)))
                t[e] = 50;
        return t;
    }

    /** Whether an entity type is of a kind. */
    public boolean isOfType(int type, int kind) {
        return type == kind;
    }
}
