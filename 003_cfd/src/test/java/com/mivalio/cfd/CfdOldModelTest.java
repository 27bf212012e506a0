package com.mivalio.cfd;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.XFemImporter;
import com.mivalio.geom.GeomInfo;
import com.mivalio.geom.Rect;
import com.mivalio.server.BinaryModelData;
import com.mivalio.util.FlVersion;

import org.junit.jupiter.api.Test;

/** A Navier-Stokes model of an earlier version, read from its text: renamed settings are converted. */
class CfdOldModelTest {

    @Test
    void oldVolumeForcesAndStreamlineDiffusionTypeAreConverted() throws Exception {
        BinaryModelData.clear();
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
        assertEquals("5", equ.get("F_x").get(0).getPlain(0, 0));
        assertEquals("-9.81*rho", equ.get("F_y").get(0).getPlain(0, 0));
        assertEquals("pg", equ.get("sdtype").get(0).getPlain(0, 0));
        assertNull(equ.get("Fx"));

        fem.setGeomInfo(new GeomInfo(new Rect(2, 1.0, 1.0, "corner", new double[] {0, 0}, 0, null), null));
        fem.multiphysics();
        assertEquals("1*rho_chns", fem.getEqu(2).get("da").get(0).getPlain(0, 0));
        assertEquals("5", fem.getEqu(2).getVar().get("F_x_chns").get(0).getPlain(0, 0));
    }
}
