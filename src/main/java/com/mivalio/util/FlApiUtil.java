package com.mivalio.util;

import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Equ;
import com.mivalio.api.server.Fem;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;

/**
 * Static helpers of the application modes: arrays of expression strings, vector and matrix
 * algebra written as expressions (the results are expression strings the solver evaluates), and
 * the grouping of boundaries by what lies on their sides.
 */
public class FlApiUtil {
    // ---- arrays of strings

    public static String[] zeroStringArray(int n) {
        return filled(n, "0");
    }

    public static String[][] zeroStringArray(int m, int n) {
        String[][] res = new String[m][];
        for (int i = 0; i < m; i++)
            res[i] = zeroStringArray(n);
        return res;
    }

    /** An array of "1". */
    public static String[][] unitStringArray(int m, int n) {
        String[][] res = new String[m][];
        for (int i = 0; i < m; i++)
            res[i] = filled(n, "1");
        return res;
    }

    public static String[] emptyStringArray(int n) {
        return filled(n, "");
    }

    public static String[][] emptyStringArray(int m, int n) {
        String[][] res = new String[m][];
        for (int i = 0; i < m; i++)
            res[i] = emptyStringArray(n);
        return res;
    }

    public static String[][][] emptyStringArray(int l, int m, int n) {
        String[][][] res = new String[l][m][];
        for (int i = 0; i < l; i++)
            for (int j = 0; j < m; j++)
                res[i][j] = emptyStringArray(n);
        return res;
    }

    private static String[] filled(int n, String s) {
        String[] res = new String[n];
        java.util.Arrays.fill(res, s);
        return res;
    }

    /** "1" on the diagonal, "0" elsewhere. */
    public static String[][] identityMatrix(int m, int n) {
        String[][] res = zeroStringArray(m, n);
        for (int i = 0; i < Math.min(m, n); i++)
            res[i][i] = "1";
        return res;
    }

    /** <code>prefix</code> before each string ("n" and {"x","y"} give {"nx","ny"}). */
    public static String[] addString(String[] arr, String prefix) {
        return addString(prefix, arr, "");
    }

    /** Each string between <code>prefix</code> and <code>suffix</code>. */
    public static String[] addString(String prefix, String[] arr, String suffix) {
        String[] res = new String[arr.length];
        for (int i = 0; i < arr.length; i++)
            res[i] = prefix + arr[i] + suffix;
        return res;
    }

    /** <code>suffix</code> after each string. */
    public static String[] addStringAfter(String[] arr, String suffix) {
        return addString("", arr, suffix);
    }

    /** Reorders [a][b] into [b][a]; <code>dims</code> are the input's sizes. */
    public static String[][] permuteInd(String[][] a, int[] dims) {
        String[][] res = new String[dims[1]][dims[0]];
        for (int i = 0; i < dims[0]; i++)
            for (int j = 0; j < dims[1]; j++)
                res[j][i] = a[i][j];
        return res;
    }

    /** Reorders [a][b][c] into [b][c][a]; <code>dims</code> are the input's sizes. */
    public static String[][][] permuteInd(String[][][] a, int[] dims) {
        String[][][] res = new String[dims[1]][dims[2]][dims[0]];
        for (int i = 0; i < dims[0]; i++)
            for (int j = 0; j < dims[1]; j++)
                for (int k = 0; k < dims[2]; k++)
                    res[j][k][i] = a[i][j][k];
        return res;
    }

    /** Puts <code>col</code> into column <code>j</code> of <code>m</code>. */
    public static void replaceColumn(String[][] m, int j, String[] col) {
        for (int i = 0; i < col.length; i++)
            m[i][j] = col[i];
    }

    // ---- expressions

    /** Whether <code>e</code> needs parentheses as a factor (a sum or difference at top level). */
    private static String factor(String e) {
        int depth = 0;
        for (int i = 0; i < e.length(); i++) {
            char c = e.charAt(i);
            if (c == '(' || c == '[')
                depth++;
            else if (c == ')' || c == ']')
                depth--;
            else if (depth == 0 && i > 0 && (c == '+' || c == '-') && !isExponent(e, i))
                return "(" + e + ")";
        }
        return e.startsWith("-") ? "(" + e + ")" : e;
    }

