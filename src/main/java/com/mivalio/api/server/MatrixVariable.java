/*
 * MatrixVariable holds a matrix of expression strings row by row and builds symbolic products and
 * inverses by composing strings with the sum, mul and diffOf helpers of VectorVariable. A matrix
 * comes from its entries directly, or from assigned names name+x_i+x_j looked up through an
 * AssignOrZero, which the ApplMode constructor adapts to the mode's getAssign. Every operation
 * returns a new matrix.
 */
package com.mivalio.api.server;

/** A matrix of expression strings, stored row by row. */
public class MatrixVariable {
    private final String[] m;
    private final int rows;
    private final int cols;

    /** A square matrix from its entries row by row. */
    public MatrixVariable(String[] entries) {
        // The side length is the rounded square root of the entry count, so 9 entries give a 3x3
        // matrix.
        this(entries, (int) Math.round(Math.sqrt(entries.length)), (int) Math.round(Math.sqrt(entries.length)));
    }

    MatrixVariable(String[] entries, int rows, int cols) {
        this.m = entries.clone();
        this.rows = rows;
        this.cols = cols;
    }

    /** The square matrix of the variables name+x_i+x_j in one group (zero where zero). */
    public MatrixVariable(AssignOrZero assign, String name, String[] coords) {
        this(entries(assign, name, coords), coords.length, coords.length);
    }

    /** The square matrix of the mode's assigned names name+x_i+x_j. */
    public MatrixVariable(final ApplMode mode, String name, String[] coords) {
        this(new AssignOrZero() {
            public String getAssignOrZero(String n) {
                return mode.getAssign(n);
            }
        }, name, coords);
    }

    private static String[] entries(AssignOrZero assign, String name, String[] x) {
        String[] e = new String[x.length * x.length];
        for (int i = 0; i < x.length; i++)
            for (int j = 0; j < x.length; j++)
                e[i * x.length + j] = assign.getAssignOrZero(name + x[i] + x[j]);
        return e;
    }

    String at(int i, int j) {
        // Row-major index, so in a 2x3 matrix entry (1,2) is m[5].
        return m[i * cols + j];
    }

    public VectorVariable mul(VectorVariable v) {
        String[] x = v.toArray();
        String[] r = new String[rows];
        for (int i = 0; i < rows; i++) {
            String s = "0";
            // The loop stops at the shorter of the column count and the vector length, so a short
            // vector contributes only its first entries.
            for (int j = 0; j < cols && j < x.length; j++)
                s = VectorVariable.sum(s, VectorVariable.mul(at(i, j), x[j]));
            r[i] = s;
        }
        return new VectorVariable(r);
    }

    public MatrixVariable mul(MatrixVariable b) {
        String[] r = new String[rows * b.cols];
        for (int i = 0; i < rows; i++)
            for (int j = 0; j < b.cols; j++) {
                String s = "0";
                // k runs over this matrix's columns and indexes b's rows, so b needs as many rows
                // as this has columns.
                for (int k = 0; k < cols; k++)
                    s = VectorVariable.sum(s, VectorVariable.mul(at(i, k), b.at(k, j)));
                r[i * b.cols + j] = s;
            }
        return new MatrixVariable(r, rows, b.cols);
    }

    /** The inverse of a 1x1, 2x2 or 3x3 matrix: adjugate over determinant. */
    public MatrixVariable inverse() {
        int n = rows;
        String[] adj = new String[n * n];
        String det;
        if (n == 1) {
            adj[0] = "1";
            det = at(0, 0);
        } else if (n == 2) {
            // The 2x2 adjugate of [a b; c d] is [d -b; -c a].
            adj = new String[] {at(1, 1), neg(at(0, 1)), neg(at(1, 0)), at(0, 0)};
            det = VectorVariable.diffOf(VectorVariable.mul(at(0, 0), at(1, 1)), VectorVariable.mul(at(0, 1), at(1, 0)));
        } else {
            for (int i = 0; i < 3; i++)
                for (int j = 0; j < 3; j++) {
                    // Cyclic row and column indices pick the minor of entry (j,i) with its
                    // cofactor sign built in; for i=0, j=1 this gives rows 2,0 and columns 1,2.
                    int r0 = (j + 1) % 3, r1 = (j + 2) % 3, c0 = (i + 1) % 3, c1 = (i + 2) % 3;
                    adj[i * 3 + j] = VectorVariable.diffOf(VectorVariable.mul(at(r0, c0), at(r1, c1)),
                        VectorVariable.mul(at(r0, c1), at(r1, c0)));
                }
            det = "0";
            for (int j = 0; j < 3; j++)
                det = VectorVariable.sum(det, VectorVariable.mul(at(0, j), adj[j * 3]));
        }
        String[] r = new String[n * n];
        for (int i = 0; i < r.length; i++)
            r[i] = adj[i].equals("0") ? "0" : "(" + adj[i] + ")/(" + det + ")";
        return new MatrixVariable(r, n, n);
    }

    private static String neg(String s) {
        // A zero stays "0" rather than becoming "-(0)".
        return s.equals("0") ? "0" : "-(" + s + ")";
    }

    public String[] toArray() {
        return m.clone();
    }
}
