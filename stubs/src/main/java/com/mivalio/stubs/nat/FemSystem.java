// Stand-in for the program's native library: the Newton system of the equations in every form (coefficient, general, weak, constraints) and its sparse solution.
package com.mivalio.stubs.nat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import edu.emory.mathcs.csparsej.tdouble.Dcs_common.Dcs;
import edu.emory.mathcs.csparsej.tdouble.Dcs_common.Dcsn;
import edu.emory.mathcs.csparsej.tdouble.Dcs_common.Dcss;
import edu.emory.mathcs.csparsej.tdouble.Dcs_compress;
import edu.emory.mathcs.csparsej.tdouble.Dcs_dupl;
import edu.emory.mathcs.csparsej.tdouble.Dcs_entry;
import edu.emory.mathcs.csparsej.tdouble.Dcs_ipvec;
import edu.emory.mathcs.csparsej.tdouble.Dcs_lsolve;
import edu.emory.mathcs.csparsej.tdouble.Dcs_lu;
import edu.emory.mathcs.csparsej.tdouble.Dcs_lusol;
import edu.emory.mathcs.csparsej.tdouble.Dcs_sqr;
import edu.emory.mathcs.csparsej.tdouble.Dcs_transpose;
import edu.emory.mathcs.csparsej.tdouble.Dcs_usolve;
import edu.emory.mathcs.csparsej.tdouble.Dcs_util;

/**
 * The residual and Jacobian (complex) of the equations at a solution u with time derivatives ut,
 * utt. At each quadrature point (degree 2) of the simplices the variables' values, gradients and
 * time derivatives carry their derivatives (Expr jets), so every coefficient of the coefficient
 * and general forms gives its Jacobian; the weak terms are tried with each test quantity, test(e)
 * being e's derivative in its direction. A boundary takes the basis of its adjacent domain
 * element, so its expressions see the domain's gradients and variables. Constraints (constr and
 * h u = r) take the rows of their variables at the nodes; rows that no equation reaches hold 0.
 * The pairs' equations are assembled on their destination boundaries; a value taken on the other
 * side of a pair (src2dst_p1(u)) carries its Jacobian there, and test(src2dst_p1(u)) tests there.
 * The global equations (ODEs, "ode x = residual" of the element syntax) have a row each after the
 * parts'; their unknowns (and x + "t", d(x,t)) enter every expression with their Jacobian.
 */
final class FemSystem {

  final Fem f;
  final int n;
  final ArrayList<HashMap<Integer, double[]>> jac = new ArrayList<>();
  final double[][] res;
  /** For each row, the sum of the sizes of the terms added to its residual. */
  final double[] size;
  final double[][] u;
  final double[][] ut;
  final double[][] utt;
  /** d ut / du and d utt / du of the time stepping (0 when stationary). */
  final double dt1;
  final double dt2;
  final double time;
  /** The names that some expression used and nothing defines. */
  final Set<String> missing = new TreeSet<>();
  /** The values of the scalar couplings (integrals, maxima) at u, and their gradients (of the integrals). */
  final Map<String, double[]> globals = new HashMap<>();
  private final Map<String, Map<Integer, double[]>> grads = new HashMap<>();
  /** The eigenvalue (of u when u is an eigenvector), else null. */
  final double[] lambda;
  /** The rows that a constraint takes, and those that no equation reaches. */
  final Set<Integer> held = new HashSet<>();
  /** The rows that a coupling's constraint (a pair's, a periodic one) holds. */
  final Set<Integer> coupled = new HashSet<>();
  /** The degrees of freedom whose constraint has been placed (in their row or another's). */
  private final Set<Integer> placed = new HashSet<>();
  final Set<Integer> idle = new HashSet<>();

  /** The place of u for evaluations: its couplings, no system. */
  FemSystem(Fem f, double[][] u, double time) {
    this(f, u, new double[2][f.ndofs], new double[2][f.ndofs], 0, 0, time, false, f.lambdas.get(Fem.key(u[0])));
  }

  /** The system at u (assembled or not), with the eigenvalue lambda when it is given. */
  FemSystem(Fem f, double[][] u, double[][] ut, double[][] utt, double dt1, double dt2, double time, boolean assemble, double[] lambda) {
    this.f = f;
    this.n = f.ndofs;
    this.u = u;
    this.ut = ut;
    this.utt = utt;
    this.dt1 = dt1;
    this.dt2 = dt2;
    this.time = time;
    res = new double[2][n];
    size = new double[n];
    this.lambda = lambda;
    for (int i = 0; i < n; i++) {
      jac.add(new HashMap<>());
    }
    // couplings of couplings (x / an area): again with the values of the pass before
    Set<String> dsts = new HashSet<>();
    for (int pass = 0; pass < 3; pass++) {
      missing.clear();
      Map<String, double[]> got = new HashMap<>();
      Map<String, Map<Integer, double[]>> gg = new HashMap<>();
      for (Fem.Part p : f.parts) {
        couplings(p, got, gg, dsts);
      }
      globals.clear();
      globals.putAll(got);
      grads.clear();
      grads.putAll(gg);
      if (java.util.Collections.disjoint(missing, dsts)) {
        break;
      }
    }
    // the parts' equations, then their pairs' (on the pairs' destination boundaries)
    List<Fem.Part> all = new ArrayList<>(f.parts);
    for (Fem.Part p : f.parts) {
      if (p.pair != null) {
        all.add(p.pair);
      }
    }
    for (int pass = 0; pass < 2 && assemble; pass++) {
      for (Fem.Part p : all) {
        MeshState m = p.mesh;
        for (MeshState.Type ty : m.types) {
          int d = ty.edim;
          for (int e = 0; e < ty.ne(); e++) {
            int dom = ty.dom[e];
            if (!f.active(p, d, dom)) {
              continue;
            }
            for (int[] s : Fem.simplices(ty, Fem.corners(ty, e))) {
              if (pass == 0) {
                integrate(p, d, dom, s);
              } else if (pass == 1 && d < m.sdim) {
                constrain(p, d, dom, s);
                uwConstraint(p, d, dom, s);
              }
            }
          }
        }
        for (Fem.Coupling ec : pass == 1 ? p.edgeConstr : List.<Fem.Coupling>of()) {
          edgeConstraints(p, ec);
        }
      }
    }
    // the global equations (ODEs): a row each, evaluated at no place (their unknowns, constants and couplings)
    int row = f.odeAt;
    for (String[] ode : assemble && !f.parts.isEmpty() ? f.odes.values() : List.<String[]>of()) {
      Point pt = new Point(f.parts.get(0), f.parts.get(0).mesh.sdim, 0, -1, new int[0], new double[0], new double[1][], new double[0], null, 0, null);
      double[] v = Expr.parse(ode[0]).evalC(pt);
      res[0][row] = v[0];
      res[1][row] = v[1];
      derivatives(jac.get(row++), pt, v, 1);
    }
    for (int i = 0; i < n && assemble; i++) {
      if (jac.get(i).isEmpty()) {
        idle.add(i);
        jac.get(i).put(i, new double[] {1, 0});
        res[0][i] = u[0][i];
        res[1][i] = u[1][i];
      }
    }
  }

  // ---- the place of a point -------------------------------------------------------------------

  /** A point of a simplex with the basis of its element el (values b, gradients gr) and the names there. */
  final class Point implements Expr.Scope {
    final Fem.Part p;
    final int d;
    final int dom;
    final int edom;
    /** Of an exterior boundary: its domain is the up side (un its outward normal), the down side is outside. */
    final boolean outer;
    final int[] el;
    final double[] b;
    final double[][] gr;
    final int nv;
    final int sd;
    final int nq;
    final Map<String, double[]> base = new HashMap<>();
    final Map<String, double[]> memo;
    double[] dir;
    /** Of a point on a pair's source side taken for the pair's equations: the destination entity whose group its pair variables take (-1: dom's). */
    int varDom = -1;
    /** The values of extrusion couplings taken here: {source point, value}, their derivatives in the slots after the local ones. */
    final List<Object[]> remote = new ArrayList<>();
    private final Set<String> busy = new HashSet<>();
    /** Per variable the degrees of freedom of its basis functions here, and of each its value and gradient. */
    final int[][] fn;
    final double[][][] fw;

    /** The point with the nodal basis of el (values b, gradients gr) and the curl field's edge functions ed (or none). */
    Point(Fem.Part p, int d, int dom, int edom, int[] el, double[] b, double[][] gr, double[] x, double[] normal, double hsize, Object[] ed) {
      this.p = p;
      this.d = d;
      this.dom = dom;
      this.edom = edom;
      this.el = el;
      this.b = b;
      this.gr = gr;
      nv = p.vars.length;
      sd = p.mesh.sdim;
      nq = nv * (sd + 3);
      memo = new HashMap<>();
      for (int k = 0; k < p.coords.length && k < x.length; k++) {
        base.put(p.coords[k], new double[] {x[k], 0});
      }
      base.put("t", new double[] {time, 0});
      // the phase of a time-harmonic field (of the incident waves), 0 in the solution
      base.put("phase", new double[2]);
      if (lambda != null) {
        base.put("lambda", lambda);
      }
      base.put("h", new double[] {hsize, 0});
      double g2 = 0;
      for (int a = 1; a < gr.length && a <= el.length; a++) {
        for (int c = 1; c < gr.length && c <= el.length; c++) {
          g2 += 0.25 * Math.pow(Arr.dot(gr[a], gr[c]), 2);
        }
      }
      base.put("emetric2", new double[] {g2, 0});
      // between two domains un is the outward normal of the up one (upDownOf: down, up; 1-based)
      int[] udx = normal != null && d == sd - 1 ? p.mesh.upDownOf(dom) : null;
      double sg = udx != null && udx[0] > 0 && udx[1] > 0 && edom >= 0 && edom + 1 != udx[1] ? -1 : 1;
      outer = udx != null && udx[0] > 0 != udx[1] > 0;
      for (int c = 0; normal != null && c < sd && c < p.coords.length; c++) {
        base.put("n" + p.coords[c], new double[] {normal[c], 0});
        base.put("un" + p.coords[c], new double[] {sg * normal[c], 0});
        base.put("dn" + p.coords[c], new double[] {-sg * normal[c], 0});
      }
      fn = new int[nv][];
      fw = new double[nv][][];
      for (int j = 0; j < nv; j++) {
        int i = p.comp(j);
        if (i >= 0) {
          // a component of the curl field: the edges' functions
          fn[j] = ed == null ? new int[0] : (int[]) ed[0];
          fw[j] = new double[fn[j].length][];
          for (int a = 0; a < fn[j].length; a++) {
            fw[j][a] = ((double[][][]) ed[1])[a][i];
          }
          continue;
        }
        fn[j] = new int[el.length];
        fw[j] = new double[el.length][sd + 1];
        for (int a = 0; a < el.length; a++) {
          fn[j][a] = f.dof(p, el[a], j);
          fw[j][a][0] = b[a];
          for (int c = 0; c < sd && a + 1 < gr.length; c++) {
            fw[j][a][c + 1] = gr[a + 1][c];
          }
        }
      }
      for (int j = 0; j < nv; j++) {
        String v = p.vars[j];
        double[][] g = new double[sd][];
        double[][] gt = new double[sd][];
        double[][] gtt = new double[sd][];
        for (int c = 0; c < sd + 3; c++) {
          double[] jet = new double[2 * nq + 2];
          jet[2 * (j * (sd + 3) + c) + 2] = 1;
          double[][] src = c == sd + 1 ? ut : c == sd + 2 ? utt : u;
          for (int a = 0; a < fn[j].length; a++) {
            double w = fw[j][a][c == 0 || c > sd ? 0 : c];
            int k = fn[j][a];
            jet[0] += w * src[0][k];
            jet[1] += w * src[1][k];
          }
          String name = c == 0 ? v : c == sd + 1 ? v + "t" : c == sd + 2 ? v + "tt" : v + p.coords[c - 1];
          if (c > 0 && c <= sd) {
            g[c - 1] = jet;
            for (int c2 = 0; c2 < sd; c2++) {
              base.put(name + p.coords[c2], new double[2]);
            }
            // the gradient's time derivatives (uxt, uxtt): grad ut and grad utt, which move with u as ut and utt do (dt1, dt2)
            double[] jt = new double[jet.length];
            double[] jtt = new double[jet.length];
            jt[2 * (j * (sd + 3) + c) + 2] = dt1;
            jtt[2 * (j * (sd + 3) + c) + 2] = dt2;
            for (int a = 0; a < fn[j].length; a++) {
              int k = fn[j][a];
              jt[0] += fw[j][a][c] * ut[0][k];
              jt[1] += fw[j][a][c] * ut[1][k];
              jtt[0] += fw[j][a][c] * utt[0][k];
              jtt[1] += fw[j][a][c] * utt[1][k];
            }
            base.put(name + "t", jt);
            base.put(name + "tt", jtt);
            gt[c - 1] = jt;
            gtt[c - 1] = jtt;
          }
          base.put(name, jet);
        }
        for (int c = 0; normal != null && c < sd; c++) {
          // the tangential gradient: grad - n (n . grad); and of its time derivatives
          double[][][] gs = {g, gt, gtt};
          for (int q = 0; q < 3; q++) {
            double[] nd = new double[2];
            for (int c2 = 0; c2 < sd; c2++) {
              nd = Expr.add(nd, gs[q][c2], normal[c2]);
            }
            base.put(v + "T" + p.coords[c] + (q == 0 ? "" : q == 1 ? "t" : "tt"), Expr.add(gs[q][c], nd, -normal[c]));
          }
        }
      }
    }

