package com.mivalio.api.server;

import java.io.Serializable;

/**
 * The space dimension of a geometry (a frame): its type (1D, axisymmetric 1D, 2D, axisymmetric
 * 2D, 3D) and the names of its three coordinates. The in-plane names are the ones a model solves
 * in; axisymmetric types name the radial axis first and the angle second.
 */
public class SDim implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The space-dimension types by index; application-mode arguments store such an index. */
    public static final String[] sDimTypesShort = {"1D", "axi1d", "2D", "axi2d", "3D"};
    private static final int[] NSDIMS = {1, 1, 2, 2, 3};
    private static final String[][] DEFAULT_NAMES = {
        {"x", "y", "z"}, {"r", "phi", "z"}, {"x", "y", "z"}, {"r", "phi", "z"}, {"x", "y", "z"}};
    /** Indices into the three names of the in-plane coordinates, per type. */
    private static final int[][] IN_PLANE = {{0}, {0}, {0, 1}, {0, 2}, {0, 1, 2}};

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
        this.names = (String[]) names.clone();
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
        return type == 1 || type == 3;
    }

    public String getSDimType() {
        return sDimTypesShort[type];
    }

    public int getSDimTypeNum() {
        return type;
    }

    /** The three coordinate names. */
    public String[] getSDim() {
        return (String[]) names.clone();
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
        return (int[]) IN_PLANE[type].clone();
    }

    /** Index into getSDim() of the out-of-plane coordinate, -1 in 3D. */
    public int outOfPlaneIndex() {
        switch (type) {
            case 1:
            case 3:
                return 1;
            case 2:
                return 2;
            case 0:
                return 1;
            default:
                return -1;
        }
    }

    /** Name of the out-of-plane coordinate (the angle in axisymmetric models), null in 3D. */
    public String getOutOfPlane() {
        int i = outOfPlaneIndex();
        return i < 0 ? null : names[i];
    }

    /**
     * The radial coordinate that multiplies the equations of an axisymmetric model; "1" in other
     * models, so it can always be written as a factor.
     */
    public String getRadialAxis() {
        return isAxisymmetric() ? names[0] : "1";
    }
}
