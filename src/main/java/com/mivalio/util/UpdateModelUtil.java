package com.mivalio.util;

import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.SDim;
import com.mivalio.api.server.Variables;
import com.mivalio.api.server.XFemImporter;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Updates of coefficients when a model of an older version is loaded: renamed coefficients and
 * values, changed layouts of vectors and tensors, values that depend on the kind of boundary.
 * A coefficient value is a column of entries (rows), each row a list of entries.
 */
public class UpdateModelUtil {
    // ---- values

    /** Every entry <code>from</code> becomes <code>to</code>. */
    public static void updateEnumeratedValue(Coeff c, String from, String to) {
        if (c == null)
            return;
        for (int g = 0; g < c.length(); g++) {
            CoeffValue cv = c.get(g);
            for (int i = 0; i < cv.length(); i++)
                for (int j = 0; j < cv.length(i); j++)
                    if (cv.getPlain(i, j).equals(from))
                        cv.set(i, j, to);
        }
    }

    /** Empty entries become "0". */
    public static void emptyToZero(Coeff c) {
        updateEnumeratedValue(c, "", "0");
    }

    /** Each group keeps only its first entry. */
    public static void pickFirstValue(Coeff c) {
        for (int g = 0; g < c.length(); g++)
            if (c.get(g).length() > 0 && c.get(g).length(0) > 0)
                c.set(g, new CoeffValue(c.get(g).getPlain(0, 0)));
    }

    /** Rows with several entries become one row per entry: {{a, b}, {c}} gives {a, b, c}. */
    public static void coeffLevel3ToLevel2(Coeff c) {
        if (c == null)
            return;
        for (int g = 0; g < c.length(); g++) {
            CoeffValue cv = c.get(g);
            FlStringList col = new FlStringList();
            for (int i = 0; i < cv.length(); i++)
                for (int j = 0; j < cv.length(i); j++)
                    col.add(cv.getPlain(i, j));
            c.set(g, new CoeffValue(col.toArray()));
        }
    }

    /** Each group keeps its first <code>n</code> rows. */
    public static void truncateLastLevel2(Coeff c, int n) {
        truncate(c, n, false);
    }

    /** Each group keeps its last <code>n</code> rows (leading rows are dropped). */
    public static void truncateFirstLevel2(Coeff c, int n) {
        truncate(c, n, true);
    }

    private static void truncate(Coeff c, int n, boolean dropLeading) {
        if (c == null)
            return;
        for (int g = 0; g < c.length(); g++) {
            CoeffValue cv = c.get(g);
            if (cv.length() <= n)
                continue;
            String[][] rows = new String[n][];
            int first = dropLeading ? cv.length() - n : 0;
            for (int i = 0; i < n; i++)
                rows[i] = cv.getPlain(first + i);
            c.set(g, new CoeffValue(rows));
        }
    }

    // ---- renamed coefficients

    /**
     * The values of the old model's coefficient <code>from</code> (kept in <code>oldFields</code>)
     * become those of <code>to</code>.
     */
    public static void updateCoeffToNewName(ApplEqu equ, XFemImporter importer, String from, String to,
            HashMap oldFields, String prefix) {
        Coeff old = (Coeff) oldFields.get(from);
        // The old field stays: it may be renamed to several (NernstPl_Bnd: type to cpType and sType).
        if (old != null && copyValues(old, equ.get(to)))
            equ.markAsUpdated(to);
    }

    /** The values of the coefficient <code>from</code> become those of <code>to</code>. */
    public static void updateCoeffToNewName(ApplEqu equ, XFemImporter importer, String from, String to, String prefix) {
        if (copyValues(equ.get(from), equ.get(to)))
            equ.markAsUpdated(to);
    }

    /** The values of each coefficient <code>from[i]</code> are copied to <code>to[i]</code>. */
    public static void copyCoeffients(ApplEqu equ, String[] from, String[] to) {
        for (int i = 0; i < from.length; i++)
            if (copyValues(equ.get(from[i]), equ.get(to[i])))
                equ.markAsUpdated(to[i]);
    }

    private static boolean copyValues(Coeff from, Coeff to) {
        if (from == null || to == null)
            return false;
        for (int g = 0; g < from.length(); g++)
            to.set(g, (CoeffValue) from.get(g).clone());
        return true;
    }

