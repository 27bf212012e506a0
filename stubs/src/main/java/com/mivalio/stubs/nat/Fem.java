// Stand-in for the program's native library: finite-element assembly and solution of the coefficient-form equations on the stored meshes.
package com.mivalio.stubs.nat;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The extended mesh of a model: per geometry its mesh, coordinate names and equations (the
 * coefficients c, a, f, da of the subdomains and q, g, h, r of the boundaries, per group), with
 * linear Lagrange degrees of freedom at the mesh vertices for each dependent variable. Solving
 * assembles -div(c grad u) + a u = f (with da du/dt, or the eigenvalue problem) on the mesh's
 * simplices, Neumann (q, g) and Dirichlet (h u = r) conditions on its boundary elements.
 */
final class Fem implements Serializable {

  private static final long serialVersionUID = 1L;

  /** One geometry: its mesh, names and equations. */
  static final class Part implements Serializable {
    private static final long serialVersionUID = 1L;
    MeshState mesh;
    String[] coords = new String[0];
    String[] vars = new String[0];
    /** Per entity dimension: the group (0-based, -1 none) of each domain, and name -> group values. */
    final Map<Integer, int[]> groups = new HashMap<>();
    final Map<Integer, Map<String, String[]>> coeffs = new HashMap<>();
    final Map<Integer, Map<String, String[]>> inits = new HashMap<>();
    final Map<Integer, int[]> initGroups = new HashMap<>();
    int offset;
  }

  final ArrayList<Part> parts = new ArrayList<>();
  final ArrayList<String> names = new ArrayList<>();
  final Map<String, Double> consts = new HashMap<>();
  int ndofs;

  // ---- the element syntax -------------------------------------------------------------------

  /** Reads the element syntax of one geometry (and its initial values) onto a part. */
  static Part parse(MeshState mesh, String elem, String init, Map<String, Double> consts) {
    Part p = new Part();
    p.mesh = mesh;
    int cur = -1;
    for (String line : elem == null ? new String[0] : elem.split("\n")) {
      String l = line.trim();
      if (l.startsWith("geom ")) {
        String[] w = l.split("\\s+");
        for (int k = 0; k + 1 < w.length; k++) {
          if (w[k].equals("sdim")) {
            p.coords = w[k + 1].split(",");
          }
        }
      } else if (l.startsWith("equ ")) {
        String[] w = l.split("\\s+");
        cur = Integer.parseInt(w[1]);
        for (int k = 2; k + 1 < w.length; k++) {
          if (w[k].equals("dim")) {
            String[] dims = w[k + 1].split(",");
            if (cur == mesh.sdim || p.vars.length == 0) {
              p.vars = dims;
            }
          }
        }
        int at = l.indexOf("ind [");
        if (at >= 0) {
          String list = l.substring(at + 5, l.indexOf(']', at));
          String[] t = list.trim().isEmpty() ? new String[0] : list.split(",");
          int[] g = new int[t.length];
          for (int k = 0; k < t.length; k++) {
            g[k] = Integer.parseInt(t[k].trim()) - 1;
          }
          p.groups.put(cur, g);
        }
        p.coeffs.putIfAbsent(cur, new HashMap<>());
      } else if (l.startsWith("const ")) {
        int eq = l.indexOf('=');
        String n = l.substring(6, eq).trim();
        try {
          consts.put(n, Expr.parse(l.substring(eq + 1)).eval(consts));
        } catch (RuntimeException e) {
          consts.put(n, Double.NaN);
        }
      } else if (cur >= 0 && l.contains("=") && !l.startsWith("var ") && !l.startsWith("elem ")) {
        int eq = l.indexOf('=');
        p.coeffs.get(cur).put(l.substring(0, eq).trim(), groupValues(l.substring(eq + 1).trim()));
      }
    }
    if (p.coords.length == 0) {
      String[] def = {"x", "y", "z"};
      p.coords = java.util.Arrays.copyOf(def, Math.max(0, Math.min(3, mesh.sdim)));
    }
    cur = -1;
    for (String line : init == null ? new String[0] : init.split("\n")) {
      String l = line.trim();
      if (l.startsWith("equ ")) {
        cur = Integer.parseInt(l.split("\\s+")[1]);
        p.inits.putIfAbsent(cur, new HashMap<>());
      } else if (cur >= 0 && l.contains("=")) {
        int eq = l.indexOf('=');
        p.inits.get(cur).put(l.substring(0, eq).trim(), groupValues(l.substring(eq + 1).trim()));
      }
    }
    return p;
  }