    /** Whether the sign at <code>i</code> follows the exponent letter of a number ("1e-3"). */
    private static boolean isExponent(String e, int i) {
        if (i < 2 || "eE".indexOf(e.charAt(i - 1)) < 0)
            return false;
        int s = i - 1;
        while (s > 0 && (Character.isLetterOrDigit(e.charAt(s - 1)) || e.charAt(s - 1) == '.' || e.charAt(s - 1) == '_'))
            s--;
        char c = e.charAt(s);
        return Character.isDigit(c) || c == '.';
    }

    private static String mul(String a, String b) {
        if (a.equals("0") || b.equals("0"))
            return "0";
        if (a.equals("1"))
            return b;
        if (b.equals("1"))
            return a;
        return factor(a) + "*" + factor(b);
    }

    private static String add(String a, String b) {
        if (a.equals("0"))
            return b;
        if (b.equals("0"))
            return a;
        return a + (b.startsWith("-") ? b : "+" + b);
    }

    private static String sub(String a, String b) {
        if (b.equals("0"))
            return a;
        return (a.equals("0") ? "" : a) + "-" + factor(b);
    }

    private static String div(String a, String b) {
        if (a.equals("0") || b.equals("1"))
            return a;
        return factor(a) + "/" + factor(b.startsWith("(") ? b : "(" + b + ")");
    }

    /**
     * The derivative of <code>expr</code> by <code>var</code>: "0" for a constant, "1" for the
     * variable itself, otherwise "diff(expr,var)" for the solver to take.
     */
    public static String diffOrZero(String expr, String var) {
        return diffOrZero(expr, var, new String[] {var});
    }

    /**
     * As {@link #diffOrZero(String, String)}, where <code>vars</code> are the independent
     * variables: an expression of only these variables that does not contain <code>var</code>
     * gives "0".
     */
    public static String diffOrZero(String expr, String var, String[] vars) {
        String e = expr.trim();
        if (e.equals(var))
            return "1";
        String[] ids = identifiers(e);
        boolean hasVar = false, others = false;
        for (int i = 0; i < ids.length; i++) {
            if (ids[i].equals(var))
                hasVar = true;
            else if (!FlStringUtil.contains(vars, ids[i]) && !ids[i].equals("pi"))
                others = true;
        }
        if (!hasVar && !others)
            return "0";
        return "diff(" + e + "," + var + ")";
    }

    /** The names in an expression that are not functions (not followed by '('). */
    private static String[] identifiers(String e) {
        LinkedHashSet<String> res = new LinkedHashSet<String>();
        int i = 0;
        while (i < e.length()) {
            char c = e.charAt(i);
            if (Character.isDigit(c) || c == '.') {
                while (i < e.length() && (Character.isLetterOrDigit(e.charAt(i)) || e.charAt(i) == '.'))
                    i++;
                if (i < e.length() && (e.charAt(i) == '+' || e.charAt(i) == '-') && "eE".indexOf(e.charAt(i - 1)) >= 0)
                    i++;
            } else if (Character.isLetter(c) || c == '_') {
                int s = i;
                while (i < e.length() && (Character.isLetterOrDigit(e.charAt(i)) || e.charAt(i) == '_'))
                    i++;
                int k = i;
                while (k < e.length() && e.charAt(k) == ' ')
                    k++;
                if (k == e.length() || e.charAt(k) != '(')
                    res.add(e.substring(s, i));
            } else if (c == '[') {
                while (i < e.length() && e.charAt(i) != ']')
                    i++;
            } else {
                i++;
            }
        }
        return res.toArray(new String[res.size()]);
    }

    /**
     * The time derivative of an expression of a mode: "0" for a constant, the derivative variable
     * ("pt" for "p") for a dependent variable, otherwise "diff(expr,t)".
     */
    public static String timeDerivative(ApplMode app, Fem fem, String expr) {
        String e = expr.trim();
        if (FlStringUtil.contains(app.getDim(), e))
            return e + "t";
        return diffOrZero(e, "t", new String[] {"t"});
    }

    public static String scalarProd(String[] a, String[] b) {
        String res = "0";
        for (int i = 0; i < a.length; i++)
            res = add(res, mul(a[i], b[i]));
        return res;
    }

    public static String magnitude(String[] v) {
        String res = "0";
        for (int i = 0; i < v.length; i++)
            res = add(res, v[i].equals("0") ? "0" : factor(v[i]) + "^2");
        return "sqrt(" + res + ")";
    }

    /** Each component divided by the magnitude. */
    public static String[] normalize(String[] v) {
        String m = magnitude(v);
        String[] res = new String[v.length];
        for (int i = 0; i < v.length; i++)
            res[i] = div(v[i], m);
        return res;
    }

