// Stand-in for the program's native library: the finite-element natives (Xmesh extension, initial values, evaluation; FlSolver).
package com.mivalio.stubs.nat;

import static com.mivalio.stubs.nat.Natives.i;
import static com.mivalio.stubs.nat.Natives.on;
import static com.mivalio.stubs.nat.Natives.peer;
import static com.mivalio.stubs.nat.Natives.setPeer;

import com.mivalio.server.BasicRunLog;
import com.mivalio.server.FlRunnable;
import com.mivalio.util.Prop;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * The extended mesh's handle keeps one {@link Fem} per mesh case extended; the solver works on
 * the first. Results are shaped as the Java side reads them: the degrees of freedom and their
 * names, solution rows of ndofs values, points, elements and values for plots, and integrals.
 */
final class FemNatives {

  private FemNatives() {
  }

  /** What an extended mesh's handle keeps. */
  static final class XState implements Serializable {
    private static final long serialVersionUID = 1L;
    final HashMap<Integer, Fem> byCase = new HashMap<>();
    Fem first;
  }

  static XState xstate(Object cp) {
    Object p = peer(cp);
    if (p instanceof XState) {
      return (XState) p;
    }
    XState x = new XState();
    setPeer(cp, x);
    return x;
  }

  static Fem fem(Object cp) throws Throwable {
    XState x = xstate(cp);
    if (x.first == null) {
      throw Natives.fail("Extended_mesh_not_initialized");
    }
    return x.first;
  }

  /** Hands the constants of an evaluation ("const": a solution's parameter, its eigenvalue) to f until it clears them. */
  static void hand(Fem f, Prop in) {
    String[] cs = Props.strs(in, "const");
    for (int k = 0; cs != null && k + 1 < cs.length; k += 2) {
      f.handed.put(cs[k], cs[k + 1]);
    }
  }

