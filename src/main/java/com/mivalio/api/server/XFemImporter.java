package com.mivalio.api.server;

import com.mivalio.api.client.FlProperties;
import com.mivalio.geom.Geom;
import com.mivalio.geom.GeomInfo;
import com.mivalio.parser.ModelFileNode;
import com.mivalio.parser.ModelTextParser;
import com.mivalio.parser.ParseNode;
import com.mivalio.parser.RecordNode;
import com.mivalio.server.BinaryModelData;
import com.mivalio.util.FlException;
import com.mivalio.util.FlIntList;
import com.mivalio.util.FlStringList;
import com.mivalio.util.FlVersion;
import com.mivalio.util.MatrixExch;
import com.mivalio.util.Prop;
import com.mivalio.xmesh.Solution;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Reads the multi-geometry model (XFem) of an earlier version, geometry by geometry, from the
 * model text such a version stored ("femstruct" entry): <code>fem.sdim</code>, and per mode
 * <code>fem.appl{k}</code> with <code>mode.class</code>, <code>dim</code>,
 * <code>assignsuffix</code>, <code>prop.&lt;name&gt;</code>, <code>var.&lt;name&gt;</code> and
 * the settings <code>equ</code>, <code>bnd</code>, <code>edg</code>, <code>pnt</code> (one value
 * per group in a cell, the groups of the domains in <code>ind</code>), an old element coupling
 * <code>elemcpl</code> (its source groups the same way per entity dimension, a field per coupling
 * variable); the geometry's own equations <code>fem.equ</code>, <code>fem.bnd</code>, ... (their
 * <code>ind</code> and expressions <code>expr.&lt;name&gt;</code>); several geometries as
 * <code>xfem.fem{k}</code>, constants and expressions as <code>const</code>/<code>expr</code>.
 * The mode's hooks convert what changed since that version; problems are reported (getErrors).
 */
public class XFemImporter extends ModelImporter {
    /** The packages an old model's mode classes are looked up in. */
    private static final String[] PACKAGES = {"com.mivalio.aco.", "com.mivalio.cfd.", "com.mivalio.chem.",
        "com.mivalio.em.", "com.mivalio.heat.", "com.mivalio.api."};
    private static final String[] ELEM_COEFFS = {"shape", "gporder", "cporder"};

    public XFemImporter(FlVersion version, boolean toGUI) {
        super(version, toGUI);
    }

    /**
     * The model of a file saved by an earlier version: text is its "femstruct" entry (LoadCommand
     * output 2), this importer's version the file's (output 5). Geometry k is tagged geom(k+1)
     * and takes the geometry the load kept under that tag, if any.
     */
    public XFem importModel(String[] text) throws FlException {
        RecordNode root = ModelTextParser.parse(text);
        XFem xfem = new XFem();
        RecordNode model = record(root.getField("xfem"));
        ModelFileNode fems = model == null ? null : model.getField("fem");
        if (fems != null) {
            for (int k = 0; k < matrixLength(fems, "xfem.fem"); k++)
                readFem(xfem, getCellItem(fems, k), "xfem.fem{" + (k + 1) + "}", k);
        } else {
            model = record(root.getField("fem"));
            if (model == null)
                throw new FlException("No_model_in_file.");
            readFem(xfem, model, "fem", 0);
        }
        readVariables(model.getField("const"), xfem.getConst(), "const");
        readVariables(model.getField("expr"), xfem.getExpr(), "expr");
        return xfem;
    }

    /**
     * Once the mesh of the model read is extended: each mode's hook (solutions of older
     * axisymmetric models scaled, element settings updated), with the tag of its geometry's mesh.
     * True where one changed its elements: the mesh is then to be extended again.
     */
    public boolean updateAfterMeshextend(XFem xfem) {
        boolean again = false;
        for (Fem fem : xfem.getFem())
            for (ApplMode m : fem.getAppl())
                again |= m.updateAfterMeshextend(this, fem.getMeshMeshCase().getMeshTag(0), fem);
        return again;
    }