    /** The curl of the vector variables w of three components (wx, wy, wz): curlwx, curlwy, curlwz. */
    void curls() {
      for (String v : p.vars) {
        String w = v.substring(0, Math.max(0, v.length() - 1));
        if (sd == 3 && v.endsWith(p.coords[0]) && base.containsKey(w + p.coords[1]) && base.containsKey(w + p.coords[2])) {
          for (int c = 0; c < 3; c++) {
            String a = w + p.coords[(c + 1) % 3];
            String b = w + p.coords[(c + 2) % 3];
            base.put("curl" + w + p.coords[c], Expr.add(base.get(b + p.coords[(c + 1) % 3]), base.get(a + p.coords[(c + 2) % 3]), -1));
          }
        }
      }
    }

    /**
     * The curl field's names here: in 2D its curl (curl and both names, curlHxHy); on a boundary its
     * tangential components (t and a name, tEx, with their time derivatives), on an edge of a 3D
     * mesh those along it (t1 the edge's direction); of a field of a boundary (its own components
     * tangential) the surface curl (curlt and a name) and tangential derivatives (texTx).
     */
    void field(double[] normal, double[] t1) {
      String[] n = p.curl.names;
      for (int c = 0; t1 != null && c < sd; c++) {
        base.put("t1" + p.coords[c], new double[] {t1[c], 0});
      }
      if (sd == 2 && n.length == 2 && base.containsKey(n[1] + p.coords[0])) {
        base.put("curl" + n[0] + n[1], Expr.add(base.get(n[1] + p.coords[0]), base.get(n[0] + p.coords[1]), -1));
      }
      double[] along = normal != null ? normal : t1;
      for (String suf : along == null ? new String[0] : new String[] {"", "t", "tt"}) {
        double[] dot = new double[2];
        for (int i = 0; i < n.length && i < sd; i++) {
          dot = Expr.add(dot, base.get(n[i] + suf), along[i]);
        }
        for (int i = 0; i < n.length && i < sd; i++) {
          // of a normal: v - n (n . v); of an edge's direction: t (t . v)
          base.put("t" + n[i] + suf, normal != null ? Expr.add(base.get(n[i] + suf), dot, -along[i]) : Expr.add(new double[2], dot, along[i]));
        }
      }
      for (int i = 0; p.curl.d < sd && d == p.curl.d && i < n.length; i++) {
        if (base.containsKey("curl" + n[i])) {
          base.put("curlt" + n[i], base.get("curl" + n[i]));
        }
        for (int c = 0; c < sd; c++) {
          base.put("t" + n[i] + "T" + p.coords[c], base.get(n[i] + p.coords[c]));
        }
      }
    }

    public Expr.Scope test() {
      return null;
    }

    /** The value v with a slot (after the local ones) for its derivatives: {source point, its jet} or a gradient. */
    double[] slot(double[] v, Object[] r) {
      remote.add(r);
      double[] j = new double[2 * (nq + remote.size()) + 2];
      j[0] = v[0];
      j[1] = v[1];
      j[j.length - 2] = 1;
      return j;
    }

    public double[] dir() {
      return dir;
    }

    public double[] call(String name, double[][] args) {
      for (Fem.Coupling k : p.kernels) {
        if (k.values.containsKey(name)) {
          return farField(p, k, name, args);
        }
      }
      if (name.equals("emetric") && args.length > 0) {
        // v . G v with the metric G = sum over the basis of grad phi grad phi^T
        double[] r = new double[2];
        for (int a = 1; a < gr.length && a <= el.length; a++) {
          double[] s = new double[2];
          for (int c = 0; c < args.length && c < sd; c++) {
            s = Expr.add(s, args[c], gr[a][c]);
          }
          r = Expr.add(r, Expr.mul(s, s), 0.5);
        }
        return r;
      }
      return null;
    }

    /**
     * By central differences: the name moved by +-h, and with a coordinate or the time the
     * variables moved along their gradients or time derivatives.
     */
    public double[] diff(Expr e, String name) {
      double[] at = base.get(name);
      if (at == null) {
        return null;
      }
      if (e.op.equals("var") && f.odes.containsKey(e.name) && name.equals("t")) {
        return apply(e.name + "t");
      }
      if (e.op.equals("var") && base.containsKey(e.name) && base.containsKey(e.name + name)) {
        // a variable's (or a curl field's tangential component's) gradient or time derivative
        return base.get(e.name + name);
      }
      int c = java.util.Arrays.asList(p.coords).indexOf(name);
      double hh = 1e-6 * (c >= 0 ? base.get("h")[0] : 1 + Math.abs(at[0]));
      Map<String, double[]> keep = new HashMap<>(base);
      Map<String, double[]> known = new HashMap<>(memo);
      double[][] v = new double[2][];
      for (int side = 0; side < 2; side++) {
        double s = side == 0 ? hh : -hh;
        base.put(name, Expr.add(at, new double[] {1, 0}, s));
        for (int j = 0; j < nv && (c >= 0 || name.equals("t")); j++) {
          base.put(p.vars[j], Expr.add(keep.get(p.vars[j]), state(j, c >= 0 ? 1 + c : sd + 1), s));
          if (c < 0) {
            // with the time also the time derivative, along the second (d(epsilon*Ex,t) of Ex = -Axt)
            base.put(p.vars[j] + "t", Expr.add(keep.get(p.vars[j] + "t"), state(j, sd + 2), s));
          }
        }
        memo.clear();
        v[side] = e.evalC(this);
        base.putAll(keep);
      }
      memo.clear();
      memo.putAll(known);
      double[] r = Expr.add(v[0], v[1], -1);
      for (int k = 0; k < r.length; k++) {
        r[k] /= 2 * hh;
      }
      return r;
    }

    public double[] apply(String name) {
      double[] v = base.get(name);
      if (v != null) {
        return v;
      }
      if (dir != null && name.endsWith("_test")) {
        double[] e = apply(name.substring(0, name.length() - 5));
        double[] r = new double[2];
        for (int k = 0; e != null && k < dir.length && 2 * k + 3 < e.length; k++) {
          r[0] += e[2 * k + 2] * dir[k];
          r[1] += e[2 * k + 3] * dir[k];
        }
        return r;
      }
      v = memo.get(name);
      if (v != null) {
        return v;
      }
      // an unknown of the global equations (ODEs), or its time derivative (name + "t"): its value, its degree of freedom in a slot
      String ode = f.odes.containsKey(name) ? name : name.endsWith("t") && f.odes.containsKey(name.substring(0, name.length() - 1)) ? name.substring(0, name.length() - 1) : null;
      if (ode != null) {
        int k = f.odeAt + new ArrayList<>(f.odes.keySet()).indexOf(ode);
        double[][] src = ode.equals(name) ? u : ut;
        v = slot(new double[] {src[0][k], src[1][k]}, new Object[] {Map.of(k, new double[] {ode.equals(name) ? 1 : dt1, 0})});
        memo.put(name, v);
        return v;
      }
      String e = f.handed.containsKey(name) ? f.handed.get(name) : f.varDef(p, d, varDom >= 0 ? varDom : dom, name);
      if (e == null && p.of != null) {
        e = f.varDef(p.of, d, dom, name);
      }
      if (e == null && d < sd && edom >= 0) {
        e = f.varDef(p.base(), sd, edom, name);
      }
      if (e == null) {
        e = f.constExprs.get(name);
      }
      if (e == null && p.base().opCalls.containsKey(name)) {
        v = pairOperator(this, p.base().opCalls.get(name));
        memo.put(name, v);
        return v;
      }
      if (e == null && p.extrusions.containsKey(name)) {
        v = extrusion(this, p.extrusions.get(name), name);
        memo.put(name, v);
        return v;
      }
      if (e == null && globals.containsKey(name) && !grads.getOrDefault(name, Map.of()).isEmpty()) {
        v = slot(globals.get(name), new Object[] {grads.get(name)});
        memo.put(name, v);
        return v;
      }
      if (e == null) {
        v = globals.get(name);
        if (v == null && f.consts.containsKey(name) && !f.consts.get(name).isNaN()) {
          v = new double[] {f.consts.get(name), 0};
        }
        if (v == null && (name.endsWith("_up") || name.endsWith("_down"))) {
          // a side of a boundary: the value of the adjacent domain; of an exterior one the down side, outside, 0
          return outer && name.endsWith("_down") ? new double[2] : apply(name.substring(0, name.lastIndexOf('_')));
        }
        if (v == null && !name.equals("i") && !name.equals("j") && !name.equals("pi") && !name.equals("eps") && !name.equalsIgnoreCase("inf")) {
          missing.add(name);
        }
        return v;
      }
      if (e.isBlank() || !busy.add(name)) {
        missing.add(name);
        return null;
      }
      try {
        v = Expr.parse(e).evalC(this);
      } finally {
        busy.remove(name);
      }
      if (dir == null || !e.contains("test")) {
        memo.put(name, v);
      }
      return v;
    }

