package com.mivalio.xmesh;

import com.mivalio.api.client.UnitSystem;
import com.mivalio.geom.Geom;
import com.mivalio.jni.CPointer;
import com.mivalio.jni.FlNativeObject;
import com.mivalio.mesh.Mesh;
import com.mivalio.post.PostData;
import com.mivalio.util.FlException;
import com.mivalio.util.MatrixExch;
import com.mivalio.util.Prop;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.TreeSet;

/**
 * The extended mesh of a model: its geometries with their meshes per mesh case and the elements
 * of its equations (element syntax), extended to the degrees of freedom of the equations on the
 * meshes. The finite-element work (numbering the degrees of freedom, evaluating expressions,
 * initial values) is the native library's; this class holds what it is given and what it
 * returns.
 */
public class Xmesh extends FlNativeObject implements Serializable {
    private static final long serialVersionUID = 1L;

    /** A geometry of the model and its meshes. */
    private static final class GeomEntry implements Serializable {
        private static final long serialVersionUID = 1L;
        final int num;
        final Geom geom;
        final boolean isGeom;
        final String[][] sdimNames;
        final String[] sdimTags;
        final ArrayList<Mesh> meshes = new ArrayList<Mesh>();
        final ArrayList<int[]> meshCases = new ArrayList<int[]>();
        String meshTime = "t";

        GeomEntry(int num, Geom geom, Mesh mesh, boolean isGeom, String[][] sdimNames, String[] sdimTags) {
            this.num = num;
            this.geom = geom;
            this.isGeom = isGeom;
            this.sdimNames = sdimNames;
            this.sdimTags = sdimTags;
            if (mesh != null) {
                meshes.add(mesh);
                meshCases.add(new int[] {0});
            }
        }

        Mesh mesh(int mcase) {
            for (int i = meshCases.size() - 1; i >= 0; i--)
                for (int m : meshCases.get(i))
                    if (m == mcase)
                        return meshes.get(i);
            return meshes.isEmpty() ? null : meshes.get(0);
        }
    }

    private final ArrayList<GeomEntry> geoms = new ArrayList<GeomEntry>();
    private String timeName = "t";
    private boolean useInteriorBnd;
    private String[] elems = new String[0];
    private String[] elemInit = new String[0];
    private int[] geomMap = new int[0];
    private transient UnitSystem[] unitSystems;
    private int[] residMCase = {-1, -1};
    private boolean initialized;
    private int[] sorder = new int[0];
    private int[] mcases = new int[0];
    private int[] ndofs = new int[0];
    private int[] nstatedofs = new int[0];
    private String[] dofNames = new String[0];
    private int[] nameInds = new int[0];
    private String[] undefined;
    private int dofVersion = -1;

    /** Adds geometry num (1-based) with its base mesh, coordinate names and frame tags. */
    public void addGeometry(int num, Geom geom, Mesh mesh, boolean isGeom, String[][] sdimNames, String[] sdimTags) {
        geoms.add(new GeomEntry(num, geom, mesh, isGeom, sdimNames, sdimTags));
        initialized = false;
    }

    /** The name of time and, per geometry, the name of the mesh time. */
    public void setTimeNames(String time, String[] meshTimes) {
        timeName = time;
        for (int i = 0; i < meshTimes.length && i < geoms.size(); i++)
            geoms.get(i).meshTime = meshTimes[i];
    }

    public void setTimeNames(String time, String meshTime) {
        setTimeNames(time, new String[] {meshTime});
    }

    /** Whether interior boundaries get their own degrees of freedom. */
    public void setUseInteriorBnd(boolean use) {
        useInteriorBnd = use;
    }

    /** Ends adding geometries; meshes per mesh case follow. */
    public void init() {
        for (GeomEntry g : geoms) {
            if (g.meshes.size() == 1) {
                g.meshCases.clear();
                g.meshCases.add(new int[] {0});
            }
        }
        initialized = true;
    }

    /** The mesh of geometry num for the given mesh cases. */
    public void setMesh(int num, Mesh mesh, int[] cases) throws FlException {
        if (!initialized)
            throw new FlException("Extended_mesh_not_initialized");
        GeomEntry g = entry(num);
        for (int i = 0; i < g.meshCases.size(); i++) {
            if (g.meshes.get(i) == mesh || java.util.Arrays.equals(g.meshCases.get(i), cases)) {
                g.meshes.set(i, mesh);
                g.meshCases.set(i, cases.clone());
                return;
            }
        }
        g.meshes.add(mesh);
        g.meshCases.add(cases.clone());
    }

