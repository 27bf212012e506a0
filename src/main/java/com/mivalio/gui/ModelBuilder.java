package com.mivalio.gui;

import com.mivalio.geom.WorkPlane;

/**
 * Builds a model's geometry from another's: holds the work plane that places 2D drawings in the
 * 3D model.
 */
public class ModelBuilder {
    private WorkPlane workPlane;

    public void setWorkPlane(WorkPlane workPlane) {
        this.workPlane = workPlane;
    }

    /** The work plane, or null while none is set. */
    public WorkPlane getWorkPlane() {
        return workPlane;
    }
}
