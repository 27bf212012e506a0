/*
 * Edge equation for boundary modal analysis. It turns each edge's chosen type into weak and
 * constraint expression strings on the dependent variable, scaled by the radial axis name. compute
 * handles ordinary edges, slaveCompute handles paired edges after the inherited pair setup, and
 * backCompatibility rewrites older type values to "cont".
 */
package com.mivalio.aco;

import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.SDim;
import com.mivalio.api.server.XFemImporter;
import com.mivalio.util.FlException;
import com.mivalio.util.UpdateModelUtil;

public class AcoBoundaryMode_Edg extends Acoustics_Bnd
{
    public AcoBoundaryMode_Edg(ApplMode fm, AppSpec spec)
    {
        super(fm, spec);
    }
    
    public void defaults(SDim sdim) 
    {
        Coeff coeff = get("Z");
        coeff.setDefault(new CoeffValue("1.25*343"));
        Coeff t = get("type");
        t.setDefault(new CoeffValue("SH"));
        // The indexed calls give "cont" for keys 3 and 50 instead of the general "SH" default.
        t.setDefault(3, new CoeffValue("cont"));
        t.setDefault(50, new CoeffValue("cont"));
    }
    
    protected void slaveCompute(Fem sfem, FemEqu equ) throws FlException
    {
        // The inherited pair work runs first. The loop then resets weak to its default for every
        // pair and clears the constraints only for "(SH)" and "(pIMP)".
        super.slaveCompute(sfem, equ);
        Coeff weak = equ.get("weak");
        Coeff constrw = equ.get("constr");
        Coeff constr = equ.get("constrf");
        Coeff t = get("type");
        String dim = dimCompute()[0];
        String Re = app.getSDim().getRadialAxis();
        
        for(int i=0; i < length(); i++){
            weak.set(i, weak.getDefault());
            String type = t.get(i).get();
            
           // Type values are read wrapped in parentheses, so the checks compare against "(SH)"
           // rather than "SH".
           if(type.equals("(SH)")){
                constrw.set(i, new CoeffValue("0"));
                constr.set(i, new CoeffValue("0"));
            }   

            if(type.equals("(pIMP)")){
                String Z = getAssignOrZero("Z", i);
                // The pair's source operator reads the value across the pair. With dim p, operator
                // src and radial axis r, the term is
                // r*(iomega*(src(p)-p)/(Z))*(p_test-test(src(p))), using the assigned names.
                String bType = pairs[i].getSrcOperator().getName();
                String w = Re + "*(" + getAssign("iomega") + "*(" + bType + "(" + dim +
                                        ")-" + dim + ")/" + "(" + Z + "))*(" +
                            dim + "_test-test(" + bType + "(" + dim + ")))";
                weak.set(i, new CoeffValue(w)) ;
                constrw.set(i, new CoeffValue("0"));
                constr.set(i, new CoeffValue("0"));
            }   
        }
    }
  
    public void compute(Fem sfem, FemEqu equ)
    {
        Coeff weak = equ.get("weak");
        Coeff constr = equ.get("constr");
        String dim = dimCompute()[0];
        Coeff t = get("type");
        String Re = app.getSDim().getRadialAxis();
        for(int i=0; i < length(); i++){
            String stype = t.get(i).get();
            // Each edge starts from the defaults, so a type that matches no branch keeps the
            // default weak and constraint values.
            weak.set(i, weak.getDefault());
            constr.set(i, constr.getDefault());
            // For dim p: "(SS)" constrains p, "(P0)" constrains p0-p, "(NA)" adds r*nacc*test(p)
            // to weak, and "(IMP)" adds -r*iomega*p/Z*test(p).
            if(stype.equals("(SS)"))
                constr.set(i, new CoeffValue(dim));
            else if(stype.equals("(P0)"))
                constr.set(i, new CoeffValue(getAssignOrZero("p0", i) +
                        "-" + dim));
            else if(stype.equals("(NA)"))
                weak.set(i,
                        new CoeffValue(Re + "*" + getAssignOrZero("nacc", i) +
                                       "*test(" + dim + ")"));            
            else if(stype.equals("(IMP)"))
                weak.set(i,
                        new CoeffValue(("-" + Re + "*" + getAssign("iomega") + "*" + dim + 
                                "/" + getAssignOrZero("Z", i) +
                                "*test(" + dim + ")")));
        }
    }
    
    protected void backCompatibility(Fem mfem, XFemImporter xfe, String cv) throws FlException
    {
        if (handlingPairs()){
        Coeff t = get("type");
       
        // With pairs, each listed old value is mapped to "cont".
        String [] values = new String[] {"SH", "NA", "IMP", "ax"};
        for (int n = 0; n<values.length; n++)
            UpdateModelUtil.updateEnumeratedValue(t, values[n], "cont");
    }else
    {
        // Without pairs, the mapping goes through domain types {2, 3}, and each old value has a
        // two-entry replacement row.
        UpdateModelUtil.updateEnumeratedValuesDependingOnDomainType(
            new String[] {"SH", "NA",  "IMP",  "cont",  "ax"},
            new String[][] {
                {"SH", "cont"},
                {"NA", "cont"},
                {"IMP", "cont"},
                {"SH", "cont"},
                {"ax", "cont"}
            },          
            new int[] {2, 3},
            "type",
            this, app, mfem);
        }
    }
 }
