package com.mivalio.api.server;

/**
 * Constraints on the components of a vector in a frame, with the shape functions of the mesh
 * cases of shcase; the coefficients are those of ElCurlConstr.
 */
public class SConstrElem extends ElCurlConstr {
    private static final long serialVersionUID = 1L;

    public SConstrElem(int edim, int[] ind, String[] sdims, String frame, ShapeMeshCase shcase) {
        super("elsconstr", edim, ind);
        addVar("sdim", sdims);
        addVar("frame", frame);
        for (int k = 0; k < shcase.getNCases(); k++)
            addVar("shape" + k, (String[]) shcase.getCase(k));
    }
}
