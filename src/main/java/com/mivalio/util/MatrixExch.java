package com.mivalio.util;

import java.io.Serializable;

/**
 * A matrix carried between Java and the native side: its dimensions and its values in one
 * array, column by column. Complex values are stored as (re, im) pairs.
 */
public class MatrixExch implements Serializable {
    private int[] dim;
    private boolean real;
    private double[] val;

    public MatrixExch(int[] dim, boolean real) {
        this.dim = dim.clone();
        this.real = real;
        int n = 1;
        for (int i = 0; i < dim.length; i++)
            n *= dim[i];
        this.val = new double[real ? n : 2 * n];
    }

    public int[] getDim() {
        return dim;
    }

    public boolean isReal() {
        return real;
    }

    public double[] getVal() {
        return val;
    }

    public void setVal(double[] val) {
        this.val = val;
    }
}
