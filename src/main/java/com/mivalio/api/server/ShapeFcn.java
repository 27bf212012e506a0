/*
 * Parses a shape-function expression into an element name and an ordered map of named parameters,
 * and writes it back with every parameter named. getShapeObj checks the name(...) form, then split
 * cuts the argument text at top-level commas. Each argument becomes a 'name',value pair, a {...}
 * coordinate list stored as "sdim", or the next positional slot, and value converts its text. The
 * map keeps insertion order, which toMatlab follows, and the setters replace entries in place.
 */
package com.mivalio.api.server;

import com.mivalio.util.FlException;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * A shape function expression such as shlag(2,'u') or shlag('order',2,'basename','u'): the
 * element name and its parameters. Positional arguments are, in order, the element's order and
 * basename (the dependent variable), and for shuwhelm the wave number; a cell {...} argument gives
 * the coordinate names.
 */
public class ShapeFcn {
    /**
     * Positional slot names, filled left to right; a fourth positional argument is rejected.
     */
    private static final String[] POSITIONAL = {"order", "basename", "k"};
    private final String elemName;
    private final LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();

    private ShapeFcn(String elemName) {
        this.elemName = elemName;
    }

    /** Parses a shape function expression for the coordinates sdims. */
    public static ShapeFcn getShapeObj(String[] sdims, String expr) throws FlException {
        String s = expr == null ? "" : expr.trim();
        int open = s.indexOf('(');
        // open <= 0 rejects both a missing parenthesis and an empty element name before it.
        if (open <= 0 || !s.endsWith(")") || !s.startsWith("sh"))
            throw new FlException("Invalid_shape_function#" + expr);
        ShapeFcn f = new ShapeFcn(s.substring(0, open).trim());
        ArrayList<String> args = split(s.substring(open + 1, s.length() - 1));
        int pos = 0;
        for (int i = 0; i < args.size(); i++) {
            String a = args.get(i).trim();
            // shlag(2,'u','frame','ref') traces so: 2 fills order (pos becomes 1); 'u' is no
            // parameter name, so isQuotedValueSlot makes it the positional basename; 'frame' is a
            // name, so it pairs with 'ref'.
            if (a.startsWith("'") && i + 1 < args.size() && !isQuotedValueSlot(f, pos, a)) {
                f.params.put(unquote(a), value(args.get(++i).trim()));
            } else if (a.startsWith("{")) {
                f.params.put("sdim", value(a));
            } else if (pos < POSITIONAL.length) {
                f.params.put(POSITIONAL[pos++], value(a));
            } else {
                throw new FlException("Invalid_shape_function#" + expr);
            }
        }
        // The order must end up an Integer; a missing, quoted or non-integer order fails here, so
        // getSOrder can cast safely afterwards.
        if (!(f.params.get("order") instanceof Integer))
            throw new FlException("Invalid_shape_function#" + expr);
        // ndir of shuwhelm defaults to the order; toMatlab leaves it out again while the two stay
        // equal.
        if (f.elemName.equals("shuwhelm") && !f.params.containsKey("ndir"))
            f.params.put("ndir", f.params.get("order"));
        return f;
    }

    /** A quoted text is a value (not a parameter name) where a positional text is due. */
    private static boolean isQuotedValueSlot(ShapeFcn f, int pos, String a) {
        // With pos == 0 a quoted text is always read as a parameter name, so the order can never
        // be given as quoted text.
        String n = unquote(a);
        return pos > 0 && pos < POSITIONAL.length && !(n.equals("order") || n.equals("basename")
            || n.equals("frame") || n.equals("ndir") || n.equals("k") || n.equals("sdim"));
    }

    /**
     * depth counts both round and curly brackets, and apostrophes toggle the quote state, so
     * commas inside either are kept. A blank last piece is dropped: "2," gives one argument and an
     * empty text gives none.
     */
    private static ArrayList<String> split(String s) {
        ArrayList<String> r = new ArrayList<String>();
        int depth = 0;
        boolean quote = false;
        StringBuilder cur = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\'')
                quote = !quote;
            else if (!quote && (c == '(' || c == '{'))
                depth++;
            else if (!quote && (c == ')' || c == '}'))
                depth--;
            if (c == ',' && depth == 0 && !quote) {
                r.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        if (cur.toString().trim().length() > 0)
            r.add(cur.toString());
        return r;
    }

    private static String unquote(String s) {
        return s.startsWith("'") && s.endsWith("'") && s.length() >= 2 ? s.substring(1, s.length() - 1) : s;
    }

    /**
     * Quoted text is unquoted, {...} becomes a String[] of unquoted items, integer text an
     * Integer; anything else stays raw text, e.g. 2.5 stays the String "2.5".
     */
    private static Object value(String s) {
        if (s.startsWith("'"))
            return unquote(s);
        if (s.startsWith("{")) {
            ArrayList<String> l = split(s.substring(1, s.length() - 1));
            String[] r = new String[l.size()];
            for (int i = 0; i < r.length; i++)
                r[i] = unquote(l.get(i).trim());
            return r;
        }
        try {
            return Integer.valueOf(s);
        } catch (NumberFormatException e) {
            return s;
        }
    }

    public String getElemName() {
        return elemName;
    }

    /** Same as getSOrder(). */
    public int getShapeOrder() {
        return getSOrder();
    }

    /** The order of the shape function. */
    public int getSOrder() {
        return ((Integer) params.get("order")).intValue();
    }

    /** A parameter as the given type (Integer for int), null if it is not set. */
    public Object getParamValue(String name, Class type) {
        Object v = params.get(name);
        if (v == null)
            return null;
        // Asking for an int when the stored value is text parses that text, throwing
        // NumberFormatException if it is not an integer.
        if ((type == int.class || type == Integer.class) && !(v instanceof Integer))
            return Integer.valueOf(v.toString());
        if (type == String.class)
            return v.toString();
        return v;
    }

    public void setParam(String name, int value) {
        params.put(name, Integer.valueOf(value));
    }

    public void setParam(String name, String value) {
        params.put(name, value);
    }

    /** The expression, with every parameter given by name. */
    public String toMatlab() {
        StringBuilder sb = new StringBuilder(elemName).append('(');
        boolean first = true;
        for (String n : params.keySet()) {
            if (elemName.equals("shuwhelm") && n.equals("ndir") && params.get(n).equals(params.get("order")))
                continue;
            Object v = params.get(n);
            // Each entry is written as 'name',value, e.g. order 2 and basename u give
            // shlag('order',2,'basename','u').
            sb.append(first ? "" : ",").append('\'').append(n).append("',");
            if (v instanceof Integer)
                sb.append(v);
            else if (v instanceof String[]) {
                sb.append('{');
                String[] a = (String[]) v;
                for (int i = 0; i < a.length; i++)
                    sb.append(i > 0 ? "," : "").append('\'').append(a[i]).append('\'');
                sb.append('}');
            } else
                sb.append('\'').append(v).append('\'');
            first = false;
        }
        return sb.append(')').toString();
    }
}