    /** The sum of the expressions (null or "0" entries skipped), or null when all are. */
    double[] sum(List<String> exprs) {
      double[] r = null;
      for (String x : exprs) {
        if (x != null && !x.equals("0")) {
          double[] v = Expr.parse(x).evalC(this);
          r = r == null ? v : Expr.add(r, v, 1);
        }
      }
      return r;
    }

    /** The jet of variable j's quantity c (0 value, 1.. gradient, sd+1 ut, sd+2 utt). */
    double[] state(int j, int c) {
      String v = p.vars[j];
      return base.get(c == 0 ? v : c == sd + 1 ? v + "t" : c == sd + 2 ? v + "tt" : v + p.coords[c - 1]);
    }

    /** d(quantity c of variable j's state)/d(degree of freedom of its basis function a): value, gradient or time derivative. */
    double basis(int j, int a, int c) {
      double w = fw[j][a][c <= sd ? c : 0];
      return c <= sd ? w : c == sd + 1 ? w * dt1 : w * dt2;
    }
  }

  // ---- integrals ---------------------------------------------------------------------------

  /** The basis element of simplex s of dimension d: {domain, nodes...} of the adjacent domain simplex, or s itself. */
  int[] element(Fem.Part p, int d, int dom, int[] s) {
    if (d == p.mesh.sdim) {
      int[] r = new int[s.length + 1];
      r[0] = dom;
      java.lang.System.arraycopy(s, 0, r, 1, s.length);
      return r;
    }
    return f.adjacent(p, s);
  }

  /** The barycentric quadrature points (degree 2) of a simplex of n corners. */
  static double[][] quadrature(int n) {
    double g = n == 2 ? 0.2113248654051871 : n == 3 ? 1 / 6.0 : n == 4 ? 0.1381966011250105 : 0;
    double[][] r = new double[n][n];
    for (int q = 0; q < n; q++) {
      for (int a = 0; a < n; a++) {
        r[q][a] = n == 1 ? 1 : a == q ? 1 - (n - 1) * g : g;
      }
    }
    return r;
  }

  /**
   * The barycentric quadrature points of a simplex of n corners, each with its weight (of the
   * simplex's measure) after them: those of quadrature, or where a second-order curl field is
   * (fine) of degree 4 on triangles (six points) and of degree 5 on tetrahedra (fourteen).
   */
  static double[][] rule(int n, boolean fine) {
    List<double[]> r = new ArrayList<>();
    if (!fine || n < 3) {
      for (double[] bs : quadrature(n)) {
        double[] q = java.util.Arrays.copyOf(bs, n + 1);
        q[n] = 1.0 / n;
        r.add(q);
      }
      return r.toArray(new double[0][]);
    }
    // {a, weight}: (a, .., a, 1 - (n-1) a) with its largest coordinate at each corner
    double[][] corner = n == 3 ? new double[][] {{0.445948490915965, 0.223381589678011}, {0.091576213509771, 0.109951743655322}}
        : new double[][] {{0.0927352503108912, 0.0734930431163619}, {0.3108859192633006, 0.1126879257180162}};
    for (double[] aw : corner) {
      for (int i = 0; i < n; i++) {
        double[] q = new double[n + 1];
        java.util.Arrays.fill(q, aw[0]);
        q[i] = 1 - (n - 1) * aw[0];
        q[n] = aw[1];
        r.add(q);
      }
    }
    // of tetrahedra besides (b, b, 1/2 - b, 1/2 - b) with its b at each pair of corners
    for (int i = 0; n == 4 && i < n; i++) {
      for (int j = i + 1; j < n; j++) {
        double[] q = {0.4544962958743504, 0.4544962958743504, 0.4544962958743504, 0.4544962958743504, 0.0425460207770812};
        q[i] = 0.0455037041256496;
        q[j] = 0.0455037041256496;
        r.add(q);
      }
    }
    return r.toArray(new double[0][]);
  }

  /** Whether the simplices of n corners of the part take the fine rule (a second-order curl field's). */
  private boolean fine(Fem.Part p, int n) {
    return p.curl != null && second(p.curl) && n >= 3;
  }

  /** Whether the curl field's second order is taken (not in a solve of the lowest alone). */
  private boolean second(Fem.Curl cv) {
    return cv.order > 1 && !f.lowest;
  }

  /** The point at barycentric bs of s with the basis of the element (or of s itself when it has none). */
  Point point(Fem.Part p, int d, int dom, int[] s, int[] elem, double[] bs) {
    MeshState m = p.mesh;
    int sd = m.sdim;
    double[] x = new double[sd];
    for (int a = 0; a < s.length; a++) {
      for (int c = 0; c < sd; c++) {
        x[c] += bs[a] * m.pt(s[a])[c];
      }
    }
    int[] el = s;
    double[][] gr;
    double[] normal = null;
    double[] b = bs;
    int edom = -1;
    if (elem != null) {
      el = java.util.Arrays.copyOfRange(elem, 1, elem.length);
      edom = elem[0];
      gr = Fem.gradients(m, el, sd);
      b = new double[el.length];
      for (int a = 0; a < el.length; a++) {
        for (int q = 0; q < s.length; q++) {
          if (s[q] == el[a]) {
            b[a] = bs[q];
          }
        }
      }
    } else if (s.length < sd) {
      gr = new double[s.length + 2][sd];
      gr[0] = new double[] {Fem.measure(m, s)};
    } else {
      gr = Fem.surfaceGradients(m, s);
    }
    if (d == sd - 1) {
      normal = Fem.surfaceGradients(m, s)[s.length + 1].clone();
      double[] out = Arr.sub(Fem.centroid(m, s), Fem.centroid(m, el));
      if (Arr.dot(out, normal) < 0 && el != s) {
        for (int c = 0; c < normal.length; c++) {
          normal[c] = -normal[c];
        }
      }
    }
    double hs = 0;
    for (int a : el) {
      for (int c : el) {
        hs = Math.max(hs, Arr.dist(m.pt(a), m.pt(c)));
      }
    }
    Point pt = new Point(p, d, dom, edom, el, b, gr, x, normal, hs, edgeFunctions(p, d, s, bs, el, b, gr));
    pt.curls();
    if (p.curl != null) {
      pt.field(normal, s.length == 2 && sd > 1 ? Arr.unit(Arr.sub(m.pt(s[1]), m.pt(s[0]))) : null);
    }
    return pt;
  }

  /**
   * The curl field's edge functions at a point of simplex s (barycentric bs): of the element el
   * (barycentric b, gradients gr) when the field is of the space's dimension, else of the field's
   * simplex that s is (a boundary that carries it) or is a side of. For each edge of that simplex,
   * lower node a to higher node b: lambda_a grad lambda_b - lambda_b grad lambda_a and its gradient.
   * Returns {degrees of freedom, per edge and component {value, gradient...}}, or null (no field here).
   */
  private Object[] edgeFunctions(Fem.Part p, int d, int[] s, double[] bs, int[] el, double[] b, double[][] gr) {
    Fem.Curl cv = p.curl;
    MeshState m = p.mesh;
    int sd = m.sdim;
    int[] k = el;
    double[] lam = b;
    double[][] g = gr;
    if (cv == null || cv.d == sd && (gr == null || el.length != sd + 1 || gr.length != sd + 2) || d > cv.d) {
      return null;
    }
    if (cv.d < sd) {
      k = d == cv.d ? s : f.fieldSimplex(p, s);
      if (k == null) {
        return null;
      }
      g = Fem.surfaceGradients(m, k);
      lam = new double[k.length];
      for (int a = 0; a < k.length; a++) {
        for (int q = 0; q < s.length; q++) {
          lam[a] += s[q] == k[a] ? bs[q] : 0;
        }
      }
    }
    List<Integer> dofs = new ArrayList<>();
    List<double[][]> w = new ArrayList<>();
    for (int a = 0; a < k.length; a++) {
      for (int c = a + 1; c < k.length; c++) {
        Integer e = cv.edge(k[a], k[c]);
        if (e == null) {
          continue;
        }
        int lo = k[a] < k[c] ? a : c;
        int hi = a + c - lo;
        double[][] wc = new double[cv.names.length][sd + 1];
        for (int i = 0; i < wc.length && i < sd; i++) {
          wc[i][0] = lam[lo] * g[hi + 1][i] - lam[hi] * g[lo + 1][i];
          for (int q = 0; q < sd; q++) {
            wc[i][q + 1] = g[lo + 1][q] * g[hi + 1][i] - g[hi + 1][q] * g[lo + 1][i];
          }
        }
        dofs.add(cv.offset + e);
        w.add(wc);
        if (second(cv)) {
          // the second order: the gradient of lambda_a lambda_c, and of each triangle (nodes i < j < l)
          // lambda_i (lambda_j grad lambda_l - lambda_l grad lambda_j) and lambda_j (lambda_l grad lambda_i - lambda_i grad lambda_l)
          double[][] wg = new double[cv.names.length][sd + 1];
          for (int i = 0; i < wg.length && i < sd; i++) {
            wg[i][0] = lam[a] * g[c + 1][i] + lam[c] * g[a + 1][i];
            for (int q = 0; q < sd; q++) {
              wg[i][q + 1] = g[a + 1][q] * g[c + 1][i] + g[c + 1][q] * g[a + 1][i];
            }
          }
          dofs.add(cv.high + e);
          w.add(wg);
        }
        for (int l = c + 1; second(cv) && l < k.length; l++) {
          Integer[] t = {a, c, l};
          final int[] kk = k;
          java.util.Arrays.sort(t, (x, y) -> Integer.compare(kk[x], kk[y]));
          Integer fc = cv.face(k[t[0]], k[t[1]], k[t[2]]);
          for (int h = 0; fc != null && h < 2; h++) {
            int x = t[h];
            int y = t[(h + 1) % 3];
            int z = t[(h + 2) % 3];
            double[][] wf = new double[cv.names.length][sd + 1];
            for (int i = 0; i < wf.length && i < sd; i++) {
              double wyz = lam[y] * g[z + 1][i] - lam[z] * g[y + 1][i];
              wf[i][0] = lam[x] * wyz;
              for (int q = 0; q < sd; q++) {
                wf[i][q + 1] = g[x + 1][q] * wyz + lam[x] * (g[y + 1][q] * g[z + 1][i] - g[z + 1][q] * g[y + 1][i]);
              }
            }
            dofs.add(fc + h);
            w.add(wf);
          }
        }
      }
    }
    return new Object[] {dofs.stream().mapToInt(Integer::intValue).toArray(), w.toArray(new double[0][][])};
  }

