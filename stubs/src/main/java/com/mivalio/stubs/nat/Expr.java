// Stand-in for the program's native library: the expressions of equation coefficients and postprocessing, parsed and evaluated.
package com.mivalio.stubs.nat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/**
 * Arithmetic expressions: numbers (units in brackets are dropped), names, + - * / ^, unary
 * signs, comparisons and && || (1 or 0), parentheses and the usual functions. A name's value
 * comes from the resolver given to {@link #eval}.
 */
final class Expr {

  final String op;
  private final double num;
  final String name;
  private final Expr[] args;

  private Expr(String op, double num, String name, Expr... args) {
    this.op = op;
    this.num = num;
    this.name = name;
    this.args = args;
  }

  /** The expressions parsed last, by their text. */
  private static final Map<String, Expr> PARSED = java.util.Collections.synchronizedMap(new java.util.LinkedHashMap<String, Expr>(256, 0.75f, true) {
    private static final long serialVersionUID = 1L;

    protected boolean removeEldestEntry(Map.Entry<String, Expr> e) {
      return size() > 4096;
    }
  });

  /** Names that also give the names of the test functions: test(e) is e evaluated with those. */
  interface Scope extends Function<String, double[]> {
    Function<String, double[]> test();

    /**
     * With values that carry derivatives (jets: {re, im, d1re, d1im, ...}), the weight of each
     * derivative in the test function: test(e) is then e's derivative in that direction.
     */
    default double[] dir() {
      return null;
    }

    /** The derivative of e with respect to the name (a coordinate, the time or a variable), or null. */
    default double[] diff(Expr e, String name) {
      return null;
    }

    /** The value of a function of the place (e.g. the element metric), or null. */
    default double[] call(String name, double[][] args) {
      return null;
    }
  }

  /** Parses s; an empty or blank string is 0. */
  static Expr parse(String s) {
    Expr e = s == null ? null : PARSED.get(s);
    if (e == null) {
      e = parseText(s);
      if (s != null) {
        PARSED.put(s, e);
      }
    }
    return e;
  }

  private static Expr parseText(String s) {
    String t = s == null ? "" : s.replaceAll("\\[[^\\]]*\\]", "").trim();
    if (t.isEmpty()) {
      return new Expr("num", 0, null);
    }
    Parser p = new Parser(t);
    Expr e = p.or();
    p.skip();
    if (p.i < p.s.length()) {
      throw new IllegalArgumentException("Invalid expression: " + s);
    }
    return e;
  }

  double eval(Function<String, Double> vars) {
    switch (op) {
      case "num":
        return num;
      case "var": {
        Double v = vars.apply(name);
        if (v == null) {
          switch (name) {
            case "pi":
              return Math.PI;
            case "eps":
              return Math.ulp(1.0);
            case "inf":
            case "Inf":
              return Double.POSITIVE_INFINITY;
            default:
              return Double.NaN;
          }
        }
        return v;
      }
      case "neg":
        return -args[0].eval(vars);
      case "not":
        return args[0].eval(vars) == 0 ? 1 : 0;
      case "call":
        return call(vars);
      default:
        break;
    }
    double a = args[0].eval(vars);
    double b = args[1].eval(vars);
    switch (op) {
      case "+":
        return a + b;
      case "-":
        return a - b;
      case "*":
        return a * b;
      case "/":
        return a / b;
      case "^":
        return Math.pow(a, b);
      case "<":
        return a < b ? 1 : 0;
      case ">":
        return a > b ? 1 : 0;
      case "<=":
        return a <= b ? 1 : 0;
      case ">=":
        return a >= b ? 1 : 0;
      case "==":
        return a == b ? 1 : 0;
      case "!=":
        return a != b ? 1 : 0;
      case "&&":
        return a != 0 && b != 0 ? 1 : 0;
      case "||":
        return a != 0 || b != 0 ? 1 : 0;
      default:
        throw new IllegalStateException(op);
    }
  }

