package com.mivalio.api;

import com.mivalio.api.client.EquControl;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.EquListbox;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.MatrixCoeffSpec;
import com.mivalio.api.server.MatrixVariable;
import com.mivalio.api.server.TensorCoeffSpec;
import com.mivalio.api.server.VarData;
import com.mivalio.api.server.XFemImporter;
import com.mivalio.util.FlStringList;

import java.io.Serializable;
import java.util.HashMap;

/**
 * A material property that is isotropic or anisotropic.
 * <p>
 * Per component (species) form, used by the mass-transport modes: an isotropic coefficient (coef,
 * one row per component), a tensor (tensor, one row per component with the n*n entries row by
 * row) and a type (type, "iso" or "aniso" per component). The model variables are
 * coef+x_i+x_j+"_"+component (coef+"_"+component in 1D).
 * <p>
 * Matrix form, used by the electromagnetic modes (static methods): one coefficient whose value is
 * either one entry (isotropic) or an m-by-m matrix stored column by column (m = 1, 2 or 3); its
 * model variables are name+x_i+x_j.
 */
public class Anisotropy implements Serializable {
    private static final long serialVersionUID = 1L;

    private final String coef;
    private final String tensor;
    private final String type;
    private final String descr;
    private final String def;
    private final String quantity;

    public Anisotropy(String coef, String tensor, String type, String descr, String def, String quantity) {
        this.coef = coef;
        this.tensor = tensor;
        this.type = type;
        this.descr = descr;
        this.def = def;
        this.quantity = quantity;
    }

    public String getIsotropic() {
        return coef;
    }

    public String getAnisotropic() {
        return tensor;
    }

    public String getType() {
        return type;
    }

    /** {values, labels} of the type coefficient. */
    public String[][] validTypeValues() {
        return new String[][] {{"iso", "aniso"}, {"Isotropic", "Anisotropic"}};
    }

    /* ------------------------------------------------------------ per component form */

    /** Adds the three coefficients for nComp components in nsd dimensions at entity dimension edim. */
    public void addSpec(AppSpec spec, int edim, int nComp, int nsd, String unit) {
        spec.add(edim, coef, new TensorCoeffSpec(nComp, false, descr), unit);
        spec.add(edim, tensor, new MatrixCoeffSpec(nComp, nsd * nsd, descr), unit);
        spec.add(edim, type, new TensorCoeffSpec(nComp, false, "Type"));
    }

    /** Defaults: the default value, isotropic; the tensor the default times the identity. */
    public void setDefaultValue(ApplEqu equ, int nComp, int nsd) {
        String[] iso = new String[nComp];
        String[] types = new String[nComp];
        String[][] t = new String[nComp][nsd * nsd];
        for (int k = 0; k < nComp; k++) {
            iso[k] = def;
            types[k] = "iso";
            for (int i = 0; i < nsd; i++)
                for (int j = 0; j < nsd; j++)
                    t[k][i * nsd + j] = i == j ? def : "0";
        }
        equ.get(coef).setDefault(new CoeffValue(iso));
        equ.get(tensor).setDefault(new CoeffValue(t));
        equ.get(type).setDefault(new CoeffValue(types));
    }

    /** Brings every tensor value to the n*n entries of the mode's space dimension. */
    public void expandSDim(ApplEqu equ, AppSpec spec) {
        int nsd = equ.getEDim();
        Coeff t = equ.get(tensor);
        Coeff c = equ.get(coef);
        for (int g = 0; g < equ.length(); g++) {
            CoeffValue v = t.get(g);
            for (int k = 0; k < v.length(); k++) {
                int old = (int) Math.round(Math.sqrt(v.length(k)));
                if (old == nsd)
                    continue;
                String iso = k < c.get(g).length() ? c.get(g).getPlain(k, 0) : def;
                String[] src = v.getPlain(k);
                for (int i = 0; i < nsd; i++)
                    for (int j = 0; j < nsd; j++)
                        v.set(k, i * nsd + j, i < old && j < old ? src[i * old + j] : i == j ? iso : "0");
                String[] row = v.getPlain(k);
                if (row.length > nsd * nsd) {
                    String[] cut = new String[nsd * nsd];
                    System.arraycopy(row, 0, cut, 0, cut.length);
                    String[][] all = new String[v.length()][];
                    for (int r = 0; r < all.length; r++)
                        all[r] = r == k ? cut : v.getPlain(r);
                    t.set(g, new CoeffValue(all));
                    v = t.get(g);
                }
            }
        }
    }

