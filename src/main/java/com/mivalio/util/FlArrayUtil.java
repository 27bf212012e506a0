/*
 * Gathers static helpers on primitive arrays: index and set operations in the style of MATLAB,
 * tolerant comparisons, vector arithmetic, small dense matrix algebra, a linear solver and a
 * symmetric eigen-solver. Array results are newly allocated, and only setInd, the first cross and
 * eigSymmetric write into arrays the caller passes. The set operations share the private helpers
 * set and toArray, which route values through a TreeSet, so their results are distinct and
 * ascending. Matrices are double[row][column], and several matrix methods read m[0].length as the
 * column count, so they need at least one row.
 */
package com.mivalio.util;

import java.util.Arrays;
import java.util.TreeSet;

/**
 * Static helpers on number arrays: index sets (MATLAB-like <code>find</code>, <code>range</code>,
 * <code>setdiff</code> …) and small vector and matrix arithmetic. Matrices are
 * <code>double[row][column]</code>.
 */
public class FlArrayUtil {
    // ---- int index sets

    /** start, start+step, … up to and including end (empty if end is before start). */
    public static int[] range(int start, int step, int end) {
        // n counts terms from the span over the step's magnitude; e.g. range(1, 2, 7) gives
        // (7-1)/2+1 = 4 terms (1, 3, 5, 7), and range(5, -2, 0) gives (5-0)/2+1 = 3 terms (5, 3,
        // 1).
        int n = step > 0 ? (end - start) / step + 1 : (start - end) / -step + 1;
        // Integer division truncates toward zero, so an end just past the start on the wrong side
        // still gives n = 1: range(5, 2, 4) gives (4-5)/2+1 = 1, and only the direction test
        // returns the empty array.
        if (n <= 0 || (step > 0 ? end < start : end > start))
            return new int[0];
        int[] res = new int[n];
        for (int i = 0; i < n; i++)
            res[i] = start + i * step;
        return res;
    }

    /** The indices where <code>a</code> equals <code>v</code>. */
    public static int[] find(int[] a, int v) {
        FlIntList res = new FlIntList();
        // The scan runs from index 0 upward, so matches are found in ascending order.
        for (int i = 0; i < a.length; i++)
            if (a[i] == v)
                res.add(i);
        return res.toArray();
    }

    /** The indices of the nonzero entries. */
    public static int[] find(int[] a) {
        FlIntList res = new FlIntList();
        for (int i = 0; i < a.length; i++)
            if (a[i] != 0)
                res.add(i);
        return res.toArray();
    }

    /**
     * Returns the first matching index, or -1 when v is absent or a is empty.
     */
    public static int indexOf(int[] a, int v) {
        for (int i = 0; i < a.length; i++)
            if (a[i] == v)
                return i;
        return -1;
    }

    public static boolean contains(int[] a, int v) {
        return indexOf(a, v) >= 0;
    }

    /** The arrays one after the other. */
    public static int[] merge(int[][] arrs) {
        // Concatenates in the order of arrs and keeps duplicates, unlike union.
        FlIntList res = new FlIntList();
        for (int i = 0; i < arrs.length; i++)
            res.addAll(arrs[i]);
        return res.toArray();
    }

    /** The distinct values of <code>a</code> not in <code>b</code>, sorted. */
    public static int[] setdiff(int[] a, int[] b) {
        // set(a) builds a fresh TreeSet, so removals never touch a, and values of b not in a are
        // ignored; e.g. setdiff({3, 1, 3, 2}, {2, 5}) gives {1, 3}.
        TreeSet<Integer> s = set(a);
        for (int i = 0; i < b.length; i++)
            s.remove(b[i]);
        return toArray(s);
    }

    /** The distinct values in both, sorted. */
    public static int[] intersect(int[] a, int[] b) {
        TreeSet<Integer> s = set(a);
        // retainAll keeps only values also in b's set; e.g. intersect({4, 1, 4}, {1, 4, 9}) gives
        // {1, 4}.
        s.retainAll(set(b));
        return toArray(s);
    }

    /** The distinct values in either, sorted. */
    public static int[] union(int[] a, int[] b) {
        TreeSet<Integer> s = set(a);
        s.addAll(set(b));
        return toArray(s);
    }

    /** The distinct values, sorted. */
    public static int[] unique(int[] a) {
        return toArray(set(a));
    }

