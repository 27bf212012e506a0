// Stand-in for the program's native library: the triangulation of one face of a 3D geometry.
package com.mivalio.stubs.nat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Points, parameters and triangles of one face. A patch face (Bezier, B-spline) is sampled on a
 * grid of its parameter box, a mesh surface gives its own triangles, and any other face (planar)
 * is triangulated inside the loops of its edges. Triangles turn counter-clockwise about the
 * face's normal, which points to its up side.
 */
final class Surface {

  final ArrayList<double[]> pts = new ArrayList<>();
  final ArrayList<double[]> uv = new ArrayList<>();
  final ArrayList<int[]> tris = new ArrayList<>();

  /** A face sampled with n segments per side and per edge (rendering, bounds). */
  static Surface of(GeomState g, int f, int n) {
    Map<Integer, Integer> counts = new HashMap<>();
    for (int e : g.fac.get(f).edges) {
      counts.put(e, n);
    }
    return of(g, f, counts, n, Double.POSITIVE_INFINITY);
  }

  /**
   * A face with the edges sampled with the counts given, a patch's grid with at least n
   * segments per side, and a planar face refined to triangle edges of at most h.
   */
  static Surface of(GeomState g, int f, Map<Integer, Integer> edgeN, int n, double h) {
    GeomState.Face face = g.fac.get(f);
    MfdState m = face.mfd >= 0 && face.mfd < g.mfd.size() ? g.mfd.get(face.mfd) : null;
    Surface s = new Surface();
    if (m != null && m.type.equals("MfdMeshSurface")) {
      s.meshSurface(m, h);
    } else if (m != null && m.evaluable() && m.isSurface()) {
      int[] nn = patchCounts(g, face, m, edgeN, n);
      if (m.isTriangle()) {
        s.triPatch(m, nn[0]);
      } else {
        s.grid(m, nn[0], nn[1]);
      }
    } else {
      s.planar(g, face, m, edgeN, n, h);
    }
    return s;
  }

  /**
   * A mesh surface's triangles, each cut into n x n when its longest edge exceeds h (the same n
   * for all, so that neighbours agree).
   */
  private void meshSurface(MfdState m, double h) {
    int np = m.coord[0].length;
    double longest = 0;
    for (int k = 0; k < m.tri[0].length; k++) {
      for (int q = 0; q < 3; q++) {
        int a = m.tri[q][k];
        int b = m.tri[(q + 1) % 3][k];
        longest = Math.max(longest, Math.sqrt(sq(m.coord[0][a] - m.coord[0][b]) + sq(m.coord[1][a] - m.coord[1][b])
            + sq(m.coord[2][a] - m.coord[2][b])));
      }
    }
    int n = Double.isInfinite(h) || !(h > 0) ? 1 : Math.max(1, Math.min(64, (int) Math.ceil(longest / h - 1e-9)));
    for (int k = 0; k < np; k++) {
      pts.add(new double[] {m.coord[0][k], m.coord[1][k], m.coord[2][k]});
      uv.add(m.par2 == null ? new double[2] : new double[] {m.par2[0][k], m.par2[1][k]});
    }
    if (n == 1) {
      for (int k = 0; k < m.tri[0].length; k++) {
        tris.add(new int[] {m.tri[0][k], m.tri[1][k], m.tri[2][k]});
      }
      return;
    }
    java.util.HashMap<String, Integer> made = new java.util.HashMap<>();
    for (int k = 0; k < m.tri[0].length; k++) {
      int[] c = {m.tri[0][k], m.tri[1][k], m.tri[2][k]};
      int[][] id = new int[n + 1][];
      for (int j = 0; j <= n; j++) {
        id[j] = new int[n + 1 - j];
        for (int i = 0; i <= n - j; i++) {
          // barycentric (n-i-j, i, j)/n; keyed by the corners' global weights so neighbours share points
          int[] w = {n - i - j, i, j};
          StringBuilder key = new StringBuilder();
          java.util.TreeMap<Integer, Integer> kw = new java.util.TreeMap<>();
          for (int q = 0; q < 3; q++) {
            if (w[q] > 0) {
              kw.merge(c[q], w[q], Integer::sum);
            }
          }
          for (java.util.Map.Entry<Integer, Integer> en : kw.entrySet()) {
            key.append(en.getKey()).append(':').append(en.getValue()).append(',');
          }
          Integer at = kw.size() == 1 ? kw.firstKey() : made.get(key.toString());
          if (at == null) {
            double[] x = new double[3];
            double[] u = new double[2];
            for (int q = 0; q < 3; q++) {
              for (int d = 0; d < 3; d++) {
                x[d] += w[q] * m.coord[d][c[q]] / n;
              }
              for (int d = 0; d < 2 && m.par2 != null; d++) {
                u[d] += w[q] * m.par2[d][c[q]] / n;
              }
            }
            at = pts.size();
            pts.add(x);
            uv.add(u);
            made.put(key.toString(), at);
          }
          id[j][i] = at;
        }
      }
      for (int j = 0; j < n; j++) {
        for (int i = 0; i < n - j; i++) {
          tris.add(new int[] {id[j][i], id[j][i + 1], id[j + 1][i]});
          if (i + 1 < n - j) {
            tris.add(new int[] {id[j][i + 1], id[j + 1][i + 1], id[j + 1][i]});
          }
        }
      }
    }
  }

