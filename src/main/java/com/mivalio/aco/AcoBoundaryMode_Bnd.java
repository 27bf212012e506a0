/*
 * Supplies the boundary equation of the boundary modal analysis: defaults sets starting values for
 * rho and cs, and compute writes one weak-form string per domain into the "weak" coefficient. Each
 * string combines those coefficients with omega, m, ikz, q and Q. The equation is built at the
 * mode's highest space dimension, which is index 1 of the mode's equation dimensions.
 */
package com.mivalio.aco;

import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.SDim;
import com.mivalio.util.FlException;

public class AcoBoundaryMode_Bnd extends ApplEqu
{
    public AcoBoundaryMode_Bnd(ApplMode fm, AppSpec s)
    {
        super(fm, s, fm.getSDimMax());
    }
    
    public void defaults(SDim sdim) {
        Coeff coeff = get("rho");
        Coeff cs = get("cs");
        
        //default values: 
        coeff.setDefault(new CoeffValue("1.25"));
        cs.setDefault(new CoeffValue("343"));
    }
    
    /**
     * Builds one weak expression per domain: (R*omega^2/(rho*cs^2), minus m/R^2/rho when
     * axisymmetric) times the variable and its test, minus the tangential flux terms, plus the
     * ikz^2 term and the source Q.
     */
    public void compute(Fem sfem, FemEqu equ) throws FlException
    {
        Coeff weak = equ.get("weak");
        int sdim = app.getSDimMax();
        // Only the first dependent variable is used; its tangential derivatives are named by
        // appending T and a tangential coordinate.
        String dim = app.getDim()[0];
        String[] tddim = app.getSDim().sDimCompute();
        
        // R multiplies every term in the expression, whether or not the geometry is axisymmetric.
        String R = app.getSDim().getRadialAxis();
        boolean axi = app.getSDim().isAxisymmetric();
        
        for(int i=0; i < length(); i++){
            String wstr = "(" + R + "*" + getAssign("omega") + "^2/(" +         
                           getAssignOrZero("rho", i) + "*" + 
                           getAssignOrZero("cs", i) + "^2)";
                // R*(m/R)^2 reduces to m^2/R; for example, m=2 and R=4 give 4*(0.5)^2 = 1.
                if (axi)
                    wstr += "-" + R + "*(" + getAssign("m") + "/" + R + ")^2/" +
                                  getAssignOrZero("rho", i);
                
                wstr += ")*" + dim +"*test(" + dim + ")";
                // In 1D space only the first tangential coordinate is used.
                for(int il=0; il < (sdim==1?1:tddim.length); il++){
                    wstr += "-(" + R + "/" + getAssignOrZero("rho", i) + 
                            "*" + dim + "T"+ tddim[il] + "-" +
                            R + "*" + getAssignOrZero("q" + tddim[il], i) + 
                            ")*test(" + dim + "T"+ tddim[il] + ")";
                    }
                // The ikz term enters squared and with a plus sign, after the tangential terms.
                wstr += "+" + R + "/" + getAssignOrZero("rho", i) +
                        "*(" + getAssign("ikz") + ")^2*" + dim + "*test(" + dim +
                        ")+" + R + "*" + getAssignOrZero("Q", i) + "*" + 
                        dim + "_test";
            // Index i matches the domain whose coefficients built the string.
            weak.set(i, new CoeffValue(wstr));            
          }
        }
}
