/*
 * Runs the mesher runnables directly on small geometries and checks the mesh each returns. The
 * cases are free triangles on a 2-by-1 rectangle, free tetrahedra of a cube with an embedded
 * segment and point, mapped quadrilaterals, swept prisms, boundary layers, regular refinement, and
 * the script scaler that stores meshes by tag. The static helpers build the two geometries, run a
 * runnable and take its out-mesh, sum element volumes, count elements by type, and check that each
 * mesh array agrees with the counts the mesh reports. One test drives the desktop instead: it
 * draws, assigns a line current, meshes, solves and integrates the current flowing out through the
 * faces.
 */
package com.mivalio.mesh;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalio.api.client.FlProperties;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.commands.GeomCreateCmd;
import com.mivalio.commands.PostIntCommand;
import com.mivalio.geom.Block;
import com.mivalio.geom.Geom;
import com.mivalio.geom.Geom3;
import com.mivalio.geom.JPrim3D;
import com.mivalio.geom.Rect;
import com.mivalio.gui.Desktop;
import com.mivalio.server.BinaryModelData;
import com.mivalio.util.CoreUtil;
import com.mivalio.util.EvalConst;
import com.mivalio.util.FlException;
import com.mivalio.util.Prop;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

import org.junit.jupiter.api.Test;

/**
 * The Mesh menu's meshers as MeshCommand runs them: a runnable on the stored (or a new) mesh, the
 * geometry and the mesh parameters, whose out-mesh and "mesheddom" the command then stores.
 */
class MeshingJobsTest {

    /** A 2-by-1 rectangle with its corner at the origin. */
    static Geom rect() throws FlException {
        // Other test classes in the package reuse this geometry and the sum helper.
        return new Rect(2, 2, 1, "corner", new double[] {0, 0}, 0, null);
    }

    /** The unit cube. */
    static Geom3 cube() throws FlException {
        return new Block(3, "1", "1", "1", "corner", new String[] {"0", "0", "0"}, new String[] {"0", "0", "1"}, "0",
                         new EvalConst(), null);
    }

    /**
     * Calls run() directly, so the out-mesh is complete when it is returned.
     */
    static Mesh run(MeshRunnable r) throws FlException {
        r.run();
        return r.getOutMesh();
    }

    /**
     * For 2D meshes the element volumes are areas, so a mesh of the 2-by-1 rectangle sums to 2.0.
     */
    static double sum(double[] v) {
        return Arrays.stream(v).sum();
    }

    /** Element counts of the given element dimension, by type name. */
    static HashMap<String, Integer> counts(Mesh m, int edim) throws FlException {
        // merge adds the counts together when one type name fills several slots.
        HashMap<String, Integer> c = new HashMap<String, Integer>();
        for (int t = 0; t < m.getNumTypes(); t++)
            if (m.getEDim(t) == edim)
                c.merge(m.getTypes()[t], m.getNumElem(t), Integer::sum);
        return c;
    }

    /** Every count the mesh reports agrees with the array it sizes, and the vertices are in range. */
    static void assertConsistent(Mesh m) throws FlException {
        // The coordinate array has one row per space dimension, each with one column per vertex.
        int nv = m.getNumMeshVtx();
        assertEquals(m.getSDim(), m.getP().length);
        for (double[] row : m.getP())
            assertEquals(nv, row.length);
        for (int t = 0; t < m.getNumTypes(); t++) {
            // Elements are stored node-major: one row per node of the type, each holding one
            // 0-based vertex index per element. Every index must be below the vertex count.
            int[][] el = m.getElem(t);
            assertEquals(m.getNumNodes(t), el.length);
            for (int[] row : el) {
                assertEquals(m.getNumElem(t), row.length);
                for (int v : row)
                    assertTrue(v >= 0 && v < nv);
            }
            // Every element carries exactly one geometric domain number.
            assertEquals(m.getNumElem(t), m.getGeomDom(t).length);
        }
        // The mesh's own validity check runs last, after the shape checks above.
        m.checkValidMesh();
    }

