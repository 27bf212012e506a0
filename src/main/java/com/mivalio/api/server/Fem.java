package com.mivalio.api.server;

import com.mivalio.api.client.UnitSystem;
import com.mivalio.geom.GeomInfo;
import com.mivalio.util.FlException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.TreeMap;

/**
 * The finite-element model of one geometry: its frame (SDim), geometry information, application
 * modes, identity pairs, mesh cases and, once {@link #multiphysics()} has run, its equation system
 * (a FemEqu per entity dimension), variables and elements.
 */
public class Fem implements Cloneable, Serializable {
    private static final long serialVersionUID = 1L;
    private static int lastId;
    private final int id;
    private String tag;
    private final SDim sdim;
    private int geomNumber;
    /** Not sent with the model: the geometry modes load it from the geometry (GeomInfo is not serializable). */
    private transient GeomInfo geomInfo;
    private ArrayList<ApplMode> appl = new ArrayList<ApplMode>();
    private TreeMap<Integer, FemEqu> equ = new TreeMap<Integer, FemEqu>();
    private TreeMap<Integer, FemEqu> pairEqu = new TreeMap<Integer, FemEqu>();
    private Variables var = new Variables();
    private ArrayList<Elem> elem = new ArrayList<Elem>();
    private ArrayList<Pair> pairs = new ArrayList<Pair>();
    private MeshMeshCase meshCase;
    private DrawInfo drawInfo = new DrawInfo();
    private boolean solValid;
    private boolean drawValid = true;
    private String geomData = "geom";
    private String frameSrc;

    /** An empty model of a geometry tag (e.g. "geom1") in a frame. */
    public Fem(String tag, SDim sdim) {
        this.id = ++lastId;
        this.tag = tag;
        this.sdim = sdim;
        this.meshCase = new MeshMeshCase(tag);
        this.meshCase.add(0, 0);
        // Until the equation step, the geometry's own equations: no dependent variables, one group.
        for (int d = 0; d <= getNSDims(); d++) {
            FemEqu e = new FemEqu(d, new String[0]);
            e.initForms(new int[1]);
            setEqu(d, e);
        }
    }

    public String getTag() {
        return tag;
    }

    /** Renames the geometry (a model appended to another gets a free tag). */
    void setTag(String tag) {
        this.tag = tag;
        this.meshCase = new MeshMeshCase(tag);
        this.meshCase.add(0, 0);
        // Until the equation step, the geometry's own equations: no dependent variables, one group.
        for (int d = 0; d <= getNSDims(); d++) {
            if (getEqu(d) != null)
                continue;
            FemEqu e = new FemEqu(d, new String[0]);
            e.initForms(new int[1]);
            setEqu(d, e);
        }
    }

    public int getID() {
        return id;
    }

    public SDim getSDim() {
        return sdim;
    }

    /** The frame of a tag; the model has one frame, its reference frame. */
    public SDim getSDim(String frame) {
        return sdim;
    }

    public int getNSDims() {
        return sdim.getNSDims();
    }

    /** The index of the geometry in the multi-geometry model. */
    public int getGeomNumber() {
        return geomNumber;
    }

    void setGeomNumber(int n) {
        geomNumber = n;
    }

    public GeomInfo getGeomInfo() {
        return geomInfo;
    }

    /**
     * Sets the geometry; the modes' settings follow it. Interior boundaries new to the model (all
     * of its first geometry where a mode's boundaries have one group, else those the geometry
     * associates with no boundary before it) take the interior defaults.
     */
    public void setGeomInfo(GeomInfo info) {
        boolean first = geomInfo == null;
        geomInfo = info;
        updateEqu(false);
        int b = getNSDims() - 1;
        int[][] assoc = info == null ? null : info.getAssocInd();
        int[] from = assoc != null && b >= 0 && b < assoc.length ? assoc[b] : null;
        for (ApplMode m : appl) {
            ApplEqu q = b < 0 ? null : m.getEqu(b);
            if (info == null || q == null || (first ? q.length() > 1 : from == null))
                continue;
            boolean[] isNew = new boolean[q.getInd().length];
            for (int d = 0; d < isNew.length; d++)
                isNew[d] = first || d < from.length && from[d] < 0;
            m.interiorDefaults(this, q, isNew);
        }
    }