    /**
     * The solver settings of the model's GUI part (the text of its "guistruct" entry, null if
     * none) into props: the fields of its record <code>solveprop</code>, a string or number as its
     * text, a cell or matrix as its items separated by commas
     * (<code>solveprop.solcomp = {'u','v'}</code>); then each mode converts them (renamed
     * components, settings an older version did not have).
     */
    public void updateSolverSettings(String[] guiText, XFem xfem, FlProperties props) throws FlException {
        RecordNode r = guiText == null ? null : record(ModelTextParser.parse(guiText).getField("solveprop"));
        for (int i = 0; r != null && i < r.jjtGetNumChildren(); i++) {
            ParseNode v = r.jjtGetChild(i);
            if (v.isRecord()) {
                error("must_be_a_string#solveprop." + v.getName());
                continue;
            }
            ModelFileNode[] it = items(v);
            String[] s = new String[it.length];
            for (int k = 0; k < it.length; k++)
                s[k] = entry(it[k], "solveprop." + v.getName());
            props.init(v.getName(), String.join(",", s));
        }
        for (Fem fem : r == null ? new Fem[0] : xfem.getFem()) // the file's settings, where it has some
            for (ApplMode m : fem.getAppl())
                m.updateSolverSettingsAtImport(this, props);
    }

    /**
     * The eigenvalues of a solution read with the model (the list of an eigenvalue solution), as
     * the first mode that converts them gives them. True where one did.
     */
    public boolean updateEigenvalues(XFem xfem, Solution sol) throws FlException {
        if (sol == null || sol.getType() != 3)
            return false;
        double[] re = sol.getTListRe(), im = sol.getTListIm();
        for (Fem fem : xfem.getFem()) {
            for (ApplMode m : fem.getAppl()) {
                if (m.updateEigenvalue(this, fem.getUnitSystems(), re, im)) {
                    MatrixExch t = new MatrixExch(new int[] {1, re.length}, false);
                    double[] v = new double[2 * re.length];
                    for (int i = 0; i < re.length; i++) {
                        v[2 * i] = re[i];
                        v[2 * i + 1] = im[i];
                    }
                    t.setVal(v);
                    Prop p = new Prop();
                    p.setMatrixExch("tlist", t);
                    sol.setExch(p);
                    return true;
                }
            }
        }
        return false;
    }

    private static RecordNode record(ModelFileNode node) {
        return node instanceof RecordNode ? (RecordNode) node : null;
    }

    /** The string fields of a record into variables. */
    private void readVariables(ModelFileNode node, Variables vars, String context) {
        RecordNode r = record(node);
        for (int i = 0; r != null && i < r.jjtGetNumChildren(); i++) {
            ParseNode v = r.jjtGetChild(i);
            String[] s = getCellString(v, "0", context + "." + v.getName());
            vars.set(v.getName(), s.length == 1 ? s[0] : String.join(" ", s));
        }
    }

    private void readFem(XFem xfem, ModelFileNode node, String context, int k) throws FlException {
        RecordNode r = record(node);
        if (r == null) {
            error("must_be_a_struct#" + context);
            return;
        }
        ModelFileNode sd = r.getField("sdim");
        Fem fem = new Fem("geom" + (k + 1), sdim(sd == null ? new String[] {"x"} : getCellString(sd, "x", context + ".sdim")));
        Object geom = BinaryModelData.get(fem.getTag(), "geom");
        if (geom instanceof Geom)
            fem.setGeomInfo(new GeomInfo((Geom) geom, null));
        for (int d = 0; d <= fem.getNSDims(); d++) { // the geometry's own equations: groups, expressions
            String c = context + "." + equName(fem.getNSDims(), d);
            RecordNode e = record(r.getField(equName(fem.getNSDims(), d)));
            FemEqu equ = new FemEqu(d, new String[0]);
            readFields(e == null ? null : e.getField("expr"), equ.getExpr(), new ScalarCoeffSpec(""), c + ".expr");
            equ.setInd(readInd(fem, e, d, c));
            fem.setEqu(d, equ);
        }
        ModelFileNode appl = r.getField("appl");
        ArrayList<String> contexts = new ArrayList<String>();
        for (int m = 0; appl != null && m < matrixLength(appl, context + ".appl"); m++) {
            String c = context + ".appl{" + (m + 1) + "}";
            if (readAppl(fem, getCellItem(appl, m), c))
                contexts.add(c);
        }
        ApplMode[] modes = fem.getAppl();
        for (int m = 0; m < modes.length; m++)
            modes[m].updateAfterAllApplsAreImported(fem, this, contexts.get(m));
        xfem.setFem(fem);
    }

    /**
     * The frame of the coordinate names: one to three names give 1D, 2D or 3D; r (and z) give
     * the axisymmetric types.
     */
    private static SDim sdim(String[] names) {
        int n = Math.max(1, Math.min(3, names.length));
        int type = names[0].equals("r") && n < 3 ? n + 2 : n - 1;
        String[] all = new SDim(type).getSDim();
        int[] in = new SDim(type).inPlaneIndices();
        for (int i = 0; i < in.length; i++)
            all[in[i]] = names[i];
        return new SDim(type, all);
    }