    @Test
    void freeMeshCoversTheGeometry() throws Exception {
        Geom g = rect();
        Mesh stored = new Mesh(2);
        Prop out = new Prop();
        // The stored mesh is passed in, and a separate new mesh comes back.
        Mesh m = run(new MeshInitRunnable(stored, g, new Prop(), out));
        assertNotSame(stored, m);
        assertTrue(stored.isEmpty(), "the stored mesh is left as it was");
        assertConsistent(m);
        assertArrayEquals(g.getNDom(), m.getNDom());
        m.checkAgainstGeom(g);
        // The output has one row per dimension, with 1-based entity numbers: the rectangle's four
        // vertices, its four edges and its single face.
        assertArrayEquals(new int[][] {{1, 2, 3, 4}, {1, 2, 3, 4}, {1}}, out.getVector2Int("mesheddom"));
        assertFalse(m.isPartialMesh());
        assertEquals(2.0, sum(m.getVolume()), 1e-9);
        // calcQual reports one quality per 2D element.
        assertEquals(m.getNumElemEdim(2), m.calcQual().length);
        assertTrue(counts(m, 2).get("tri") > 0);
    }

    @Test
    void edgeAndPointInsideASolidAreBuiltIntoItsTetrahedra() throws Exception {
        // Draw > Union of the unit cube, a segment on its axis and a point beside it
        Geom g = Geom.csg(new Geom[] {cube(), Geom3.createLine1(new double[] {0.5, 0.5}, new double[] {0.5, 0.5}, new double[] {0.2, 0.8}),
                                      Geom3.createPoint(0.25, 0.5, 0.5)}, 3, Geom.getEmptyInProp(), Geom.getOutProp());
        // The union puts the segment from z = 0.2 to 0.8 on the axis x = y = 0.5, and the point
        // (0.25, 0.5, 0.5), inside the cube.
        Mesh m = run(new MeshInitRunnable(new Mesh(3), g, new Prop(), new Prop()));
        assertConsistent(m);
        double[][] p = m.getP();
        // tetEdg stores every ordered corner pair of each tetrahedron as "i,j", so an edge element
        // matches whichever end it lists first.
        HashSet<Integer> tetVtx = new HashSet<Integer>();
        HashSet<String> tetEdg = new HashSet<String>();
        int segments = 0;
        int points = 0;
        for (int t = 0; t < m.getNumTypes(); t++) {
            int[][] el = m.getElem(t);
            // The type test sits in the loop condition, so slots of other types run zero
            // iterations. el[0].length is the element count of the slot.
            for (int k = 0; m.getTypes()[t].equals("tet") && k < el[0].length; k++)
                for (int a = 0; a < 4; a++) {
                    tetVtx.add(el[a][k]);
                    for (int b = 0; b < 4; b++)
                        tetEdg.add(el[a][k] + "," + el[b][k]);
                }
        }
        for (int t = 0; t < m.getNumTypes(); t++) {
            int[][] el = m.getElem(t);
            for (int k = 0; m.getTypes()[t].equals("edg") && k < el[0].length; k++)
                if (p[0][el[0][k]] == 0.5 && p[1][el[0][k]] == 0.5 && p[0][el[1][k]] == 0.5 && p[1][el[1][k]] == 0.5) {
                    segments++;
                    assertTrue(tetEdg.contains(el[0][k] + "," + el[1][k]), "a mesh edge of the segment is an edge of a tetrahedron");
                }
            for (int k = 0; m.getTypes()[t].equals("vtx") && k < el[0].length; k++)
                if (p[0][el[0][k]] == 0.25) {
                    points++;
                    assertTrue(tetVtx.contains(el[0][k]), "the point is a vertex of tetrahedra");
                }
        }
        assertTrue(segments > 0);
        assertEquals(1, points);
        assertEquals(1.0, sum(m.getVolume()), 1e-9);
    }

