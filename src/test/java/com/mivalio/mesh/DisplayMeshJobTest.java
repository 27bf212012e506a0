package com.mivalio.mesh;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalio.geom.Circ;
import com.mivalio.geom.Geom;
import com.mivalio.util.Prop;
import com.mivalio.view.GeomMesh;

import org.junit.jupiter.api.Test;

/**
 * The display mesh that the draw view shows for a geometry (JGeom) or for a mesh used as the
 * geometry (MeshCommand 20), at the resolutions of GeomMeshUtil.
 */
class DisplayMeshJobTest {

    /** The counts GeomMesh lists: points, vertices, edges, faces. */
    static int[] counts(GeomMesh m) {
        String[] w = m.toString().split(" ");
        return new int[] {Integer.parseInt(w[0]), Integer.parseInt(w[2]), Integer.parseInt(w[4]),
                          Integer.parseInt(w[6])};
    }

    @Test
    void displayMeshesOfGeometriesAndMeshes() throws Exception {
        assertArrayEquals(new int[] {4, 4, 4, 0}, counts(GeomMeshUtil.geomMesh(MeshingJobsTest.rect(),
                                                                              GeomMeshUtil.NORMAL)));

        // a curved edge follows the resolution
        Geom circle = new Circ(2, 1, "center", new double[] {0, 0}, 0, null);
        int fine = counts(GeomMeshUtil.geomMesh(circle, GeomMeshUtil.FINE))[2];
        int normal = counts(GeomMeshUtil.geomMesh(circle, GeomMeshUtil.NORMAL))[2];
        int coarse = counts(GeomMeshUtil.geomMesh(circle, GeomMeshUtil.COARSE))[2];
        assertTrue(fine > normal && normal > coarse, fine + " " + normal + " " + coarse);

        // a solid: every face drawn, or its edges alone as a wireframe
        Geom cube = MeshingJobsTest.cube();
        GeomMesh solid = GeomMeshUtil.geomMesh(cube, GeomMeshUtil.NORMAL);
        int[] c = counts(solid);
        assertEquals(8, c[1]);
        assertEquals(12, c[2]);
        assertTrue(c[3] > 0);
        assertNull(solid.getFailedFaces());
        assertEquals(GeomMeshUtil.NORMAL, solid.getResolution());
        assertArrayEquals(new double[][] {{0, 0, 0}, {1, 1, 1}}, solid.getBounds());
        assertEquals(0, counts(GeomMeshUtil.geomMesh(cube, GeomMeshUtil.WIREFRAME))[3]);

        // a mesh standing for the geometry: its boundary elements are the edges drawn
        Mesh mesh = new Mesh(2).init(MeshingJobsTest.rect(), new Prop(), new Prop());
        GeomMesh fromMesh = GeomMeshUtil.geomMesh(mesh, GeomMeshUtil.NORMAL);
        assertArrayEquals(new int[] {mesh.getNumMeshVtx(), 4, mesh.getNumElemEdim(1), 0}, counts(fromMesh));
        assertArrayEquals(new double[][] {{0, 0}, {2, 1}}, fromMesh.getBounds());
        Mesh mesh3 = new Mesh(3).init(cube, new Prop(), new Prop());
        assertEquals(mesh3.getNumElemEdim(2), counts(GeomMeshUtil.geomMesh(mesh3, GeomMeshUtil.NORMAL))[3]);
    }
}