  private static double sq(double x) {
    return x * x;
  }

  /** Grid counts {nu, nv} of a patch: the largest of n and the counts of its matching edges. */
  static int[] patchCounts(GeomState g, GeomState.Face face, MfdState m, Map<Integer, Integer> edgeN, int n) {
    int[] nn = {n, n};
    for (int[] side : sides(g, face, m)) {
      if (side[0] >= 0) {
        nn[side[1]] = Math.max(nn[side[1]], edgeN.getOrDefault(side[0], n));
      }
    }
    if (m.isTriangle()) {
      nn[0] = Math.max(nn[0], nn[1]);
      nn[1] = nn[0];
    }
    return nn;
  }

  /**
   * The face's edges that run along the patch's sides: {edge, direction} with direction 0 for a
   * side along u and 1 along v.
   */
  static List<int[]> sides(GeomState g, GeomState.Face face, MfdState m) {
    ArrayList<int[]> r = new ArrayList<>();
    double[] box = m.domain();
    double[][] mids;
    int[] dirs;
    if (m.isTriangle()) {
      mids = new double[][] {m.at(0.5, 0), m.at(0, 0.5), m.at(0.5, 0.5)};
      dirs = new int[] {0, 0, 0};
    } else {
      double um = 0.5 * (box[0] + box[1]);
      double vm = 0.5 * (box[2] + box[3]);
      mids = new double[][] {m.at(um, box[2]), m.at(um, box[3]), m.at(box[0], vm), m.at(box[1], vm)};
      dirs = new int[] {0, 0, 1, 1};
    }
    double tol = 1e-6 * g.extent();
    for (int e : face.edges) {
      GeomState.Edge ed = g.edg.get(e);
      double[] em = g.edgePoint(ed, 0.5 * (ed.t0 + ed.t1));
      for (int k = 0; k < mids.length; k++) {
        if (Arr.dist(em, mids[k]) <= tol) {
          r.add(new int[] {e, dirs[k]});
          break;
        }
      }
    }
    return r;
  }

  private void grid(MfdState m, int nu, int nv) {
    double[] box = m.domain();
    int[][] id = new int[nu + 1][nv + 1];
    for (int j = 0; j <= nv; j++) {
      for (int i = 0; i <= nu; i++) {
        double u = box[0] + (box[1] - box[0]) * i / nu;
        double v = box[2] + (box[3] - box[2]) * j / nv;
        id[i][j] = pts.size();
        pts.add(m.at(u, v));
        uv.add(new double[] {u, v});
      }
    }
    for (int j = 0; j < nv; j++) {
      for (int i = 0; i < nu; i++) {
        addTri(id[i][j], id[i + 1][j], id[i + 1][j + 1]);
        addTri(id[i][j], id[i + 1][j + 1], id[i][j + 1]);
      }
    }
  }

  private void triPatch(MfdState m, int n) {
    int[][] id = new int[n + 1][];
    for (int j = 0; j <= n; j++) {
      id[j] = new int[n + 1 - j];
      for (int i = 0; i <= n - j; i++) {
        double u = (double) i / n;
        double v = (double) j / n;
        id[j][i] = pts.size();
        pts.add(m.at(u, v));
        uv.add(new double[] {u, v});
      }
    }
    for (int j = 0; j < n; j++) {
      for (int i = 0; i < n - j; i++) {
        addTri(id[j][i], id[j][i + 1], id[j + 1][i]);
        if (i + 1 < n - j) {
          addTri(id[j][i + 1], id[j + 1][i + 1], id[j + 1][i]);
        }
      }
    }
  }

