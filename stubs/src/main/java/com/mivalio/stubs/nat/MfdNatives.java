// Stand-in for the program's native library: the manifold natives (Manifold, Mfd*), data kept as handed in and echoed.
package com.mivalio.stubs.nat;

import static com.mivalio.stubs.nat.Natives.d;
import static com.mivalio.stubs.nat.Natives.i;
import static com.mivalio.stubs.nat.Natives.mfd;
import static com.mivalio.stubs.nat.Natives.on;
import static com.mivalio.stubs.nat.Natives.setPeer;

/** createWS* store the manifold's data on its handle; the getters return it. */
final class MfdNatives {

  private MfdNatives() {
  }

  private static MfdState make(Object self, Object cp) {
    MfdState m = new MfdState(self.getClass().getSimpleName());
    setPeer(cp, m);
    return m;
  }

  static void register() {
    on("Manifold", "cleanupWS", (s, a) -> {
      if (a[0] != null) {
        setPeer(a[0], null);
      }
      return null;
    });
    String[] empty = {"MfdStraight", "MfdEllipse", "MfdPlane", "MfdSphere", "MfdTorus", "MfdCone",
        "MfdBezierCurve", "MfdBezierSurf", "MfdBezierTri", "MfdBSplineCurve", "MfdBSplineSurf",
        "MfdPolChain", "MfdMeshCurve", "MfdFileCurve"};
    for (String c : empty) {
      on(c, "createWS0", (s, a) -> {
        make(s, a[0]);
        return null;
      });
    }
    on("MfdMeshSurface", "createMeshSurface0", (s, a) -> {
      make(s, a[0]);
      return null;
    });
    // the analytic kinds: their arguments are the data
    on("MfdStraight", "createWS1", MfdNatives::analytic);
    on("MfdPlane", "createWS1", MfdNatives::analytic);
    on("MfdSphere", "createWS1", MfdNatives::analytic);
    on("MfdTorus", "createWS1", MfdNatives::analytic);
    on("MfdCone", "createWS1", MfdNatives::analytic);
    on("MfdEllipse", "createWS2,createWS3", MfdNatives::analytic);

    on("MfdBezierCurve", "createWS1", (s, a) -> {
      make(s, a[0]).xyzw = Arr.copy((double[][]) a[1]);
      return null;
    });
    on("MfdBezierTri", "createWS1", (s, a) -> {
      make(s, a[0]).xyzw = Arr.copy((double[][]) a[1]);
      return null;
    });
    on("MfdBezierSurf", "createWS1", (s, a) -> {
      MfdState m = make(s, a[0]);
      m.deg = ((int[]) a[1]).clone();
      m.xyzw = Arr.copy((double[][]) a[2]);
      return null;
    });
    on("MfdBezierCurve", "getXyzw", (s, a) -> Arr.copy(mfd(a[0]).xyzw));
    on("MfdBezierSurf", "getXyzw", (s, a) -> Arr.copy(mfd(a[0]).xyzw));
    on("MfdBezierTri", "getXyzw", (s, a) -> Arr.copy(mfd(a[0]).xyzw));
    on("MfdBezierCurve", "getDeg", (s, a) -> new int[] {mfd(a[0]).xyzw.length - 1});
    on("MfdBezierSurf", "getDeg", (s, a) -> mfd(a[0]).deg.clone());
    on("MfdBezierTri", "getDeg", (s, a) -> {
      int n = mfd(a[0]).xyzw.length;
      int deg = 0;
      while ((deg + 1) * (deg + 2) / 2 < n) {
        deg++;
      }
      return new int[] {deg};
    });

    on("MfdBSplineCurve", "createWS1,createWS2", (s, a) -> {
      MfdState m = make(s, a[0]);
      m.udeg = i(a[1]);
      m.uknots = ((double[]) a[2]).clone();
      m.p = Arr.copy((double[][]) a[3]);
      m.rational = a.length > 4;
      m.w = a.length > 4 ? ((double[]) a[4]).clone() : null;
      return null;
    });
    on("MfdBSplineCurve", "isRational", (s, a) -> mfd(a[0]).rational ? 1 : 0);
    on("MfdBSplineCurve", "getDeg", (s, a) -> mfd(a[0]).udeg);
    on("MfdBSplineCurve", "getKnots", (s, a) -> mfd(a[0]).uknots.clone());
    on("MfdBSplineCurve", "getP", (s, a) -> Arr.copy(mfd(a[0]).p));
    on("MfdBSplineCurve", "getW", (s, a) -> {
      MfdState m = mfd(a[0]);
      return m.w == null ? Shapes.filled(m.p.length, 1) : m.w.clone();
    });

    on("MfdBSplineSurf", "createWS1,createWS2", (s, a) -> {
      MfdState m = make(s, a[0]);
      m.udeg = i(a[1]);
      m.vdeg = i(a[2]);
      m.uknots = ((double[]) a[3]).clone();
      m.vknots = ((double[]) a[4]).clone();
      double[][][] p = (double[][][]) a[5];
      m.p3 = new double[p.length][][];
      for (int k = 0; k < p.length; k++) {
        m.p3[k] = Arr.copy(p[k]);
      }
      m.rational = a.length > 6;
      m.w2 = a.length > 6 ? Arr.copy((double[][]) a[6]) : null;
      return null;
    });
    on("MfdBSplineSurf", "isRational", (s, a) -> mfd(a[0]).rational ? 1 : 0);
    on("MfdBSplineSurf", "getUDeg", (s, a) -> mfd(a[0]).udeg);
    on("MfdBSplineSurf", "getVDeg", (s, a) -> mfd(a[0]).vdeg);
    on("MfdBSplineSurf", "getUKnots", (s, a) -> mfd(a[0]).uknots.clone());
    on("MfdBSplineSurf", "getVKnots", (s, a) -> mfd(a[0]).vknots.clone());
    on("MfdBSplineSurf", "getP", (s, a) -> {
      MfdState m = mfd(a[0]);
      double[][][] out = (double[][][]) a[1];
      for (int u = 0; u < out.length && u < m.p3.length; u++) {
        for (int v = 0; v < out[u].length && v < m.p3[u].length; v++) {
          System.arraycopy(m.p3[u][v], 0, out[u][v], 0, Math.min(out[u][v].length, m.p3[u][v].length));
        }
      }
      return null;
    });
    on("MfdBSplineSurf", "getW", (s, a) -> {
      MfdState m = mfd(a[0]);
      if (m.w2 != null) {
        return Arr.copy(m.w2);
      }
      double[][] w = new double[m.p3.length][];
      for (int u = 0; u < w.length; u++) {
        w[u] = Shapes.filled(m.p3[u].length, 1);
      }
      return w;
    });

    on("MfdPolChain", "createWS1", (s, a) -> {
      make(s, a[0]).pol = Arr.copy((double[][]) a[1]);
      return null;
    });
    on("MfdPolChain", "getPol", (s, a) -> Arr.copy(mfd(a[0]).pol));

    on("MfdMeshCurve", "createWS2", (s, a) -> {
      MfdState m = make(s, a[0]);
      m.coord = Arr.copy((double[][]) a[1]);
      m.par1 = ((double[]) a[2]).clone();
      return null;
    });
    on("MfdMeshCurve", "getCoord", (s, a) -> Arr.copy(mfd(a[0]).coord));
    on("MfdMeshCurve", "getPar", (s, a) -> mfd(a[0]).par1.clone());

    on("MfdMeshSurface", "createMeshSurface1", (s, a) -> {
      MfdState m = make(s, a[0]);
      m.coord = Arr.copy((double[][]) a[1]);
      m.par2 = Arr.copy((double[][]) a[2]);
      m.tri = Arr.copy((int[][]) a[3]);
      return null;
    });
    on("MfdMeshSurface", "getCoord", (s, a) -> Arr.copy(mfd(a[0]).coord));
    on("MfdMeshSurface", "getPar", (s, a) -> Arr.copy(mfd(a[0]).par2));
    on("MfdMeshSurface", "getTri", (s, a) -> Arr.copy(mfd(a[0]).tri));

    on("MfdFileCurve", "createWS4", (s, a) -> {
      MfdState m = make(s, a[0]);
      m.name = (String) a[1];
      m.ibs = i(a[2]);
      m.s1 = d(a[3]);
      m.s2 = d(a[4]);
      return null;
    });
    on("MfdFileCurve", "getName", (s, a) -> mfd(a[0]).name);
    on("MfdFileCurve", "getIbs", (s, a) -> mfd(a[0]).ibs);
    on("MfdFileCurve", "getS1", (s, a) -> mfd(a[0]).s1);
    on("MfdFileCurve", "getS2", (s, a) -> mfd(a[0]).s2);
  }