    /** Whether every component is isotropic in the group. */
    public boolean isIsotropic(ApplEqu equ, int group) {
        CoeffValue v = equ.get(type).get(group);
        for (int k = 0; k < v.length(); k++)
            if (!v.getPlain(k, 0).equals("iso"))
                return false;
        return true;
    }

    public void addVarData(VarData vd, ApplEqu equ, ApplMode mode, String[] coords, int edim, int nComp, int nsd) {
        addVarData(vd, equ, mode, coords, edim, nComp, nsd, mode.getDim());
    }

    /** Defines coef+x_i+x_j+"_"+names[k] (coef+"_"+names[k] in 1D) per group. */
    public void addVarData(VarData vd, ApplEqu equ, ApplMode mode, String[] coords, int edim, int nComp, int nsd,
                           String[] names) {
        int ng = equ.length();
        for (int k = 0; k < nComp && k < names.length; k++) {
            for (int i = 0; i < nsd; i++) {
                for (int j = 0; j < nsd; j++) {
                    String[] v = new String[ng];
                    for (int g = 0; g < ng; g++) {
                        boolean iso = k >= equ.get(type).get(g).length()
                            || equ.get(type).get(g).getPlain(k, 0).equals("iso");
                        CoeffValue t = equ.get(tensor).get(g);
                        if (iso)
                            v[g] = i == j ? equ.get(coef).get(g).getPlain(Math.min(k, equ.get(coef).get(g).length() - 1), 0) : "0";
                        else
                            v[g] = t.getPlain(k, i * nsd + j);
                    }
                    String name = nsd == 1 ? coef + "_" + names[k] : coef + coords[i] + coords[j] + "_" + names[k];
                    vd.addCoeffVar(name, edim, descr, quantity, v);
                }
            }
        }
    }

    /**
     * Adds the rows of the property of component index to a tab: the type, the isotropic value
     * and the tensor entries; the type shows the value or the entries. Returns the next free row.
     */
    public int addEdits(EquTab tab, ApplMode mode, EquDlg dlg, int sd, int nsd, int row, int index) {
        String[][] types = validTypeValues();
        EquListbox list = new EquListbox(dlg, type + "_list" + index, type, index, types[0], types[1]);
        EquEdit iso = new EquEdit(dlg, coef + "_edit" + index, coef, new int[] {index});
        EquControl[] ent = new EquControl[nsd * nsd];
        String[] entTags = new String[ent.length];
        for (int i = 0; i < ent.length; i++) {
            entTags[i] = tensor + "_edit" + index + "_" + i;
            ent[i] = new EquEdit(dlg, entTags[i], tensor, new int[] {index}, new int[] {i});
        }
        list.setShowControls("iso", new String[] {iso.getTag()});
        list.setShowControls("aniso", entTags);
        tab.addRow(row++, null, list, mode.getCoeffDescr(sd, type));
        tab.addRow(row++, "#" + coef, iso, descr);
        tab.addRow(row++, "#" + coef, ent, descr);
        return row;
    }

    /* ---------------------------------------------------------------- old models */

    /**
     * Converts the separate fields of an older model into the current ones: groups whose type
     * is anisotropic take the tensor; every coefficient is brought to len groups. Returns for
     * each group whether it took the tensor.
     */
    public boolean[] updateOldModel(XFemImporter importer, ApplEqu equ, HashMap map, String name, int len, String context) {
        boolean[] aniso = new boolean[len];
        for (String c : new String[] {coef, tensor, type})
            if (equ.get(c) != null)
                equ.checkCoeffLength(equ.get(c), importer, equ.get(c).getDefault(), len, equ.isField(c), context + "." + c);
        if (equ.get(tensor) != null && equ.get(type) != null && equ.isField(tensor)) {
            for (int g = 0; g < len; g++)
                aniso[g] = equ.get(type).get(g).getPlain(0, 0).equals("aniso");
            updateIsoToAnisoCoeff(equ, name, tensor, type);
        }
        for (String c : new String[] {coef, tensor, type})
            equ.markAsUpdated(c);
        return aniso;
    }

