package com.mivalio.api.server;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Cases of something that differs between mesh cases (the meshes, the shape functions): each case
 * holds an object and the numbers of the model's mesh cases that use it.
 */
public class MeshCase implements Cloneable, Serializable {
    private static final long serialVersionUID = 1L;
    private ArrayList<Object> cases = new ArrayList<Object>();
    private ArrayList<int[]> ind = new ArrayList<int[]>();

    public int getNCases() {
        return cases.size();
    }

    public Object getCase(int i) {
        return cases.get(i);
    }

    /** For each case, the mesh case numbers that use it. */
    public int[][] getInd() {
        int[][] r = new int[ind.size()][];
        for (int i = 0; i < r.length; i++)
            r[i] = ind.get(i).clone();
        return r;
    }

    /** The case used by mesh case m, -1 if none. */
    public int getIndFor(int m) {
        for (int i = 0; i < ind.size(); i++)
            for (int j = 0; j < ind.get(i).length; j++)
                if (ind.get(i)[j] == m)
                    return i;
        return -1;
    }

    /** Lets mesh case m use case c; case c is made (holding nothing) if needed. */
    public void add(int m, int c) {
        while (cases.size() <= c) {
            cases.add(null);
            ind.add(new int[0]);
        }
        int[] o = ind.get(c);
        for (int j = 0; j < o.length; j++)
            if (o[j] == m)
                return;
        int[] n = new int[o.length + 1];
        System.arraycopy(o, 0, n, 0, o.length);
        n[o.length] = m;
        ind.set(c, n);
    }

    /** Lets case c hold o (a mesh tag, shape functions); case c is made if needed. */
    public void setCase(int c, Object o) {
        while (cases.size() <= c) {
            cases.add(null);
            ind.add(new int[0]);
        }
        cases.set(c, o);
    }

    /** The case used by the lowest mesh case number. */
    public int getLowestCaseInd() {
        int best = -1;
        int low = Integer.MAX_VALUE;
        for (int i = 0; i < ind.size(); i++)
            for (int j = 0; j < ind.get(i).length; j++)
                if (ind.get(i)[j] < low) {
                    low = ind.get(i)[j];
                    best = i;
                }
        return Math.max(best, 0);
    }

    public Object clone() {
        try {
            MeshCase c = (MeshCase) super.clone();
            c.cases = new ArrayList<Object>(cases);
            c.ind = new ArrayList<int[]>(ind);
            return c;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }
}
