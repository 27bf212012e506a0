/*
 * Imports an acoustics model script declared as version 3.2 through XFemImporter, then checks the
 * converted settings and the equations that Fem.multiphysics writes from them. Each test first
 * clears the static BinaryModelData and builds an importer for that version. It then feeds it the
 * script lines, takes the model under "geom1" and requires an empty error list. The ApplMode's
 * levels are read next: 2 holds the subdomain settings and 1 the boundary settings. A 1-by-1
 * rectangle is attached only after those checks, because multiphysics needs a geometry to write
 * the final coefficient and variable strings.
 */
package com.mivalio.aco;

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

/** An acoustics model of version 3.2, read from its text: the settings that changed are converted. */
class AcoOldModelTest {

    @Test
    void oldDipoleSourceInitialValueDampingAndSymmetryAreConverted() throws Exception {
        // clear() is a static call, so whatever it empties is shared by every import in the JVM;
        // emptying it first keeps each test independent of the order the tests run in.
        BinaryModelData.clear();
        // Declaring the script as version 3.2 is what makes the importer apply the conversions
        // checked below.
        XFemImporter imp = new XFemImporter(new FlVersion("3.2", 0, 300), false);
        Fem fem = imp.importModel(new String[] {
            "fem.sdim = {'s','t'};",
            "fem.appl{1}.mode.class = 'AcoPressure';",
            "fem.appl{1}.dim = {'p'};",
            "fem.appl{1}.prop.damping = 'off';",
            "fem.appl{1}.prop.symPlanex = 'on'; fem.appl{1}.prop.farfieldListx = 'anti';",
            "fem.appl{1}.prop.symPlaney = 'off'; fem.appl{1}.prop.farfieldListy = 'sym';",
            "fem.appl{1}.equ.rho = {1000};",
            "fem.appl{1}.equ.qs = {{'2','0'}};",
            "fem.appl{1}.equ.init = {{'1','0'}};",
            "fem.appl{1}.equ.ind = [1];"}).getFem("geom1");
        // An empty array is expected, so any error or warning from a conversion fails here, before
        // the field checks.
        assertArrayEquals(new String[0], imp.getErrors());
        ApplMode m = fem.getAppl()[0];
        assertArrayEquals(new String[] {"p"}, m.getDim());
        // The script's equ.ind = [1] puts the only subdomain in group 0, which every get(0) below
        // reads.
        ApplEqu equ = m.getEqu(2);
        // qs (per mass) becomes q = qs*rho; the old field is gone afterwards. (The coordinates are s, t.)
        assertEquals("(2)*rho_acpr", equ.get("q").get(0).getPlain(0, 0));
        assertNull(equ.get("qs"));
        // The old init held two entries, {'1','0'}; after conversion it holds one, matching the
        // single dependent variable p.
        assertEquals(1, equ.get("init").get(0).length());
        assertEquals("1", equ.get("init").get(0).getPlain(0, 0));
        // The old property damping = 'off' ends up as dampType none on the subdomain group.
        assertEquals("none", equ.get("dampType").get(0).getPlain(0, 0));
        // The symmetry properties become boundary settings (named by the default coordinates).
        assertEquals("1", m.getEqu(1).get("symmetryx").get(0).getPlain(0, 0));
        // symPlanex = 'on' gives symmetryx 1, and farfieldListx = 'anti' gives symtypex -1.
        assertEquals("-1", m.getEqu(1).get("symtypex").get(0).getPlain(0, 0));
        assertNull(m.getProp("symPlanex"));

        // A 1-by-1 rectangle with its corner at the origin.
        fem.setGeomInfo(new GeomInfo(new Rect(2, 1.0, 1.0, "corner", new double[] {0, 0}, 0, null), null));
        fem.multiphysics();
        // ga divides by rho_acpr again, so the source enters per mass and scaled by delta_acpr,
        // while qs_acpr is redefined below as the variable (2)*rho_acpr.
        assertEquals("1*(qs_acpr/rho_acpr)*delta_acpr", fem.getEqu(2).get("ga").get(0).getPlain(0, 0));
        assertEquals("(2)*rho_acpr", fem.getEqu(2).getVar().get("qs_acpr").get(0).getPlain(0, 0));
        assertEquals("1", fem.getEqu(2).get("init").get(0).getPlain(0, 0));
    }

    @Test
    void oldFarFieldCouplingBecomesFarFieldSettings() throws Exception {
        BinaryModelData.clear();
        XFemImporter imp = new XFemImporter(new FlVersion("3.2", 0, 300), false);
        Fem fem = imp.importModel(new String[] {
            "fem.sdim = {'x','y'};",
            "fem.appl{1}.mode.class = 'AcoPressure';",
            "fem.appl{1}.dim = {'pa'};",
            "fem.appl{1}.prop.symPlanex = 'off'; fem.appl{1}.prop.farfieldListx = 'sym';",
            "fem.appl{1}.prop.symPlaney = 'on'; fem.appl{1}.prop.farfieldListy = 'anti';",
            "fem.appl{1}.bnd.ind = [1 1 1 1];",
            "fem.appl{1}.elemcpl.bnd.pfar = {{'pfar','0','0','ref'}, {'pfar','1','0','ref'}};",
            "fem.appl{1}.elemcpl.bnd.ind = [1 2 2 1];"}).getFem("geom1");
        assertArrayEquals(new String[0], imp.getErrors());
        ApplMode m = fem.getAppl()[0];
        // After conversion the mode has no scalar element coupling, because pfar moved into
        // boundary settings.
        assertNull(m.getScalarElemCpl());
        // Boundaries 1 and 2 held the far-field variable: their group has it as far-field setting,
        // with the symmetry of the old properties.
        ApplEqu bnd = m.getEqu(1);
        // With bnd.ind = [1 1 1 1] and elemcpl ind = [1 2 2 1], boundary 2 sits in the coupling
        // group whose second entry was '1'; g is its settings group.
        int g = bnd.getInd()[1];
        // The row holds the name, the field pa (the mode's dependent variable), the normal
        // derivative built from the coordinates x and y, and the frame.
        assertArrayEquals(new String[] {"pfar", "pa", "pax*nx_acpr+pay*ny_acpr", "ref"},
            bnd.get("farfield").get(g).getPlain(0));
        // Boundary 1 sits in the coupling group whose second entry was '0', and its far-field
        // setting comes out empty.
        assertEquals(0, bnd.get("farfield").get(bnd.getInd()[0]).length());
        // symPlaney = 'on' with farfieldListy = 'anti' gives symmetryy 1 and symtypey -1, as in
        // the other test for x.
        assertEquals("1", bnd.get("symmetryy").get(g).getPlain(0, 0));
        assertEquals("-1", bnd.get("symtypey").get(g).getPlain(0, 0));
        assertEquals("inf", bnd.get("fartype").get(g).getPlain(0, 0));

        fem.setGeomInfo(new GeomInfo(new Rect(2, 1.0, 1.0, "corner", new double[] {0, 0}, 0, null), null));
        fem.multiphysics();
        // pfar becomes a subdomain variable evaluated at the coordinates x, y.
        assertEquals("pfar(x,y)", fem.getEqu(2).getVar().get("pfar").get(0).getPlain(0, 0));
        // A level variable named after pfar is also written: ten times log10 of |pfar|^2 over
        // 2*p_ref_acpr^2.
        assertEquals("10*log10((pfar*conj(pfar))/(2*p_ref_acpr^2))",
            fem.getEqu(2).getVar().get("Lpfar_acpr").get(0).getPlain(0, 0));
    }
}