    @Test
    void aLineCurrentInsideAGroundedCubeLeavesThroughItsFaces() throws Exception {
        // Conductive Media DC: a unit cube, grounded, with a line current source of 1 A/m from z = 0.2 to 0.8
        Desktop.start();
        Desktop.newModel("condmediaDC", "3D");
        Desktop.run(new GeomCreateCmd(new JPrim3D(JPrim3D.BLOCK, true, new String[] {"1", "1", "1", "corner"},
            new String[] {"0", "0", "0"}, new String[] {"0", "0", "1"}, "0"), "Block", "BLK1"));
        Desktop.answer("Draw", "line", "Coordinates", "0.5 0.5 0.2 0.5 0.5 0.8", "Closed", "no");
        Desktop.answer("Draw", "union", "Objects", "");
        ApplMode emdc = CoreUtil.getCurrFem().getAppl()[0];
        ApplEqu bnd = emdc.getEqu(2);
        // The first boundary group gets the type V0, which grounds the faces it covers.
        bnd.get("type").set(0, new CoeffValue("V0"));
        ApplEqu edg = emdc.getEqu(1);
        // The cube has 12 edges and the drawn segment is the 13th. Marking only that entry 1 puts
        // the segment alone in edge group 1.
        int[] ind = new int[13];
        ind[12] = 1; // the segment, the last edge
        edg.setInd(ind);
        // Group 1 gets a line current of 1 A/m.
        edg.get("Qjl").set(1, new CoeffValue("1"));
        Desktop.click("Mesh", "meshinit");
        Desktop.click("Solve", "solve");
        // the element gradients' flux out of the faces (one-sided at the boundary) holds the 0.6 A
        FlProperties p = new FlProperties();
        p.addProp("expr", "nJ_emdc");
        p.addProp("edim", "2");
        // A current of 1 A/m along a segment of length 0.8 − 0.2 = 0.6 gives 0.6 A leaving the
        // cube. The tolerance of 0.012 is 2% of that.
        assertEquals(0.6, ((double[][][]) Desktop.run(new PostIntCommand(p, false)).get(0))[0][0][0], 0.012);
    }

    @Test
    void mappedMeshWithItsDefaultsIsAllQuadrilaterals() throws Exception {
        Geom g = rect();
        HashMap<String, Object> defaults = new HashMap<String, Object>();
        // The defaults for the rectangle land in the map: edge groups per face and an edge-count
        // list.
        new Mesh(2).getInitMapDefaults(g, defaults, null);
        int[][][] groups = (int[][][]) defaults.get("edgegroups");
        assertEquals(1, groups.length, "one face");
        assertEquals(4, groups[0].length, "four edge groups");
        // nedgelem is flattened as (edge number, element count) pairs, so four edges give eight
        // entries.
        int[] ne = (int[]) defaults.get("nedgelem");
        assertEquals(8, ne.length, "an (edge, count) pair for each of the four edges");

        Prop in = new Prop();
        in.initVectorInt("nedgelem", ne);
        Prop out = new Prop();
        Mesh m = run(new MeshMapRunnable(new Mesh(2), g, in, out));
        assertConsistent(m);
        assertEquals(null, counts(m, 2).get("tri"));
        // a grid: one quadrilateral per pair of segments of two neighbouring sides
        int[] perEdge = new int[4];
        for (int k = 0; k < 4; k++)
            perEdge[ne[2 * k] - 1] = ne[2 * k + 1];
        int quads = counts(m, 2).get("quad");
        // The boundary edge elements are exactly the segments requested on the four sides.
        assertEquals(m.getNumElemEdim(1), perEdge[0] + perEdge[1] + perEdge[2] + perEdge[3]);
        // groups 0 and 1 are two neighbouring sides of the face
        assertEquals(perEdge[groups[0][0][0] - 1] * perEdge[groups[0][1][0] - 1], quads);
        assertEquals(2.0, sum(m.getVolume()), 1e-9);
        // The mapped mesher reports the single face as meshed.
        assertArrayEquals(new int[] {1}, out.getVector2Int("mesheddom")[2]);
    }

    @Test
    void sweptMeshStacksPrismsBetweenTwoFaces() throws Exception {
        Geom3 g = cube();
        Prop in = new Prop();
        // The sweep is asked for four element layers between the source and target faces.
        in.initInt("elsweeplayers", 4);
        Mesh m = run(new MeshSweepRunnable(new Mesh(3), g, in, new Prop()));
        assertConsistent(m);
        assertArrayEquals(g.getNDom(), m.getNDom());
        HashMap<String, Integer> solids = counts(m, 3);
        // A single 3D type name means the sweep produced no elements other than prisms.
        assertEquals(1, solids.size(), "only prisms: " + solids);
        // the target face carries a copy of the source face's triangles, the sides quadrilaterals
        int[] triDom = null;
        for (int t = 0; t < m.getNumTypes(); t++)
            if (m.getTypes()[t].equals("tri"))
                triDom = m.getGeomDom(t);
        int[] perFace = new int[6];
        for (int d : triDom)
            perFace[d]++;
        int[] faces = Arrays.stream(perFace).filter(n -> n > 0).toArray();
        // Exactly two faces carry triangles, the source and the target, and they carry the same
        // number.
        assertEquals(2, faces.length);
        assertEquals(faces[0], faces[1]);
        // With four layers, a source face of 10 triangles gives 40 prisms, a whole multiple of the
        // triangle count.
        assertEquals(0, solids.get("prism") % faces[0], "whole layers of prisms on the source triangles");
        assertTrue(counts(m, 2).get("quad") > 0);
        assertEquals(1.0, sum(m.getVolume()), 1e-9);
    }