  static void register() {
    on("Xmesh", "extendNative", (s, a) -> {
      XState x = xstate(a[0]);
      Object[] meshes = (Object[]) a[1];
      String[] elems = (String[]) a[2];
      String[] inits = (String[]) a[3];
      Prop in = Props.opt(a[4]);
      Prop out = Props.of(a[5]);
      Fem f = new Fem();
      for (int k = 0; k < meshes.length; k++) {
        Object m = peer(meshes[k]);
        if (!(m instanceof MeshState)) {
          continue;
        }
        f.parts.add(Fem.parse((MeshState) m, k < elems.length ? elems[k] : null, k < inits.length ? inits[k] : null,
            f.consts, f.constExprs));
      }
      f.number();
      f.time = Props.str(in, "time", "t");
      int mcase = Props.integer(in, "mcase", 0);
      x.byCase.put(mcase, f);
      if (x.first == null || x.byCase.size() == 1) {
        x.first = f;
      }
      Props.put(out, "ndofs", f.ndofs);
      Props.put(out, "nstatedofs", f.ndofs);
      Props.put(out, "names", f.names.toArray(new String[0]));
      Props.put(out, "nameinds", f.nameInds());
      Props.put(out, "undefined", f.undefined());
      return null;
    });
    on("Xmesh", "initNative", (s, a) -> {
      Fem f = fem(a[0]);
      Prop in = Props.opt(a[4]);
      Prop out = Props.of(a[5]);
      double[][] given = Props.dbl2(in, "uvalues");
      if (given != null) {
        double[][] u = new double[given.length][f.ndofs];
        for (int k = 0; k < given.length; k++) {
          java.lang.System.arraycopy(given[k], 0, u[k], 0, Math.min(f.ndofs, given[k].length));
        }
        Props.put(out, "u", u);
        return null;
      }
      Props.put(out, "u", new double[][] {initial(f, Props.strs(in, "init"))});
      return null;
    });
    on("Xmesh", "evalNative", (s, a) -> {
      Fem f = fem(a[0]);
      String[] exprs = (String[]) a[3];
      Prop in = Props.opt(a[4]);
      Prop out = Props.of(a[5]);
      double[] u = Props.dbls(in, "uvalues");
      double t = Props.dbl(in, "t", 0);
      hand(f, in);
      if (!(peer(a[1]) instanceof MeshState) && f.parts.isEmpty()) {
        // no geometry: each expression once, a function of the time name and the constants
        Props.put(out, "p", new double[0][1]);
        Props.put(out, "t", new int[1][0]);
        Props.put(out, "d", f.withoutMesh(exprs, t));
        return null;
      }
      MeshState m = Natives.mesh(a[1]);
      Fem.Part p = f.partOf(m);
      int edim = Math.min(Props.integer(in, "edim", m.sdim), m.sdim);
      Props.put(out, "p", Arr.columns(m.p, Math.max(m.sdim, 0)));
      ArrayList<int[]> els = new ArrayList<>();
      int rows = edim + 1;
      for (MeshState.Type ty : m.types) {
        if (ty.edim != edim) {
          continue;
        }
        for (int e = 0; e < ty.ne(); e++) {
          els.addAll(Fem.simplices(ty, Fem.corners(ty, e)));
        }
      }
      int[][] tt = new int[rows][els.size()];
      for (int k = 0; k < els.size(); k++) {
        for (int q = 0; q < rows && q < els.get(k).length; q++) {
          tt[q][k] = els.get(k)[q];
        }
      }
      Props.put(out, "t", tt);
      double[][] d = new double[exprs.length][];
      try {
        for (int k = 0; k < exprs.length; k++) {
          d[k] = f.atPoints(p, m, exprs[k], u, t);
        }
      } finally {
        f.handed.clear();
      }
      Props.put(out, "d", d);
      return null;
    });
    on("Xmesh", "integrateNative", (s, a) -> {
      Fem f = fem(a[0]);
      MeshState m = Natives.mesh(a[1]);
      String[] exprs = (String[]) a[3];
      Prop in = Props.opt(a[4]);
      hand(f, in);
      try {
        Props.put(Props.of(a[5]), "val", integrate(f, m, exprs, in));
      } finally {
        f.handed.clear();
      }
      return null;
    });
    on("Xmesh", "deformNative", (s, a) -> {
      Fem f = fem(a[0]);
      MeshState m = Natives.mesh(a[1]);
      Prop in = Props.opt(a[4]);
      Fem.Part p = f.partOf(m);
      String[] de = Props.strs(in, "deformexpr");
      if (de == null) {
        de = new String[m.sdim];
        for (int k = 0; k < m.sdim; k++) {
          de[k] = k < f.names.size() ? f.names.get(k) : "0";
        }
      }
      double[] u = Props.dbls(in, "uvalues");
      double t = Props.dbl(in, "t", 0);
      MeshState d = m.copy();
      hand(f, in);
      try {
        for (int k = 0; k < de.length && k < m.sdim; k++) {
          double[] v = f.atPoints(p, m, de[k], u, t);
          for (int q = 0; q < d.p.size(); q++) {
            double[] x = d.p.get(q).clone();
            x[k] += Double.isNaN(v[q]) ? 0 : v[q];
            d.p.set(q, x);
          }
        }
      } finally {
        f.handed.clear();
      }
      setPeer(a[2], d);
      return null;
    });
    on("FlSolver", "solveNative", (s, a) -> {
      int type = i(a[0]);
      Fem f = fem(a[1]);
      Prop p = Props.opt(a[2]);
      Prop out = Props.of(a[3]);
      FlRunnable run = (FlRunnable) peer(a[4]);
      BasicRunLog log = new BasicRunLog(run, "Solving");
      double[] u0 = Props.dbls(p, "u0");
      if (u0 != null && u0.length != f.ndofs) {
        u0 = java.util.Arrays.copyOf(u0, f.ndofs);
      }
      String[] cs = Props.strs(p, "const");
      if (cs != null) {
        for (int k = 0; k + 1 < cs.length; k += 2) {
          try {
            f.consts.put(cs[k], Expr.parse(cs[k + 1]).eval(f.consts));
            f.constExprs.put(cs[k], cs[k + 1]);
          } catch (RuntimeException e) {
            throw Natives.fail("Invalid_constant#" + cs[k]);
          }
        }
      }
      double[][] sol;
      double[] tl;
      boolean stopped = false;
      switch (type) {
        case 1: {
          String[] pn = Props.strs(p, "pname");
          double[] pl = Props.dbls(p, "plist");
          if (pn == null || pl == null || pl.length == 0) {
            throw Natives.fail("Parameter_name_and_list_must_be_given");
          }
          sol = new double[pl.length][];
          double[] u = u0 == null ? initial(f, null) : u0;
          int k = 0;
          for (; k < pl.length && (k == 0 || goOn(run, log, k, pl.length)); k++) {
            f.consts.put(pn[0], pl[k]);
            u = f.stationary(u, 0);
            sol[k] = u;
            reached(out, java.util.Arrays.copyOf(sol, k + 1), pl);
          }
          sol = java.util.Arrays.copyOf(sol, k);
          tl = java.util.Arrays.copyOf(pl, k);
          stopped = k < pl.length;
          break;
        }
        case 2: {
          int n = Math.max(1, Props.integer(p, "neigs", 6));
          String sh = Props.str(p, "shift", Props.str(p, "eigref", "0"));
          double[] shift;
          try {
            shift = Expr.parse(sh).evalC(f.names(null, 0, 0, new HashMap<>(), null));
          } catch (RuntimeException e) {
            throw Natives.fail("Invalid_eigenvalue_shift#" + sh);
          }
          double[][] ev;
          try {
            ev = f.eigen(n, shift);
          } catch (IllegalStateException e) {
            throw Natives.fail(e.getMessage());
          }
          tl = ev[0];
          Props.put(out, "tlistim", ev[1]);
          sol = java.util.Arrays.copyOfRange(ev, 2, ev.length);
          break;
        }
        case 3:
        case 5: {
          double[] times = Props.dbls(p, "tlist");
          if (times == null || times.length == 0) {
            throw Natives.fail("Time_list_must_be_given");
          }
          sol = f.timeSteps(u0 == null ? initial(f, null) : u0, initial(f, null, "dinit"), times, r -> reached(out, r, times) && goOn(run, log, r.length, times.length));
          tl = java.util.Arrays.copyOf(times, sol.length);
          stopped = sol.length < times.length;
          break;
        }
        default:
          // segregated groups (seggrp1, seggrp2, ...: their names segcomp and Newton steps subiter)
          java.util.List<String[]> comps = new ArrayList<>();
          java.util.List<Integer> subiter = new ArrayList<>();
          for (int k = 1; p != null && p.entries().get("seggrp" + k) instanceof Prop; k++) {
            Prop g = (Prop) p.entries().get("seggrp" + k);
            comps.add(Props.strs(g, "segcomp"));
            subiter.add(Props.integer(g, "subiter", 1));
          }
          if (!comps.isEmpty()) {
            sol = new double[][] {f.segregated(u0 == null ? initial(f, null) : u0, comps,
                subiter.stream().mapToInt(Integer::intValue).toArray(), 0)};
            tl = new double[] {0};
            break;
          }
          sol = new double[][] {f.stationary(u0 == null ? initial(f, null) : u0, 0)};
          tl = new double[] {0};
          break;
      }
      if (log.wasCancelled()) {
        throw Natives.fail("Cancelled");
      }
      for (double[] row : sol) {
        for (double v : row) {
          if (Double.isNaN(v) || Double.isInfinite(v)) {
            Props.put(out, "sol", sol);
            Props.put(out, "tlist", tl);
            throw Natives.fail("Undefined_value_found");
          }
        }
      }
      Props.put(out, "sol", sol);
      Props.put(out, "tlist", tl);
      Props.put(out, "stop", stopped ? 1 : 0);
      if (stopped) {
        Props.put(out, "msg", new String[] {"Solver_stopped_at_X#" + tl[tl.length - 1]});
      }
      Props.put(out, "meshchanged", 0);
      log.finished();
      return null;
    });
  }