  private static Object analytic(Object self, Object[] a) {
    MfdState m = make(self, a[0]);
    m.args = new Object[a.length - 1];
    for (int k = 1; k < a.length; k++) {
      m.args[k - 1] = a[k] instanceof double[] ? ((double[]) a[k]).clone() : a[k];
    }
    return null;
  }

  /** The same curve as a B-spline with one Bezier span. */
  static MfdState bezierToBSpline(MfdState b) {
    MfdState m = new MfdState("MfdBSplineCurve");
    int n = b.xyzw.length;
    int dim = b.dim();
    m.udeg = n - 1;
    m.uknots = new double[2 * n];
    for (int k = n; k < 2 * n; k++) {
      m.uknots[k] = 1;
    }
    m.p = new double[n][];
    m.w = new double[n];
    for (int k = 0; k < n; k++) {
      m.p[k] = java.util.Arrays.copyOf(b.xyzw[k], dim);
      m.w[k] = b.xyzw[k][dim];
    }
    m.rational = true;
    return m;
  }

  /** The same tensor surface as a B-spline surface with one span each way. */
  static MfdState bezierSurfToBSpline(MfdState b) {
    MfdState m = new MfdState("MfdBSplineSurf");
    int nu = b.deg[0] + 1;
    int nv = b.deg[1] + 1;
    m.udeg = nu - 1;
    m.vdeg = nv - 1;
    m.uknots = new double[2 * nu];
    m.vknots = new double[2 * nv];
    for (int k = nu; k < 2 * nu; k++) {
      m.uknots[k] = 1;
    }
    for (int k = nv; k < 2 * nv; k++) {
      m.vknots[k] = 1;
    }
    m.p3 = new double[nu][nv][];
    m.w2 = new double[nu][nv];
    for (int i = 0; i < nu; i++) {
      for (int j = 0; j < nv; j++) {
        double[] q = b.xyzw[i + nu * j];
        m.p3[i][j] = java.util.Arrays.copyOf(q, 3);
        m.w2[i][j] = q[3];
      }
    }
    m.rational = true;
    return m;
  }
}
