package com.mivalio.api.server;

import com.mivalio.util.FlIntList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Coefficients of one entity dimension (domains, boundaries, edges or points) grouped by domain:
 * ind[d] is the group of domain d (-1 for a domain outside every group), and every coefficient
 * holds one value per group.
 */
public class Equ implements Cloneable, Serializable {
    private static final long serialVersionUID = 1L;
    private final int edim;
    private LinkedHashMap<String, Coeff> coeffs = new LinkedHashMap<String, Coeff>();
    private int[] ind = new int[0];
    private int ngroups;

    public Equ(int edim) {
        this.edim = edim;
    }

    public int getEDim() {
        return edim;
    }

    /** The coefficient of that name, null if there is none. */
    public Coeff get(String name) {
        return coeffs.get(name);
    }

    public void set(String name, Coeff coeff) {
        coeffs.put(name, coeff);
    }

    public void remove(String name) {
        coeffs.remove(name);
    }

    public String[] getNames() {
        return coeffs.keySet().toArray(new String[0]);
    }

    /** The group of each domain; the array itself, not a copy. */
    public int[] getInd() {
        return ind;
    }

    /**
     * Sets the group of each domain; the number of groups follows the highest group used, and
     * every coefficient gets a value (the default) for each group it had none for.
     */
    public void setInd(int[] ind) {
        this.ind = ind.clone();
        int max = -1;
        for (int i = 0; i < ind.length; i++)
            max = Math.max(max, ind[i]);
        ngroups = max + 1;
        for (Coeff c : coeffs.values())
            if (c.length() < ngroups)
                c.get(ngroups - 1);
    }

    /** Number of groups. */
    public int length() {
        return ngroups;
    }

    /** Regroups every coefficient: new group g takes the value of old group map[g]. */
    public void reorder(int[] map) {
        for (Coeff c : coeffs.values())
            c.reorder(map);
        ngroups = map.length;
    }

    /** Adds a group holding the defaults and no domain; returns its index. */
    public int addDefaultIndGroup() {
        return addGroup(0);
    }

    /**
     * Adds a group holding the defaults of a domain type after every stored value (groups that no
     * domain is in, e.g. a coupling's named ones, stay); returns its index.
     */
    int addGroup(int domainType) {
        for (Coeff c : coeffs.values())
            ngroups = Math.max(ngroups, c.length());
        for (Coeff c : coeffs.values()) {
            while (c.length() < ngroups)
                c.get(c.length());
            c.addGroup(domainType);
        }
        return ngroups++;
    }

    /**
     * Sets the values of the flagged groups to zeros of the same shape; coeffs flags the
     * coefficients (in the order of getNames) to zero, null for all.
     */
    public void zeroOut(Fem fem, boolean[] groups, boolean[] coeffs) {
        String[] names = getNames();
        for (int k = 0; k < names.length; k++) {
            if (coeffs != null && (k >= coeffs.length || !coeffs[k]))
                continue;
            Coeff c = get(names[k]);
            for (int g = 0; groups != null && g < groups.length && g < c.length(); g++) {
                if (!groups[g])
                    continue;
                String[][] r = c.get(g).rows();
                for (int i = 0; i < r.length; i++)
                    java.util.Arrays.fill(r[i], "0");
                c.set(g, new CoeffValue(r));
            }
        }
    }

    /** For each domain, whether it belongs to a group. */
    public boolean[] getUsage() {
        boolean[] u = new boolean[ind.length];
        for (int i = 0; i < ind.length; i++)
            u[i] = ind[i] >= 0;
        return u;
    }

    /** The dependent variables the equation is written for; none for a plain coefficient set. */
    public String[] dimCompute() {
        return new String[0];
    }

    /** Removes the groups that no domain uses and numbers the others in order. */
    public void compact() {
        int[] newOf = new int[ngroups];
        Arrays.fill(newOf, -1);
        FlIntList map = new FlIntList();
        for (int i = 0; i < ind.length; i++) {
            if (ind[i] >= 0 && newOf[ind[i]] < 0) {
                newOf[ind[i]] = map.size();
                map.add(ind[i]);
            }
        }
        int[] m = map.toArray();
        Arrays.sort(m);
        for (int g = 0; g < m.length; g++)
            newOf[m[g]] = g;
        int[] n = new int[ind.length];
        for (int i = 0; i < ind.length; i++)
            n[i] = ind[i] < 0 ? -1 : newOf[ind[i]];
        reorder(m);
        ind = n;
    }