  private void integrate(Fem.Part p, int d, int dom, int[] s) {
    MeshState m = p.mesh;
    int sd = m.sdim;
    int[] elem = element(p, d, dom, s);
    if (elem != null && Fem.gradients(m, java.util.Arrays.copyOfRange(elem, 1, elem.length), sd) == null) {
      return;
    }
    double meas = d == sd ? Fem.gradients(m, s, sd)[0][0] : Fem.measure(m, s);
    String[] dv = p.dims.getOrDefault(d, p.vars);
    int ndv = dv.length;
    List<String> weak = new ArrayList<>();
    weak.addAll(f.items(p, d, dom, "weak"));
    weak.addAll(f.items(p, d, dom, "dweak"));
    for (double[] bw : rule(s.length, fine(p, s.length))) {
      double[] bs = java.util.Arrays.copyOf(bw, s.length);
      Point pt = point(p, d, dom, s, elem, bs);
      int nv = pt.nv;
      double[][][] k = new double[nv][sd + 1][];
      // the coefficient forms of the domains and boundaries; the weak terms of every dimension
      for (int jl = 0; jl < ndv && d >= sd - 1; jl++) {
        int j = java.util.Arrays.asList(p.vars).indexOf(dv[jl]);
        if (j < 0) {
          continue;
        }
        if (d == sd) {
          put(k, j, 0, value(pt, p, d, dom, "f", jl), -1);
          for (int c = 0; c < sd; c++) {
            put(k, j, 1 + c, value(pt, p, d, dom, "ga", jl * sd + c), -1);
          }
        } else {
          put(k, j, 0, value(pt, p, d, dom, "g", jl), -1);
        }
        for (int kl = 0; kl < ndv; kl++) {
          int kk = java.util.Arrays.asList(p.vars).indexOf(dv[kl]);
          if (kk < 0) {
            continue;
          }
          // the matrices of the pairs of variables are stored column by column, as the tensors
          int pair = kl * ndv + jl;
          if (d < sd) {
            put(k, j, 0, times(value(pt, p, d, dom, "q", pair), pt.state(kk, 0)), 1);
            continue;
          }
          put(k, j, 0, times(value(pt, p, d, dom, "a", pair), pt.state(kk, 0)), 1);
          put(k, j, 0, times(value(pt, p, d, dom, "da", pair), pt.state(kk, sd + 1)), 1);
          put(k, j, 0, times(value(pt, p, d, dom, "ea", pair), pt.state(kk, sd + 2)), 1);
          List<String> cs = f.items(p, d, dom, "c");
          int mc = cs.size() / (ndv * ndv);
          for (int i = 0; i < sd && mc > 0; i++) {
            for (int l = 0; l < sd; l++) {
              int at = mc == 1 ? (i == l ? 0 : -1) : mc == sd ? (i == l ? i : -1) : mc == sd * sd ? i + sd * l
                  : Math.min(i, l) + Math.max(i, l) * (Math.max(i, l) + 1) / 2;
              if (at >= 0) {
                put(k, j, 1 + i, times(value(pt, p, d, dom, "c", pair * mc + at), pt.state(kk, 1 + l)), 1);
              }
            }
            put(k, j, 1 + i, times(value(pt, p, d, dom, "al", vector(f.items(p, d, dom, "al"), pair, ndv * ndv, sd, i)), pt.state(kk, 0)), 1);
            put(k, j, 0, times(value(pt, p, d, dom, "be", vector(f.items(p, d, dom, "be"), pair, ndv * ndv, sd, i)), pt.state(kk, 1 + i)), 1);
          }
        }
      }
      boolean anyWeak = false;
      for (String w : weak) {
        anyWeak |= w != null && !w.equals("0");
      }
      anyWeak &= !uw(pt, k, weak);
      for (int j = 0; anyWeak && j < nv; j++) {
        for (int c = 0; c <= sd; c++) {
          pt.dir = new double[pt.nq];
          pt.dir[j * (sd + 3) + c] = 1;
          put(k, j, c, pt.sum(weak), -1);
        }
      }
      // the test functions of the other side of a pair, test(src2dst_p1(u)): through the slot of the value taken there
      for (int i = 0; anyWeak && i < pt.remote.size(); i++) {
        Point r = pt.remote.get(i)[0] instanceof Point ? (Point) pt.remote.get(i)[0] : null;
        double[] rv = r == null ? null : (double[]) pt.remote.get(i)[1];
        double[][][] kr = new double[r == null ? 0 : r.nv][sd + 1][];
        for (int q = 0; r != null && q < r.nv * (sd + 3) && 2 * q + 2 < rv.length; q++) {
          if (q % (sd + 3) <= sd && rv[2 * q + 2] != 0) {
            pt.dir = new double[pt.nq + pt.remote.size()];
            pt.dir[pt.nq + i] = rv[2 * q + 2];
            put(kr, q / (sd + 3), q % (sd + 3), pt.sum(weak), -1);
          }
        }
        if (r != null) {
          add(r, pt, kr, meas * bw[s.length]);
        }
      }
      pt.dir = null;
      add(pt, pt, k, meas * bw[s.length]);
    }
  }

  /**
   * The UW (plane-wave) elements' equations on the stand-in's Lagrange elements at pt (added to k):
   * in their domains the Helmholtz equation -div(grad p / rho) - k^2 p / rho = 0; on their exterior
   * boundaries the relation z + Q F = g between z = a + i sigma p and F = a - i sigma p (a =
   * -n.grad p / rho, sigma = real(k) / rho; Q = -1 holds p, 1 leaves a), whose g the boundary's
   * weak terms give (-g/sigma (test(z) of either side): -2 i g at the unit test value), so that the
   * boundary term a = (g - i sigma (1 - Q) p) / (1 + Q) (where Q = -1: p = g / (2 i sigma), see
   * uwConstraint). Whether pt is on such a boundary (its weak terms then taken as g).
   */
  private boolean uw(Point pt, double[][][] k, List<String> weak) {
    for (Fem.Coupling c : pt.p.base().uw) {
      int g = pt.d == c.d && pt.dom < c.ind.length ? c.ind[pt.dom] : -1;
      String rho = g >= 0 && g < c.values.getOrDefault("Rho", new String[0]).length ? unwrap(c.values.get("Rho")[g]) : "0";
      int j = java.util.Arrays.asList(pt.p.vars).indexOf(c.dim);
      if (rho.trim().equals("0") || j < 0 || pt.d < pt.sd && !pt.outer) {
        continue;
      }
      double[] r = Expr.parse(rho).evalC(pt);
      double[] kk = Expr.parse(unwrap(c.values.get("K")[g])).evalC(pt);
      if (pt.d == pt.sd) {
        for (int i = 0; i < pt.sd; i++) {
          put(k, j, 1 + i, Expr.div(pt.state(j, 1 + i), r), 1);
        }
        put(k, j, 0, Expr.mul(Expr.div(Expr.mul(kk, kk), r), pt.state(j, 0)), -1);
        return false;
      }
      double[][] qs = uwData(pt, c, g, j, kk, r, weak);
      double[] q1 = {1 + qs[0][0], qs[0][1]};
      if (Math.hypot(q1[0], q1[1]) > 1e-9) {
        double[] isq = Expr.mul(new double[] {0, 1}, Expr.mul(qs[2], new double[] {1 - qs[0][0], -qs[0][1]}));
        put(k, j, 0, Expr.div(Expr.add(qs[1], Expr.mul(isq, pt.state(j, 0)), -1), q1), 1);
      }
      return true;
    }
    return false;
  }

  /** Of a UW boundary element c (group g, variable j, wave number kk, density r) at pt: {Q, g, sigma}. */
  private double[][] uwData(Point pt, Fem.Coupling c, int g, int j, double[] kk, double[] r, List<String> weak) {
    double[] q = Expr.parse(unwrap(c.values.get("Q")[g])).evalC(pt);
    pt.dir = new double[pt.nq];
    pt.dir[j * (pt.sd + 3)] = 1;
    double[] w = pt.sum(weak);
    pt.dir = null;
    return new double[][] {{q[0], q[1]}, w == null ? new double[2] : new double[] {-w[1] / 2, w[0] / 2}, Expr.div(new double[] {kk[0], 0}, r)};
  }

  /** The UW boundaries' held values (Q = -1: p = g / (2 i sigma), see uw) at the nodes of s. */
  private void uwConstraint(Fem.Part p, int d, int dom, int[] s) {
    int[] elem = f.adjacent(p, s);
    List<String> weak = new ArrayList<>(f.items(p, d, dom, "weak"));
    weak.addAll(f.items(p, d, dom, "dweak"));
    for (Fem.Coupling c : p.base().uw) {
      int g = d == c.d && dom < c.ind.length ? c.ind[dom] : -1;
      String rho = g >= 0 && g < c.values.getOrDefault("Rho", new String[0]).length ? unwrap(c.values.get("Rho")[g]) : "0";
      int j = java.util.Arrays.asList(p.vars).indexOf(c.dim);
      for (int a = 0; a < s.length && !rho.trim().equals("0") && j >= 0; a++) {
        double[] bs = new double[s.length];
        bs[a] = 1;
        Point pt = point(p, d, dom, s, elem, bs);
        int row = f.dof(p, s[a], j);
        if (!pt.outer || held.contains(row)) {
          continue;
        }
        double[][] qs = uwData(pt, c, g, j, Expr.parse(unwrap(c.values.get("K")[g])).evalC(pt), Expr.parse(rho).evalC(pt), weak);
        if (Math.hypot(1 + qs[0][0], qs[0][1]) > 1e-9) {
          continue;
        }
        double[] v = Expr.add(pt.state(j, 0), Expr.div(qs[1], Expr.mul(new double[] {0, 2}, qs[2])), -1);
        hold(row, pt, v);
      }
    }
  }

  /** Row becomes the constraint that the value v (at pt) is 0, in place of its equation. */
  private void hold(int row, Point pt, double[] v) {
    placed.add(row);
    held.add(row);
    jac.get(row).clear();
    res[0][row] = v[0];
    res[1][row] = v[1];
    derivatives(jac.get(row), pt, v, 1);
  }

  private double[] value(Point pt, Fem.Part p, int d, int dom, String name, int k) {
    List<String> it = f.items(p, d, dom, name);
    String x = k < it.size() ? it.get(k) : null;
    return x == null || x.equals("0") ? null : Expr.parse(x).evalC(pt);
  }

  /**
   * The place of component i of pair's entry in the items of a matrix of vectors (al, be): each
   * entry is sd items, or a lone 0 (a merged model's blocks between modes) where the pairs left
   * can still take the entries of sd items (then the 0's place).
   */
  private static int vector(List<String> it, int pair, int npairs, int sd, int i) {
    int at = 0;
    int wide = sd > 1 ? (it.size() - npairs) / (sd - 1) : 0;
    for (int k = 0; k <= pair; k++) {
      boolean lone = wide < npairs - k && at < it.size() && it.get(at).equals("0");
      if (k == pair) {
        return lone ? at : at + i;
      }
      at += lone ? 1 : sd;
      wide -= lone ? 0 : 1;
    }
    return at;
  }

  private static double[] times(double[] a, double[] b) {
    return a == null || b == null ? null : Expr.mul(a, b);
  }

  private static void put(double[][][] k, int j, int c, double[] v, double s) {
    if (v != null) {
      k[j][c] = k[j][c] == null ? Expr.add(new double[2], v, s) : Expr.add(k[j][c], v, s);
    }
  }

