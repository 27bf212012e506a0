package com.mivalio.api.server;

/**
 * A vector of expression strings, one per component, with the vector algebra of the modes'
 * variables (dot and cross products, norms, curls, gradients, rotations). Derivative patterns
 * name the derivative of a component c with respect to a coordinate x: '#' stands for c and '@'
 * for x (e.g. "#T@" gives the tangential derivative cTx); null gives cx.
 */
public class VectorVariable {
    private final String[] comps;

    public VectorVariable(String[] comps) {
        this.comps = comps.clone();
    }

    /** The components name+coordinate, as they are. */
    public VectorVariable(String name, String[] coords) {
        this(suffixed(name, coords));
    }

    /** The mode's assigned names of the components name+coordinate. */
    public VectorVariable(ApplMode mode, String name, String[] coords) {
        this(assigned(mode, suffixed(name, coords)));
    }

    /** The components name+coordinate of one group, "0" where zero. */
    public VectorVariable(AssignOrZero assign, String name, String[] coords) {
        this(zeroed(assign, suffixed(name, coords)));
    }

    private static String[] zeroed(AssignOrZero assign, String[] names) {
        String[] r = new String[names.length];
        for (int i = 0; i < r.length; i++)
            r[i] = assign.getAssignOrZero(names[i]);
        return r;
    }

    /** The mode's assigned names of the given variables. */
    public VectorVariable(ApplMode mode, String[] names) {
        this(assigned(mode, names));
    }

    private static String[] suffixed(String name, String[] coords) {
        String[] r = new String[coords.length];
        for (int i = 0; i < r.length; i++)
            r[i] = name + coords[i];
        return r;
    }

    private static String[] assigned(ApplMode mode, String[] names) {
        String[] r = new String[names.length];
        for (int i = 0; i < r.length; i++)
            r[i] = mode.getAssign(names[i]);
        return r;
    }

    public static VectorVariable zeroVector(int n) {
        String[] z = new String[n];
        java.util.Arrays.fill(z, "0");
        return new VectorVariable(z);
    }

    /**
     * A vector of the three coordinate directions: the components at the given indices (of
     * SDim.getSDim) are the assigned names name+coordinate, the others zero.
     */
    public static VectorVariable threeCompVector(String name, int[] indices, ApplMode mode) {
        String[] names = mode.getSDim().getSDim();
        String[] r = {"0", "0", "0"};
        for (int i = 0; i < indices.length; i++)
            r[indices[i]] = mode.getAssign(name + names[indices[i]]);
        return new VectorVariable(r);
    }

    /** The in-plane components (assigned name+coordinate) of a three-component vector. */
    public static VectorVariable inPlaneVector(String name, ApplMode mode) {
        return threeCompVector(name, mode.getSDim().inPlaneIndices(), mode);
    }

    /** A three-component vector with only the out-of-plane component, the assigned name. */
    public static VectorVariable outOfPlaneVector(String name, ApplMode mode) {
        String[] r = {"0", "0", "0"};
        r[mode.getSDim().outOfPlaneIndex()] = mode.getAssign(name);
        return new VectorVariable(r);
    }

    /** The gradient of a scalar: its derivatives with respect to the coordinates. */
    public static VectorVariable diff(String var, String[] coords, String pattern) {
        String[] r = new String[coords.length];
        for (int i = 0; i < r.length; i++)
            r[i] = derivative(var, coords[i], pattern);
        return new VectorVariable(r);
    }

    /** The gradient of a scalar variable of the mode (its assigned name). */
    public static VectorVariable diff(ApplMode mode, String var, String[] coords, String pattern) {
        return diff(mode.getAssign(var), coords, pattern);
    }

    /** The derivative of each component (any expression) with respect to x, as diff(c,x). */
    public VectorVariable diff(String x) {
        String[] r = new String[comps.length];
        for (int i = 0; i < r.length; i++)
            r[i] = comps[i].equals("0") ? "0" : "diff(" + comps[i] + "," + x + ")";
        return new VectorVariable(r);
    }

    static String derivative(String c, String x, String pattern) {
        if (c.equals("0"))
            return "0";
        if (pattern == null)
            return c.matches("[A-Za-z_]\\w*") ? c + x : "diff(" + c + "," + x + ")";
        return pattern.replace("#", c).replace("@", x);
    }

    public String[] toArray() {
        return comps.clone();
    }

    public int length() {
        return comps.length;
    }

