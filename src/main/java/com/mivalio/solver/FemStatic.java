package com.mivalio.solver;

import com.mivalio.util.Prop;
import com.mivalio.xmesh.Xmesh;

/** The stationary solver (linear, or nonlinear with "nonlin" on). */
public class FemStatic extends FlSolver {

    public FemStatic(Xmesh xmesh, Prop prop, Prop iprop) {
        super(0, xmesh, prop, iprop);
    }
}
