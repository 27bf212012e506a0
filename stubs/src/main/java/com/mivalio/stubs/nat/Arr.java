// Stand-in for the program's native library: small array and vector helpers.
package com.mivalio.stubs.nat;

import java.util.Arrays;

/** Array copies, growable int lists and small vector algebra used across the stand-in. */
final class Arr {

  private Arr() {
  }

  static double[][] copy(double[][] a) {
    if (a == null) {
      return null;
    }
    double[][] r = new double[a.length][];
    for (int i = 0; i < a.length; i++) {
      r[i] = a[i] == null ? null : a[i].clone();
    }
    return r;
  }

  static int[][] copy(int[][] a) {
    if (a == null) {
      return null;
    }
    int[][] r = new int[a.length][];
    for (int i = 0; i < a.length; i++) {
      r[i] = a[i] == null ? null : a[i].clone();
    }
    return r;
  }

  /** q[0..n) := a q + b, n = a.length; the rest of q (a weight) is left alone. */
  static void affineInto(double[][] a, double[] b, double[] q) {
    int n = a.length;
    double[] r = new double[n];
    for (int i = 0; i < n; i++) {
      double s = b[i];
      for (int j = 0; j < n; j++) {
        s += a[i][j] * q[j];
      }
      r[i] = s;
    }
    System.arraycopy(r, 0, q, 0, n);
  }

  /** Applies the map to each column of cols [n][npts]. */
  static void affineColumns(double[][] a, double[] b, double[][] cols) {
    int n = a.length;
    double[] q = new double[n];
    for (int k = 0; k < cols[0].length; k++) {
      for (int i = 0; i < n; i++) {
        q[i] = cols[i][k];
      }
      affineInto(a, b, q);
      for (int i = 0; i < n; i++) {
        cols[i][k] = q[i];
      }
    }
  }

  static double det(double[][] a) {
    switch (a.length) {
      case 1:
        return a[0][0];
      case 2:
        return a[0][0] * a[1][1] - a[0][1] * a[1][0];
      case 3:
        return a[0][0] * (a[1][1] * a[2][2] - a[1][2] * a[2][1])
            - a[0][1] * (a[1][0] * a[2][2] - a[1][2] * a[2][0])
            + a[0][2] * (a[1][0] * a[2][1] - a[1][1] * a[2][0]);
      default:
        // Any size other than 1, 2 or 3 gives a fixed 1 here, not a value computed from the
        // entries.
        return 1;
    }
  }

  static double dist(double[] a, double[] b) {
    double s = 0;
    for (int i = 0; i < a.length; i++) {
      s += (a[i] - b[i]) * (a[i] - b[i]);
    }
    return Math.sqrt(s);
  }

  static double[] sub(double[] a, double[] b) {
    double[] r = new double[a.length];
    for (int i = 0; i < a.length; i++) {
      r[i] = a[i] - b[i];
    }
    return r;
  }

  static double[] cross(double[] a, double[] b) {
    return new double[] {a[1] * b[2] - a[2] * b[1], a[2] * b[0] - a[0] * b[2], a[0] * b[1] - a[1] * b[0]};
  }

  static double dot(double[] a, double[] b) {
    double s = 0;
    for (int i = 0; i < a.length; i++) {
      s += a[i] * b[i];
    }
    return s;
  }

  static double norm(double[] a) {
    return Math.sqrt(dot(a, a));
  }

  static double[] unit(double[] a) {
    double n = norm(a);
    double[] r = a.clone();
    if (n > 0) {
      for (int i = 0; i < r.length; i++) {
        r[i] /= n;
      }
    }
    return r;
  }

  static double[] mid(double[] a, double[] b) {
    double[] r = new double[a.length];
    for (int i = 0; i < a.length; i++) {
      r[i] = 0.5 * (a[i] + b[i]);
    }
    return r;
  }

  /** Columns [n][k] of a list of points of length n. */
  static double[][] columns(java.util.List<double[]> pts, int n) {
    double[][] r = new double[n][pts.size()];
    for (int k = 0; k < pts.size(); k++) {
      double[] q = pts.get(k);
      for (int i = 0; i < n; i++) {
        r[i][k] = q[i];
      }
    }
    return r;
  }

  /** A growable list of ints. */
  static final class Ints {
    int[] a = new int[8];
    int n;

    void add(int v) {
      if (n == a.length) {
        a = Arrays.copyOf(a, 2 * n);
      }
      a[n++] = v;
    }

    int get(int i) {
      return a[i];
    }

    int[] toArray() {
      return Arrays.copyOf(a, n);
    }
  }
}
