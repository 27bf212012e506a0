package com.mivalio.api.server;

import com.mivalio.api.client.UnitSystem;
import com.mivalio.util.FlHashMap;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.TreeSet;

/**
 * A model: one Fem per geometry, the global constants and expressions, the ODEs (global
 * equations), the mesh cases solved on and models stored for restarts. It writes the element
 * syntax of its equations for the extended mesh and itself as a MATLAB script.
 */
public class XFem implements Serializable {
    private static final long serialVersionUID = 1L;
    /** The fields of the model struct of a script. */
    public static final String[] fields = {"fem", "const", "expr", "ode", "elemcpl", "solform", "outform", "sol"};

    private final String tag = "xfem";
    private final ArrayList<Fem> fems = new ArrayList<Fem>();
    private Variables consts = new Variables();
    private final LinkedHashMap<String, String> constDescr = new LinkedHashMap<String, String>();
    private final Variables expr = new Variables();
    private final LinkedHashMap<String, String> exprDescr = new LinkedHashMap<String, String>();
    private final LinkedHashMap<String, String> odeEquations = new LinkedHashMap<String, String>();
    private final LinkedHashMap<String, String> odeInits = new LinkedHashMap<String, String>();
    private final LinkedHashMap<String, String> odedInits = new LinkedHashMap<String, String>();
    private final LinkedHashMap<String, String> odeDescr = new LinkedHashMap<String, String>();
    private int[] xmeshCases = {0};
    private final HashMap<String, XFem> stored = new HashMap<String, XFem>();
    private FemOpt opt;

    public String getTag() {
        return tag;
    }

    /** The name of the model in a script: xfem, or fem for a single geometry. */
    public String toMatlabVariable() {
        return fems.size() > 1 ? "xfem" : "fem";
    }

    /* ---------------------------------------------------------------- geometries */

    public Fem[] getFem() {
        return fems.toArray(new Fem[0]);
    }

    /** The geometry of that tag, null if there is none. */
    public Fem getFem(String femTag) {
        for (Fem f : fems)
            if (f.getTag().equals(femTag))
                return f;
        return null;
    }

    /** Puts a geometry into the model, replacing the one of the same tag. */
    public void setFem(Fem fem) {
        for (int i = 0; i < fems.size(); i++) {
            if (fems.get(i).getTag().equals(fem.getTag())) {
                fems.set(i, fem);
                fem.setGeomNumber(i);
                return;
            }
        }
        fem.setGeomNumber(fems.size());
        fems.add(fem);
    }

    public String[] getFemTags() {
        String[] t = new String[fems.size()];
        for (int i = 0; i < t.length; i++)
            t[i] = fems.get(i).getTag();
        return t;
    }

    /** A tag geomN not used by any geometry. */
    public String getNextFemTag() {
        int n = fems.size() + 1;
        while (getFem("geom" + n) != null)
            n++;
        return "geom" + n;
    }

    /** The mesh cases the model is solved on. */
    public int[] getXMeshCases() {
        return xmeshCases.clone();
    }

    /** All mesh cases that some geometry has. */
    public int[] getMeshCases() {
        TreeSet<Integer> s = new TreeSet<Integer>();
        for (Fem f : fems) {
            int[][] ind = f.getMeshMeshCase().getInd();
            for (int[] c : ind)
                for (int m : c)
                    s.add(Integer.valueOf(m));
        }
        int[] r = new int[s.size()];
        int i = 0;
        for (Integer m : s)
            r[i++] = m.intValue();
        return r;
    }

    /**
     * The indices of the geometries that take part: with a mesh case of xmcases and, with
     * withModes, at least one application mode.
     */
    public int[] getActiveGeoms(boolean withModes, int[] xmcases) {
        ArrayList<Integer> r = new ArrayList<Integer>();
        for (int i = 0; i < fems.size(); i++) {
            Fem f = fems.get(i);
            if (withModes && f.getAppl().length == 0)
                continue;
            boolean has = false;
            for (int m : xmcases)
                has |= f.getMeshMeshCase().getIndFor(m) >= 0;
            if (has)
                r.add(Integer.valueOf(i));
        }
        int[] a = new int[r.size()];
        for (int i = 0; i < a.length; i++)
            a[i] = r.get(i).intValue();
        return a;
    }

    /** The position of a geometry among the active geometries (from 0), -1 if it is not one. */
    public int getGeomNum(Fem fem, int[] xmcases) {
        int[] a = getActiveGeoms(true, xmcases);
        for (int i = 0; i < a.length; i++)
            if (fems.get(a[i]) == fem)
                return i;
        return -1;
    }

    /** The geometry whose first mode decides the analysis (the first with a mode). */
    public Fem getRulingFem() {
        for (Fem f : fems)
            if (f.getAppl().length > 0)
                return f;
        return null;
    }

