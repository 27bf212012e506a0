/*
 * Builds or refines a mesh stored in the binary model data by tag. The "meshrefine" command
 * refines the stored mesh using the given refinement method. Any other command creates a new mesh
 * from the geometry, scaling element size by the given factor. The chosen job runs through
 * smartRunner, and its output mesh is stored under meshTagOut.
 */
package com.mivalio.mesh;

import com.mivalio.api.server.MeshScaler;
import com.mivalio.geom.Geom;
import com.mivalio.gui.ProgressListener;
import com.mivalio.server.BinaryModelData;
import com.mivalio.util.FlException;
import com.mivalio.util.Prop;

public class ScriptMeshScaler implements MeshScaler {

    public ScriptMeshScaler() {
    }

    public void scaleMesh(String command,
                          String geomTag, String meshTag,
                          String meshTagOut, double scale, String rmethod,
                          int maxIter, boolean blocking, ProgressListener listener)
            throws FlException {
        Geom geom = (Geom) BinaryModelData.get(geomTag, "geom");
        Mesh mesh = (Mesh) BinaryModelData.get(meshTag, "mesh");
        Prop inProp = new Prop();
        Prop outProp = new Prop();
        Mesh outMesh;
        // Refinement needs only the method name, and the stored mesh itself becomes the job's
        // input mesh.
        if (command.equals("meshrefine")) {
            inProp.init("rmethod", rmethod);
            outMesh = mesh;
        } else {
            // For a new mesh, the stored mesh is passed as a property with the size scale, an
            // unlimited maximum size and, above one dimension, an unlimited curvature size and a
            // narrow-region value of 0.01.
            inProp.initMesh("mesh", mesh);
            inProp.initDouble("hmeshscale", scale);
            inProp.initDouble("hmax", Double.POSITIVE_INFINITY);
            if (geom.getSDim() > 1) {
                inProp.initDouble("hcurve", Double.POSITIVE_INFINITY);
                inProp.initDouble("hnarrow", 0.01);
            }
            // A new empty mesh with the geometry's dimension count is the input mesh for
            // MeshInitRunnable.
            outMesh = new Mesh(geom.getSDim());
        }
        MeshRunnable meshRunner;
        if (command.equals("meshrefine")) {
            meshRunner = new MeshRefineRunnable(outMesh, geom, inProp, outProp);
        } else {
            meshRunner = new MeshInitRunnable(outMesh, geom, inProp, outProp);
        }
        try {
            meshRunner.smartRunner(blocking, 500);
        } catch (Throwable t) {
            // Any failure during the run, including errors, is rethrown as an FlException, so no
            // output is stored.
            throw new FlException(t);
        }
        // The result is stored under the output tag; the input tag's entry is not replaced unless
        // both tags are the same.
        BinaryModelData.put(meshTagOut, "mesh", meshRunner.getOutMesh());

    }

}
