/*
 * Runs one Xmesh.meshExtend call as a job: run passes the stored params to the stored Xmesh, which
 * then holds the extended cases' degree-of-freedom counts, readable through getXmesh.
 */
package com.mivalio.xmesh;

import com.mivalio.server.FlRunnable;
import com.mivalio.util.FlException;
import com.mivalio.util.Prop;

/** Extends a mesh (Xmesh.meshExtend) as a job of its own. */
public class MeshExtendRunnable extends FlRunnable {
    private final Xmesh xmesh;
    private final Prop params;

    public MeshExtendRunnable(Xmesh xmesh, Prop params) {
        this.xmesh = xmesh;
        this.params = params;
    }

    public void run() throws FlException {
        // An FlException from the extension propagates out of run unchanged.
        xmesh.meshExtend(params);
    }

    public Xmesh getXmesh() {
        return xmesh;
    }
}
