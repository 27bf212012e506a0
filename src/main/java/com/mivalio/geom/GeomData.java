/*
 * Declares the read-only queries that a geometry object answers: domain counts per dimension,
 * adjacency, up/down relations, vertex and edge-vertex data, bounds, parts, snap points and
 * rendering meshes. Almost every query can throw FlException.
 */
package com.mivalio.geom;

import com.mivalio.mesh.Mesh;
import com.mivalio.util.FlException;
import com.mivalio.util.Prop;

public interface GeomData {
    int[] getNDom() throws FlException;

    int getNDom(int dim) throws FlException;

    Prop adj(int[][] entities) throws FlException;

    int[][] getUpDown() throws FlException;

    double[][] getVtxCoord() throws FlException;

    int getSDim() throws FlException;

    int getObjectType() throws FlException;

    String getClassName();

    double[][] getSnapPoints() throws FlException;

    int[][] getEdgVtx() throws FlException;

    Mesh getRenderingMesh(int dim, int part, int detail, int mode) throws FlException;

    double[] getBounds() throws FlException;

    int getNumParts() throws FlException;

    boolean isGeom();
}
