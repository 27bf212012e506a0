package com.mivalio.util;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;

/** Static helpers on strings and string arrays. */
public class FlStringUtil {
    /** Longest piece of a string kept in one array element by {@link #makeStringArray}. */
    private static final int CHUNK = 60000;

    public static int indexOf(String[] arr, String s) {
        if (arr != null)
            for (int i = 0; i < arr.length; i++)
                if (arr[i] == null ? s == null : arr[i].equals(s))
                    return i;
        return -1;
    }

    public static int indexOfIgnoreCase(String[] arr, String s) {
        if (arr != null)
            for (int i = 0; i < arr.length; i++)
                if (arr[i] != null && arr[i].equalsIgnoreCase(s))
                    return i;
        return -1;
    }

    public static boolean contains(String[] arr, String s) {
        return indexOf(arr, s) >= 0;
    }

    /** The entry of <code>arr</code> equal to <code>s</code> ignoring case, or null. */
    public static String constainsIgnoreCase(String[] arr, String s) {
        int i = indexOfIgnoreCase(arr, s);
        return i < 0 ? null : arr[i];
    }

    /** Every index of <code>s</code> in <code>arr</code>. */
    public static int[] find(String[] arr, String s) {
        FlIntList res = new FlIntList();
        for (int i = 0; i < arr.length; i++)
            if (arr[i].equals(s))
                res.add(i);
        return res.toArray();
    }

    public static boolean equals(String[] a, String[] b) {
        return java.util.Arrays.equals(a, b);
    }

    /** <code>arr</code> with <code>s</code> inserted at <code>pos</code>. */
    public static String[] addString(String[] arr, String s, int pos) {
        String[] res = new String[arr.length + 1];
        System.arraycopy(arr, 0, res, 0, pos);
        res[pos] = s;
        System.arraycopy(arr, pos, res, pos + 1, arr.length - pos);
        return res;
    }

    /** <code>arr</code> without the element at <code>pos</code>. */
    public static String[] removeString(String[] arr, int pos) {
        String[] res = new String[arr.length - 1];
        System.arraycopy(arr, 0, res, 0, pos);
        System.arraycopy(arr, pos + 1, res, pos, arr.length - pos - 1);
        return res;
    }

    /** The first <code>n</code> elements. */
    public static String[] truncate(String[] arr, int n) {
        String[] res = new String[n];
        System.arraycopy(arr, 0, res, 0, n);
        return res;
    }

    public static String[] merge(String[] a, String[] b) {
        return merge(new String[][] {a, b});
    }

    /** All arrays one after the other (null arrays count as empty). */
    public static String[] merge(String[][] arrs) {
        ArrayList<String> res = new ArrayList<String>();
        for (int i = 0; i < arrs.length; i++)
            if (arrs[i] != null)
                for (int j = 0; j < arrs[i].length; j++)
                    res.add(arrs[i][j]);
        return res.toArray(new String[res.size()]);
    }

    /** The strings of all arrays, each once, in first-seen order. */
    public static String[] unique(String[][] arrs) {
        LinkedHashSet<String> res = new LinkedHashSet<String>();
        String[] all = merge(arrs);
        for (int i = 0; i < all.length; i++)
            res.add(all[i]);
        return res.toArray(new String[res.size()]);
    }

    /** The distinct elements of <code>a</code> not in <code>b</code>, in the order of <code>a</code>. */
    public static String[] setDiff(String[] a, String[] b) {
        LinkedHashSet<String> res = new LinkedHashSet<String>();
        for (int i = 0; i < a.length; i++)
            if (!contains(b, a[i]))
                res.add(a[i]);
        return res.toArray(new String[res.size()]);
    }

    /** The same as setDiff (the name some callers use). */
    public static String[] setDiff2(String[] a, String[] b) {
        return setDiff(a, b);
    }

    /** Each element of <code>arr</code> followed by <code>suffix</code> ("u" and "t" give "ut"). */
    public static String[] append(String suffix, String[] arr) {
        String[] res = new String[arr.length];
        for (int i = 0; i < arr.length; i++)
            res[i] = arr[i] + suffix;
        return res;
    }

    public static String[] arrayInd(String[] arr, int[] ind) {
        String[] res = new String[ind.length];
        for (int i = 0; i < ind.length; i++)
            res[i] = arr[ind[i]];
        return res;
    }

    public static String[] copy(String[] arr) {
        return arr.clone();
    }

    public static String[][] copy(String[][] arr) {
        String[][] res = new String[arr.length][];
        for (int i = 0; i < arr.length; i++)
            res[i] = arr[i] == null ? null : arr[i].clone();
        return res;
    }

    /** Each string upper-cased; a null entry (an unset cell) stays null. */
    public static String[] toUpperCase(String[] arr) {
        String[] res = new String[arr.length];
        for (int i = 0; i < arr.length; i++)
            res[i] = arr[i] == null ? null : arr[i].toUpperCase();
        return res;
    }