  /** "{v1;v2}" -> {"v1", "v2"}, splitting at the top level only. */
  static String[] groupValues(String s) {
    String t = s.trim();
    if (t.startsWith("{") && t.endsWith("}")) {
      t = t.substring(1, t.length() - 1);
    }
    return split(t, ';');
  }

  static String[] split(String t, char sep) {
    ArrayList<String> r = new ArrayList<>();
    int depth = 0;
    int st = 0;
    for (int k = 0; k < t.length(); k++) {
      char c = t.charAt(k);
      if (c == '{' || c == '(' || c == '[') {
        depth++;
      } else if (c == '}' || c == ')' || c == ']') {
        depth--;
      } else if (c == sep && depth == 0) {
        r.add(t.substring(st, k));
        st = k + 1;
      }
    }
    r.add(t.substring(st));
    return r.toArray(new String[0]);
  }

  /**
   * The expression of variable j in a group's value: a cell {{'e1'},{'e2'}} or list 'e1','e2'
   * gives its j-th entry (the first when fewer), a plain expression itself.
   */
  static String entry(String v, int j) {
    String t = v.trim();
    ArrayList<String> items = new ArrayList<>();
    collect(t, items);
    if (items.isEmpty()) {
      return "0";
    }
    return items.get(items.size() > j ? j : 0);
  }

  private static void collect(String t, List<String> into) {
    String s = t.trim();
    if (s.startsWith("{") && s.endsWith("}")) {
      for (String part : split(s.substring(1, s.length() - 1), ',')) {
        for (String q : split(part, ';')) {
          collect(q, into);
        }
      }
      return;
    }
    if (s.startsWith("'") && s.endsWith("'") && s.length() >= 2) {
      s = s.substring(1, s.length() - 1);
    }
    if (!s.isEmpty()) {
      into.add(s);
    }
  }

  /** The coefficient expression of name for variable j on domain dom of dimension d, or null. */
  String coeff(Part p, int d, int dom, String name, int j) {
    Map<String, String[]> c = p.coeffs.get(d);
    int[] g = p.groups.get(d);
    if (c == null || !c.containsKey(name)) {
      return null;
    }
    int grp = g == null ? 0 : dom < g.length ? g[dom] : -1;
    String[] vals = c.get(name);
    if (grp < 0 || grp >= vals.length) {
      return null;
    }
    return entry(vals[grp], j);
  }

  /** Whether domain dom of dimension d has an equation. */
  boolean active(Part p, int d, int dom) {
    int[] g = p.groups.get(d);
    return p.coeffs.containsKey(d) && (g == null || (dom < g.length && g[dom] >= 0));
  }

  // ---- degrees of freedom -----------------------------------------------------------------------

  void number() {
    names.clear();
    int off = 0;
    for (Part p : parts) {
      for (String v : p.vars) {
        if (!names.contains(v)) {
          names.add(v);
        }
      }
      p.offset = off;
      off += p.mesh.p.size() * p.vars.length;
    }
    ndofs = off;
  }

  int dof(Part p, int node, int j) {
    return p.offset + node * p.vars.length + j;
  }