  /**
   * Adds w times the terms k[j][c] (against the test function's value c = 0 or gradient c) to the
   * rows of the element of pt; the terms are jets of the point at.
   */
  private void add(Point pt, Point at, double[][][] k, double w) {
    int sd = pt.sd;
    for (int j = 0; j < pt.nv; j++) {
      for (int a = 0; a < pt.fn[j].length; a++) {
        int row = pt.fn[j][a];
        for (int c = 0; c <= sd; c++) {
          double[] kv = k[j][c];
          double ba = pt.basis(j, a, c);
          if (kv == null || ba == 0) {
            continue;
          }
          res[0][row] += w * ba * kv[0];
          size[row] += Math.abs(w * ba) * Math.hypot(kv[0], kv[1]);
          res[1][row] += w * ba * kv[1];
          derivatives(jac.get(row), at, kv, w * ba);
        }
      }
    }
  }

  /** Adds s times the jet's derivatives, through the basis, to the Jacobian row (or a coupling's gradient). */
  @SuppressWarnings("unchecked")
  private void derivatives(Map<Integer, double[]> row, Point pt, double[] jet, double s) {
    int sd = pt.sd;
    for (int q = 0; 2 * q + 3 < jet.length; q++) {
      double dr = jet[2 * q + 2];
      double di = jet[2 * q + 3];
      if (dr == 0 && di == 0) {
        continue;
      }
      if (q >= pt.nq) {
        // through an extrusion coupling's value: the derivatives at its source point
        Object[] r = pt.remote.get(q - pt.nq);
        if (r[0] instanceof Point) {
          derivatives(row, (Point) r[0], Expr.mul(new double[] {dr, di}, (double[]) r[1]), s);
        }
        // or through a scalar coupling's value: its gradient
        for (Map.Entry<Integer, double[]> en : r[0] instanceof Point ? Map.<Integer, double[]>of().entrySet() : ((Map<Integer, double[]>) r[0]).entrySet()) {
          double[] e = row.computeIfAbsent(en.getKey(), x -> new double[2]);
          e[0] += s * (dr * en.getValue()[0] - di * en.getValue()[1]);
          e[1] += s * (dr * en.getValue()[1] + di * en.getValue()[0]);
        }
        continue;
      }
      int kk = q / (sd + 3);
      int c = q % (sd + 3);
      for (int b = 0; b < pt.fn[kk].length; b++) {
        double bb = pt.basis(kk, b, c);
        if (bb != 0) {
          double[] e = row.computeIfAbsent(pt.fn[kk][b], x -> new double[2]);
          e[0] += s * bb * dr;
          e[1] += s * bb * di;
        }
      }
    }
  }

  // ---- constraints ----------------------------------------------------------------------------

  private void constrain(Fem.Part p, int d, int dom, int[] s) {
    String[] dv = p.dims.getOrDefault(d, p.vars);
    int ndv = dv.length;
    List<String> constr = f.items(p, d, dom, "constr");
    List<String> h = f.items(p, d, dom, "h");
    boolean any = false;
    for (String c : constr) {
      any |= !c.equals("0");
    }
    for (String c : h) {
      any |= !c.equals("0");
    }
    for (String c : f.items(p, d, dom, "r")) {
      any |= !c.equals("0");
    }
    if (!any) {
      return;
    }
    int[] elem = f.adjacent(p, s);
    // the variables that have a constraint of their own here
    boolean[] claimed = new boolean[ndv];
    for (int jl = 0; jl < ndv; jl++) {
      for (String w : new String[] {"constr", "r", "h"}) {
        List<String> it = f.items(p, d, dom, w);
        int at = w.equals("h") ? jl * ndv + jl : jl;
        claimed[jl] |= at < it.size() && !it.get(at).equals("0");
      }
    }
    for (int q = 0; q < s.length; q++) {
      double[] bs = new double[s.length];
      bs[q] = 1;
      Point pt = point(p, d, dom, s, elem, bs);
      for (int jl = 0; jl < ndv; jl++) {
        int j = java.util.Arrays.asList(p.vars).indexOf(dv[jl]);
        int row = j < 0 ? -1 : f.dof(p, s[q], j);
        // a pair's constraint is placed unless the row is taken: a wall's u.n = 0 in u's slot holds v's row
        if (row < 0 || placed.contains(row) && (p.of == null || held.contains(row))) {
          continue;
        }
        double[] c = value(pt, p, d, dom, "constr", jl);
        double[] gr = value(pt, p, d, dom, "r", jl);
        if (gr != null && derivative(gr)) {
          // the general form: r is the constraint's residual (h its derivative)
          c = c == null ? gr : Expr.add(c, gr, 1);
        }
        for (int kl = 0; kl < ndv && (gr == null || !derivative(gr)); kl++) {
          int kk = java.util.Arrays.asList(p.vars).indexOf(dv[kl]);
          double[] hv = kk < 0 ? null : value(pt, p, d, dom, "h", kl * ndv + jl);
          if (hv != null && (hv[0] != 0 || hv[1] != 0)) {
            double[] hu = Expr.add(Expr.mul(hv, pt.state(kk, 0)), gr == null ? new double[2] : gr, -1);
            c = c == null ? hu : Expr.add(c, hu, -1);
          }
        }
        if (c == null) {
          continue;
        }
        if (p.of != null && c.length > 2 * pt.nq + 2) {
          // a pair's constraint at a node that both sides share holds by itself
          Map<Integer, double[]> by = new HashMap<>();
          derivatives(by, pt, c, 1);
          if (mag(by.getOrDefault(row, new double[2])) < 1e-9) {
            continue;
          }
        }
        placed.add(row);
        row = pivot(pt, p, d, dom, s[q], dv, jl, c, gr != null && derivative(gr), claimed);
        if (row < 0) {
          continue;
        }
        held.add(row);
        if (c.length > 2 * pt.nq + 2) {
          coupled.add(row);
          ideal(row, pt, c);
        }
        jac.get(row).clear();
        res[0][row] = c[0];
        res[1][row] = c[1];
        derivatives(jac.get(row), pt, c, 1);
      }
    }
  }

  /**
   * The constraints of the curl field (elsconstr: per group the vector to hold at zero, e.g. the
   * tangential field's tEx-(E0x), tEy-(E0y), tEz-(E0z)) on the field's edges in the entities of
   * the group: each edge's row holds the vector's component along the edge at its middle, times
   * its length (for the field's own tangential part: the edge's degree of freedom).
   */
  private void edgeConstraints(Fem.Part p, Fem.Coupling ec) {
    MeshState m = p.mesh;
    String[] cv = ec.values.get("constr");
    for (MeshState.Type ty : p.curl == null || cv == null ? List.<MeshState.Type>of() : m.types) {
      for (int e = 0; ty.edim == ec.d && e < ty.ne(); e++) {
        int dom = ty.dom[e];
        int g = dom < ec.ind.length ? ec.ind[dom] : -1;
        String[] comps = g >= 0 && g < cv.length ? Fem.split(unwrap(cv[g]), ',') : new String[0];
        boolean any = false;
        for (String c : comps) {
          any |= !c.trim().equals("0");
        }
        for (int[] s : any ? Fem.simplices(ty, Fem.corners(ty, e)) : List.<int[]>of()) {
          int[] elem = element(p, ec.d, dom, s);
          for (int a = 0; a < s.length; a++) {
            for (int b = a + 1; b < s.length; b++) {
              Integer edge = p.curl.edge(s[a], s[b]);
              int row = edge == null ? -1 : p.curl.offset + edge;
              if (row < 0 || placed.contains(row)) {
                continue;
              }
              double[] along = s[a] < s[b] ? Arr.sub(m.pt(s[b]), m.pt(s[a])) : Arr.sub(m.pt(s[a]), m.pt(s[b]));
              Point pt = point(p, ec.d, dom, s, elem, at(s.length, a, 0.5, b, 0.5));
              hold(row, pt, along(pt, comps, along));
              if (second(p.curl)) {
                // the gradient function's row: the component at a quarter of the edge less that at three quarters
                int lo = s[a] < s[b] ? a : b;
                int gr = p.curl.high + edge;
                Point q1 = point(p, ec.d, dom, s, elem, at(s.length, lo, 0.75, a + b - lo, 0.25));
                Point q3 = point(p, ec.d, dom, s, elem, at(s.length, lo, 0.25, a + b - lo, 0.75));
                hold(gr, q1, along(q1, comps, along));
                double[] v3 = along(q3, comps, along);
                res[0][gr] -= v3[0];
                res[1][gr] -= v3[1];
                derivatives(jac.get(gr), q3, v3, -1);
              }
            }
          }
          // of the second order a triangle's two rows: the components along two of its sides at its middle
          int[] t = s.clone();
          java.util.Arrays.sort(t);
          Integer fc = s.length == 3 && second(p.curl) ? p.curl.face(t[0], t[1], t[2]) : null;
          Point mid = fc == null || placed.contains(fc) ? null : point(p, ec.d, dom, s, elem, new double[] {1 / 3.0, 1 / 3.0, 1 / 3.0});
          for (int h = 1; mid != null && h < 3; h++) {
            hold(fc + h - 1, mid, along(mid, comps, Arr.sub(m.pt(t[h]), m.pt(t[0]))));
          }
        }
      }
    }
  }

  /** Barycentric coordinates of n corners: wa at a, wb at b. */
  private static double[] at(int n, int a, double wa, int b, double wb) {
    double[] bs = new double[n];
    bs[a] = wa;
    bs[b] = wb;
    return bs;
  }

  /** The vector of the components comps at pt along the vector along. */
  private static double[] along(Point pt, String[] comps, double[] along) {
    double[] c = new double[2];
    for (int i = 0; i < comps.length && i < along.length; i++) {
      c = Expr.add(c, Expr.parse(comps[i]).evalC(pt), along[i]);
    }
    return c;
  }

  /**
   * The row that constraint c of variable jl (dv) takes at node v: its own, unless the
   * constraint's force (constrf's test function, or of the general form the constraint's own
   * derivatives) acts mainly on another variable of the node that has no constraint of its own
   * (a wall's u.n = 0 in the row of the velocity normal to it). The row's equation then goes to
   * the other rows the force reaches, weighted by their part in it over the row's (the constraint
   * force eliminated).
   */
  private int pivot(Point pt, Fem.Part p, int d, int dom, int v, String[] dv, int jl, double[] c, boolean general, boolean[] claimed) {
    int sd = pt.sd;
    int ndv = dv.length;
    int own = f.dof(p, v, java.util.Arrays.asList(p.vars).indexOf(dv[jl]));
    List<String> cf = f.items(p, d, dom, "constrf");
    boolean given = jl < cf.size() && !cf.get(jl).equals("0");
    if (!given && !general) {
      return held.contains(own) ? -1 : own;
    }
    double[][] force = new double[ndv][2];
    int[] rows = new int[ndv];
    int best = -1;
    for (int kl = 0; kl < ndv; kl++) {
      int kk = java.util.Arrays.asList(p.vars).indexOf(dv[kl]);
      rows[kl] = kk < 0 ? -1 : f.dof(p, v, kk);
      if (kk < 0 || held.contains(rows[kl])) {
        continue;
      }
      if (given) {
        pt.dir = new double[pt.nq];
        pt.dir[kk * (sd + 3)] = 1;
        double[] fv = value(pt, p, d, dom, "constrf", jl);
        pt.dir = null;
        force[kl] = fv == null ? new double[2] : new double[] {fv[0], fv[1]};
      } else if (2 * kk * (sd + 3) + 3 < c.length) {
        force[kl] = new double[] {c[2 * kk * (sd + 3) + 2], c[2 * kk * (sd + 3) + 3]};
      }
      if ((kl == jl || !claimed[kl]) && (best < 0 || mag(force[kl]) > mag(force[best]))) {
        best = kl;
      }
    }
    if (best < 0 || mag(force[best]) == 0 || !held.contains(own) && mag(force[jl]) >= 0.5 * mag(force[best])) {
      best = jl;
    }
    if (held.contains(rows[best])) {
      return -1;
    }
    if (mag(force[best]) == 0) {
      return own;
    }
    for (int kl = 0; kl < ndv; kl++) {
      if (kl == best || rows[kl] < 0 || held.contains(rows[kl]) || mag(force[kl]) == 0) {
        continue;
      }
      double[] w = Expr.div(new double[] {-force[kl][0], -force[kl][1]}, force[best]);
      double[] r = Expr.mul(w, new double[] {res[0][rows[best]], res[1][rows[best]]});
      res[0][rows[kl]] += r[0];
      res[1][rows[kl]] += r[1];
      for (Map.Entry<Integer, double[]> e : jac.get(rows[best]).entrySet()) {
        double[] a = jac.get(rows[kl]).computeIfAbsent(e.getKey(), x -> new double[2]);
        double[] m = Expr.mul(w, e.getValue());
        a[0] += m[0];
        a[1] += m[1];
      }
    }
    return rows[best];
  }

