/*
 * Holds the source and target boundary numbers of a boundary-mesh copy and passes them on in two
 * forms: as integer vectors added to the inherited Prop, and as quoted name/value strings appended
 * after the inherited ones.
 */
package com.mivalio.gui;

import com.mivalio.util.Prop;

/**
 * The parameters of copying a boundary mesh (meshcopy): the source boundaries and the target
 * boundaries.
 */
public class CopyBoundaryMeshParameters extends MeshParamCommon {
    private final int[] source;
    private final int[] target;

    /** Boundary numbers (1-based). */
    public CopyBoundaryMeshParameters(int[] source, int[] target) {
        this.source = source.clone();
        this.target = target.clone();
    }

    /** The source boundaries. */
    public int[] getSource() {
        return source.clone();
    }

    /** The target boundaries. */
    public int[] getTarget() {
        return target.clone();
    }

    public Prop getProp() {
        Prop p = super.getProp();
        p.initVectorInt("source", source);
        p.initVectorInt("target", target);
        return p;
    }

    public String[] toPropertyValues(String[] omit) {
        String[] pv = super.toPropertyValues(omit);
        // Four slots follow the inherited entries, each quoted name then its vector; three
        // inherited entries give seven in all.
        String[] res = new String[pv.length + 4];
        System.arraycopy(pv, 0, res, 0, pv.length);
        res[pv.length] = "'source'";
        res[pv.length + 1] = vector(source);
        res[pv.length + 2] = "'target'";
        res[pv.length + 3] = vector(target);
        return res;
    }

    /**
     * Formats as a bracketed, blank-separated list: {1, 3} gives "[1 3]", an empty array "[]".
     */
    private static String vector(int[] v) {
        StringBuffer sb = new StringBuffer("[");
        for (int k = 0; k < v.length; k++)
            sb.append(k > 0 ? " " : "").append(v[k]);
        return sb.append(']').toString();
    }
}