  private double call(Function<String, Double> vars) {
    double[] v = new double[args.length];
    for (int k = 0; k < v.length; k++) {
      v[k] = args[k].eval(vars);
    }
    return function(name, v);
  }

  /** The real function name of the arguments v. */
  private static double function(String name, double[] v) {
    double a = v.length > 0 ? v[0] : 0;
    switch (name) {
      case "sin":
        return Math.sin(a);
      case "cos":
        return Math.cos(a);
      case "tan":
        return Math.tan(a);
      case "asin":
        return Math.asin(a);
      case "acos":
        return Math.acos(a);
      case "atan":
        return Math.atan(a);
      case "atan2":
        return Math.atan2(a, v[1]);
      case "sinh":
        return Math.sinh(a);
      case "cosh":
        return Math.cosh(a);
      case "tanh":
        return Math.tanh(a);
      case "exp":
        return Math.exp(a);
      case "log":
        return Math.log(a);
      case "log10":
        return Math.log10(a);
      case "sqrt":
        return Math.sqrt(a);
      case "abs":
        return Math.abs(a);
      case "sign":
        return Math.signum(a);
      case "min":
        return Math.min(a, v[1]);
      case "max":
        return Math.max(a, v[1]);
      case "pow":
        return Math.pow(a, v[1]);
      case "mod":
        return a - Math.floor(a / v[1]) * v[1];
      case "floor":
        return Math.floor(a);
      case "ceil":
        return Math.ceil(a);
      case "round":
        return Math.round(a);
      case "real":
        return a;
      case "imag":
        return 0;
      case "conj":
        return a;
      default:
        return Double.NaN;
    }
  }

  /**
   * The complex value {re, im}: as eval, with the names' values from vars (null: unknown; i and
   * j are the imaginary unit unless vars gives them) and the functions sqrt, exp, log, sin, cos,
   * abs, real, imag and conj complex; the others take the real parts.
   */
  double[] evalC(Function<String, double[]> vars) {
    switch (op) {
      case "num":
        return new double[] {num, 0};
      case "var": {
        double[] v = vars.apply(name);
        if (v != null) {
          return v;
        }
        if (name.equals("i") || name.equals("j")) {
          return new double[] {0, 1};
        }
        return new double[] {eval(n -> null), 0};
      }
      case "neg": {
        double[] a = args[0].evalC(vars).clone();
        for (int k = 0; k < a.length; k++) {
          a[k] = -a[k];
        }
        return a;
      }
      case "call":
        return callC(vars);
      default:
        break;
    }
    if (op.equals("not") || op.equals("&&") || op.equals("||") || op.length() <= 2 && "<>=!".indexOf(op.charAt(0)) >= 0) {
      double[] a = new double[args.length];
      for (int k = 0; k < a.length; k++) {
        a[k] = args[k].evalC(vars)[0];
      }
      return new double[] {new Expr(op, 0, null, a.length == 1 ? new Expr[] {number(a[0])} : new Expr[] {number(a[0]), number(a[1])}).eval(n -> null), 0};
    }
    double[] a = args[0].evalC(vars);
    double[] b = args[1].evalC(vars);
    switch (op) {
      case "+":
        return add(a, b, 1);
      case "-":
        return add(a, b, -1);
      case "*":
        return mul(a, b);
      case "/":
        return div(a, b);
      default: // "^"
        double[] v = pow(a, b);
        if (a.length > 2) {
          v = chain(a, v, mul(new double[] {b[0], b[1]}, pow(a, new double[] {b[0] - 1, b[1]})));
        }
        if (b.length > 2 && (a[0] != 0 || a[1] != 0)) {
          v = add(v, chain(b, new double[2], mul(pow(a, b), log(a))), 1);
        }
        return v;
    }
  }