  private static double mag(double[] z) {
    return Math.hypot(z[0], z[1]);
  }

  /**
   * An ideal constraint through a coupling (u = the value elsewhere: periodic, floating
   * potentials): the row's equation goes to the rows the coupling reaches, weighted by their
   * part in the constraint over the row's own.
   */
  private void ideal(int row, Point pt, double[] c) {
    Map<Integer, double[]> all = new HashMap<>();
    derivatives(all, pt, c, 1);
    double[] local = java.util.Arrays.copyOf(c, 2 * pt.nq + 2);
    Map<Integer, double[]> own = new HashMap<>();
    derivatives(own, pt, local, 1);
    double[] self = own.get(row);
    for (Map.Entry<Integer, double[]> en : all.entrySet()) {
      int k = en.getKey();
      double[] lk = own.get(k);
      double[] gk = lk == null ? en.getValue() : Expr.add(en.getValue(), lk, -1);
      if (k == row || held.contains(k) || self == null || (gk[0] == 0 && gk[1] == 0)) {
        continue;
      }
      double[] w = Expr.div(new double[] {-gk[0], -gk[1]}, self);
      double[] r = Expr.mul(w, new double[] {res[0][row], res[1][row]});
      res[0][k] += r[0];
      res[1][k] += r[1];
      for (Map.Entry<Integer, double[]> e : jac.get(row).entrySet()) {
        double[] a = jac.get(k).computeIfAbsent(e.getKey(), x -> new double[2]);
        double[] m = Expr.mul(w, e.getValue());
        a[0] += m[0];
        a[1] += m[1];
      }
    }
  }

  private static boolean derivative(double[] jet) {
    for (int k = 2; k < jet.length; k++) {
      if (jet[k] != 0) {
        return true;
      }
    }
    return false;
  }

  /** Per far-field name: its boundaries' quadrature points {weight, place, normal, field, normal derivative, n x E, n x curl E} and the wave number. */
  private final Map<String, Object[]> farData = new HashMap<>();

  /**
   * The far field at infinity in the direction of args of a far-field element (outgoing waves
   * exp(-ikr), the pattern at unit distance): of a scalar field p the boundary integral of
   * (ik (n.r) p - dp/dn) exp(ik r.y), times 1/4pi in 3D and exp(-i pi/4)/sqrt(8 pi k) in 2D; of
   * the 3D waves (elmaxwell, fields Efarx, Efary, Efarz) the Stratton-Chu integral of
   * (C - r (r.C) - ik r x M) exp(ik r.y) times 1/4pi, M = n x E, C = n x curl E (= -i omega mu n x H):
   * the component named.
   */
  @SuppressWarnings("unchecked")
  private double[] farField(Fem.Part p, Fem.Coupling kern, String name, double[][] args) {
    // the components of a field take the same boundary data
    Object[] data = farData.computeIfAbsent(kern.fields.length > 0 ? kern.fields[0] : name, x -> farPoints(p, kern, name));
    List<double[][]> pts = (List<double[][]>) data[0];
    double[] k = (double[]) data[1];
    if (pts.isEmpty()) {
      return null;
    }
    double[] dir = new double[p.mesh.sdim];
    for (int c = 0; c < dir.length && c < args.length; c++) {
      dir[c] = args[c][0];
    }
    dir = Arr.unit(dir);
    boolean vector = kern.fields.length == 3 && !kern.plane;
    double[][] r = new double[3][2];
    double[] ik = {-k[1], k[0]};
    for (double[][] q : pts) {
      double ry = Arr.dot(q[1], dir);
      double nr = Arr.dot(q[2], dir);
      double[] phase = Expr.exp(new double[] {-k[1] * ry, k[0] * ry});
      if (!vector) {
        double[] term = Expr.mul(Expr.add(Expr.mul(new double[] {ik[0] * nr, ik[1] * nr}, q[3]), q[4], -1), phase);
        r[0] = Expr.add(r[0], term, q[0][0]);
        continue;
      }
      double[] rc = new double[2];
      for (int i = 0; i < 3; i++) {
        rc = Expr.add(rc, new double[] {q[6][2 * i], q[6][2 * i + 1]}, dir[i]);
      }
      for (int i = 0; i < 3; i++) {
        int a = (i + 1) % 3;
        int b = (i + 2) % 3;
        double[] rxm = Expr.add(new double[] {dir[a] * q[5][2 * b], dir[a] * q[5][2 * b + 1]}, new double[] {q[5][2 * a], q[5][2 * a + 1]}, -dir[b]);
        double[] term = Expr.add(Expr.add(new double[] {q[6][2 * i], q[6][2 * i + 1]}, rc, -dir[i]), Expr.mul(ik, rxm), -1);
        r[i] = Expr.add(r[i], Expr.mul(term, phase), q[0][0]);
      }
    }
    double[] sc = kern.plane ? Expr.div(Expr.exp(new double[] {0, -Math.PI / 4}), Expr.sqrt(new double[] {8 * Math.PI * k[0], 8 * Math.PI * k[1]}))
        : new double[] {1 / (4 * Math.PI), 0};
    return Expr.mul(sc, r[vector ? Math.max(0, java.util.Arrays.asList(kern.fields).indexOf(name)) : 0]);
  }

  /** The quadrature points of a far-field element's boundaries (see farData), and the wave number of their adjacent domain. */
  private Object[] farPoints(Fem.Part p, Fem.Coupling kern, String name) {
    MeshState m = p.mesh;
    List<double[][]> r = new ArrayList<>();
    double[] k = {0, 0};
    for (MeshState.Type ty : m.types) {
      for (int e = 0; ty.edim == kern.d && e < ty.ne(); e++) {
        int g = ty.dom[e] < kern.ind.length ? kern.ind[ty.dom[e]] : -1;
        String[] gv = g >= 0 && g < kern.values.get(name).length ? Fem.split(unwrap(kern.values.get(name)[g]), ';') : null;
        if (gv == null || gv.length < 3 || gv[1].trim().isEmpty()) {
          continue;
        }
        for (int[] s : Fem.simplices(ty, Fem.corners(ty, e))) {
          int[] elem = element(p, kern.d, ty.dom[e], s);
          for (double[] bw : rule(s.length, fine(p, s.length))) {
            double[] bs = java.util.Arrays.copyOf(bw, s.length);
            Point pt = point(p, kern.d, ty.dom[e], s, elem, bs);
            if (elem != null && k[0] == 0 && k[1] == 0) {
              // the wave number of the adjacent domain
              int[] el = java.util.Arrays.copyOfRange(elem, 1, elem.length);
              double[] mid = new double[el.length];
              java.util.Arrays.fill(mid, 1.0 / el.length);
              k = Expr.parse(kern.k).evalC(point(p, m.sdim, elem[0], el, elem, mid));
            }
            double[] field = new double[2];
            double[] dn = new double[2];
            double[] nxe = new double[6];
            double[] nxc = new double[6];
            String[] me = Fem.split(gv[1], ',');
            String[] mc = Fem.split(gv[2], ',');
            if (me.length == 3 && mc.length == 3) {
              // of the 3D waves: n x E and n x curl E
              for (int i = 0; i < 3; i++) {
                double[] a = Expr.parse(me[i]).evalC(pt);
                double[] b = Expr.parse(mc[i]).evalC(pt);
                nxe[2 * i] = a[0];
                nxe[2 * i + 1] = a[1];
                nxc[2 * i] = b[0];
                nxc[2 * i + 1] = b[1];
              }
            } else if (me.length > 1 && gv.length > 3) {
              // of the plane's waves (elmaxwell): the out-of-plane component u from n x (u e_z), and n x curl = -du/dn
              String[] nn = Fem.split(gv[3], ',');
              field = Expr.add(Expr.mul(Expr.parse(nn[1]).evalC(pt), Expr.parse(me[0]).evalC(pt)),
                  Expr.mul(Expr.parse(nn[0]).evalC(pt), Expr.parse(me[1]).evalC(pt)), -1);
              dn = Expr.add(new double[2], Expr.parse(gv[2]).evalC(pt), -1);
            } else {
              field = Expr.parse(gv[1]).evalC(pt);
              dn = Expr.parse(gv[2]).evalC(pt);
            }
            double[] x = new double[m.sdim];
            double[] n = new double[m.sdim];
            for (int c = 0; c < m.sdim; c++) {
              x[c] = pt.apply(p.coords[c])[0];
              n[c] = pt.apply("n" + p.coords[c])[0];
            }
            r.add(new double[][] {{Fem.measure(m, s) * bw[s.length]}, x, n, {field[0], field[1]}, {dn[0], dn[1]}, nxe, nxc});
          }
        }
      }
    }
    return new Object[] {r, k};
  }

  // ---- extrusion couplings ------------------------------------------------------------------

  /** Per extrusion name its source simplices: {domain, simplex, element, map at the corners, expression}. */
  private final Map<String, List<Object[]>> sources = new HashMap<>();

  /**
   * The extrusion coupling name at pt: the destination group's map at pt, and the source
   * expression where a source simplex's map (linear between its corners) meets it; its
   * derivatives go in a slot of pt's after the local ones. 0 where pt's group is not a destination.
   */
  private double[] extrusion(Point pt, Fem.Coupling[] ex, String name) {
    Fem.Coupling dst = ex[0];
    int g = pt.d == dst.d && pt.dom < dst.ind.length ? dst.ind[pt.dom] : -1;
    String[] dv = g >= 0 && g < dst.values.get(name).length ? Fem.split(unwrap(dst.values.get(name)[g]), ';') : null;
    if (dv == null || dv.length < 2 || dv[0].trim().equals("0")) {
      return new double[2];
    }
    double[] at = maps(pt, dv[1]);
    double best = Double.MAX_VALUE;
    Object[] bs = null;
    double[] bl = null;
    for (Object[] src : sources.computeIfAbsent(name, k -> sourceSimplices(pt.p, ex[1], name))) {
      double[] l = bary((double[][]) src[3], at);
      if (l != null && l[l.length - 1] < best) {
        best = l[l.length - 1];
        bs = src;
        bl = l;
      }
    }
    if (bs == null) {
      return new double[] {Double.NaN, 0};
    }
    int[] s = (int[]) bs[1];
    Point sp = point(pt.p, ex[1].d, (Integer) bs[0], s, (int[]) bs[2], onto(bl, s.length));
    double[] v = Expr.parse((String) bs[4]).evalC(sp);
    return pt.slot(v, new Object[] {sp, v});
  }

