package com.mivalio.mems;

import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.Equ;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.cfd.CfdApplMode;
import com.mivalio.util.FlStringUtil;

/**
 * The electroosmotic (eovel) and semislip wall conditions of the flow modes. On such walls one
 * Lagrange multiplier per coordinate, lm[x] (the force of the wall on the fluid), holds the
 * velocity to the slip velocity u_s weakly: lm.test(u_s-u) + test(lm).(u_s-u). Electroosmotic:
 * u_s = mueo*E_t (mueo = -epsilonr*epsilon0*zeta/eta when given by the zeta potential). Semislip:
 * u_s = u_wall,t + Ls/eta*tau_t + sigmaT*eta/(rho*T)*grad_t(T), tau_t the tangential wall stress
 * (-lm_t) and Ls = meanfrp*(2-alphav)/alphav when calculated. Where such a wall meets another
 * boundary, the multipliers are zero.
 */
public class GeneralLaminarFlow_EoSv {

    /** The weak terms of the multipliers on an electroosmotic wall group, one per multiplier. */
    public static String[] getElectroosmoticEqus(ApplMode app, ApplEqu equ, int group, String[] eqdim, String[] dimNames,
                                                 String[] coords) {
        String mueo = equ.getAssignOrZero("mueo", group);
        if (equ.get("eotype").get(group).getPlain(0, 0).equals("zeta"))
            mueo = "(-" + app.getAssign("epsilonr") + "*" + app.getAssign("epsilon0") + "*"
                + equ.getAssignOrZero("zeta", group) + "/" + app.getAssign("eta") + ")";
        String[] slip = new String[coords.length];
        for (int i = 0; i < coords.length; i++)
            slip[i] = mueo + "*" + app.getAssign("ET_" + coords[i]);
        return multiplierTerms(app, eqdim, slip);
    }

    /** The weak terms of the multipliers on a semislip wall group, one per multiplier. */
    public static String[] getSemislipEqus(ApplMode app, ApplEqu equ, int group, String[] eqdim, String[] dimNames,
                                           String[] coords) {
        String[] lm = multipliers(app);
        String eta = app.getAssign("eta");
        String ls = equ.getAssignOrZero("Ls", group);
        if (equ.get("lsvalue").get(group).getPlain(0, 0).equals("calculatels")) {
            String alphav = equ.getAssignOrZero("alphav", group);
            ls = "(" + app.getAssign("meanfrp") + "*(2-" + alphav + ")/" + alphav + ")";
        }
        String lmN = "";
        for (int j = 0; j < coords.length; j++)
            lmN += "+" + lm[j] + "*" + app.getAssign("N" + coords[j]);
        String[] slip = new String[coords.length];
        for (int i = 0; i < coords.length; i++) {
            slip[i] = app.getAssign(eqdim[i] + "wT");
            if (equ.get("isViscousSlip").get(group).getInt() == 1)
                slip[i] += "-" + ls + "/" + eta + "*(" + lm[i] + "-(" + lmN + ")*" + app.getAssign("N" + coords[i]) + ")";
            if (equ.get("isThermalCreep").get(group).getInt() == 1)
                slip[i] += "+" + equ.getAssignOrZero("sigmat", group) + "*" + eta + "/(" + app.getAssign("rho") + "*"
                    + app.getAssign("T") + ")*" + app.getAssign("TT" + coords[i]);
        }
        return multiplierTerms(app, eqdim, slip);
    }

    private static String[] multiplierTerms(ApplMode app, String[] eqdim, String[] slip) {
        String[] lm = multipliers(app);
        String r = app.getSDim().getRadialAxis();
        String[] terms = new String[lm.length];
        for (int i = 0; i < lm.length; i++) {
            String c = "(" + slip[i] + "-" + eqdim[i] + ")";
            terms[i] = r + "*(" + lm[i] + "*test" + c + "+test(" + lm[i] + ")*" + c + ")";
        }
        return terms;
    }

