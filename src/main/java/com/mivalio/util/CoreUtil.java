package com.mivalio.util;

import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.ElemInfo;
import com.mivalio.api.server.Equ;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.XFem;
import com.mivalio.geom.JGeom;
import com.mivalio.gui.Gui;
import com.mivalio.gui.MeshMode;
import com.mivalio.mesh.Mesh;
import com.mivalio.server.FL;
import com.mivalio.server.FlParser;
import com.mivalio.server.FlParserException;
import com.mivalio.server.WorkSpace;
import com.mivalio.xmesh.Xmesh;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;

/**
 * The desktop program's model (the {@link XFem} with one {@link Fem} per geometry) and helpers
 * around it: the current fem and mesh, the model's script text, expression simplification, and
 * the extended meshes the plots of geometry and mesh need.
 */
public class CoreUtil {
    private static XFem xfem;

    public static XFem getXFem() {
        if (xfem == null)
            xfem = new XFem();
        return xfem;
    }

    public static void setXFem(XFem model) {
        xfem = model;
    }

    /** The fem of the geometry with that tag. */
    public static Fem getFem(String femTag) {
        return getXFem().getFem(femTag);
    }

    /** Puts a fem into the model, replacing the one with its tag. */
    public static void setFem(Fem fem) throws FlException {
        getXFem().setFem(fem);
    }

    /** The fem of the current geometry, null before there is a model. */
    public static Fem getCurrFem() {
        if (Gui.getModelManager() == null || Gui.getModelManager().b() == null)
            return null;
        return getFem(Gui.getCurrFem());
    }

    /** The tag of the current geometry's mesh, null before it has one. */
    public static String getCurrMeshTag() {
        if (Gui.getModeManager() == null)
            return null;
        return ((MeshMode) Gui.getModeManager().getMode("mesh")).getMeshTag();
    }

    /** Whether the dialogs show the units each field expects. */
    public static boolean getShowExpectedUnits(Fem fem) {
        return Gui.getPreferences().getBoolean("units.showexpected");
    }

    /**
     * Sets the element settings (shape, integration and constraint orders) of a mode back to their
     * defaults. The defaults of the top dimension are first made anew from the mode's element and
     * variables, as when its settings are created: the property that asks for the reset may have
     * changed either.
     */
    public static void resetElements(ApplMode mode) {
        for (int edim = 0; edim <= mode.getSDimMax(); edim++) {
            Equ equ = mode.getEqu(edim);
            if (equ != null && edim == mode.getSDimMax()) {
                ElemInfo info = mode.elemInfo();
                String el = mode.getElemDefault();
                String[] d = equ.dimCompute();
                setDefault(equ, "shape", new CoeffValue(new String[][] {info.getShape(el, d)}));
                setDefault(equ, "gporder", intCol(info.getGPOrder(el, d.length)));
                setDefault(equ, "cporder", intCol(info.getCPOrder(el, d.length)));
            }
            for (String name : new String[] {"shape", "gporder", "cporder"}) {
                Coeff c = equ == null ? null : equ.get(name);
                for (int g = 0; c != null && g < c.length(); g++)
                    c.set(g, (CoeffValue) c.getDefault().clone());
            }
        }
    }

    private static void setDefault(Equ equ, String name, CoeffValue v) {
        if (equ.get(name) != null)
            equ.get(name).setDefault(v);
    }

    private static CoeffValue intCol(int[] v) {
        String[] s = new String[v.length];
        for (int i = 0; i < v.length; i++)
            s[i] = String.valueOf(v[i]);
        return new CoeffValue(s);
    }

    /**
     * Drops the solution components chosen for the current solver (the model's variables
     * changed), so that the solver solves for all of them until they are chosen anew.
     */
    public static void invalidateSolComp() {
        if (Gui.getModelManager() != null && Gui.getModelManager().b() != null) {
            Gui.getSolveModel().getCurrSolver().getProperties().removeProp("solcomp");
            Gui.getSolveModel().getCurrSolver().getProperties().removeProp("outcomp");
        }
    }

    // ---- numbers and expressions

    public static double parseDouble(String s) throws FlException {
        return FlParser.parseDouble(s);
    }

    /** The value of an expression with the model's constants, as text. */
    public static String evalConst(String expr) throws FlException {
        return FlStringUtil.valueOf(FL.getWorkSpace().getEvalConst().eval(expr));
    }

    /**
     * The expression with its value put in where it is a constant ("2*3" gives "6"). An
     * expression of variables is returned as it is; one that does not parse is an error.
     */
    public static String simplify(String expr) throws FlException {
        try {
            return FlStringUtil.valueOf(FlParser.parseDouble(expr));
        } catch (FlParserException e) {
            // not a constant: check that it is an expression at all
        }
        final double[][] any = {{1}, {0}};
        new FlParser(expr, new AbstractMap<String, double[][]>() {
            public boolean containsKey(Object key) {
                return true;
            }

            public double[][] get(Object key) {
                return any;
            }

            public Set<Entry<String, double[][]>> entrySet() {
                return Collections.emptySet();
            }
        }).parseAll();
        return expr.trim();
    }

    /** A number written with the decimal separator of the user's locale, written with a point. */
    public static String getDecimalSeparatorInvariant(String value) {
        String s = value.trim();
        ParsePosition pos = new ParsePosition(0);
        Number n = NumberFormat.getInstance().parse(s, pos);
        return n != null && pos.getIndex() == s.length() ? FlStringUtil.valueOf(n.doubleValue()) : value;
    }

