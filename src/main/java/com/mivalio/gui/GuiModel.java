package com.mivalio.gui;

import com.mivalio.api.server.SDim;

/**
 * The desktop program's handle of one geometry of the model: its fem tag, space dimension,
 * current mesh case and solver settings.
 */
public class GuiModel {
    private final String femTag;
    private final SDim sdim;
    private final SolveModel solver = new SolveModel();
    private int meshCase;

    public GuiModel(String femTag, SDim sdim) {
        this.femTag = femTag;
        this.sdim = sdim;
    }

    public String getFemTag() {
        return femTag;
    }

    public SDim getSDim() {
        return sdim;
    }

    public int getMeshCase() {
        return meshCase;
    }

    public void setMeshCase(int meshCase) {
        this.meshCase = meshCase;
    }

    public SolveModel getSolver() {
        return solver;
    }
}