    /** The cross product of two 3-vectors. */
    public static String[] cross(String[] a, String[] b) {
        return new String[] {
            sub(mul(a[1], b[2]), mul(a[2], b[1])),
            sub(mul(a[2], b[0]), mul(a[0], b[2])),
            sub(mul(a[0], b[1]), mul(a[1], b[0]))};
    }

    public static String[] scalarVectorMul(String s, String[] v) {
        String[] res = new String[v.length];
        for (int i = 0; i < v.length; i++)
            res[i] = mul(s, v[i]);
        return res;
    }

    /** <code>f</code> applied to each component ("conj", "real", "up" …; "" leaves them). */
    public static String[] vecCompFunc(String f, String[] v) {
        String[] res = new String[v.length];
        for (int i = 0; i < v.length; i++)
            res[i] = f.length() == 0 ? v[i] : f + "(" + v[i] + ")";
        return res;
    }

    /** <code>a[i] op b[i]</code> for each component. */
    public static String[] vecCompOp(String[] a, String op, String[] b) {
        String[] res = new String[a.length];
        for (int i = 0; i < a.length; i++)
            res[i] = op.equals("+") ? add(a[i], b[i]) : op.equals("-") ? sub(a[i], b[i])
                    : op.equals("*") ? mul(a[i], b[i]) : "(" + a[i] + ")" + op + "(" + b[i] + ")";
        return res;
    }

    /** The matrix product. */
    public static String[][] mul(String[][] a, String[][] b) {
        String[][] res = new String[a.length][b.length == 0 ? 0 : b[0].length];
        for (int i = 0; i < res.length; i++)
            for (int j = 0; j < res[i].length; j++) {
                String s = "0";
                for (int k = 0; k < b.length; k++)
                    s = add(s, mul(a[i][k], b[k][j]));
                res[i][j] = s;
            }
        return res;
    }

    public static String[] matVectorMul(String[][] a, String[] v) {
        String[] res = new String[a.length];
        for (int i = 0; i < a.length; i++)
            res[i] = scalarProd(a[i], v);
        return res;
    }

    /** The determinant of {a, b, c, d} = [a b; c d]. */
    public static String determinant2D(String[] m) {
        return sub(mul(m[0], m[3]), mul(m[1], m[2]));
    }

    public static String determinant3D(String[][] m) {
        String res = mul(m[0][0], sub(mul(m[1][1], m[2][2]), mul(m[1][2], m[2][1])));
        res = sub(res, mul(m[0][1], sub(mul(m[1][0], m[2][2]), mul(m[1][2], m[2][0]))));
        return add(res, mul(m[0][2], sub(mul(m[1][0], m[2][1]), mul(m[1][1], m[2][0]))));
    }

    /** The determinant of a 1x1, 2x2 or 3x3 matrix. */
    public static String determinant(String[][] m) {
        if (m.length == 1)
            return m[0][0];
        if (m.length == 2)
            return determinant2D(new String[] {m[0][0], m[0][1], m[1][0], m[1][1]});
        return determinant3D(m);
    }

    /** The inverse of a matrix, with <code>det</code> naming its determinant. */
    public static String[][] inverse(String[][] m, String det) {
        int n = m.length;
        String[][] res = new String[n][n];
        for (int i = 0; i < n; i++)
            for (int j = 0; j < n; j++)
                res[i][j] = div(cofactor(m, j, i), det);
        return res;
    }

    /** The inverse of an n-by-n matrix stored row by row (n*n entries). */
    public static String[] inverse(String[] flat) {
        int n = (int) Math.round(Math.sqrt(flat.length));
        String[][] m = new String[n][n];
        for (int i = 0; i < n; i++)
            for (int j = 0; j < n; j++)
                m[i][j] = flat[i * n + j];
        String[][] inv = inverse(m, determinant(m));
        String[] res = new String[n * n];
        for (int i = 0; i < n; i++)
            for (int j = 0; j < n; j++)
                res[i * n + j] = inv[i][j];
        return res;
    }

    /** The signed minor of entry (i, j). */
    private static String cofactor(String[][] m, int i, int j) {
        int n = m.length;
        if (n == 1)
            return "1";
        String[][] minor = new String[n - 1][n - 1];
        for (int r = 0, rr = 0; r < n; r++) {
            if (r == i)
                continue;
            for (int c = 0, cc = 0; c < n; c++)
                if (c != j)
                    minor[rr][cc++] = m[r][c];
            rr++;
        }
        String d = determinant(minor);
        return (i + j) % 2 == 0 ? d : sub("0", d);
    }

