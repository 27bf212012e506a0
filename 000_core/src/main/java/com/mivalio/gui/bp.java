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
    private final au modes;
    private final ModelBuilder builder = new ModelBuilder();
    private final FlPreferences registry = new FlPreferences(new String[][] {
        {"mesh.geomdetail", "normal"}, {"mesh.showquality", "false"}, {"draw.assembly", "false"},
        {"post.refine", "2"}});
    private final PostModel postModel = new PostModel(registry);
    private int xmeshPos = -1;

    public bp(String name, String femTag, SDim sdim) {
        super(femTag, sdim);
        this.name = name;
        this.modes = new au(this);
    }

    /** The mode manager of this model. */
    public au a() {
        return modes;
    }

    /**
     * The model's mesh changed (meshTag: its new tag, null for the current one; meshedDomains:
     * the meshed domains per dimension, null for all): its mesh mode takes it and is shown anew.
     */
    public void a(String meshTag, int[][] meshedDomains) {
        MeshMode mm = (MeshMode) modes.a("mesh");
        MeshUtil.postMeshUpdate(MeshUtil.preMeshUpdate(modes, getFemTag(),
                meshTag != null ? meshTag : mm.getMeshTag(), true), meshedDomains);
    }

    /** The space dimension. */
    public SDim b() {
        return getSDim();
    }

    /** The model name. */
    public String c() {
        return name;
    }

    /** The fem tag. */
    public String d() {
        return getFemTag();
    }

    /** Sets the position of this geometry in the extended mesh, -1 for none. */
    public void d(int pos) {
        xmeshPos = pos;
    }

    /** The index of this geometry in the model. */
    public int h() {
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
    public ModelBuilder n() {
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