    /** The angular frequency "omega" of the mode's scalar variables becomes a frequency. */
    public static void updateOmegaToFrequency(ApplMode mode, String freqName) {
        Variables var = mode.getVar();
        if (var != null && var.contains("omega")) {
            var.set(freqName, "(" + var.getScalarValue("omega") + ")/(2*pi)");
            var.remove("omega");
        }
    }

    // ---- vectors and tensors of 2D models (in-plane and out-of-plane components)

    /** An old in-plane vector (two entries) becomes a full vector with out-of-plane component 0. */
    public static void updateInPlaneVectorToFull(ApplEqu equ, ApplMode mode, XFemImporter importer, String from,
            String to, HashMap oldFields, String version) {
        Coeff old = (Coeff) oldFields.get(from), now = equ.get(to);
        if (old == null || now == null)
            return;
        int[] ip = mode.getSDim().inPlaneIndices();
        for (int g = 0; g < old.length(); g++) {
            String[] v = FlApiUtil.zeroStringArray(3);
            for (int k = 0; k < ip.length && k < old.get(g).length(); k++)
                v[ip[k]] = old.get(g).getPlain(k, 0);
            now.set(g, new CoeffValue(v));
        }
        equ.markAsUpdated(to);
    }

    /** An old out-of-plane scalar becomes a vector with in-plane components 0. */
    public static void updateOutOfPlaneToVector(ApplEqu equ, ApplMode mode, XFemImporter importer, String from,
            String to, HashMap oldFields, String version) {
        Coeff old = (Coeff) oldFields.get(from), now = equ.get(to);
        if (old == null || now == null)
            return;
        int op = outOfPlane(mode.getSDim());
        for (int g = 0; g < old.length(); g++) {
            String[] v = FlApiUtil.zeroStringArray(3);
            v[op] = old.get(g).getPlain(0, 0);
            now.set(g, new CoeffValue(v));
        }
        equ.markAsUpdated(to);
    }

    private static int outOfPlane(SDim sdim) {
        int[] ip = sdim.inPlaneIndices();
        return 3 - ip[0] - ip[1];
    }

    /**
     * An old 2x2 tensor (4 entries, column by column) becomes 3x3 with <code>fill</code> on the
     * out-of-plane diagonal and 0 elsewhere; an old in-plane diagonal (2 entries) becomes the
     * 3 entries of the diagonal.
     */
    public static void update2By2TensorTo3By3(XFemImporter importer, ApplMode mode, Coeff c, String fill) {
        if (c == null)
            return;
        int[] ip = mode.getSDim().inPlaneIndices();
        int op = outOfPlane(mode.getSDim());
        for (int g = 0; g < c.length(); g++) {
            CoeffValue cv = c.get(g);
            if (cv.length() == 4) {
                String[] v = FlApiUtil.zeroStringArray(9);
                for (int col = 0; col < 2; col++)
                    for (int row = 0; row < 2; row++)
                        v[3 * ip[col] + ip[row]] = cv.getPlain(2 * col + row, 0);
                v[3 * op + op] = fill;
                c.set(g, new CoeffValue(v));
            } else if (cv.length() == 2) {
                String[] v = new String[3];
                v[ip[0]] = cv.getPlain(0, 0);
                v[ip[1]] = cv.getPlain(1, 0);
                v[op] = fill;
                c.set(g, new CoeffValue(v));
            }
        }
    }

    /** In each 3x3 tensor, the entries coupling in-plane and out-of-plane components become 0. */
    public static void zeroOutSubTensor(Coeff c, SDim sdim) {
        if (c == null)
            return;
        int op = outOfPlane(sdim);
        for (int g = 0; g < c.length(); g++) {
            CoeffValue cv = c.get(g);
            if (cv.length() != 9)
                continue;
            for (int k = 0; k < 3; k++)
                if (k != op) {
                    cv.set(3 * op + k, 0, "0");
                    cv.set(3 * k + op, 0, "0");
                }
        }
    }

    // ---- values that depend on the kind of domain

