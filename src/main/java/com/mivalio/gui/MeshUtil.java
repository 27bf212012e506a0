package com.mivalio.gui;

import com.mivalio.api.server.Fem;
import com.mivalio.api.server.MeshMeshCase;
import com.mivalio.util.CoreUtil;

/**
 * The steps by which a model's mesh mode takes a new mesh: preMeshUpdate before the mesh
 * changes (done false: the mode becomes invalid) and when it has changed (done true: the mode
 * takes the mesh tag), then postMeshUpdate.
 */
public class MeshUtil {

    private MeshUtil() {
    }

    /**
     * The mesh mode of the model with fem tag femTag (the model of modes unless another model
     * has that tag), prepared for the mesh meshTag.
     */
    public static MeshMode preMeshUpdate(ModeManager modes, String femTag, String meshTag, boolean done) {
        if (femTag != null && !femTag.equals(modes.getModel().getFemTag())) {
            bp other = Gui.getModelManager().getModelByFemTag(femTag);
            if (other != null)
                modes = other.a();
        }
        MeshMode mm = (MeshMode) modes.getMode("mesh");
        mm.invalidate(2);
        if (done) {
            mm.setMesh(meshTag);
            // The model's mesh case of the current mesh case records the tag (the mesh commands read it).
            Fem fem = CoreUtil.getFem(femTag != null ? femTag : modes.getModel().getFemTag());
            if (fem != null) {
                MeshMeshCase mc = fem.getMeshMeshCase();
                int c = mc.getIndFor(Gui.getCurrMeshCase());
                mc.setCase(c >= 0 ? c : mc.getLowestCaseInd(), meshTag);
            }
        }
        return mm;
    }

    /**
     * The mesh mode holds its new mesh (meshedDomains per dimension, null for all domains) and
     * is shown anew, its mesh plots too while it is the current model's current mode.
     */
    public static void postMeshUpdate(MeshMode mm, int[][] meshedDomains) {
        mm.setMeshedDomains(meshedDomains);
        mm.setValid(true);
        if (mm.modes.c() == mm && mm.modes.getModel() == Gui.getModelManager().b())
            MenuManager.meshPlots().updatePlots(Gui.getMeshLayer(), false);
        mm.modes.update();
    }
}
