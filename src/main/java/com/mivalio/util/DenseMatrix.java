package com.mivalio.util;

/** A small dense matrix of doubles, stored column by column. */
public class DenseMatrix {
    private final int rows, cols;
    private final double[] data;

    public DenseMatrix(int rows, int cols) {
        this(rows, cols, new double[rows * cols]);
    }

    /** A matrix with the given entries, listed column by column. */
    public DenseMatrix(int rows, int cols, double[] columnMajor) {
        if (columnMajor.length != rows * cols)
            throw new IllegalArgumentException("Expected " + rows * cols + " entries");
        this.rows = rows;
        this.cols = cols;
        this.data = columnMajor.clone();
    }

    public double get(int i, int j) {
        return data[j * rows + i];
    }

    /** Sets this square matrix to the transpose of <code>a</code>. */
    public void setTranspose(DenseMatrix a) {
        for (int i = 0; i < rows; i++)
            for (int j = 0; j < cols; j++)
                data[j * rows + i] = a.get(j, i);
    }

    /** Subtracts <code>a</code> from this matrix. */
    public void subtract(DenseMatrix a) {
        for (int i = 0; i < rows; i++)
            for (int j = 0; j < cols; j++)
                data[j * rows + i] -= a.get(i, j);
    }

    /** Sets this 3x3 matrix to the outer product <code>a b^T</code>. */
    public void outerProduct(Vector3 a, Vector3 b) {
        for (int i = 0; i < rows; i++)
            for (int j = 0; j < cols; j++)
                data[j * rows + i] = a.get(i) * b.get(j);
    }
}
