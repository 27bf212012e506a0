package com.mivalio.mems;

import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.Equ;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.Pair;
import com.mivalio.cfd.CfdApplMode;
import com.mivalio.cfd.NavierStokes;
import com.mivalio.cfd.NavierStokes_Pnt;
import com.mivalio.util.FlStringUtil;

/**
 * The point settings of the flow modes with electroosmotic walls; they also join the wall
 * multipliers across identity pairs.
 */
public class GeneralLaminarFlow_Pnt extends NavierStokes_Pnt {

    public GeneralLaminarFlow_Pnt(NavierStokes mode, AppSpec spec) {
        super(mode, spec);
    }

    /**
     * Continuity of the wall multipliers (of dims) across the identity pairs of fmequ: on the
     * destination entities of each pair, each multiplier equals its value mapped from the source.
     */
    public void computePairs(Fem fem, FemEqu fmequ, String[] dims) {
        Pair[] pairs = fmequ.getPairs();
        String[] lm = ((CfdApplMode) app).getDimInfo().getDimNames((CfdApplMode) app, 55);
        int[] dst = new int[fmequ.getInd().length];
        for (int p = 0; p < pairs.length; p++) {
            int[] d = pairs[p].getDstDomains();
            for (int i = 0; i < d.length; i++)
                if (d[i] >= 0 && d[i] < dst.length)
                    dst[d[i]] = p + 1;
        }
        int[][] m = Equ.mergeInds(new int[][] {fmequ.getInd(), dst});
        fmequ.setInd(m[0]);
        fmequ.reorder(m[1]);
        Coeff constr = fmequ.get("constr");
        Coeff constrf = fmequ.get("constrf");
        for (int g = 0; g < m[0].length && g < fmequ.length(); g++) {
            if (m[2][g] <= 0)
                continue;
            String op = pairs[m[2][g] - 1].getSrcOperator().getName();
            for (int k = 0; k < lm.length; k++) {
                int i = FlStringUtil.indexOf(dims, lm[k]);
                if (i < 0)
                    continue;
                constr.get(g).set(i, op + "(" + lm[k] + ")-" + lm[k]);
                constrf.get(g).set(i, "test(" + op + "(" + lm[k] + ")-" + lm[k] + ")");
            }
        }
    }
}
