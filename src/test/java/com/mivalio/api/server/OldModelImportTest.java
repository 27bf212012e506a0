/*
 * Tests reading an old model text into current models. load writes a header, a two-square geometry
 * and the text lines to a temporary file and loads it through LoadCommand on the server. importer
 * builds an XFemImporter from element 5 of that output, and importModel takes element 2 as the
 * text lines. The tests check renamed coefficients, indices shifted from 1-based to 0-based, split
 * boundary types, matrices that run over several lines, and the error strings.
 */
package com.mivalio.api.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mivalio.commands.CommandOutput;
import com.mivalio.commands.LoadCommand;
import com.mivalio.geom.Geom;
import com.mivalio.geom.Rect;
import com.mivalio.server.ModelFileHeader;
import com.mivalio.util.FlVersion;
import com.mivalio.util.Prop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A model file of an earlier version (its model as text) is loaded and read into a model. */
class OldModelImportTest {

    /** Writes a 3.2 model file: two unit squares side by side as geom1, the model text as femstruct. */
    static CommandOutput load(Path dir, String... text) throws Exception {
        Geom square = new Rect(2, 1.0, 1.0, "corner", new double[] {0, 0}, 0, null);
        Geom right = new Rect(2, 1.0, 1.0, "corner", new double[] {1, 0}, 0, null);
        // The shared edge at x = 1 gives the interior border that the boundary conversions depend
        // on.
        Geom geom = Geom.comp(new Geom[] {square, right}, 2, new Prop(), new Prop());
        // The file lives in JUnit's temporary directory, so each test gets its own copy.
        File file = dir.resolve("old.mvl").toFile();
        ModelFileHeader header = new ModelFileHeader(new FlVersion("3.2", 0, 300));
        header.a("geom1", "geom");
        header.a("fem", "femstruct");
        // Try-with-resources closes the stream, so the file is complete before LoadCommand reads
        // it.
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
            out.writeObject(header);
            out.writeObject(geom);
            out.writeObject(text);
        }
        return new LoadCommand(LoadCommand.READFILE, file, true).evalOnServer();
    }

    static XFemImporter importer(CommandOutput loaded) {
        // Element 5 of the load output is cast to FlVersion and passed to the importer.
        return new XFemImporter((FlVersion) loaded.get(5), false);
    }

    @Test
    void oldDiffusionModelIsConverted(@TempDir Path dir) throws Exception {
        // The text follows the old syntax: '%' comments, cell arrays in braces and 1-based
        // indices.
        CommandOutput loaded = load(dir,
            "% Geometry 1",
            "fem.sdim = {'x','y'};",
            "fem.appl{1}.mode.class = 'Diffusion';",
            "fem.appl{1}.dim = {'c'};",
            "fem.appl{1}.assignsuffix = '_chdi';",
            "fem.appl{1}.equ.Q = {3, 'k*c'};  % the old name of R",
            "fem.appl{1}.equ.ind = [1 2];",
            "fem.appl{1}.bnd.type = {'qg', 'N0'}; fem.appl{1}.bnd.g = {'5', 0};",
            "fem.appl{1}.bnd.ind = [1 2 2 1 2 2 2];",
            "fem.const.k = '2';");
        XFemImporter imp = importer(loaded);
        // Element 2 of the load output is the array of text lines written by load.
        XFem xfem = imp.importModel((String[]) loaded.get(2));
        assertArrayEquals(new String[0], imp.getErrors());
        Fem fem = xfem.getFem("geom1");
        ApplMode m = fem.getAppl()[0];
        assertEquals("Diffusion", m.getName());
        assertEquals("chdi", m.getAbbrev());
        ApplEqu equ = m.getEqu(2);
        // The old indices [1 2] become {0, 1}, each shifted down by one.
        assertArrayEquals(new int[] {0, 1}, equ.getInd());
        // The old Q values are now found under R.
        assertEquals("3", equ.get("R").get(0).getPlain(0, 0));
        assertEquals("k*c", equ.get("R").get(1).getPlain(0, 0));
        // qg becomes N on the outer boundary 0 and dN on the border 3 between the squares.
        ApplEqu bnd = m.getEqu(1);
        int[] ind = bnd.getInd();
        assertEquals("N", bnd.get("type").get(ind[0]).getPlain(0, 0));
        // ind[0] and ind[3] both came from old group 1 (qg) but must now point to different types,
        // so the import splits that group.
        assertEquals("dN", bnd.get("type").get(ind[3]).getPlain(0, 0));
        assertEquals("N0", bnd.get("type").get(ind[1]).getPlain(0, 0));
        assertEquals("5", bnd.get("N").get(ind[0]).getPlain(0, 0));
        // The constant keeps its text value "2".
        assertEquals("2", xfem.getConst().getScalarValue("k"));
        fem.multiphysics();
        // After multiphysics the first domain's source refers to R with the suffix taken from
        // assignsuffix.
        assertEquals("1*R_c_chdi", fem.getEqu(2).get("f").get(fem.getEqu(2).getInd()[0]).getPlain(0, 0));
    }

    @Test
    void aMatrixRunsOnOverLinesWithComments(@TempDir Path dir) throws Exception {
        // Seven entries split over three lines: text after "..." and after "%" is dropped, and the
        // closing bracket stands alone.
        CommandOutput loaded = load(dir,
            "fem.sdim = {'x','y'};",
            "fem.appl{1}.mode.class = 'Diffusion';",
            "fem.appl{1}.bnd.type = {'N0', 'C'};",
            "fem.appl{1}.bnd.ind = [1 2 2 ... the left square",
            "  1 2 2 2 % the right one",
            "  ];");
        XFemImporter imp = importer(loaded);
        ApplEqu bnd = imp.importModel((String[]) loaded.get(2)).getFem("geom1").getAppl()[0].getEqu(1);
        assertArrayEquals(new String[0], imp.getErrors());
        // The seven 1-based entries, each shifted down by one.
        assertArrayEquals(new int[] {0, 1, 1, 0, 1, 1, 1}, bnd.getInd());
    }

    @Test
    void oneOldBoundaryTypeBecomesBothNewOnes(@TempDir Path dir) throws Exception {
        // Old group 1 has type 'c' and group 2 has 'N'; each must give both a potential type and a
        // species type.
        CommandOutput loaded = load(dir,
            "fem.sdim = {'x','y'};",
            "fem.appl{1}.mode.class = 'NernstPl';",
            "fem.appl{1}.bnd.type = {'c', 'N'};",
            "fem.appl{1}.bnd.ind = [1 2 2 2 2 2 2];");
        XFemImporter imp = importer(loaded);
        ApplEqu bnd = imp.importModel((String[]) loaded.get(2)).getFem("geom1").getAppl()[0].getEqu(1);
        assertArrayEquals(new String[0], imp.getErrors());
        // The old type of both the potential and the species becomes cpType and sType.
        assertEquals("V0", bnd.get("cpType").get(0).getPlain(0, 0));
        assertEquals("i", bnd.get("cpType").get(1).getPlain(0, 0));
        assertEquals("C", bnd.get("sType").get(0).getPlain(0, 0));
        assertEquals("N", bnd.get("sType").get(1).getPlain(0, 0));
    }

    @Test
    void problemsAreReported(@TempDir Path dir) throws Exception {
        // Each line holds one fault: a number in dim, R with two entries but ind naming group 3,
        // an init cell of length 2 against one variable, and an unknown mode class.
        CommandOutput loaded = load(dir,
            "fem.sdim = {'x','y'};",
            "fem.appl{1}.mode.class = 'Diffusion';",
            "fem.appl{1}.dim = {'c', 2};",
            "fem.appl{1}.equ.R = {3, 4};",
            "fem.appl{1}.equ.ind = [1 3];",
            "fem.appl{1}.equ.init = {{1,2}};",
            "fem.appl{2}.mode.class = 'NoSuchMode';");
        XFemImporter imp = importer(loaded);
        Fem fem = imp.importModel((String[]) loaded.get(2)).getFem("geom1");
        // Each error is a message key joined by '#' to the path in the text and, where present, a
        // detail; the order asserted is the order of the lines.
        assertArrayEquals(new String[] {
            "must_be_a_cell_array_of_strings#fem.appl{1}.dim",
            "X_must_have_the_same_length_as_Y#fem.appl{1}.equ.init{1}#1",
            "X_must_have_the_same_length_as_Y#fem.appl{1}.equ.R#3",
            "Unknown_application_mode#fem.appl{2}#NoSuchMode"}, imp.getErrors());
        ApplMode m = fem.getAppl()[0];
        // The numeric entry is dropped from dim, which leaves only c.
        assertArrayEquals(new String[] {"c"}, m.getDim());
        // The short coefficient is padded with the default, the wrong initial value replaced by it.
        assertEquals("0", m.getEqu(2).get("R").get(2).getPlain(0, 0));
        assertEquals("0", m.getEqu(2).get("init").get(0).getPlain(0, 0));
    }
}