    public ApplMode getRulingMode() {
        Fem f = getRulingFem();
        return f == null ? null : f.getAppl()[0];
    }

    /** For each of the geometries geoms, the highest shape order of its modes. */
    public int[] getSOrders(Fem[] f, int[] geoms) {
        int[] r = new int[geoms.length];
        for (int i = 0; i < geoms.length; i++) {
            r[i] = 1;
            ApplMode[] modes = f[geoms[i]].getAppl();
            for (int k = 0; k < modes.length; k++)
                r[i] = Math.max(r[i], modes[k].maxSOrder(f[geoms[i]]));
        }
        return r;
    }

    /** The unit system of the model; null: SI units. */
    public UnitSystem getUnitSystems() {
        return null;
    }

    /** Whether some mode also applies its boundary settings between active and inactive domains. */
    public boolean getInteriorBnd() {
        for (Fem f : fems)
            for (ApplMode m : f.getAppl())
                if (m.getBorder())
                    return true;
        return false;
    }

    /** The names of the operators of all identity pairs. */
    public HashSet getAllOperatorNames() {
        HashSet<String> s = new HashSet<String>();
        for (Fem f : fems)
            s.addAll(f.getOperatorNames());
        return s;
    }

    public FemOpt getOpt() {
        return opt;
    }

    /** A model stored under a tag (e.g. for the initial values), this model if none is. */
    public XFem getStoredXFem(String storedTag) {
        XFem x = stored.get(storedTag);
        return x != null ? x : this;
    }

    /** The model stored for restarting the solver ("fem0"). */
    public XFem getRestartXFem() {
        return getStoredXFem("fem0");
    }

    /* ---------------------------------------------------------------- global data */

    public Variables getConst() {
        return consts;
    }

    /** Replaces the constants (and their descriptions). */
    public void setConst(Variables v, boolean gui) {
        consts = (Variables) v.clone();
        constDescr.clear();
        for (String n : v.getNames())
            if (v.getDescr(n) != null)
                constDescr.put(n, v.getDescr(n));
    }

    public HashMap getConstDescr() {
        return constDescr;
    }

    public Variables getExpr() {
        return expr;
    }

    public HashMap getExprDescr() {
        return exprDescr;
    }

    public String[] getODENames() {
        return odeEquations.keySet().toArray(new String[0]);
    }

    /** ODE name to equation (= 0). */
    public HashMap getODEEquations() {
        return odeEquations;
    }

    public HashMap getODEDescr() {
        return odeDescr;
    }

    public HashMap getODEInits() {
        return odeInits;
    }

    public HashMap getODEdInits() {
        return odedInits;
    }

    /**
     * Names defined more than once: in the constants, the expressions, the ODEs and the variables
     * of the geometries' equation systems (a geometry counts once for all its entity dimensions).
     * Name to {the kind of its first definition (a label key), int[] {geometry index, entity
     * dimension} of its first definition in a geometry (geometry 0's domains if none)}.
     */
    public FlHashMap getConflicts() {
        LinkedHashMap<String, ArrayList<Object[]>> where = new LinkedHashMap<String, ArrayList<Object[]>>();
        note(where, consts.getNames(), "Constant", -1, -1);
        note(where, expr.getNames(), "Global_expression", -1, -1);
        note(where, getODENames(), "ODE", -1, -1);
        for (int k = 0; k < fems.size(); k++) {
            Fem f = fems.get(k);
            note(where, f.getVar().getNames(), "Constant", k, f.getNSDims());
            for (int d = f.getNSDims(); d >= 0; d--)
                if (f.getEqu(d) != null)
                    note(where, f.getEqu(d).getVar().getNames(), "Variable", k, d);
        }
        FlHashMap r = new FlHashMap();
        for (String n : where.keySet()) {
            ArrayList<Object[]> l = where.get(n);
            if (l.size() < 2)
                continue;
            int[] at = {0, fems.isEmpty() ? 0 : fems.get(0).getNSDims()};
            for (int i = l.size() - 1; i >= 0; i--)
                if (((int[]) l.get(i)[1])[0] >= 0)
                    at = (int[]) l.get(i)[1];
            r.put(n, new Object[] {l.get(0)[0], at});
        }
        return r;
    }

    private static void note(LinkedHashMap<String, ArrayList<Object[]>> where, String[] names, String kind,
                             int geom, int edim) {
        for (String n : names) {
            if (!where.containsKey(n))
                where.put(n, new ArrayList<Object[]>());
            boolean seen = false;
            for (Object[] o : where.get(n))
                seen |= geom >= 0 && ((int[]) o[1])[0] == geom;
            if (!seen)
                where.get(n).add(new Object[] {kind, new int[] {geom, edim}});
        }
    }