    // ---- script text of the model

    /** The statements that build the model in MATLAB. */
    public static String xFemToMatlab(XFem model) throws FlException {
        return xFemToMFile(model, model.toMatlabVariable());
    }

    /** The statements that build the model in MATLAB, under the variable <code>name</code>. */
    public static String xFemToMFile(XFem model, String name) throws FlException {
        return model.toMatlab(name, 4, null, true, false, false);
    }

    /**
     * The arguments of the model's multiphysics call after the model variable, each preceded by
     * a comma. The model variable already carries every geometry's modes, so this is empty.
     */
    public static String mphParamsToMatlab(Fem[] fems) {
        return "";
    }

    // ---- stored models (the solver's initial values and solutions)

    /**
     * For each active geometry of <code>model</code>, its position (1-based, 0 if absent) among
     * the active geometries of <code>stored</code>; null when they are the same geometries in
     * the same order or when not <code>check</code>.
     */
    public static int[] getGMap(XFem model, int[] xmcases, XFem stored, boolean check) {
        if (!check)
            return null;
        String[] tags = activeTags(model, xmcases);
        String[] storedTags = activeTags(stored, stored.getXMeshCases());
        if (Arrays.equals(tags, storedTags))
            return null;
        int[] map = new int[tags.length];
        for (int i = 0; i < tags.length; i++)
            map[i] = FlStringUtil.indexOf(storedTags, tags[i]) + 1;
        return map;
    }

    /** Whether the elements (shape functions) of the stored model differ from the model's. */
    public static boolean getShapeChg(XFem model, int[] xmcases, XFem stored, boolean check) {
        if (!check)
            return false;
        String[] now = model.toElemSyntax(model.getActiveGeoms(true, xmcases), xmcases, false, 0);
        int[] storedCases = stored.getXMeshCases();
        String[] then = stored.toElemSyntax(stored.getActiveGeoms(true, storedCases), storedCases, false, 0);
        return !Arrays.equals(now, then);
    }

    private static String[] activeTags(XFem model, int[] xmcases) {
        int[] geoms = model.getActiveGeoms(true, xmcases);
        Fem[] fems = model.getFem();
        String[] tags = new String[geoms.length];
        for (int i = 0; i < geoms.length; i++)
            tags[i] = fems[geoms[i]].getTag();
        return tags;
    }

    // ---- extended meshes for plots

    /**
     * An extended mesh of one geometry with the given elements, for evaluating the symbols of
     * boundary conditions: on the geometry's current mesh, or on a new default mesh when asked
     * or when there is none.
     */
    public static Xmesh meshExtendForSymbolPlot(String[][] sDimNames, String[] sDimTags, String meshTime,
            String[][] elemInit, String[][] elements, boolean createMesh, String femTag) throws FlException {
        WorkSpace ws = FL.getWorkSpace();
        JGeom jgeom = ws.getJGeom(femTag);
        Mesh mesh = null;
        String meshTag = createMesh ? null : getCurrMeshTag();
        if (meshTag != null)
            mesh = ws.getMesh(meshTag);
        if (mesh == null)
            mesh = new Mesh().init(jgeom.getGeom(), new Prop(), new Prop());
        Xmesh xmesh = new Xmesh();
        xmesh.addGeometry(1, jgeom.getGeom(), mesh, jgeom.isGeom(), sDimNames, sDimTags);
        xmesh.setTimeNames("t", meshTime);
        xmesh.init();
        xmesh.setMesh(1, mesh, new int[] {0});
        String[] elem = new String[elements.length];
        for (int i = 0; i < elem.length; i++)
            elem[i] = FlStringUtil.concat(elements[i]);
        xmesh.addElems(FlUtil.filterElements(elem));
        String[] init = new String[elemInit.length];
        for (int i = 0; i < init.length; i++)
            init[i] = FlStringUtil.concat(elemInit[i]);
        xmesh.addElemInit(init);
        xmesh.setGeomMap(new int[] {0});
        Prop params = new Prop();
        params.initVectorInt("mcase", new int[] {0});
        xmesh.meshExtend(params);
        return xmesh;
    }

    /**
     * Builds the extended mesh that shows a mesh, with shape functions of order
     * <code>sOrder</code>, and keeps it in the workspace under the mesh tag.
     */
    public static void meshExtendForMeshVis(String[] sDimNames, String femTag, String meshTag, int sOrder)
            throws FlException {
        WorkSpace ws = FL.getWorkSpace();
        JGeom jgeom = ws.getJGeom(femTag);
        Mesh mesh = ws.getMesh(meshTag);
        if (mesh == null)
            throw new FlException("No_mesh_exists.");
        Xmesh xmesh = new Xmesh();
        xmesh.addGeometry(1, jgeom.getGeom(), mesh, jgeom.isGeom(), new String[][] {sDimNames}, null);
        xmesh.init();
        xmesh.setMesh(1, mesh, new int[] {0});
        xmesh.setGeomMap(new int[] {0});
        Prop params = new Prop();
        params.initVectorInt("mcase", new int[] {0});
        params.initVectorInt("sorder", new int[] {sOrder});
        xmesh.meshExtend(params);
        ws.setMeshVisXmesh(meshTag, xmesh);
    }
}