  int[] nameInds() {
    int[] r = new int[ndofs];
    for (Part p : parts) {
      for (int n = 0; n < p.mesh.p.size(); n++) {
        for (int j = 0; j < p.vars.length; j++) {
          r[dof(p, n, j)] = names.indexOf(p.vars[j]);
        }
      }
    }
    return r;
  }

  /** The names the coefficients use that nothing defines. */
  String[] undefined() {
    Set<String> used = new HashSet<>();
    for (Part p : parts) {
      for (Map<String, String[]> c : p.coeffs.values()) {
        for (Map.Entry<String, String[]> en : c.entrySet()) {
          if (en.getKey().equals("shape") || en.getKey().equals("gporder") || en.getKey().equals("cporder")
              || en.getKey().equals("usage") || en.getKey().equals("weak") || en.getKey().equals("dweak")
              || en.getKey().equals("constr") || en.getKey().equals("constrf")) {
            continue;
          }
          for (String v : en.getValue()) {
            ArrayList<String> items = new ArrayList<>();
            collect(v, items);
            for (String it : items) {
              try {
                Expr.parse(it).names(used);
              } catch (RuntimeException e) {
                // not an expression (a name list or option); nothing to check
              }
            }
          }
        }
      }
    }
    ArrayList<String> r = new ArrayList<>();
    for (String n : used) {
      if (!known(n)) {
        r.add(n);
      }
    }
    java.util.Collections.sort(r);
    return r.toArray(new String[0]);
  }

  private boolean known(String n) {
    if (consts.containsKey(n) || n.equals("t") || n.equals("pi") || n.equals("eps") || n.equals("h")
        || n.equals("lambda") || n.equals("i") || n.equals("j")) {
      return true;
    }
    for (Part p : parts) {
      for (String c : p.coords) {
        if (c.equals(n)) {
          return true;
        }
      }
      for (String v : p.vars) {
        if (n.equals(v) || n.equals(v + "t")) {
          return true;
        }
        for (String c : p.coords) {
          if (n.equals(v + c)) {
            return true;
          }
        }
      }
    }
    return false;
  }

  // ---- values at points ---------------------------------------------------------------------

  /** The names at point x of part p with solution u (and gradients grads[j]). */
  Map<String, Double> scope(Part p, double[] x, double[] uval, double[][] grads, double t) {
    HashMap<String, Double> m = new HashMap<>(consts);
    for (int k = 0; k < p.coords.length && k < x.length; k++) {
      m.put(p.coords[k], x[k]);
    }
    m.put("t", t);
    for (int j = 0; j < p.vars.length; j++) {
      m.put(p.vars[j], uval == null ? 0 : uval[j]);
      for (int k = 0; k < p.coords.length; k++) {
        m.put(p.vars[j] + p.coords[k], grads == null ? 0 : grads[j][k]);
      }
    }
    return m;
  }

  static double value(String expr, Map<String, Double> scope) {
    if (expr == null) {
      return 0;
    }
    return Expr.parse(expr).eval(scope);
  }

  /** The corner nodes of element k of type t. */
  static int[] corners(MeshState.Type t, int k) {
    int[] c = new int[t.nVert];
    for (int q = 0; q < t.nVert; q++) {
      c[q] = t.elem[MeshState.cornerNode(t, q)][k];
    }
    return c;
  }

  /** The simplices of an element (quads, prisms and hexahedra cut at their corners). */
  static List<int[]> simplices(MeshState.Type t, int[] c) {
    ArrayList<int[]> r = new ArrayList<>();
    switch (t.base) {
      case "quad":
        r.add(new int[] {c[0], c[1], c[3]});
        r.add(new int[] {c[0], c[3], c[2]});
        break;
      case "prism":
      case "hex":
        for (int[] tt : MeshState.tets(t)) {
          r.add(new int[] {c[tt[0]], c[tt[1]], c[tt[2]], c[tt[3]]});
        }
        break;
      default:
        r.add(c);
    }
    return r;
  }

