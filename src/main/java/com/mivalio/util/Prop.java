package com.mivalio.util;

import com.mivalio.jni.FlNativeObject;
import com.mivalio.mesh.Mesh;
import com.mivalio.server.FlParser;
import com.mivalio.xmesh.Solution;
import com.mivalio.xmesh.Xmesh;
import java.util.HashSet;
import java.util.LinkedHashMap;

/**
 * The typed property map handed to every geometry, mesh and solver call (the native side finds
 * it from its <code>CPointer</code>). Values are kept in Java: strings, numbers, int/double
 * arrays, string vectors, exchange objects, nested props, solutions and meshes.
 * <p>
 * <code>init*</code> sets a value and declares the property known, <code>set*</code> only sets
 * it. Getters convert where the value allows it: "on"/"off" read as 1/0, a number as a
 * vector of one, a one-element vector as a number. Object getters give null for an absent
 * property; <code>getInt</code>/<code>getDouble</code> throw.
 * <p>
 * <code>check(name)</code> declares a property as known to the operation and fills the
 * kernel's default when the property is absent; <code>assertChecked()</code> then rejects any
 * property given with <code>set</code> that no check declared. Values set from Java with
 * <code>setJ*</code> and defaults put with <code>init*</code> are never rejected.
 */
public class Prop extends FlNativeObject {
    private final LinkedHashMap<String, Object> values = new LinkedHashMap<String, Object>();
    private final HashSet<String> jNames = new HashSet<String>();
    private final HashSet<String> checked = new HashSet<String>();

    {
        // the native side finds this prop from its handle
        cPointer.setPeer(this);
    }

    public Prop() {
    }

    /** A prop of (name, value) string pairs, e.g. <code>{"nonlin", "on"}</code>. */
    public Prop(String[] pairs) {
        for (int i = 0; i + 1 < pairs.length; i += 2)
            set(pairs[i], pairs[i + 1]);
    }

    /** All entries, in insertion order (live: the native stand-in reads and writes them here). */
    public LinkedHashMap<String, Object> entries() {
        return values;
    }

    public boolean got(String name) {
        return values.containsKey(name);
    }

    public String[] getPropNames() {
        return values.keySet().toArray(new String[values.size()]);
    }

    // ---- checks

    public void check(String name) {
        check(name, true);
    }

    /** Declares <code>name</code> as known; if absent and <code>useDefault</code>, fills the kernel's default. */
    public void check(String name, boolean useDefault) {
        checked.add(name);
        if (useDefault && !got(name)) {
            Object def = getDefault(name);
            if (def != null)
                values.put(name, def);
        }
    }

    /** Declares <code>name</code> a string vector whose entries must be among <code>valid</code> (null: any). */
    public void setChkVectorString(String name, String[] valid) throws FlException {
        checked.add(name);
        if (!got(name))
            return;
        String[] v = getVectorString(name);
        if (v == null)
            throw invalid(name);
        if (valid != null)
            for (int i = 0; i < v.length; i++)
                if (!FlStringUtil.contains(valid, v[i]))
                    throw invalid(name);
        values.put(name, v);
    }

    /** Throws for the first property given with <code>set</code> that no check declared. */
    public void assertChecked() throws FlException {
        for (String name : values.keySet())
            if (!checked.contains(name) && !jNames.contains(name)) {
                FlException e = new FlException("Unknown_property_X#" + name);
                e.addParameterPair("Property", name);
                throw e;
            }
    }

    /** The strings an int-coded property stands for (value i is <code>validStrings(name)[i]</code>); empty if none. */
    public String[] validStrings(String name) {
        String[] vs = getValidStrings(name);
        return vs == null ? new String[0] : vs;
    }

    public boolean isString(String name) {
        return values.get(name) instanceof String;
    }

    public boolean isInt(String name) {
        return values.get(name) instanceof Integer;
    }

    public boolean isDouble(String name) {
        return values.get(name) instanceof Double;
    }

    public boolean isVectorString(String name) {
        return values.get(name) instanceof String[];
    }

    public boolean isJString(String name) {
        return jNames.contains(name) && isString(name);
    }