    /**
     * Merges groupings of the same domains. Returns the common grouping first (domains that are in
     * no group of any input stay -1), then for each input the map from common groups to its own
     * groups (-1 where that input had none), so reorder(result[k+1]) aligns input k.
     */
    public static int[][] mergeInds(int[][] inds) {
        int n = inds.length == 0 ? 0 : inds[0].length;
        int[] merged = new int[n];
        HashMap<List<Integer>, Integer> seen = new HashMap<List<Integer>, Integer>();
        ArrayList<int[]> keys = new ArrayList<int[]>();
        for (int d = 0; d < n; d++) {
            int[] key = new int[inds.length];
            boolean any = false;
            for (int k = 0; k < inds.length; k++) {
                key[k] = d < inds[k].length ? inds[k][d] : -1;
                any |= key[k] >= 0;
            }
            if (!any) {
                merged[d] = -1;
                continue;
            }
            List<Integer> lk = new ArrayList<Integer>();
            for (int k = 0; k < key.length; k++)
                lk.add(Integer.valueOf(key[k]));
            Integer g = seen.get(lk);
            if (g == null) {
                g = Integer.valueOf(keys.size());
                seen.put(lk, g);
                keys.add(key);
            }
            merged[d] = g.intValue();
        }
        int[][] res = new int[inds.length + 1][];
        res[0] = merged;
        for (int k = 0; k < inds.length; k++) {
            res[k + 1] = new int[keys.size()];
            for (int g = 0; g < keys.size(); g++)
                res[k + 1][g] = keys.get(g)[k];
        }
        return res;
    }

    /**
     * For each group of a grouping, the pairs whose source boundaries (first list) and destination
     * boundaries (second list) lie in that group; a group without such pairs gets null. Only pairs
     * flagged in use count.
     */
    public static FlIntList[][] pairsOfSourceAndDest(Pair[] pairs, boolean[] use, int[] ind, int ngroups) {
        FlIntList[][] res = new FlIntList[2][ngroups];
        for (int p = 0; p < pairs.length; p++) {
            if (use != null && p < use.length && !use[p])
                continue;
            int[][] sides = {pairs[p].getSrcDomains(), pairs[p].getDstDomains()};
            for (int s = 0; s < 2; s++) {
                for (int i = 0; i < sides[s].length; i++) {
                    int d = sides[s][i];
                    if (d < 0 || d >= ind.length || ind[d] < 0)
                        continue;
                    if (res[s][ind[d]] == null)
                        res[s][ind[d]] = new FlIntList();
                    if (!res[s][ind[d]].contains(p))
                        res[s][ind[d]].add(p);
                }
            }
        }
        return res;
    }

    /**
     * Adds pair contributions to group grp: for every name, the value of each pair in srcList taken
     * from src and of each pair in dstList taken from dst (both grouped one group per pair) is
     * added to the group's value, entry by entry. With replace, the group's own value is dropped
     * first.
     */
    public void mergeCoeffs(Equ dst, Equ src, FlIntList srcList, FlIntList dstList, Pair[] pairs,
                            int grp, String[] names, boolean replace) {
        for (int i = 0; i < names.length; i++) {
            Coeff c = get(names[i]);
            if (c == null) {
                Coeff proto = src.get(names[i]) != null ? src.get(names[i]) : dst.get(names[i]);
                if (proto == null)
                    continue;
                c = new Coeff(names[i], proto.getSpec());
                set(names[i], c);
            }
            CoeffValue v = c.get(grp);
            boolean first = replace;
            FlIntList[] lists = {srcList, dstList};
            Equ[] from = {src, dst};
            for (int s = 0; s < 2; s++) {
                if (lists[s] == null || from[s].get(names[i]) == null)
                    continue;
                for (int k = 0; k < lists[s].size(); k++) {
                    CoeffValue pv = from[s].get(names[i]).get(lists[s].get(k));
                    v = first ? (CoeffValue) pv.clone() : addValues(v, pv);
                    first = false;
                }
            }
            if (first) {
                String[][] r = v.rows();
                for (int j = 0; j < r.length; j++)
                    Arrays.fill(r[j], "0");
                v = new CoeffValue(r);
            }
            c.set(grp, v);
        }
    }