    // ---- Bessel function zeros (cutoffs of circular waveguides)

    /** The n-th positive zero of the Bessel function J_m. */
    public static double besselZero(int m, int n) {
        return zero(m, n, false);
    }

    /** The n-th positive zero of the derivative of J_m. */
    public static double besselPrimZero(int m, int n) {
        return zero(m, n, true);
    }

    private static double zero(int m, int n, boolean prime) {
        double h = 0.05, x = h, f = bessel(m, x, prime);
        int found = 0;
        while (true) {
            double x2 = x + h, f2 = bessel(m, x2, prime);
            if (f == 0 || f * f2 < 0) {
                double a = x, b = x2;
                for (int k = 0; k < 60; k++) {
                    double c = (a + b) / 2;
                    if (bessel(m, a, prime) * bessel(m, c, prime) <= 0)
                        b = c;
                    else
                        a = c;
                }
                if (++found == n)
                    return (a + b) / 2;
            }
            x = x2;
            f = f2;
        }
    }

    /** J_m(x) (or its derivative) from Bessel's integral, by the trapezoidal rule over a period. */
    private static double bessel(int m, double x, boolean prime) {
        if (prime)
            return (bessel(m - 1, x, false) - bessel(m + 1, x, false)) / 2;
        int steps = 400;
        double s = 0;
        for (int k = 0; k < steps; k++) {
            double t = 2 * Math.PI * k / steps;
            s += Math.cos(m * t - x * Math.sin(t));
        }
        return s / steps;
    }

    // ---- groups of a mode's equations

    /** The assigned name of <code>name</code>, or its value in the group ("0" if zero). */
    public static String getAssign(ApplEqu equ, ApplMode mode, String name, int group, boolean useAssign) {
        return useAssign ? mode.getAssign(name) : equ.getAssignOrZero(name, group);
    }

    /** The assigned names of the mode for each name. */
    public static String[] getAssign(ApplMode mode, String[] names) {
        String[] res = new String[names.length];
        for (int i = 0; i < names.length; i++)
            res[i] = mode.getAssign(names[i]);
        return res;
    }

    /**
     * For each mesh case, the highest order of the mode's shape functions on its domains, read
     * from the first argument of the shape strings ("shlag(2,'p')" is order 2).
     */
    public static int[] getShapeOrder(ApplMode mode) {
        int n = mode.getShapeMeshCase().getNCases();
        int[] res = new int[n];
        Coeff shape = mode.getEqu(mode.getSDimMax()).get("shape");
        for (int g = 0; shape != null && g < shape.length(); g++) {
            CoeffValue cv = shape.get(g);
            for (int c = 0; c < Math.min(n, cv.length()); c++)
                for (int k = 0; k < cv.length(c); k++) {
                    String s = cv.getPlain(c, k);
                    int open = s.indexOf('('), comma = s.indexOf(',');
                    if (open >= 0 && comma > open) {
                        try {
                            res[c] = Math.max(res[c], Integer.parseInt(s.substring(open + 1, comma).trim()));
                        } catch (NumberFormatException e) {
                            // an order given by a variable: no number to read
                        }
                    }
                }
        }
        return res;
    }

    /**
     * The groups of the mode's domain equation on the two sides of boundary <code>bnd</code>
     * (down side first), for sides where the mode is active; none for an entry past the boundaries
     * (an identity pair's in the boundary settings).
     */
    public static int[] adjacentSubdomains(Fem fem, ApplMode mode, int bnd) {
        int[][] ud = fem.getGeomInfo().getUD();
        int[] ind = mode.getEqu(mode.getSDimMax()).getInd();
        FlIntList res = new FlIntList();
        for (int side = 0; side < 2; side++) {
            int d = bnd < ud[side].length ? ud[side][bnd] : -1;
            if (d >= 0 && d < ind.length && ind[d] >= 0)
                res.add(ind[d]);
        }
        return res.toArray();
    }

    /** For each boundary: 1 if the mode is active on exactly one side, 2 on both sides, else 0. */
    private static int[] activeSides(Fem fem, ApplMode mode) {
        int[][] ud = fem.getGeomInfo().getUD();
        boolean[] usage = mode.getEqu(mode.getSDimMax()).getUsage();
        int[] res = new int[ud[0].length];
        for (int b = 0; b < res.length; b++)
            for (int side = 0; side < 2; side++) {
                int d = ud[side][b];
                if (d >= 0 && d < usage.length && usage[d])
                    res[b]++;
            }
        return res;
    }