  /** Measure and gradients of the linear basis of a simplex of full dimension, or null if flat. */
  static double[][] gradients(MeshState m, int[] s, int sdim) {
    int d = s.length - 1;
    double[][] j = new double[d][sdim];
    double[] x0 = m.pt(s[0]);
    for (int r = 0; r < d; r++) {
      double[] xr = m.pt(s[r + 1]);
      for (int c = 0; c < sdim; c++) {
        j[r][c] = xr[c] - x0[c];
      }
    }
    if (d != sdim) {
      return null;
    }
    double det = Arr.det(j);
    if (det == 0) {
      return null;
    }
    double[][] inv = inverse(j, det);
    // grad phi_{r+1} = column r of J^-1, grad phi_0 = -sum
    double[][] g = new double[d + 1][sdim];
    for (int r = 0; r < d; r++) {
      for (int c = 0; c < sdim; c++) {
        g[r + 1][c] = inv[c][r];
        g[0][c] -= inv[c][r];
      }
    }
    double fact = 1;
    for (int k = 2; k <= d; k++) {
      fact *= k;
    }
    double[][] out = new double[d + 2][];
    out[0] = new double[] {Math.abs(det) / fact};
    java.lang.System.arraycopy(g, 0, out, 1, d + 1);
    return out;
  }

  private static double[][] inverse(double[][] a, double det) {
    int n = a.length;
    if (n == 1) {
      return new double[][] {{1 / a[0][0]}};
    }
    if (n == 2) {
      return new double[][] {{a[1][1] / det, -a[0][1] / det}, {-a[1][0] / det, a[0][0] / det}};
    }
    double[][] r = new double[3][3];
    for (int i = 0; i < 3; i++) {
      for (int k = 0; k < 3; k++) {
        int i1 = (k + 1) % 3;
        int i2 = (k + 2) % 3;
        int k1 = (i + 1) % 3;
        int k2 = (i + 2) % 3;
        r[i][k] = (a[i1][k1] * a[i2][k2] - a[i1][k2] * a[i2][k1]) / det;
      }
    }
    return r;
  }

  /** The measure (length, area) of a lower-dimensional simplex. */
  static double measure(MeshState m, int[] s) {
    if (s.length == 1) {
      return 1;
    }
    if (s.length == 2) {
      return Arr.dist(m.pt(s[0]), m.pt(s[1]));
    }
    if (s.length == 3) {
      return MeshState.triArea(m.pt(s[0]), m.pt(s[1]), m.pt(s[2]));
    }
    return Math.abs(Mesher.tetVolume(m.p, s));
  }

  // ---- assembly -------------------------------------------------------------------------

  /** A sparse matrix by rows. */
  static final class Matrix {
    final ArrayList<HashMap<Integer, Double>> rows = new ArrayList<>();

    Matrix(int n) {
      for (int i = 0; i < n; i++) {
        rows.add(new HashMap<>());
      }
    }

    void add(int i, int j, double v) {
      if (v != 0) {
        rows.get(i).merge(j, v, Double::sum);
      }
    }

    double[] times(double[] x) {
      double[] y = new double[x.length];
      for (int i = 0; i < rows.size(); i++) {
        double s = 0;
        for (Map.Entry<Integer, Double> e : rows.get(i).entrySet()) {
          s += e.getValue() * x[e.getKey()];
        }
        y[i] = s;
      }
      return y;
    }

    Matrix plus(Matrix o, double f) {
      Matrix r = new Matrix(rows.size());
      for (int i = 0; i < rows.size(); i++) {
        r.rows.get(i).putAll(rows.get(i));
        for (Map.Entry<Integer, Double> e : o.rows.get(i).entrySet()) {
          r.rows.get(i).merge(e.getKey(), f * e.getValue(), Double::sum);
        }
      }
      return r;
    }
  }

