package com.mivalio.api.server;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.TreeMap;

/**
 * An element of a model's equation system beyond the PDE: a type name (the element class, e.g.
 * "elconst", "elcplscalar", "elinv"), named parameters, and coefficient sets (Equ) on the entity
 * dimensions it acts on, optionally of another geometry.
 */
public class Elem implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String name;
    private final LinkedHashMap<String, Object> params = new LinkedHashMap<String, Object>();
    private final TreeMap<Integer, Equ> equs = new TreeMap<Integer, Equ>();
    private int geom = -1;

    public Elem(String name) {
        this.name = name;
    }

    /** The element type. */
    public String getName() {
        return name;
    }

    /** Sets a parameter (a text value). */
    public void addVar(String key, String value) {
        params.put(key, value);
    }

    /** Sets a parameter (a list of text values). */
    public void addVar(String key, String[] values) {
        params.put(key, values.clone());
    }

    /** Sets a parameter of any kind (maps, numbers, lists). */
    protected void setParam(String key, Object value) {
        params.put(key, value);
    }

    protected Object getParam(String key) {
        return params.get(key);
    }

    /** The coefficients of the element on an entity dimension. */
    public void addEqu(Equ equ, int edim) {
        equs.put(Integer.valueOf(edim), equ);
    }

    public Equ getEqu(int edim) {
        return equs.get(Integer.valueOf(edim));
    }

    /** The geometry the element reads from (-1: its own). */
    public void setGeom(int geom) {
        this.geom = geom;
    }

    public int getGeom() {
        return geom;
    }

    /** Zeroes the coefficients of groups of the element's coefficient sets that no entity uses. */
    void zeroOutSources(Fem fem) {
        for (Equ e : equs.values()) {
            boolean[] unused = new boolean[e.length()];
            java.util.Arrays.fill(unused, true);
            int[] ind = e.getInd();
            boolean any = false;
            for (int i = 0; i < ind.length; i++)
                if (ind[i] >= 0 && ind[i] < unused.length)
                    unused[ind[i]] = false;
            for (int g = 0; g < unused.length; g++)
                any |= unused[g];
            if (any) // only where some group is unused (a subclass may zero more than asked)
                e.zeroOut(fem, unused, null);
        }
    }

    /** The element as text: type, geometry, parameters, then each coefficient set. */
    public String toString() {
        StringBuilder sb = new StringBuilder(name);
        if (geom >= 0)
            sb.append(" geom=").append(geom + 1);
        for (String k : params.keySet()) {
            Object v = params.get(k);
            sb.append(' ').append(k).append('=');
            if (v instanceof String[])
                sb.append(java.util.Arrays.toString((String[]) v));
            else if (v instanceof int[])
                sb.append(java.util.Arrays.toString((int[]) v));
            else
                sb.append(v);
        }
        for (Integer k : equs.keySet())
            sb.append("\n equ[").append(k).append("] ").append(equs.get(k).toString().replace("\n", "\n  "));
        return sb.toString();
    }

    /** The coefficient sets of the element, by entity dimension. */
    ArrayList<Equ> getEqus() {
        return new ArrayList<Equ>(equs.values());
    }
}
