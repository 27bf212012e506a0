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
 * coefficients c, a, f, da of the subdomains and q, g, h, r of the boundaries, per group, 0-based,
 * and the groups' variables), with linear Lagrange degrees of freedom at the mesh vertices for
 * each dependent variable, and for a vector (curl) shape one at each edge of its elements (of the
 * second order two, and two on each triangle). Stationary and time-dependent solves take Newton steps on the system
 * of every form ({@link FemSystem}); the eigenvalue problem couples the variables (matrix
 * coefficients), takes ea and the weak terms, and lets the eigenvalue lambda enter the
 * coefficients (complex values). The equations of identity pairs hold on the pairs' destination
 * boundaries, and the pairs' operators (src2dst_p1(e), dst2src_p1(e)) take e from the other side.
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
    /** Per entity dimension: its dependent variables, and its variables name -> group values. */
    final Map<Integer, String[]> dims = new HashMap<>();
    final Map<Integer, Map<String, String[]>> varDefs = new HashMap<>();
    final List<Coupling> couplings = new ArrayList<>();
    /** The far-field elements: their boundaries and "(name;field;normal derivative;normal;..)" per group. */
    final List<Coupling> kernels = new ArrayList<>();
    /** The extrusion couplings by name: {destination "(on;map..)", source "(name;expression;map..)"} per group. */
    final Map<String, Coupling[]> extrusions = new HashMap<>();
    int offset;
    /** The identity pairs by name: {source entities, destination entities, {entity dimension}} (0-based). */
    final Map<String, int[][]> pairs = new java.util.LinkedHashMap<>();
    /** The calls of the pairs' operators (src2dst_p1(e), dst2src_p1(e)) by the names they were given: {operator, e}. */
    final Map<String, String[]> opCalls = new HashMap<>();
    /**
     * The pairs' equations: a part of the same mesh and names whose destination boundaries have
     * the group of their pair (null when there are none); of such a part, the part it belongs to.
     */
    Part pair;
    Part of;
    /** The global equations (ODEs) of the element syntax by their unknowns: {equation (= 0), init, dinit}. */
    final Map<String, String[]> odes = new java.util.LinkedHashMap<>();
    /** The vector (curl) field of the shape, or null; the constraints on its edges (elsconstr). */
    Curl curl;
    final List<Coupling> edgeConstr = new ArrayList<>();
    /** The UW (plane-wave) elements (eluwhelm): their entities (boundaries or domains), variable, and Rho, K, Q per group. */
    final List<Coupling> uw = new ArrayList<>();
    /** Per variable its place among the nodal degrees of freedom of a node (-1: a component of the curl field), and their number. */
    int[] slot = new int[0];
    int nn;

    Part base() {
      return of == null ? this : of;
    }

    /** The component of the curl field that variable j is (0 x, 1 y, 2 z), or -1. */
    int comp(int j) {
      return curl == null || j >= vars.length ? -1 : java.util.Arrays.asList(curl.names).indexOf(vars[j]);
    }
  }

  /**
   * The vector field of a shcurl or shvec shape (Whitney edge elements; of shcurl of order 2 or
   * more those of the second order): its components' names (one per coordinate), the dimension of
   * the elements that carry it, and their edges, each one degree of freedom (the field's integral
   * along the edge from its lower node to its higher), so the tangential component is continuous;
   * of the second order besides per edge its gradient function's and per triangle two.
   */
  static final class Curl implements Serializable {
    private static final long serialVersionUID = 1L;
    String[] names;
    int d;
    int order = 1;
    final Map<Long, Integer> edges = new HashMap<>();
    /** Per edge: its nodes (lower first) and the domain of an element that has it. */
    final List<int[]> ends = new ArrayList<>();
    /** Of the second order: the elements' triangles by their nodes (ascending). */
    final Map<List<Integer>, Integer> faces = new HashMap<>();
    /** The first degree of freedom of the edges, and of the second order's (the edges' gradient functions, then the triangles'). */
    int offset;
    int high;

    Integer edge(int a, int b) {
      return edges.get(Math.min(a, b) * 4294967296L + Math.max(a, b));
    }

    /** The first of the two degrees of freedom of the triangle of nodes a < b < c, or null. */
    Integer face(int a, int b, int c) {
      Integer f = faces.get(List.of(a, b, c));
      return f == null ? null : high + ends.size() + 2 * f;
    }

    /** The number of degrees of freedom: per edge order, per triangle two of the second order. */
    int size() {
      return order * ends.size() + 2 * faces.size();
    }
  }

  /** A scalar coupling: on the domains of dimension d by group, name -> "(destination;expression;...)" per group. */
  static final class Coupling implements Serializable {
    private static final long serialVersionUID = 1L;
    int d;
    int[] ind = new int[0];
    final Map<String, String[]> values = new HashMap<>();
    /** The names whose destination is a maximum, not an integral. */
    final Set<String> max = new HashSet<>();
    /** Of a far-field element: the wave number, whether it is of the plane (2D), and the names of its field's components (of the waves'). */
    String k;
    boolean plane;
    String[] fields = new String[0];
    /** Of a UW element: its variable. */
    String dim;
  }

  final ArrayList<Part> parts = new ArrayList<>();
  final ArrayList<String> names = new ArrayList<>();
  /** The global equations (ODEs) of all parts; their unknowns follow the parts' degrees of freedom, from odeAt. */
  final Map<String, String[]> odes = new java.util.LinkedHashMap<>();
  int odeAt;
  final Map<String, Double> consts = new HashMap<>();
  /** The constants' expressions (of the element syntax and the solver's "const"), by name. */
  final Map<String, String> constExprs = new HashMap<>();
  /** The constants handed in with one evaluation ("const" of Xmesh.evalNative): over all else, for that call. */
  final Map<String, String> handed = new HashMap<>();
  int ndofs;
  /**
   * The degrees of freedom but the curl fields' second-order ones (those last), and whether a
   * solve takes these alone (eigen and time-dependent solves: the second-order ones stay 0).
   */
  int lowDofs;
  boolean lowest;
  /** The name of the time (of the solutions' list), "t" unless the extended mesh names another. */
  String time = "t";

  // ---- the element syntax -------------------------------------------------------------------

  /** Reads the element syntax of one geometry (and its initial values) onto a part. */
  static Part parse(MeshState mesh, String elem, String init, Map<String, Double> consts, Map<String, String> constExprs) {
    Part p = new Part();
    p.mesh = mesh;
    Part to = p;
    int cur = -1;
    elem = operators(p, elem);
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
        to = p;
        for (int k = 2; k + 1 < w.length; k++) {
          if (w[k].equals("dim")) {
            String[] dims = w[k + 1].split(",");
            p.dims.put(cur, dims);
            if (cur == mesh.sdim || p.vars.length == 0) {
              p.vars = dims;
            }
          }
        }
        if (l.contains("ind [")) {
          p.groups.put(cur, ints(l, "ind ["));
        }
        p.coeffs.putIfAbsent(cur, new HashMap<>());
      } else if (l.startsWith("pairop ")) {
        // "pairop p1 edim src [..] dst [..]"
        String[] w = l.split("\\s+");
        p.pairs.put(w[1], new int[][] {ints(l, "src ["), ints(l, "dst ["), {Integer.parseInt(w[2])}});
      } else if (l.startsWith("pair ")) {
        // "pair edim dim u,v ind [..]": the group of each pair of the dimension, in order, on its destination
        String[] w = l.split("\\s+");
        cur = Integer.parseInt(w[1]);
        if (p.pair == null) {
          p.pair = new Part();
          p.pair.of = p;
        }
        to = p.pair;
        to.dims.put(cur, w[3].split(","));
        int[] ind = ints(l, "ind [");
        int[] g = new int[0];
        int k = 0;
        for (int[][] pr : p.pairs.values()) {
          for (int b = 0; pr[2][0] == cur && b < pr[1].length; b++) {
            int from = g.length;
            g = java.util.Arrays.copyOf(g, Math.max(g.length, pr[1][b] + 1));
            java.util.Arrays.fill(g, from, g.length, -1);
            g[pr[1][b]] = k < ind.length ? ind[k] : -1;
          }
          k += pr[2][0] == cur ? 1 : 0;
        }
        to.groups.put(cur, g);
        to.coeffs.putIfAbsent(cur, new HashMap<>());
      } else if (l.matches("(ode|odeinit|odedinit) \\w+ =.*")) {
        // "ode x = equation", "odeinit x = value", "odedinit x = value"
        String[] w = l.split("\\s+", 3);
        p.odes.computeIfAbsent(w[1], k -> new String[] {"0", "0", "0"})[w[0].equals("ode") ? 0 : w[0].equals("odeinit") ? 1 : 2] = w[2].substring(1).trim();
      } else if (l.startsWith("const ")) {
        int eq = l.indexOf('=');
        String n = l.substring(6, eq).trim();
        constExprs.put(n, l.substring(eq + 1).trim());
        try {
          consts.put(n, Expr.parse(l.substring(eq + 1)).eval(consts));
        } catch (RuntimeException e) {
          consts.put(n, Double.NaN);
        }
      } else if (l.startsWith("elem elcplscalar ") && l.lastIndexOf("equ[") >= 0) {
        // one coupling per "equ[d] ind = [..] values" section
        int at = l.indexOf("equ[");
        for (int next; at >= 0; at = next) {
          next = l.indexOf("equ[", at + 4);
          p.couplings.add(coupling(l.substring(0, l.indexOf("equ[")) + l.substring(at, next < 0 ? l.length() : next)));
        }
      } else if (l.startsWith("elem elcplextr ") && l.contains(" equ[") && l.matches(".* dst\\d+=ind.*")) {
        // "dstD=ind = [..] name = {..}" the destination, "equ[d] ind = [..] name = {..}" the source
        java.util.regex.Matcher dm = java.util.regex.Pattern.compile(" dst(\\d+)=ind").matcher(l);
        dm.find();
        int at = l.indexOf(" equ[");
        Coupling dst = coupling("equ[" + dm.group(1) + "] " + l.substring(dm.end() - 3, at));
        Coupling src = coupling(l.substring(at));
        for (String n : src.values.keySet()) {
          p.extrusions.put(n, new Coupling[] {dst, src});
        }
      } else if ((l.startsWith("elem elhelmholtz ") || l.startsWith("elem elmaxwell ")) && l.lastIndexOf("equ[") >= 0) {
        Coupling c = coupling(l);
        java.util.regex.Matcher k = java.util.regex.Pattern.compile(" k=(\\S+)").matcher(l);
        c.k = k.find() ? k.group(1) : "0";
        c.plane = l.contains(" type=2D") || l.startsWith("elem elmaxwell ") && l.contains(" edim=1");
        // the waves' far field is named by its components: the plane's out-of-plane one (fields=[Efarz]), in 3D all three
        java.util.regex.Matcher fl = java.util.regex.Pattern.compile(" fields=\\[([\\w, ]+)\\]").matcher(l);
        if (l.startsWith("elem elmaxwell ") && fl.find() && c.values.size() == 1) {
          c.fields = fl.group(1).split("\\s*,\\s*");
          for (String n : c.fields) {
            c.values.put(n, c.values.values().iterator().next());
          }
        }
        p.kernels.add(c);
      } else if (l.startsWith("elem eluwhelm ") && l.contains("equ[")) {
        // "nbnd=0": of the boundaries (its ind lists them), else of the domains
        Coupling c = coupling(l);
        c.d = l.contains(" nbnd=0 ") ? mesh.sdim - 1 : mesh.sdim;
        java.util.regex.Matcher dm = java.util.regex.Pattern.compile(" dim=(\\w+)").matcher(l);
        c.dim = dm.find() ? dm.group(1) : null;
        p.uw.add(c);
      } else if (l.startsWith("elem elsconstr ") && l.contains("equ[")) {
        p.edgeConstr.add(coupling(l));
      } else if (l.startsWith("elem elconst ")) {
        for (String w : l.substring(13).trim().split("\\s+")) {
          if (w.indexOf('=') > 0) {
            constExprs.put(w.substring(0, w.indexOf('=')), w.substring(w.indexOf('=') + 1));
          }
        }
      } else if (cur >= 0 && l.startsWith("var ") && l.contains("=")) {
        int eq = l.indexOf('=');
        to.varDefs.computeIfAbsent(cur, k -> new HashMap<>()).put(l.substring(4, eq).trim(), groupValues(l.substring(eq + 1).trim()));
      } else if (cur >= 0 && l.contains("=") && !l.startsWith("elem ")) {
        int eq = l.indexOf('=');
        to.coeffs.get(cur).put(l.substring(0, eq).trim(), groupValues(l.substring(eq + 1).trim()));
      }
    }
    // the variables that only a shape names (shlag(k,'name'), e.g. a floating potential's at its point)
    for (Map.Entry<Integer, Map<String, String[]>> en : p.coeffs.entrySet()) {
      java.util.regex.Matcher sh = java.util.regex.Pattern.compile("shlag\\(\\d+,'(\\w+)'\\)").matcher(String.join(";", en.getValue().getOrDefault("shape", new String[0])));
      while (sh.find()) {
        String[] dv = p.dims.getOrDefault(en.getKey(), new String[0]);
        if (!java.util.Arrays.asList(dv).contains(sh.group(1))) {
          p.dims.put(en.getKey(), java.util.Arrays.copyOf(dv, dv.length + 1));
          p.dims.get(en.getKey())[dv.length] = sh.group(1);
        }
      }
    }
    // a shcurl or shvec shape's vector field: its components are variables, their tangential names ("t" + name) not
    for (Map.Entry<Integer, Map<String, String[]>> en : p.coeffs.entrySet()) {
      java.util.regex.Matcher sh = java.util.regex.Pattern.compile("sh(?:curl\\((\\d+),|vec\\()\\{([^}]*)\\}").matcher(String.join(";", en.getValue().getOrDefault("shape", new String[0])));
      if (sh.find() && p.curl == null) {
        p.curl = new Curl();
        p.curl.d = en.getKey();
        p.curl.order = sh.group(1) == null ? 1 : Math.min(2, Integer.parseInt(sh.group(1)));
        p.curl.names = sh.group(2).replace("'", "").trim().split("\\s*,\\s*");
      }
    }
    // every variable of the part's dimensions that no expression defines has a degree of freedom at each node
    ArrayList<String> all = new ArrayList<>(java.util.Arrays.asList(p.vars));
    for (String n : p.curl == null ? new String[0] : p.curl.names) {
      if (!all.contains(n)) {
        all.add(n);
      }
    }
    for (String[] dv : p.dims.values()) {
      for (String v : dv) {
        boolean defined = constExprs.containsKey(v);
        for (Map<String, String[]> vd : p.varDefs.values()) {
          defined |= vd.containsKey(v);
        }
        if (!all.contains(v) && !defined && (p.curl == null || !v.startsWith("t") || !java.util.Arrays.asList(p.curl.names).contains(v.substring(1)))) {
          all.add(v);
        }
      }
    }
    p.vars = all.toArray(new String[0]);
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
    edges(p);
    if (p.pair != null) {
      p.pair.mesh = mesh;
      p.pair.coords = p.coords;
      p.pair.vars = p.vars;
      p.pair.curl = p.curl;
      p.pair.kernels.addAll(p.kernels);
      p.pair.extrusions.putAll(p.extrusions);
    }
    return p;
  }

  /** The edges of the elements whose group's shape has the part's curl field. */
  private static void edges(Part p) {
    Curl cv = p.curl;
    Map<String, String[]> c = cv == null ? null : p.coeffs.get(cv.d);
    int[] g = cv == null ? null : p.groups.get(cv.d);
    for (MeshState.Type ty : cv == null ? List.<MeshState.Type>of() : p.mesh.types) {
      for (int e = 0; ty.edim == cv.d && e < ty.ne(); e++) {
        int grp = g == null ? 0 : ty.dom[e] < g.length ? g[ty.dom[e]] : -1;
        if (grp < 0 || grp >= c.get("shape").length || !c.get("shape")[grp].matches(".*\\bsh(curl|vec)\\(.*")) {
          continue;
        }
        for (int[] s : simplices(ty, corners(ty, e))) {
          for (int a = 0; a < s.length; a++) {
            for (int b = a + 1; b < s.length; b++) {
              long key = Math.min(s[a], s[b]) * 4294967296L + Math.max(s[a], s[b]);
              if (!cv.edges.containsKey(key)) {
                cv.edges.put(key, cv.ends.size());
                cv.ends.add(new int[] {Math.min(s[a], s[b]), Math.max(s[a], s[b]), ty.dom[e]});
              }
              for (int l = b + 1; cv.order > 1 && l < s.length; l++) {
                int[] t = {s[a], s[b], s[l]};
                java.util.Arrays.sort(t);
                cv.faces.putIfAbsent(List.of(t[0], t[1], t[2]), cv.faces.size());
              }
            }
          }
        }
      }
    }
  }

  /** The integers of the list "[..]" that follows key in l (none when l has no key). */
  static int[] ints(String l, String key) {
    int at = l.indexOf(key);
    String list = at < 0 ? "" : l.substring(at + key.length(), l.indexOf(']', at)).trim();
    return list.isEmpty() ? new int[0] : java.util.Arrays.stream(list.split(",")).mapToInt(t -> Integer.parseInt(t.trim())).toArray();
  }

  /**
   * The text with each call of a pair operator, src2dst_p1(e) or dst2src_p1(e), replaced by a
   * name of its own (inner calls first), the calls kept on the part by those names.
   */
  static String operators(Part p, String text) {
    java.util.regex.Pattern op = java.util.regex.Pattern.compile("\\b((?:src2dst|dst2src)_\\w+)\\(");
    while (text != null) {
      java.util.regex.Matcher m = op.matcher(text);
      int open = -1;
      String name = null;
      while (m.find()) {
        open = m.end() - 1;
        name = m.group(1);
      }
      if (open < 0) {
        break;
      }
      int close = open;
      for (int depth = 0; close < text.length(); close++) {
        depth += text.charAt(close) == '(' ? 1 : text.charAt(close) == ')' ? -1 : 0;
        if (depth == 0) {
          break;
        }
      }
      String[] call = {name, text.substring(open + 1, Math.min(close, text.length()))};
      String called = null;
      for (Map.Entry<String, String[]> en : p.opCalls.entrySet()) {
        called = java.util.Arrays.equals(en.getValue(), call) ? en.getKey() : called;
      }
      if (called == null) {
        called = name + "__" + p.opCalls.size();
        p.opCalls.put(called, call);
      }
      text = text.substring(0, open - name.length()) + called + text.substring(Math.min(close + 1, text.length()));
    }
    return text;
  }

  /** The scalar coupling of an element line "elem elcplscalar ... maxvars={n=true} equ[d] ind = [..] name = {(dst;expr;..), ..} ...". */
  static Coupling coupling(String l) {
    Coupling c = new Coupling();
    int at = l.lastIndexOf("equ[");
    c.d = Integer.parseInt(l.substring(at + 4, l.indexOf(']', at)));
    int open = l.indexOf('[', l.indexOf("ind", at));
    int close = l.indexOf(']', open);
    String[] t = l.substring(open + 1, close).trim().isEmpty() ? new String[0] : l.substring(open + 1, close).split(",");
    c.ind = new int[t.length];
    for (int k = 0; k < t.length; k++) {
      c.ind[k] = Integer.parseInt(t[k].trim());
    }
    java.util.regex.Matcher mx = java.util.regex.Pattern.compile("maxvars=\\{([^}]*)\\}").matcher(l);
    if (mx.find()) {
      for (String w : mx.group(1).split(",")) {
        c.max.add(w.split("=")[0].trim());
      }
    }
    java.util.regex.Matcher m = java.util.regex.Pattern.compile("(\\w+) = \\{").matcher(l);
    int from = close;
    while (m.find(from)) {
      int depth = 0;
      int k = m.end() - 1;
      for (; k < l.length(); k++) {
        depth += l.charAt(k) == '{' ? 1 : l.charAt(k) == '}' ? -1 : 0;
        if (depth == 0) {
          break;
        }
      }
      c.values.put(m.group(1), split(l.substring(m.end(), Math.min(k, l.length())), ','));
      from = Math.min(k, l.length() - 1);
    }
    return c;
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
    if (s.startsWith("{") && s.endsWith("}") || s.startsWith("(") && closes(s)) {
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

  /** Whether s's first character is a bracket that its last one closes. */
  private static boolean closes(String s) {
    int depth = 0;
    for (int k = 0; k < s.length(); k++) {
      char c = s.charAt(k);
      depth += c == '(' ? 1 : c == ')' ? -1 : 0;
      if (depth == 0) {
        return k == s.length() - 1;
      }
    }
    return false;
  }

  /** The coefficients with an entry per pair of variables (square matrices stored column by column). */
  static final Set<String> MATRIX = Set.of("c", "a", "al", "be", "da", "ea", "q", "h");

  /** Entry k of the coefficient name on domain dom of dimension d, or null. */
  String entryOf(Part p, int d, int dom, String name, int j) {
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
    odes.clear();
    int off = 0;
    for (Part p : parts) {
      for (String v : p.vars) {
        if (!names.contains(v)) {
          names.add(v);
        }
      }
      p.offset = off;
      p.slot = new int[p.vars.length];
      p.nn = 0;
      for (int j = 0; j < p.vars.length; j++) {
        p.slot[j] = p.comp(j) >= 0 ? -1 : p.nn++;
      }
      off += p.mesh.p.size() * p.nn;
      if (p.curl != null) {
        p.curl.offset = off;
        off += p.curl.ends.size();
      }
      if (p.pair != null) {
        p.pair.offset = p.offset;
        p.pair.slot = p.slot;
        p.pair.nn = p.nn;
      }
      odes.putAll(p.odes);
    }
    odeAt = off;
    for (String n : odes.keySet()) {
      if (!names.contains(n)) {
        names.add(n);
      }
    }
    ndofs = off + odes.size();
    // the curl fields' second-order unknowns after all others
    lowDofs = ndofs;
    for (Part p : parts) {
      if (p.curl != null) {
        p.curl.high = ndofs;
        ndofs += p.curl.size() - p.curl.ends.size();
      }
    }
  }

  /** The degree of freedom of variable j at the node (-1 for a component of the curl field, which has its edges'). */
  int dof(Part p, int node, int j) {
    return j < 0 || j >= p.slot.length || p.slot[j] < 0 ? -1 : p.offset + node * p.nn + p.slot[j];
  }

  int[] nameInds() {
    int[] r = new int[ndofs];
    for (Part p : parts) {
      for (int n = 0; n < p.mesh.p.size(); n++) {
        for (int j = 0; j < p.vars.length; j++) {
          if (dof(p, n, j) >= 0) {
            r[dof(p, n, j)] = names.indexOf(p.vars[j]);
          }
        }
      }
      for (int e = 0; p.curl != null && e < p.curl.size(); e++) {
        r[e < p.curl.ends.size() ? p.curl.offset + e : p.curl.high + e - p.curl.ends.size()] = names.indexOf(p.curl.names[0]);
      }
    }
    int k = odeAt;
    for (String n : odes.keySet()) {
      r[k++] = names.indexOf(n);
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
    if (consts.containsKey(n) || constExprs.containsKey(n) || odes.containsKey(n) || n.equals("t") || n.equals("pi") || n.equals("eps") || n.equals("h")
        || n.equals("lambda") || n.equals("i") || n.equals("j")) {
      return true;
    }
    for (Part p : parts) {
      if (p.opCalls.containsKey(n)) {
        return true;
      }
      for (String c : p.coords) {
        if (c.equals(n)) {
          return true;
        }
      }
      for (Map<String, String[]> vd : p.varDefs.values()) {
        if (vd.containsKey(n)) {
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
    HashMap<String, Double> m = new HashMap<>();
    for (Map.Entry<String, Double> c : consts.entrySet()) {
      if (!c.getValue().isNaN() && !handedIn(c.getKey(), new HashSet<>())) {
        m.put(c.getKey(), c.getValue());
      }
    }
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

  /** Whether the constant is handed in or its expression uses (through other constants) a name handed in (an eigenvalue's nu_rfw). */
  private boolean handedIn(String name, Set<String> seen) {
    if (handed.containsKey(name)) {
      return true;
    }
    Set<String> used = new HashSet<>();
    try {
      Expr.parse(constExprs.get(name)).names(used);
    } catch (RuntimeException e) {
      return false;
    }
    for (String n : used) {
      if (!handed.isEmpty() && seen.add(n) && handedIn(n, seen)) {
        return true;
      }
    }
    return false;
  }

  /** The real part of the expression's value with the names of scope (and the constants). */
  double value(String expr, Map<String, Double> scope) {
    return value(expr, names(null, 0, 0, scope, null));
  }

  static double value(String expr, java.util.function.Function<String, double[]> names) {
    return expr == null ? 0 : Expr.parse(expr).evalC(names)[0];
  }

  /**
   * The values of names on domain dom of dimension d of part p: those of scope, lambda (when
   * given), the variables of the domain's group, the constants (by their expressions).
   */
  Names names(Part p, int d, int dom, Map<String, Double> scope, double[] lambda) {
    return new Names(p, d, dom, scope, lambda);
  }

  /** The names of a place; with test set, test(e) and name_test take their values from test. */
  final class Names implements Expr.Scope {
    final Part p;
    final int d;
    final int dom;
    final Map<String, Double> scope;
    final double[] lambda;
    Names test;
    private final Set<String> busy = new HashSet<>();

    Names(Part p, int d, int dom, Map<String, Double> scope, double[] lambda) {
      this.p = p;
      this.d = d;
      this.dom = dom;
      this.scope = scope;
      this.lambda = lambda;
    }

    public Names test() {
      return test;
    }

    /** The expression of variable n of the domain's group, or null. */
    String varDef(String n) {
      Map<String, String[]> vd = p == null ? null : p.varDefs.get(d);
      int[] g = p == null ? null : p.groups.get(d);
      int grp = g == null ? 0 : dom < g.length ? g[dom] : -1;
      return vd != null && vd.containsKey(n) && grp >= 0 && grp < vd.get(n).length ? entry(vd.get(n)[grp], 0) : null;
    }

    public double[] apply(String n) {
      Double v = scope.get(n);
      if (v != null) {
        return new double[] {v, 0};
      }
      if (lambda != null && n.equals("lambda")) {
        return lambda;
      }
      if (test != null && n.endsWith("_test")) {
        return test.apply(n.substring(0, n.length() - 5));
      }
      String e = handed.containsKey(n) ? handed.get(n) : varDef(n);
      if (e == null) {
        e = constExprs.get(n);
      }
      if (e == null || !busy.add(n)) {
        return null;
      }
      try {
        return Expr.parse(e).evalC(this);
      } catch (RuntimeException ex) {
        return null;
      } finally {
        busy.remove(n);
      }
    }
  }

  /** The values of expressions of no place (no geometry) at time t, each a single value; the constants handed in hold for the call. */
  double[][] withoutMesh(String[] exprs, double t) throws Throwable {
    HashMap<String, Double> sc = new HashMap<>();
    for (Map.Entry<String, Double> c : consts.entrySet()) {
      if (!c.getValue().isNaN() && !handedIn(c.getKey(), new HashSet<>())) {
        sc.put(c.getKey(), c.getValue());
      }
    }
    sc.put("t", t);
    sc.put(time, t);
    Names names = names(null, 0, 0, sc, null);
    double[][] d = new double[exprs.length][];
    try {
      Set<String> missing = new java.util.TreeSet<>();
      for (int k = 0; k < exprs.length; k++) {
        Set<String> used = new HashSet<>();
        Expr.parse(exprs[k]).names(used);
        for (String n : used) {
          if (names.apply(n) == null && !Set.of("pi", "eps", "inf", "Inf", "i", "j").contains(n)) {
            missing.add(n);
          }
        }
        d[k] = new double[] {Expr.parse(exprs[k]).evalC(names)[0]};
      }
      if (!missing.isEmpty()) {
        throw Natives.fail("Undefined_value_found#" + String.join(", ", missing));
      }
    } finally {
      handed.clear();
    }
    return d;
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

  static double[] centroid(MeshState m, int[] s) {
    double[] c = new double[Math.max(m.sdim, 1)];
    for (int v : s) {
      double[] x = m.p.get(v);
      for (int q = 0; q < c.length && q < x.length; q++) {
        c[q] += x[q] / s.length;
      }
    }
    return c;
  }

  // ---- solvers ----------------------------------------------------------------------------

  /** The imaginary parts of the last complex solutions, by their real parts. */
  final Map<java.util.List<Double>, double[]> imag = new HashMap<>();
  /** The eigenvalues {re, im} of the eigenvectors, by the vectors. */
  final Map<java.util.List<Double>, double[]> lambdas = new HashMap<>();

  /**
   * Newton iterations on the system (FemSystem) from u0 ({re, im}) with the time derivatives
   * ut = (u - uo) dt1 and utt = (ut - wo) dt1 (stationary: dt1 = 0), until the step (to 1e-9 of
   * the solution; of a time step, whose own error is larger, to 1e-3: terms without Jacobian
   * (nojac) and switches converge no further) or the residual (to 1e-10 of the first) is small; a
   * step that small is taken whole. Stops the solve on an undefined value, naming
   * the names that nothing defines, or on a NaN that halving the step does not mend.
   */
  double[][] newton(double[][] u0, double[][] uo, double[][] wo, double dt1, double t) throws Throwable {
    double[][] u = {u0[0].clone(), u0[1].clone()};
    FemSystem s = system(u, uo, wo, dt1, t);
    double r0 = s.residual();
    for (int it = 0; it < 30; it++) {
      if (s.undefined()) {
        throw Natives.fail("Undefined_value_found");
      }
      double r = s.residual();
      if (it > 0 && r <= 1e-10 * r0) {
        break;
      }
      double[][] du = s.step();
      if (du == null) {
        throw Natives.fail("Singular_matrix");
      }
      double change = 0;
      double size = 0;
      for (int q = 0; q < 2; q++) {
        for (int i = 0; i < ndofs; i++) {
          change = Math.max(change, Math.abs(du[q][i]));
          size = Math.max(size, Math.abs(u[q][i] + du[q][i]));
        }
      }
      // damped: the step halved (to 1/16) while the residual grows; a small step is taken whole
      double a = 2;
      double[][] v;
      do {
        a /= 2;
        v = new double[2][ndofs];
        for (int q = 0; q < 2; q++) {
          for (int i = 0; i < ndofs; i++) {
            v[q][i] = u[q][i] + a * du[q][i];
          }
        }
        if (!(change > (dt1 != 0 ? 1e-3 : 1e-9) * (1e-12 + size))) {
          return v;
        }
        s = system(v, uo, wo, dt1, t);
      } while (a > 1.0 / 16 && (s.undefined() || s.residual() > r));
      u = v;
    }
    return u;
  }

  /** The system at the last segregated step (null before the first), and the step's relative change. */
  private transient FemSystem last;
  private transient double change;

  /**
   * One step on the unknowns of the mask (group g): the Newton step, halved twice while the
   * residual grows; where that does not lower it, a pseudo-time step, the Newton step with
   * sigma[g] added to the diagonal of the scaled rows (fourfold while the residual grows more
   * than fourfold or a value is undefined, then following the residual down).
   */
  private double[][] pseudo(double[][] u, double t, boolean[] mask, double[] sigma, int g) throws Throwable {
    FemSystem s = last != null && last.u[0] == u[0] && last.dt1 == 0 ? last : system(u, u, u, 0, t);
    if (s.undefined()) {
      throw Natives.fail("Undefined_value_found");
    }
    double r = s.residual(mask);
    double[][] du = s.step(mask, 0);
    for (int tries = 0; tries < 16; tries++) {
      // the Newton step, halved twice while the residual grows; then pseudo-time steps
      double a = tries < 3 ? 1.0 / (1 << tries) : 1;
      if (tries >= 3) {
        du = s.step(mask, sigma[g]);
      }
      if (du == null) {
        throw Natives.fail("Singular_matrix");
      }
      double[][] v = new double[2][ndofs];
      double step = 0;
      double size = 0;
      for (int q = 0; q < 2; q++) {
        for (int i = 0; i < ndofs; i++) {
          v[q][i] = u[q][i] + a * du[q][i];
          if (mask[i]) {
            step = Math.max(step, Math.abs(a * du[q][i]));
            size = Math.max(size, Math.abs(v[q][i]));
          }
        }
      }
      FemSystem n = system(v, v, v, 0, t);
      double rn = n.undefined() ? Double.NaN : n.residual(mask);
      if (!(rn <= r || r == 0 || tries >= 3 && rn <= 4 * r || tries == 15)) {
        sigma[g] = tries >= 3 ? sigma[g] * 4 : sigma[g];
        continue;
      }
      if (tries >= 3) {
        sigma[g] = Math.max(1e-3, sigma[g] * Math.max(0.25, rn / (r + 1e-300)));
      }
      change = step / (1e-12 + size);
      last = n;
      return v;
    }
    throw Natives.fail("Undefined_value_found");
  }

  /**
   * A stationary solution by segregated groups (the names of each, as the solver's "seggrpN"
   * give them; the unknowns of no group make one more): each group in turn takes its steps
   * (subiter, see pseudo) with the others held, round after round until a round changes no
   * group by more than 1e-6 of its largest value, or four rounds have not halved the change
   * (after eight; at most 50 rounds).
   */
  double[] segregated(double[] u0, List<String[]> comps, int[] subiter, double t) throws Throwable {
    int[] ind = nameInds();
    List<boolean[]> masks = new ArrayList<>();
    boolean[] rest = new boolean[ndofs];
    java.util.Arrays.fill(rest, true);
    for (String[] c : comps) {
      boolean[] m = new boolean[ndofs];
      boolean any = false;
      for (int i = 0; i < ndofs; i++) {
        m[i] = ind[i] >= 0 && java.util.Arrays.asList(c).contains(names.get(ind[i]));
        rest[i] &= !m[i];
        any |= m[i];
      }
      if (any) {
        masks.add(m);
      }
    }
    double[][] u = {u0 == null ? new double[ndofs] : u0.clone(), imagOf(u0)};
    last = null;
    double[] sigma = new double[masks.size() + 1];
    java.util.Arrays.fill(sigma, 1);
    double[] worsts = new double[50];
    for (int round = 0; round < 50; round++) {
      double worst = 0;
      for (int g = 0; g <= masks.size(); g++) {
        boolean[] m = g < masks.size() ? masks.get(g) : rest;
        for (int k = 0; k < (g < subiter.length ? Math.max(1, subiter[g]) : 1); k++) {
          u = pseudo(u, t, m, sigma, g);
          worst = Math.max(worst, change);
        }
      }
      worsts[round] = worst;
      // converged, or not halving the change in four rounds
      if (worst < 1e-6 || round >= 8 && !(worst < 0.5 * worsts[round - 4])) {
        break;
      }
    }
    last = null;
    return keep(u);
  }

  /** The system at u with the time derivatives of the stepping; stops the solve on an undefined value, naming the names. */
  private FemSystem system(double[][] u, double[][] uo, double[][] wo, double dt1, double t) throws Throwable {
    double[][] ut = new double[2][ndofs];
    double[][] utt = new double[2][ndofs];
    for (int q = 0; q < 2 && dt1 != 0; q++) {
      for (int i = 0; i < ndofs; i++) {
        ut[q][i] = (u[q][i] - uo[q][i]) * dt1;
        utt[q][i] = (ut[q][i] - wo[q][i]) * dt1;
      }
    }
    FemSystem s = new FemSystem(this, u, ut, utt, dt1, dt1 * dt1, t, true, null);
    if (s.undefined() && !s.missing.isEmpty()) {
      throw Natives.fail("Undefined_value_found#" + String.join(", ", s.missing));
    }
    return s;
  }

  /** The real parts of a solution; its imaginary parts are kept for the evaluations. */
  double[] keep(double[][] u) {
    boolean cplx = false;
    for (double v : u[1]) {
      cplx |= v != 0;
    }
    if (cplx) {
      imag.put(key(u[0]), u[1]);
    }
    return u[0];
  }

  static java.util.List<Double> key(double[] re) {
    java.util.List<Double> k = new ArrayList<>();
    for (double v : re) {
      k.add(v);
    }
    return k;
  }

  /** A stationary solution. */
  double[] stationary(double[] u0, double t) throws Throwable {
    double[][] u = {u0 == null ? new double[ndofs] : u0.clone(), imagOf(u0)};
    return keep(newton(u, u, u, 0, t));
  }

  /** The kept imaginary parts of a solution u (zeros when it is real). */
  double[] imagOf(double[] u) {
    double[] im = u == null ? null : imag.get(key(u));
    return im == null ? new double[ndofs] : im.clone();
  }

  /**
   * Backward Euler through the times (ut and, for ea, utt of the steps), ten steps per interval,
   * from u0 with the time derivative w0; one row per time, up to the time before the first k for
   * which goOn is false. Of the curl fields the lowest order alone (their second-order unknowns 0).
   */
  double[][] timeSteps(double[] u0, double[] w0, double[] times, java.util.function.Predicate<double[][]> goOn) throws Throwable {
    lowest = true;
    try {
      double[] u = u0 == null ? null : u0.clone();
      double[] w = w0.clone();
      for (int i = lowDofs; i < ndofs; i++) {
        w[i] = 0;
        if (u != null) {
          u[i] = 0;
        }
      }
      return timeStepsOfLowest(u, w, times, goOn);
    } finally {
      lowest = false;
    }
  }

  /** As timeSteps, the curl fields' second-order unknowns 0. */
  private double[][] timeStepsOfLowest(double[] u0, double[] w0, double[] times, java.util.function.Predicate<double[][]> goOn) throws Throwable {
    double[][] r = new double[times.length][];
    double[][] u = {u0 == null ? new double[ndofs] : u0.clone(), imagOf(u0)};
    double[][] w = {w0.clone(), new double[ndofs]};
    if (times.length == 0) {
      return r;
    }
    r[0] = u[0].clone();
    for (int k = 1; k < times.length; k++) {
      if (!goOn.test(java.util.Arrays.copyOf(r, k))) {
        return java.util.Arrays.copyOf(r, k);
      }
      double dt = (times[k] - times[k - 1]) / 10;
      for (int step = 1; step <= 10; step++) {
        double[][] nu = newton(u, u, w, 1 / dt, times[k - 1] + step * dt);
        for (int q = 0; q < 2; q++) {
          for (int i = 0; i < ndofs; i++) {
            w[q][i] = (nu[q][i] - u[q][i]) / dt;
          }
        }
        u = nu;
      }
      r[k] = keep(new double[][] {u[0].clone(), u[1].clone()});
    }
    return r;
  }

  // ---- the equations of a domain, cached ----------------------------------------------------

  private transient Map<String, Object> cache;

  private Object cached(String key, java.util.function.Supplier<Object> make) {
    if (cache == null) {
      cache = new java.util.concurrent.ConcurrentHashMap<>();
    }
    Object v = cache.get(key);
    if (v == null) {
      v = make.get();
      if (v != null) {
        cache.put(key, v);
      }
    }
    return v;
  }

  /** The key of a part in the cache: its place, its pairs' equations apart. */
  private String key(Part p) {
    return parts.indexOf(p.base()) + (p.of == null ? "" : "pair");
  }

  /** The entries of the coefficient name on domain dom of dimension d (empty when it has none). */
  @SuppressWarnings("unchecked")
  List<String> items(Part p, int d, int dom, String name) {
    return (List<String>) cached(key(p) + ":" + d + ":" + dom + ":" + name, () -> {
      Map<String, String[]> c = p.coeffs.get(d);
      int[] g = p.groups.get(d);
      int grp = g == null ? 0 : dom < g.length ? g[dom] : -1;
      ArrayList<String> r = new ArrayList<>();
      if (c != null && c.containsKey(name) && grp >= 0 && grp < c.get(name).length) {
        collect(c.get(name)[grp], r);
      }
      return r;
    });
  }

  /** The expression of variable name on domain dom of dimension d ("" when it is empty), or null. */
  String varDef(Part p, int d, int dom, String name) {
    Object v = cached(key(p) + ":" + d + ":" + dom + ":var " + name, () -> {
      Map<String, String[]> vd = p.varDefs.get(d);
      int[] g = p.groups.get(d);
      int grp = g == null ? 0 : dom < g.length ? g[dom] : -1;
      ArrayList<String> items = new ArrayList<>();
      if (vd != null && vd.containsKey(name) && grp >= 0 && (grp < vd.get(name).length || vd.get(name).length == 1)) {
        // a single value holds for every group
        collect(vd.get(name)[Math.min(grp, vd.get(name).length - 1)], items);
        return items.isEmpty() ? "" : items.get(0);
      }
      return "\0";
    });
    return v.equals("\0") ? null : (String) v;
  }

  /**
   * The full-dimension simplex {domain, nodes...} that holds the nodes of s, of a domain with an
   * equation (null when none has).
   */
  int[] adjacent(Part pp, int[] s) {
    for (int[] el : elementsAt(pp, s[0])) {
      int found = 0;
      for (int v : s) {
        for (int a = 1; a < el.length; a++) {
          found += el[a] == v ? 1 : 0;
        }
      }
      if (found == s.length) {
        return el;
      }
    }
    return null;
  }

  /** The full-dimension simplices {domain, nodes...} of domains with an equation that hold the node. */
  List<int[]> elementsAt(Part pp, int node) {
    Part p = pp.base();
    MeshState m = p.mesh;
    @SuppressWarnings("unchecked")
    Map<Integer, List<int[]>> byNode = (Map<Integer, List<int[]>>) cached(key(p) + ":nodes", () -> {
      Map<Integer, List<int[]>> r = new HashMap<>();
      for (MeshState.Type ty : m.types) {
        for (int e = 0; ty.edim == m.sdim && e < ty.ne(); e++) {
          for (int[] x : simplices(ty, corners(ty, e))) {
            if (active(p, m.sdim, ty.dom[e]) && gradients(m, x, m.sdim) != null) {
              int[] el = new int[x.length + 1];
              el[0] = ty.dom[e];
              java.lang.System.arraycopy(x, 0, el, 1, x.length);
              for (int v : x) {
                r.computeIfAbsent(v, k -> new ArrayList<>()).add(el);
              }
            }
          }
        }
      }
      return r;
    });
    return byNode.getOrDefault(node, List.of());
  }

  /** A simplex of the elements that carry the part's curl field (of a lower dimension than the space) that holds the nodes of s, or null. */
  int[] fieldSimplex(Part pp, int[] s) {
    Part p = pp.base();
    @SuppressWarnings("unchecked")
    Map<Integer, List<int[]>> byNode = (Map<Integer, List<int[]>>) cached(key(p) + ":field", () -> {
      Map<Integer, List<int[]>> r = new HashMap<>();
      for (MeshState.Type ty : p.mesh.types) {
        for (int e = 0; ty.edim == p.curl.d && e < ty.ne(); e++) {
          for (int[] x : simplices(ty, corners(ty, e))) {
            boolean all = true;
            for (int a = 0; a < x.length; a++) {
              for (int b = a + 1; b < x.length; b++) {
                all &= p.curl.edge(x[a], x[b]) != null;
              }
            }
            for (int v : all ? x : new int[0]) {
              r.computeIfAbsent(v, k -> new ArrayList<>()).add(x);
            }
          }
        }
      }
      return r;
    });
    for (int[] x : byNode.getOrDefault(s[0], List.of())) {
      int found = 0;
      for (int v : s) {
        for (int a : x) {
          found += a == v ? 1 : 0;
        }
      }
      if (found == s.length) {
        return x;
      }
    }
    return null;
  }

  /**
   * The eigenvalue system at lambda as eigenSystem gives it, by the Jacobians of the Newton
   * system (FemSystem) with respect to u, ut and utt (D and E only when time is set), and the
   * degrees of freedom that a constraint takes (those that no equation reaches have empty rows): for 3D, where
   * eigenSystem's term-by-term trials take too long.
   */
  double[][][][] eigenJacobians(double[] lambda, Set<Integer> fixed, boolean time) throws Throwable {
    double[][][][] r = new double[3][2][ndofs][ndofs];
    double[][] zero = new double[2][ndofs];
    for (int k = 0; k < (time ? 3 : 1); k++) {
      FemSystem s = new FemSystem(this, zero, zero, zero, k == 1 ? 1 : 0, k == 2 ? 1 : 0, 0, true, lambda);
      if (s.undefined()) {
        throw Natives.fail("Undefined_value_found" + (s.missing.isEmpty() ? "" : "#" + String.join(", ", s.missing)));
      }
      fixed.addAll(s.held);
      // a row that no equation of this system reaches holds 0 (its identity is not the system's): rows that only a
      // time derivative reaches (the terms in lambda^2 of a mode analysis) are reached in D or E
      for (int i = 0; i < ndofs; i++) {
        for (Map.Entry<Integer, double[]> e : s.idle.contains(i) ? Map.<Integer, double[]>of().entrySet() : s.jac.get(i).entrySet()) {
          for (int q = 0; q < 2; q++) {
            r[k][q][i][e.getKey()] = e.getValue()[q] - (k == 0 ? 0 : r[0][q][i][e.getKey()]);
          }
        }
      }
    }
    return r;
  }

  /**
   * The eigenvalue system at lambda: {K, D, E} (each {re, im}, dense) of the coefficients c, a, q
   * (K), da (D) and ea (E), with every pair of variables, and the degrees of freedom that h
   * constrains (to zero). The eigenvalue name lambda may enter the coefficients.
   */
  double[][][][] eigenSystem(double[] lambda, Set<Integer> fixed) {
    double[][][][] r = new double[3][2][ndofs][ndofs];
    for (Part p : parts) {
      MeshState m = p.mesh;
      int sd = m.sdim;
      for (MeshState.Type ty : m.types) {
        for (int e = 0; e < ty.ne(); e++) {
          int dom = ty.dom[e];
          int d = ty.edim;
          if (d > sd || !active(p, d, dom)) {
            continue;
          }
          String[] dv = p.dims.getOrDefault(d, p.vars);
          ArrayList<Expr> weak = new ArrayList<>();
          for (String w : new String[] {"weak", "dweak", "bnd.weak", "constr"}) {
            for (int j = 0; j < dv.length; j++) {
              String x = entryOf(p, d, dom, w, j);
              if (x == null || zero(x)) {
                continue;
              }
              if (w.equals("constr")) {
                // a constraint holds its variable at zero (the eigenvalue problem is homogeneous)
                for (int[] s : simplices(ty, corners(ty, e))) {
                  for (int v : s) {
                    fixed.add(dof(p, v, java.util.Arrays.asList(p.vars).indexOf(dv[j])));
                  }
                }
                continue;
              }
              if (w.equals("bnd.weak") || d < sd - 1) {
                throw new IllegalStateException("Weak_form_equations_are_not_assembled#" + w);
              }
              weak.add(Expr.parse(x));
            }
          }
          for (int[] s : simplices(ty, corners(ty, e))) {
            double[][] gr = d == sd ? gradients(m, s, sd) : null;
            if (d == sd && gr == null) {
              continue;
            }
            double meas = d == sd ? gr[0][0] : measure(m, s);
            int n = s.length;
            if (!weak.isEmpty()) {
              weakTerms(r[0], p, d, dom, s, d == sd ? gr : surfaceGradients(m, s), weak, lambda);
            }
            java.util.function.Function<String, double[]> nm = names(p, d, dom, scope(p, centroid(m, s), null, null, 0), lambda);
            for (int j = 0; j < dv.length; j++) {
              int vj = java.util.Arrays.asList(p.vars).indexOf(dv[j]);
              if (vj < 0) {
                continue;
              }
              for (int k = 0; k < dv.length; k++) {
                int vk = java.util.Arrays.asList(p.vars).indexOf(dv[k]);
                if (vk < 0) {
                  continue;
                }
                int ik = k * dv.length + j;
                if (d < sd) {
                  double[] h = cvalue(entryOf(p, d, dom, "h", ik), nm);
                  if (j == k && (h[0] != 0 || h[1] != 0)) {
                    for (int v : s) {
                      fixed.add(dof(p, v, vj));
                    }
                  }
                }
                double[] c = d == sd ? cvalue(entryOf(p, d, dom, "c", ik), nm) : new double[2];
                double[] a = cvalue(entryOf(p, d, dom, d == sd ? "a" : "q", ik), nm);
                double[] da = d == sd ? cvalue(entryOf(p, d, dom, "da", ik), nm) : new double[2];
                double[] ea = d == sd ? cvalue(entryOf(p, d, dom, "ea", ik), nm) : new double[2];
                for (int x = 0; x < n; x++) {
                  for (int y = 0; y < n; y++) {
                    int row = dof(p, s[x], vj);
                    int col = dof(p, s[y], vk);
                    double mass = meas / (n * (n + 1)) * (x == y ? 2 : 1);
                    double stiff = d == sd ? meas * Arr.dot(gr[x + 1], gr[y + 1]) : 0;
                    for (int q = 0; q < 2; q++) {
                      r[0][q][row][col] += c[q] * stiff + a[q] * mass;
                      r[1][q][row][col] += da[q] * mass;
                      r[2][q][row][col] += ea[q] * mass;
                    }
                  }
                }
              }
            }
          }
        }
      }
    }
    return r;
  }

  /**
   * Adds the weak terms' part of the system on domain simplex s (gradients gr): -d(weak)/du of
   * the test function of each corner and variable against the trial function of each, by a
   * quadrature of degree 2. Time derivatives ut, utt (unless the equations define them) are -lambda
   * u, lambda^2 u.
   */
  private void weakTerms(double[][][] k, Part p, int d, int dom, int[] s, double[][] gr, List<Expr> weak, double[] lambda) {
    MeshState m = p.mesh;
    int n = s.length;
    int nv = p.vars.length;
    double g = n == 2 ? 0.2113248654051871 : n == 3 ? 1 / 6.0 : 0.1381966011250105;
    for (int pt = 0; pt < n; pt++) {
      double[] b = new double[n];
      double[] x = new double[m.sdim];
      for (int a = 0; a < n; a++) {
        b[a] = a == pt ? 1 - (n - 1) * g : g;
      }
      for (int a = 0; a < n; a++) {
        for (int c = 0; c < m.sdim; c++) {
          x[c] += b[a] * m.p.get(s[a])[c];
        }
      }
      double wt = gr[0][0] / n;
      for (int a = 0; a < n; a++) {
        for (int ja = 0; ja < nv; ja++) {
          Names test = names(p, d, dom, basis(p, d, x, b, gr, a, ja, lambda), lambda);
          Names none = names(p, d, dom, basis(p, d, x, b, gr, -1, 0, lambda), lambda);
          none.test = test;
          double[] w0 = sum(weak, none);
          for (int q = 0; q < n; q++) {
            for (int kb = 0; kb < nv; kb++) {
              Names trial = names(p, d, dom, basis(p, d, x, b, gr, q, kb, lambda), lambda);
              trial.test = test;
              double[] w = sum(weak, trial);
              k[0][dof(p, s[a], ja)][dof(p, s[q], kb)] -= wt * (w[0] - w0[0]);
              k[1][dof(p, s[a], ja)][dof(p, s[q], kb)] -= wt * (w[1] - w0[1]);
            }
          }
        }
      }
    }
  }

  /**
   * The names at x (barycentric b) of an entity of dimension d where variable j is the basis
   * function of corner a (a < 0: all zero): its gradient (on a boundary the tangential one, uTx,
   * with the normal nx, ny, nz of gr's last row), and its time derivatives.
   */
  private Map<String, Double> basis(Part p, int d, double[] x, double[] b, double[][] gr, int a, int j, double[] lambda) {
    Map<String, Double> sc = scope(p, x, null, null, 0);
    Map<String, String[]> defs = p.varDefs.getOrDefault(d, Map.of());
    boolean bnd = d < p.mesh.sdim;
    for (int c = 0; bnd && c < p.coords.length && c < p.mesh.sdim; c++) {
      sc.put("n" + p.coords[c], gr[gr.length - 1][c]);
    }
    for (int v = 0; v < p.vars.length; v++) {
      double val = v == j && a >= 0 ? b[a] : 0;
      sc.put(p.vars[v], val);
      for (int c = 0; c < p.coords.length && c < p.mesh.sdim; c++) {
        sc.put(p.vars[v] + (bnd ? "T" : "") + p.coords[c], v == j && a >= 0 ? gr[a + 1][c] : 0);
      }
      if (!defs.containsKey(p.vars[v] + "t")) {
        sc.put(p.vars[v] + "t", -lambda[0] * val);
      }
      if (!defs.containsKey(p.vars[v] + "tt")) {
        sc.put(p.vars[v] + "tt", lambda[0] * lambda[0] * val);
      }
    }
    return sc;
  }

  /**
   * As gradients for a boundary simplex (one dimension below the space): its measure, the
   * tangential gradients of its linear basis, and last its unit normal.
   */
  static double[][] surfaceGradients(MeshState m, int[] s) {
    int d = s.length - 1;
    int sd = m.sdim;
    double[] x0 = m.pt(s[0]);
    double[][] j = new double[d][];
    for (int r = 0; r < d; r++) {
      j[r] = Arr.sub(m.pt(s[r + 1]), x0);
    }
    double[][] out = new double[d + 3][];
    out[0] = new double[] {measure(m, s)};
    // grad phi_{r+1} = J^T (J J^T)^-1 e_r, grad phi_0 = -sum
    double[][] g = new double[d][d];
    for (int r = 0; r < d; r++) {
      for (int c = 0; c < d; c++) {
        g[r][c] = Arr.dot(j[r], j[c]);
      }
    }
    double[][] gi = d == 0 ? g : d == 1 ? new double[][] {{1 / g[0][0]}} : inverse(g, Arr.det(g));
    out[1] = new double[sd];
    for (int r = 0; r < d; r++) {
      out[r + 2] = new double[sd];
      for (int c = 0; c < d; c++) {
        for (int q = 0; q < sd; q++) {
          out[r + 2][q] += gi[r][c] * j[c][q];
        }
      }
      for (int q = 0; q < sd; q++) {
        out[1][q] -= out[r + 2][q];
      }
    }
    double[] nrm = sd == 2 ? new double[] {j[0][1], -j[0][0]} : sd == 3 ? Arr.cross(j[0], j[1]) : new double[] {1};
    double len = Arr.norm(nrm);
    for (int q = 0; q < nrm.length; q++) {
      nrm[q] /= len;
    }
    out[d + 2] = nrm;
    return out;
  }

  private static double[] sum(List<Expr> terms, java.util.function.Function<String, double[]> names) {
    double[] r = new double[2];
    for (Expr e : terms) {
      double[] v = e.evalC(names);
      r[0] += v[0];
      r[1] += v[1];
    }
    return r;
  }

  /** Whether the expression is zero whatever its names and test functions are (tried with a value of each name from its text). */
  private static boolean zero(String expr) {
    Expr.Scope ones = new Expr.Scope() {
      public double[] apply(String n) {
        return new double[] {1 + (n.hashCode() & 0xffff) / 65536.0, 0};
      }

      public Expr.Scope test() {
        return this;
      }
    };
    try {
      double[] v = cvalue(expr, ones);
      return v[0] == 0 && v[1] == 0;
    } catch (RuntimeException e) {
      return false;
    }
  }

  private static double[] cvalue(String expr, java.util.function.Function<String, double[]> names) {
    return expr == null ? new double[2] : Expr.parse(expr).evalC(names);
  }

  /**
   * The n eigenvalues nearest the shift of the quadratic eigenproblem (P0 + lambda P1 + lambda^2
   * P2) u = 0 of the equations, where da u_t and ea u_tt become -lambda da u and lambda^2 ea u and
   * lambda may enter the coefficients (up to its square): the system is assembled at lambda = 0,
   * s, -s (s = 1, or larger where the lambda terms would drown in rounding). The constrained
   * degrees of freedom and those that no equation reaches are held at zero.
   * Shift-and-invert Arnoldi on the linearization [u; lambda u]; returns {re of the eigenvalues,
   * im of the eigenvalues, vectors (real parts, largest entry real)...}. Of the curl fields the
   * lowest order alone (the dense systems of the second order's unknowns would not fit): those
   * are left out, and 0 in the vectors.
   */
  double[][] eigen(int n, double[] shift) throws Throwable {
    int all = ndofs;
    lowest = true;
    ndofs = lowDofs;
    try {
      double[][] r = eigenOfLowest(n, shift);
      for (int k = 2; k < r.length; k++) {
        r[k] = java.util.Arrays.copyOf(r[k], all);
      }
      return r;
    } finally {
      ndofs = all;
      lowest = false;
    }
  }

  /** As eigen, of the degrees of freedom below ndofs. */
  private double[][] eigenOfLowest(int n, double[] shift) throws Throwable {
    Set<Integer> fixed = new HashSet<>();
    // 3D equations of the domains (not of the boundaries alone), boundary loads g and derivatives of test functions by the Newton system's Jacobians
    boolean fast = false;
    for (Part p : parts) {
      for (String key : new String[] {"c", "weak"}) {
        for (String g : p.mesh.sdim == 3 && p.coeffs.containsKey(3) ? p.coeffs.get(3).getOrDefault(key, new String[0]) : new String[0]) {
          ArrayList<String> items = new ArrayList<>();
          collect(g, items);
          for (String it : items) {
            fast |= !zero(it);
          }
        }
      }
      // weak terms with derivatives of the test functions (diff(test(..),r): the axisymmetric curl)
      for (String g : p.coeffs.containsKey(p.mesh.sdim) ? p.coeffs.get(p.mesh.sdim).getOrDefault("weak", new String[0]) : new String[0]) {
        fast |= g.contains("diff(test(");
      }
      // and the curl fields' edges
      fast |= p.curl != null;
      int b = p.mesh.sdim - 1;
      for (String g : p.coeffs.containsKey(b) ? p.coeffs.get(b).getOrDefault("g", new String[0]) : new String[0]) {
        ArrayList<String> items = new ArrayList<>();
        collect(g, items);
        for (String it : items) {
          fast |= !zero(it);
        }
      }
    }
    // the systems about lambda0 = 0, or where the equations are undefined at 0 (0/jomega of an eigenfrequency's
    // lambda) about the shift (1 when it is 0)
    double[] l0 = {0, 0};
    double[] other = shift[0] == 0 && shift[1] == 0 ? new double[] {1, 0} : shift;
    double[][][][] s0 = null;
    try {
      s0 = fast ? eigenJacobians(l0, fixed, true) : eigenSystem(l0, fixed);
    } catch (Throwable e) {
      l0 = other;
    }
    for (int i = 0; s0 != null && i < ndofs && l0 != other; i++) {
      for (int j = 0; j < ndofs && l0 != other; j++) {
        l0 = Double.isFinite(s0[0][0][i][j] + s0[0][1][i][j]) ? l0 : other;
      }
    }
    if (l0 == other) {
      s0 = fast ? eigenJacobians(l0, fixed, true) : eigenSystem(l0, fixed);
    }
    // the lambda terms from the systems at lambda0 +- ls, ls grown until they stand out of the
    // rounding of the rest (the mass terms of waves are epsilon0*mu0, 1e-17, of the stiffness)
    double ls = l0[0] == 0 && l0[1] == 0 ? 1 : 0.5 * Math.hypot(l0[0], l0[1]);
    double[][][][] sp;
    double[][][][] sm;
    while (true) {
      sp = fast ? eigenJacobians(new double[] {l0[0] + ls, l0[1]}, fixed, false) : eigenSystem(new double[] {l0[0] + ls, l0[1]}, fixed);
      sm = fast ? eigenJacobians(new double[] {l0[0] - ls, l0[1]}, fixed, false) : eigenSystem(new double[] {l0[0] - ls, l0[1]}, fixed);
      double e = 0;
      double k0 = 0;
      for (int i = 0; i < ndofs; i++) {
        for (int j = 0; j < ndofs; j++) {
          for (int q = 0; q < 2; q++) {
            e = Math.max(e, Math.abs(sp[0][q][i][j] - s0[0][q][i][j]) + Math.abs(sm[0][q][i][j] - s0[0][q][i][j]));
            k0 = Math.max(k0, Math.abs(s0[0][q][i][j]));
          }
        }
      }
      if (e > 1e-6 * k0 || ls >= 1e12) {
        break;
      }
      ls *= 1e3;
    }
    // a coupling's destination (a pair's, a periodic one) takes its source's values, not zero:
    // its rows (done by the Newton system's Jacobians) and columns go to the source's
    Map<Integer, Map<Integer, double[]>> slaves = pairSlaves();
    for (Map.Entry<Integer, Map<Integer, double[]>> sl : slaves.entrySet()) {
      int i = sl.getKey();
      fixed.add(i);
      for (double[][][] mat : new double[][][][] {s0[0], s0[1], s0[2], sp[0], sm[0]}) {
        for (Map.Entry<Integer, double[]> e : sl.getValue().entrySet()) {
          for (int j = 0; j < ndofs && !fast; j++) {
            double[] row = Expr.mul(e.getValue(), new double[] {mat[0][i][j], mat[1][i][j]});
            mat[0][e.getKey()][j] += row[0];
            mat[1][e.getKey()][j] += row[1];
          }
          for (int j = 0; j < ndofs; j++) {
            double[] col = Expr.mul(e.getValue(), new double[] {mat[0][j][i], mat[1][j][i]});
            mat[0][j][e.getKey()] += col[0];
            mat[1][j][e.getKey()] += col[1];
          }
        }
      }
    }
    ArrayList<Integer> free = new ArrayList<>();
    for (int i = 0; i < ndofs; i++) {
      boolean used = false;
      for (int j = 0; j < ndofs && !used; j++) {
        for (int q = 0; q < 2; q++) {
          used |= s0[0][q][i][j] != 0 || sp[0][q][i][j] != 0 || sm[0][q][i][j] != 0 || s0[1][q][i][j] != 0 || s0[2][q][i][j] != 0;
        }
      }
      if (used && !fixed.contains(i)) {
        free.add(i);
      }
    }
    int nf = free.size();
    double[][][][] pm = new double[3][2][nf][nf];
    double[] norm = new double[3];
    for (int a = 0; a < nf; a++) {
      for (int b = 0; b < nf; b++) {
        int i = free.get(a);
        int j = free.get(b);
        // K(lambda) = k0 + k1 (lambda - lambda0) + k2 (lambda - lambda0)^2, less lambda D, plus lambda^2 E
        double[] k0 = {s0[0][0][i][j], s0[0][1][i][j]};
        double[] k1 = {(sp[0][0][i][j] - sm[0][0][i][j]) / (2 * ls), (sp[0][1][i][j] - sm[0][1][i][j]) / (2 * ls)};
        double[] k2 = {((sp[0][0][i][j] + sm[0][0][i][j]) / 2 - k0[0]) / (ls * ls), ((sp[0][1][i][j] + sm[0][1][i][j]) / 2 - k0[1]) / (ls * ls)};
        double[] c0 = Expr.add(Expr.add(k0, Expr.mul(k1, l0), -1), Expr.mul(k2, Expr.mul(l0, l0)), 1);
        double[] c1 = Expr.add(k1, Expr.mul(k2, l0), -2);
        for (int q = 0; q < 2; q++) {
          pm[0][q][a][b] = c0[q];
          pm[1][q][a][b] = c1[q] - s0[1][q][i][j];
          pm[2][q][a][b] = k2[q] + s0[2][q][i][j];
        }
        for (int k = 0; k < 3; k++) {
          norm[k] = Math.max(norm[k], Math.hypot(pm[k][0][a][b], pm[k][1][a][b]));
          if (!Double.isFinite(norm[k])) {
            throw new IllegalStateException("Undefined_value_found");
          }
        }
      }
    }
    // scale lambda = sc * mu so that the three terms weigh alike
    double sc = norm[0] == 0 ? 1 : norm[2] > 0 ? Math.sqrt(norm[0] / norm[2]) : norm[1] > 0 ? norm[0] / norm[1] : 1;
    for (int a = 0; a < nf; a++) {
      for (int b = 0; b < nf; b++) {
        for (int q = 0; q < 2; q++) {
          pm[1][q][a][b] *= sc;
          pm[2][q][a][b] *= sc * sc;
        }
      }
    }
    double[] tau = {shift[0] / sc, shift[1] / sc};
    Lu lu = null;
    for (int k = 0; k < 4 && lu == null; k++) {
      lu = Lu.of(pencil(pm, tau));
      if (lu == null) {
        tau = new double[] {tau[0] + 1e-3 * (1 + Math.hypot(tau[0], tau[1])), tau[1]};
      }
    }
    if (lu == null || nf == 0) {
      throw new IllegalStateException("Singular_matrix");
    }
    final Lu f = lu;
    final double[] t = tau;
    // the operator z -> (L - tau M)^-1 M z of the linearization L z = mu M z, z = [u; mu u]
    java.util.function.UnaryOperator<double[][]> op = z -> {
      double[][] x = new double[2][nf];
      double[][] p1t = new double[2][nf];
      double[][] bb = new double[2][nf];
      for (int i = 0; i < nf; i++) {
        bb[0][i] = z[0][nf + i];
        bb[1][i] = z[1][nf + i];
      }
      double[][] c = times(pm[2], bb);
      double[][] aa = {java.util.Arrays.copyOf(z[0], nf), java.util.Arrays.copyOf(z[1], nf)};
      double[][] p1a = times(pm[1], aa);
      double[][] p2a = times(pm[2], aa);
      for (int i = 0; i < nf; i++) {
        double[] tp = Expr.mul(t, new double[] {p2a[0][i], p2a[1][i]});
        x[0][i] = -(c[0][i] + p1a[0][i] + tp[0]);
        x[1][i] = -(c[1][i] + p1a[1][i] + tp[1]);
      }
      x = f.solve(x);
      double[][] r = new double[2][2 * nf];
      for (int i = 0; i < nf; i++) {
        double[] tx = Expr.mul(t, new double[] {x[0][i], x[1][i]});
        r[0][i] = x[0][i];
        r[1][i] = x[1][i];
        r[0][nf + i] = aa[0][i] + tx[0];
        r[1][nf + i] = aa[1][i] + tx[1];
      }
      return r;
    };
    int big = 2 * nf;
    int steps = Math.min(big, Math.max(2 * n + 20, 80));
    double[][][] v = new double[steps + 1][][];
    double[][] hr = new double[steps + 1][steps];
    double[][] hi = new double[steps + 1][steps];
    java.util.Random rnd = new java.util.Random(7);
    v[0] = new double[2][big];
    for (int i = 0; i < big; i++) {
      v[0][0][i] = rnd.nextDouble() - 0.5;
    }
    scale(v[0], 1 / cnorm(v[0]));
    int m = 0;
    while (m < steps) {
      double[][] w = op.apply(v[m]);
      double wn = cnorm(w);
      for (int pass = 0; pass < 2; pass++) {
        for (int k = 0; k <= m; k++) {
          double[] h = cdot(v[k], w);
          hr[k][m] += h[0];
          hi[k][m] += h[1];
          for (int i = 0; i < big; i++) {
            w[0][i] -= h[0] * v[k][0][i] - h[1] * v[k][1][i];
            w[1][i] -= h[0] * v[k][1][i] + h[1] * v[k][0][i];
          }
        }
      }
      double hn = cnorm(w);
      hr[m + 1][m] = hn;
      m++;
      if (hn <= 1e-12 * Math.max(wn, 1e-300)) {
        break;
      }
      scale(w, 1 / hn);
      v[m] = w;
    }
    double[][] theta = hessenbergEigenvalues(copy(hr, m), copy(hi, m), m);
    Integer[] order = new Integer[m];
    for (int k = 0; k < m; k++) {
      order[k] = k;
    }
    java.util.Arrays.sort(order, (x, y) -> Double.compare(Math.hypot(theta[y][0], theta[y][1]), Math.hypot(theta[x][0], theta[x][1])));
    // the Ritz pairs nearest the shift; of a curl field not those whose vector the curl terms (P0) miss: the
    // gradients (zero curl) that the edge elements hold, of eigenvalue 0 (or of a medium's relaxation)
    boolean curl = false;
    for (Part p : parts) {
      curl |= p.curl != null;
    }
    List<double[]> ths = new ArrayList<>();
    List<double[][]> zs = new ArrayList<>();
    for (int k = 0; k < m && ths.size() < n && Math.hypot(theta[order[k]][0], theta[order[k]][1]) > 1e-10; k++) {
      double[] th = theta[order[k]];
      // the Ritz vector: the null vector of H - theta by inverse iteration, times the basis
      double[][] ar = copy(hr, m);
      double[][] ai = copy(hi, m);
      for (int i = 0; i < m; i++) {
        ar[i][i] -= th[0] * (1 + 1e-10);
        ai[i][i] -= th[1] * (1 + 1e-10);
      }
      Lu hl = Lu.of(new double[][][] {ar, ai});
      double[][] y = new double[2][m];
      java.util.Arrays.fill(y[0], 1);
      for (int it = 0; hl != null && it < 3; it++) {
        y = hl.solve(y);
        scale(y, 1 / cnorm(y));
      }
      double[][] z = new double[2][nf];
      for (int q = 0; q < m; q++) {
        for (int i = 0; i < nf; i++) {
          z[0][i] += y[0][q] * v[q][0][i] - y[1][q] * v[q][1][i];
          z[1][i] += y[0][q] * v[q][1][i] + y[1][q] * v[q][0][i];
        }
      }
      double[][] kz = times(pm[0], z);
      if (curl && Math.sqrt(Arr.dot(kz[0], kz[0]) + Arr.dot(kz[1], kz[1])) <= 1e-8 * norm[0] * cnorm(z) * Math.sqrt(nf)) {
        continue;
      }
      ths.add(th);
      zs.add(z);
    }
    int count = ths.size();
    double[][] r = new double[count + 2][];
    r[0] = new double[count];
    r[1] = new double[count];
    for (int k = 0; k < count; k++) {
      double[] mu = Expr.div(new double[] {1, 0}, ths.get(k));
      r[0][k] = sc * (tau[0] + mu[0]);
      r[1][k] = sc * (tau[1] + mu[1]);
      double[][] z = zs.get(k);
      int at = 0;
      for (int i = 0; i < nf; i++) {
        if (Math.hypot(z[0][i], z[1][i]) > Math.hypot(z[0][at], z[1][at])) {
          at = i;
        }
      }
      double[] unit = nf == 0 ? new double[] {1, 0} : Expr.div(new double[] {1, 0}, new double[] {z[0][at], z[1][at]});
      r[k + 2] = new double[ndofs];
      for (int i = 0; i < nf; i++) {
        r[k + 2][free.get(i)] = Expr.mul(unit, new double[] {z[0][i], z[1][i]})[0];
      }
      List<Integer> dst = new ArrayList<>(slaves.keySet());
      for (int a = dst.size() - 1; a >= 0; a--) {
        for (Map.Entry<Integer, double[]> e : slaves.get(dst.get(a)).entrySet()) {
          r[k + 2][dst.get(a)] += e.getValue()[0] * r[k + 2][e.getKey()];
        }
      }
      lambdas.put(key(r[k + 2]), new double[] {r[0][k], r[1][k]});
    }
    return r;
  }

  /** The degrees of freedom that a coupling's constraint holds (a pair's, a periodic one): each with its sources' weights. */
  private Map<Integer, Map<Integer, double[]>> pairSlaves() throws Throwable {
    Map<Integer, Map<Integer, double[]>> r = new java.util.LinkedHashMap<>();
    double[][] zero = new double[2][ndofs];
    FemSystem s = new FemSystem(this, zero, zero, zero, 0, 0, 0, true, new double[2]);
    for (int i : s.coupled) {
      double[] self = s.jac.get(i).get(i);
      Map<Integer, double[]> w = new HashMap<>();
      for (Map.Entry<Integer, double[]> e : s.jac.get(i).entrySet()) {
        if (e.getKey() != i && self != null) {
          w.put(e.getKey(), Expr.div(new double[] {-e.getValue()[0], -e.getValue()[1]}, self));
        }
      }
      r.put(i, w);
    }
    return r;
  }

  /** P0 + tau P1 + tau^2 P2. */
  private static double[][][] pencil(double[][][][] pm, double[] tau) {
    int n = pm[0][0].length;
    double[] t2 = Expr.mul(tau, tau);
    double[][][] q = new double[2][n][n];
    for (int i = 0; i < n; i++) {
      for (int j = 0; j < n; j++) {
        double[] a = Expr.mul(tau, new double[] {pm[1][0][i][j], pm[1][1][i][j]});
        double[] b = Expr.mul(t2, new double[] {pm[2][0][i][j], pm[2][1][i][j]});
        q[0][i][j] = pm[0][0][i][j] + a[0] + b[0];
        q[1][i][j] = pm[0][1][i][j] + a[1] + b[1];
      }
    }
    return q;
  }

  private static double[][] times(double[][][] a, double[][] x) {
    int n = x[0].length;
    double[][] y = new double[2][n];
    for (int i = 0; i < n; i++) {
      for (int j = 0; j < n; j++) {
        y[0][i] += a[0][i][j] * x[0][j] - a[1][i][j] * x[1][j];
        y[1][i] += a[0][i][j] * x[1][j] + a[1][i][j] * x[0][j];
      }
    }
    return y;
  }

  private static double cnorm(double[][] x) {
    return Math.sqrt(Arr.dot(x[0], x[0]) + Arr.dot(x[1], x[1]));
  }

  /** conj(a) . b */
  private static double[] cdot(double[][] a, double[][] b) {
    return new double[] {Arr.dot(a[0], b[0]) + Arr.dot(a[1], b[1]), Arr.dot(a[0], b[1]) - Arr.dot(a[1], b[0])};
  }

  private static void scale(double[][] x, double f) {
    for (double[] row : x) {
      for (int i = 0; i < row.length; i++) {
        row[i] *= f;
      }
    }
  }

  private static double[][] copy(double[][] a, int m) {
    double[][] r = new double[m][];
    for (int i = 0; i < m; i++) {
      r[i] = java.util.Arrays.copyOf(a[i], m);
    }
    return r;
  }

  /** The eigenvalues {re, im} of the complex upper Hessenberg matrix (hr, hi) of order n, by shifted QR steps. */
  static double[][] hessenbergEigenvalues(double[][] hr, double[][] hi, int n) {
    double[][] ev = new double[n][];
    int top = n - 1;
    int its = 0;
    while (top >= 0) {
      int l = top;
      while (l > 0) {
        double sub = Math.hypot(hr[l][l - 1], hi[l][l - 1]);
        double diag = Math.hypot(hr[l][l], hi[l][l]) + Math.hypot(hr[l - 1][l - 1], hi[l - 1][l - 1]);
        if (sub <= 1e-15 * (diag == 0 ? 1 : diag)) {
          break;
        }
        l--;
      }
      if (l == top || its > 300) {
        ev[top] = new double[] {hr[top][top], hi[top][top]};
        top--;
        its = 0;
        continue;
      }
      its++;
      // Wilkinson shift: the eigenvalue of the trailing 2x2 block nearer its last entry
      double[] a = {hr[top - 1][top - 1], hi[top - 1][top - 1]};
      double[] b = {hr[top - 1][top], hi[top - 1][top]};
      double[] c = {hr[top][top - 1], hi[top][top - 1]};
      double[] d = {hr[top][top], hi[top][top]};
      double[] half = {(a[0] - d[0]) / 2, (a[1] - d[1]) / 2};
      double[] disc = Expr.mul(half, half);
      double[] bc = Expr.mul(b, c);
      double[] root = Expr.sqrt(new double[] {disc[0] + bc[0], disc[1] + bc[1]});
      double[] mid = {(a[0] + d[0]) / 2, (a[1] + d[1]) / 2};
      double[] m1 = {mid[0] + root[0], mid[1] + root[1]};
      double[] m2 = {mid[0] - root[0], mid[1] - root[1]};
      double[] mu = Math.hypot(m1[0] - d[0], m1[1] - d[1]) < Math.hypot(m2[0] - d[0], m2[1] - d[1]) ? m1 : m2;
      if (its % 10 == 0) {
        mu = new double[] {d[0] + Math.hypot(c[0], c[1]), d[1]};
      }
      for (int k = l; k <= top; k++) {
        hr[k][k] -= mu[0];
        hi[k][k] -= mu[1];
      }
      double[] cs = new double[top];
      double[][] sn = new double[top][];
      for (int k = l; k < top; k++) {
        double[] x = {hr[k][k], hi[k][k]};
        double[] y = {hr[k + 1][k], hi[k + 1][k]};
        double ax = Math.hypot(x[0], x[1]);
        double rr = Math.hypot(ax, Math.hypot(y[0], y[1]));
        if (rr == 0) {
          cs[k] = 1;
          sn[k] = new double[2];
          continue;
        }
        cs[k] = ax / rr;
        sn[k] = ax == 0 ? new double[] {1, 0} : Expr.div(Expr.mul(x, new double[] {y[0], -y[1]}), new double[] {ax * rr, 0});
        for (int j = k; j <= top; j++) {
          double[] p = {hr[k][j], hi[k][j]};
          double[] q = {hr[k + 1][j], hi[k + 1][j]};
          double[] sq = Expr.mul(sn[k], q);
          double[] sp = Expr.mul(new double[] {sn[k][0], -sn[k][1]}, p);
          hr[k][j] = cs[k] * p[0] + sq[0];
          hi[k][j] = cs[k] * p[1] + sq[1];
          hr[k + 1][j] = cs[k] * q[0] - sp[0];
          hi[k + 1][j] = cs[k] * q[1] - sp[1];
        }
      }
      for (int k = l; k < top; k++) {
        for (int i = l; i <= Math.min(k + 2, top); i++) {
          double[] p = {hr[i][k], hi[i][k]};
          double[] q = {hr[i][k + 1], hi[i][k + 1]};
          double[] qs = Expr.mul(q, new double[] {sn[k][0], -sn[k][1]});
          double[] ps = Expr.mul(p, sn[k]);
          hr[i][k] = cs[k] * p[0] + qs[0];
          hi[i][k] = cs[k] * p[1] + qs[1];
          hr[i][k + 1] = cs[k] * q[0] - ps[0];
          hi[i][k + 1] = cs[k] * q[1] - ps[1];
        }
      }
      for (int k = l; k <= top; k++) {
        hr[k][k] += mu[0];
        hi[k][k] += mu[1];
      }
    }
    return ev;
  }

  /** A dense complex LU factorization with partial pivoting, each row weighed by its largest entry. */
  static final class Lu {
    final double[][] re;
    final double[][] im;
    final int[] piv;

    private Lu(double[][] re, double[][] im, int[] piv) {
      this.re = re;
      this.im = im;
      this.piv = piv;
    }

    /** The factorization of a = {re, im} (copied), or null when a is singular. */
    static Lu of(double[][][] a) {
      int n = a[0].length;
      double[][] re = new double[n][];
      double[][] im = new double[n][];
      double[] big = new double[n];
      for (int i = 0; i < n; i++) {
        re[i] = a[0][i].clone();
        im[i] = a[1][i].clone();
        for (int j = 0; j < n; j++) {
          big[i] = Math.max(big[i], Math.hypot(re[i][j], im[i][j]));
        }
      }
      int[] piv = new int[n];
      for (int k = 0; k < n; k++) {
        int p = k;
        for (int i = k + 1; i < n; i++) {
          if (Math.hypot(re[i][k], im[i][k]) / big[i] > Math.hypot(re[p][k], im[p][k]) / big[p]) {
            p = i;
          }
        }
        if (!(Math.hypot(re[p][k], im[p][k]) > 1e-13 * big[p])) {
          return null;
        }
        piv[k] = p;
        double[] t = re[k];
        re[k] = re[p];
        re[p] = t;
        t = im[k];
        im[k] = im[p];
        im[p] = t;
        double b = big[k];
        big[k] = big[p];
        big[p] = b;
        double[] inv = Expr.div(new double[] {1, 0}, new double[] {re[k][k], im[k][k]});
        for (int i = k + 1; i < n; i++) {
          double[] l = Expr.mul(new double[] {re[i][k], im[i][k]}, inv);
          re[i][k] = l[0];
          im[i][k] = l[1];
          if (l[0] == 0 && l[1] == 0) {
            continue;
          }
          for (int j = k + 1; j < n; j++) {
            re[i][j] -= l[0] * re[k][j] - l[1] * im[k][j];
            im[i][j] -= l[0] * im[k][j] + l[1] * re[k][j];
          }
        }
      }
      return new Lu(re, im, piv);
    }

    /** x with A x = b, b = {re, im}. */
    double[][] solve(double[][] b) {
      int n = piv.length;
      double[] xr = b[0].clone();
      double[] xi = b[1].clone();
      for (int k = 0; k < n; k++) {
        double t = xr[k];
        xr[k] = xr[piv[k]];
        xr[piv[k]] = t;
        t = xi[k];
        xi[k] = xi[piv[k]];
        xi[piv[k]] = t;
      }
      for (int k = 0; k < n; k++) {
        for (int i = k + 1; i < n; i++) {
          xr[i] -= re[i][k] * xr[k] - im[i][k] * xi[k];
          xi[i] -= re[i][k] * xi[k] + im[i][k] * xr[k];
        }
      }
      for (int k = n - 1; k >= 0; k--) {
        for (int j = k + 1; j < n; j++) {
          xr[k] -= re[k][j] * xr[j] - im[k][j] * xi[j];
          xi[k] -= re[k][j] * xi[j] + im[k][j] * xr[j];
        }
        double[] q = Expr.div(new double[] {xr[k], xi[k]}, new double[] {re[k][k], im[k][k]});
        xr[k] = q[0];
        xi[k] = q[1];
      }
      return new double[][] {xr, xi};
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
            for (int a = 0; a < s.length && dof(p, s[a], j) >= 0; a++) {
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

  /**
   * The values of the expression at each mesh point: at a point of a domain with equations the
   * (complex) solution and the domain's names, elsewhere the names of the first domain.
   */
  double[] atPoints(Part p, MeshState m, String expr, double[] u, double t) {
    Expr e = Expr.parse(expr);
    u = u == null || u.length != ndofs ? null : u;
    FemSystem fs = p == null || u == null ? null : new FemSystem(this, new double[][] {u, imagOf(u)}, t);
    double[][][] g = pointGradients(p, m, u);
    double[] r = new double[m.p.size()];
    // the element quality: at a mesh point the least of its elements'
    double[] qual = new double[r.length];
    boolean q = expr != null && expr.contains("qual");
    java.util.Arrays.fill(qual, q ? 1 : Double.NaN);
    for (MeshState.Type ty : m.types) {
      for (int k = 0; q && ty.edim == m.sdim && k < ty.ne(); k++) {
        for (int[] row : ty.elem) {
          qual[row[k]] = Math.min(qual[row[k]], m.quality(ty, k));
        }
      }
    }
    for (int v = 0; v < r.length; v++) {
      double[] uv = new double[p == null ? 0 : p.vars.length];
      for (int j = 0; j < uv.length && u != null; j++) {
        int k = dof(p, v, j);
        uv[j] = k >= 0 && k < u.length ? u[k] : 0;
      }
      int[] el = fs == null ? null : adjacent(p, new int[] {v});
      if (el != null) {
        FemSystem.Point pt = fs.point(p, m.sdim, el[0], new int[] {v}, el, new double[] {1});
        // a curl field's values at a node: the mean of its elements' (their normal components differ)
        List<int[]> around = p.curl == null ? List.of() : elementsAt(p, v);
        Map<String, double[]> mean = new HashMap<>();
        for (int[] e2 : around.size() > 1 ? around : List.<int[]>of()) {
          FemSystem.Point other = fs.point(p, m.sdim, e2[0], new int[] {v}, e2, new double[] {1});
          for (Map.Entry<String, double[]> en : other.base.entrySet()) {
            double[] a = mean.computeIfAbsent(en.getKey(), k -> new double[2]);
            a[0] += en.getValue()[0] / around.size();
            a[1] += en.getValue()[1] / around.size();
          }
        }
        pt.base.putAll(mean);
        pt.base.put("qual", new double[] {qual[v], 0});
        r[v] = e.evalC(pt)[0];
        continue;
      }
      // a mesh point of no domain that the equations take (the mode is off there): no dependent variable
      for (int j = 0; j < uv.length && fs != null; j++) {
        uv[j] = Double.NaN;
      }
      Part scopePart = p != null ? p : emptyPart(m);
      Map<String, Double> sc = scope(scopePart, m.p.get(v), uv, g[v], t);
      sc.put("qual", qual[v]);
      r[v] = e.evalC(names(p, m.sdim, 0, sc, null))[0];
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