  /**
   * The barycentric coordinates of the point at in the simplex of corners mv (by least squares
   * in their space), then how far at is off it (distance over the size of at, plus the most
   * negative coordinate); null when the simplex is flat.
   */
  static double[] bary(double[][] mv, double[] at) {
    int m = mv.length - 1;
    double[][] nn = new double[m][m];
    double[] rhs = new double[m];
    for (int a = 0; a < m; a++) {
      double[] da = Arr.sub(mv[a + 1], mv[0]);
      rhs[a] = Arr.dot(da, Arr.sub(at, mv[0]));
      for (int b = 0; b < m; b++) {
        nn[a][b] = Arr.dot(da, Arr.sub(mv[b + 1], mv[0]));
      }
    }
    double det = Arr.det(nn);
    if (det == 0) {
      return null;
    }
    double[] l = new double[m + 2];
    l[0] = 1;
    double out = 0;
    for (int a = 0; a < m; a++) {
      double[][] na = Arr.copy(nn);
      for (int b = 0; b < m; b++) {
        na[b][a] = rhs[b];
      }
      l[a + 1] = Arr.det(na) / det;
      l[0] -= l[a + 1];
    }
    double[] y = new double[at.length];
    for (int a = 0; a <= m; a++) {
      out = Math.max(out, -l[a]);
      for (int c = 0; c < at.length; c++) {
        y[c] += l[a] * mv[a][c];
      }
    }
    l[m + 1] = Arr.dist(y, at) / (1 + Arr.norm(at)) + out;
    return l;
  }

  // ---- identity pairs -------------------------------------------------------------------------

  /** Per pair operator and side it takes its values from, that side's simplices (sides). */
  private final Map<String, List<Object[]>> sides = new HashMap<>();

  /**
   * The call {operator, expression} of a pair's operator at pt: the expression at the same place
   * on the pair's other side (on its destination the source, on its source the destination; both
   * operators alike), in the boundary simplex there that holds pt's place (linear between its
   * corners); its derivatives go in a slot of pt's after the local ones. 0 off the pair's sides,
   * and where no simplex of the other side is at pt's place.
   */
  private double[] pairOperator(Point pt, String[] call) {
    Fem.Part p = pt.p.base();
    int[][] pr = p.pairs.get(call[0].substring(8));
    int from = pr == null ? -1 : java.util.Arrays.stream(pr[1]).anyMatch(k -> k == pt.dom) ? 0
        : java.util.Arrays.stream(pr[0]).anyMatch(k -> k == pt.dom) ? 1 : -1;
    if (from < 0 || pt.d != pr[2][0]) {
      return new double[2];
    }
    double[] x = new double[pt.sd];
    for (int c = 0; c < x.length; c++) {
      x[c] = pt.base.get(p.coords[c])[0];
    }
    Object[] best = null;
    double miss = Double.MAX_VALUE;
    for (Object[] side : sides.computeIfAbsent(call[0] + from, k -> sides(p, pr[2][0], pr[from]))) {
      double[][] mv = (double[][]) side[2];
      double[] l = bary(mv, x);
      double[] bl = l == null ? null : onto(l, mv.length);
      double[] y = new double[x.length];
      for (int a = 0; bl != null && a < mv.length; a++) {
        for (int c = 0; c < x.length; c++) {
          y[c] += bl[a] * mv[a][c];
        }
      }
      // the nearest simplex, if pt is within a quarter of its size (the two sides' meshes of a curved boundary differ)
      if (bl != null && Arr.dist(y, x) < miss && Arr.dist(y, x) <= 0.25 * (Double) side[3]) {
        miss = Arr.dist(y, x);
        best = new Object[] {side[0], side[1], bl};
      }
    }
    if (best == null) {
      return new double[2];
    }
    int[] s = (int[]) best[1];
    // the pair's settings hold on both its sides: a pair equation's variables there are the pair's
    Point sp = point(pt.p, pr[2][0], (Integer) best[0], s, element(p, pr[2][0], (Integer) best[0], s), (double[]) best[2]);
    if (pt.p.of != null) {
      sp.varDom = pt.dom;
    }
    double[] v = Expr.parse(call[1]).evalC(sp);
    return pt.slot(v, new Object[] {sp, v});
  }

  /** The simplices of dimension d of the entities doms: {entity, simplex, its corners, its size}. */
  private static List<Object[]> sides(Fem.Part p, int d, int[] doms) {
    List<Object[]> r = new ArrayList<>();
    for (MeshState.Type ty : p.mesh.types) {
      for (int e = 0; ty.edim == d && e < ty.ne(); e++) {
        int dom = ty.dom[e];
        if (java.util.Arrays.stream(doms).noneMatch(k -> k == dom)) {
          continue;
        }
        for (int[] s : Fem.simplices(ty, Fem.corners(ty, e))) {
          double[][] mv = new double[s.length][];
          double size = 0;
          for (int a = 0; a < s.length; a++) {
            mv[a] = java.util.Arrays.copyOf(p.mesh.pt(s[a]), p.mesh.sdim);
            size = Math.max(size, Arr.dist(mv[a], mv[0]));
          }
          r.add(new Object[] {dom, s, mv, size});
        }
      }
    }
    return r;
  }

  /** The first n barycentric coordinates l moved onto their simplex (none negative, their sum 1). */
  static double[] onto(double[] l, int n) {
    double[] bl = new double[n];
    double sum = 0;
    for (int a = 0; a < n; a++) {
      bl[a] = Math.max(0, l[a]);
      sum += bl[a];
    }
    for (int a = 0; a < n; a++) {
      bl[a] /= sum;
    }
    return bl;
  }

  /** The real values of the comma-separated map expressions at pt. */
  private static double[] maps(Point pt, String list) {
    String[] e = Fem.split(list, ',');
    double[] r = new double[e.length];
    for (int k = 0; k < e.length; k++) {
      r[k] = Expr.parse(e[k]).evalC(pt)[0];
    }
    return r;
  }

  private List<Object[]> sourceSimplices(Fem.Part p, Fem.Coupling src, String name) {
    List<Object[]> r = new ArrayList<>();
    for (MeshState.Type ty : p.mesh.types) {
      for (int e = 0; ty.edim == src.d && e < ty.ne(); e++) {
        int dom = ty.dom[e];
        int g = dom < src.ind.length ? src.ind[dom] : -1;
        String[] sv = g >= 0 && g < src.values.get(name).length ? Fem.split(unwrap(src.values.get(name)[g]), ';') : null;
        if (sv == null || sv.length < 3 || sv[1].trim().isEmpty()) {
          continue;
        }
        for (int[] s : Fem.simplices(ty, Fem.corners(ty, e))) {
          int[] elem = element(p, src.d, dom, s);
          double[][] mv = new double[s.length][];
          for (int a = 0; a < s.length; a++) {
            double[] bs = new double[s.length];
            bs[a] = 1;
            mv[a] = maps(point(p, src.d, dom, s, elem, bs), sv[2]);
          }
          r.add(new Object[] {dom, s, elem, mv, sv[1]});
        }
      }
    }
    return r;
  }

  // ---- scalar couplings -----------------------------------------------------------------------

  /** The integrals (or maxima) of the part's scalar couplings at u into got, by their destination names (also into dsts). */
  private void couplings(Fem.Part p, Map<String, double[]> got, Map<String, Map<Integer, double[]>> gg, Set<String> dsts) {
    MeshState m = p.mesh;
    for (Fem.Coupling cp : p.couplings) {
      for (MeshState.Type ty : m.types) {
        if (ty.edim != cp.d) {
          continue;
        }
        for (int e = 0; e < ty.ne(); e++) {
          int dom = ty.dom[e];
          int g = dom < cp.ind.length ? cp.ind[dom] : -1;
          for (Map.Entry<String, String[]> en : cp.values.entrySet()) {
            String[] gv = g >= 0 && g < en.getValue().length ? Fem.split(unwrap(en.getValue()[g]), ';') : null;
            if (gv == null || gv.length < 2 || gv[1].trim().isEmpty()) {
              continue;
            }
            boolean max = cp.max.contains(en.getKey());
            String dst = gv[0].trim();
            dsts.add(dst);
            for (int[] s : Fem.simplices(ty, Fem.corners(ty, e))) {
              double meas = cp.d == m.sdim ? Math.abs(Fem.gradients(m, s, m.sdim) == null ? 0 : Fem.gradients(m, s, m.sdim)[0][0]) : Fem.measure(m, s);
              int[] elem = element(p, cp.d, dom, s);
              for (double[] bs : quadrature(s.length)) {
                Point pt = point(p, cp.d, dom, s, elem, bs);
                double[] v = Expr.parse(gv[1]).evalC(pt);
                if (!max) {
                  derivatives(gg.computeIfAbsent(dst, x -> new HashMap<>()), pt, v, meas / s.length);
                }
                double[] old = got.get(dst);
                got.put(dst, max ? new double[] {old == null ? v[0] : Math.max(old[0], v[0]), 0}
                    : Expr.add(old == null ? new double[2] : new double[] {old[0], old[1]}, new double[] {v[0] * meas / s.length, v[1] * meas / s.length}, 1));
              }
            }
          }
        }
      }
    }
  }

  private static String unwrap(String s) {
    String t = s.trim();
    return t.startsWith("(") && t.endsWith(")") ? t.substring(1, t.length() - 1) : t;
  }

  // ---- solution -------------------------------------------------------------------------------

