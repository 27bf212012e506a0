package com.mivalio.api.server;

/**
 * A coefficient whose value is a full matrix. The five-argument form gives the range of rows
 * (a value starts with the smallest count, which may be none) and of columns.
 */
public class FullCoeffSpec extends CoeffSpec {
    private static final long serialVersionUID = 1L;
    private final int maxRows;

    public FullCoeffSpec(int rows, int cols, String descr) {
        super(rows, cols, descr);
        this.maxRows = rows;
    }

    public FullCoeffSpec(int minRows, int maxRows, int minCols, int maxCols, String descr) {
        super(minRows, Math.max(minCols, maxCols), descr);
        this.maxRows = maxRows;
    }

    /** A value whose number of rows varies is a list of entries: the shape of one, its columns. */
    public int[] getDims(int n) {
        return maxRows != rows ? new int[] {cols, 1} : super.getDims(n);
    }

    public boolean isVariable() {
        return rows > 0 && maxRows == rows;
    }
}
