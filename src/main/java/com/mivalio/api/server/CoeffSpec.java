package com.mivalio.api.server;

import java.io.Serializable;

/**
 * The shape and meaning of a coefficient: its rows and columns, a description key, the physical
 * quantity of its unit (or base-dimension powers), and whether it is also a variable of the model
 * (coefficient variables such as rho_acpr hold the group values per domain).
 */
public class CoeffSpec implements Cloneable, Serializable {
    private static final long serialVersionUID = 1L;
    protected int rows;
    protected int cols;
    private final String descr;
    private String unit;
    private int[] basePowers;

    public CoeffSpec(int rows, int cols, String descr) {
        this.rows = rows;
        this.cols = cols;
        this.descr = descr == null ? "" : descr;
    }

    public String getDescr() {
        return descr;
    }

    /** Changes the number of rows and columns of new values. */
    public void setSDims(int rows, int cols) {
        this.rows = rows;
        this.cols = cols;
    }

    /**
     * The shape of a value in n dimensions: for n = 2 and a single column, the sides of the
     * square matrix stored row by row in the rows; otherwise {rows, columns}.
     */
    public int[] getDims(int n) {
        if (n == 2 && cols <= 1) {
            int m = (int) Math.round(Math.sqrt(rows));
            if (m * m == rows)
                return new int[] {m, m};
        }
        return new int[] {rows, cols};
    }

    /** Whether the coefficient is also defined as a variable of the model. */
    public boolean isVariable() {
        return true;
    }

    /** Writes one entry in MATLAB syntax: numbers as they are, other text quoted. */
    protected void toNumStr(StringBuffer sb, String val, boolean nested) {
        if (isNumber(val))
            sb.append(val);
        else
            sb.append("'").append(val.replace("'", "''")).append("'");
    }

    /** The value in MATLAB syntax, a cell array of rows. */
    String toMatlab(CoeffValue v) {
        StringBuffer sb = new StringBuffer();
        if (v.length() == 1 && v.length(0) == 1) {
            toNumStr(sb, v.getPlain(0, 0), false);
            return sb.toString();
        }
        sb.append("{");
        for (int i = 0; i < v.length(); i++) {
            sb.append(i > 0 ? "," : "");
            if (v.length(i) == 1) {
                toNumStr(sb, v.getPlain(i, 0), true);
            } else {
                sb.append("{");
                for (int j = 0; j < v.length(i); j++) {
                    sb.append(j > 0 ? "," : "");
                    toNumStr(sb, v.getPlain(i, j), true);
                }
                sb.append("}");
            }
        }
        return sb.append("}").toString();
    }

    /** The value a new coefficient of this spec starts with: rows x cols zeros. */
    CoeffValue defaultValue() {
        String[][] v = new String[Math.max(rows, 0)][];
        for (int i = 0; i < v.length; i++) {
            v[i] = new String[Math.max(cols, 1)];
            java.util.Arrays.fill(v[i], defaultEntry());
        }
        return new CoeffValue(v);
    }

    String defaultEntry() {
        return "0";
    }

    /** The quantity of the unit (e.g. "pressure"), null if the spec gives powers or none. */
    public String getUnit() {
        return unit;
    }

    void setUnit(String unit) {
        this.unit = unit;
    }

    /** The powers of the base dimensions of the unit, null if none are given. */
    public int[] getBasePowers() {
        return basePowers;
    }

    void setBasePowers(int[] powers) {
        this.basePowers = powers == null ? null : powers.clone();
    }

    static boolean isNumber(String s) {
        try {
            Double.parseDouble(s.trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }
}
