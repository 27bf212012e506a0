package com.mivalio.util;

import java.io.Serializable;

/**
 * A sparse matrix carried from the native side: its row count, its index rows (row 0 the row
 * indices, row 1 the column indices, 0-based) and its real values, one per index column.
 */
public class SparseExch implements Serializable {
    private final int m;
    private final int[][] idx;
    private final double[] real;

    public SparseExch(int m, int[][] idx, double[] real) {
        this.m = m;
        this.idx = idx;
        this.real = real;
    }

    public int getM() {
        return m;
    }

    public int[][] getIdx() {
        return idx;
    }

    public double[] getReal() {
        return real;
    }
}
