/*
 * run passes geometry, input and output properties and itself to inMesh.initMap and keeps the
 * returned mesh in outMesh; MeshRunnable handles construction.
 */
package com.mivalio.mesh;

import com.mivalio.geom.Geom;
import com.mivalio.util.FlException;
import com.mivalio.util.Prop;

public class MeshMapRunnable extends MeshRunnable {
    public MeshMapRunnable(Mesh mesh, Geom geom, Prop subProp, Prop ext)
            throws FlException {
        super(mesh, geom, subProp, ext);
    }

    public void run()
            throws FlException {
        outMesh = inMesh.initMap(geom, inProp, outProp, this);
    }
}
