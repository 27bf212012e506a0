package com.mivalio.api.server;

import java.io.Serializable;

/**
 * The space dimension of a geometry (a frame): its type (1D, 2D, 3D, axisymmetric 1D,
 * axisymmetric 2D) and the names of its three coordinates. The in-plane names are the ones a
 * model solves in; axisymmetric types name the radial axis first and the angle second.
 */
public class SDim implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The space-dimension types by index; application-mode arguments store such an index. */
    public static final String[] sDimTypesShort = {"1D", "2D", "3D", "axi1d", "axi2d"};
    private static final int[] NSDIMS = {1, 2, 3, 1, 2};
    private static final String[][] DEFAULT_NAMES = {
        {"x", "y", "z"}, {"x", "y", "z"}, {"x", "y", "z"}, {"r", "phi", "z"}, {"r", "phi", "z"}};
    /** Indices into the three names of the in-plane coordinates, per type. */
    private static final int[][] IN_PLANE = {{0}, {0, 1}, {0, 1, 2}, {0}, {0, 2}};

    private final int type;
    private final String[] names;

    /** A frame of the given type (an index into sDimTypesShort) with the default names. */
    public SDim(int type) {
        this(type, DEFAULT_NAMES[type]);
    }

    /** A frame of the given type with three coordinate names. */
    public SDim(int type, String[] names) {
        if (type < 0 || type >= sDimTypesShort.length)
            throw new IllegalArgumentException("Invalid_space_dimension_type");
        this.type = type;
        this.names = names.clone();
    }

    /** The number of space dimensions of a type index. */
    public static int getNSDim(int sdimtype) {
        return NSDIMS[sdimtype];
    }

    /** Display form of a coordinate name: the angle becomes the Greek letter. */
    public static String getPhi(String name) {
        return "phi".equals(name) ? "\u03c6" : name;
    }

    public int getNSDims() {
        return NSDIMS[type];
    }

    public boolean isAxisymmetric() {
        return type >= 3;
    }

    public String getSDimType() {
        return sDimTypesShort[type];
    }

    public int getSDimTypeNum() {
        return type;
    }

    /** The three coordinate names. */
    public String[] getSDim() {
        return names.clone();
    }

    /** The names of the coordinates the model is solved in. */
    public String[] sDimCompute() {
        int[] ind = IN_PLANE[type];
        String[] res = new String[ind.length];
        for (int i = 0; i < ind.length; i++)
            res[i] = names[ind[i]];
        return res;
    }

    /** The same type with the default coordinate names. */
    public SDim defaultSDim() {
        return new SDim(type);
    }

    public int[] inPlaneIndices() {
        return IN_PLANE[type].clone();
    }

    /**
     * Index into getSDim() of the out-of-plane coordinate: the angle in axisymmetric models, y in
     * 1D, z in 2D and 3D (where it is the third of the components).
     */
    public int outOfPlaneIndex() {
        return type == 0 || isAxisymmetric() ? 1 : 2;
    }

    /** Name of the out-of-plane coordinate (the angle in axisymmetric models). */
    public String getOutOfPlane() {
        return names[outOfPlaneIndex()];
    }

    /**
     * The radial coordinate that multiplies the equations of an axisymmetric model; "1" in other
     * models, so it can always be written as a factor.
     */
    public String getRadialAxis() {
        return isAxisymmetric() ? names[0] : "1";
    }
}