  /** Whether the system has a NaN or infinite entry. */
  boolean undefined() {
    for (int i = 0; i < n; i++) {
      if (!Double.isFinite(res[0][i]) || !Double.isFinite(res[1][i])) {
        return true;
      }
      for (double[] e : jac.get(i).values()) {
        if (!Double.isFinite(e[0]) || !Double.isFinite(e[1])) {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * The largest residual of a row scaled by the row's largest Jacobian entry; a row whose
   * residual is at the rounding of the terms that make it up counts as 0 (a potential's row whose
   * source has no divergence, scaled by its small Jacobian, epsilon0*omega, would else stay above
   * the first residual and halve every step).
   */
  double residual() {
    return residual(null);
  }

  /** As residual(), over the rows of the mask (all when null). */
  double residual(boolean[] mask) {
    double r = 0;
    for (int i = 0; i < n; i++) {
      if (mask != null && !mask[i]) {
        continue;
      }
      double big = 0;
      for (double[] e : jac.get(i).values()) {
        big = Math.max(big, Math.hypot(e[0], e[1]));
      }
      if (Math.hypot(res[0][i], res[1][i]) > 1e-12 * size[i]) {
        r = Math.max(r, Math.hypot(res[0][i], res[1][i]) / (big == 0 ? 1 : big));
      }
    }
    return r;
  }

  /**
   * The Newton step -J^-1 res, {re, im}, or null when J is singular. Rows are scaled by their
   * largest entry; CSparse's LU (csparsej) takes the columns in approximate minimum degree order
   * (real and imaginary parts side by side), which keeps its fill small; with second-order curl
   * unknowns GMRES does (see gmres), and the LU where it does not converge.
   */
  double[][] step() {
    return step(null, 0);
  }

  /**
   * As step(), for the unknowns of the mask alone (all when null), the others held: the rows and
   * columns of the mask, the step 0 elsewhere; with sigma added to the diagonal of the scaled
   * rows (a pseudo-time step of about 1/sigma).
   */
  double[][] step(boolean[] mask, double sigma) {
    boolean cplx = false;
    for (int i = 0; i < n && !cplx; i++) {
      cplx = res[1][i] != 0;
      for (double[] e : jac.get(i).values()) {
        cplx |= e[1] != 0;
      }
    }
    int w = cplx ? 2 : 1;
    int[] at = new int[n];
    int m = 0;
    for (int i = 0; i < n; i++) {
      at[i] = (mask == null || mask[i]) && !(f.lowest && i >= f.lowDofs) ? m++ : -1;
    }
    Dcs t = Dcs_util.cs_spalloc(w * m, w * m, 8 * w * m, true, true);
    double[] x = new double[w * m];
    for (int i = 0; i < n; i++) {
      if (at[i] < 0) {
        continue;
      }
      double big = 0;
      for (double[] e : jac.get(i).values()) {
        big = Math.max(big, Math.hypot(e[0], e[1]));
      }
      double sc = big == 0 ? 1 : 1 / big;
      int ri = w * at[i];
      for (Map.Entry<Integer, double[]> en : jac.get(i).entrySet()) {
        if (at[en.getKey()] < 0) {
          continue;
        }
        int rj = w * at[en.getKey()];
        double[] e = en.getValue();
        Dcs_entry.cs_entry(t, ri, rj, e[0] * sc);
        if (cplx) {
          Dcs_entry.cs_entry(t, ri + 1, rj + 1, e[0] * sc);
          if (e[1] != 0) {
            Dcs_entry.cs_entry(t, ri, rj + 1, -e[1] * sc);
            Dcs_entry.cs_entry(t, ri + 1, rj, e[1] * sc);
          }
        }
      }
      // not on the constraints' rows, nor on rows without a diagonal (the pressure's); with the diagonal's sign
      double[] dg = jac.get(i).get(i);
      if (sigma != 0 && !held.contains(i) && dg != null && Math.abs(dg[0]) * sc > 1e-2) {
        Dcs_entry.cs_entry(t, ri, ri, Math.copySign(sigma, dg[0]));
        if (cplx) {
          Dcs_entry.cs_entry(t, ri + 1, ri + 1, Math.copySign(sigma, dg[0]));
        }
      }
      x[ri] = -res[0][i] * sc;
      if (cplx) {
        x[ri + 1] = -res[1][i] * sc;
      }
    }
    Dcs a = Dcs_compress.cs_compress(t);
    Dcs_dupl.cs_dupl(a);
    // with second-order curl unknowns (whose LU would not fit) GMRES; else, or where it fails, the LU with
    // threshold pivoting (the diagonal while it is a tenth of its column's largest entry, which keeps the order's small fill)
    boolean[] hi = new boolean[w * m];
    boolean any = false;
    for (int i = f.lowDofs; i < n; i++) {
      for (int q = 0; at[i] >= 0 && q < w; q++) {
        hi[w * at[i] + q] = true;
        any = true;
      }
    }
    double[] y = any ? gmres(a, x, hi, w) : null;
    if (y != null) {
      x = y;
    } else if (!Dcs_lusol.cs_lusol(1, a, x, 0.1)) {
      return null;
    }
    double[][] r = new double[2][n];
    for (int i = 0; i < n; i++) {
      if (at[i] < 0) {
        continue;
      }
      r[0][i] = x[w * at[i]];
      r[1][i] = cplx ? x[w * at[i] + 1] : 0;
    }
    return r;
  }

  /**
   * GMRES (restarted after 60 steps) on a x = b to 1e-10 of b, or null when 600 steps do not
   * reach it; right-preconditioned by a two-level sweep: Gauss-Seidel over the second-order
   * unknowns (hi) by their diagonal blocks (w x w, the real and imaginary parts of one), the
   * others (the lowest order's and the nodes') by their LU, then Gauss-Seidel backward.
   */
  private static double[] gmres(Dcs a, double[] b, boolean[] hi, int w) {
    int n = b.length;
    int[] lo = new int[n];
    int nl = 0;
    for (int i = 0; i < n; i++) {
      lo[i] = hi[i] ? -1 : nl++;
    }
    Dcs t = Dcs_util.cs_spalloc(nl, nl, a.p[n], true, true);
    double[] blk = new double[n * w];
    for (int j = 0; j < n; j++) {
      for (int p = a.p[j]; p < a.p[j + 1]; p++) {
        int i = a.i[p];
        if (!hi[i] && !hi[j]) {
          Dcs_entry.cs_entry(t, lo[i], lo[j], a.x[p]);
        } else if (hi[i] && i / w == j / w) {
          blk[i * w + j % w] += a.x[p];
        }
      }
    }
    Dcs al = Dcs_compress.cs_compress(t);
    Dcs_dupl.cs_dupl(al);
    Dcss sq = Dcs_sqr.cs_sqr(1, al, false);
    Dcsn lu = sq == null ? null : Dcs_lu.cs_lu(al, sq, 0.1);
    if (lu == null) {
      return null;
    }
    final int nlo = nl;
    Dcs rows = Dcs_transpose.cs_transpose(a, true);
    java.util.function.UnaryOperator<double[]> prec = r -> {
      double[] z = new double[n];
      seidel(rows, blk, hi, w, r, z, true);
      double[] res = minus(a, r, z);
      double[] xl = new double[nlo];
      double[] tl = new double[nlo];
      for (int i = 0; i < n; i++) {
        if (!hi[i]) {
          xl[lo[i]] = res[i];
        }
      }
      Dcs_ipvec.cs_ipvec(lu.pinv, xl, tl, nlo);
      Dcs_lsolve.cs_lsolve(lu.L, tl);
      Dcs_usolve.cs_usolve(lu.U, tl);
      Dcs_ipvec.cs_ipvec(sq.q, tl, xl, nlo);
      for (int i = 0; i < n; i++) {
        if (!hi[i]) {
          z[i] += xl[lo[i]];
        }
      }
      seidel(rows, blk, hi, w, r, z, false);
      return z;
    };
    double bn = Math.sqrt(Arr.dot(b, b));
    double[] x = new double[n];
    int mr = 60;
    for (int it = 0; it < 600;) {
      double[] r = minus(a, b, x);
      double beta = Math.sqrt(Arr.dot(r, r));
      if (beta <= 1e-10 * bn) {
        return x;
      }
      double[][] v = new double[mr + 1][];
      double[][] zs = new double[mr][];
      double[][] h = new double[mr + 1][mr];
      double[] cs = new double[mr];
      double[] sn = new double[mr];
      double[] g = new double[mr + 1];
      v[0] = scaled(r, 1 / beta);
      g[0] = beta;
      int k = 0;
      while (k < mr && it < 600 && Math.abs(g[k]) > 1e-10 * bn) {
        zs[k] = prec.apply(v[k]);
        double[] q = scaled(minus(a, new double[n], zs[k]), -1);
        for (int i = 0; i <= k; i++) {
          h[i][k] = Arr.dot(q, v[i]);
          for (int c = 0; c < n; c++) {
            q[c] -= h[i][k] * v[i][c];
          }
        }
        h[k + 1][k] = Math.sqrt(Arr.dot(q, q));
        v[k + 1] = scaled(q, h[k + 1][k] == 0 ? 0 : 1 / h[k + 1][k]);
        for (int i = 0; i < k; i++) {
          double hk = cs[i] * h[i][k] + sn[i] * h[i + 1][k];
          h[i + 1][k] = -sn[i] * h[i][k] + cs[i] * h[i + 1][k];
          h[i][k] = hk;
        }
        double d = Math.hypot(h[k][k], h[k + 1][k]);
        cs[k] = d == 0 ? 1 : h[k][k] / d;
        sn[k] = d == 0 ? 0 : h[k + 1][k] / d;
        h[k][k] = d;
        g[k + 1] = -sn[k] * g[k];
        g[k] = cs[k] * g[k];
        k++;
        it++;
      }
      double[] y = new double[k];
      for (int i = k - 1; i >= 0; i--) {
        double sum = g[i];
        for (int j = i + 1; j < k; j++) {
          sum -= h[i][j] * y[j];
        }
        y[i] = h[i][i] == 0 ? 0 : sum / h[i][i];
      }
      for (int i = 0; i < k; i++) {
        for (int c = 0; c < n; c++) {
          x[c] += y[i] * zs[i][c];
        }
      }
    }
    double[] r = minus(a, b, x);
    return Math.sqrt(Arr.dot(r, r)) <= 1e-10 * bn ? x : null;
  }

  /**
   * A Gauss-Seidel sweep (forward or backward) over the second-order unknowns (hi) of a z = r,
   * rows the columns of a's transpose, by their diagonal blocks (blk: w x w from each).
   */
  private static void seidel(Dcs rows, double[] blk, boolean[] hi, int w, double[] b, double[] z, boolean forward) {
    int nb = hi.length / w;
    double[] r = new double[2];
    for (int k = 0; k < nb; k++) {
      int i = w * (forward ? k : nb - 1 - k);
      if (!hi[i]) {
        continue;
      }
      for (int q = 0; q < w; q++) {
        r[q] = b[i + q];
        for (int p = rows.p[i + q]; p < rows.p[i + q + 1]; p++) {
          r[q] -= rows.x[p] * z[rows.i[p]];
        }
      }
      if (w == 1) {
        z[i] += blk[i] == 0 ? 0 : r[0] / blk[i];
        continue;
      }
      double a = blk[2 * i];
      double bb = blk[2 * i + 1];
      double c = blk[2 * i + 2];
      double d = blk[2 * i + 3];
      double det = a * d - bb * c;
      if (det != 0) {
        z[i] += (d * r[0] - bb * r[1]) / det;
        z[i + 1] += (a * r[1] - c * r[0]) / det;
      }
    }
  }

  /** r - a z. */
  private static double[] minus(Dcs a, double[] r, double[] z) {
    double[] y = r.clone();
    for (int j = 0; j < z.length; j++) {
      for (int p = a.p[j]; z[j] != 0 && p < a.p[j + 1]; p++) {
        y[a.i[p]] -= a.x[p] * z[j];
      }
    }
    return y;
  }

  private static double[] scaled(double[] v, double s) {
    double[] r = new double[v.length];
    for (int i = 0; i < v.length; i++) {
      r[i] = v[i] * s;
    }
    return r;
  }
}
