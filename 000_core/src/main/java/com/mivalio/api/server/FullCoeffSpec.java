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

    public boolean isVariable() {
        return rows > 0 && maxRows == rows;
    }
}
