package com.mivalio.sme;

import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.DomainClassifier;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.Pair;

/**
 * Helpers of modes that switch a physics on per domain with a flag coefficient (such as
 * "electricalon" of piezoelectric domains).
 */
public class PiezoUtil {

    private PiezoUtil() {
    }

    /**
     * For each entity of dimension edim, whether it touches an active domain (of dimension
     * fromEdim) of the mode whose flag coefficient is on.
     */
    public static boolean[] domainUsage(ApplMode mode, Fem fem, int edim, int fromEdim, String flag) {
        boolean[] on = flagged(mode, fromEdim, flag);
        if (edim == fromEdim)
            return on;
        return DomainClassifier.domainUsage(fem, new boolean[][] {on}, new boolean[] {mode.getBorder()},
            edim, fromEdim)[0];
    }

    /** For each pair, whether both of its sides touch flagged domains of the mode. */
    public static boolean[] pairUsageByCoeff(ApplMode mode, Fem fem, Pair[] pairs, String flag) {
        int top = mode.getSDimMax();
        boolean[] use = domainUsage(mode, fem, top - 1, top, flag);
        boolean[] res = new boolean[pairs.length];
        for (int p = 0; p < pairs.length; p++)
            res[p] = mode.pairConnectedByUsage(pairs[p], use);
        return res;
    }

    private static boolean[] flagged(ApplMode mode, int edim, String flag) {
        ApplEqu equ = mode.getEqu(edim);
        boolean[] used = equ.getUsage();
        Coeff c = equ.get(flag);
        int[] ind = equ.getInd();
        for (int d = 0; c != null && d < used.length; d++)
            used[d] &= ind[d] >= 0 && c.get(ind[d]).getInt() == 1;
        return used;
    }
}
