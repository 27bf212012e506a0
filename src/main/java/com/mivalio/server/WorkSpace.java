package com.mivalio.server;

import com.mivalio.geom.JGeom;
import com.mivalio.mesh.Mesh;
import com.mivalio.util.EvalConst;
import com.mivalio.view.PlotMesh;
import com.mivalio.xmesh.Solution;
import com.mivalio.xmesh.Xmesh;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.HashMap;

/**
 * The server's data of the model, by tag: geometries (a fem's tag, or a tag it gives), meshes
 * ("&lt;fem&gt;.0", backups "&lt;mesh&gt;.&lt;n&gt;"), extended meshes and solutions (the current
 * ones under "xfem", a restart's under "fem0"), and the constants that expressions use. The
 * extended meshes built to show a mesh, and the particle plot's mesh, are kept only until they
 * are cleared and are not written with the rest.
 */
public class WorkSpace implements Serializable {
    private static final long serialVersionUID = 1L;

    /** The tag of the current extended mesh and solution. */
    public static final String XFEM = "xfem";
    /** The tag of the reaction model's extended mesh and solution. */
    public static final String RELXFEM = "relxfem";

    private final HashMap<String, JGeom> geoms = new HashMap<>();
    private final HashMap<String, Mesh> meshes = new HashMap<>();
    private final HashMap<String, Xmesh> xmeshes = new HashMap<>();
    private final HashMap<String, Solution> solutions = new HashMap<>();
    private EvalConst evalConst;
    private int geomCounter;
    private transient HashMap<String, Xmesh> meshVisXmeshes = new HashMap<>();
    private transient PlotMesh particlePlotMesh;

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        meshVisXmeshes = new HashMap<>();
    }

    // Geometries

    public JGeom getJGeom(String tag) {
        return geoms.get(tag);
    }

    public void setJGeom(String tag, JGeom geom) {
        geoms.put(tag, geom);
    }

    public void removeJGeom(String tag) {
        geoms.remove(tag);
    }

    /** Stores the geometry under a new tag, "g1", "g2", ..., and returns the tag. */
    public String addJGeom(JGeom geom) {
        String tag;
        do {
            tag = "g" + (++geomCounter);
        } while (geoms.containsKey(tag));
        geoms.put(tag, geom);
        return tag;
    }

    /** The geometries by tag, the store itself. */
    public HashMap<String, JGeom> getJGeomHash() {
        return geoms;
    }

    // Meshes

    public Mesh getMesh(String tag) {
        return meshes.get(tag);
    }

    public void setMesh(String tag, Mesh mesh) {
        meshes.put(tag, mesh);
    }

    /** Drops a mesh backup (a mesh case kept for undo) and what was built to show it. */
    public void clearMeshCase(String tag) {
        meshes.remove(tag);
        meshVisXmeshes.remove(tag);
    }

    /** The extended mesh built to show the mesh of the tag, or null. */
    public Xmesh getMeshVisXmesh(String meshTag) {
        return meshVisXmeshes.get(meshTag);
    }

    public void setMeshVisXmesh(String meshTag, Xmesh xmesh) {
        meshVisXmeshes.put(meshTag, xmesh);
    }

    /** Drops the extended mesh built to show the mesh of the tag, after the mesh changed. */
    public void clearMeshVisXmesh(String meshTag) {
        meshVisXmeshes.remove(meshTag);
    }

    // Extended meshes and solutions

    public Xmesh getXmesh() {
        return xmeshes.get(XFEM);
    }

    public Xmesh getXmesh(String tag) {
        return xmeshes.get(tag);
    }

    public void setXmesh(String tag, Xmesh xmesh) {
        xmeshes.put(tag, xmesh);
    }

    public Solution getSolution() {
        return solutions.get(XFEM);
    }

    public Solution getSolution(String tag) {
        return solutions.get(tag);
    }

    public void setSolution(Solution solution) {
        solutions.put(XFEM, solution);
    }

    public void setSolution(String tag, Solution solution) {
        solutions.put(tag, solution);
    }

    /** Drops the reaction model's extended mesh and solution. */
    public void clearRel() {
        xmeshes.remove(RELXFEM);
        solutions.remove(RELXFEM);
    }

    // Plots and constants

    public void setParticlePlotMesh(PlotMesh mesh) {
        particlePlotMesh = mesh;
    }

    /** The constants that expressions use; none until set. */
    public EvalConst getEvalConst() {
        if (evalConst == null)
            evalConst = new EvalConst();
        return evalConst;
    }

    public void setEvalConst(EvalConst evalConst) {
        this.evalConst = evalConst;
    }
}
