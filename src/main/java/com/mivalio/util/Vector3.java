package com.mivalio.util;

/** A vector of three doubles. */
public class Vector3 {
    private final double[] v = new double[3];

    public Vector3(double[] xyz) {
        System.arraycopy(xyz, 0, v, 0, 3);
    }

    public double get(int i) {
        return v[i];
    }

    /** Scales this vector to length 1. */
    public void normalize() {
        double n = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        for (int i = 0; i < 3; i++)
            v[i] /= n;
    }
}
