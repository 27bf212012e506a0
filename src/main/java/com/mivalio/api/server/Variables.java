package com.mivalio.api.server;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Named variables (constants, expressions, vectors of components) in the order they were set,
 * each with an optional description and the unit of its quantity (a quantity name such as
 * "pressure", or powers of the eight base dimensions).
 */
public class Variables implements Cloneable, Serializable {
    private static final long serialVersionUID = 1L;
    private LinkedHashMap<String, String[]> values = new LinkedHashMap<String, String[]>();
    private LinkedHashMap<String, String> descr = new LinkedHashMap<String, String>();
    private LinkedHashMap<String, String> dims = new LinkedHashMap<String, String>();
    private LinkedHashMap<String, int[]> powers = new LinkedHashMap<String, int[]>();

    public void set(String name, String value) {
        values.put(name, new String[] {value});
    }

    public void set(String name, String value, String description) {
        set(name, value);
        descr.put(name, description);
    }

    /** A vector variable: its component expressions. */
    public void set(String name, String[] components) {
        values.put(name, components.clone());
    }

    public void remove(String name) {
        values.remove(name);
        descr.remove(name);
        dims.remove(name);
        powers.remove(name);
    }

    public boolean contains(String name) {
        return values.containsKey(name);
    }

    public int size() {
        return values.size();
    }

    public String[] getNames() {
        return values.keySet().toArray(new String[0]);
    }

    /** The name of variable i, in the order set. */
    public String getShortName(int i) {
        return new ArrayList<String>(values.keySet()).get(i);
    }

    /** The value of a scalar variable (the first component of a vector); null if unknown. */
    public String getScalarValue(String name) {
        String[] v = values.get(name);
        return v == null || v.length == 0 ? null : v[0];
    }

    public String[] getVectorValue(String name) {
        String[] v = values.get(name);
        return v == null ? null : v.clone();
    }

    public String getDescr(String name) {
        return descr.get(name);
    }

    /** Sets the quantity of the variable's unit, e.g. "pressure". */
    public void setDimension(String name, String quantity) {
        dims.put(name, quantity);
    }

    public String getDimension(String name) {
        return dims.get(name);
    }

    /** Sets the unit as powers of the eight base dimensions. */
    public void setBaseDimPowers(String name, int[] p) {
        powers.put(name, p.clone());
    }

    /** Adds (replacing equal names) the variables of another set. */
    void addAll(Variables v) {
        for (String n : v.values.keySet()) {
            values.put(n, v.values.get(n));
            if (v.descr.containsKey(n))
                descr.put(n, v.descr.get(n));
            if (v.dims.containsKey(n))
                dims.put(n, v.dims.get(n));
            if (v.powers.containsKey(n))
                powers.put(n, v.powers.get(n));
        }
    }

    public Object clone() {
        try {
            Variables v = (Variables) super.clone();
            v.values = new LinkedHashMap<String, String[]>(values);
            v.descr = new LinkedHashMap<String, String>(descr);
            v.dims = new LinkedHashMap<String, String>(dims);
            v.powers = new LinkedHashMap<String, int[]>(powers);
            return v;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    /** One line per variable: name = value (components joined by commas). */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (String n : values.keySet())
            sb.append(n).append(" = ").append(String.join(",", values.get(n))).append('\n');
        return sb.toString();
    }
}
