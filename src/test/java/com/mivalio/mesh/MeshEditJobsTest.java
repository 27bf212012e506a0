/*
 * Checks mesh edits and conversions, each of which returns a changed mesh while the mesh it was
 * called on keeps its elements. A test meshes a geometry from MeshingJobsTest, usually the 2-by-1
 * rectangle of area 2, applies one operation, and then checks several things: element counts by
 * type and by geometric domain, the "mesheddom" output property, summed volumes, and the resulting
 * geometry's domain counts. It then counts the source mesh again to show it is unchanged. Element
 * counting is delegated to MeshFileJobsTest.count and perDomain.
 */
package com.mivalio.mesh;

import static com.mivalio.mesh.MeshingJobsTest.assertConsistent;
import static com.mivalio.mesh.MeshingJobsTest.rect;
import static com.mivalio.mesh.MeshingJobsTest.sum;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalio.geom.Geom;
import com.mivalio.geom.Geom2;
import com.mivalio.geom.Geom3;
import com.mivalio.geom.Rect;
import com.mivalio.util.FlException;
import com.mivalio.util.Prop;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Edits and conversions of a stored mesh (MeshCommand delete/copy/convert, the geometry
 * generation's enrich), the 2D-to-3D extension (Extend2DMeshCmd) and mesh to geometry
 * (GenerateGeomCmd). Each operation gives a changed copy and leaves the mesh it started from.
 */
class MeshEditJobsTest {

    /**
     * JUnit gives each test a new temporary directory; only the STL import writes to it.
     */
    @TempDir
    Path dir;

    static int count(Mesh m, String type) throws FlException {
        return MeshFileJobsTest.count(m, type);
    }

    /** Elements of each geometric domain of one element type, indexed by the 0-based domain. */
    static int[] perDomain(Mesh m, String type, int nDom) throws FlException {
        // One counter per domain; any 0-based domain index from getGeomDom at or beyond nDom
        // throws ArrayIndexOutOfBoundsException.
        int[] n = new int[nDom];
        for (int t = 0; t < m.getNumTypes(); t++)
            if (m.getTypes()[t].equals(type))
                for (int d : m.getGeomDom(t))
                    n[d]++;
        return n;
    }

    static Prop ints(String name, int... v) {
        Prop p = new Prop();
        p.initVectorInt(name, v);
        return p;
    }

    @Test
    void deleteAndCopyChangeOnlyTheCopy() throws Exception {
        Geom g = rect();
        Prop sizes = new Prop();
        // The pair is read as edge 1 with maximum size 0.05, which the following assertion
        // confirms by requiring more elements on edge 1 than on edge 4.
        sizes.setVectorDouble("hmaxedg", new double[] {1, 0.05});
        Mesh m = new Mesh(2).init(g, sizes, new Prop());
        int tris = count(m, "tri");
        int[] edges = perDomain(m, "edg", 4);
        assertTrue(edges[0] > edges[3], "edge 1 is meshed finer than its opposite edge 4");

        // delete the elements of subdomain 1: its boundary mesh stays
        Prop out = new Prop();
        // Deleting subdomain 1 removes every triangle, but the per-edge counts must stay exactly
        // those of the original mesh.
        Mesh del = m.del(ints("subdomain", 1), out);
        assertConsistent(del);
        assertEquals(0, count(del, "tri"));
        assertArrayEquals(edges, perDomain(del, "edg", 4));
        // Index 2 of mesheddom holds the meshed subdomains, which are now none.
        assertEquals(0, out.getVector2Int("mesheddom")[2].length);
        assertTrue(del.isPartialMesh());
        assertFalse(del.isEmpty());
        assertArrayEquals(new int[] {0}, del.meshedDomains(2, 1));

        // copy the boundary mesh of edge 1 onto edge 4
        Prop copyOut = new Prop();
        Prop copyIn = ints("source", 1);
        copyIn.initVectorInt("target", new int[] {4});
        Mesh copy = m.copy(g, copyIn, copyOut);
        assertConsistent(copy);
        // After the copy, edge 4 carries as many elements as edge 1.
        assertEquals(edges[0], perDomain(copy, "edg", 4)[3]);
        // All four edges are listed as meshed in the copy's output.
        assertEquals(4, copyOut.getVector2Int("mesheddom")[1].length);

        // Recounting the original after both operations shows neither delete nor copy changed it.
        assertEquals(tris, count(m, "tri"));
        assertArrayEquals(edges, perDomain(m, "edg", 4));
    }

    @Test
    void conversionsSplitElementsIntoSimplices() throws Exception {
        Geom2 g = (Geom2) rect();
        Mesh quads = new Mesh(2).initMap(g, new Prop(), new Prop(), null);
        int nq = count(quads, "quad");
        assertTrue(nq > 0);

        Mesh split = quads.quad2Tri(new Prop());
        // Each quad splits into two triangles, so nq quads become 2·nq triangles.
        assertEquals(2 * nq, count(split, "tri"));
        assertEquals(0, count(split, "quad"));
        Prop out = new Prop();
        Mesh converted = quads.convert(new Prop(), out);
        assertEquals(2 * nq, count(converted, "tri"));
        assertArrayEquals(new int[] {1}, out.getVector2Int("mesheddom")[2]);
        assertEquals(nq, count(quads, "quad"), "the mesh converted from stays");

        Prop distance = new Prop();
        // Extruding by a distance of 1 turns the area-2 rectangle into a volume of 2.
        distance.setArray2DDouble("distance", new double[][] {{1}});
        Mesh hexes = (Mesh) quads.extrude(g, distance)[1];
        int nh = count(hexes, "hex");
        Mesh tets = hexes.hex2Tet(new Prop());
        assertConsistent(tets);
        // Each hexahedron becomes six tetrahedra and each prism three; the total volume stays 2 in
        // both cases.
        assertEquals(6 * nh, count(tets, "tet"));
        assertEquals(2.0, sum(tets.getVolume()), 1e-9);

        Mesh prisms = (Mesh) new Mesh(2).init(g, new Prop(), new Prop()).extrude(g, distance)[1];
        int np = count(prisms, "prism");
        Mesh tets2 = prisms.prism2Tet(new Prop());
        assertEquals(3 * np, count(tets2, "tet"));
        assertEquals(2.0, sum(tets2.getVolume()), 1e-9);
    }

    @Test
    void enrichImproveQualityAndDelaunay() throws Exception {
        Path stl = Files.writeString(dir.resolve("tet.stl"), MeshFileJobsTest.STL);
        Mesh surface = MeshFileJobsTest.importMeshes(stl.toString(), new Prop())[0];
        assertFalse(surface.hasParametrization());
        // enrich returns a parametrised copy, and the next line shows the imported surface still
        // lacks one.
        assertTrue(surface.enrich(new Prop()).hasParametrization());
        assertFalse(surface.hasParametrization());

        Mesh m = new Mesh(2).init(rect(), new Prop(), new Prop());
        Mesh better = m.improveQual(new Prop());
        assertEquals(count(m, "tri"), count(better, "tri"));
        double before = Arrays.stream(m.calcQual()).min().getAsDouble();
        // The improved mesh's worst element quality must not be below the original's.
        assertTrue(Arrays.stream(better.calcQual()).min().getAsDouble() >= before);
        assertEquals(2.0, sum(better.getVolume()), 1e-9);

        // the corners of the unit square and its centre
        Mesh d = new Mesh(2).delaunay(new double[][] {{0, 1, 1, 0, 0.5}, {0, 0, 1, 1, 0.5}}, null);
        assertEquals(5, d.getNumMeshVtx());
        assertEquals(4, count(d, "tri"));
        // The centre splits the unit square into four triangles of area 0.25 each.
        assertArrayEquals(new double[] {0.25, 0.25, 0.25, 0.25}, d.getVolume(), 1e-12);
    }

    @Test
    void a2DMeshIsEmbeddedExtrudedAndRevolvedInto3D() throws Exception {
        Geom2 g = (Geom2) rect();
        Mesh m = new Mesh(2).init(g, new Prop(), new Prop());
        int tris = count(m, "tri");

        Object[] embedded = m.embed(g, new Prop());
        Mesh e = (Mesh) embedded[1];
        assertEquals(3, e.getSDim());
        assertEquals(tris, count(e, "tri"));
        // The embedded geometry has 4 vertices, 4 edges, 1 face and no subdomain.
        assertArrayEquals(new int[] {4, 4, 1, 0}, ((Geom3) embedded[0]).getNDom());

        Prop distance = new Prop();
        distance.setArray2DDouble("distance", new double[][] {{1}});
        int layers = m.getExtrudeDefaults(distance)[0];
        Object[] extruded = m.extrude(g, distance);
        Mesh x = (Mesh) extruded[1];
        assertConsistent(x);
        // Each layer repeats every triangle as a prism, and the extruded box has 8 vertices, 12
        // edges, 6 faces and 1 subdomain.
        assertEquals(layers * tris, count(x, "prism"));
        assertArrayEquals(new int[] {8, 12, 6, 1}, ((Geom3) extruded[0]).getNDom());
        assertEquals(2.0, sum(x.getVolume()), 1e-9);

        // a quarter turn of [1,2]x[0,1] about the y axis
        Geom2 off = new Rect(2, 1, 1, "corner", new double[] {1, 0}, 0, null);
        Mesh om = new Mesh(2).init(off, new Prop(), new Prop());
        Prop angles = new Prop();
        angles.setVectorDouble("angles", new double[] {0, Math.PI / 2});
        assertTrue(om.getRevolveDefaults(angles) > 0);
        Object[] revolved = om.revolve(off, angles);
        Mesh r = (Mesh) revolved[1];
        assertConsistent(r);
        assertTrue(count(r, "prism") > 0);
        // A quarter turn of radii 1 to 2 with height 1 gives (π/2)/2 · (2² − 1²) · 1 = 3π/4; the
        // 0.1 tolerance allows for the faceted mesh.
        assertEquals(3 * Math.PI / 4, sum(r.getVolume()), 0.1);
        assertEquals(1, ((Geom3) revolved[0]).getNDom(3));
        assertEquals(om.getNumElemEdim(2), count(om, "tri"), "the 2D mesh stays");
    }

    @Test
    void aGeometryThatCrossesTheAxisIsNotRevolved() throws Exception {
        Geom2 across = new Rect(2, 2, 1, "corner", new double[] {-1, 0}, 0, null);
        Mesh m = new Mesh(2).init(across, new Prop(), new Prop());
        // The rectangle spans x = -1 to 1 and crosses the default axis of revolution, so revolve
        // throws with the message checked next.
        FlException e = assertThrows(FlException.class, () -> m.revolve(across, new Prop()));
        assertEquals("Geometry_to_revolve_may_not_cross_axis_of_revolution", e.getMessage().trim());
        // about the axis x = -1 it lies on one side only
        Prop axis = new Prop();
        axis.setArray2DDouble("revaxis", new double[][] {{-1, 0}, {0, 1}});
        // The axis through (-1, 0) along y runs along the rectangle's left edge, so revolving
        // succeeds and gives a 3D mesh.
        assertEquals(3, ((Mesh) m.revolve(across, axis)[1]).getSDim());
    }

    @Test
    void meshToGeometry() throws Exception {
        Mesh m = new Mesh(2).init(rect(), new Prop(), new Prop());
        // as the geometry generation asks for it, and with a tolerance type given
        for (int tolType : new int[] {-1, 1}) {
            // A tolerance type of -1 is how the geometry generation calls it; 1 is a tolerance
            // type given explicitly.
            Geom g = m.toGeom(tolType);
            assertEquals(2, g.getSDim());
            assertEquals(2, g.getType(), "a solid: the mesh's subdomain is filled");
            assertArrayEquals(m.getNDom(), g.getNDom());
            assertArrayEquals(m.getVtxCoord(), g.getVtxCoord());
            // The geometry must match the mesh's domain counts and vertex coordinates, and this
            // check must complete for both tolerance types.
            m.checkAgainstGeom(g);
        }
    }
}
