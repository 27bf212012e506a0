package com.mivalio.api.server;

import com.mivalio.parser.ModelFileNode;
import com.mivalio.util.FlLogger;
import com.mivalio.util.FlVersion;

/**
 * Reads a model saved by an earlier version: the version that saved it, whether the model goes to
 * the desktop (or to a script); problems found while converting it are logged instead of
 * stopping the load.
 */
public class ModelImporter {
    private final FlVersion version;
    private final boolean toGUI;
    private final java.util.ArrayList<String> errors = new java.util.ArrayList<String>();

    public ModelImporter(FlVersion version, boolean toGUI) {
        this.version = version;
        this.toGUI = toGUI;
    }

    /** The version that saved the model, null if unknown. */
    public FlVersion getMivalioVersion() {
        return version;
    }

    /** Whether the model is read into the desktop. */
    public boolean toGUI() {
        return toGUI;
    }

    /** Logs and keeps a problem (a message key with #-separated arguments). */
    public void error(String message) {
        errors.add(message);
        FlLogger.println("Model_import: " + message);
    }

    /** The problems found so far, for the user to see. */
    public String[] getErrors() {
        return errors.toArray(new String[0]);
    }

    /** The items of an array node, row by row. */
    static ModelFileNode[] items(ModelFileNode node) {
        java.util.ArrayList<ModelFileNode> r = new java.util.ArrayList<ModelFileNode>();
        if (!node.isArray() && !node.isMatrix()) {
            r.add(node);
        } else {
            for (int i = 0; i < node.jjtGetNumChildren(); i++) {
                ModelFileNode row = node.jjtGetChild(i);
                for (int j = 0; j < row.jjtGetNumChildren(); j++)
                    r.add(row.jjtGetChild(j));
            }
        }
        return r.toArray(new ModelFileNode[0]);
    }

    /** The number of items of an array node (1 for a single value). */
    public int matrixLength(ModelFileNode node, String context) {
        return items(node).length;
    }

    /** Item k of an array node, row by row. */
    public ModelFileNode getCellItem(ModelFileNode node, int k) {
        return items(node)[k];
    }

    /** The strings of a cell array (or single string); other items are reported and read as def. */
    public String[] getCellString(ModelFileNode node, String def, String context) {
        ModelFileNode[] it = items(node);
        String[] r = new String[it.length];
        for (int i = 0; i < it.length; i++) {
            if (it[i].isString()) {
                r[i] = it[i].getValue();
            } else {
                error("must_be_a_cell_array_of_strings#" + context);
                r[i] = def;
            }
        }
        return r;
    }

    /** Whether a node is a single integer. */
    public boolean isInteger(ModelFileNode node) {
        if (node.isArray() || node.isMatrix() || node.isString())
            return false;
        try {
            Integer.parseInt(node.getValue().trim());
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** A single integer plus offset; a node that is none is reported and read as offset. */
    public int getInteger(ModelFileNode node, int offset, String context) {
        if (!isInteger(node)) {
            error("must_be_an_integer#" + context);
            return offset;
        }
        return Integer.parseInt(node.getValue().trim()) + offset;
    }

    /** The integers of a matrix, column by column, plus offset; others are reported and read as def. */
    public int[] getIntVector(ModelFileNode node, int offset, Integer def, String context) {
        double[] d = getDoubleVector(node, Double.valueOf(def.doubleValue()), context);
        int[] r = new int[d.length];
        for (int i = 0; i < d.length; i++) {
            if (d[i] != Math.rint(d[i]))
                error("must_be_an_integer_vector#" + context);
            r[i] = (int) Math.rint(d[i]) + offset;
        }
        return r;
    }

    /** The numbers of a matrix, column by column; items that are none are reported and read as def. */
    public double[] getDoubleVector(ModelFileNode node, Double def, String context) {
        if (!node.isArray() && !node.isMatrix())
            return new double[] {number(node, def, context)};
        int m = node.jjtGetNumChildren();
        int n = m == 0 ? 0 : node.jjtGetChild(0).jjtGetNumChildren();
        double[] r = new double[m * n];
        for (int i = 0; i < m; i++) {
            ModelFileNode row = node.jjtGetChild(i);
            for (int j = 0; j < n && j < row.jjtGetNumChildren(); j++)
                r[j * m + i] = number(row.jjtGetChild(j), def, context);
        }
        return r;
    }

    private double number(ModelFileNode node, Double def, String context) {
        try {
            return Double.parseDouble(node.getValue().trim());
        } catch (RuntimeException e) {
            error("must_be_a_numeric_matrix#" + context);
            return def.doubleValue();
        }
    }

}