    public DrawInfo getDrawInfo() {
        return drawInfo;
    }

    /**
     * The number of entities of an entity dimension: from the geometry, or one of each dimension
     * while the model has none.
     */
    int getNDom(int edim) {
        if (geomInfo != null && geomInfo.getNDom() != null && edim < geomInfo.getNDom().length)
            return geomInfo.getNDom()[edim];
        return 1;
    }

    /** Down/up domain of each boundary (-1: outside), from the geometry. */
    int[][] getUD() {
        if (geomInfo != null && geomInfo.getUD() != null)
            return geomInfo.getUD();
        int n = getNDom(getNSDims() - 1);
        int[][] ud = new int[2][n];
        java.util.Arrays.fill(ud[1], -1);
        return ud;
    }

    /* ---------------------------------------------------------------- frames and units */

    /** The tag of the reference frame. */
    public String getReferenceTag() {
        return "ref";
    }

    /** The tag of the spatial frame; the same as the reference frame without a moving mesh. */
    public String getSpatialFrame() {
        return getReferenceTag();
    }

    /** The frame the spatial frame is moved from, null for a fixed mesh. */
    public String getFrameSrc() {
        return frameSrc;
    }

    public void setFrameSrc(String frame) {
        frameSrc = frame;
    }

    /** The frame tags of the model. */
    public java.util.List<String> getFrames() {
        return java.util.Arrays.asList(getSdimTags());
    }

    /** {frame names, frame tags}. */
    public String[][] getFrameNameAndTags() {
        return new String[][] {{"Reference_frame"}, getSdimTags()};
    }

    /** Whether the drawing of the geometry can be edited (it is not only a mesh or import). */
    public boolean isDrawValid() {
        return drawValid;
    }

    public void setDrawValid(boolean valid) {
        drawValid = valid;
    }

    /** Where the geometry comes from: "geom" (drawn or imported) or "mesh" (made from a mesh). */
    public void setGeomData(String source) {
        geomData = source;
    }

    /**
     * The shape function of the geometry (its curved elements) in a mesh case: second order for
     * a geometry, linear for one made from a mesh.
     */
    public ShapeFcn getSShape(int meshCase) throws FlException {
        String x = sdim.sDimCompute()[0];
        return ShapeFcn.getShapeObj(sdim.sDimCompute(), "shlag(" + (geomData.equals("mesh") ? 1 : 2) + ",'" + x + "')");
    }

    /** The frame tags and, per frame, the coordinate names. */
    public String[] getSdimTags() {
        return new String[] {getReferenceTag()};
    }

    public String[][] getCoordinates() {
        return new String[][] {sdim.sDimCompute()};
    }

    /** The name of the time variable of the mesh. */
    public String getMeshTime() {
        return "t";
    }

    /** The element metric tensor of a frame, and its square. */
    public String getEmetricName(String frame) {
        return frame == null || frame.equals(getReferenceTag()) ? "emetric" : "emetric_" + frame;
    }

    public String getEmetric2Name(String frame) {
        return frame == null || frame.equals(getReferenceTag()) ? "emetric2" : "emetric2_" + frame;
    }

    /** The unit system of the model; null: SI units. */
    public UnitSystem getUnitSystems() {
        return null;
    }

    /** The SI unit of a quantity, as HTML. */
    public String getUnit(String quantity) {
        String named = NAMED_UNITS.get(quantity);
        if (named != null)
            return named;
        return getUnit(UnitSystem.getBaseDims(quantity), quantity);
    }

    private static final LinkedHashMap<String, String> NAMED_UNITS = new LinkedHashMap<String, String>();
    static {
        String[][] u = {{"pressure", "Pa"}, {"force", "N"}, {"energy", "J"}, {"power", "W"},
            {"frequency", "Hz"}, {"voltage", "V"}, {"charge", "C"}, {"current", "A"},
            {"temperature", "K"}, {"time", "s"}, {"length", "m"}, {"mass", "kg"}};
        for (int i = 0; i < u.length; i++)
            NAMED_UNITS.put(u[i][0], u[i][1]);
    }

