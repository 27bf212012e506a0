/*
 * Builds the weak and dweak coefficient strings of a mode analysis on the top dimension. The
 * scalar formulations TEBETA and TMBETA use one variable; the others use three t-prefixed
 * transverse variables plus one more. dimCompute chooses the variables from app.getDim(). compute
 * first assembles the term strings once, without material data, and then combines them for each
 * domain with the material factors from PerpendicularWaves. computeInit uses the same t-prefixing
 * rule as the init tab.
 */
package com.mivalio.em;

import com.mivalio.api.Em_Util;
import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.SDim;
import com.mivalio.util.FlException;

public class BoundaryModeAnalysis_Bnd extends ApplEqu
{

    public BoundaryModeAnalysis_Bnd(ApplMode applmode, AppSpec appspec)
    {
        // Registered on the top space dimension of the application mode.
        super(applmode, appspec, applmode.getSDimMax());
    }

    public void defaults(SDim sdim)
    {
        get("mur").setDefault(new CoeffValue("1"));
        get("epsilonr").setDefault(new CoeffValue("1"));
        get("n").setDefault(new CoeffValue("1"));
        get("matparams").setDefault(new CoeffValue("n"));
    }

    public String[] dimCompute()
    {
        // TEBETA yields dims[1] and TMBETA yields dims[0]. E3BETA yields t-prefixed dims[2..4]
        // followed by dims[0]. Any other formulation yields t-prefixed dims[5..7] followed by
        // dims[1], which needs at least eight names.
        String formulation = ((PerpendicularWaves)app).getEquationFormulation();
        String dims[] = app.getDim();
        String prefix = "t";
        if(formulation.equals("TEBETA"))
            return (new String[] {
                dims[1]
            });
        if(formulation.equals("TMBETA"))
            return (new String[] {
                dims[0]
            });
        if(formulation.equals("E3BETA"))
            return (new String[] {
                (new StringBuffer()).append(prefix).append(dims[2]).toString(), (new StringBuffer()).append(prefix).append(dims[3]).toString(), (new StringBuffer()).append(prefix).append(dims[4]).toString(), dims[0]
            });
        else
            return (new String[] {
                (new StringBuffer()).append(prefix).append(dims[5]).toString(), (new StringBuffer()).append(prefix).append(dims[6]).toString(), (new StringBuffer()).append(prefix).append(dims[7]).toString(), dims[1]
            });
    }

    public void computeInit(Fem fem, FemEqu fememequ)
        throws FlException
    {
        // Cloning keeps the prefixing out of the array that getDim returned; for names {a,b,c} the
        // list becomes {a,b,tc}.
        String dims[] = app.getDim().clone();
        for(int i = 2; i < dims.length; i++)
            dims[i] = (new StringBuffer()).append("t").append(dims[i]).toString();

        computeInit(fememequ, dims);
    }