  /** Publishes the solutions reached so far (for plots while the run goes on): the list first, then the rows. */
  static boolean reached(Prop out, double[][] rows, double[] list) {
    Props.put(out, "tlist", java.util.Arrays.copyOf(list, rows.length));
    Props.put(out, "sol", rows);
    return true;
  }

  /**
   * Whether stepping goes on to step k of n: reports the progress, and is false once a stop of
   * the run has been requested (a positive stop level), so that the steps reached are kept, or
   * the run has been cancelled (the solve then fails).
   */
  static boolean goOn(FlRunnable run, BasicRunLog log, int k, int n) {
    log.setProgress((double) k / n);
    return run == null || run.getStopLevel() <= 0 && !log.wasCancelled();
  }

  /**
   * The initial values: the expressions "init" ({name, expr, ...} or one expression for all) or
   * the initial values of the equations' groups, at every mesh point.
   */
  static double[] initial(Fem f, String[] init) {
    return initial(f, init, "init");
  }

  /** As initial(f, init), the groups' values taken from the expressions key ("init", or the time derivatives "dinit"). */
  static double[] initial(Fem f, String[] init, String key) {
    double[] u = new double[f.ndofs];
    HashMap<String, String> given = new HashMap<>();
    String all = null;
    if (init != null) {
      if (init.length == 1) {
        all = init[0];
      }
      for (int k = 0; k + 1 < init.length; k += 2) {
        given.put(init[k], init[k + 1]);
      }
    }
    for (Fem.Part p : f.parts) {
      MeshState m = p.mesh;
      int sd = m.sdim;
      int[] domOf = new int[m.p.size()];
      java.util.Arrays.fill(domOf, -1);
      for (MeshState.Type t : m.types) {
        if (t.edim == sd) {
          for (int e = 0; e < t.ne(); e++) {
            for (int[] row : t.elem) {
              if (domOf[row[e]] < 0) {
                domOf[row[e]] = t.dom[e];
              }
            }
          }
        }
      }
      Map<String, String[]> iv = p.inits.get(sd);
      int[] groups = p.groups.get(sd);
      for (int n = 0; n < m.p.size(); n++) {
        Map<String, Double> sc = f.scope(p, m.p.get(n), null, null, 0);
        for (int j = 0; j < p.vars.length; j++) {
          String e = given.containsKey(p.vars[j]) ? given.get(p.vars[j]) : all;
          if (e == null && iv != null && iv.containsKey(key)) {
            String[] vals = iv.get(key);
            int dom = domOf[n];
            int g = groups == null ? 0 : dom >= 0 && dom < groups.length ? groups[dom] : -1;
            e = g >= 0 && g < vals.length ? Fem.entry(vals[g], j) : "0";
          }
          double v = e == null ? 0 : f.value(e, sc);
          if (f.dof(p, n, j) >= 0) {
            u[f.dof(p, n, j)] = Double.isNaN(v) ? 0 : v;
          }
        }
      }
      // the curl field's edges: the initial field's integral along each (at its middle)
      Fem.Curl cv = p.curl;
      String[] dv = cv == null ? null : p.dims.getOrDefault(cv.d, p.vars);
      for (int e = 0; cv != null && e < cv.ends.size(); e++) {
        int[] ab = cv.ends.get(e);
        double[] mid = Arr.mid(m.p.get(ab[0]), m.p.get(ab[1]));
        Map<String, Double> sc = f.scope(p, mid, null, null, 0);
        Map<String, String[]> ivd = p.inits.get(cv.d);
        int[] gd = p.groups.get(cv.d);
        int g = gd == null ? 0 : ab[2] < gd.length ? gd[ab[2]] : -1;
        for (int i = 0; i < cv.names.length && i < sd; i++) {
          int at = Math.max(java.util.Arrays.asList(dv).indexOf(cv.names[i]), java.util.Arrays.asList(dv).indexOf("t" + cv.names[i]));
          String ex = given.containsKey(cv.names[i]) ? given.get(cv.names[i]) : all;
          if (ex == null && ivd != null && ivd.containsKey(key) && at >= 0) {
            String[] vals = ivd.get(key);
            ex = g >= 0 && g < vals.length ? Fem.entry(vals[g], at) : "0";
          }
          double v = ex == null ? 0 : f.value(ex, sc);
          u[cv.offset + e] += Double.isNaN(v) ? 0 : v * (m.p.get(ab[1])[i] - m.p.get(ab[0])[i]);
        }
      }
    }
    // the unknowns of the global equations (ODEs): their own initial values
    int k = f.odeAt;
    for (Map.Entry<String, String[]> en : f.odes.entrySet()) {
      String e = given.containsKey(en.getKey()) ? given.get(en.getKey()) : all != null ? all : en.getValue()[key.equals("init") ? 1 : 2];
      double v = f.value(e, new HashMap<>());
      u[k++] = Double.isNaN(v) ? 0 : v;
    }
    return u;
  }