    /** Each component c as op(c). */
    public VectorVariable op(String op) {
        String[] r = new String[comps.length];
        for (int i = 0; i < r.length; i++)
            r[i] = comps[i].equals("0") ? "0" : op + "(" + comps[i] + ")";
        return new VectorVariable(r);
    }

    public String norm() {
        StringBuilder sb = new StringBuilder("sqrt(");
        for (int i = 0; i < comps.length; i++)
            sb.append(i > 0 ? "+" : "").append("abs(").append(comps[i]).append(")^2");
        return sb.append(")").toString();
    }

    public String dot(VectorVariable v) {
        return sumOfProducts(v, false);
    }

    /** The dot product with the complex conjugate of v. */
    public String dotconj(VectorVariable v) {
        return sumOfProducts(v, true);
    }

    /** The sum of the products; a sum of two or more products is in one pair of parentheses. */
    private String sumOfProducts(VectorVariable v, boolean conj) {
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (int i = 0; i < comps.length && i < v.comps.length; i++) {
            if (comps[i].equals("0") || v.comps[i].equals("0"))
                continue;
            sb.append(n++ > 0 ? "+" : "").append("(").append(comps[i]).append(")*")
                .append(conj ? "conj(" : "(").append(v.comps[i]).append(")");
        }
        return n == 0 ? "0" : n == 1 ? sb.toString() : "(" + sb + ")";
    }

    public VectorVariable cross(VectorVariable v) {
        return crossWith(v, false);
    }

    public VectorVariable crossconj(VectorVariable v) {
        return crossWith(v, true);
    }

    private VectorVariable crossWith(VectorVariable v, boolean conj) {
        String[] a = pad3(comps);
        String[] b = pad3(v.comps);
        if (conj)
            b = new VectorVariable(b).op("conj").comps;
        return new VectorVariable(new String[] {
            diffOf(mul(a[1], b[2]), mul(a[2], b[1])),
            diffOf(mul(a[2], b[0]), mul(a[0], b[2])),
            diffOf(mul(a[0], b[1]), mul(a[1], b[0]))});
    }

    private static String[] pad3(String[] c) {
        String[] r = {"0", "0", "0"};
        System.arraycopy(c, 0, r, 0, Math.min(3, c.length));
        return r;
    }

    static String mul(String a, String b) {
        if (a.equals("0") || b.equals("0"))
            return "0";
        if (a.equals("1"))
            return b;
        if (b.equals("1"))
            return a;
        return "(" + a + ")*(" + b + ")";
    }

    static String sum(String a, String b) {
        return a.equals("0") ? b : b.equals("0") ? a : a + "+" + b;
    }

    static String diffOf(String a, String b) {
        return b.equals("0") ? a : (a.equals("0") ? "" : a) + "-(" + b + ")";
    }

    public VectorVariable plus(VectorVariable v) {
        String[] r = new String[Math.max(comps.length, v.comps.length)];
        for (int i = 0; i < r.length; i++)
            r[i] = sum(i < comps.length ? comps[i] : "0", i < v.comps.length ? v.comps[i] : "0");
        return new VectorVariable(r);
    }

    public VectorVariable minus(VectorVariable v) {
        String[] r = new String[Math.max(comps.length, v.comps.length)];
        for (int i = 0; i < r.length; i++)
            r[i] = diffOf(i < comps.length ? comps[i] : "0", i < v.comps.length ? v.comps[i] : "0");
        return new VectorVariable(r);
    }

    /** Each component times the scalar s. */
    public VectorVariable mul(String s) {
        String[] r = new String[comps.length];
        for (int i = 0; i < r.length; i++)
            r[i] = mul(comps[i], s);
        return new VectorVariable(r);
    }

    /** The vector divided by its length. */
    public VectorVariable normalize() {
        return div(norm());
    }

    /** The out-of-plane component of the cross product of two in-plane vectors. */
    public String cross2D(VectorVariable v) {
        return diffOf(mul(comps[0], v.comps[1]), mul(comps[1], v.comps[0]));
    }

    /** Defines component k as the variable names[k] of entity dimension edim, in every group. */
    public void addVar(VarData vd, int edim, String[] names, String[] descrs, String unit) {
        int n = vd.getEqu(edim) == null ? 1 : vd.getEqu(edim).length();
        for (int k = 0; k < names.length && k < comps.length; k++) {
            String[] v = new String[n];
            java.util.Arrays.fill(v, comps[k]);
            vd.addVar(names[k], edim, descrs[k], v);
            vd.setDimension(names[k], edim, unit);
        }
    }