  /** The value of a^b (of the values only). */
  private static double[] pow(double[] a, double[] b) {
    if (a[1] == 0 && b[1] == 0 && (a[0] >= 0 || b[0] == Math.rint(b[0]))) {
      return new double[] {Math.pow(a[0], b[0]), 0};
    }
    if (b[1] == 0 && b[0] == Math.rint(b[0]) && Math.abs(b[0]) <= 64) {
      double[] r = {1, 0};
      for (int k = 0; k < Math.abs(b[0]); k++) {
        r = mul(r, new double[] {a[0], a[1]});
      }
      return b[0] < 0 ? div(new double[] {1, 0}, r) : r;
    }
    return exp(mul(new double[] {b[0], b[1]}, log(a)));
  }

  /** a + s b, values with derivatives of any length. */
  static double[] add(double[] a, double[] b, double s) {
    double[] r = java.util.Arrays.copyOf(a, Math.max(a.length, b.length));
    for (int k = 0; k < b.length; k++) {
      r[k] += s * b[k];
    }
    return r;
  }

  private static Expr number(double v) {
    return new Expr("num", v, null);
  }

  /** The value v with the derivatives of a times the derivative df. */
  static double[] chain(double[] a, double[] v, double[] df) {
    double[] r = new double[a.length];
    r[0] = v[0];
    r[1] = v[1];
    for (int k = 2; k + 1 < a.length; k += 2) {
      if (a[k] == 0 && a[k + 1] == 0) {
        continue;
      }
      r[k] = df[0] * a[k] - df[1] * a[k + 1];
      r[k + 1] = df[0] * a[k + 1] + df[1] * a[k];
    }
    return r;
  }

  private double[] callC(Function<String, double[]> vars) {
    Scope sc = vars instanceof Scope ? (Scope) vars : null;
    if (name.equals("test")) {
      Function<String, double[]> t = sc != null ? sc.test() : null;
      double[] dir = sc != null ? sc.dir() : null;
      if (dir != null && args.length == 1) {
        double[] e = args[0].evalC(vars);
        double[] r = new double[2];
        for (int k = 0; k < dir.length && 2 * k + 3 < e.length; k++) {
          r[0] += e[2 * k + 2] * dir[k];
          r[1] += e[2 * k + 3] * dir[k];
        }
        return r;
      }
      return t != null && args.length == 1 ? args[0].evalC(t) : new double[] {Double.NaN, 0};
    }
    if (name.equals("d") || name.equals("diff")) {
      double[] r = sc != null && args.length == 2 && args[1].op.equals("var") ? sc.diff(args[0], args[1].name) : null;
      return r != null ? r : new double[2];
    }
    if (name.equals("if") && args.length == 3) {
      return args[args[0].evalC(vars)[0] != 0 ? 1 : 2].evalC(vars);
    }
    double[][] v = new double[args.length][];
    boolean real = true;
    for (int k = 0; k < v.length; k++) {
      v[k] = args[k].evalC(vars);
      real &= v[k][1] == 0;
    }
    double[] a = v.length > 0 ? v[0] : new double[2];
    double[] own = sc == null ? null : sc.call(name, v);
    if (own != null) {
      return own;
    }
    switch (name) {
      case "nojac":
        return new double[] {a[0], a[1]};
      case "up":
      case "down":
      case "mean":
        return a;
      case "real":
      case "imag":
      case "conj": {
        double[] r = new double[a.length];
        for (int k = 0; k + 1 < a.length; k += 2) {
          r[k] = name.equals("imag") ? a[k + 1] : a[k];
          r[k + 1] = name.equals("real") ? 0 : name.equals("imag") ? 0 : -a[k + 1];
        }
        return r;
      }
      case "abs": {
        double m = Math.hypot(a[0], a[1]);
        double[] r = chain(a, new double[] {m, 0}, new double[] {m == 0 ? 0 : a[0] / m, m == 0 ? 0 : -a[1] / m});
        for (int k = 3; k < r.length; k += 2) {
          r[k] = 0;
        }
        return r;
      }
      case "sqrt": {
        double[] q = sqrt(a);
        return chain(a, q, div(new double[] {0.5, 0}, q));
      }
      case "exp": {
        double[] e = exp(a);
        return chain(a, e, e);
      }
      case "log":
        return chain(a, a[1] == 0 && a[0] > 0 ? new double[] {Math.log(a[0]), 0} : log(a), div(new double[] {1, 0}, new double[] {a[0], a[1]}));
      case "sin":
        return chain(a, new double[] {Math.sin(a[0]) * Math.cosh(a[1]), Math.cos(a[0]) * Math.sinh(a[1])},
            new double[] {Math.cos(a[0]) * Math.cosh(a[1]), -Math.sin(a[0]) * Math.sinh(a[1])});
      case "cos":
        return chain(a, new double[] {Math.cos(a[0]) * Math.cosh(a[1]), -Math.sin(a[0]) * Math.sinh(a[1])},
            new double[] {-Math.sin(a[0]) * Math.cosh(a[1]), -Math.cos(a[0]) * Math.sinh(a[1])});
      default:
        double[] re = new double[v.length];
        int len = 2;
        for (int k = 0; k < v.length; k++) {
          re[k] = v[k][0];
          len = Math.max(len, v[k].length);
        }
        double[] r = new double[len];
        r[0] = real ? function(name, re) : Double.NaN;
        // the derivatives of a real function by central differences in each argument
        for (int k = 0; k < v.length && len > 2; k++) {
          double h = 1e-7 * (1 + Math.abs(re[k]));
          double[] hi = re.clone();
          double[] lo = re.clone();
          hi[k] += h;
          lo[k] -= h;
          double df = (function(name, hi) - function(name, lo)) / (2 * h);
          for (int q = 2; q < v[k].length && df != 0; q++) {
            r[q] += df * v[k][q];
          }
        }
        return r;
    }
  }

