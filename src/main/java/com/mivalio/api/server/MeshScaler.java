package com.mivalio.api.server;

import com.mivalio.gui.ProgressListener;
import com.mivalio.util.FlException;

/** Makes a coarser, finer or refined mesh of a stored geometry for a scripted mesh sequence. */
public interface MeshScaler {
    /**
     * Stores under meshTagOut the mesh of command ("meshinit" with element sizes scaled by scale,
     * or "meshrefine" with refinement method rmethod) of the stored geometry and mesh.
     */
    void scaleMesh(String command, String geomTag, String meshTag, String meshTagOut, double scale,
                   String rmethod, int maxIter, boolean blocking, ProgressListener listener)
        throws FlException;
}