  /** The system at time t and solution u: stiffness K, mass D (da), load F and the constraints. */
  final class Sys {
    final Matrix k = new Matrix(ndofs);
    final Matrix d = new Matrix(ndofs);
    final double[] f = new double[ndofs];
    final HashMap<Integer, Double> fixed = new HashMap<>();
  }

  Sys assemble(double[] u, double t) {
    Sys sys = new Sys();
    for (Part p : parts) {
      MeshState m = p.mesh;
      int sd = m.sdim;
      for (MeshState.Type ty : m.types) {
        for (int e = 0; e < ty.ne(); e++) {
          int dom = ty.dom[e];
          if (ty.edim == sd && active(p, sd, dom)) {
            for (int[] s : simplices(ty, corners(ty, e))) {
              domain(sys, p, s, dom, u, t);
            }
          } else if (ty.edim == sd - 1 && active(p, sd - 1, dom)) {
            for (int[] s : simplices(ty, corners(ty, e))) {
              boundary(sys, p, s, dom, u, t);
            }
          }
        }
      }
    }
    return sys;
  }

  private double[] centroid(MeshState m, int[] s) {
    double[] c = new double[Math.max(m.sdim, 1)];
    for (int v : s) {
      double[] x = m.p.get(v);
      for (int q = 0; q < c.length && q < x.length; q++) {
        c[q] += x[q] / s.length;
      }
    }
    return c;
  }

  private double[] uAt(Part p, int[] s, double[] u) {
    double[] r = new double[p.vars.length];
    if (u == null) {
      return r;
    }
    for (int j = 0; j < r.length; j++) {
      for (int v : s) {
        r[j] += u[dof(p, v, j)] / s.length;
      }
    }
    return r;
  }

  private void domain(Sys sys, Part p, int[] s, int dom, double[] u, double t) {
    MeshState m = p.mesh;
    double[][] gr = gradients(m, s, m.sdim);
    if (gr == null) {
      return;
    }
    double vol = gr[0][0];
    int n = s.length;
    double[][] uGrad = new double[p.vars.length][m.sdim];
    if (u != null) {
      for (int j = 0; j < p.vars.length; j++) {
        for (int a = 0; a < n; a++) {
          for (int c = 0; c < m.sdim; c++) {
            uGrad[j][c] += u[dof(p, s[a], j)] * gr[a + 1][c];
          }
        }
      }
    }
    Map<String, Double> sc = scope(p, centroid(m, s), uAt(p, s, u), uGrad, t);
    for (int j = 0; j < p.vars.length; j++) {
      double c = value(coeffOr(p, m.sdim, dom, "c", j, "1"), sc);
      double a = value(coeff(p, m.sdim, dom, "a", j), sc);
      double f = value(coeff(p, m.sdim, dom, "f", j), sc);
      double da = value(coeffOr(p, m.sdim, dom, "da", j, "1"), sc);
      for (int r = 0; r < n; r++) {
        int i = dof(p, s[r], j);
        sys.f[i] += f * vol / n;
        for (int q = 0; q < n; q++) {
          int k = dof(p, s[q], j);
          double mass = vol / (n * (n + 1)) * (r == q ? 2 : 1);
          sys.k.add(i, k, c * vol * Arr.dot(gr[r + 1], gr[q + 1]) + a * mass);
          sys.d.add(i, k, da * mass);
        }
      }
    }
  }

  private String coeffOr(Part p, int d, int dom, String name, int j, String def) {
    String v = coeff(p, d, dom, name, j);
    return v == null ? def : v;
  }