    /** The distinct values, sorted. */
    public static double[] unique(double[] a) {
        // TreeSet orders by Double.compareTo, so -0.0 and 0.0 stay as two entries and NaN is kept
        // once, sorted last.
        TreeSet<Double> s = new TreeSet<Double>();
        for (int i = 0; i < a.length; i++)
            s.add(a[i]);
        double[] res = new double[s.size()];
        int i = 0;
        for (Double v : s)
            res[i++] = v;
        return res;
    }

    /**
     * The TreeSet drops duplicates and iterates in ascending order, which is where the set
     * operations' sorted, distinct results come from.
     */
    private static TreeSet<Integer> set(int[] a) {
        TreeSet<Integer> s = new TreeSet<Integer>();
        for (int i = 0; i < a.length; i++)
            s.add(a[i]);
        return s;
    }

    private static int[] toArray(TreeSet<Integer> s) {
        int[] res = new int[s.size()];
        int i = 0;
        for (Integer v : s)
            res[i++] = v;
        return res;
    }

    /** Sets <code>a[ind[k]] = v</code> for every k. */
    public static void setInd(int[] a, int[] ind, int v) {
        // Writes in place; a repeated index is just written twice, and an index outside a throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < ind.length; i++)
            a[ind[i]] = v;
    }

    public static int[] arrayInd(int[] a, int[] ind) {
        // Position k gets a[ind[k]], so the result follows ind's length and order and repeats
        // entries when ind does.
        int[] res = new int[ind.length];
        for (int i = 0; i < ind.length; i++)
            res[i] = a[ind[i]];
        return res;
    }

    public static double[] arrayInd(double[] a, int[] ind) {
        double[] res = new double[ind.length];
        for (int i = 0; i < ind.length; i++)
            res[i] = a[ind[i]];
        return res;
    }

    /** The <code>n</code> elements from <code>start</code>. */
    public static int[] subArray(int[] a, int start, int n) {
        // copyOfRange pads with zeros when start + n passes a.length, and throws when start lies
        // beyond a.
        return Arrays.copyOfRange(a, start, start + n);
    }

    public static double[] subArray(double[] a, int start, int n) {
        return Arrays.copyOfRange(a, start, start + n);
    }

    /** Index of entry (row, col) of an n-by-n matrix stored column by column. */
    public static int rowCol2Idx(int n, int row, int col) {
        // Column by column: e.g. n = 3, row 1, col 2 gives 2*3+1 = 7.
        return col * n + row;
    }

    public static int[] add(int[] a, int c) {
        int[] res = new int[a.length];
        for (int i = 0; i < a.length; i++)
            res[i] = a[i] + c;
        return res;
    }

    public static int max(int[] a) {
        // a[0] seeds the maximum, so an empty array throws ArrayIndexOutOfBoundsException; min
        // below works the same way.
        int m = a[0];
        for (int i = 1; i < a.length; i++)
            m = Math.max(m, a[i]);
        return m;
    }

    public static int min(int[] a) {
        int m = a[0];
        for (int i = 1; i < a.length; i++)
            m = Math.min(m, a[i]);
        return m;
    }

    // ---- booleans

    /** 1 for true, 0 for false. */
    public static int[] boolean2Int(boolean[] b) {
        int[] res = new int[b.length];
        for (int i = 0; i < b.length; i++)
            res[i] = b[i] ? 1 : 0;
        return res;
    }

    /** True for the nonzero entries. */
    public static boolean[] int2Boolean(int[] a) {
        boolean[] res = new boolean[a.length];
        for (int i = 0; i < a.length; i++)
            res[i] = a[i] != 0;
        return res;
    }

    public static boolean[] not(boolean[] b) {
        boolean[] res = new boolean[b.length];
        for (int i = 0; i < b.length; i++)
            res[i] = !b[i];
        return res;
    }

    public static boolean[] and(boolean[] a, boolean[] b) {
        // The result's length follows a, so b must be at least as long.
        boolean[] res = new boolean[a.length];
        for (int i = 0; i < a.length; i++)
            res[i] = a[i] && b[i];
        return res;
    }

    // ---- comparisons with tolerance (relative to the larger magnitude)