  /** Adds a triangle unless two of its points coincide (collapsed patch sides). */
  private void addTri(int a, int b, int c) {
    double[] pa = pts.get(a);
    double[] pb = pts.get(b);
    double[] pc = pts.get(c);
    double[] n = Arr.cross(Arr.sub(pb, pa), Arr.sub(pc, pa));
    double size = Arr.dist(pa, pb) + Arr.dist(pb, pc) + Arr.dist(pc, pa);
    if (Arr.norm(n) > 1e-12 * size * size) {
      tris.add(new int[] {a, b, c});
    }
  }

  /** A planar (or unparametrised) face: the region inside the loops of its edges. */
  private void planar(GeomState g, GeomState.Face face, MfdState m, Map<Integer, Integer> edgeN, int n, double h) {
    List<int[]> loops = g.loops(face.edges);
    ArrayList<double[][]> loops3 = new ArrayList<>();
    for (int[] loop : loops) {
      ArrayList<double[]> lp = new ArrayList<>();
      for (int ref : loop) {
        int e = Math.abs(ref) - 1;
        double[][] q = g.edgePoints(e, Math.max(1, edgeN.getOrDefault(e, n)));
        if (ref > 0) {
          for (int k = 0; k < q.length - 1; k++) {
            lp.add(q[k]);
          }
        } else {
          for (int k = q.length - 1; k > 0; k--) {
            lp.add(q[k]);
          }
        }
      }
      loops3.add(lp.toArray(new double[0][]));
    }
    if (loops3.isEmpty()) {
      return;
    }
    // the plane: normal of the manifold when given, else of the largest loop (Newell)
    double[] normal = null;
    double[] origin = loops3.get(0)[0];
    if (m != null && m.type.equals("MfdPlane") && m.args.length >= 2) {
      normal = Arr.unit((double[]) m.args[1]);
    }
    if (normal == null || Arr.norm(normal) == 0) {
      double best = -1;
      for (double[][] lp : loops3) {
        double[] nw = newell(lp);
        if (Arr.norm(nw) > best) {
          best = Arr.norm(nw);
          normal = Arr.unit(nw);
        }
      }
    }
    double[] ax = Arr.unit(Arr.cross(Math.abs(normal[0]) < 0.9 ? new double[] {1, 0, 0} : new double[] {0, 1, 0}, normal));
    double[] ay = Arr.cross(normal, ax);
    ax = Arr.cross(ay, normal);
    ArrayList<double[][]> loops2 = new ArrayList<>();
    for (double[][] lp : loops3) {
      double[][] q = new double[lp.length][];
      for (int k = 0; k < lp.length; k++) {
        double[] d = Arr.sub(lp[k], origin);
        q[k] = new double[] {Arr.dot(d, ax), Arr.dot(d, ay)};
      }
      loops2.add(q);
    }
    Mesher.Tri2 t = Mesher.triangulate(loops2, h);
    int k = 0;
    for (double[][] lp : loops3) {
      for (double[] q : lp) {
        pts.add(q.clone());
        uv.add(t.p.get(k++));
      }
    }
    for (int i = t.nBnd; i < t.p.size(); i++) {
      double[] q = t.p.get(i);
      double[] x = new double[3];
      for (int c = 0; c < 3; c++) {
        x[c] = origin[c] + q[0] * ax[c] + q[1] * ay[c];
      }
      pts.add(x);
      uv.add(q);
    }
    tris.addAll(t.t);
  }

  static double[] newell(double[][] lp) {
    double[] n = new double[3];
    for (int i = 0; i < lp.length; i++) {
      double[] a = lp[i];
      double[] b = lp[(i + 1) % lp.length];
      n[0] += (a[1] - b[1]) * (a[2] + b[2]);
      n[1] += (a[2] - b[2]) * (a[0] + b[0]);
      n[2] += (a[0] - b[0]) * (a[1] + b[1]);
    }
    return n;
  }

  double[] centroid() {
    double[] c = new double[3];
    for (double[] q : pts) {
      for (int k = 0; k < 3; k++) {
        c[k] += q[k] / Math.max(1, pts.size());
      }
    }
    return c;
  }

  double area() {
    double a = 0;
    for (int[] t : tris) {
      a += 0.5 * Arr.norm(Arr.cross(Arr.sub(pts.get(t[1]), pts.get(t[0])), Arr.sub(pts.get(t[2]), pts.get(t[0]))));
    }
    return a;
  }
}
