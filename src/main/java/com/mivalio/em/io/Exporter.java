/*
 * Adds an output precision, three by default, to the shared import and export property handling.
 */
package com.mivalio.em.io;

public abstract class Exporter extends ImportExportFile {
    public static final int PRECISION_DEF = 3;

    private int precision = Exporter.PRECISION_DEF;

    public void setPrecision(int p) {
        this.precision = p;
    }

    public int getPrecision() {
        return this.precision;
    }
}