    /** True when |a-b| is at most <code>tol</code> times the larger of |a| and |b|. */
    public static boolean equals(double a, double b, double tol) {
        // The exact test lets equal values, zeros and equal infinities included, match before the
        // relative test (infinity minus infinity is NaN); e.g. equals(100, 101, 0.01) holds since
        // 1 <= 0.01 * 101 = 1.01, while any nonzero value differs from 0 unless tol >= 1.
        return a == b || Math.abs(a - b) <= tol * Math.max(Math.abs(a), Math.abs(b));
    }

    /** For each entry, whether it equals <code>v</code> within the relative tolerance. */
    public static boolean[] equals(double[] a, double v, double tol) {
        boolean[] res = new boolean[a.length];
        for (int i = 0; i < a.length; i++)
            res[i] = equals(a[i], v, tol);
        return res;
    }

    /** True when every entry is exactly <code>v</code>. */
    public static boolean equals(double[] a, double v) {
        // Exact comparison; an empty array gives true.
        for (int i = 0; i < a.length; i++)
            if (a[i] != v)
                return false;
        return true;
    }

    /** Same shape and entries within <code>tol</code> times the largest magnitude (at least 1). */
    public static boolean equals(double[][] a, double[][] b, double tol) {
        if (a.length != b.length)
            return false;
        // Starting the scale at 1 makes tol an absolute bound when every entry is below 1 in
        // magnitude; e.g. 0.001 and 0.002 with tol 0.01 pass, since 0.001 <= 0.01.
        double scale = 1;
        // The first pass checks every row length, returning false on a mismatch before any entry
        // is compared, and finds the largest magnitude over both matrices.
        for (int i = 0; i < a.length; i++) {
            if (a[i].length != b[i].length)
                return false;
            for (int j = 0; j < a[i].length; j++)
                scale = Math.max(scale, Math.max(Math.abs(a[i][j]), Math.abs(b[i][j])));
        }
        // The second pass compares every entry against the one shared scale.
        for (int i = 0; i < a.length; i++)
            for (int j = 0; j < a[i].length; j++)
                if (Math.abs(a[i][j] - b[i][j]) > tol * scale)
                    return false;
        return true;
    }

    /** True when some entry equals <code>v</code>. */
    public static boolean any(double[] a, double v) {
        for (int i = 0; i < a.length; i++)
            if (a[i] == v)
                return true;
        return false;
    }

    // ---- double vectors

    public static double[] copy(double[] a) {
        return a.clone();
    }

    /** <code>n</code> copies of <code>v</code>. */
    public static double[] array(int n, double v) {
        double[] res = new double[n];
        Arrays.fill(res, v);
        return res;
    }

    /** <code>n</code> equally spaced values from <code>a</code> to <code>b</code>. */
    public static double[] uniform(double a, double b, int n) {
        double[] res = new double[n];
        for (int i = 0; i < n; i++)
            res[i] = n == 1 ? a : a + (b - a) * i / (n - 1);
        return res;
    }

    public static double sum(double[] a) {
        double s = 0;
        for (int i = 0; i < a.length; i++)
            s += a[i];
        return s;
    }

    public static float mean(float[] a) {
        float s = 0;
        for (int i = 0; i < a.length; i++)
            s += a[i];
        // Sums in float; an empty array gives 0f/0 = NaN.
        return s / a.length;
    }

    public static double max(double[] a) {
        return a[maxIndex(a)];
    }

    public static int maxIndex(double[] a) {
        // Strict > keeps the first index of a repeated maximum; an empty array returns 0, so max
        // then throws.
        int m = 0;
        for (int i = 1; i < a.length; i++)
            if (a[i] > a[m])
                m = i;
        return m;
    }

    public static double min(double[] a) {
        double m = a[0];
        for (int i = 1; i < a.length; i++)
            m = Math.min(m, a[i]);
        return m;
    }

    /** The indices that put <code>a</code> in ascending order. */
    public static int[] sort(double[] a) {
        // Indices are boxed because Arrays.sort with a comparator needs objects, and that sort is
        // stable, so equal values keep their original order; e.g. sort({3, 1, 2}) gives {1, 2, 0}.
        Integer[] idx = new Integer[a.length];
        for (int i = 0; i < idx.length; i++)
            idx[i] = i;
        // Double.compare puts -0.0 before 0.0 and NaN after all numbers.
        Arrays.sort(idx, (x, y) -> Double.compare(a[x], a[y]));
        int[] res = new int[idx.length];
        for (int i = 0; i < idx.length; i++)
            res[i] = idx[i];
        return res;
    }

