/*
 * Checks mesh file import and export through MeshImportRunnable. Each test writes a small text
 * fixture into a per-test temporary directory, reads it into a Mesh array with importMeshes, and
 * compares vertex, element and subdomain counts with what the fixture holds. The settings Prop
 * handed to an import is read again afterwards, because the import fills in the keys it was not
 * given. The export test writes two meshes into a file of the program's own format, reads them
 * back in order, and checks that the other extensions are refused.
 */
package com.mivalio.mesh;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalio.commands.MeshImportCmd;
import com.mivalio.util.FlException;
import com.mivalio.util.Prop;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Mesh files as the Mesh menu's import (MeshImportCmd: a MeshImportRunnable on the file and the
 * import settings) and export (GeomMeshExportCmd: a MeshImportRunnable on the meshes) run them.
 */
class MeshFileJobsTest {

    /**
     * JUnit injects a fresh directory for each test, so the fixtures and exported files of one
     * test never meet another's.
     */
    @TempDir
    Path dir;

    /** Two tetrahedra of two materials sharing a face, in free-field Nastran bulk data. */
    static final String NASTRAN = "BEGIN BULK\n"
        + "GRID,1,,0.,0.,0.\nGRID,2,,1.,0.,0.\nGRID,3,,0.,1.,0.\nGRID,4,,0.,0.,1.\nGRID,5,,1.,1.,1.\n"
        + "CTETRA,1,1,1,2,3,4\nCTETRA,2,2,2,3,4,5\nENDDATA\n";

    /** The closed surface of a tetrahedron. */
    static final String STL = "solid t\n"
        + facet("0 0 0", "0 1 0", "1 0 0") + facet("0 0 0", "1 0 0", "0 0 1")
        + facet("0 0 0", "0 0 1", "0 1 0") + facet("1 0 0", "0 1 0", "0 0 1") + "endsolid t\n";

    /** A unit square as one polygon. */
    static final String VRML = "#VRML V2.0 utf8\nShape { geometry IndexedFaceSet {\n"
        + "  coord Coordinate { point [ 0 0 0, 1 0 0, 1 1 0, 0 1 0 ] }\n  coordIndex [ 0, 1, 2, 3, -1 ] } }\n";

    /**
     * Builds one facet block in the ASCII STL layout from three space-separated coordinate
     * triples.
     */
    private static String facet(String a, String b, String c) {
        return "facet normal 0 0 0\nouter loop\nvertex " + a + "\nvertex " + b + "\nvertex " + c
            + "\nendloop\nendfacet\n";
    }

    /**
     * Writes the text under the temporary directory and returns the absolute path, which is the
     * form the import runnable is given.
     */
    private String file(String name, String text) throws Exception {
        File f = dir.resolve(name).toFile();
        Files.writeString(f.toPath(), text);
        return f.getAbsolutePath();
    }

    /**
     * Calls run() directly, so the import finishes on the test thread before getMeshes is read.
     * The settings object may be filled in by the import and can be inspected afterwards.
     */
    static Mesh[] importMeshes(String path, Prop settings) throws FlException {
        MeshImportRunnable r = new MeshImportRunnable(path, settings);
        r.run();
        return r.getMeshes();
    }

    /**
     * Tags are mesh1, mesh2, ... in argument order, and reading the file back yields the meshes in
     * that same order.
     */
    static void export(String path, Mesh... meshes) throws FlException {
        String[] tags = new String[meshes.length];
        for (int i = 0; i < tags.length; i++)
            tags[i] = "mesh" + (i + 1);
        new MeshImportRunnable(path, meshes, tags, new Prop()).run();
    }

    /**
     * Adds up every type slot whose name equals type, so a name held in several slots is counted
     * in full. A type that is absent gives 0.
     */
    static int count(Mesh m, String type) throws FlException {
        int n = 0;
        for (int t = 0; t < m.getNumTypes(); t++)
            if (m.getTypes()[t].equals(type))
                n += m.getNumElem(t);
        return n;
    }

