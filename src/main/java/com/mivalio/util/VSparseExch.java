package com.mivalio.util;

import java.io.Serializable;

/** A vector of sparse matrices carried from the native side (e.g. one adjacency per pair). */
public class VSparseExch implements Serializable {
    private final SparseExch[] parts;

    public VSparseExch(SparseExch[] parts) {
        this.parts = parts;
    }

    public int getLen() {
        return parts.length;
    }

    public int getM(int i) {
        return parts[i].getM();
    }

    public int[][] getIdx(int i) {
        return parts[i].getIdx();
    }

    public double[] getReal(int i) {
        return parts[i].getReal();
    }
}