    /**
     * For each domain of a group whose value is <code>values[i]</code>, the value becomes
     * <code>newValues[i][k]</code> where the domain's type (of the mode's domain classifier) is
     * <code>types[k]</code>. Groups whose domains need different values are split.
     */
    public static void updateEnumeratedValuesDependingOnDomainType(String[] values, String[][] newValues,
            int[] types, String coeffName, ApplEqu equ, ApplMode mode, Fem fem) throws FlException {
        int[] domainTypes = mode.domainClassifier().getDomainTypes(mode, fem, equ.getEDim());
        Coeff c = equ.get(coeffName);
        String[] wanted = new String[equ.getInd().length];
        for (int d = 0; d < wanted.length; d++) {
            int g = equ.getInd()[d];
            if (g < 0 || d >= domainTypes.length)
                continue;
            int i = FlStringUtil.indexOf(values, c.get(g).getPlain(0, 0));
            int k = FlArrayUtil.indexOf(types, domainTypes[d]);
            if (i >= 0 && k >= 0)
                wanted[d] = newValues[i][k];
        }
        setPerDomain(equ, c, wanted);
    }

    /**
     * On boundaries with value <code>values[i]</code>, the value becomes <code>bndValues[i]</code>
     * on exterior boundaries of the mode and <code>borderValues[i]</code> on borders between two of
     * its domains. Done in place; returns the substitution made: the coefficient and the three
     * lists.
     */
    public static Object[] updateBoundaryBorder(ApplEqu equ, ApplMode mode, Coeff c, String[] values,
            String[] bndValues, String[] borderValues, Fem fem) {
        // Without a geometry (yet) every boundary counts as exterior.
        int[][] ud = fem.getGeomInfo() != null ? fem.getGeomInfo().getUD() : new int[2][0];
        boolean[] usage = mode.getEqu(mode.getSDimMax()).getUsage();
        String[] wanted = new String[equ.getInd().length];
        for (int b = 0; b < wanted.length; b++) {
            int g = equ.getInd()[b];
            if (g < 0)
                continue;
            int i = FlStringUtil.indexOf(values, c.get(g).getPlain(0, 0));
            if (i < 0)
                continue;
            int active = 0;
            for (int side = 0; side < 2; side++)
                if (b < ud[side].length && ud[side][b] >= 0 && ud[side][b] < usage.length && usage[ud[side][b]])
                    active++;
            wanted[b] = active == 2 ? borderValues[i] : bndValues[i];
        }
        setPerDomain(equ, c, wanted);
        return new Object[] {c.getName(), values, bndValues, borderValues};
    }

    /** Gives each domain its wanted value (null: unchanged), splitting groups where needed. */
    private static void setPerDomain(ApplEqu equ, Coeff c, String[] wanted) {
        int[] ind = equ.getInd().clone();
        FlIntList map = new FlIntList();
        for (int g = 0; g < equ.length(); g++)
            map.add(g);
        HashMap<String, Integer> made = new HashMap<String, Integer>();
        ArrayList<Object[]> values = new ArrayList<Object[]>();
        boolean[] groupSet = new boolean[equ.length()];
        String[] groupValue = new String[equ.length()];
        for (int d = 0; d < ind.length; d++) {
            if (ind[d] < 0)
                continue;
            if (wanted[d] == null)
                wanted[d] = c.get(ind[d]).getPlain(0, 0);
            int g = ind[d];
            if (!groupSet[g]) {
                groupSet[g] = true;
                groupValue[g] = wanted[d];
                values.add(new Object[] {g, wanted[d]});
            } else if (!groupValue[g].equals(wanted[d])) {
                String key = g + "\u0000" + wanted[d];
                Integer n = made.get(key);
                if (n == null) {
                    n = map.size();
                    made.put(key, n);
                    map.add(g);
                    values.add(new Object[] {n, wanted[d]});
                }
                ind[d] = n;
            }
        }
        if (map.size() > equ.length())
            equ.reorder(map.toArray());
        for (Object[] v : values) {
            int g = (Integer) v[0];
            CoeffValue cv = (CoeffValue) c.get(g).clone();
            cv.set(0, 0, (String) v[1]);
            c.set(g, cv);
        }
        equ.setInd(ind);
        equ.markAsUpdated(c.getName());
    }
}
