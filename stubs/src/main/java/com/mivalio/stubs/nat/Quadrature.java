// Stand-in for the program's native library: Gauss points and weights of the reference elements.
package com.mivalio.stubs.nat;

import java.util.ArrayList;

/**
 * Quadrature on the reference elements (edge [0,1], triangle and tetrahedron with the corner at
 * the origin, unit square and cube, prism = triangle x edge): Gauss-Legendre, mapped onto the
 * simplices (Duffy), exact for polynomials of the order asked for.
 */
final class Quadrature {

  private Quadrature() {
  }

  /** Points [edim][n] of the element type ("tri", "tet2" ...) for the integration order. */
  static double[][] points(String type, int order) throws Throwable {
    return rule(type, order)[0];
  }

  static double[] weights(String type, int order) throws Throwable {
    return rule(type, order)[1][0];
  }

  private static double[][][] rule(String type, int order) throws Throwable {
    String base = type.replaceAll("[0-9]+$", "");
    int n = Math.max(1, (order + 2) / 2);
    double[][] g = gauss(n);
    ArrayList<double[]> pts = new ArrayList<>();
    ArrayList<Double> w = new ArrayList<>();
    int edim;
    switch (base) {
      case "vtx":
        edim = 0;
        pts.add(new double[0]);
        w.add(1.0);
        break;
      case "edg":
        edim = 1;
        for (int i = 0; i < n; i++) {
          pts.add(new double[] {g[0][i]});
          w.add(g[1][i]);
        }
        break;
      case "quad":
        edim = 2;
        for (int i = 0; i < n; i++) {
          for (int j = 0; j < n; j++) {
            pts.add(new double[] {g[0][i], g[0][j]});
            w.add(g[1][i] * g[1][j]);
          }
        }
        break;
      case "hex":
        edim = 3;
        for (int i = 0; i < n; i++) {
          for (int j = 0; j < n; j++) {
            for (int k = 0; k < n; k++) {
              pts.add(new double[] {g[0][i], g[0][j], g[0][k]});
              w.add(g[1][i] * g[1][j] * g[1][k]);
            }
          }
        }
        break;
      case "tri": {
        edim = 2;
        double[][] h = gauss(n + 1);
        for (int i = 0; i < n + 1; i++) {
          for (int j = 0; j < n + 1; j++) {
            double x = h[0][i];
            pts.add(new double[] {x, h[0][j] * (1 - x)});
            w.add(h[1][i] * h[1][j] * (1 - x));
          }
        }
        break;
      }
      case "tet": {
        edim = 3;
        double[][] h = gauss(n + 1);
        for (int i = 0; i < n + 1; i++) {
          for (int j = 0; j < n + 1; j++) {
            for (int k = 0; k < n + 1; k++) {
              double x = h[0][i];
              double y = h[0][j] * (1 - x);
              double z = h[0][k] * (1 - x - y);
              pts.add(new double[] {x, y, z});
              w.add(h[1][i] * h[1][j] * h[1][k] * (1 - x) * (1 - x - y));
            }
          }
        }
        break;
      }
      case "prism": {
        edim = 3;
        double[][] h = gauss(n + 1);
        for (int i = 0; i < n + 1; i++) {
          for (int j = 0; j < n + 1; j++) {
            for (int k = 0; k < n; k++) {
              double x = h[0][i];
              pts.add(new double[] {x, h[0][j] * (1 - x), g[0][k]});
              w.add(h[1][i] * h[1][j] * (1 - x) * g[1][k]);
            }
          }
        }
        break;
      }
      default:
        throw Natives.fail("Unknown_element_type");
    }
    double[][] p = new double[edim][pts.size()];
    double[] ww = new double[w.size()];
    for (int k = 0; k < pts.size(); k++) {
      for (int q = 0; q < edim; q++) {
        p[q][k] = pts.get(k)[q];
      }
      ww[k] = w.get(k);
    }
    return new double[][][] {p, {ww}};
  }

  /** Gauss-Legendre nodes and weights on [0, 1]. */
  static double[][] gauss(int n) {
    double[] x = new double[n];
    double[] w = new double[n];
    for (int i = 0; i < n; i++) {
      double z = Math.cos(Math.PI * (i + 0.75) / (n + 0.5));
      double dp = 1;
      for (int it = 0; it < 100; it++) {
        double p0 = 1;
        double p1 = 0;
        for (int k = 1; k <= n; k++) {
          double p2 = p1;
          p1 = p0;
          p0 = ((2 * k - 1) * z * p1 - (k - 1) * p2) / k;
        }
        dp = n * (z * p0 - p1) / (z * z - 1);
        double dz = p0 / dp;
        z -= dz;
        if (Math.abs(dz) < 1e-15) {
          break;
        }
      }
      x[n - 1 - i] = 0.5 * (1 + z);
      w[n - 1 - i] = 1.0 / ((1 - z * z) * dp * dp);
    }
    return new double[][] {x, w};
  }
}
