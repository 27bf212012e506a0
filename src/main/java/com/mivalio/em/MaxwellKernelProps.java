/*
 * Supplies Maxwell-specific parts to the far-field element builder. It configures a MaxwellElem
 * from the field type and geometry, splits coefficient values according to the mode's field
 * property, and builds boundary expressions from the assigned nxE and nxcurlE names. The field
 * property read in toCoeffValues decides whether one or two coefficient sets are returned.
 */
package com.mivalio.em;

import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.KernelElem;
import com.mivalio.api.server.MaxwellElem;
import com.mivalio.util.FlApiUtil;
import com.mivalio.util.FlStringUtil;

public class MaxwellKernelProps extends FarFieldElemBuilder {
        
    /**
     * Axisymmetric geometry appends "axi" to the field type and keeps only fieldVarInds[1], so the
     * given array needs at least two entries. TM and TMS use base plus each of the first fieldDim
     * coordinate names; other types use base plus the out-of-plane name. The integration order is
     * twice the maximum shape order.
     */
    protected KernelElem createKernelElem(ApplMode app, String field, String coeffMap, String base, int[] fieldVarInds, int fieldDim, Fem fem) { 
        // Set up Maxwell element
        MaxwellElem mElem = new MaxwellElem();
        String fieldInput = field;
        if (app.getSDim().isAxisymmetric()) {
            fieldInput += "axi";
            fieldVarInds = new int[]{fieldVarInds[1]};
        }
        String[] fields;
        if (field.equals("TM") || field.equals("TMS")) {
            fields = app.getSDim().sDimCompute();
            String[] names = new String[fieldDim];
            for (int i = 0; i < fieldDim; i++) {
                names[i] = base+ fields[i];
            }
            fields = names;
        }
        else {
            fields = new String[]{base+app.getSDim().getOutOfPlane()};   
         }  
        int order = app.maxSOrder(fem)*2;

        mElem.setMaxwell(fieldInput, fields, order, app.getAssign("k0"), fieldVarInds, fieldDim - 1);
        return mElem;
    }        
           
    protected CoeffValue[] toCoeffValues(String[][] fieldCoeffValues) {
        
        String[][] coeffRE = FlStringUtil.copy(fieldCoeffValues);
        String[][] coeffIM = FlStringUtil.copy(fieldCoeffValues);
        
        if (fieldCoeffValues.length > 0) {
            // When rows 1 and 2 each have three entries, the values are split. cRE takes row 1
            // entries 0 and 1 and row 2 entry 2, while cIM takes row 1 entry 2 and row 2 entries 0
            // and 1. Non-empty input therefore needs at least three rows.
            boolean tetm = fieldCoeffValues[1].length == 3 && fieldCoeffValues[2].length == 3;
            
            if (tetm) {
                coeffRE[1] = new String[]{fieldCoeffValues[1][0], fieldCoeffValues[1][1]};
                coeffRE[2] = new String[]{fieldCoeffValues[2][2]};
                
                coeffIM[1] = new String[]{fieldCoeffValues[1][2]};
                coeffIM[2] = new String[]{fieldCoeffValues[2][0], fieldCoeffValues[2][1]};
            
                CoeffValue cRE = new CoeffValue(coeffRE);
                CoeffValue cIM = new CoeffValue(coeffIM);
            
                // TE or TES returns only cRE, TM or TMS only cIM, and any other field both.
                if (mode.getProp("field").equals("TE") || mode.getProp("field").equals("TES"))
                    return new CoeffValue[]{cRE};
                else if (mode.getProp("field").equals("TM") || mode.getProp("field").equals("TMS"))
                    return new CoeffValue[]{cIM};
            
                return new CoeffValue[]{cRE, cIM};
            }
        }
        
        // Without that split, TETM and TETMS get two sets built from the same values, and every
        // other case goes to the parent builder.
        if (mode.getProp("field").equals("TETM") || mode.getProp("field").equals("TETMS")) {
            return new CoeffValue[]{new CoeffValue(fieldCoeffValues), new CoeffValue(fieldCoeffValues)}; 
        }
            
        return super.toCoeffValues(fieldCoeffValues);        
    }

    public String[] getBoundaryExprs(ApplMode app) {
        
        // Entries 1 and 2 collect, space-separated, the assigned nxE and nxcurlE names for each
        // in-plane coordinate and then the out-of-plane one. Entries 0 and 3 are left as created;
        // e.g. with x, y and z, entry 1 holds the assigned nxEx, nxEy and nxEz.
        String[] boundExp = FlApiUtil.emptyStringArray(4);
        String[] dim = app.getSDim().sDimCompute();
        String  z = app.getSDim().getOutOfPlane();
        int ndims = app.getNSDims();
        
        for (int i = 0; i < ndims; i++) {
            boundExp[1] += (app.getAssign("nxE" + dim[i]) + " ");
        }
        for (int i = 0; i < ndims; i++) {
            boundExp[2] += (app.getAssign("nxcurlE" + dim[i]) + " ");
        }
        boundExp[1] += app.getAssign("nxE" + z);
        boundExp[2] += app.getAssign("nxcurlE" + z);

        return boundExp;
    }    
    
}
