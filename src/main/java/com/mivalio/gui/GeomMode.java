package com.mivalio.gui;

import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Fem;
import com.mivalio.geom.GeomInfo;
import com.mivalio.util.CoreUtil;
import com.mivalio.util.FlException;

/**
 * A geometry mode: the domains of one entity dimension (subdomain, boundary, edge, point) of the
 * model's analyzed geometry. The mode is valid while the model's geometry information matches
 * the geometry on the server.
 */
public class GeomMode extends Mode {
    private final int edim;

    public GeomMode(ModeManager modes, String name, int edim) {
        super(modes, name);
        this.edim = edim;
    }

    /** The entity dimension of the mode's domains. */
    public int getEDim() {
        return edim;
    }

    /** The mode manager of the mode's model. */
    public ModeManager getModeManager() {
        return modes;
    }

    /**
     * The geometry information of the model's geometry in the workspace (no rendering mesh; the
     * topology-only query reads loaded model files).
     */
    public static GeomInfo makeGeomInfo(bp model) throws FlException {
        return new GeomInfo(model.getFemTag(), true, false);
    }

    /**
     * The geometry information of the model's geometry, with its rendering data when geom is
     * set; g2s, when given, are the association indices (per dimension, the previous domain
     * of each domain).
     */
    public static GeomInfo makeGeomInfo(bp model, boolean geom, int[][] g2s) throws FlException {
        GeomInfo gi = new GeomInfo(model.getFemTag(), geom);
        if (g2s != null)
            for (int k = 0; k < g2s.length; k++)
                gi.setAssocInd(g2s[k], k);
        return gi;
    }

    /**
     * Carries the model's domain settings over to the geometry of gi: in each mode, each domain
     * takes the group of the domain it came from (its association index), a new domain the first
     * group. gi becomes the model's geometry information. False when the model has no fem.
     */
    public static boolean assocUpdate(GeomInfo gi, bp model) throws FlException {
        Fem fem = CoreUtil.getFem(model.getFemTag());
        if (fem == null)
            return false;
        int[] nDom = gi.getNDom();
        int[][] assoc = gi.getAssocInd();
        ApplMode[] appl = fem.getAppl();
        for (int d = 0; d < nDom.length; d++) {
            int[] from = assoc != null && d < assoc.length ? assoc[d] : null;
            for (int k = 0; appl != null && k < appl.length; k++) {
                ApplEqu equ = appl[k].getEqu(d);
                if (equ != null)
                    equ.setInd(remap(equ.getInd(), from, nDom[d]));
            }
        }
        gi.initVtxCoord(false); // the modes read the vertices (infinite elements, periodic pairs)
        fem.setGeomInfo(gi);
        return true;
    }

    private static int[] remap(int[] ind, int[] from, int n) {
        int[] res = new int[n];
        for (int j = 0; j < n; j++) {
            int old = from != null ? (j < from.length ? from[j] : -1) : j;
            res[j] = ind != null && old >= 0 && old < ind.length ? ind[old] : 0;
        }
        return res;
    }

    /**
     * Shows the geometry anew: regenerate analyzes the drawing again first; update loads the
     * geometry information and carries the domain settings over.
     */
    public void refresh(boolean regenerate, boolean update) throws FlException {
        if (regenerate)
            modes.analyzeDrawing();
        if (update)
            load();
    }

    /**
     * Validates the mode: loads the model's geometry and carries the domain settings over.
     * False when that fails; with report, the error is shown.
     */
    public boolean validate(boolean report) {
        try {
            load();
            return true;
        } catch (FlException e) {
            if (report)
                com.mivalio.gui.dialogs.MessageDlg.show(e);
            return false;
        }
    }

    private void load() throws FlException {
        bp model = modes.getModel();
        GeomInfo gi = makeGeomInfo(model, true, null);
        gi.initAssocInd(); // the association of an analysis to the geometry before it
        assocUpdate(gi, model);
        modes.geometryLoaded();
    }
}