  static double[] sqrt(double[] a) {
    return a[1] == 0 && a[0] >= 0 ? new double[] {Math.sqrt(a[0]), 0} : exp(mul(new double[] {0.5, 0}, log(a)));
  }

  /** a b, of complex values or of values with derivatives (the product rule). */
  static double[] mul(double[] a, double[] b) {
    double[] r = new double[Math.max(a.length, b.length)];
    r[0] = a[0] * b[0] - a[1] * b[1];
    r[1] = a[0] * b[1] + a[1] * b[0];
    for (int k = 2; k + 1 < r.length; k += 2) {
      double ar = k < a.length ? a[k] : 0;
      double ai = k < a.length ? a[k + 1] : 0;
      double br = k < b.length ? b[k] : 0;
      double bi = k < b.length ? b[k + 1] : 0;
      r[k] = ar * b[0] - ai * b[1] + a[0] * br - a[1] * bi;
      r[k + 1] = ar * b[1] + ai * b[0] + a[0] * bi + a[1] * br;
    }
    return r;
  }

  /** a / b, of complex values or of values with derivatives (the quotient rule). */
  static double[] div(double[] a, double[] b) {
    double[] q;
    if (b[1] == 0) {
      q = new double[] {a[0] / b[0], a[1] / b[0]};
    } else {
      double d = b[0] * b[0] + b[1] * b[1];
      q = new double[] {(a[0] * b[0] + a[1] * b[1]) / d, (a[1] * b[0] - a[0] * b[1]) / d};
    }
    if (a.length == 2 && b.length == 2) {
      return q;
    }
    // (a' - q b') / b
    double[] inv = div(new double[] {1, 0}, new double[] {b[0], b[1]});
    double[] r = add(chain(a, q, inv), chain(b, new double[2], mul(q, inv)), -1);
    r[0] = q[0];
    r[1] = q[1];
    return r;
  }

  static double[] exp(double[] a) {
    double e = Math.exp(a[0]);
    return new double[] {e * Math.cos(a[1]), e * Math.sin(a[1])};
  }

