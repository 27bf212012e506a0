package com.mivalio.util;

import java.io.Serializable;

/**
 * A vector of matrices carried between Java and the native side (one matrix per stored solution
 * or time step). Each entry has its dimensions, a real flag and its values; complex values are
 * stored as (re, im) pairs.
 */
public class VMatrixExch implements Serializable {
    private final int[][] dim;
    private final boolean[] real;
    private final double[][] val;

    /** <code>len</code> empty real entries, each with <code>nDims</code> zero dimensions. */
    public VMatrixExch(int nDims, int len) {
        dim = new int[len][];
        real = new boolean[len];
        val = new double[len][];
        for (int i = 0; i < len; i++) {
            dim[i] = new int[nDims];
            real[i] = true;
            val[i] = new double[0];
        }
    }

    public int getLen() {
        return val.length;
    }

    public int[] getDim(int i) {
        return dim[i];
    }

    public boolean isReal(int i) {
        return real[i];
    }

    public double[] getVal(int i) {
        return val[i];
    }

    public void setDim(int[] dim, boolean real, int i) {
        this.dim[i] = dim.clone();
        this.real[i] = real;
    }

    public void setVal(double[] val, int i) {
        this.val[i] = val;
    }
}