    @Test
    void boundaryLayerMeshWithItsDefaults() throws Exception {
        Geom g = rect();
        HashMap<String, Object> defaults = new HashMap<String, Object>();
        // The defaults mark all four exterior boundaries and give a layer count, stretch factor
        // and first-layer size factor.
        new Mesh(2).getBndLayerDefaults(g, defaults);
        assertArrayEquals(new int[] {1, 2, 3, 4}, (int[]) defaults.get("blbnd"), "the exterior boundaries");
        int layers = (Integer) defaults.get("blnlayers");
        assertTrue(layers > 0);
        assertTrue((Double) defaults.get("blstretch") > 0);

        Prop in = new Prop();
        in.initVectorInt("blbnd", (int[]) defaults.get("blbnd"));
        in.initDouble("blhminfact", (Double) defaults.get("blhminfact"));
        in.initInt("blnlayers", layers);
        in.initDouble("blstretch", (Double) defaults.get("blstretch"));
        Mesh m = run(new MeshBndLayerRunnable(new Mesh(2), g, in, new Prop()));
        assertConsistent(m);
        assertArrayEquals(g.getNDom(), m.getNDom());
        // blnlayers rows of quadrilaterals on the segments of the layered (here: every) boundary
        assertEquals(layers * m.getNumElemEdim(1), counts(m, 2).get("quad").intValue());
        assertEquals(2.0, sum(m.getVolume()), 1e-9);
    }

    @Test
    void refinementSplitsEveryTriangle() throws Exception {
        Geom g = rect();
        Mesh m = new Mesh(2).init(g, new Prop(), new Prop());
        Prop in = new Prop();
        // With the regular method each triangle splits into four and each boundary segment into
        // two. For example, 20 triangles become 80.
        in.init("rmethod", "regular");
        Prop out = new Prop();
        Mesh r = run(new MeshRefineRunnable(m, g, in, out));
        assertConsistent(r);
        assertEquals(4 * m.getNumElemEdim(2), r.getNumElemEdim(2));
        assertEquals(2 * m.getNumElemEdim(1), r.getNumElemEdim(1));
        assertEquals(2.0, sum(r.getVolume()), 1e-9);
        assertArrayEquals(g.getNDom(), r.getNDom());
        // The refinement still reports one meshed face.
        assertEquals(1, out.getVector2Int("mesheddom")[2].length);
    }

    @Test
    void scriptedScalingStoresTheNewMeshUnderItsTag() throws Exception {
        Geom g = rect();
        Mesh m = new Mesh(2).init(g, new Prop(), new Prop());
        // Both objects are stored under a tag together with a kind name, which is how the scaler
        // finds them.
        BinaryModelData.put("scaler.geom", "geom", g);
        BinaryModelData.put("scaler.mesh", "mesh", m);
        ScriptMeshScaler scaler = new ScriptMeshScaler();

        // The refined mesh is stored under the new tag, while the source tag still holds the very
        // same mesh object.
        scaler.scaleMesh("meshrefine", "scaler.geom", "scaler.mesh", "scaler.refined", 1, "regular", 0, true, null);
        Mesh refined = (Mesh) BinaryModelData.get("scaler.refined", "mesh");
        assertEquals(4 * m.getNumElemEdim(2), refined.getNumElemEdim(2));
        assertSame(m, BinaryModelData.get("scaler.mesh", "mesh"));

        // This meshinit call builds a complete new mesh from the geometry under yet another tag.
        // The source mesh is again left in place.
        scaler.scaleMesh("meshinit", "scaler.geom", "scaler.mesh", "scaler.scaled", 2, null, 0, false, null);
        Mesh scaled = (Mesh) BinaryModelData.get("scaler.scaled", "mesh");
        assertConsistent(scaled);
        assertFalse(scaled.isPartialMesh());
        assertEquals(2.0, sum(scaled.getVolume()), 1e-9);
        assertSame(m, BinaryModelData.get("scaler.mesh", "mesh"));
    }
}