    /** Reads one mode into fem; false where it could not be made. */
    private boolean readAppl(Fem fem, ModelFileNode node, String context) throws FlException {
        RecordNode a = record(node);
        RecordNode modeNode = a == null ? null : record(a.getField("mode"));
        ModelFileNode cls = modeNode == null ? null : modeNode.getField("class");
        if (cls == null || !cls.isString()) {
            error("must_be_a_string#" + context + ".mode.class");
            return false;
        }
        ModelFileNode sub = modeNode.getField("submode");
        String submode = sub != null && sub.isString() ? sub.getValue() : null;
        ApplMode mode = makeMode(cls.getValue(), fem.getSDim(), context);
        if (mode == null)
            return false;
        String newClass = mode.updateClass(this);
        ApplMode replaced = newClass == null ? null : makeMode(newClass, fem.getSDim(), context);
        if (replaced != null)
            mode = replaced;
        mode.fetchPropertiesAtImport(this, context, a, submode);
        String[] old = readProps(mode, a.getField("prop"), context);

        ModelFileNode dimNode = a.getField("dim");
        String[] dim = null;
        if (dimNode != null) {
            dim = getCellString(dimNode, null, context + ".dim");
            if (java.util.Arrays.asList(dim).contains(null))
                dim = null; // reported; the mode keeps its own
        }
        if (dim != null) {
            if (submode != null)
                dim = mode.convertImportedDim(dim, submode);
            // "" names the dependent variables ("lm" a weak constraint's multipliers).
            dim = mode.updateDim(fem, dim, "", this);
        }
        ModelFileNode suffix = a.getField("assignsuffix");
        String abbrev = suffix != null && suffix.isString() && suffix.getValue().startsWith("_")
            ? suffix.getValue().substring(1) : null;
        mode.setImported(dim, abbrev);
        AppSpec spec = mode.importSpec();
        fem.addAppl(mode);

        boolean elemReset = mode.numberOfDimsHaveChanged(this);
        ApplEqu[] equs = new ApplEqu[mode.getSDimMax() + 1];
        ArrayList<String>[] added = new ArrayList[equs.length];
        for (int d = equs.length - 1; d >= 0; d--) {
            equs[d] = mode.getEqu(d);
            added[d] = new ArrayList<String>();
            if (equs[d] != null)
                readEqu(fem, mode, spec, equs[d], a.getField(equName(mode, d)), context + "." + equName(mode, d),
                    elemReset, added[d]);
        }
        for (int d = equs.length - 1; d >= 0; d--)
            if (equs[d] != null)
                equs[d].backCompatibility(fem, this, context + "." + equName(mode, d));
        if (a.getField("elemcpl") != null) {
            mode.setElemCpl(readElemCpl(fem, mode, a.getField("elemcpl"), context + ".elemcpl"));
            mode.updateElemCpl();
        }
        // The old coefficients have served the conversion.
        for (int d = 0; d < equs.length; d++)
            for (String n : added[d])
                equs[d].remove(n);
        for (int i = 0; i < old.length; i++) // the old properties have served the conversion too
            mode.removeProp(old[i]);
        readVariables(a.getField("var"), mode.getVar(), context + ".var");
        mode.updateScalarVariables(this);
        mode.finalUpdate(this, fem);
        return true;
    }

    /** A mode of the class (a name of the parts' packages, or a full name) on the frame. */
    private ApplMode makeMode(String name, SDim sdim, String context) {
        for (int i = -1; i < PACKAGES.length; i++) {
            try {
                Class<?> c = Class.forName(i < 0 ? name : PACKAGES[i] + name);
                return (ApplMode) c.getConstructor(ApplModeArgs.class).newInstance(new ApplModeArgs(sdim));
            } catch (ClassNotFoundException | NoSuchMethodException | ClassCastException e) {
                // Not in this package.
            } catch (ReflectiveOperationException e) {
                error("Failed_to_create_application_mode#" + context + "#" + name);
                return null;
            }
        }
        error("Unknown_application_mode#" + context + "#" + name);
        return null;
    }

