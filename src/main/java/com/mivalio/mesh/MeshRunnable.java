/*
 * Base class for mesh jobs run as FlRunnable: it holds the input mesh, geometry and property sets,
 * and each subclass's run sets outMesh for callers to read back.
 */
package com.mivalio.mesh;

import com.mivalio.geom.Geom;
import com.mivalio.server.FlRunnable;
import com.mivalio.util.FlException;
import com.mivalio.util.Prop;

public abstract class MeshRunnable extends FlRunnable {
    protected Mesh inMesh;
    protected Mesh outMesh;
    protected Geom geom;
    protected Prop inProp;
    protected Prop outProp;

    public MeshRunnable(Mesh inMesh, Geom geom, Prop inProp,
                        Prop outProp) throws FlException {
        super(false);
        // The mesh, geometry and input properties are required, but outProp may be null.
        if (inMesh == null)
            throw new RuntimeException("mesh argument is null");
        if (geom == null)
            throw new RuntimeException("geom argument is null");
        if (inProp == null)
            throw new RuntimeException("inProp argument is null");

        this.inMesh = inMesh;
        this.geom = geom;
        this.inProp = inProp;
        this.outProp = outProp;
    }

    public Mesh getOutMesh() {
        return outMesh;
    }

    public Prop getOutProp() {
        return outProp;
    }

    /**
     * Mesh jobs report that they cannot be stopped.
     */
    public boolean stopEnabled() {
        return false;
    }

    public String getLogHeader() {
        return "Mesh_Progress";
    }
}