    /** Differences of neighbours: <code>a[i+1]-a[i]</code>. */
    public static double[] diff(double[] a) {
        // max(0, …) turns an empty input into an empty result instead of a negative array size;
        // e.g. diff({1, 4, 9}) gives {3, 5}.
        double[] res = new double[Math.max(0, a.length - 1)];
        for (int i = 0; i < res.length; i++)
            res[i] = a[i + 1] - a[i];
        return res;
    }

    public static double[] abs(double[] a) {
        double[] res = new double[a.length];
        for (int i = 0; i < a.length; i++)
            res[i] = Math.abs(a[i]);
        return res;
    }

    public static double[] negate(double[] a) {
        return mul(a, -1);
    }

    public static double[] invertElements(double[] a) {
        double[] res = new double[a.length];
        // A zero entry gives an infinity carrying the zero's sign.
        for (int i = 0; i < a.length; i++)
            res[i] = 1 / a[i];
        return res;
    }

    public static double[] mul(double[] a, double c) {
        double[] res = new double[a.length];
        for (int i = 0; i < a.length; i++)
            res[i] = a[i] * c;
        return res;
    }

    public static double[] add(double[] a, double[] b) {
        double[] res = new double[a.length];
        for (int i = 0; i < a.length; i++)
            res[i] = a[i] + b[i];
        return res;
    }

    public static double[] subtract(double[] a, double[] b) {
        double[] res = new double[a.length];
        for (int i = 0; i < a.length; i++)
            res[i] = a[i] - b[i];
        return res;
    }

    public static double[] subtract(double[] a, double c) {
        double[] res = new double[a.length];
        for (int i = 0; i < a.length; i++)
            res[i] = a[i] - c;
        return res;
    }

    public static double dot(double[] a, double[] b) {
        double s = 0;
        for (int i = 0; i < a.length; i++)
            s += a[i] * b[i];
        return s;
    }

    public static double norm(double[] a) {
        return Math.sqrt(dot(a, a));
    }

    public static double[] normalize(double[] a) {
        // A zero vector gives 1/0 = infinity as the factor, so its entries become NaN.
        return mul(a, 1 / norm(a));
    }

    /**
     * The cross product of two 3-vectors (a 2-vector has z = 0) into <code>out</code>, scaled to
     * unit length if <code>normalize</code>.
     */
    public static void cross(double[] a, double[] b, double[] out, boolean normalize) {
        // cross3 always gives three components, but only out.length of them are written, so a
        // 2-long out gets just x and y.
        double[] c = cross3(a, b);
        double s = normalize ? 1 / norm(c) : 1;
        for (int i = 0; i < out.length; i++)
            out[i] = c[i] * s;
    }

    private static double[] cross3(double[] a, double[] b) {
        // A missing z is taken as 0; e.g. a = (1, 0) and b = (0, 1) give (0, 0, 1).
        double a2 = a.length > 2 ? a[2] : 0, b2 = b.length > 2 ? b[2] : 0;
        return new double[] {a[1] * b2 - a2 * b[1], a2 * b[0] - a[0] * b2, a[0] * b[1] - a[1] * b[0]};
    }

    // ---- matrices (double[row][column]; a set of points has one column per point)

    /** The cross product of <code>a</code> with each column of the 3-row matrix <code>m</code>. */
    public static double[][] cross(double[] a, double[][] m) {
        // m needs at least three rows; column j is read as the point (m[0][j], m[1][j], m[2][j]),
        // and the result keeps m's column count.
        double[][] res = new double[3][m[0].length];
        for (int j = 0; j < m[0].length; j++) {
            double[] c = cross3(a, new double[] {m[0][j], m[1][j], m[2][j]});
            for (int i = 0; i < 3; i++)
                res[i][j] = c[i];
        }
        return res;
    }

    /** The norm of each column. */
    public static double[] norm(double[][] m) {
        // The column count comes from row 0, and each column's squares are summed over all rows.
        double[] res = new double[m[0].length];
        for (int j = 0; j < res.length; j++) {
            double s = 0;
            for (int i = 0; i < m.length; i++)
                s += m[i][j] * m[i][j];
            res[j] = Math.sqrt(s);
        }
        return res;
    }

    /** For each row, its entry of smallest magnitude (with its sign). */
    public static double[] minSignAbs(double[][] m) {
        return signAbs(m, false);
    }