  private void boundary(Sys sys, Part p, int[] s, int dom, double[] u, double t) {
    MeshState m = p.mesh;
    double meas = measure(m, s);
    int n = s.length;
    Map<String, Double> sc = scope(p, centroid(m, s), uAt(p, s, u), null, t);
    int bd = m.sdim - 1;
    for (int j = 0; j < p.vars.length; j++) {
      double h = value(coeff(p, bd, dom, "h", j), sc);
      if (h != 0) {
        for (int v : s) {
          Map<String, Double> at = scope(p, m.p.get(v), null, null, t);
          sys.fixed.put(dof(p, v, j), value(coeff(p, bd, dom, "r", j), at) / h);
        }
        continue;
      }
      double q = value(coeff(p, bd, dom, "q", j), sc);
      double g = value(coeff(p, bd, dom, "g", j), sc);
      for (int r = 0; r < n; r++) {
        int i = dof(p, s[r], j);
        sys.f[i] += g * meas / n;
        for (int c = 0; c < n; c++) {
          sys.k.add(i, dof(p, s[c], j), q * meas / (n * (n + 1)) * (r == c ? 2 : 1));
        }
      }
    }
  }

  /** Whether some coefficient uses a dependent variable (the problem is nonlinear). */
  boolean nonlinear() {
    for (Part p : parts) {
      for (Map<String, String[]> c : p.coeffs.values()) {
        for (String key : new String[] {"c", "a", "f", "q", "g", "r"}) {
          String[] vals = c.get(key);
          if (vals == null) {
            continue;
          }
          for (String v : vals) {
            Set<String> used = new HashSet<>();
            try {
              ArrayList<String> items = new ArrayList<>();
              collect(v, items);
              for (String it : items) {
                Expr.parse(it).names(used);
              }
            } catch (RuntimeException e) {
              continue;
            }
            for (String x : used) {
              for (String nm : p.vars) {
                if (x.equals(nm)) {
                  return true;
                }
                for (String co : p.coords) {
                  if (x.equals(nm + co)) {
                    return true;
                  }
                }
              }
            }
          }
        }
      }
    }
    return false;
  }

  // ---- solvers ----------------------------------------------------------------------------

  /** Solves K u = F with u fixed at the constrained degrees of freedom (conjugate gradients). */
  static double[] solve(Matrix k, double[] f, Map<Integer, Double> fixed, double[] start) {
    int n = f.length;
    double[] b = f.clone();
    // move the known values to the right-hand side and keep the matrix symmetric
    double[] known = new double[n];
    for (Map.Entry<Integer, Double> e : fixed.entrySet()) {
      known[e.getKey()] = e.getValue();
    }
    double[] kx = k.times(known);
    for (int i = 0; i < n; i++) {
      b[i] -= kx[i];
    }
    boolean[] free = new boolean[n];
    for (int i = 0; i < n; i++) {
      free[i] = !fixed.containsKey(i);
    }
    double[] diag = new double[n];
    for (int i = 0; i < n; i++) {
      diag[i] = k.rows.get(i).getOrDefault(i, 0.0);
      if (diag[i] == 0) {
        diag[i] = 1;
      }
    }
    double[] x = new double[n];
    if (start != null) {
      for (int i = 0; i < n; i++) {
        x[i] = free[i] ? start[i] : 0;
      }
    }
    java.util.function.UnaryOperator<double[]> op = v -> {
      double[] w = v.clone();
      for (int i = 0; i < n; i++) {
        if (!free[i]) {
          w[i] = 0;
        }
      }
      double[] y = k.times(w);
      for (int i = 0; i < n; i++) {
        if (!free[i]) {
          y[i] = v[i];
        }
      }
      return y;
    };
    for (int i = 0; i < n; i++) {
      if (!free[i]) {
        b[i] = 0;
      }
    }
    double[] ax = op.apply(x);
    double[] r = new double[n];
    for (int i = 0; i < n; i++) {
      r[i] = b[i] - ax[i];
    }
    double[] z = new double[n];
    for (int i = 0; i < n; i++) {
      z[i] = r[i] / diag[i];
    }
    double[] d = z.clone();
    double rz = Arr.dot(r, z);
    double bn = Math.max(Arr.norm(b), 1e-300);
    for (int it = 0; it < 10 * n + 100 && Arr.norm(r) > 1e-12 * bn; it++) {
      double[] ad = op.apply(d);
      double den = Arr.dot(d, ad);
      if (den == 0) {
        break;
      }
      double alpha = rz / den;
      for (int i = 0; i < n; i++) {
        x[i] += alpha * d[i];
        r[i] -= alpha * ad[i];
      }
      for (int i = 0; i < n; i++) {
        z[i] = r[i] / diag[i];
      }
      double rz2 = Arr.dot(r, z);
      for (int i = 0; i < n; i++) {
        d[i] = z[i] + rz2 / rz * d[i];
      }
      rz = rz2;
    }
    for (int i = 0; i < n; i++) {
      if (!free[i]) {
        x[i] = known[i];
      }
    }
    return x;
  }