    public boolean isJDouble(String name) {
        return jNames.contains(name) && values.get(name) instanceof Number;
    }

    public boolean isJVectorDouble(String name) {
        return jNames.contains(name) && values.get(name) instanceof double[];
    }

    public boolean isJMatrixDouble(String name) {
        return jNames.contains(name) && values.get(name) instanceof double[][];
    }

    // ---- getters

    public int getInt(String name) throws FlException {
        Object v = values.get(name);
        if (v instanceof String) {
            String s = ((String) v).trim();
            if (s.equals("on"))
                return 1;
            if (s.equals("off"))
                return 0;
        }
        return (int) getDouble(name);
    }

    public double getDouble(String name) throws FlException {
        Object v = values.get(name);
        if (v == null)
            throw missing(name);
        if (v instanceof Number)
            return ((Number) v).doubleValue();
        if (v instanceof int[] && ((int[]) v).length == 1)
            return ((int[]) v)[0];
        if (v instanceof double[] && ((double[]) v).length == 1)
            return ((double[]) v)[0];
        if (v instanceof String) {
            String s = ((String) v).trim();
            if (s.equals("on") || s.equals("off"))
                return s.equals("on") ? 1 : 0;
            try {
                return FlParser.parseDouble(s);
            } catch (FlException e) {
                throw invalid(name);
            }
        }
        throw invalid(name);
    }

    public double getJDouble(String name) throws FlException {
        return getDouble(name);
    }

    public String getString(String name) {
        Object v = values.get(name);
        if (v instanceof String[] && ((String[]) v).length == 1)
            return ((String[]) v)[0];
        return v == null || v instanceof String[] ? null : v.toString();
    }

    public String getJString(String name) {
        return getString(name);
    }

    public String[] getVectorString(String name) {
        Object v = values.get(name);
        if (v == null || v instanceof String[])
            return (String[]) v;
        if (v instanceof String)
            return new String[] {(String) v};
        return null;
    }

    public int[] getVectorInt(String name) throws FlException {
        Object v = values.get(name);
        if (v == null || v instanceof int[])
            return (int[]) v;
        if (v instanceof double[]) {
            double[] d = (double[]) v;
            int[] res = new int[d.length];
            for (int i = 0; i < d.length; i++)
                res[i] = (int) d[i];
            return res;
        }
        return new int[] {getInt(name)};
    }

    public double[] getVectorDouble(String name) throws FlException {
        Object v = values.get(name);
        if (v == null || v instanceof double[])
            return (double[]) v;
        if (v instanceof int[]) {
            int[] a = (int[]) v;
            double[] res = new double[a.length];
            for (int i = 0; i < a.length; i++)
                res[i] = a[i];
            return res;
        }
        if (v instanceof MatrixExch && ((MatrixExch) v).isReal())
            return ((MatrixExch) v).getVal();
        if (v instanceof String) // a vector expression, e.g. "0:0.1:1"
            return FlParser.evalVector((String) v, name);
        return new double[] {getDouble(name)};
    }

    public double[] getJVectorDouble(String name) throws FlException {
        return getVectorDouble(name);
    }

    public int[][] getVector2Int(String name) {
        return (int[][]) values.get(name);
    }

    public double[][] getArray2DDouble(String name) {
        return (double[][]) values.get(name);
    }

    public double[][] getJMatrixDouble(String name) {
        return getArray2DDouble(name);
    }

    public Object getJObject(String name) {
        return values.get(name);
    }

    /** A vector of doubles is read as a real matrix of one column. */
    public MatrixExch getMatrixExch(String name) {
        Object v = values.get(name);
        if (v instanceof double[]) {
            MatrixExch m = new MatrixExch(new int[] {((double[]) v).length}, true);
            m.setVal((double[]) v);
            return m;
        }
        return (MatrixExch) v;
    }

    public VMatrixExch getVMatrixExch(String name) {
        return (VMatrixExch) values.get(name);
    }

    public SparseExch getSparse(String name) {
        return (SparseExch) values.get(name);
    }

    public VSparseExch getVSparse(String name) {
        return (VSparseExch) values.get(name);
    }

