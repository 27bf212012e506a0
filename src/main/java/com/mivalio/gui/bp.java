package com.mivalio.gui;

import com.mivalio.api.server.SDim;
import com.mivalio.view.DrawLayer;
import com.mivalio.view.PlotContext;
import com.mivalio.view.aa;

/**
 * A model of the model manager: one geometry of the model, with its name, its fem tag, its draw
 * layer, its modes, its settings and the position of its geometry in the extended mesh.
 */
public class bp extends GuiModel {
    private final String name;
    private final DrawLayer drawLayer = new DrawLayer();
    private final PlotContext meshLayer = new PlotContext();
    private final ModeManager modes;
    private final ModelBuilder builder = new ModelBuilder();
    private final FlPreferences registry = new FlPreferences(new String[][] {
        {"mesh.geomdetail", "normal"}, {"mesh.showquality", "false"}, {"draw.assembly", "false"},
        {"post.refine", "2"}});
    private final PostModel postModel = new PostModel(registry);
    private int xmeshPos = -1;

    public bp(String name, String femTag, SDim sdim) {
        super(femTag, sdim);
        this.name = name;
        this.modes = new ModeManager(this);
    }

    /** The mode manager of this model. */
    public ModeManager a() {
        return modes;
    }

    /**
     * The model's mesh changed (meshTag: its new tag, null for the current one; meshedDomains:
     * the meshed domains per dimension, null for all): its mesh mode takes it and is shown anew.
     */
    public void meshChanged(String meshTag, int[][] meshedDomains) {
        MeshMode mm = (MeshMode) modes.getMode("mesh");
        MeshUtil.postMeshUpdate(MeshUtil.preMeshUpdate(modes, getFemTag(),
                meshTag != null ? meshTag : mm.getMeshTag(), true), meshedDomains);
    }

    /** The model name. */
    public String c() {
        return name;
    }

    /** Sets the position of this geometry in the extended mesh, -1 for none. */
    public void setXmeshPos(int pos) {
        xmeshPos = pos;
    }

    /** The index of this geometry in the model. */
    public int getIndex() {
        return Gui.getModelManager().indexOf(this);
    }

    /** The view set of the model's drawing. */
    public aa H() {
        return drawLayer.x();
    }

    /** The settings saved with the model. */
    public FlPreferences i() {
        return registry;
    }

    /** The builder of this model. */
    public ModelBuilder getModelBuilder() {
        return builder;
    }

    PlotContext getMeshLayer() {
        return meshLayer;
    }

    PostModel getPostModel() {
        return postModel;
    }

    int getXmeshPos() {
        return xmeshPos;
    }

    public String toString() {
        return name;
    }
}