  static double[] log(double[] a) {
    // a zero imaginary part has no sign (+ 0.0): sqrt(-(k^2-kc^2)) of a real k is +i sqrt(k^2-kc^2)
    return new double[] {Math.log(Math.hypot(a[0], a[1])), Math.atan2(a[1] + 0.0, a[0])};
  }

  /** The names the expression uses (not the functions). */
  void names(Set<String> into) {
    if (op.equals("var")) {
      into.add(name);
    }
    for (Expr e : args) {
      e.names(into);
    }
  }

  private static final class Parser {
    final String s;
    int i;

    Parser(String s) {
      this.s = s;
    }

    void skip() {
      while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
        i++;
      }
    }

    boolean eat(String tok) {
      skip();
      if (s.startsWith(tok, i)) {
        i += tok.length();
        return true;
      }
      return false;
    }

    Expr or() {
      Expr e = and();
      while (eat("||")) {
        e = new Expr("||", 0, null, e, and());
      }
      return e;
    }

    Expr and() {
      Expr e = cmp();
      while (eat("&&")) {
        e = new Expr("&&", 0, null, e, cmp());
      }
      return e;
    }

    Expr cmp() {
      Expr e = sum();
      for (String o : new String[] {"<=", ">=", "==", "!=", "<", ">"}) {
        if (eat(o)) {
          return new Expr(o, 0, null, e, sum());
        }
      }
      return e;
    }

    Expr sum() {
      Expr e = prod();
      while (true) {
        if (eat("+")) {
          e = new Expr("+", 0, null, e, prod());
        } else if (eat("-")) {
          e = new Expr("-", 0, null, e, prod());
        } else {
          return e;
        }
      }
    }

    Expr prod() {
      Expr e = unary();
      while (true) {
        if (eat(".*") || eat("*")) {
          e = new Expr("*", 0, null, e, unary());
        } else if (eat("./") || eat("/")) {
          e = new Expr("/", 0, null, e, unary());
        } else {
          return e;
        }
      }
    }

    Expr unary() {
      if (eat("-")) {
        return new Expr("neg", 0, null, unary());
      }
      if (eat("+")) {
        return unary();
      }
      if (eat("!") || eat("~")) {
        return new Expr("not", 0, null, unary());
      }
      return pow();
    }

    Expr pow() {
      Expr e = atom();
      if (eat(".^") || eat("^")) {
        return new Expr("^", 0, null, e, unary());
      }
      return e;
    }

    Expr atom() {
      skip();
      if (eat("(")) {
        Expr e = or();
        if (!eat(")")) {
          throw new IllegalArgumentException("Missing ) in " + s);
        }
        return e;
      }
      int st = i;
      if (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
        while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.')) {
          i++;
        }
        if (i < s.length() && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
          int save = i;
          i++;
          if (i < s.length() && (s.charAt(i) == '+' || s.charAt(i) == '-')) {
            i++;
          }
          if (i < s.length() && Character.isDigit(s.charAt(i))) {
            while (i < s.length() && Character.isDigit(s.charAt(i))) {
              i++;
            }
          } else {
            i = save;
          }
        }
        return new Expr("num", Double.parseDouble(s.substring(st, i)), null);
      }
      if (i < s.length() && (Character.isLetter(s.charAt(i)) || s.charAt(i) == '_')) {
        while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_')) {
          i++;
        }
        String id = s.substring(st, i);
        if (eat("(")) {
          List<Expr> a = new ArrayList<>();
          if (!eat(")")) {
            do {
              a.add(or());
            } while (eat(","));
            if (!eat(")")) {
              throw new IllegalArgumentException("Missing ) in " + s);
            }
          }
          return new Expr("call", 0, id, a.toArray(new Expr[0]));
        }
        return new Expr("var", 0, id);
      }
      throw new IllegalArgumentException("Invalid expression: " + s);
    }
  }

  /** Evaluates with the values of a map, other names NaN. */
  double eval(Map<String, Double> vars) {
    return eval(vars::get);
  }
}