    /** The conversion of models of version 3 (per component form). */
    public void updateOldModelLevel3(XFemImporter importer, ApplEqu equ, HashMap map, String name, int len, String context) {
        updateOldModel(importer, equ, map, name, len, context);
    }

    /**
     * Puts an anisotropic tensor of an older model into the matrix coefficient iso in the groups
     * where the type is "aniso".
     */
    public static void updateIsoToAnisoCoeff(ApplEqu equ, String iso, String tensor, String type) {
        Coeff c = equ.get(iso);
        Coeff t = equ.get(tensor);
        Coeff ty = equ.get(type);
        if (c == null || t == null || ty == null)
            return;
        for (int g = 0; g < equ.length(); g++)
            if (ty.get(g).getPlain(0, 0).equals("aniso"))
                c.set(g, (CoeffValue) t.get(g).clone());
        equ.markAsUpdated(iso);
    }

    /* ---------------------------------------------------------------- matrix form */

    /** The n-by-n matrix value (column by column) with v on the diagonal. */
    public static CoeffValue getDefaultValue(int n, String v) {
        String[] m = new String[n * n];
        for (int i = 0; i < n; i++)
            for (int j = 0; j < n; j++)
                m[j * n + i] = i == j ? v : "0";
        return new CoeffValue(m);
    }

    /** The matrix size of a coefficient: 1 for isotropic values, else the largest m. */
    public static int coeffSize(ApplEqu equ, String name) {
        int n = 1;
        Coeff c = equ.get(name);
        for (int g = 0; c != null && g < equ.length(); g++)
            n = Math.max(n, (int) Math.round(Math.sqrt(c.get(g).length())));
        return n;
    }

    /** For each of the sdim directions of the model, its row in a stored matrix of size n. */
    public static int[] vectorComp(int n, ApplMode mode, int sdim) {
        int[] r = new int[sdim];
        int[] in = mode.getSDim().inPlaneIndices();
        for (int i = 0; i < sdim; i++)
            r[i] = n == 1 ? 0 : n == sdim ? i : n == 3 && i < in.length ? in[i] : Math.min(i, n - 1);
        return r;
    }

    /** The names of the sdim directions: the three names, or the in-plane ones. */
    public static String[] vectorSDimComp(ApplMode mode, Coeff coeff, int sdim) {
        String[] all = mode.getSDim().getSDim();
        if (sdim >= 3)
            return all;
        String[] in = mode.getSDim().sDimCompute();
        String[] r = new String[sdim];
        for (int i = 0; i < sdim; i++)
            r[i] = i < in.length ? in[i] : all[i];
        return r;
    }

    /** Entry (i,j) of the coefficient in the group, "0" if it is zero (isotropic: i != j). */
    private static String entry(ApplEqu equ, ApplMode mode, String name, int i, int j, int sdim, int group) {
        CoeffValue v = equ.get(name).get(group);
        int n = (int) Math.round(Math.sqrt(v.length()));
        if (n <= 1)
            return i == j ? v.getPlain(0, 0) : "0";
        int[] m = vectorComp(n, mode, sdim);
        return v.getPlain(m[i] + n * m[j], 0);
    }

