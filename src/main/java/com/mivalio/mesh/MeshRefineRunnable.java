/*
 * Runs mesh refinement as a job: run passes the geometry and both property sets to the input
 * mesh's refine and stores the result as outMesh, which getOutMesh returns.
 */
package com.mivalio.mesh;

import com.mivalio.geom.Geom;
import com.mivalio.util.FlException;
import com.mivalio.util.Prop;

public class MeshRefineRunnable extends MeshRunnable {

    public MeshRefineRunnable(Mesh inMesh, Geom geom, Prop inProp,
                              Prop outProp) throws FlException {
        super(inMesh, geom, inProp, outProp);
    }

    public void run() throws FlException {
        outMesh = inMesh.refine(geom, inProp, outProp, this);
    }
}
