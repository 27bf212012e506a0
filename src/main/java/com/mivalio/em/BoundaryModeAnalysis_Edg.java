/*
 * Sets conditions on edges, one dimension below the top, for the mode analysis, using the same
 * dependent variables as the top equation. For each edge entry, compute reads "type" and the field
 * kind and either constrains the variables or leaves the defaults. In vector form, only the last
 * variable goes into the direct constraint. The in-plane ones go into the constr row of an
 * auxiliary element, which is attached only when hasAxialComponent is true. The constraint-dims
 * helpers split the names the same way.
 */
package com.mivalio.em;

import com.mivalio.api.Em_Util;
import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Elem;
import com.mivalio.api.server.Equ;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.SDim;
import com.mivalio.util.FlApiUtil;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlException;

public class BoundaryModeAnalysis_Edg extends VectorEqu
{

    public BoundaryModeAnalysis_Edg(ApplMode applmode, AppSpec appspec)
    {
        super(applmode, appspec, applmode.getSDimMax() - 1);
    }

    public String[] dimCompute()
    {
        return app.getEqu(app.getSDimMax()).dimCompute();
    }

    public void defaults(SDim sdim)
    {
        get("type").setDefault(new CoeffValue("cont"));
    }

    public void compute(Fem fem, FemEqu fememequ)
        throws FlException
    {
        boolean vectorForm = false;
        boolean hfield;
        // In two dimensions, hfield and vectorForm come from PerpendicularWaves, with vectorForm
        // true for H3BETA or E3BETA; otherwise hfield comes from the "field" property and
        // vectorForm stays false.
        if(app.getSDimMax() == 2)
        {
            hfield = ((PerpendicularWaves)app).isHfield();
            String s = ((PerpendicularWaves)app).getEquationFormulation();
            vectorForm = s.equals("H3BETA") || s.equals("E3BETA");
        } else
        {
            hfield = app.getProp("field").equals("TM");
        }
        String dims[] = dimCompute();
        Coeff constr = fememequ.get("constr");
        Coeff weak = fememequ.get("weak");
        Coeff type = get("type");
        int sDimMax = app.getSDimMax();
        boolean noShcurl = !Em_Util.usingShcurl(app, app.getEqu(sDimMax));
        // The first constraint element is used; its "constrf" is removed before its constr and
        // cshape are filled for each entry.
        Elem elem = initConstrElems(fem, getInd())[0];
        Equ elemEqu = elem.getEqu(sDimMax - 1);
        elemEqu.remove("constrf");
        Coeff elemConstr = elemEqu.get("constr");
        Coeff cshape = elemEqu.get("cshape");
        for(int j = 0; j < length(); j++)
        {
            String typeValue = type.get(j).get();
            // constr and weak are reset per entry, so an entry whose type no longer matches keeps
            // no earlier constraint.
            constr.set(j, constr.getDefault());
            weak.set(j, weak.getDefault());
            // A single row of dims.length-1 zeros, filled with names only in vector form.
            String elemConstrValues[][] = FlApiUtil.zeroStringArray(1, dims.length - 1);
            // A constraint applies for "(E0)" when hfield is false, "(H0)" when it is true, and
            // "(ax)" always; for example, "(E0)" with hfield true leaves the defaults.
            if(typeValue.equals("(E0)") && !hfield || typeValue.equals("(H0)") && hfield || typeValue.equals("(ax)"))
                if(!vectorForm)
                    constr.set(j, new CoeffValue(dims));
                else
                {
                    // The vector path constrains only the last name directly; the other names go
                    // into the element's constr row.
                    String constrValues[] = FlApiUtil.zeroStringArray(dims.length);
                    constrValues[dims.length - 1] = dims[dims.length - 1];
                    constr.set(j, new CoeffValue(constrValues));
                    for(int k = 0; k < dims.length - 1; k++)
                        elemConstrValues[0][k] = dims[k];

                }
            elemConstr.set(j, new CoeffValue(elemConstrValues));
            // cshape is set to 1 only when the top equation uses shcurl.
            if(!noShcurl)
                cshape.set(j, new CoeffValue(1));
        }

        if(hasAxialComponent())
            fememequ.addElement("constr", elem);
    }

    protected String[] scalarConstraintDims()
    {
        // With an axial component, every name but the last is blanked, leaving only the scalar
        // one.
        String dims[] = dimCompute();
        if(hasAxialComponent())
        {
            for(int i = 0; i < dims.length - 1; i++)
                dims[i] = "";

        }
        return dims;
    }

    /**
     * Returns the first dims.length-1 names when there is an axial component, otherwise null.
     */
    protected String[] vectorConstraintDims()
    {
        String dims[] = dimCompute();
        if(hasAxialComponent())
        {
            String inPlane[] = new String[dims.length - 1];
            System.arraycopy(dims, 0, inPlane, 0, dims.length - 1);
            return inPlane;
        } else
        {
            return null;
        }
    }

    protected boolean addPsiElement()
    {
        return false;
    }

    private boolean hasAxialComponent()
    {
        // A mode with two space dimensions never has one; otherwise any formulation other than
        // TEBETA or TMBETA does.
        if(app.getNSDims() == 2)
            return false;
        String s = ((PerpendicularWaves)app).getEquationFormulation();
        return !s.equals("TEBETA") && !s.equals("TMBETA");
    }

    public int[] getVecPosInDim()
    {
        // Without an axial component the vector positions are an empty array.
        return hasAxialComponent() ? FlArrayUtil.range(0, 1, app.getNSDims() - 1) : new int[0];
    }
}