    /**
     * The names of the degrees of freedom of the geometries geoms: {geometry tag of each, name}.
     */
    public String[][] getDofNames(int[] geoms, int[] xmcases) {
        ArrayList<String> g = new ArrayList<String>();
        ArrayList<String> n = new ArrayList<String>();
        for (int i : geoms) {
            Fem f = fems.get(i);
            for (int d = f.getNSDims(); d >= 0; d--) {
                FemEqu e = f.getEqu(d);
                if (e == null)
                    continue;
                for (String s : e.getDim()) {
                    if (!n.contains(s)) {
                        n.add(s);
                        g.add(f.getTag());
                    }
                }
            }
        }
        return new String[][] {g.toArray(new String[0]), n.toArray(new String[0])};
    }

    /** Whether the initial values of the geometries are all numbers. */
    public boolean isInitNumeric(int[] geoms) {
        for (int i : geoms) {
            Fem f = fems.get(i);
            for (int d = 0; d <= f.getNSDims(); d++) {
                FemEqu e = f.getEqu(d);
                if (e == null)
                    continue;
                Coeff init = e.get("init");
                for (int g = 0; g < e.length(); g++) {
                    String[][] v = init.get(g).rows();
                    for (String[] row : v)
                        for (String s : row)
                            if (!CoeffSpec.isNumber(s))
                                return false;
                }
            }
        }
        return true;
    }

    /* ---------------------------------------------------------------- element syntax */

    /**
     * The element syntax of the equations of each geometry of geoms, one string per geometry:
     * each line names a coefficient of an entity dimension with its value per group, or an
     * element, with the equation variables (eqvars); mcase gives the mesh
     * case of the shape functions (negative: all).
     */
    public String[] toElemSyntax(int[] geoms, int[] mcases, boolean withVars, int mcase) {
        String[] r = new String[geoms.length];
        for (int k = 0; k < geoms.length; k++) {
            Fem f = fems.get(geoms[k]);
            StringBuilder sb = new StringBuilder();
            sb.append("geom ").append(f.getTag()).append(" sdim ")
                .append(String.join(",", f.getSDim().sDimCompute())).append('\n');
            for (int d = 0; d <= f.getNSDims(); d++)
                for (Pair p : f.getPairs(d)) // the identity pairs, whose operators the equations may call
                    sb.append("pairop ").append(p.getName()).append(' ').append(d).append(" src ")
                        .append(java.util.Arrays.toString(p.getSrcDomains())).append(" dst ")
                        .append(java.util.Arrays.toString(p.getDstDomains())).append('\n');
            // the equations of each entity dimension, then those of the pairs (on their destination
            // sides, the group of the k-th pair of the dimension ind[k])
            int nd = f.getNSDims() + 1;
            for (int i = 0; i < 2 * nd; i++) {
                int d = i % nd;
                FemEqu e = i < nd ? f.getEqu(d) : f.getPairEqu(d);
                if (e == null)
                    continue;
                sb.append(i < nd ? "equ " : "pair ").append(d).append(" dim ").append(String.join(",", e.getDim()))
                    .append(" ind ").append(java.util.Arrays.toString(e.getInd())).append('\n');
                for (String n : e.getNames()) {
                    if (n.equals("init") || n.equals("dinit"))
                        continue;
                    sb.append(n).append(" = ").append(values(e.get(n), n.equals("shape") ? mcase : -1)).append('\n');
                }
                for (String n : e.getVar().getNames()) // the solver evaluates them
                    sb.append("var ").append(n).append(" = ").append(values(e.getVar().get(n), -1)).append('\n');
            }
            for (String n : consts.getNames()) // the model's constants (Options > Constants)
                sb.append("const ").append(n).append(" = ").append(consts.getScalarValue(n)).append('\n');
            for (String n : expr.getNames()) // the global expressions
                sb.append("const ").append(n).append(" = ").append(expr.getScalarValue(n)).append('\n');
            for (String n : f.getVar().getNames())
                sb.append("const ").append(n).append(" = ").append(f.getVar().getScalarValue(n)).append('\n');
            for (String n : k == 0 ? odeEquations.keySet() : java.util.Collections.<String>emptySet()) // the global equations (= 0), once
                sb.append("ode ").append(n).append(" = ").append(odeEquations.get(n)).append('\n')
                    .append("odeinit ").append(n).append(" = ").append(odeInits.getOrDefault(n, "0")).append('\n')
                    .append("odedinit ").append(n).append(" = ").append(odedInits.getOrDefault(n, "0")).append('\n');
            for (Elem el : f.getElem())
                sb.append("elem ").append(el.toString().replace('\n', ' ')).append('\n');
            r[k] = sb.toString();
        }
        return r;
    }