    /**
     * The properties of the file, the mode's old ones included; then the mode fits and checks
     * them. Returns the names of the old properties added.
     */
    private String[] readProps(ApplMode mode, ModelFileNode node, String context) throws FlException {
        ApplProp[] oldProps = mode.oldApplProp();
        FlStringList old = new FlStringList();
        for (int i = 0; i < oldProps.length; i++) {
            if (mode.getProp(oldProps[i].getName()) == null) {
                mode.appendProp(oldProps[i]);
                old.add(oldProps[i].getName());
            }
        }
        FlStringList names = new FlStringList();
        RecordNode r = record(node);
        for (int i = 0; r != null && i < r.jjtGetNumChildren(); i++) {
            ParseNode v = r.jjtGetChild(i);
            ApplProp p = mode.getProp(v.getName());
            if (p == null) {
                error("Unknown_property#" + context + ".prop." + v.getName());
                continue;
            }
            p.fromNode(this, v, mode, context + ".prop." + v.getName());
            names.add(v.getName());
        }
        mode.updateProperties(this, names);
        mode.checkProperties(this, context);
        return old.toArray();
    }

    /** The field of the settings of an entity dimension: equ, bnd, edg or pnt. */
    private static String equName(ApplMode mode, int edim) {
        return equName(mode.getSDimMax(), edim);
    }

    private static String equName(int top, int edim) {
        return edim == top ? "equ" : edim == top - 1 ? "bnd" : edim == 0 ? "pnt" : "edg";
    }

    /**
     * An old element coupling: per entity dimension the source groups, each field a coupling
     * variable with a value {name; integrand; order; frame} per group.
     */
    private ScalarElemCpl readElemCpl(Fem fem, ApplMode mode, ModelFileNode node, String context) {
        ScalarElemCpl cpl = new ScalarElemCpl();
        RecordNode cr = record(node);
        for (int d = mode.getSDimMax(); d >= 0 && cr != null; d--) {
            String c = context + "." + equName(mode, d);
            RecordNode r = record(cr.getField(equName(mode, d)));
            if (r == null)
                continue;
            Equ src = new CplEqu(d);
            readFields(r, src, new FullCoeffSpec(4, 1, ""), c);
            src.setInd(readInd(fem, r, d, c));
            cpl.addSource(src, d);
        }
        return cpl;
    }

    /** Each field of a record but ind into equ as a coefficient of the spec. */
    private void readFields(ModelFileNode node, Equ equ, CoeffSpec spec, String context) {
        RecordNode r = record(node);
        for (int i = 0; r != null && i < r.jjtGetNumChildren(); i++) {
            ParseNode f = r.jjtGetChild(i);
            if (f.getName().equals("ind"))
                continue;
            Coeff coeff = new Coeff(f.getName(), (CoeffSpec) spec.clone());
            readValues(coeff, f, context + "." + f.getName());
            equ.set(f.getName(), coeff);
        }
    }

    /** The groups of the entities of a record's ind; one group where there is none. */
    private int[] readInd(Fem fem, RecordNode r, int edim, String context) {
        ModelFileNode ind = r == null ? null : r.getField("ind");
        return ind != null ? getIntVector(ind, -1, Integer.valueOf(1), context + ".ind") : new int[fem.getNDom(edim)];
    }

    /** The values of a field, one per group (a single value: one group). */
    private void readValues(Coeff coeff, ModelFileNode f, String c) {
        int n = f.isArray() ? matrixLength(f, c) : 1;
        for (int g = 0; g < n; g++)
            coeff.set(g, value(f.isArray() ? getCellItem(f, g) : f, c + "{" + (g + 1) + "}"));
    }

