/*
 * Checks that electromagnetic models saved by earlier versions come in under the current modes and
 * names. The first test feeds 2.3 model text straight to XFemImporter and inspects the returned
 * Fem: renamed field components, and a boundary coupling turned into a far-field setting. The
 * second writes a 3.3 file as a header followed by two serialized string arrays, model text and
 * then GUI text. It opens that file through the desktop's File menu and checks that both the
 * dependent variable and the solver's component lists carry the new name.
 */
package com.mivalio.em;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.mivalio.api.client.FlProperties;
import com.mivalio.api.server.Equ;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.XFemImporter;
import com.mivalio.gui.Desktop;
import com.mivalio.gui.Gui;
import com.mivalio.server.BinaryModelData;
import com.mivalio.server.ModelFileHeader;
import com.mivalio.util.CoreUtil;
import com.mivalio.util.FlVersion;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Electromagnetic models of earlier versions, read from their text. */
class EmOldModelTest {

    @Test
    void wavesModelOf23GetsItsFieldExpressionsAndFarFieldSettings() throws Exception {
        // Empties the shared binary model data first, so the import works only from the lines
        // given here.
        BinaryModelData.clear();
        XFemImporter imp = new XFemImporter(new FlVersion("2.3", 0, 100), false);
        Fem fem = imp.importModel(new String[] {
            "fem.sdim = {'x','y','z'};",
            "fem.appl{1}.mode.class = 'ElectromagneticWaves';",
            "fem.appl{1}.mode.submode = 'h3E';",
            "fem.appl{1}.dim = {'u','v','w'};",
            "fem.appl{1}.bnd.ind = [1 1 1 1 1 1];",
            "fem.appl{1}.elemcpl.bnd.Efar = {{'Efar','0','0','ref'}, {'Efar','1','0','ref'}};",
            "fem.appl{1}.elemcpl.bnd.ind = [1 1 2 1 1 1];",
            "fem.equ.ind = [1];"}).getFem("geom1");
        // The importer must report no errors at all; an empty array is expected, not null.
        assertArrayEquals(new String[0], imp.getErrors());
        ElectromagneticWaves m = (ElectromagneticWaves) fem.getAppl()[0];
        // The 2.3 field names stay the solved ones; the current names are expressions of them.
        Equ expr = fem.getEqu(3).getExpr();
        // The 2.3 names u, v, w map in order to the current Ex, Ey, Ez, so Ex's domain expression
        // is u and Ez's is w.
        assertEquals("u", expr.get(m.getAssign("Ex")).get(0).getPlain(0, 0));
        assertEquals("w", expr.get(m.getAssign("Ez")).get(0).getPlain(0, 0));
        // The far-field coupling on boundary 3 becomes its far-field setting.
        assertNull(m.getScalarElemCpl());
        Equ bnd = m.getEqu(2);
        // Boundary 3 had coupling 2, the one with '1' in second place; this reads its group's
        // far-field row.
        String[] row = bnd.get("farfield").get(bnd.getInd()[2]).getPlain(0);
        String[] exprs = m.farField(true).getBoundaryExprs(m);
        // The name and reference survive, while the two middle entries become the mode's own
        // far-field boundary expressions.
        assertArrayEquals(new String[] {"Efar", exprs[1], exprs[2], "ref"}, row);
        // Boundary 1 had coupling 1, with '0' in second place, and its group ends with an empty
        // far-field setting.
        assertEquals(0, bnd.get("farfield").get(bnd.getInd()[0]).length());
    }

    @Test
    void axisymmetricCurrentsOf33TakeTheirSolverComponentsUnderTheNewName(@TempDir Path dir) throws Exception {
        // A 3.3 file: the model text, whose dependent variable the version named Aphidr, and the
        // GUI part with the solver's components.
        File f = dir.resolve("old.mvl").toFile();
        ModelFileHeader header = new ModelFileHeader(new FlVersion("3.3", 0, 200));
        header.a("fem", "femstruct");
        header.a("gui", "guistruct");
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f))) {
            // The parts are written in this order: header, model text, then GUI text.
            out.writeObject(header);
            out.writeObject(new String[] {"fem.sdim = {'r','z'};", "fem.appl{1}.mode.class = 'InPlaneCurrents';",
                                          "fem.appl{1}.dim = {'Aphidr'};"});
            out.writeObject(new String[] {"solveprop.solcomp = {'Aphidr'};", "solveprop.outcomp = {'Aphidr','V'};"});
        }
        Desktop.start();
        Desktop.answer("File", "open", "File", f.getAbsolutePath());
        // The Aphidr of the 3.3 text is opened as Aphi.
        assertArrayEquals(new String[] {"Aphi"}, CoreUtil.getCurrFem().getAppl()[0].getDim());
        FlProperties props = Gui.getSolveModel().getCurrSolver().getProperties();
        assertEquals("Aphi", props.getString("solcomp"));
        // The output list keeps its order and leaves V unchanged, with the components joined by a
        // comma.
        assertEquals("Aphi,V", props.getString("outcomp"));
    }
}
