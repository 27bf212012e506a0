/*
 * Supplies the top-dimension equation for a two-dimensional boundary mode analysis. It sets
 * material defaults and picks the single dependent variable from the "field" property. It
 * assembles weak-form strings from vector variables: one E-based form with a current term and one
 * H-based form. Each is written into component i of a coefficient for every domain entry. compute
 * keeps this equation's own shape functions after the parent has run. backCompatibility renames
 * old variable names inside axisymmetric shape strings.
 */
package com.mivalio.em;

import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffSpec;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.SDim;
import com.mivalio.api.server.VariableExpression;
import com.mivalio.api.server.VectorVariable;
import com.mivalio.api.server.XFemImporter;
import com.mivalio.util.FlException;
import com.mivalio.util.FlHashMap;

public class BoundaryModeAnalysis2D_Bnd extends RfApplMode_Equ
{

    public BoundaryModeAnalysis2D_Bnd(ApplMode applmode, AppSpec appspec)
    {
        super(applmode, appspec);
    }

    /**
     * Each material parameter defaults to 1, and matparams defaults to "n", so materials start out
     * described by refractive index.
     */
    public void defaults(SDim sdim)
    {
        get("mur").setDefault(new CoeffValue("1"));
        get("n").setDefault(new CoeffValue("1"));
        get("epsilonr").setDefault(new CoeffValue("1"));
        get("matparams").setDefault(new CoeffValue("n"));
    }

    public String[] dimCompute()
    {
        // A "field" of exactly "TE" selects the first entry of app.getDim(); any other value
        // selects the second, so the result always holds one name.
        String s = app.getProp("field").get();
        String[] dims = app.getDim();
        if(s.equals("TE"))
            return (new String[] {
                dims[0]
            });
        else
            return (new String[] {
                dims[1]
            });
    }

    /**
     * Left empty, so older defaults are never applied on top of those set in defaults.
     */
    public void oldDefaults(SDim sdim)
    {
    }

    protected void setCurrentWeak(Coeff coeff, int i)
    {
        // The out-of-plane suffix is appended to the E, D and Ji names, so each vector variable
        // points out of the plane of the model.
        String s = app.getSDim().getOutOfPlane();
        VectorVariable eField = VectorVariable.outOfPlaneVector((new StringBuffer()).append("E").append(s).toString(), app);
        VectorVariable dField = VectorVariable.outOfPlaneVector((new StringBuffer()).append("D").append(s).toString(), app);
        VectorVariable jiField = VectorVariable.outOfPlaneVector((new StringBuffer()).append("Ji").append(s).toString(), app);
        VectorVariable tangentH = VectorVariable.inPlaneVector("tH", app);
        VectorVariable normal = VectorVariable.inPlaneVector("n", app);
        VectorVariable normalHn = normal.mul(app.getAssign("Hn"));
        // Built form: -dVol*mu0*jomega*(jomega*D·test(E) + Ji·test(E) - (alpha*tH·test(n×E) +
        // Hn*n·test(curl E))); the tangential and normal boundary terms enter with a minus sign.
        VariableExpression expression = (new VariableExpression(app)).append("-").appendAssign("dVol").append("*").appendAssign("mu0").append("*").appendAssign("jomega").append("*(").appendAssign("jomega").append("*").append(dField.dot(eField.op("test"))).append("+").append(jiField.dot(eField.op("test"))).append("-(").appendAssign("alpha").append("*").append(tangentH.dot(normal.cross(eField).op("test"))).append("+").append(normalHn.dot(eField.curl(app, "#T@").op("test"))).append("))");
        // When the coefficient's entry count differs from this equation's, each entry is first
        // reset to the default so component i can be written; otherwise the other components of
        // existing entries are kept.
        boolean resize = length() != coeff.length();
        for(int j = 0; j < length(); j++)
        {
            if(resize)
                coeff.set(j, coeff.getDefault());
            // Every domain entry receives the same expression string in component i.
            coeff.get(j).set(i, expression.toString());
        }

    }

    public void compute(Fem fem, FemEqu fememequ)
    {
        super.compute(fem, fememequ);
        // The boundaries are the mode's top dimension: they keep the mode's own shape functions,
        // which super.compute filters as if the last dependent variable were a divergence
        // multiplier (it drops Hz in TM). Where the spec has no shape, super.compute's stays.
        CoeffSpec coeffspec = spec.getSpec(getEDim(), "shape");
        if(coeffspec != null)
            fememequ.set("shape", (Coeff) get("shape").clone());
    }

    protected void setFieldWeak(Coeff coeff, int i)
    {
        String s = app.getSDim().getOutOfPlane();
        VectorVariable hField = VectorVariable.outOfPlaneVector((new StringBuffer()).append("H").append(s).toString(), app);
        VectorVariable bField = VectorVariable.outOfPlaneVector((new StringBuffer()).append("B").append(s).toString(), app);
        VectorVariable tangentE = VectorVariable.inPlaneVector("tE", app);
        VectorVariable normal = VectorVariable.inPlaneVector("n", app);
        VectorVariable normalEn = normal.mul(app.getAssign("En"));
        // H-based counterpart: -dVol*epsilon0*jomega*(jomega*B·test(H) + alpha*tE·test(n×H) +
        // En*n·test(curl H)); unlike the E form, the boundary terms are added rather than
        // subtracted.
        VariableExpression expression = (new VariableExpression(app)).append("-").appendAssign("dVol").append("*").appendAssign("epsilon0").append("*").appendAssign("jomega").append("*(").appendAssign("jomega").append("*").append(bField.dot(hField.op("test"))).append("+").appendAssign("alpha").append("*").append(tangentE.dot(normal.cross(hField).op("test"))).append("+").append(normalEn.dot(hField.curl(app, "#T@").op("test"))).append(")");
        boolean resize = length() != coeff.length();
        for(int j = 0; j < length(); j++)
        {
            if(resize)
                coeff.set(j, coeff.getDefault());
            coeff.get(j).set(i, expression.toString());
        }

    }

    protected void backCompatibility(Fem fem, XFemImporter xfemimporter, String s)
        throws FlException
    {
        // Only axisymmetric models have their shape strings rewritten; any other geometry returns
        // at once.
        if(!app.getSDim().isAxisymmetric())
            return;
        String dims[] = dimCompute();
        FlHashMap oldDim = ((RfApplMode)app).getOldDim();
        // A null or empty rename map means nothing is recorded to migrate.
        if(oldDim == null || oldDim.size() == 0)
            return;
        String shape[] = app.getShape(0);
        for(int i = 0; i < shape.length; i++)
        {
            for(int j = 0; j < dims.length; j++)
                if(oldDim.containsKey(dims[j]))
                    shape[i] = shape[i].replaceAll((String)oldDim.get(dims[j]), dims[j]);

        }

        // The rewritten array is stored back as the shape list for index 0.
        app.setShape(0, shape);
    }
}