    /** The SI unit of base-dimension powers, as HTML (e.g. m<sup>2</sup>/s), for a variable. */
    public String getUnit(int[] powers, String name) {
        if (powers == null)
            return "";
        String[] base = {"m", "kg", "s", "A", "K", "cd", "mol", ""};
        StringBuilder num = new StringBuilder();
        StringBuilder den = new StringBuilder();
        for (int i = 0; i < powers.length && i < base.length; i++) {
            if (powers[i] == 0 || base[i].length() == 0)
                continue;
            StringBuilder sb = powers[i] > 0 ? num : den;
            int p = Math.abs(powers[i]);
            sb.append(sb.length() > 0 ? "\u00b7" : "").append(base[i]);
            if (p != 1)
                sb.append("<sup>").append(p).append("</sup>");
        }
        if (num.length() == 0 && den.length() == 0)
            return "1";
        return (num.length() == 0 ? "1" : num.toString()) + (den.length() == 0 ? "" : "/" + den);
    }

    /* ---------------------------------------------------------------- solver options */

    /** Whether equation variables (residuals of the equations) are defined. */
    public boolean getEqVars() {
        return true;
    }

    /** Whether coupling variables across boundaries use the equations' own shape functions. */
    public boolean getCplBndEq() {
        return true;
    }

    public boolean getCplBndSh() {
        return false;
    }

    /** Whether geometry shape order is reduced to linear, and its tolerance. */
    public boolean getLinShape() {
        return false;
    }

    public double getLinShapeTol() {
        return 0.1;
    }

    /** Whether the stored solution belongs to the current equations. */
    public boolean isSolValid() {
        return solValid;
    }

    /** Set by the desktop once a solution of the current equations is stored. */
    public void setSolValid(boolean valid) {
        solValid = valid;
    }

    /* ---------------------------------------------------------------- modes, pairs, cases */

    /** The application modes, in the order they were added. */
    public ApplMode[] getAppl() {
        return appl.toArray(new ApplMode[0]);
    }

    void setAppl(ApplMode[] modes) {
        appl = new ArrayList<ApplMode>(java.util.Arrays.asList(modes));
    }

    /**
     * Adds an application mode; its abbreviation and dependent variables are made unique in the
     * model and its settings are fitted to the geometry.
     */
    public void addAppl(ApplMode mode) {
        mode.makeUnique(getAppl());
        appl.add(mode);
        mode.attach(this);
        solValid = false;
    }

    /** Fits the settings of every mode to the geometry (reset: every entity back in group 0). */
    public void updateEqu(boolean reset) {
        for (ApplMode m : appl) {
            if (reset) {
                for (int d = 0; d <= m.getSDimMax(); d++) {
                    ApplEqu q = m.getEqu(d);
                    if (q != null) {
                        q.setInd(new int[] {0});
                        q.reorder(new int[] {0});
                    }
                }
            }
            m.attach(this);
        }
        solValid = false;
    }

    /** The identity pairs of an entity dimension. */
    public Pair[] getPairs(int edim) {
        ArrayList<Pair> r = new ArrayList<Pair>();
        for (Pair p : pairs)
            if (p.getEDim() == edim)
                r.add(p);
        return r.toArray(new Pair[0]);
    }

    /**
     * Adds the pairs of a geometry operation: pairs[level][pair][0 source, 1 destination][entities],
     * level 0 being the boundaries. They are the geometry's pairs of that type: a pair of the type
     * that newPairs does not give again goes, one it gives again stays as it is. Operator names
     * get a number not in opNames. A pair whose entities are in a pair (of another type) already
     * is left out; returns false if any was. The boundaries new to the pairs take the modes' pair
     * defaults.
     */
    public boolean addNewPairs(int[][][][] newPairs, String pairType, HashSet opNames) {
        boolean all = true;
        HashSet<Integer> before = entities();
        pairs.removeIf(p -> p.getType().equals(pairType) && given(newPairs, p) < 0);
        HashSet<Integer> taken = entities();
        int n = 1;
        for (int l = 0; newPairs != null && l < newPairs.length; l++) {
            int edim = getNSDims() - 1 - l;
            for (int k = 0; k < newPairs[l].length; k++) {
                boolean clash = false;
                for (Pair p : pairs)
                    if (p.getType().equals(pairType) && given(newPairs, p) == l * 1000000 + k)
                        clash = true; // there already
                for (int s = 0; s < 2 && !clash; s++)
                    for (int d : newPairs[l][k][s])
                        if (taken.contains(Integer.valueOf(edim * 1000000 + d))) {
                            clash = true;
                            all = false;
                        }
                if (clash)
                    continue;
                String name;
                do {
                    name = "p" + n++;
                } while (opNames != null && (opNames.contains(name) || opNames.contains("src2dst_" + name)));
                pairs.add(new Pair(name, pairType, edim, newPairs[l][k][0], newPairs[l][k][1]));
                for (int s = 0; s < 2; s++)
                    for (int d : newPairs[l][k][s])
                        taken.add(Integer.valueOf(edim * 1000000 + d));
            }
        }
        int b = getNSDims() - 1;
        boolean[] isNew = new boolean[b < 0 ? 0 : getNDom(b)];
        for (int d = 0; d < isNew.length; d++)
            isNew[d] = taken.contains(Integer.valueOf(b * 1000000 + d)) && !before.contains(Integer.valueOf(b * 1000000 + d));
        for (ApplMode m : appl)
            if (b >= 0 && m.getEqu(b) != null)
                m.interiorDefaults(this, m.getEqu(b), isNew);
        solValid = false;
        return all;
    }