    /** For each row, its entry of largest magnitude (with its sign). */
    public static double[] maxSignAbs(double[][] m) {
        return signAbs(m, true);
    }

    private static double[] signAbs(double[][] m, boolean max) {
        double[] res = new double[m.length];
        for (int i = 0; i < m.length; i++) {
            // Seeding with the row's first entry and comparing strictly keeps the earliest entry
            // on ties of magnitude; e.g. row (-3, 2, 3) gives -3 for max and 2 for min.
            res[i] = m[i][0];
            for (int j = 1; j < m[i].length; j++)
                if (max ? Math.abs(m[i][j]) > Math.abs(res[i]) : Math.abs(m[i][j]) < Math.abs(res[i]))
                    res[i] = m[i][j];
        }
        return res;
    }

    public static double[][] transpose(double[][] m) {
        // An empty matrix gives a 0-by-0 result; otherwise the result has as many rows as row 0
        // has columns.
        double[][] res = new double[m.length == 0 ? 0 : m[0].length][m.length];
        for (int i = 0; i < m.length; i++)
            for (int j = 0; j < m[i].length; j++)
                res[j][i] = m[i][j];
        return res;
    }

    public static double[][] multiply(double[][] a, double[][] b) {
        // k runs over b's rows, so a's column count must equal b.length; res starts at zero, so +=
        // sums the products.
        double[][] res = new double[a.length][b[0].length];
        for (int i = 0; i < a.length; i++)
            for (int j = 0; j < b[0].length; j++)
                for (int k = 0; k < b.length; k++)
                    res[i][j] += a[i][k] * b[k][j];
        return res;
    }

    public static double[] multiply(double[][] a, double[] v) {
        double[] res = new double[a.length];
        for (int i = 0; i < a.length; i++)
            res[i] = dot(a[i], v);
        return res;
    }

    /** The matrix that turns a 2D vector by <code>angle</code> radians counterclockwise. */
    public static double[][] rotate2D(double angle) {
        // E.g. angle π/2 gives about [[0, -1], [1, 0]], which maps (1, 0) to (0, 1).
        double c = Math.cos(angle), s = Math.sin(angle);
        return new double[][] {{c, -s}, {s, c}};
    }

    /** X with A X = B, by Gaussian elimination with partial pivoting. */
    public static double[][] solveLinSystem(double[][] a, double[][] b) {
        int n = a.length, m = b[0].length;
        double[][] A = new double[n][];
        double[][] X = new double[n][];
        // Cloning rows leaves the caller's a and b unchanged; X starts as B and becomes the
        // solution in place.
        for (int i = 0; i < n; i++) {
            A[i] = a[i].clone();
            X[i] = b[i].clone();
        }
        // E.g. A = [[0, 1], [2, 0]], B = [[3], [4]]: the pivot swaps the rows, no elimination is
        // needed, and back-substitution gives X = [[2], [3]].
        for (int k = 0; k < n; k++) {
            // The row with the largest magnitude in column k becomes the pivot, which keeps each
            // factor f at most 1 in magnitude.
            int p = k;
            for (int i = k + 1; i < n; i++)
                if (Math.abs(A[i][k]) > Math.abs(A[p][k]))
                    p = i;
            // Row references in A and X are swapped together so each equation stays with its
            // right-hand side.
            double[] t = A[k]; A[k] = A[p]; A[p] = t;
            t = X[k]; X[k] = X[p]; X[p] = t;
            for (int i = k + 1; i < n; i++) {
                // f removes the multiple of the pivot row that zeroes A[i][k]; the column loop
                // starts at k because earlier columns are already zero. A zero pivot gives
                // infinite or NaN entries rather than an exception.
                double f = A[i][k] / A[k][k];
                for (int j = k; j < n; j++)
                    A[i][j] -= f * A[k][j];
                for (int j = 0; j < m; j++)
                    X[i][j] -= f * X[k][j];
            }
        }
        // A is now upper triangular; going from the last row up, rows below k already hold their
        // solution in X.
        for (int k = n - 1; k >= 0; k--)
            for (int j = 0; j < m; j++) {
                double s = X[k][j];
                for (int i = k + 1; i < n; i++)
                    s -= A[k][i] * X[i][j];
                X[k][j] = s / A[k][k];
            }
        return X;
    }

