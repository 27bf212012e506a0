/*
 * Checks the queries asked of a stored mesh and the serialization of a mesh. A
 * hexahedron-plus-tetrahedron mesh, imported from bulk data, drives the volume, quality,
 * statistics and per-dimension count queries. A meshed 2-by-1 rectangle drives the boundary
 * shapes, point search and linear interpolation. A table of mismatched arrays checks that tsearch
 * and griddata reject them with the same messages. An object-stream round trip checks that every
 * array of the mesh survives writing and reading.
 */
package com.mivalio.mesh;

import static com.mivalio.mesh.MeshingJobsTest.rect;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalio.util.FlException;
import com.mivalio.util.Prop;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * What the program asks of a stored mesh (MeshStatisticsCommand, the MeshCommand queries), and a
 * mesh carried in a model file (SaveCommand writes the workspace's mesh object, LoadCommand reads
 * it back).
 */
class MeshQueryJobsTest {

    @TempDir
    Path dir;

    /** A unit cube hexahedron with a tetrahedron of volume 1/6 on its top face. */
    static final String HEX_AND_TET = "BEGIN BULK\n"
        + "GRID,1,,0.,0.,0.\nGRID,2,,1.,0.,0.\nGRID,3,,1.,1.,0.\nGRID,4,,0.,1.,0.\n"
        + "GRID,5,,0.,0.,1.\nGRID,6,,1.,0.,1.\nGRID,7,,1.,1.,1.\nGRID,8,,0.,1.,1.\nGRID,9,,0.,0.,2.\n"
        + "CHEXA,1,1,1,2,3,4,5,6,7,8\nCTETRA,2,1,5,6,8,9\nENDDATA\n";

    @Test
    void statisticsOfAMeshOfTwoElementTypes() throws Exception {
        Path f = Files.writeString(dir.resolve("mixed.nas"), HEX_AND_TET);
        Mesh m = MeshFileJobsTest.importMeshes(f.toString(), new Prop())[0];
        String[] types = m.getTypes();
        // The slot order of the two types is not fixed, so the volume checks below branch on which
        // slot comes first.
        int tet = Arrays.asList(types).indexOf("tet");
        int hex = Arrays.asList(types).indexOf("hex");
        assertTrue(tet >= 0 && hex >= 0);

        // volumes and qualities of the 3D elements, one type after the other in type order
        double[] vol = m.getVolume();
        assertEquals(2, vol.length);
        // For example, with the tet slot before the hex slot, getVolume gives {1/6, 1}.
        assertEquals(tet < hex ? 1.0 / 6 : 1.0, vol[0], 1e-12);
        assertEquals(tet < hex ? 1.0 : 1.0 / 6, vol[1], 1e-12);
        double[] qual = m.calcQual();
        assertEquals(2, qual.length);

        HashMap<String, Object> stats = new HashMap<String, Object>();
        // The results are written into the supplied map under string keys. nelem holds one count
        // per entry of itypes.
        m.getStatistics(3, new int[] {0}, stats);
        int[] itypes = (int[]) stats.get("itypes");
        assertEquals(2, itypes.length);
        assertArrayEquals(new int[] {1, 1}, (int[]) stats.get("nelem"));
        assertEquals(1.0 / 6, (Double) stats.get("minvol"), 1e-12);
        assertEquals(1.0, (Double) stats.get("maxvol"), 1e-12);
        // minqual must equal the smaller of the two element qualities that calcQual reported.
        assertEquals(Math.min(qual[0], qual[1]), (Double) stats.get("minqual"), 1e-12);

        // counts by element dimension and by corner count (MeshCommand 7 and 10)
        assertEquals(2, m.getNumElemEdim(3));
        assertEquals(1, m.getNumElemNumNodes(3, 4));
        assertEquals(1, m.getNumElemNumNodes(3, 8));
        // The text form starts with the space dimension and lists one padded count line per
        // element kind.
        String text = m.toString();
        assertTrue(text.startsWith("3D Mesh object"), text);
        assertTrue(text.contains("Tetrahedral:        1") && text.contains("Hexahedral:         1"), text);
    }

