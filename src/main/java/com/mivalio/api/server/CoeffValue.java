package com.mivalio.api.server;

import com.mivalio.util.CoreUtil;
import com.mivalio.util.FlException;

import java.io.Serializable;

/**
 * The value of a coefficient in one domain group: a matrix of expression strings (rows, each
 * with its own number of columns). A scalar is one row of one entry; a vector has one entry per
 * row. get() forms return the text in parentheses, ready to be used inside an expression and
 * compared with values such as "(1)" or "(SH)"; getPlain() forms return it raw.
 */
public class CoeffValue implements Cloneable, Serializable {
    private static final long serialVersionUID = 1L;
    private String[][] v;

    public CoeffValue(String s) {
        v = new String[][] {{s}};
    }

    public CoeffValue(String[] col) {
        v = new String[col.length][];
        for (int i = 0; i < col.length; i++)
            v[i] = new String[] {col[i]};
    }

    public CoeffValue(String[][] m) {
        v = new String[m.length][];
        for (int i = 0; i < m.length; i++)
            v[i] = m[i].clone();
    }

    public CoeffValue(int n) {
        this(String.valueOf(n));
    }

    public CoeffValue(int[] col) {
        v = new String[col.length][];
        for (int i = 0; i < col.length; i++)
            v[i] = new String[] {String.valueOf(col[i])};
    }

    /** Number of rows. */
    public int length() {
        return v.length;
    }

    /** Number of entries in row i. */
    public int length(int i) {
        return v[i].length;
    }

    public String getPlain(int i, int j) {
        return v[i][j];
    }

    /** Row i. */
    public String[] getPlain(int i) {
        return v[i].clone();
    }

    /** The raw text of the whole value (the single entry of a scalar). */
    public String getPlain() {
        String s = get();
        return s.substring(1, s.length() - 1);
    }

    /** A copy of all rows. */
    String[][] rows() {
        String[][] r = new String[v.length][];
        for (int i = 0; i < v.length; i++)
            r[i] = v[i].clone();
        return r;
    }

    /** The whole value in parentheses, entries separated by commas. */
    public String get() {
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < v.length; i++)
            for (int j = 0; j < v[i].length; j++)
                sb.append(sb.length() > 1 ? "," : "").append(v[i][j]);
        return sb.append(")").toString();
    }

    /** Row i in parentheses. */
    public String get(int i) {
        StringBuilder sb = new StringBuilder("(");
        for (int j = 0; j < v[i].length; j++)
            sb.append(j > 0 ? "," : "").append(v[i][j]);
        return sb.append(")").toString();
    }

    public String get(int i, int j) {
        return "(" + v[i][j] + ")";
    }

    public void set(String s) {
        v = new String[][] {{s}};
    }

    /** Sets row i to the single entry s; rows up to i are added as needed. */
    public void set(int i, String s) {
        grow(i);
        v[i] = new String[] {s};
    }

    public void set(int i, int j, String s) {
        grow(i);
        if (v[i].length <= j) {
            String[] row = new String[j + 1];
            System.arraycopy(v[i], 0, row, 0, v[i].length);
            for (int k = v[i].length; k < j; k++)
                row[k] = "";
            v[i] = row;
        }
        v[i][j] = s;
    }

    public int getInt() {
        return getInt(0, 0);
    }

    public int getInt(int i) {
        return getInt(i, 0);
    }

    /** The entry as an integer; text that is not a number reads as 0. */
    public int getInt(int i, int j) {
        try {
            return (int) Double.parseDouble(v[i][j].trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Makes the value the scalar n. */
    public void setInt(int n) {
        set(String.valueOf(n));
    }

    /** Sets row i to the single entry n. */
    public void setInt(int i, int n) {
        set(i, String.valueOf(n));
    }

    public void setInt(int i, int j, int n) {
        set(i, j, String.valueOf(n));
    }

    /** Simplifies every entry as an expression. */
    public void simplify() throws FlException {
        for (int i = 0; i < v.length; i++)
            for (int j = 0; j < v[i].length; j++)
                v[i][j] = CoreUtil.simplify(v[i][j]);
    }

    /** True when every entry is a number equal to zero. */
    boolean isZero() {
        for (int i = 0; i < v.length; i++)
            for (int j = 0; j < v[i].length; j++) {
                try {
                    if (Double.parseDouble(v[i][j].trim()) != 0)
                        return false;
                } catch (NumberFormatException e) {
                    return false;
                }
            }
        return true;
    }

    private void grow(int i) {
        if (i < v.length)
            return;
        String[][] n = new String[i + 1][];
        System.arraycopy(v, 0, n, 0, v.length);
        for (int k = v.length; k <= i; k++)
            n[k] = new String[] {"0"};
        v = n;
    }

    public Object clone() {
        return new CoeffValue(v);
    }

    /** Equal when the entries are, row by row. */
    public boolean equals(Object o) {
        return o instanceof CoeffValue && java.util.Arrays.deepEquals(v, ((CoeffValue) o).v);
    }

    public int hashCode() {
        return java.util.Arrays.deepHashCode(v);
    }

    public String toString() {
        return get();
    }
}