    /**
     * Reads the settings of one entity dimension and converts them: the fields the spec has go
     * into equ (old ones of the spec's addOld too; their names into added), those the spec names
     * as old coefficients into the map the hooks get; then the hooks before expanding, the
     * expansion of every coefficient to the groups, ind, and the hooks of enumerated values (and
     * of the border groups they split) and after expanding. With elemReset the element settings
     * of the file are left out (they get the defaults).
     */
    private void readEqu(Fem fem, ApplMode mode, AppSpec spec, ApplEqu equ, ModelFileNode node, String context,
                         boolean elemReset, ArrayList<String> added) throws FlException {
        int edim = equ.getEDim();
        HashMap oldFields = new HashMap();
        java.util.List<String> oldNames = java.util.Arrays.asList(spec.oldCoefficients(mode, edim));
        equ.reorder(new int[0]);
        for (String n : spec.getOldNames(edim)) // the old coefficients, for the hooks to read
            if (equ.get(n) == null) {
                equ.set(n, new Coeff(n, (CoeffSpec) spec.getSpec(edim, n).clone()));
                added.add(n);
            }
        int[] ind = null;
        RecordNode r = record(node);
        for (int i = 0; r != null && i < r.jjtGetNumChildren(); i++) {
            ParseNode f = r.jjtGetChild(i);
            String name = f.getName();
            String c = context + "." + name;
            if (name.equals("ind")) {
                ind = getIntVector(f, -1, Integer.valueOf(1), c);
                continue;
            }
            if (elemReset && java.util.Arrays.asList(ELEM_COEFFS).contains(name))
                continue;
            Coeff coeff;
            if (oldNames.contains(name)) {
                coeff = new Coeff(name, new CoeffSpec(1, 1, ""));
                oldFields.put(name, coeff);
            } else if (equ.get(name) != null) {
                coeff = equ.get(name);
            } else if (spec.getSpec(edim, name) != null) {
                coeff = new Coeff(name, (CoeffSpec) spec.getSpec(edim, name).clone());
                equ.set(name, coeff);
                added.add(name);
            } else {
                error("Unknown_field#" + c);
                continue;
            }
            readValues(coeff, f, c);
            equ.markAsImported(name);
        }
        equ.updateBeforeExpanding(this, oldFields, context);
        int len = equ.getMaxCoeffLen(oldFields);
        for (int i = 0; ind != null && i < ind.length; i++)
            len = Math.max(len, ind[i] + 1);
        len = Math.max(len, 1);
        for (Object o : oldFields.values())
            equ.checkCoeffLength((Coeff) o, this, ((Coeff) o).getDefault(), len, true, context + "." + ((Coeff) o).getName());
        String[] names = equ.getNames();
        for (int i = 0; i < names.length; i++) {
            Coeff c = equ.get(names[i]);
            if (equ.isField(names[i]) && c.getDefault().length() > 0 && !names[i].equals("shape")) // a row per mesh case
                c.verifyExpand(this, context + "." + names[i]);
            // Held or already converted: padded with its single value (a shorter one is reported).
            equ.checkCoeffLength(c, this, c.getDefault(), len, c.length() > 0, context + "." + names[i]);
        }
        equ.setInd(ind != null ? ind : new int[fem.getNDom(edim)]);
        if (equ.length() < len) {
            int[] all = new int[len];
            for (int g = 0; g < len; g++)
                all[g] = g;
            equ.reorder(all);
        }
        ApplEqu before = (ApplEqu) equ.clone();
        Object[][] subs = equ.updateEnumerated(this, oldFields, fem, context);
        int[] split = splitBorders(before, equ, subs);
        if (split.length > 0)
            equ.updateCoeffsOnSplitBorders(this, split);
        equ.updateAfterExpanding(this, oldFields, context);
    }

    /**
     * The groups that the substitutions (rows {coefficient, values, exterior values, border
     * values}) gave a border value other than the exterior one: groups of such a value that
     * held the old value before, or that the split made.
     */
    private static int[] splitBorders(ApplEqu before, ApplEqu equ, Object[][] subs) {
        FlIntList r = new FlIntList();
        for (int k = 0; subs != null && k < subs.length; k++) {
            Coeff c = equ.get((String) subs[k][0]);
            String[] values = (String[]) subs[k][1], bnd = (String[]) subs[k][2], border = (String[]) subs[k][3];
            for (int g = 0; c != null && g < equ.length(); g++) {
                for (int i = 0; i < values.length; i++) {
                    boolean was = g >= before.length() || before.get(c.getName()).get(g).getPlain(0, 0).equals(values[i]);
                    if (was && !border[i].equals(bnd[i]) && c.get(g).getPlain(0, 0).equals(border[i]) && !r.contains(g))
                        r.add(g);
                }
            }
        }
        return r.toArray();
    }

    /**
     * The value of a group: a string or number is one entry; a cell holds the rows, each an entry
     * or a cell of the row's entries; a matrix holds one entry a row.
     */
    private CoeffValue value(ModelFileNode v, String context) {
        if (!v.isArray() && !v.isMatrix())
            return new CoeffValue(entry(v, context));
        int n = matrixLength(v, context);
        String[][] rows = new String[n][];
        for (int i = 0; i < n; i++) {
            ModelFileNode row = getCellItem(v, i);
            if (row.isArray()) {
                rows[i] = new String[matrixLength(row, context)];
                for (int j = 0; j < rows[i].length; j++)
                    rows[i][j] = entry(getCellItem(row, j), context);
            } else {
                rows[i] = new String[] {entry(row, context)};
            }
        }
        return new CoeffValue(rows);
    }

    private String entry(ModelFileNode v, String context) {
        if (v.isString() || v.isNumber())
            return v.getValue();
        error("must_be_a_string_or_a_number#" + context);
        return "0";
    }
}