    /** The element syntax of the equations (one element per string). */
    public void addElems(String[] e) {
        elems = concat(elems, e);
    }

    /** The element syntax of the initial values. */
    public void addElemInit(String[] e) {
        elemInit = concat(elemInit, e);
    }

    /** The model geometry (0-based) of each geometry of this extended mesh. */
    public void setGeomMap(int[] map) {
        geomMap = map.clone();
    }

    public void setUnitSystems(UnitSystem[] systems) {
        unitSystems = systems;
    }

    /** The mesh case whose residual is computed in geometry geomNum (1-based). */
    public void setResidMCase(int geomNum, int mcase) {
        residMCase = new int[] {geomNum, mcase};
    }

    private static String[] concat(String[] a, String[] b) {
        String[] r = new String[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    private GeomEntry entry(int num) throws FlException {
        for (GeomEntry g : geoms)
            if (g.num == num)
                return g;
        throw new FlException("Invalid_geometry_number#" + num);
    }

    /** All mesh cases that some geometry has a mesh for. */
    private int[] allCases() {
        TreeSet<Integer> s = new TreeSet<Integer>();
        for (GeomEntry g : geoms)
            for (int[] c : g.meshCases)
                for (int m : c)
                    s.add(Integer.valueOf(m));
        int[] r = new int[s.size()];
        int i = 0;
        for (Integer m : s)
            r[i++] = m.intValue();
        return r;
    }

    /** The meshes of one mesh case, one per geometry. */
    private CPointer[] meshPointers(int mcase) {
        CPointer[] p = new CPointer[geoms.size()];
        for (int i = 0; i < p.length; i++) {
            Mesh m = geoms.get(i).mesh(mcase);
            p[i] = m == null ? CPointer.getNullCPointer() : m.getCPointer();
        }
        return p;
    }

    /**
     * Extends the meshes of the mesh cases in "mcase" (all cases when absent; case 0, of no mesh,
     * when there is no geometry: a function plot's) to the degrees of freedom of the elements,
     * with the shape orders "sorder" (one per geometry) and the options "linshape", "linshapetol"
     * and "dofversion".
     */
    public void meshExtend(Prop params) throws FlException {
        mcases = params.got("mcase") ? params.getVectorInt("mcase") : geoms.isEmpty() ? new int[] {0} : allCases();
        sorder = params.got("sorder") ? params.getVectorInt("sorder") : new int[] {1};
        dofVersion = params.got("dofversion") ? params.getInt("dofversion") : 1;
        ndofs = new int[mcases.length];
        nstatedofs = new int[mcases.length];
        for (int k = 0; k < mcases.length; k++) {
            Prop in = new Prop();
            in.initVectorInt("sorder", sorder);
            in.initInt("mcase", mcases[k]);
            in.initInt("interiorbnd", useInteriorBnd ? 1 : 0);
            in.initString("time", timeName);
            in.initVectorInt("geommap", geomMap);
            in.initVectorInt("residmcase", residMCase);
            if (params.got("linshape"))
                in.initVectorInt("linshape", params.getVectorInt("linshape"));
            Prop out = new Prop();
            extendNative(cPointer, meshPointers(mcases[k]), elems, elemInit, in.getCPointer(), out.getCPointer());
            ndofs[k] = out.getInt("ndofs");
            nstatedofs[k] = out.got("nstatedofs") ? out.getInt("nstatedofs") : ndofs[k];
            if (k == 0) {
                dofNames = out.getVectorString("names");
                nameInds = out.getVectorInt("nameinds");
                undefined = out.got("undefined") ? out.getVectorString("undefined") : new String[0];
            }
        }
    }

    /**
     * Native: numbers the degrees of freedom of the elements on the meshes (one per geometry) of
     * one mesh case, and keeps the extension on the xmesh handle for the calls that follow (the
     * solver works on the first mesh case extended). Receives the element and initial-value syntax and in ("sorder" int vector,
     * "mcase", "interiorbnd", "time", "geommap", "residmcase", optional "linshape"). Fills out: "ndofs" (int), "nstatedofs"
     * (int), "names" (string vector: the distinct names of the degrees of freedom), "nameinds"
     * (int vector of length ndofs: the index into names of each degree of freedom), "undefined"
     * (string vector: variables the elements use but nothing defines).
     */
    private native void extendNative(CPointer xmesh, CPointer[] meshes, String[] elems, String[] elemInit, CPointer in, CPointer out)
        throws FlException;

    /** The variables the elements use but nothing defines (extends the first mesh case if needed). */
    public String[] varExtend() throws FlException {
        if (undefined == null) {
            Prop p = new Prop();
            int[] c = allCases();
            if (c.length > 0)
                p.initVectorInt("mcase", new int[] {c[0]});
            meshExtend(p);
        }
        return undefined.clone();
    }

    /** Reports the i-th undefined variable. */
    public void throwVarError(int i) throws FlException {
        FlException e = new FlException("Undefined_variable");
        e.addParameterPair("Variable", varExtend()[i]);
        throw e;
    }

    /** The mesh case the solver works on: "mcase" of the properties, else the first extended one. */
    public int getSolverMCase(Prop prop) throws FlException {
        if (prop.got("mcase"))
            return prop.getInt("mcase");
        return mcases.length > 0 ? mcases[0] : 0;
    }

    private int caseIndex(int mcase) throws FlException {
        for (int k = 0; k < mcases.length; k++)
            if (mcases[k] == mcase)
                return k;
        throw new FlException("Mesh_case_not_extended#" + mcase);
    }

    /** The number of degrees of freedom of a mesh case. */
    public int getNDofs(int mcase) throws FlException {
        return ndofs[caseIndex(mcase)];
    }

    public int getNStateDofs(int mcase) throws FlException {
        return nstatedofs[caseIndex(mcase)];
    }

    /** The shape-function order of each geometry. */
    public int[] getSOrder() {
        return sorder.clone();
    }

    public int getDofVersion() {
        return dofVersion;
    }

    public Mesh getMesh(int num, int mcase) throws FlException {
        return entry(num).mesh(mcase);
    }

    public Geom getGeom(int num) throws FlException {
        return entry(num).geom;
    }

    /** The coordinate names of the reference frame of geometry num. */
    public String[] getGeomSDimNames(int num) throws FlException {
        return entry(num).sdimNames[0].clone();
    }

    public String getReferenceFrame(int num) throws FlException {
        String[] t = entry(num).sdimTags;
        return t == null || t.length == 0 ? "ref" : t[0];
    }

    public String getSpatialFrame(int num) throws FlException {
        String[] t = entry(num).sdimTags;
        return t == null || t.length == 0 ? "ref" : t[t.length - 1];
    }

    /** The number of element types of dimension edim in the mesh of a geometry and mesh case. */
    public int getNMeGrps(int num, int edim, int mcase) throws FlException {
        Mesh m = getMesh(num, mcase);
        int n = 0;
        for (int i = 0; m != null && i < m.getNumTypes(); i++)
            if (m.getEDim(i) == edim && m.getNumElem(i) > 0)
                n++;
        return n;
    }

    /**
     * Information on the extended mesh; for "dofs" among the "out" names, the Prop "dofs" with
     * "names" (the names of the degrees of freedom) and "nameinds" (the name index of each).
     */
    public void xmeshInfo(Prop meta, Prop out) throws FlException {
        String[] what = meta.got("out") ? meta.getVectorString("out") : new String[] {"dofs"};
        for (String w : what) {
            if (w.equals("dofs")) {
                Prop d = new Prop();
                d.setVectorString("names", dofNames);
                MatrixExch m = new MatrixExch(new int[] {1, nameInds.length}, true);
                double[] v = new double[nameInds.length];
                for (int i = 0; i < v.length; i++)
                    v[i] = nameInds[i];
                m.setVal(v);
                d.setMatrixExch("nameinds", m);
                out.setJObject("dofs", d);
            }
        }
    }

    /**
     * The initial values of the solver's mesh case: "init" (expressions {dof name, expr, ...} or
     * "0") or the stored solution "u" (its entries "solnum"), evaluated by the native side.
     */
    public Solution assemInit(Prop in) throws FlException {
        int mcase = getSolverMCase(in);
        int n = getNDofs(mcase);
        Prop out = new Prop();
        Solution u = in.got("u") ? (Solution) in.getJObject("u") : in.got("init") && in.getJObject("init") instanceof Solution
            ? (Solution) in.getJObject("init") : null;
        if (u != null)
            in.initArray2DDouble("uvalues", values(u, in));
        in.initInt("ndofs", n);
        initNative(cPointer, meshPointers(mcase), elems, elemInit, in.getCPointer(), out.getCPointer());
        double[][] v = out.getArray2DDouble("u");
        double[] t = new double[v.length];
        if (u != null) {
            int[] sn = in.got("solnum") ? in.getVectorInt("solnum") : new int[] {u.sizeTList() - 1};
            double[] tl = u.getTListRe();
            for (int k = 0; k < t.length && k < sn.length; k++)
                t[k] = sn[k] < tl.length ? tl[sn[k]] : 0;
        }
        return new Solution(0, mcase, v, t, null, null);
    }

    /** The values of the list entries "solnum" of a solution (all when absent). */
    private static double[][] values(Solution u, Prop in) throws FlException {
        int[] sn = in.got("solnum") ? in.getVectorInt("solnum") : new int[] {u.sizeTList() - 1};
        double[][] r = new double[sn.length][];
        for (int k = 0; k < sn.length; k++)
            r[k] = u.getValues(Math.max(0, Math.min(sn[k], u.sizeTList() - 1)));
        return r;
    }

    /**
     * Native: the initial values. Receives in ("init" expressions or the values "uvalues" of a
     * stored solution, "ndofs"). Fills out "u": one row of ndofs values per initial value (one row
     * per "uvalues" row, or a single row).
     */
    private native void initNative(CPointer xmesh, CPointer[] meshes, String[] elems, String[] elemInit, CPointer in, CPointer out)
        throws FlException;

    /**
     * Puts the geometry's mesh, solution values and time of the evaluation into prop, and the
     * parameter value of a parametric solution or the eigenvalue lambda of an eigen solution as
     * constants ("const"); null for an extended mesh of no geometry (a function plot's), which
     * evaluates once, at no point.
     */
    private Mesh prepare(Prop prop) throws FlException {
        int num = prop.got("geomnum") ? prop.getInt("geomnum") : 1;
        Solution u = prop.got("u") ? (Solution) prop.getJObject("u") : null;
        Mesh m = geoms.isEmpty() ? null : getMesh(num, u == null ? 0 : u.getMCase());
        if (m == null && !geoms.isEmpty())
            throw new FlException("No_mesh_exists.");
        if (u != null && u.sizeTList() > 0) {
            int k = prop.got("solnum") ? prop.getVectorInt("solnum")[0] : u.sizeTList() - 1;
            k = Math.max(0, Math.min(k, u.sizeTList() - 1));
            prop.setVectorDouble("uvalues", u.getValues(k));
            prop.setDouble("t", u.getTListRe()[k]);
            String[] pname = u.getPName();
            if (u.getType() == 1 && pname != null && pname.length > 0)
                handOn(prop, pname[0], String.valueOf(u.getTListRe()[k]));
            else if (u.getType() == 3)
                handOn(prop, "lambda", "(" + u.getTListRe()[k] + ")+i*(" + (u.getTListIm() == null ? 0 : u.getTListIm()[k]) + ")");
        }
        prop.setVectorString("dofnames", dofNames);
        prop.setVectorInt("nameinds", nameInds);
        if (!prop.got("edim"))
            prop.setInt("edim", m == null ? 0 : entry(num).sdimNames[0].length);
        return m;
    }

    /** Hands name = value on among the constants "const" of prop, in place of a value it had. */
    private static void handOn(Prop prop, String name, String value) throws FlException {
        String[] c = prop.got("const") ? prop.getVectorString("const") : new String[0];
        ArrayList<String> r = new ArrayList<String>();
        for (int i = 0; i + 1 < c.length; i += 2)
            if (!c[i].equals(name))
                r.addAll(java.util.Arrays.asList(c[i], c[i + 1]));
        r.addAll(java.util.Arrays.asList(name, value));
        prop.setVectorString("const", r.toArray(new String[0]));
    }

    /**
     * Evaluates the expressions at the points of the elements of dimension "edim" of geometry
     * "geomnum", with the solution "u" (entry "solnum"): fills the points, elements and values of
     * pd.
     */
    public void postEval(String[] exprs, Prop prop, PostData pd) throws FlException {
        Mesh m = prepare(prop);
        Prop out = new Prop();
        evalNative(cPointer, m == null ? CPointer.getNullCPointer() : m.getCPointer(), elems, exprs, prop.getCPointer(), out.getCPointer());
        double[][] p = out.getArray2DDouble("p");
        float[][] pf = new float[p.length][];
        for (int i = 0; i < p.length; i++) {
            pf[i] = new float[p[i].length];
            for (int j = 0; j < p[i].length; j++)
                pf[i][j] = (float) p[i][j];
        }
        pd.setP(pf);
        pd.setT(out.getVector2Int("t"));
        pd.setD(out.getArray2DDouble("d"));
    }

    /**
     * Native: evaluates expressions on the mesh of one geometry. Receives in ("edim", "refine",
     * "frame", "dofnames", "nameinds", "uvalues" and "t" of the solution). Fills out: "p" (double
     * matrix, one row per coordinate, one column per point), "t" (int matrix, one row per element
     * node, one column per element, 0-based point indices) and "d" (double matrix, one row per
     * expression, one column per point).
     */
    private native void evalNative(CPointer xmesh, CPointer mesh, String[] elems, String[] exprs, CPointer in, CPointer out)
        throws FlException;

    /**
     * The integrals of the expressions over the entities "dl" of dimension "edim":
     * [expression][0][solution].
     */
    public double[][][] postInt(String[] exprs, Prop prop) throws FlException {
        return integrate(exprs, prop, false);
    }

    /** The sums of the expressions over the mesh points of the entities: as postInt. */
    public double[][][] postSum(String[] exprs, Prop prop) throws FlException {
        return integrate(exprs, prop, true);
    }

    private double[][][] integrate(String[] exprs, Prop prop, boolean sum) throws FlException {
        Solution u = prop.got("u") ? (Solution) prop.getJObject("u") : null;
        int[] sn = prop.got("solnum") ? prop.getVectorInt("solnum")
            : new int[] {u == null ? 0 : u.sizeTList() - 1};
        double[][][] r = new double[exprs.length][1][sn.length];
        for (int k = 0; k < sn.length; k++) {
            prop.setVectorInt("solnum", new int[] {sn[k]});
            Mesh m = prepare(prop);
            prop.setInt("sum", sum ? 1 : 0);
            Prop out = new Prop();
            integrateNative(cPointer, m.getCPointer(), elems, exprs, prop.getCPointer(), out.getCPointer());
            double[] v = out.getVectorDouble("val");
            for (int j = 0; j < exprs.length; j++)
                r[j][0][k] = v[j];
        }
        return r;
    }

    /**
     * Native: integrates (or with "sum" 1 sums over points) expressions over the entities "dl"
     * (all when absent) of dimension "edim"; receives the solution as evalNative does. Fills out
     * "val" (double vector, one value per expression).
     */
    private native void integrateNative(CPointer xmesh, CPointer mesh, String[] elems, String[] exprs, CPointer in, CPointer out)
        throws FlException;

    /** The least and largest value of an expression on the points of the grid xlim. */
    public double[] postMinMax(String expr, double[][] xlim, Prop prop) throws FlException {
        Prop p = prop;
        p.initArray2DDouble("xlim", xlim);
        return postMinMax(new String[] {expr}, new String[0], p)[0];
    }

    /**
     * The least and largest value of each expression (and of each "auxiliary" expression after
     * them) on the points of dimension "edim": [expression][min, max].
     */
    public double[][] postMinMax(String[] exprs, String[] aux, Prop prop) throws FlException {
        String[] all = concat(exprs, aux);
        PostData pd = new PostData(0, 0);
        postEval(all, prop, pd);
        double[][] d = pd.getD();
        double[][] r = new double[all.length][2];
        for (int j = 0; j < all.length; j++) {
            r[j][0] = Double.POSITIVE_INFINITY;
            r[j][1] = Double.NEGATIVE_INFINITY;
            for (double v : d[j]) {
                if (Double.isNaN(v))
                    continue;
                r[j][0] = Math.min(r[j][0], v);
                r[j][1] = Math.max(r[j][1], v);
            }
        }
        return r;
    }

    /**
     * The mesh of geometry "geomnum" moved by the deformation expressions ("deformexpr", default
     * the first dependent variables of each coordinate) evaluated with the solution "u".
     */
    public Mesh getDeformedMesh(Prop prop) throws FlException {
        Mesh m = prepare(prop);
        Mesh d = new Mesh(m.getSDim());
        deformNative(cPointer, m.getCPointer(), d.getCPointer(), elems, prop.getCPointer());
        return d;
    }

    /**
     * Native: makes newMesh a copy of mesh with every point moved by the values of the expressions
     * "deformexpr" (string vector, one per coordinate) at it; receives the solution as evalNative.
     */
    private native void deformNative(CPointer xmesh, CPointer mesh, CPointer newMesh, String[] elems, CPointer in)
        throws FlException;
}