    @Test
    void shapeSearchAndInterpolationOnA2DMesh() throws Exception {
        Mesh m = new Mesh(2).init(rect(), new Prop(), new Prop());
        int tri = Arrays.asList(m.getTypes()).indexOf("tri");
        double[][] p = m.getP();
        int[][] t = m.getElem(tri);

        // the boundary of the subdomain: one vertex chain per edge (MeshCommand 19)
        int[][] shape = m.getShape(2, 0);
        assertEquals(4, shape.length);
        assertEquals(m.getNumElemEdim(1) + 4, Arrays.stream(shape).mapToInt(c -> c.length).sum());

        // point search: the triangle (1-based) holding each point, and its barycentric coordinates
        double[][] pts = {{0.3, 1.9}, {0.7, 0.2}};
        double[][] corner = new double[3][2];
        double[] found = Mesh.tsearch(p, t, pts, corner, false);
        for (int k = 0; k < 2; k++) {
            // tsearch returns a 1-based element number as a double, which is turned into a 0-based
            // column of t here.
            int e = (int) found[k] - 1;
            for (int c = 0; c < 2; c++) {
                double x = 0;
                for (int q = 0; q < 3; q++)
                    x += corner[q][k] * p[c][t[q][e]];
                assertEquals(pts[c][k], x, 1e-12);
            }
        }
        // The point (5, 5) lies outside the rectangle and yields NaN. A null corner array is
        // accepted when the weights are not needed.
        assertTrue(Double.isNaN(Mesh.tsearch(p, t, new double[][] {{5}, {5}}, null, false)[0]));

        // linear data is interpolated exactly
        double[] u = new double[p[0].length];
        for (int k = 0; k < u.length; k++)
            u[k] = p[0][k] + 2 * p[1][k];
        double[] v = Mesh.griddata(p, pts, t, false, false, u, new double[3][2]);
        assertArrayEquals(new double[] {0.3 + 1.4, 1.9 + 0.4}, v, 1e-12);
    }

    @Test
    void searchAndInterpolationCheckTheirArrays() {
        double[][] p2 = {{0, 1, 0}, {0, 0, 1}};
        int[][] t = {{0}, {1}, {2}};
        double[][] one = {{0.1}, {0.1}};
        String[][] cases = {
            {"tsearch only defined for 2D or 3D.", "griddata only defined for 2D or 3D."},
            {"Input must have the same dimension.", "Input must have the same dimension."},
            {"Dimension of coordinate array must match search point dimension.",
             "Dimension of coordinate array must match search point dimension."},
            {"Coordinate array must match number of search points.",
             "Coordinate array must match number of search points."}};
        // Case 0 passes 1D points. Case 1 passes 2D points with 1D search points. Case 2 gives a
        // two-row corner array where a 2D search needs three rows. Case 3 gives two corner columns
        // for a single search point.
        double[][][] points = {{{0, 1}}, p2, p2, p2};
        double[][][] match = {{{0.1}}, {{0.1}}, one, one};
        double[][][] corners = {new double[2][1], new double[3][1], new double[2][1], new double[3][2]};
        for (int k = 0; k < cases.length; k++) {
            // The lambdas need an effectively final copy of the loop index.
            final int i = k;
            FlException a = assertThrows(FlException.class,
                () -> Mesh.tsearch(points[i], t, match[i], corners[i], false));
            assertEquals(cases[k][0], a.getMessage().trim());
            FlException b = assertThrows(FlException.class,
                () -> Mesh.griddata(points[i], match[i], t, false, false, new double[3], corners[i]));
            assertEquals(cases[k][1], b.getMessage().trim());
        }
    }

    @Test
    void aMeshSavedWithTheModelIsReadBack() throws Exception {
        Mesh m = new Mesh(2).init(rect(), new Prop(), new Prop());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        // Objects are read back in the order written, so the tag string must be read before the
        // mesh.
        out.writeObject("mesh1");
        out.writeObject(m);
        out.close();

        ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
        assertEquals("mesh1", in.readObject());
        Mesh back = (Mesh) in.readObject();
        assertEquals(2, back.getSDim());
        assertArrayEquals(m.getNDom(), back.getNDom());
        assertArrayEquals(m.getTypes(), back.getTypes());
        for (int t = 0; t < m.getNumTypes(); t++) {
            assertArrayEquals(m.getElem(t), back.getElem(t));
            assertArrayEquals(m.getGeomDom(t), back.getGeomDom(t));
            assertArrayEquals(m.getUpDown(t), back.getUpDown(t));
        }
        assertArrayEquals(m.getP(), back.getP());
        assertArrayEquals(m.getVtxCoord(), back.getVtxCoord());
        assertEquals(m.hasParametrization(), back.hasParametrization());
        // The deserialized mesh must still match the geometry it was built from; the call throws
        // if it does not.
        back.checkAgainstGeom(rect());
    }
}
