/*
 * Imports 3.2 electrostatics text that gives the relative permittivity as the single value 3. It
 * checks that the importer reports no errors and stores the value as a tensor whose first and last
 * entries are both 3.
 */
package com.mivalio.em;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.XFemImporter;
import com.mivalio.server.BinaryModelData;
import com.mivalio.util.FlVersion;

import org.junit.jupiter.api.Test;

/** A tensor coefficient given by one value in a model of an earlier version. */
class EmOldScalarTest {

    @Test
    void aScalarPermittivityOf32BecomesTheIsotropicTensor() throws Exception {
        BinaryModelData.clear();
        XFemImporter imp = new XFemImporter(new FlVersion("3.2", 0, 300), false);
        Fem fem = imp.importModel(new String[] {
            "fem.sdim = {'x','y'};",
            "fem.appl{1}.mode.class = 'EmElectrostatics';",
            "fem.appl{1}.dim = {'V'};",
            "fem.appl{1}.equ.epsilonr = {3};",
            "fem.appl{1}.equ.ind = [1];"}).getFem("geom1");
        assertArrayEquals(new String[0], imp.getErrors());
        // Level 2 holds the 2D domain settings, and group 0 is the one domain.
        CoeffValue eps = fem.getAppl()[0].getEqu(2).get("epsilonr").get(0);
        assertEquals("3", eps.getPlain(0, 0));
        // The last entry carries the scalar, like the first; the entries between them are not
        // checked.
        assertEquals("3", eps.getPlain(eps.length() - 1, 0));
    }
}