    /** The array with its three dimensions reordered: result dimension k is dimension order[k]. */
    public static double[][][] permute(double[][][] a, int[] order) {
        // The sizes come from the first row and plane, so a must be a rectangular box.
        int[] dims = {a.length, a[0].length, a[0][0].length};
        // Result dimension k has the size of source dimension order[k]; order must be a
        // permutation of 0, 1, 2.
        double[][][] res = new double[dims[order[0]]][dims[order[1]]][dims[order[2]]];
        int[] src = new int[3];
        for (int i = 0; i < res.length; i++)
            for (int j = 0; j < res[i].length; j++)
                for (int k = 0; k < res[i][j].length; k++) {
                    // src maps result indices back to source ones; e.g. order {2, 0, 1} gives
                    // res[i][j][k] = a[j][k][i].
                    src[order[0]] = i;
                    src[order[1]] = j;
                    src[order[2]] = k;
                    res[i][j][k] = a[src[0]][src[1]][src[2]];
                }
        return res;
    }

    /**
     * Eigenvalues and eigenvectors of a symmetric 2x2 or 3x3 matrix given by its lower triangle
     * row by row ((0,0), (1,0), (1,1), (2,0), (2,1), (2,2)); by Jacobi rotations. Column i of
     * <code>vecs</code> is the eigenvector of <code>vals[i]</code>.
     */
    public static void eigSymmetric(double[] lower, double[] vals, double[][] vecs) {
        // n comes from vals.length; lower needs n(n+1)/2 entries (3 for 2x2, 6 for 3x3), and vecs
        // must be at least n by n.
        int n = vals.length;
        double[][] a = new double[n][n];
        // k walks lower in order while both a[i][j] and a[j][i] are set, giving the full symmetric
        // matrix.
        for (int i = 0, k = 0; i < n; i++)
            for (int j = 0; j <= i; j++, k++)
                a[i][j] = a[j][i] = lower[k];
        // vecs starts as the identity so the rotations accumulate in it; column i ends as the
        // eigenvector of a[i][i].
        for (int i = 0; i < n; i++) {
            Arrays.fill(vecs[i], 0);
            vecs[i][i] = 1;
        }
        // At most 100 sweeps; each first sums the squared entries above the diagonal and stops
        // once that sum is below 1e-30.
        for (int sweep = 0; sweep < 100; sweep++) {
            double off = 0;
            for (int p = 0; p < n; p++)
                for (int q = p + 1; q < n; q++)
                    off += a[p][q] * a[p][q];
            if (off < 1e-30)
                break;
            for (int p = 0; p < n; p++)
                for (int q = p + 1; q < n; q++) {
                    // Zero pairs need no rotation, and skipping them avoids dividing by zero in
                    // theta.
                    if (a[p][q] == 0)
                        continue;
                    double theta = (a[q][q] - a[p][p]) / (2 * a[p][q]);
                    // t is the smaller root of t² + 2θt − 1 = 0, the tangent of the angle that
                    // zeroes a[p][q]; theta == 0 gives t = 1, a 45-degree turn, and c, s are its
                    // cosine and sine.
                    double t = Math.signum(theta == 0 ? 1 : theta) / (Math.abs(theta) + Math.sqrt(theta * theta + 1));
                    double c = 1 / Math.sqrt(t * t + 1), s = t * c;
                    // Columns p and q are rotated, then rows p and q with the same c and s,
                    // forming RᵀAR so a stays symmetric.
                    for (int k = 0; k < n; k++) {
                        double akp = a[k][p], akq = a[k][q];
                        a[k][p] = c * akp - s * akq;
                        a[k][q] = s * akp + c * akq;
                    }
                    for (int k = 0; k < n; k++) {
                        double apk = a[p][k], aqk = a[q][k];
                        a[p][k] = c * apk - s * aqk;
                        a[q][k] = s * apk + c * aqk;
                    }
                    // The same rotation is applied to vecs' columns, so they track the accumulated
                    // transform.
                    for (int k = 0; k < n; k++) {
                        double vkp = vecs[k][p], vkq = vecs[k][q];
                        vecs[k][p] = c * vkp - s * vkq;
                        vecs[k][q] = s * vkp + c * vkq;
                    }
                }
        }
        // Eigenvalues stay in diagonal order, not sorted; vals[i] pairs with column i of vecs.
        for (int i = 0; i < n; i++)
            vals[i] = a[i][i];
    }
}