    /** Defines component k as the variable name+suffix[k] of entity dimension edim. */
    public void addVar(VarData vd, int edim, String name, String descr, String[] suffix) {
        String[] names = new String[suffix.length];
        String[] descrs = new String[suffix.length];
        for (int k = 0; k < suffix.length; k++) {
            names[k] = name + suffix[k];
            descrs[k] = descr + "#" + suffix[k];
        }
        addVar(vd, edim, names, descrs, null);
    }

    /** Each component divided by the scalar s. */
    public VectorVariable div(String s) {
        String[] r = new String[comps.length];
        for (int i = 0; i < r.length; i++)
            r[i] = comps[i].equals("0") ? "0" : "(" + comps[i] + ")/(" + s + ")";
        return new VectorVariable(r);
    }

    /** The radial coordinate that axisymmetric derivatives divide by. */
    protected String getRadialAxis(ApplMode mode) {
        return mode.getSDim().getRadialAxis();
    }

    /**
     * The gradient: entry (i,j) is the derivative of component j with respect to coordinate i (of
     * sDimCompute), so that a matrix of the coordinates (invJ) premultiplies it.
     */
    public MatrixVariable gradient(ApplMode mode, String pattern) {
        String[] x = mode.getSDim().sDimCompute();
        String[] m = new String[x.length * comps.length];
        for (int i = 0; i < x.length; i++)
            for (int j = 0; j < comps.length; j++)
                m[i * comps.length + j] = derivative(comps[j], x[i], pattern);
        return new MatrixVariable(m, x.length, comps.length);
    }

    /**
     * The curl of a three-component vector (in the order of SDim.getSDim); nothing depends on the
     * out-of-plane coordinate. In axisymmetric models the angular component adds c/r.
     */
    public VectorVariable curl(ApplMode mode, String pattern) {
        SDim s = mode.getSDim();
        String[] c = pad3(comps);
        MatrixVariable g = gradient(mode, pattern);
        int[] in = s.inPlaneIndices();
        String[][] d = new String[3][3];
        for (String[] row : d)
            java.util.Arrays.fill(row, "0");
        for (int k = 0; k < in.length; k++)
            for (int i = 0; i < 3; i++)
                d[i][in[k]] = i < comps.length ? g.at(k, i) : "0";
        String[] r = {diffOf(d[2][1], d[1][2]), diffOf(d[0][2], d[2][0]), diffOf(d[1][0], d[0][1])};
        if (s.isAxisymmetric() && !c[1].equals("0"))
            r[2] = sum(r[2], "(" + c[1] + ")/" + getRadialAxis(mode));
        return new VectorVariable(r);
    }

    /** The in-plane components of a three-component vector. */
    public VectorVariable inPlaneVector(ApplMode mode) {
        int[] in = mode.getSDim().inPlaneIndices();
        String[] c = pad3(comps);
        String[] r = new String[in.length];
        for (int i = 0; i < r.length; i++)
            r[i] = c[in[i]];
        return new VectorVariable(r);
    }

    /** The out-of-plane component of a three-component vector. */
    public String outOfPlane(ApplMode mode) {
        return pad3(comps)[mode.getSDim().outOfPlaneIndex()];
    }

    /** The three-component vector of in-plane components. */
    public VectorVariable to3D(ApplMode mode) {
        if (comps.length == 3)
            return this;
        int[] in = mode.getSDim().inPlaneIndices();
        String[] r = {"0", "0", "0"};
        for (int i = 0; i < in.length && i < comps.length; i++)
            r[in[i]] = comps[i];
        return new VectorVariable(r);
    }

    /** The in-plane vector rotated by the angle theta. */
    public VectorVariable rotate2D(String theta) {
        String cs = "cos(" + theta + ")";
        String sn = "sin(" + theta + ")";
        return new VectorVariable(new String[] {
            diffOf(mul(comps[0], cs), mul(comps[1], sn)),
            sum(mul(comps[0], sn), mul(comps[1], cs))});
    }

    /** The vector rotated by theta about the unit axis (Rodrigues' formula). */
    public VectorVariable rotate(VectorVariable axis, String theta) {
        String cs = "cos(" + theta + ")";
        String sn = "sin(" + theta + ")";
        return mul(cs).plus(axis.cross(this).mul(sn))
            .plus(axis.mul("(" + axis.dot(this) + ")*(1-" + cs + ")"));
    }
}