    /** The initial values of each geometry of geoms, one string per geometry. */
    public String[] toElemInitSyntax(int[] geoms) {
        String[] r = new String[geoms.length];
        for (int k = 0; k < geoms.length; k++) {
            Fem f = fems.get(geoms[k]);
            StringBuilder sb = new StringBuilder();
            for (int d = 0; d <= f.getNSDims(); d++) {
                FemEqu e = f.getEqu(d);
                if (e == null)
                    continue;
                sb.append("equ ").append(d).append(" dim ").append(String.join(",", e.getDim())).append('\n');
                sb.append("init = ").append(values(e.get("init"), -1)).append('\n');
                sb.append("dinit = ").append(values(e.get("dinit"), -1)).append('\n');
            }
            r[k] = sb.toString();
        }
        return r;
    }

    private static String values(Coeff c, int row) {
        StringBuilder sb = new StringBuilder("{");
        for (int g = 0; c != null && g < c.length(); g++) {
            CoeffValue v = c.get(g);
            sb.append(g > 0 ? ";" : "").append(row >= 0 && row < v.length() ? "(" + String.join(",", v.getPlain(row)) + ")" : v.get());
        }
        return sb.append("}").toString();
    }

    /* ---------------------------------------------------------------- script */

    /**
     * The model as a MATLAB script assigned to name: per geometry its modes (class, abbreviation,
     * dependent variables, properties, settings with their groups), then constants, expressions
     * and ODEs. With defaults, settings equal to their defaults are written too.
     */
    public String toMatlab(String name, int indent, String femName, boolean defaults, boolean gui, boolean sol) {
        StringBuilder sb = new StringBuilder();
        for (int k = 0; k < fems.size(); k++) {
            Fem f = fems.get(k);
            String fv = femName != null ? femName : "fem";
            sb.append("\n% Geometry ").append(k + 1).append('\n');
            sb.append(fv).append(".sdim = ").append(cell(f.getSDim().sDimCompute())).append(";\n");
            ApplMode[] modes = f.getAppl();
            for (int m = 0; m < modes.length; m++) {
                String a = fv + ".appl{" + (m + 1) + "}";
                sb.append(a).append(".mode.class = '").append(modes[m].getClass().getName()
                    .substring(modes[m].getClass().getName().lastIndexOf('.') + 1)).append("';\n");
                sb.append(a).append(".dim = ").append(cell(modes[m].getDim())).append(";\n");
                sb.append(a).append(".assignsuffix = '").append(modes[m].getAssignSuffix()).append("';\n");
                for (ApplProp p : modes[m].getApplProps()) {
                    String t = p.toMatlab(a + ".prop");
                    sb.append(t).append(t.endsWith("\n") ? "" : ";\n");
                }
                for (int d = 0; d <= modes[m].getSDimMax(); d++) {
                    ApplEqu q = modes[m].getEqu(d);
                    if (q == null)
                        continue;
                    String e = a + "." + (d == modes[m].getSDimMax() ? "equ" : d == modes[m].getSDimMax() - 1 ? "bnd" : d == 0 ? "pnt" : "edg");
                    for (String n : q.getNames()) {
                        Coeff c = q.get(n);
                        boolean same = true;
                        for (int g = 0; g < q.length(); g++)
                            same &= c.get(g).get().equals(c.getDefault().get());
                        if (same && !defaults)
                            continue;
                        sb.append(e).append('.').append(n).append(" = {");
                        for (int g = 0; g < q.length(); g++)
                            sb.append(g > 0 ? "," : "").append(c.getSpec().toMatlab(c.get(g)));
                        sb.append("};\n");
                    }
                    int[] ind = q.getInd();
                    sb.append(e).append(".ind = [");
                    for (int i = 0; i < ind.length; i++)
                        sb.append(i > 0 ? " " : "").append(ind[i] + 1);
                    sb.append("];\n");
                }
            }
            if (fems.size() > 1)
                sb.append(name).append(".fem{").append(k + 1).append("} = ").append(fv).append(";\n");
        }
        for (String n : consts.getNames())
            sb.append(name).append(".const.").append(n).append(" = '").append(consts.getScalarValue(n)).append("';\n");
        for (String n : expr.getNames())
            sb.append(name).append(".expr.").append(n).append(" = '").append(expr.getScalarValue(n)).append("';\n");
        for (String n : odeEquations.keySet())
            sb.append(name).append(".ode.").append(n).append(" = '").append(odeEquations.get(n)).append("';\n");
        return sb.toString();
    }

    private static String cell(String[] s) {
        StringBuilder sb = new StringBuilder("{");
        for (int i = 0; i < s.length; i++)
            sb.append(i > 0 ? "," : "").append('\'').append(s[i]).append('\'');
        return sb.append('}').toString();
    }
}
