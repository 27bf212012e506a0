package com.mivalio.api.server;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * A named coefficient of an equation: one value per domain group, a default value for groups
 * without their own, and optional defaults per domain type (interior boundaries 3, pair
 * boundaries 50). get(i) returns the stored value itself, so callers may change it in place;
 * a group beyond the stored ones is filled with copies of the default first.
 */
public class Coeff implements Cloneable, Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final CoeffSpec spec;
    private ArrayList<CoeffValue> values = new ArrayList<CoeffValue>();
    private CoeffValue def;
    private HashMap<Integer, CoeffValue> typeDefaults = new HashMap<Integer, CoeffValue>();

    public Coeff(String name, CoeffSpec spec) {
        this.name = name;
        this.spec = spec;
        this.def = spec.defaultValue();
    }

    /** A coefficient whose default is the given value instead of the spec's. */
    public Coeff(String name, CoeffSpec spec, CoeffValue def) {
        this.name = name;
        this.spec = spec;
        this.def = def;
    }

    public String getName() {
        return name;
    }

    public CoeffSpec getSpec() {
        return spec;
    }

    /** Number of groups with a stored value. */
    public int length() {
        return values.size();
    }

    public CoeffValue get(int i) {
        while (values.size() <= i)
            values.add((CoeffValue) def.clone());
        return values.get(i);
    }

    /** Stores a copy of v for group i (callers pass the default or another group's value). */
    public void set(int i, CoeffValue v) {
        get(i);
        values.set(i, (CoeffValue) v.clone());
    }

    public CoeffValue getDefault() {
        return def;
    }

    public void setDefault(CoeffValue v) {
        def = v;
    }

    /** The default of a domain type; the plain default where the type has none of its own. */
    public CoeffValue getDefault(int domainType) {
        CoeffValue v = typeDefaults.get(Integer.valueOf(domainType));
        return v != null ? v : def;
    }

    /** The default of the type the classifier gave a domain; a copy, ready to be stored. */
    public CoeffValue getDefault(int domainType, DomainClassifier classifier) {
        return (CoeffValue) getDefault(domainType).clone();
    }

    public void setDefault(int domainType, CoeffValue v) {
        typeDefaults.put(Integer.valueOf(domainType), v);
    }

    /**
     * Rebuilds the values so that new group g holds a copy of old group map[g]; a negative or
     * missing old group gets the default.
     */
    public void reorder(int[] map) {
        ArrayList<CoeffValue> n = new ArrayList<CoeffValue>(map.length);
        for (int g = 0; g < map.length; g++) {
            int o = map[g];
            n.add((CoeffValue) (o >= 0 && o < values.size() ? values.get(o) : def).clone());
        }
        values = n;
    }

    /** Appends a group holding the default (or the default of a domain type); returns its index. */
    int addGroup(int domainType) {
        values.add((CoeffValue) getDefault(domainType).clone());
        return values.size() - 1;
    }

    /**
     * Checks an imported coefficient: every group must have as many rows as the default. A single
     * value expands to the default's shape (the diagonal of a square matrix, else every row);
     * other groups that differ are reported to the importer and refilled from the default.
     */
    public void verifyExpand(XFemImporter importer, String context) {
        for (int i = 0; i < values.size(); i++) {
            CoeffValue v = values.get(i);
            if (v.length() == 1 && v.length(0) == 1 && def.length() > 1) {
                int m = (int) Math.round(Math.sqrt(def.length()));
                String[][] r = new String[def.length()][];
                for (int k = 0; k < r.length; k++)
                    r[k] = new String[] {m * m != r.length || k % (m + 1) == 0 ? v.getPlain(0, 0) : "0"};
                values.set(i, new CoeffValue(r));
            } else if (v.length() != def.length()) {
                importer.error("X_must_have_the_same_length_as_Y#" + context + "{" + (i + 1) + "}#"
                    + def.length());
                values.set(i, (CoeffValue) def.clone());
            }
        }
    }

    public Object clone() {
        try {
            Coeff c = (Coeff) super.clone();
            c.values = new ArrayList<CoeffValue>();
            for (int i = 0; i < values.size(); i++)
                c.values.add((CoeffValue) values.get(i).clone());
            c.def = (CoeffValue) def.clone();
            c.typeDefaults = new HashMap<Integer, CoeffValue>();
            for (Integer k : typeDefaults.keySet()) {
                CoeffValue v = typeDefaults.get(k);
                c.typeDefaults.put(k, v != null ? (CoeffValue) v.clone() : null);
            }
            return c;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    /** name = {group 0, group 1, ...}, each group (row;row;...) with the entries of a row by commas. */
    public String toString() {
        StringBuilder sb = new StringBuilder(name).append(" = {");
        for (int i = 0; i < values.size(); i++) {
            sb.append(i > 0 ? ", " : "").append('(');
            String[][] rows = values.get(i).rows();
            for (int r = 0; r < rows.length; r++)
                sb.append(r > 0 ? ";" : "").append(String.join(",", rows[r]));
            sb.append(')');
        }
        return sb.append("}").toString();
    }
}
