package com.mivalio.mems;

import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Fem;
import com.mivalio.cfd.CfdApplMode;
import com.mivalio.util.FlIntList;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The laminar inflow and outflow boundaries of a flow mode. Boundaries of the laminar type
 * (inlet or outlet) given by an average velocity or a volume flow form inlets: connected
 * boundaries of one settings group. Each inlet has a point that carries its unknown entrance
 * pressure (Pinl); the mode integrates the inlet's area and flow onto that point and extrudes the
 * pressure back onto the inlet's boundaries. Where the "constrain to zero" setting is on, the
 * ends of a laminar boundary (points in 2D, edges in 3D) get zero velocity.
 */
public class InletData implements Serializable {
    private static final long serialVersionUID = 1L;
    private final CfdApplMode mode;
    /** Per boundary: 1 + the inlet it belongs to, 0 elsewhere. */
    private int[] boundaryInd = new int[0];
    /** Per point: 1 + the inlet whose pressure it carries, 0 elsewhere. */
    private int[] pointInd = new int[0];
    /** Per boundary: 1 on every laminar boundary. */
    private int[] laminar = new int[0];
    private int[] velocityPoints = new int[0];
    private int[] velocityEdges = new int[0];
    private final ArrayList<int[]> inletBoundaries = new ArrayList<int[]>();
    /** Per inlet: 1 average velocity, 2 volume flow. */
    private final FlIntList inletTypes = new FlIntList();
    /** Per inlet: "inlet" or "outlet". */
    private final ArrayList<String> boundaryTypes = new ArrayList<String>();

    public InletData(CfdApplMode mode) {
        this.mode = mode;
    }

    /** Finds the inlets from the mode's boundary settings and the model's geometry. */
    public void compute(Fem fem) {
        // A copied model shares this object with the original: read the copy's own mode.
        CfdApplMode m = mode;
        ApplMode[] appl = fem.getAppl();
        for (int i = 0; i < appl.length; i++)
            if (appl[i] instanceof CfdApplMode && ((CfdApplMode) appl[i]).inletData == this)
                m = (CfdApplMode) appl[i];
        int bdim = m.getNSDims() - 1;
        ApplEqu bnd = m.getEqu(bdim);
        int[] ind = bnd.getInd();
        int nb = ind.length;
        int[] flow = new int[nb];
        laminar = new int[nb];
        for (int b = 0; b < nb; b++) {
            if (ind[b] < 0)
                continue;
            String type = bnd.get("type").get(ind[b]).get();
            if (!(type.equals("(inlet)") && bnd.get("intype").get(ind[b]).get().equals("(laminar)"))
                && !(type.equals("(outlet)") && bnd.get("outtype").get(ind[b]).get().equals("(laminar)")))
                continue;
            laminar[b] = 1;
            String ft = bnd.get("flowtype").get(ind[b]).get();
            flow[b] = ft.equals("(velocity)") ? 1 : ft.equals("(volume)") ? 2 : 0;
        }

        boundaryInd = new int[nb];
        pointInd = new int[m.getEqu(0).getInd().length];
        inletBoundaries.clear();
        inletTypes.clear();
        boundaryTypes.clear();
        for (int b = 0; b < nb; b++) {
            if (flow[b] == 0 || boundaryInd[b] > 0)
                continue;
            int inlet = inletBoundaries.size();
            FlIntList members = new FlIntList();
            members.add(b);
            boundaryInd[b] = inlet + 1;
            for (int i = 0; i < members.size(); i++) {
                int[] pts = adjacent(fem, bdim, 0, members.get(i));
                for (int p = 0; p < pts.length; p++) {
                    int[] nbs = adjacent(fem, 0, bdim, pts[p]);
                    for (int k = 0; k < nbs.length; k++) {
                        int o = nbs[k];
                        if (o < nb && flow[o] > 0 && boundaryInd[o] == 0 && ind[o] == ind[b]) {
                            boundaryInd[o] = inlet + 1;
                            members.add(o);
                        }
                    }
                }
            }
            inletBoundaries.add(members.toArray());
            inletTypes.add(flow[b]);
            boundaryTypes.add(bnd.get("type").get(ind[b]).getPlain());
            choosePoint(fem, bdim, members.toArray(), inlet);
        }

        velocityPoints = ends(fem, 0, pointInd.length, ind, bnd);
        velocityEdges = bdim == 2 && m.getEqu(1) != null
            ? ends(fem, 1, m.getEqu(1).getInd().length, ind, bnd) : new int[0];
    }