  /** A stationary solution (Picard iterations when the coefficients depend on the solution). */
  double[] stationary(double[] u0, double t) {
    double[] u = u0 == null ? new double[ndofs] : u0.clone();
    int its = nonlinear() ? 25 : 1;
    for (int it = 0; it < its; it++) {
      Sys s = assemble(u, t);
      double[] nu = solve(s.k, s.f, s.fixed, u);
      double change = 0;
      for (int i = 0; i < ndofs; i++) {
        change = Math.max(change, Math.abs(nu[i] - u[i]));
      }
      u = nu;
      if (change <= 1e-10 * (1 + Arr.norm(u))) {
        break;
      }
    }
    return u;
  }

  /**
   * Backward Euler through the times, ten steps per interval; one row per time, up to the time
   * before the first k for which goOn is false.
   */
  double[][] timeSteps(double[] u0, double[] times, java.util.function.IntPredicate goOn) {
    double[][] r = new double[times.length][];
    double[] u = u0 == null ? new double[ndofs] : u0.clone();
    if (times.length == 0) {
      return r;
    }
    r[0] = u.clone();
    for (int k = 1; k < times.length; k++) {
      if (!goOn.test(k)) {
        return java.util.Arrays.copyOf(r, k);
      }
      double dt = (times[k] - times[k - 1]) / 10;
      for (int step = 1; step <= 10; step++) {
        double t = times[k - 1] + step * dt;
        Sys s = assemble(u, t);
        Matrix a = s.k.plus(s.d, 1 / dt);
        double[] mu = s.d.times(u);
        double[] b = s.f.clone();
        for (int i = 0; i < ndofs; i++) {
          b[i] += mu[i] / dt;
        }
        u = solve(a, b, s.fixed, u);
      }
      r[k] = u.clone();
    }
    return r;
  }

  /**
   * The n smallest eigenvalues of K u = lambda D u (the constrained degrees of freedom held at
   * zero), by inverse iteration with deflation; returns {eigenvalues, vectors...}.
   */
  double[][] eigen(int n, double shift) {
    Sys s = assemble(null, 0);
    HashMap<Integer, Double> zero = new HashMap<>();
    for (int i : s.fixed.keySet()) {
      zero.put(i, 0.0);
    }
    Matrix a = shift == 0 ? s.k : s.k.plus(s.d, -shift);
    int count = Math.min(n, ndofs - zero.size());
    double[][] vecs = new double[count][];
    double[] vals = new double[count];
    java.util.Random rnd = new java.util.Random(7);
    for (int k = 0; k < count; k++) {
      double[] x = new double[ndofs];
      for (int i = 0; i < ndofs; i++) {
        x[i] = zero.containsKey(i) ? 0 : rnd.nextDouble() - 0.5;
      }
      double lambda = 0;
      for (int it = 0; it < 200; it++) {
        orthogonalize(x, vecs, k, s.d);
        double[] y = solve(a, s.d.times(x), zero, x);
        orthogonalize(y, vecs, k, s.d);
        double nm = Math.sqrt(Math.max(Arr.dot(y, s.d.times(y)), 1e-300));
        for (int i = 0; i < ndofs; i++) {
          y[i] /= nm;
        }
        double nl = Arr.dot(y, s.k.times(y)) / Math.max(Arr.dot(y, s.d.times(y)), 1e-300);
        x = y;
        if (it > 2 && Math.abs(nl - lambda) <= 1e-10 * Math.max(1, Math.abs(nl))) {
          lambda = nl;
          break;
        }
        lambda = nl;
      }
      vecs[k] = x;
      vals[k] = lambda;
    }
    double[][] r = new double[count + 1][];
    r[0] = vals;
    java.lang.System.arraycopy(vecs, 0, r, 1, count);
    return r;
  }

