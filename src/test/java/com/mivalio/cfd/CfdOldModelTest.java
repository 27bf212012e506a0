/*
 * Checks that models written by earlier versions are brought up to the current settings when they
 * are read. One test feeds model text to an importer set to version 3.5 and checks the renamed
 * volume force and streamline diffusion settings, then builds the equations on a unit square. The
 * other writes an object stream laid out as a 3.4 model file (header, model text, geometry, mesh,
 * extended mesh) and opens it from the desktop, checking the shape of the weak constraint pressure
 * multiplier.
 */
package com.mivalio.cfd;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.XFemImporter;
import com.mivalio.geom.GeomInfo;
import com.mivalio.geom.Rect;
import com.mivalio.gui.Desktop;
import com.mivalio.mesh.Mesh;
import com.mivalio.server.BinaryModelData;
import com.mivalio.server.ModelFileHeader;
import com.mivalio.util.CoreUtil;
import com.mivalio.util.FlVersion;
import com.mivalio.util.Prop;
import com.mivalio.xmesh.Xmesh;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A Navier-Stokes model of an earlier version, read from its text: renamed settings are converted. */
class CfdOldModelTest {

    @Test
    void oldVolumeForcesAndStreamlineDiffusionTypeAreConverted() throws Exception {
        // Starts from an empty static BinaryModelData store so the import does not see data left
        // by another test.
        BinaryModelData.clear();
        // The version given here is what the importer compares against to choose the conversions
        // that apply.
        XFemImporter imp = new XFemImporter(new FlVersion("3.5", 0, 500), false);
        Fem fem = imp.importModel(new String[] {
            "fem.sdim = {'x','y'};",
            "fem.appl{1}.mode.class = 'NavierStokes';",
            "fem.appl{1}.dim = {'u','v','p','logk','logd','logw','phi','psi','nxw','nyw'};",
            "fem.appl{1}.equ.rho = {1000};",
            "fem.appl{1}.equ.Fx = {5};",
            "fem.appl{1}.equ.Fy = {'-9.81*rho'};",
            "fem.appl{1}.equ.sdtype = {'sd'};",
            "fem.appl{1}.equ.ind = [1];"}).getFem("geom1");
        assertArrayEquals(new String[0], imp.getErrors());
        ApplMode m = fem.getAppl()[0];
        ApplEqu equ = m.getEqu(2);
        // The old name Fx maps to F_x, and its value is kept as written; an expression such as
        // -9.81*rho also passes through unchanged.
        assertEquals("5", equ.get("F_x").get(0).getPlain(0, 0));
        assertEquals("-9.81*rho", equ.get("F_y").get(0).getPlain(0, 0));
        // The old streamline diffusion type value 'sd' is read back as 'pg'.
        assertEquals("pg", equ.get("sdtype").get(0).getPlain(0, 0));
        // The old coefficient name is gone from the settings afterwards.
        assertNull(equ.get("Fx"));

        // multiphysics needs a geometry, so a unit square is attached first.
        fem.setGeomInfo(new GeomInfo(new Rect(2, 1.0, 1.0, "corner", new double[] {0, 0}, 0, null), null));
        fem.multiphysics();
        // In the built equations the mode's variables carry the suffix _chns, so rho appears as
        // rho_chns and F_x becomes the variable F_x_chns.
        assertEquals("1*rho_chns", fem.getEqu(2).get("da").get(0).getPlain(0, 0));
        assertEquals("5", fem.getEqu(2).getVar().get("F_x_chns").get(0).getPlain(0, 0));
    }

    @Test
    void weakConstraintShapesOfAn34ModelAreUpdatedOnceItsMeshIsExtended(@TempDir Path dir) throws Exception {
        // A 3.4 file (build 100) with its model text, geometry, mesh and extended mesh.
        File f = dir.resolve("old.mvl").toFile();
        // The header names each stored object in the order it is written below, so the writeObject
        // calls must follow these entries one to one.
        ModelFileHeader header = new ModelFileHeader(new FlVersion("3.4", 0, 100));
        header.a("fem", "femstruct");
        header.a("geom1", "geom");
        header.a("geom1", "mesh");
        header.a("fem", "xmesh");
        Rect r = new Rect(2, 1.0, 1.0, "corner", new double[] {0, 0}, 0, null);
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(f))) {
            out.writeObject(header);
            out.writeObject(new String[] {
                "fem.sdim = {'x','y'};",
                "fem.appl{1}.mode.class = 'NavierStokes';",
                "fem.appl{1}.prop.weakconstr.value = 'on';",
                "fem.appl{1}.prop.weakconstr.dim = {'lmu','lmv','lmlogk','lmlogd','lmlogw','lmphi','lmnxw','lmnyw'};",
                "fem.appl{1}.bnd.wcshape = {{{'shlag(2,''lmu'')','shlag(2,''lmv'')','shlag(2,''lmp'')'}}};",
                "fem.appl{1}.bnd.ind = [1 1 1 1];"});
            out.writeObject(r);
            out.writeObject(new Mesh().init(r, new Prop(), new Prop()));
            out.writeObject(new Xmesh());
        }
        Desktop.start();
        Desktop.answer("File", "open", "File", f.getAbsolutePath());
        ApplMode m = CoreUtil.getCurrFem().getAppl()[0];
        // The pressure multiplier (lmp, which 3.4 did not name) is one order below the first shape.
        int lmp = java.util.Arrays.asList(m.getProp("weakconstr").dimCompute(m, 1)).indexOf("lmp");
        assertTrue(lmp >= 0, "the multipliers the file names, with lmp added");
        CoeffValue shape = m.getEqu(1).get("wcshape").get(0);
        assertEquals("shlag(2,'lmu')", shape.getPlain(0, 0));
        // The file placed shlag(2,'lmp') in the third column; after loading it sits in lmp's
        // computed column.
        assertEquals("shlag(1,'lmp')", shape.getPlain(0, lmp));
    }
}