    /** The first point of the inlet's boundaries that no other inlet uses carries its pressure. */
    private void choosePoint(Fem fem, int bdim, int[] members, int inlet) {
        for (int i = 0; i < members.length; i++) {
            int[] pts = adjacent(fem, bdim, 0, members[i]);
            for (int p = 0; p < pts.length; p++) {
                if (pts[p] < pointInd.length && pointInd[pts[p]] == 0) {
                    pointInd[pts[p]] = inlet + 1;
                    return;
                }
            }
        }
    }

    /**
     * The ends of laminar boundaries whose "constr0" is on: entities of dimension edim next to
     * such a boundary and to a boundary that is not laminar.
     */
    private int[] ends(Fem fem, int edim, int n, int[] ind, ApplEqu bnd) {
        int bdim = bnd.getEDim();
        int[] res = new int[n];
        for (int e = 0; e < n; e++) {
            int[] bs = adjacent(fem, edim, bdim, e);
            boolean constrained = false;
            boolean other = false;
            for (int k = 0; k < bs.length; k++) {
                if (bs[k] >= laminar.length)
                    continue;
                if (laminar[bs[k]] == 1)
                    constrained |= bnd.get("constr0").get(ind[bs[k]]).getInt() == 1;
                else
                    other = true;
            }
            res[e] = constrained && other ? 1 : 0;
        }
        return res;
    }

    private static int[] adjacent(Fem fem, int from, int to, int idx) {
        if (fem.getGeomInfo() == null || fem.getGeomInfo().getAdj() == null)
            return new int[0];
        return fem.getGeomInfo().getAdj().getAdjacent(from, to, idx);
    }

    public int getNumInlets() {
        return inletBoundaries.size();
    }

    /** Per boundary: 1 + its inlet, 0 elsewhere (the groups of the inlet couplings). */
    public int[] getBoundaryInd() {
        return boundaryInd.clone();
    }

    /** Per point: 1 + the inlet whose pressure it carries, 0 elsewhere. */
    public int[] getPointInd() {
        return pointInd.clone();
    }

    /** Same as getPointInd: a positive value marks an inlet point (see getInletIndex). */
    public int[] getInletPoints() {
        return getPointInd();
    }

    /** The inlet of a positive value of getInletPoints. */
    public int getInletIndex(int pointValue) {
        return pointValue - 1;
    }

    /** Per boundary: 1 on the laminar inflow and outflow boundaries, 0 elsewhere. */
    public int[] getInletInd() {
        return laminar.clone();
    }

    /** Per point: 1 where the velocity is constrained to zero (ends of laminar boundaries). */
    public int[] getVelocityConstrPoints() {
        return velocityPoints.clone();
    }

    /** Per edge (3D): 1 where the velocity is constrained to zero (rims of laminar boundaries). */
    public int[] getInds() {
        return velocityEdges.clone();
    }

    /** The boundaries of an inlet. */
    public int[] getBoundaryIndices(int inlet) {
        return inletBoundaries.get(inlet).clone();
    }

    /** 1 when the inlet is given by its average velocity, 2 by its volume flow. */
    public int getInletType(int inlet) {
        return inletTypes.get(inlet);
    }

    /** "inlet" or "outlet". */
    public String getBoundaryType(int inlet) {
        return boundaryTypes.get(inlet);
    }
}