    @Test
    void nastranImportWithItsDefaults() throws Exception {
        Prop settings = new Prop();
        // getDefaults fills the empty Prop with the import defaults. Its key set is then compared
        // with the names the menu command sends.
        NastranReader.getDefaults(settings);
        // the import settings the Mesh menu's import sends are the defaults' keys
        assertEquals(new TreeSet<String>(Arrays.asList(MeshImportCmd.PROP_NAMES)),
                     new TreeSet<String>(Arrays.asList(settings.getPropNames())));
        assertEquals(1, settings.getInt("materialsplit"));

        Mesh[] meshes = importMeshes(file("two.nas", NASTRAN), settings);
        assertEquals(1, meshes.length);
        Mesh m = meshes[0];
        assertEquals(3, m.getSDim());
        assertEquals(5, m.getNumMeshVtx());
        assertEquals(2, count(m, "tet"));
        assertEquals(2, m.getNDom(3), "one subdomain per material");
        // six outer triangles and the shared one between the materials
        assertEquals(7, count(m, "tri"));
        // The first tetrahedron is the unit corner, with volume 1/6. The second has edge vectors
        // (-1,1,0), (-1,0,1) and (0,1,1) from point 2; their determinant is 2, giving volume 2/6.
        // Together that is 1/6 + 1/3 = 0.5.
        assertEquals(0.5, MeshingJobsTest.sum(m.getVolume()), 1e-12);
    }

    @Test
    void stlImportGivesTheClosedSurface() throws Exception {
        Mesh[] meshes = importMeshes(file("tet.stl", STL), new Prop());
        assertEquals(1, meshes.length);
        Mesh m = meshes[0];
        assertEquals(3, m.getSDim());
        // The twelve facet corners collapse to the tetrahedron's four points.
        assertEquals(4, m.getNumMeshVtx(), "shared corners are one vertex");
        assertEquals(4, count(m, "tri"));
        assertEquals(1, m.getNDom(3), "the closed surface bounds a subdomain");
    }

    @Test
    void vrmlImportTriangulatesThePolygons() throws Exception {
        Mesh[] meshes = importMeshes(file("square.wrl", VRML), new Prop());
        assertEquals(1, meshes.length);
        Mesh m = meshes[0];
        assertEquals(4, m.getNumMeshVtx());
        assertEquals(2, count(m, "tri"));
        assertEquals(1, m.getNDom(2));
        assertEquals(0, m.getNDom(3), "an open surface");
        // The far corner of the unit square puts 1.0 as the largest bound.
        assertEquals(1.0, Arrays.stream(m.getBounds()).max().getAsDouble(), 1e-6);
    }

    @Test
    void ownMeshFileImportWithItsSettings() throws Exception {
        // The exported .mphbin file is the input of both imports below.
        String path = dir.resolve("surface.mphbin").toString();
        export(path, importMeshes(file("tet.stl", STL), new Prop()));

        Prop settings = new Prop();
        Mesh plain = importMeshes(path, settings)[0];
        // The empty Prop comes back holding the defaults the import used: faceparam "off" and
        // faceangle 2π.
        assertEquals("off", settings.getString("faceparam"));
        assertEquals(2 * Math.PI, settings.getDouble("faceangle"), 1e-12);
        assertEquals(4, count(plain, "tri"));
        assertFalse(plain.hasParametrization());

        Prop enrich = new Prop();
        // Setting enrichmesh to 1 gives the imported mesh a parametrization. The faceangle passed
        // in is left at 1.0 rather than reset to the default.
        enrich.initInt("enrichmesh", 1);
        enrich.initDouble("faceangle", 1.0);
        Mesh enriched = importMeshes(path, enrich)[0];
        assertEquals(1.0, enrich.getDouble("faceangle"), 0, "a given setting is kept");
        assertTrue(enriched.hasParametrization());
        assertEquals(4, count(enriched, "tri"));
    }

    @Test
    void exportWritesTheMeshesToANewFile() throws Exception {
        Mesh m = new Mesh(2).init(MeshingJobsTest.rect(), new Prop(), new Prop());
        Mesh s = importMeshes(file("tet.stl", STL), new Prop())[0];
        String path = dir.resolve("out.mphtxt").toString();
        // One file carries both a 2D mesh and a 3D surface mesh.
        export(path, m, s);

        Mesh[] back = importMeshes(path, new Prop());
        assertEquals(2, back.length);
        // Element indices and coordinates are compared exactly, with no tolerance.
        assertArrayEquals(m.getTypes(), back[0].getTypes());
        for (int t = 0; t < m.getNumTypes(); t++)
            assertArrayEquals(m.getElem(t), back[0].getElem(t));
        assertArrayEquals(m.getP(), back[0].getP());
        assertEquals(3, back[1].getSDim());

        // only the program's own mesh files are written
        for (String name : new String[] {"out.stl", "out.nas", "out.txt"}) {
            // Each of the three foreign extensions fails with the same message before anything is
            // written.
            FlException e = assertThrows(FlException.class, () -> export(dir.resolve(name).toString(), m));
            assertEquals("Unrecognized_file_type.", e.getMessage().trim(), name);
        }
    }
}