    public void compute(Fem fem, FemEqu fememequ)
        throws FlException
    {
        String formulation = ((PerpendicularWaves)app).getEquationFormulation();
        String dims[] = dimCompute();
        Coeff weak = fememequ.get("weak");
        Coeff dweak = fememequ.get("dweak");
        // Only TEBETA and TMBETA take the scalar path; every other formulation string is treated
        // as vector.
        boolean scalar = formulation.equals("TEBETA") || formulation.equals("TMBETA");
        String k0 = app.getAssign("k0");
        String sDims[] = app.getSDim().sDimCompute();
        String emptyTerm = "";
        String dweakTerm = "";
        String gradTerm = "";
        String crossTerm = "";
        String massTerms[] = new String[sDims.length];
        String dweakTerms[] = new String[sDims.length];
        String mixedTerms[] = new String[sDims.length];
        String curlTerms[] = new String[sDims.length];
        String massTerm;
        if(scalar)
        {
            // Scalar terms: u*u_test for mass, utt*u_test for dweak, and one gradient product per
            // space coordinate.
            massTerm = (new StringBuffer()).append(dims[0]).append("*").append(dims[0]).append("_test").toString();
            dweakTerm = (new StringBuffer()).append(dims[0]).append("tt*").append(dims[0]).append("_test").toString();
            for(int i = 0; i < sDims.length; i++)
                gradTerm = (new StringBuffer()).append(gradTerm).append("+").append(dims[0]).append("T").append(sDims[i]).append("*").append(dims[0]).append("T").append(sDims[i]).append("_test").toString();

            // For coordinates p and q the loop gives "+uTp*uTp_test+uTq*uTq_test", and dropping
            // the first character removes the leading "+"; this needs at least one space
            // coordinate.
            gradTerm = gradTerm.substring(1);
        } else
        {
            // Entries dims[j] with j below sDims.length are the transverse unknowns; the entry at
            // index sDims.length supplies the gradient, coupling and last mass terms.
            for(int j = 0; j < sDims.length; j++)
            {
                massTerms[j] = (new StringBuffer()).append(dims[j]).append("*").append(dims[j]).append("_test").toString();
                dweakTerms[j] = (new StringBuffer()).append(dims[j]).append("tt").append("*").append(dims[j]).append("_test").toString();
                mixedTerms[j] = (new StringBuffer()).append(dims[sDims.length]).append("T").append(sDims[j]).append("tt").append("*").append(dims[j]).append("_test").toString();
                crossTerm = (new StringBuffer()).append(crossTerm).append("+").append(dims[j]).append("tt*").append(dims[sDims.length]).append("T").append(sDims[j]).append("_test").toString();
                gradTerm = (new StringBuffer()).append(gradTerm).append("+").append(dims[sDims.length]).append("T").append(sDims[j]).append("tt*").append(dims[sDims.length]).append("T").append(sDims[j]).append("_test").toString();
            }

            massTerm = (new StringBuffer()).append(dims[sDims.length]).append("tt*").append(dims[sDims.length]).append("_test").toString();
            // curlVars[k] pairs with its own test function to form the k-th curl-curl term.
            String curlVars[] = Em_Util.curlVariables(app, app.getEqu(app.getSDimMax()), 0, 1);
            for(int k = 0; k < sDims.length; k++)
                curlTerms[k] = (new StringBuffer()).append(curlVars[k]).append("*").append(curlVars[k]).append("_test").toString();

        }
        for(int l = 0; l < length(); l++)
        {
            // Only the first element of each material-factor result is used for domain l.
            String murEps = ((PerpendicularWaves)app).murEpsilonr(this, l, 1, true, "")[0];
            String epsMur = ((PerpendicularWaves)app).epsilonrMur(this, l, 1, true, "")[0];
            if(scalar)
            {
                // Scalar weak form: murEps*k0^2*mass - (gradient sum)/epsMur; the dweak form is
                // the tt mass term over epsMur.
                weak.set(l, new CoeffValue((new StringBuffer()).append(murEps).append("*").append(k0).append("^2*").append(massTerm).append("-(").append(gradTerm).append(")/").append(epsMur).toString()));
                dweak.set(l, new CoeffValue((new StringBuffer()).append(dweakTerm).append("/").append(epsMur).toString()));
            } else
            {
                String values[] = new String[sDims.length + 1];
                for(int i1 = 0; i1 < sDims.length; i1++)
                    values[i1] = (new StringBuffer()).append(murEps).append("*").append(k0).append("^2*").append(massTerms[i1]).append("-(").append(curlTerms[i1]).append(")/").append(epsMur).toString();

                // The last variable gets weak "0", so it appears only through dweak.
                values[sDims.length] = "0";
                weak.set(l, new CoeffValue(values));
                for(int j1 = 0; j1 < sDims.length; j1++)
                    values[j1] = (new StringBuffer()).append("(").append(dweakTerms[j1]).append("+").append(mixedTerms[j1]).append("/").append(k0).append(")/").append(epsMur).toString();

                // The last component collects the coupling terms divided by k0 and the gradient
                // terms divided by k0^2, both over epsMur, minus murEps times its mass term.
                values[sDims.length] = (new StringBuffer()).append("((").append(crossTerm).append(")/").append(k0).append("+(").append(gradTerm).append(")/").append(k0).append("^2)/").append(epsMur).append("-").append(murEps).append("*").append(massTerm).toString();
                dweak.set(l, new CoeffValue(values));
            }
        }

    }
}