    /** The entities of the pairs, edim * 1000000 + entity. */
    private HashSet<Integer> entities() {
        HashSet<Integer> r = new HashSet<Integer>();
        for (Pair p : pairs)
            for (int[] side : new int[][] {p.getSrcDomains(), p.getDstDomains()})
                for (int d : side)
                    r.add(Integer.valueOf(p.getEDim() * 1000000 + d));
        return r;
    }

    /** Where newPairs gives pair p (level * 1000000 + its place), -1 if it does not. */
    private int given(int[][][][] newPairs, Pair p) {
        int l = getNSDims() - 1 - p.getEDim();
        for (int k = 0; newPairs != null && l >= 0 && l < newPairs.length && k < newPairs[l].length; k++)
            if (java.util.Arrays.equals(newPairs[l][k][0], p.getSrcDomains()) && java.util.Arrays.equals(newPairs[l][k][1], p.getDstDomains()))
                return l * 1000000 + k;
        return -1;
    }

    /** The names of the operators of the pairs. */
    HashSet<String> getOperatorNames() {
        HashSet<String> s = new HashSet<String>();
        for (Pair p : pairs) {
            s.add(p.getSrcOperator().getName());
            s.add(p.getDstOperator().getName());
        }
        return s;
    }

    public MeshMeshCase getMeshMeshCase() {
        return meshCase;
    }

    /** The mesh cases of the shape functions: the largest number of cases among the modes. */
    public ShapeMeshCase getShapeMeshCase() {
        ShapeMeshCase best = null;
        for (ApplMode m : appl) {
            ShapeMeshCase s = m.getShapeMeshCase();
            if (best == null || s.getNCases() > best.getNCases())
                best = s;
        }
        return best != null ? best : new ShapeMeshCase(null);
    }

    /* ---------------------------------------------------------------- equations */

    /**
     * The equation system of an entity dimension: before the equation step the geometry's own
     * (expressions, no dependent variables); null where none.
     */
    public FemEqu getEqu(int edim) {
        return equ.get(Integer.valueOf(edim));
    }

    void setEqu(int edim, FemEqu e) {
        equ.put(Integer.valueOf(edim), e);
    }

    FemEqu getPairEqu(int edim) {
        return pairEqu.get(Integer.valueOf(edim));
    }

    void setPairEqu(int edim, FemEqu e) {
        pairEqu.put(Integer.valueOf(edim), e);
    }

    /** The variables (constants and global expressions) of the equation system. */
    public Variables getVar() {
        return var;
    }

    /** Adds variables; with a mode, under the mode's assigned names. */
    void addVariables(Variables v, ApplMode mode) {
        if (mode == null) {
            var.addAll(v);
            return;
        }
        String[] n = v.getNames();
        for (int i = 0; i < n.length; i++) {
            String a = mode.getAssign(n[i]);
            String[] val = v.getVectorValue(n[i]);
            if (val.length == 1)
                var.set(a, val[0], v.getDescr(n[i]));
            else
                var.set(a, val);
            if (v.getDimension(n[i]) != null)
                var.setDimension(a, v.getDimension(n[i]));
        }
    }

    /** The elements of the equation system. */
    public Elem[] getElem() {
        return elem.toArray(new Elem[0]);
    }