    public Vector3IntExch getVector3IntExch(String name) {
        Object v = values.get(name);
        return v instanceof int[][][] ? new Vector3IntExch((int[][][]) v) : (Vector3IntExch) v;
    }

    /** The nested prop <code>name</code>, made empty if absent. */
    public Prop getProp(String name) {
        Object v = values.get(name);
        if (v == null) {
            v = new Prop();
            values.put(name, v);
        }
        return (Prop) v;
    }

    // ---- setters

    private void put(String name, Object value) {
        values.put(name, value);
        jNames.remove(name);
    }

    public void set(String name, String value) {
        put(name, value);
    }

    public void set(String name, String[] value) {
        put(name, value);
    }

    public void set(String name, int value) {
        put(name, Integer.valueOf(value));
    }

    public void set(String name, double value) {
        put(name, Double.valueOf(value));
    }

    public void setString(String name, String value) {
        set(name, value);
    }

    public void setInt(String name, int value) {
        set(name, value);
    }

    public void setDouble(String name, double value) {
        set(name, value);
    }

    public void setVectorString(String name, String[] value) {
        put(name, value);
    }

    public void setVectorInt(String name, int[] value) {
        put(name, value);
    }

    public void setVectorDouble(String name, double[] value) {
        put(name, value);
    }

    public void setArray2DDouble(String name, double[][] value) {
        put(name, value);
    }

    public void setMatrixExch(String name, MatrixExch value) {
        put(name, value);
    }

    public void setVMatrixExch(String name, VMatrixExch value) {
        put(name, value);
    }

    private void putJ(String name, Object value) {
        values.put(name, value);
        jNames.add(name);
    }

    public void setJString(String name, String value) {
        putJ(name, value);
    }

    public void setJDouble(String name, double value) {
        putJ(name, Double.valueOf(value));
    }

    public void setJObject(String name, Object value) {
        putJ(name, value);
    }

    // ---- initialized: set, and declared known

    private void initValue(String name, Object value) {
        put(name, value);
        checked.add(name);
    }

    public void init(String name, String value) {
        initValue(name, value);
    }

    public void init(String name, String[] value) {
        initValue(name, value);
    }

    public void init(String name, int value) {
        initValue(name, Integer.valueOf(value));
    }

    public void init(String name, double value) {
        initValue(name, Double.valueOf(value));
    }

    public void initString(String name, String value) {
        init(name, value);
    }

    public void initInt(String name, int value) {
        init(name, value);
    }

    public void initDouble(String name, double value) {
        init(name, value);
    }

    public void initVectorString(String name, String[] value) {
        initValue(name, value);
    }

    public void initVectorInt(String name, int[] value) {
        initValue(name, value);
    }

    public void initVectorDouble(String name, double[] value) {
        initValue(name, value);
    }

    public void initVector2Int(String name, int[][] value) {
        initValue(name, value);
    }

    public void initArray2DDouble(String name, double[][] value) {
        initValue(name, value);
    }

    /** A complex vector (imaginary part null for a real one), kept as a one-column matrix. */
    public void initVector(String name, double[] re, double[] im) {
        MatrixExch m = new MatrixExch(new int[] {re.length}, im == null);
        if (im == null) {
            m.setVal(re.clone());
        } else {
            double[] val = new double[2 * re.length];
            for (int i = 0; i < re.length; i++) {
                val[2 * i] = re[i];
                val[2 * i + 1] = im[i];
            }
            m.setVal(val);
        }
        initValue(name, m);
    }

    public void initSolution(String name, Solution value) {
        initValue(name, value);
    }

    public void initXmesh(String name, Xmesh value) {
        initValue(name, value);
    }

    public void initMesh(String name, Mesh value) {
        initValue(name, value);
    }

    private static FlException missing(String name) {
        FlException e = new FlException("The_property_X_is_missing#" + name);
        e.addParameterPair("Property", name);
        return e;
    }

    private static FlException invalid(String name) {
        FlException e = new FlException("Invalid_property_value");
        e.addParameterPair("Property name", name);
        return e;
    }

    /** The kernel's default of a property, or null if it has none. */
    private static native Object getDefault(String name);

    /** The strings an int-coded property of the kernel stands for, or null. */
    private static native String[] getValidStrings(String name);
}
