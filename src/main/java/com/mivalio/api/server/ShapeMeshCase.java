package com.mivalio.api.server;

import java.util.ArrayList;

/**
 * The shape functions per mesh case of an application mode: case k holds the distinct shape
 * functions (expressions such as shlag(2,'u')) that the domain groups use in mesh case k (row k
 * of their shape value, or the first row where a group has fewer).
 */
public class ShapeMeshCase extends MeshCase {
    private static final long serialVersionUID = 1L;
    /** The settings whose shape functions set() rewrites; null in a clone. */
    private transient ApplEqu equ;

    ShapeMeshCase(ApplEqu equ) {
        this.equ = equ;
        int n = 1;
        Coeff shape = equ == null ? null : equ.get("shape");
        for (int g = 0; shape != null && g < equ.length(); g++)
            n = Math.max(n, shape.get(g).length());
        for (int k = 0; k < n; k++) {
            ArrayList<String> l = new ArrayList<String>();
            for (int g = 0; shape != null && g < equ.length(); g++) {
                CoeffValue v = shape.get(g);
                if (v.length() == 0)
                    continue;
                String[] row = v.getPlain(Math.min(k, v.length() - 1));
                for (int j = 0; j < row.length; j++)
                    if (!l.contains(row[j]))
                        l.add(row[j]);
            }
            setCase(k, l.toArray(new String[0]));
            add(k, k);
        }
    }

    /**
     * Replaces the shape functions of case k: every group's use of the i-th function of the case
     * becomes shapes[i].
     */
    public void set(int k, String[] shapes) {
        String[] old = (String[]) getCase(k);
        Coeff shape = equ == null ? null : equ.get("shape");
        for (int g = 0; shape != null && g < equ.length(); g++) {
            CoeffValue v = shape.get(g);
            if (k >= v.length())
                continue;
            for (int j = 0; j < v.length(k); j++) {
                int i = java.util.Arrays.asList(old).indexOf(v.getPlain(k, j));
                if (i >= 0 && i < shapes.length)
                    v.set(k, j, shapes[i]);
            }
        }
        setCase(k, shapes.clone());
    }

    /** A copy of the cases that no longer writes into the mode's settings. */
    public Object clone() {
        ShapeMeshCase c = (ShapeMeshCase) super.clone();
        c.equ = null;
        return c;
    }
}