  /** The integrals (or with "sum" the point sums) of the expressions over the entities "dl" of dimension "edim". */
  static double[] integrate(Fem f, MeshState m, String[] exprs, Prop in) {
    Fem.Part p = f.partOf(m);
    double[] u = Props.dbls(in, "uvalues");
    double t = Props.dbl(in, "t", 0);
    int edim = Math.min(Props.integer(in, "edim", m.sdim), m.sdim);
    int[] dl = Props.ints(in, "dl");
    HashSet<Integer> sel = null;
    if (dl != null) {
      sel = new HashSet<>();
      for (int x : dl) {
        sel.add(x - 1);
      }
    }
    boolean sum = Props.integer(in, "sum", 0) == 1;
    double[] val = new double[exprs.length];
    if (sum) {
      HashSet<Integer> pts = new HashSet<>();
      for (MeshState.Type ty : m.types) {
        if (ty.edim == edim) {
          for (int e = 0; e < ty.ne(); e++) {
            if (sel == null || sel.contains(ty.dom[e])) {
              for (int[] row : ty.elem) {
                pts.add(row[e]);
              }
            }
          }
        }
      }
      for (int k = 0; k < exprs.length; k++) {
        double[] v = f.atPoints(p, m, exprs[k], u, t);
        for (int q : pts) {
          val[k] += v[q];
        }
      }
      return val;
    }
    Expr[] ex = new Expr[exprs.length];
    for (int k = 0; k < ex.length; k++) {
      ex[k] = Expr.parse(exprs[k]);
    }
    Fem.Part sp = p;
    FemSystem fs = sp == null || u == null || u.length != f.ndofs ? null : new FemSystem(f, new double[][] {u, f.imagOf(u)}, t);
    for (MeshState.Type ty : m.types) {
      if (ty.edim != edim) {
        continue;
      }
      for (int e = 0; e < ty.ne(); e++) {
        if (sel != null && !sel.contains(ty.dom[e])) {
          continue;
        }
        for (int[] s : Fem.simplices(ty, Fem.corners(ty, e))) {
          double meas = edim == m.sdim ? Math.abs(measureFull(m, s)) : Fem.measure(m, s);
          if (fs != null && edim >= m.sdim - 1 && (edim < m.sdim || measureFull(m, s) != 0)) {
            // at the quadrature points, with the names of the entity (and its adjacent domain)
            int[] elem = fs.element(sp, edim, ty.dom[e], s);
            for (double[] bs : FemSystem.quadrature(s.length)) {
              FemSystem.Point pt = fs.point(sp, edim, ty.dom[e], s, elem, bs);
              for (int k = 0; k < ex.length; k++) {
                val[k] += meas / s.length * ex[k].evalC(pt)[0];
              }
            }
            continue;
          }
          double[] c = new double[Math.max(m.sdim, 1)];
          for (int v : s) {
            for (int q = 0; q < m.sdim; q++) {
              c[q] += m.p.get(v)[q] / s.length;
            }
          }
          int nv = sp == null ? 0 : sp.vars.length;
          double[] uv = new double[nv];
          double[][] gr = new double[nv][m.sdim];
          if (u != null && sp != null) {
            for (int j = 0; j < nv; j++) {
              for (int v : s) {
                uv[j] += f.dof(sp, v, j) < 0 ? 0 : u[f.dof(sp, v, j)] / s.length;
              }
            }
            double[][] g = edim == m.sdim ? Fem.gradients(m, s, m.sdim) : null;
            if (g != null) {
              for (int j = 0; j < nv; j++) {
                for (int a = 0; a < s.length && f.dof(sp, s[a], j) >= 0; a++) {
                  for (int q = 0; q < m.sdim; q++) {
                    gr[j][q] += u[f.dof(sp, s[a], j)] * g[a + 1][q];
                  }
                }
              }
            }
          }
          Fem.Part scopePart = sp != null ? sp : part(m);
          Map<String, Double> sc = f.scope(scopePart, c, uv, gr, t);
          for (int k = 0; k < ex.length; k++) {
            val[k] += meas * ex[k].evalC(f.names(sp, m.sdim, 0, sc, null))[0];
          }
        }
      }
    }
    return val;
  }

  private static double measureFull(MeshState m, int[] s) {
    double[][] g = Fem.gradients(m, s, m.sdim);
    return g == null ? 0 : g[0][0];
  }

  private static Fem.Part part(MeshState m) {
    Fem.Part p = new Fem.Part();
    p.mesh = m;
    String[] def = {"x", "y", "z"};
    p.coords = java.util.Arrays.copyOf(def, Math.max(0, Math.min(3, m.sdim)));
    return p;
  }
}