    /**
     * Adds the contributions of pair equations to this equation: destination boundaries of pair p
     * get the group of pair p in dst, its source boundaries the group in src. mergeMap holds a row
     * per pair (from row 1) marking source boundaries with 1 and destination boundaries with 2.
     * Boundaries are regrouped first so that each group lies on the same sides of the same pairs.
     * The constraint coefficients of pairs not flagged in constraints are left out.
     */
    public void mergeCompute(Equ dst, Equ src, int[][] mergeMap, Pair[] pairs, boolean[] constraints,
                             boolean contactWithIf) {
        int[][] rows = new int[mergeMap.length][];
        rows[0] = ind;
        for (int p = 1; p < mergeMap.length; p++)
            rows[p] = mergeMap[p];
        int[][] m = mergeInds(rows);
        reorder(m[1]);
        setInd(m[0]);
        for (int g = 0; g < ngroups; g++) {
            for (int p = 1; p < mergeMap.length; p++) {
                int side = m[p + 1][g];
                if (side <= 0)
                    continue;
                Equ from = side == 1 ? src : dst;
                int pg = p - 1;
                for (String name : from.getNames()) {
                    if (name.startsWith("constr") && constraints != null && pg < constraints.length
                        && !constraints[pg])
                        continue;
                    Coeff fc = from.get(name);
                    int fg = pg < from.getInd().length ? from.getInd()[pg] : pg;
                    if (fg < 0)
                        continue;
                    CoeffValue pv = fc.get(fg);
                    if (contactWithIf && !name.startsWith("constr"))
                        pv = ifPaired(pv, pairs[pg]);
                    Coeff c = get(name);
                    if (c == null) {
                        c = new Coeff(name, fc.getSpec());
                        set(name, c);
                    }
                    c.set(g, addValues(c.get(g), pv));
                }
            }
        }
    }

    /** Wraps the entries of a pair contribution so they count only where the pair maps a point. */
    private static CoeffValue ifPaired(CoeffValue v, Pair pair) {
        String[][] r = v.rows();
        for (int i = 0; i < r.length; i++)
            for (int j = 0; j < r[i].length; j++)
                if (!isZero(r[i][j]))
                    r[i][j] = "if(" + pair.getSrcOperator().getName() + "(1)," + r[i][j] + ",0)";
        return new CoeffValue(r);
    }

    /** Entry-wise sum of two values; zeros are dropped, missing entries count as zero. */
    static CoeffValue addValues(CoeffValue a, CoeffValue b) {
        int rows = Math.max(a.length(), b.length());
        String[][] r = new String[rows][];
        for (int i = 0; i < rows; i++) {
            int cols = Math.max(i < a.length() ? a.length(i) : 0, i < b.length() ? b.length(i) : 0);
            r[i] = new String[cols];
            for (int j = 0; j < cols; j++) {
                String x = i < a.length() && j < a.length(i) ? a.getPlain(i, j) : "0";
                String y = i < b.length() && j < b.length(i) ? b.getPlain(i, j) : "0";
                r[i][j] = isZero(x) ? y : isZero(y) ? x : x + "+" + y;
            }
        }
        return new CoeffValue(r);
    }

    static boolean isZero(String s) {
        return s == null || s.trim().length() == 0 || (CoeffSpec.isNumber(s) && Double.parseDouble(s.trim()) == 0);
    }

    public Object clone() {
        try {
            Equ e = (Equ) super.clone();
            e.coeffs = new LinkedHashMap<String, Coeff>();
            for (String name : coeffs.keySet())
                e.coeffs.put(name, (Coeff) coeffs.get(name).clone());
            e.ind = ind.clone();
            return e;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    /** The coefficients as text, one line each: name = {group values}. */
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("ind = ").append(Arrays.toString(ind)).append('\n');
        for (Coeff c : coeffs.values())
            sb.append(c).append('\n');
        return sb.toString();
    }
}
