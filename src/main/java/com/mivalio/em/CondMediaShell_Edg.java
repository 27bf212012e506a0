/*
 * Builds the boundary terms of the shell model one level below its top level, writing each as an
 * expression string. defaults sets dedg to 1 and type to nJ0. compute then reads type for each
 * group and fills femequ's weak or constr coefficient. slaveCompute adds thin-layer slit handling
 * after the inherited slave logic.
 */
package com.mivalio.em;

import com.mivalio.api.ThinLayerSlitBnd;
import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.SDim;
import com.mivalio.util.FlException;

public class CondMediaShell_Edg extends ApplEqu
{
    public CondMediaShell_Edg(ApplMode applmode, AppSpec appspec)
    {
        super(applmode, appspec, applmode.getSDimMax() - 1);
    }

    public void defaults(SDim sdim)
    {
        get("dedg").setDefault(new CoeffValue("1"));
        get("type").setDefault(new CoeffValue("nJ0"));
    }

    public void compute(Fem fem, FemEqu femequ)
        throws FlException
    {
        Coeff coeff = get("type");
        Coeff coeff1 = femequ.get("weak");
        Coeff coeff2 = femequ.get("constr");
        String sDims[] = app.getSDim().sDimCompute();
        int nsDims = app.getNSDims();
        String dims[] = dimCompute();
        String dim = dims[0];
        String times = "*";
        // Each group first has both coefficients reset, so a type matching no branch, such as the
        // default nJ0, leaves both at their defaults.
        for(int j = 0; j < length(); j++)
        {
            coeff1.set(j, coeff1.getDefault());
            coeff2.set(j, coeff2.getDefault());
            String type = coeff.get(j).get();
            if(type.equals("(nJ)"))
                coeff1.set(j, new CoeffValue(getAssignOrZero("Jn", j) + times + dim + "_test"));
            else
            if(type.equals("(ss)"))
                coeff1.set(j, new CoeffValue(getAssignOrZero("sigmaedg", j) + "/" + getAssignOrZero("dedg", j) + "*(" + getAssignOrZero("Vref", j) + "-" + dim + ")" + times + dim + "_test"));
            else
            if(type.equals("(V)"))
                coeff2.set(j, new CoeffValue(getAssignOrZero("V0", j) + "-" + dim));
            else
            if(type.equals("(V0)"))
                coeff2.set(j, new CoeffValue("-" + dim));
            else
            if(type.equals("(sh)"))
            {
                String sigma = getAssignOrZero("sigmaedg", j);
                String thickness = getAssignOrZero("dedg", j);
                // With sDims x, y and z and the variable V this gives
                // s*t*d*(-VTx*VTx_test-VTy*VTy_test-VTz*VTz_test), where d is whatever getAssign
                // returns.
                String expr = sigma + times + thickness + times + getAssign("d") + "*(";
                // tangential gradient terms summed over the space dimensions
                for(int k = 0; k < nsDims; k++)
                    expr = expr + "-" + dim + "T" + sDims[k] + times + dim + "T" + sDims[k] + "_test";

                expr = expr + ")";
                coeff1.set(j, new CoeffValue(expr));
            }
        }

    }

    protected void slaveCompute(Fem fem, FemEqu femequ)
        throws FlException
    {
        // The inherited slave handling runs first, then ThinLayerSlitBnd is given type, cr, the
        // dimension names, sigmaedg and dedg.
        super.slaveCompute(fem, femequ);
        ThinLayerSlitBnd.slaveCompute(app, this, femequ, "type", "cr", dimCompute(), getAssign("d"), new String[] {
            "sigmaedg"
        }, "dedg");
    }
}