  private static void orthogonalize(double[] x, double[][] vecs, int k, Matrix m) {
    for (int q = 0; q < k; q++) {
      double[] mv = m.times(vecs[q]);
      double c = Arr.dot(x, mv);
      for (int i = 0; i < x.length; i++) {
        x[i] -= c * vecs[q][i];
      }
    }
  }

  // ---- evaluation -------------------------------------------------------------------------

  /** The part whose mesh is m (by identity, else by size), or null. */
  Part partOf(MeshState m) {
    for (Part p : parts) {
      if (p.mesh == m) {
        return p;
      }
    }
    for (Part p : parts) {
      if (p.mesh.p.size() == m.p.size() && p.mesh.sdim == m.sdim) {
        return p;
      }
    }
    return null;
  }

  /** The solution's gradient at each mesh point: the mean over its elements of full dimension. */
  double[][][] pointGradients(Part p, MeshState m, double[] u) {
    int np = m.p.size();
    int nv = p == null ? 0 : p.vars.length;
    double[][][] g = new double[np][nv][m.sdim];
    int[] cnt = new int[np];
    if (p == null || u == null) {
      return g;
    }
    for (MeshState.Type t : m.types) {
      if (t.edim != m.sdim) {
        continue;
      }
      for (int e = 0; e < t.ne(); e++) {
        for (int[] s : simplices(t, corners(t, e))) {
          double[][] gr = gradients(m, s, m.sdim);
          if (gr == null) {
            continue;
          }
          double[][] ge = new double[nv][m.sdim];
          for (int j = 0; j < nv; j++) {
            for (int a = 0; a < s.length; a++) {
              for (int c = 0; c < m.sdim; c++) {
                ge[j][c] += u[dof(p, s[a], j)] * gr[a + 1][c];
              }
            }
          }
          for (int v : s) {
            cnt[v]++;
            for (int j = 0; j < nv; j++) {
              for (int c = 0; c < m.sdim; c++) {
                g[v][j][c] += ge[j][c];
              }
            }
          }
        }
      }
    }
    for (int v = 0; v < np; v++) {
      if (cnt[v] > 0) {
        for (int j = 0; j < nv; j++) {
          for (int c = 0; c < m.sdim; c++) {
            g[v][j][c] /= cnt[v];
          }
        }
      }
    }
    return g;
  }

  /** The values of the expression at each mesh point. */
  double[] atPoints(Part p, MeshState m, String expr, double[] u, double t) {
    Expr e = Expr.parse(expr);
    double[][][] g = pointGradients(p, m, u);
    double[] r = new double[m.p.size()];
    for (int v = 0; v < r.length; v++) {
      double[] uv = new double[p == null ? 0 : p.vars.length];
      for (int j = 0; j < uv.length && u != null; j++) {
        int k = dof(p, v, j);
        uv[j] = k < u.length ? u[k] : 0;
      }
      Part scopePart = p != null ? p : emptyPart(m);
      r[v] = e.eval(scope(scopePart, m.p.get(v), uv, g[v], t));
    }
    return r;
  }

  private static Part emptyPart(MeshState m) {
    Part p = new Part();
    p.mesh = m;
    String[] def = {"x", "y", "z"};
    p.coords = java.util.Arrays.copyOf(def, Math.max(0, Math.min(3, m.sdim)));
    return p;
  }
}