    public static String firstLetterToUpper(String s) {
        return s.length() == 0 ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1);
    }

    /** Replaces every occurrence of <code>from</code>. */
    public static String strReplace(String s, String from, String to) {
        return from.length() == 0 ? s : s.replace(from, to);
    }

    /** Replaces the last occurrence of <code>from</code>. */
    public static String strReplaceLast(String s, String from, String to) {
        int i = s.lastIndexOf(from);
        return i < 0 ? s : s.substring(0, i) + to + s.substring(i + from.length());
    }

    /** The whitespace-separated words of <code>s</code>. */
    public static String[] strSplit(String s) {
        String t = s.trim();
        return t.length() == 0 ? new String[0] : t.split("\\s+");
    }

    /** The pieces of <code>s</code> between the separators <code>sep</code> (a char code, e.g. 44 for ','). */
    public static String[] strSplit(String s, int sep) {
        ArrayList<String> res = new ArrayList<String>();
        int start = 0;
        for (int i = 0; i <= s.length(); i++)
            if (i == s.length() || s.charAt(i) == sep) {
                res.add(s.substring(start, i));
                start = i + 1;
            }
        return res.toArray(new String[res.size()]);
    }

    public static String[] strSplit(String s, char sep) {
        return strSplit(s, (int) sep);
    }

    /** The comma-separated pieces of <code>s</code>, not splitting inside brackets or quotes. */
    public static String[] strSplitBalanced(String s) {
        ArrayList<String> res = new ArrayList<String>();
        int depth = 0, start = 0;
        boolean quoted = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'')
                quoted = !quoted;
            else if (!quoted && (c == '(' || c == '[' || c == '{'))
                depth++;
            else if (!quoted && (c == ')' || c == ']' || c == '}'))
                depth--;
            else if (!quoted && depth == 0 && c == ',') {
                res.add(s.substring(start, i).trim());
                start = i + 1;
            }
        }
        if (s.trim().length() > 0)
            res.add(s.substring(start).trim());
        return res.toArray(new String[res.size()]);
    }

    /**
     * Splits a name with numbers ("RECT20X30") into its word parts and its numbers:
     * <code>{{"RECT", "X"}, {"20", "30"}}</code>.
     */
    public static String[][] strSplitNumbers(String s) {
        ArrayList<String> words = new ArrayList<String>(), nums = new ArrayList<String>();
        int i = 0;
        while (i < s.length()) {
            int j = i;
            boolean num = Character.isDigit(s.charAt(i)) || s.charAt(i) == '.';
            while (j < s.length() && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.') == num)
                j++;
            (num ? nums : words).add(s.substring(i, j));
            i = j;
        }
        return new String[][] {words.toArray(new String[words.size()]), nums.toArray(new String[nums.size()])};
    }

    /** The name without its trailing digits ("blk12" gives "blk"), as a label prefix. */
    public static String stringPrefix(String s) {
        int i = s.length();
        while (i > 0 && Character.isDigit(s.charAt(i - 1)))
            i--;
        return s.substring(0, i);
    }

    /** A letter followed by letters, digits and underscores. */
    public static boolean isVariableName(String s) {
        if (s == null || s.length() == 0 || !Character.isLetter(s.charAt(0)))
            return false;
        for (int i = 1; i < s.length(); i++)
            if (!Character.isLetterOrDigit(s.charAt(i)) && s.charAt(i) != '_')
                return false;
        return true;
    }

    public static String onOff(boolean on) {
        return on ? "on" : "off";
    }

    /** The extension of the file's name with its dot (".dxf"), or "" if it has none. */
    public static String getExtension(File file) {
        String name = file.getName();
        int i = name.lastIndexOf('.');
        return i <= 0 ? "" : name.substring(i);
    }

    /** The expression with element-wise operators (".*", "./", ".^") as MATLAB needs for vectors. */
    public static String convertExprToMatlab(String expr) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < expr.length(); i++) {
            char c = expr.charAt(i);
            if ((c == '*' || c == '/' || c == '^') && (i == 0 || expr.charAt(i - 1) != '.'))
                sb.append('.');
            sb.append(c);
        }
        return sb.toString();
    }

    /** A long string cut into pieces short enough for a stream's string record. */
    public static String[] makeStringArray(String s) {
        int n = Math.max(1, (s.length() + CHUNK - 1) / CHUNK);
        String[] res = new String[n];
        for (int i = 0; i < n; i++)
            res[i] = s.substring(i * CHUNK, Math.min(s.length(), (i + 1) * CHUNK));
        return res;
    }

    /** The pieces joined again (see {@link #makeStringArray}). */
    public static String concat(String[] pieces) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < pieces.length; i++)
            sb.append(pieces[i]);
        return sb.toString();
    }

    public static String valueOf(int i) {
        return Integer.toString(i);
    }

    /** The shortest text that reads back as <code>d</code>: "2" for 2.0, "1.5e-7" for 1.5E-7. */
    public static String valueOf(double d) {
        if (d == Math.rint(d) && Math.abs(d) < 1e15)
            return Long.toString((long) d);
        return Double.toString(d).replace("E", "e");
    }

    public static String[] valueOf(double[] d) {
        String[] res = new String[d.length];
        for (int i = 0; i < d.length; i++)
            res[i] = valueOf(d[i]);
        return res;
    }

    public static String[][] valueOf(double[][] d) {
        String[][] res = new String[d.length][];
        for (int i = 0; i < d.length; i++)
            res[i] = valueOf(d[i]);
        return res;
    }
}