    void addElem(Elem e) {
        if (e != null)
            elem.add(e);
    }

    /** A model with the same geometry, frame, pairs and mesh cases and nothing else. */
    Fem emptyCopy() {
        Fem f = new Fem(tag, sdim);
        f.equ.clear();
        f.geomNumber = geomNumber;
        f.geomInfo = geomInfo;
        f.pairs = pairs;
        f.meshCase = meshCase;
        f.drawInfo = drawInfo;
        return f;
    }

    /** Same as multiphysics(true). */
    public Fem multiphysics() throws FlException {
        return multiphysics(true);
    }

    /**
     * The equation step. Each application mode writes its equations (ApplMode.appl2Fem); they are
     * merged into one equation system per entity dimension: the dependent variables of the modes
     * one after the other, the entities regrouped so that each group has one group of every mode,
     * vector coefficients joined and matrix coefficients put block-diagonally. With global, each
     * mode then changes the whole system (globalCompute) with the offset of its variables.
     * Returns this model holding the result.
     */
    public Fem multiphysics(boolean global) throws FlException {
        equ = new TreeMap<Integer, FemEqu>();
        pairEqu = new TreeMap<Integer, FemEqu>();
        var = new Variables();
        elem = new ArrayList<Elem>();
        ApplMode[] modes = getAppl();
        int[][] offsets = new int[modes.length][getNSDims() + 1];
        for (int m = 0; m < modes.length; m++) {
            Fem one = modes[m].appl2Fem(this, null);
            for (Integer k : one.equ.keySet()) {
                FemEqu mine = equ.get(k);
                offsets[m][k.intValue()] = mine == null ? 0 : mine.getDim().length;
                equ.put(k, mine == null ? one.equ.get(k) : merge(mine, one.equ.get(k)));
            }
            for (Integer k : one.pairEqu.keySet())
                pairEqu.put(k, pairEqu.get(k) == null ? one.pairEqu.get(k) : merge(pairEqu.get(k), one.pairEqu.get(k)));
            var.addAll(one.var);
            elem.addAll(one.elem);
            for (FemEqu fe : one.equ.values())
                for (Elem e : fe.getElements())
                    elem.add(e);
        }
        for (Elem e : elem)
            e.zeroOutSources(this);
        if (global)
            for (int m = 0; m < modes.length; m++)
                modes[m].globalCompute(this, offsets[m]);
        solValid = false;
        return this;
    }

    /** Joins the equations of two sets of dependent variables on the same entities. */
    private static FemEqu merge(FemEqu a, FemEqu b) {
        String[] da = a.getDim();
        String[] db = b.getDim();
        String[] d = new String[da.length + db.length];
        System.arraycopy(da, 0, d, 0, da.length);
        System.arraycopy(db, 0, d, da.length, db.length);
        int[][] m = Equ.mergeInds(new int[][] {a.getInd(), b.getInd()});
        FemEqu r = new FemEqu(a.getEDim(), d);
        r.initForms(m[0]);
        r.setPairs(a.getPairs());
        for (String name : FemEqu.FORM_COEFFS) {
            boolean matrix = java.util.Arrays.asList(FemEqu.MATRIX_COEFFS).contains(name);
            Coeff c = r.get(name);
            for (int g = 0; g < r.length(); g++) {
                CoeffValue va = m[1][g] < 0 ? null : a.get(name).get(m[1][g]);
                CoeffValue vb = m[2][g] < 0 ? null : b.get(name).get(m[2][g]);
                c.set(g, matrix ? blockDiag(va, da.length, vb, db.length) : name.equals("shape") ? shapes(va, vb)
                    : join(va, da.length, vb, db.length));
            }
        }
        Equ[] from = {a, b};
        for (int k = 0; k < 2; k++) {
            Equ fv = k == 0 ? a.getVar() : b.getVar();
            for (String name : fv.getNames()) {
                Coeff src = fv.get(name);
                Coeff dst = new Coeff(name, src.getSpec());
                for (int g = 0; g < r.length(); g++)
                    if (m[k + 1][g] >= 0)
                        dst.set(g, (CoeffValue) src.get(m[k + 1][g]).clone());
                r.getVar().set(name, dst);
            }
            for (Elem e : ((FemEqu) from[k]).getElements())
                r.addElement(e.getName(), e);
        }
        return r;
    }