    /** The groups of <code>equ</code> holding a boundary with <code>sides</code> active sides. */
    private static int[] groupsWith(int[] active, Equ equ, int sides) {
        LinkedHashSet<Integer> res = new LinkedHashSet<Integer>();
        int[] ind = equ.getInd();
        for (int b = 0; b < Math.min(ind.length, active.length); b++)
            if (ind[b] >= 0 && active[b] == sides)
                res.add(ind[b]);
        int[] out = new int[res.size()];
        int i = 0;
        for (Integer g : res)
            out[i++] = g;
        java.util.Arrays.sort(out);
        return out;
    }

    /** The groups of a boundary equation that hold a border (a boundary between two domains of the mode). */
    public static int[] indGroupsWithBorders(Fem fem, ApplMode mode, Equ bndEqu) {
        return groupsWith(activeSides(fem, mode), bndEqu, 2);
    }

    /**
     * The groups of the mode's boundary equation that hold exterior boundaries of the mode (one
     * side active) and those that hold borders (both sides active).
     */
    public static int[][] boundariesAndBorders(Fem fem, ApplMode mode) {
        int[] active = activeSides(fem, mode);
        Equ equ = mode.getEqu(mode.getSDimMax() - 1);
        return new int[][] {groupsWith(active, equ, 1), groupsWith(active, equ, 2)};
    }

    /**
     * Gives each listed boundary of the listed groups a group of its own. For group g,
     * <code>inds.get(g)</code> are its boundaries and <code>values.get(g)[c][k]</code> the entries
     * of <code>coeffs[c]</code> for its k-th boundary; the other coefficients are copied.
     */
    public static void extendInd(int[] groups, HashMap inds, Coeff[] coeffs, HashMap values, Equ equ) {
        extendInd(groups, inds, coeffs, values, equ, 0);
    }

    /** As above, writing the entries from row <code>offset</code> of each coefficient value. */
    public static void extendInd(int[] groups, HashMap inds, Coeff[] coeffs, HashMap values, Equ equ, int offset) {
        int n = equ.length();
        int[] ind = equ.getInd().clone();
        FlIntList map = new FlIntList();
        for (int g = 0; g < n; g++)
            map.add(g);
        ArrayList<Object[]> pending = new ArrayList<Object[]>();
        LinkedHashSet<Integer> done = new LinkedHashSet<Integer>();
        for (int i = 0; i < groups.length; i++) {
            if (!done.add(groups[i]))
                continue;
            int[] members = (int[]) inds.get(Integer.valueOf(groups[i]));
            String[][][] vals = (String[][][]) values.get(Integer.valueOf(groups[i]));
            for (int k = 0; k < members.length; k++) {
                ind[members[k]] = map.size();
                pending.add(new Object[] {Integer.valueOf(map.size()), vals, Integer.valueOf(k)});
                map.add(groups[i]);
            }
        }
        equ.reorder(map.toArray());
        for (Object[] p : pending) {
            int g = ((Integer) p[0]).intValue(), k = ((Integer) p[2]).intValue();
            String[][][] vals = (String[][][]) p[1];
            for (int c = 0; c < coeffs.length; c++) {
                CoeffValue cv = (CoeffValue) coeffs[c].get(g).clone();
                for (int r = 0; r < vals[c][k].length; r++)
                    cv.set(offset + r, 0, vals[c][k][r]);
                coeffs[c].set(g, cv);
            }
        }
        equ.setInd(ind);
    }

    /**
     * Replaces an error's "Ind_group" pair by a "Domains" pair listing the (1-based) domains of
     * that group.
     */
    public static void replaceIndGroupByDomains(FlException e, int[] ind) {
        ArrayList pairs = e.getParameterPairs();
        for (int m = 0; m < pairs.size(); m++) {
            String[][] p = (String[][]) pairs.get(m);
            for (int i = 0; i < p.length; i++)
                if (p[i][0].equals("Ind_group")) {
                    int[] doms = FlArrayUtil.add(FlArrayUtil.find(ind, Integer.parseInt(p[i][1])), 1);
                    p[i] = new String[] {"Domains", CommandUtil.delimitedString(doms, ",")};
                }
        }
    }
}
