package com.mivalio.util;

/**
 * Builds the MATLAB text of the model script that each command adds to the history: arrays, cell
 * arrays, calls and calls with property/value pairs.
 */
public class CommandUtil {
    private static final String CONT = ", ...\n  ";

    public static String delimitedString(String[] arr, String delim) {
        return String.join(delim, arr);
    }

    public static String delimitedString(int[] arr, String delim) {
        String[] s = new String[arr.length];
        for (int i = 0; i < arr.length; i++)
            s[i] = Integer.toString(arr[i]);
        return delimitedString(s, delim);
    }

    public static String delimitedString(double[] arr, String delim) {
        return delimitedString(FlStringUtil.valueOf(arr), delim);
    }

    /** "[a,b,c]". */
    public static String array(String[] arr) {
        return "[" + delimitedString(arr, ",") + "]";
    }

    /** "[1 2 3]". */
    public static String array(int[] arr) {
        return "[" + delimitedString(arr, " ") + "]";
    }

    /** "[a,b,c]", as the String form: a command writes its numbers or its expressions alike. */
    public static String array(double[] arr) {
        return "[" + delimitedString(arr, ",") + "]";
    }

    /** "[1 2;3 4]", rows separated by semicolons. */
    public static String array(double[][] m) {
        return matrix(m);
    }

    public static String matrix(double[][] m) {
        String[] rows = new String[m.length];
        for (int i = 0; i < m.length; i++)
            rows[i] = delimitedString(m[i], " ");
        return "[" + delimitedString(rows, ";") + "]";
    }

    /**
     * "[1 2 3]"; if <code>wrap</code>, continued on a new line (after ", ...") when the line
     * from the column in <code>col</code> gets too long.
     */
    public static String array(int[] arr, boolean wrap, ScriptColumn col) {
        return array(arr, wrap, col, null);
    }

    /** As above, continuing lines with <code>delim</code> (which includes the line break). */
    public static String array(int[] arr, boolean wrap, ScriptColumn col, String delim) {
        String[] s = new String[arr.length];
        for (int i = 0; i < arr.length; i++)
            s[i] = Integer.toString(arr[i]);
        return join("[", s, " ", "]", wrap, col, delim);
    }

    public static String array(double[] arr, boolean wrap, ScriptColumn col, String delim) {
        return join("[", FlStringUtil.valueOf(arr), " ", "]", wrap, col, delim);
    }

    /** "{a,b}" (names of script variables). */
    public static String cellArray(String[] arr) {
        return "{" + delimitedString(arr, ",") + "}";
    }

    public static String cellArray(String[] arr, boolean wrap, ScriptColumn col) {
        return join("{", arr, ",", "}", wrap, col, null);
    }

    /** "{'a','b'}". */
    public static String cellArrayOfStrings(String[] arr) {
        return "{" + delimitedString(quoted(arr), ",") + "}";
    }

    public static String cellArrayOfStrings(String[][] arr) {
        String[] s = new String[arr.length];
        for (int i = 0; i < arr.length; i++)
            s[i] = cellArrayOfStrings(arr[i]);
        return "{" + delimitedString(s, ",") + "}";
    }

    public static String cellArrayOfStrings(String[] arr, boolean wrap, ScriptColumn col) {
        return join("{", quoted(arr), ",", "}", wrap, col, null);
    }

    /** "{[v1],[v2]}", each element a vector expression. */
    public static String cellArrayOfVectors(String[] arr) {
        String[] s = new String[arr.length];
        for (int i = 0; i < arr.length; i++)
            s[i] = "[" + arr[i] + "]";
        return "{" + delimitedString(s, ",") + "}";
    }

    private static String[] quoted(String[] arr) {
        String[] s = new String[arr.length];
        for (int i = 0; i < arr.length; i++)
            s[i] = "'" + arr[i].replace("'", "''") + "'";
        return s;
    }

    private static String join(String open, String[] items, String sep, String close, boolean wrap, ScriptColumn col, String delim) {
        if (delim == null) {
            StringBuilder d = new StringBuilder(",...\n");
            for (int i = 0; i < col.col; i++)
                d.append(' ');
            delim = d.toString();
        }
        int lineStart = delim.lastIndexOf('\n') + 1;
        StringBuilder sb = new StringBuilder(open);
        col.col += open.length();
        for (int i = 0; i < items.length; i++) {
            if (i > 0) {
                if (wrap && col.col + sep.length() + items[i].length() > ScriptColumn.WIDTH) {
                    // the continuation (", ..." and a new line) also separates the elements
                    sb.append(delim);
                    col.col = delim.length() - lineStart;
                } else {
                    sb.append(sep);
                    col.col += sep.length();
                }
            }
            sb.append(items[i]);
            col.col += items[i].length();
        }
        col.col += close.length();
        return sb.append(close).toString();
    }

    /** "name(a1,a2,…)". */
    public static String createCommand(String name, String[] args) {
        return name + "(" + delimitedString(args, ",") + ")";
    }

    /**
     * A call statement with its first <code>nArgs</code> arguments on the first line and each
     * property/value pair that follows on a line of its own.
     */
    public static String wrapCmdPerProp(String name, String[] args, int nArgs) {
        return wrapCmdPerProp(name, args, nArgs, new String[0]);
    }

    /**
     * As above; the values of the properties in <code>longProps</code> (quoted names, e.g.
     * "'plotglobalpar'") are cell arrays continued element by element on further lines.
     */
    public static String wrapCmdPerProp(String name, String[] args, int nArgs, String[] longProps) {
        StringBuilder sb = new StringBuilder(name).append('(');
        int n = Math.min(nArgs, args.length);
        for (int i = 0; i < n; i++)
            sb.append(i > 0 ? "," : "").append(args[i]);
        for (int i = n; i + 1 < args.length; i += 2) {
            sb.append(i > 0 ? CONT : "").append(args[i]).append(',');
            String v = args[i + 1];
            if (FlStringUtil.contains(longProps, args[i]) && v.startsWith("{") && v.endsWith("}"))
                v = "{" + delimitedString(FlStringUtil.strSplitBalanced(v.substring(1, v.length() - 1)), ",...\n    ") + "}";
            sb.append(v);
        }
        if ((args.length - n) % 2 == 1)
            sb.append(args.length > 1 ? "," : "").append(args[args.length - 1]);
        return sb.append(");").toString();
    }
}
