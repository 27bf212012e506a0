/*
 * Declares an element that hands the solver a symmetric d by d matrix for the mode, with d equal
 * to its number of dependent variables. Only the upper triangle is stored, using the mode's
 * assigned names for M<row><column>. The same set of entries is repeated for every domain group of
 * the mode's equation.
 */
package com.mivalio.chem;

import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Elem;
import com.mivalio.api.server.Equ;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.MatrixCoeffSpec;

public class SymmetricMatrixElem extends Elem {

    public SymmetricMatrixElem(Fem fem, ApplMode appl) {
        super("elinv");
        int d = appl.getDim().length;
        // number of entries stored for a symmetric d x d matrix
        int nMatElems = 0;
        // A triangular count: d = 3 gives 1 + 2 + 3 = 6 entries.
        for (int i = 0; i < d; i++) {
            nMatElems += i + 1;
        }
        String postName = ChemUtil.getPostName(appl);
        this.addVar("basename", "N");
        this.addVar("postname", postName);
        this.addVar("format", "symmetric");
        this.addVar("matrixdim", Integer.toString(d));
        Equ equ = new Equ(appl.getSDimMax());
        ApplEqu applEqu = appl.getEqu(appl.getSDimMax());
        // The equation copies the domain equation's group indices, so entry ig of the matrix
        // coefficient lines up with group ig.
        equ.setInd(applEqu.getInd());
        int ngpi = applEqu.length();
        String[] rs = new String[nMatElems];
        MatrixCoeffSpec mcs = new MatrixCoeffSpec(nMatElems, 1, null);
        Coeff matCoeff = new Coeff("matrix", mcs);
        for (int ig = 0; ig < ngpi; ++ig) {
            int icoeff = 0;
            // A new array per group keeps each CoeffValue separate from the others.
            rs = new String[nMatElems];
            for (int ii = 0; ii < d; ++ii) {
                // Entries go column by column over the upper triangle; for d = 3 the order is M11,
                // M12, M22, M13, M23, M33.
                for (int jj = 0; jj < ii + 1; ++jj) {
                    rs[icoeff] = appl.getAssign("M" + Integer.toString(jj + 1)
                            + Integer.toString(ii + 1));
                    icoeff++;
                }
            }
            CoeffValue cv = new CoeffValue(rs);
            matCoeff.set(ig, cv);
        }
        equ.set("matrix", matCoeff);
        this.addEqu(equ, appl.getSDimMax());
    }

}
