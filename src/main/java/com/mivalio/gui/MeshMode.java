package com.mivalio.gui;

/**
 * The mesh mode of a model: the model's current mesh and the domains it covers.
 */
public class MeshMode extends Mode {
    private String meshTag;
    private int[][] meshedDomains;

    public MeshMode(ModeManager modes) {
        super(modes, "mesh");
    }

    public String getMeshTag() {
        return meshTag;
    }

    void setMesh(String meshTag) {
        this.meshTag = meshTag;
    }

    /** The meshed domains per dimension, null when the mesh covers every domain. */
    public int[][] getMeshedDomains() {
        return meshedDomains;
    }

    void setMeshedDomains(int[][] meshedDomains) {
        this.meshedDomains = meshedDomains;
    }

    public String toString() {
        return super.toString() + (meshTag != null ? " " + meshTag : "");
    }
}
