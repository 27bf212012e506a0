package com.mivalio.solver;

import com.mivalio.util.Prop;
import com.mivalio.xmesh.Xmesh;

/** The time-dependent solver: solutions at the times "tlist". */
public class FemTime extends FlSolver {

    public FemTime(Xmesh xmesh, Prop prop, Prop iprop) {
        super(3, xmesh, prop, iprop);
    }
}