    /**
     * The shape functions of both sides in each mesh case's row (see ShapeMeshCase: a side with
     * fewer rows gives its first); a lone 0 (no shape) is left out where the other side has some.
     */
    private static CoeffValue shapes(CoeffValue a, CoeffValue b) {
        CoeffValue[] v = {a, b};
        int n = 1;
        for (CoeffValue x : v)
            n = Math.max(n, x == null ? 0 : x.length());
        String[][] r = new String[n][];
        for (int k = 0; k < n; k++) {
            ArrayList<String> row = new ArrayList<String>();
            for (CoeffValue x : v)
                for (String f : x == null || x.length() == 0 ? new String[0] : x.getPlain(k < x.length() ? k : 0))
                    if (!f.equals("0"))
                        row.add(f);
            r[k] = row.isEmpty() ? new String[] {"0"} : row.toArray(new String[0]);
        }
        return new CoeffValue(r);
    }

    private static CoeffValue join(CoeffValue a, int na, CoeffValue b, int nb) {
        ArrayList<String[]> rows = new ArrayList<String[]>();
        CoeffValue[] v = {a, b};
        int[] size = {na, nb};
        int width = 1; // a side that is off on the entities gets rows of zeros as wide as the other side's
        for (int k = 0; k < 2; k++)
            for (int i = 0; v[k] != null && i < v[k].length(); i++)
                width = Math.max(width, v[k].length(i));
        String[] zero = new String[width];
        java.util.Arrays.fill(zero, "0");
        for (int k = 0; k < 2; k++)
            for (int i = 0; i < (v[k] == null ? size[k] : v[k].length()); i++)
                rows.add(v[k] == null ? zero : v[k].getPlain(i));
        return new CoeffValue(rows.toArray(new String[0][]));
    }

    /**
     * Square matrices stored column by column (n*n rows, each the entry of one pair of dependent
     * variables, possibly with several components such as a diffusion tensor) put
     * block-diagonally; the rows in between are zero.
     */
    private static CoeffValue blockDiag(CoeffValue a, int na, CoeffValue b, int nb) {
        int n = na + nb;
        String[][] r = new String[n * n][];
        for (int i = 0; i < r.length; i++)
            r[i] = new String[] {"0"};
        CoeffValue[] v = {a, b};
        int[] size = {na, nb};
        int[] off = {0, na};
        for (int k = 0; k < 2; k++) {
            if (v[k] == null)
                continue;
            for (int i = 0; i < size[k]; i++)
                for (int j = 0; j < size[k]; j++) {
                    int src = i * size[k] + j;
                    if (src < v[k].length() && v[k].length(src) > 0)
                        r[(off[k] + i) * n + off[k] + j] = v[k].getPlain(src);
                }
        }
        return new CoeffValue(r);
    }

    public Object clone() {
        try {
            Fem f = (Fem) super.clone();
            f.appl = new ArrayList<ApplMode>();
            for (ApplMode m : appl)
                f.appl.add((ApplMode) m.clone());
            f.equ = new TreeMap<Integer, FemEqu>();
            for (Integer k : equ.keySet())
                f.equ.put(k, (FemEqu) equ.get(k).clone());
            f.pairEqu = new TreeMap<Integer, FemEqu>(pairEqu);
            f.var = (Variables) var.clone();
            f.elem = new ArrayList<Elem>(elem);
            f.pairs = new ArrayList<Pair>(pairs);
            return f;
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e.toString());
        }
    }

    /** The equation system as text: per entity dimension its coefficients, then variables and elements. */
    public String toString() {
        StringBuilder sb = new StringBuilder("fem ").append(tag).append(' ').append(sdim.getSDimType()).append(java.util.Arrays.toString(sdim.sDimCompute())).append('\n');
        for (ApplMode m : appl)
            sb.append("appl ").append(m).append('\n');
        for (Integer k : equ.keySet())
            sb.append("equ[").append(k).append("]\n").append(equ.get(k));
        for (Integer k : pairEqu.keySet())
            sb.append("pair[").append(k).append("]\n").append(pairEqu.get(k));
        sb.append("var\n").append(var);
        for (Elem e : elem)
            sb.append("elem ").append(e).append('\n');
        return sb.toString();
    }
}