    private static boolean zero(String s) {
        try {
            return Double.parseDouble(s.trim()) == 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** The model variable of entry (i,j) of a matrix coefficient in the group, or "0". */
    public static String getAssignOrZero(ApplEqu equ, ApplMode mode, String name, int i, int j, int sdim, int group) {
        if (zero(entry(equ, mode, name, i, j, sdim, group)))
            return "0";
        String[] x = vectorSDimComp(mode, equ.get(name), sdim);
        return mode.getAssign(name + x[i] + x[j]);
    }

    /** Whether the off-diagonal entries of the coefficient are zero in the group. */
    public static boolean isDiagonal(ApplMode mode, ApplEqu equ, String name, int sdim, int group) {
        for (int i = 0; i < sdim; i++)
            for (int j = 0; j < sdim; j++)
                if (i != j && !zero(entry(equ, mode, name, i, j, sdim, group)))
                    return false;
        return true;
    }

    /** Whether the coefficient is diagonal with equal diagonal entries in the group. */
    public static boolean isIsotropic(ApplMode mode, ApplEqu equ, String name, int sdim, int group) {
        if (!isDiagonal(mode, equ, name, sdim, group))
            return false;
        String d = entry(equ, mode, name, 0, 0, sdim, group);
        for (int i = 1; i < sdim; i++)
            if (!entry(equ, mode, name, i, i, sdim, group).trim().equals(d.trim()))
                return false;
        return true;
    }

    /** Whether the stored matrix of the coefficient is diagonal with equal entries in the group. */
    public static boolean isIsotropic(ApplEqu equ, String name, int group) {
        CoeffValue v = equ.get(name).get(group);
        int n = (int) Math.round(Math.sqrt(v.length()));
        String[] m = new String[n * n];
        for (int k = 0; k < m.length; k++)
            m[k] = v.getPlain(k, 0);
        return n <= 1 || matrixCoeffType(m, n) == 0;
    }

    /** 0: isotropic, 1: diagonal, 2: full, for an sdim-by-sdim matrix stored column by column. */
    public static int matrixCoeffType(String[] m, int sdim) {
        boolean diag = true;
        boolean equal = true;
        for (int i = 0; i < sdim; i++)
            for (int j = 0; j < sdim; j++) {
                String e = m[j * sdim + i];
                if (i != j && !zero(e))
                    diag = false;
                if (i == j && !e.trim().equals(m[0].trim()))
                    equal = false;
            }
        return !diag ? 2 : equal ? 0 : 1;
    }

    /** The inverse of the coefficient matrix in the group, column by column. */
    public static String[] inverse(ApplMode mode, ApplEqu equ, String name, int sdim, int group) {
        String[] m = new String[sdim * sdim];
        for (int i = 0; i < sdim; i++)
            for (int j = 0; j < sdim; j++)
                m[j * sdim + i] = getAssignOrZero(equ, mode, name, i, j, sdim, group);
        return new MatrixVariable(m).inverse().toArray();
    }

    /** Defines the model variables name+x_i+x_j from per-entry, per-group expressions. */
    public static void addMatrixCoeffVars(ApplMode mode, VarData vd, int edim, String name, String descr,
                                          String[][][] mat, String[] x) {
        for (int i = 0; i < mat.length; i++)
            for (int j = 0; j < mat[i].length; j++)
                vd.addCoeffVar(name + x[i] + x[j], edim, descr, mode.getCoeffSpec(edim, name), mat[i][j]);
        // name itself is the first diagonal entry: the scalar a mode writes for an isotropic value
        if (mat.length > 0 && vd.getExpr(edim, name) == null)
            vd.addVar(name, edim, descr, new String[] {mode.getAssign(name + x[0] + x[0])});
    }

    /**
     * Defines the model variables name+x_i+x_j of the sdim-by-sdim entries of a matrix coefficient,
     * and name as its first diagonal entry.
     */
    public static void addMatrixCoeffVars(ApplMode mode, VarData vd, int edim, String name, int sdim, int nsd) {
        ApplEqu equ = vd.getEqu(edim);
        String[] x = vectorSDimComp(mode, equ.get(name), sdim);
        String[][][] mat = new String[sdim][sdim][equ.length()];
        for (int g = 0; g < equ.length(); g++)
            for (int i = 0; i < sdim; i++)
                for (int j = 0; j < sdim; j++)
                    mat[i][j][g] = entry(equ, mode, name, i, j, sdim, g);
        addMatrixCoeffVars(mode, vd, edim, name, mode.getCoeffDescr(edim, name), mat, x);
    }

    /**
     * Defines name+x_i+x_j as factor times the entries of the matrix coefficient coefName, and name
     * as its first diagonal entry (the scalar that the modes use, e.g. epsilon, mu).
     */
    public static void addMatrixVarData(VarData vd, ApplMode mode, String name, String descr, String factor,
                                        String coefName, String[] x, int edim, int sdim) {
        ApplEqu equ = vd.getEqu(edim);
        String[] xs = x != null ? x : vectorSDimComp(mode, equ.get(coefName), sdim);
        for (int i = 0; i < sdim; i++)
            for (int j = 0; j < sdim; j++) {
                String[] v = new String[equ.length()];
                for (int g = 0; g < v.length; g++) {
                    String e = getAssignOrZero(equ, mode, coefName, i, j, sdim, g);
                    v[g] = e.equals("0") ? "0" : factor + "*" + e;
                }
                vd.addVar(name + xs[i] + xs[j], edim, descr, v);
            }
        String[] s = new String[equ.length()];
        java.util.Arrays.fill(s, mode.getAssign(name + xs[0] + xs[0]));
        vd.addVar(name, edim, descr, s);
    }

    /** Defines name+x_i+x_j from per-group matrices stored column by column. */
    public static void addMatrixVarData(VarData vd, ApplMode mode, String name, String descr, String[][] perGroup,
                                        String[] x, int edim, int sdim, boolean coeffVar) {
        for (int i = 0; i < sdim; i++)
            for (int j = 0; j < sdim; j++) {
                String[] v = new String[perGroup.length];
                for (int g = 0; g < v.length; g++)
                    v[g] = perGroup[g][j * sdim + i];
                if (coeffVar)
                    vd.addCoeffVar(name + x[i] + x[j], edim, descr, (String) null, v);
                else
                    vd.addVar(name + x[i] + x[j], edim, descr, v);
            }
    }

    /**
     * Adds a matrix coefficient to a tab: its value (one entry for isotropic) and, when
     * anisotropic values are allowed, its n-by-n entries. Returns the next free row.
     */
    public static int addEdits(EquTab tab, ApplMode mode, EquDlg dlg, int sdim, int n, int row, String name,
                               String label, boolean aniso, String suffix) {
        FlStringList tags = new FlStringList();
        return addRows(tab, mode, dlg, sdim, n, row, name, label, aniso, suffix, tags);
    }

    /** Like the other addEdits; returns the tags of the controls added. */
    public static FlStringList addEdits(EquTab tab, ApplMode mode, EquDlg dlg, int sdim, int n, int row, String name,
                                        String label) {
        FlStringList tags = new FlStringList();
        addRows(tab, mode, dlg, sdim, n, row, name, label, true, "", tags);
        return tags;
    }

    private static int addRows(EquTab tab, ApplMode mode, EquDlg dlg, int sdim, int n, int row, String name,
                               String label, boolean aniso, String suffix, FlStringList tags) {
        EquEdit iso = new EquEdit(dlg, name + "_edit" + suffix, name, new int[] {0}) {
            /** An isotropic value fills the tensor's diagonal. */
            public CoeffValue getValue(CoeffValue value) {
                CoeffValue v = super.getValue(value);
                for (int k = 1; k < n && k * (n + 1) < v.length(); k++)
                    v.set(k * (n + 1), 0, v.getPlain(0, 0));
                return v;
            }
        };
        tags.add(iso.getTag());
        tab.addRow(row++, label, iso, mode.getCoeffDescr(sdim, name));
        if (aniso && n > 1) {
            EquControl[] ent = new EquControl[n * n];
            for (int k = 0; k < ent.length; k++) {
                ent[k] = new EquEdit(dlg, name + "_edit" + suffix + (k + 1), name, new int[] {k});
                tags.add(ent[k].getTag());
            }
            tab.addRow(row++, label, ent, mode.getCoeffDescr(sdim, name));
        }
        return row;
    }
}