    private static String[] multipliers(ApplMode app) {
        return ((CfdApplMode) app).getDimInfo().getDimNames((CfdApplMode) app, 55);
    }

    /**
     * Element settings of the entities (edges in 3D, points in 2D) where an electroosmotic or
     * semislip wall meets another boundary: integration order 2 and constraint order 1 for the
     * multipliers, in each mesh case.
     */
    public static void computeCommon(Fem fem, FemEqu fmequ, ApplMode app, ApplEqu equ) {
        int[] meeting = regroup(fem, fmequ, app, equ);
        int[] lm = multiplierIndices(app, fmequ);
        int nCases = app.getShapeMeshCase().getNCases();
        for (int g = 0; g < meeting.length; g++) {
            if (meeting[g] != 1)
                continue;
            for (int c = 0; c < nCases; c++) {
                for (int k = 0; k < lm.length; k++) {
                    fmequ.get("gporder").get(g).set(c, lm[k], "2");
                    fmequ.get("cporder").get(g).set(c, lm[k], "1");
                }
            }
        }
    }

    /** Constrains the multipliers to zero where an electroosmotic or semislip wall meets another boundary. */
    public static void computeConnectingEdgePnt(Fem fem, FemEqu fmequ, ApplEqu equ, ApplMode app) {
        int[] meeting = regroup(fem, fmequ, app, equ);
        int[] lm = multiplierIndices(app, fmequ);
        String[] dims = fmequ.getDim();
        Coeff constr = fmequ.get("constr");
        Coeff constrf = fmequ.get("constrf");
        for (int g = 0; g < meeting.length; g++) {
            if (meeting[g] != 1)
                continue;
            for (int k = 0; k < lm.length; k++) {
                constr.get(g).set(lm[k], "-" + dims[lm[k]]);
                constrf.get(g).set(lm[k], "test(-" + dims[lm[k]] + ")");
            }
        }
    }

    private static int[] multiplierIndices(ApplMode app, FemEqu fmequ) {
        String[] lm = multipliers(app);
        int[] idx = new int[lm.length];
        for (int k = 0; k < lm.length; k++)
            idx[k] = FlStringUtil.indexOf(fmequ.getDim(), lm[k]);
        return idx;
    }

    /**
     * Splits the groups of equ and fmequ (the same entities) so that the entities where an
     * electroosmotic or semislip wall meets another boundary have groups of their own; returns,
     * per new group, 1 for those.
     */
    private static int[] regroup(Fem fem, FemEqu fmequ, ApplMode app, ApplEqu equ) {
        int bdim = app.getNSDims() - 1;
        ApplEqu bnd = app.getEqu(bdim);
        int[] bind = bnd.getInd();
        int[] flags = new int[equ.getInd().length];
        for (int e = 0; e < flags.length; e++) {
            int[] bs = fem.getGeomInfo() == null ? new int[0]
                : fem.getGeomInfo().getAdj().getAdjacent(equ.getEDim(), bdim, e);
            boolean slipWall = false;
            boolean other = false;
            for (int k = 0; k < bs.length; k++) {
                int g = bs[k] < bind.length ? bind[bs[k]] : -1;
                String wall = g < 0 ? "" : bnd.get("walltype").get(g).get();
                if (g >= 0 && bnd.get("type").get(g).get().equals("(walltype)")
                    && (wall.equals("(eovel)") || wall.equals("(semislip)")))
                    slipWall = true;
                else
                    other = true;
            }
            flags[e] = slipWall && other ? 1 : 0;
        }
        int[][] m = Equ.mergeInds(new int[][] {equ.getInd(), fmequ.getInd(), flags});
        equ.setInd(m[0]);
        equ.reorder(m[1]);
        fmequ.setInd(m[0]);
        fmequ.reorder(m[2]);
        return m[3];
    }
}
