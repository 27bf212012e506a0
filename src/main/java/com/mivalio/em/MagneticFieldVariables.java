/*
 * Builds the derived variables of a model solved for a scalar magnetic potential, and reports
 * which of them can be plotted. The constructor defines, in order, the volume factor,
 * permeability, the field from the potential gradient, the optional external and reduced fields,
 * norms and energy density. It then defines tangential and normal boundary quantities, surface
 * stress tensors and, when isBnd is false, force and torque variables whose base names it keeps in
 * stressNames. The plot and description methods read reducedFormulation and stressNames, so their
 * lists depend on what the constructor set.
 */
package com.mivalio.em;

import com.mivalio.api.Anisotropy;
import com.mivalio.api.ConstitutiveRelationMagnetic;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.Equ;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.MatrixVariable;
import com.mivalio.api.server.VarDataAssignOneOrZero;
import com.mivalio.api.server.VarDataAssignOrZero;
import com.mivalio.api.server.VariableExpression;
import com.mivalio.api.server.VariableExpressionArray;
import com.mivalio.api.server.Variables;
import com.mivalio.api.server.VectorVariable;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlHashMap;
import com.mivalio.util.FlStringList;

public class MagneticFieldVariables extends AcdcBaseVarData {

    /**
     * True when the equation formulation is "VmR". The gradient field is then named redH, and H is
     * defined as redH plus the external field extH.
     */
    private boolean reducedFormulation = false;
    /**
     * Holds the base names returned by MaxwellStressTensor.boundaryVariables. It stays empty when
     * isBnd is true, which drops every stress, force and torque name from the plot lists.
     */
    private String[] stressNames = new String[0];

    /**
     * app must be both a MagnetostaticsNoCurrents and an AcdcApplMode, as the casts require. The
     * first name from app.getDim() is the potential.
     */
    public MagneticFieldVariables(Fem fem, ApplMode app, boolean isBnd)
        throws FlException {
        super(fem, app, isBnd);
        
        // Check if reduced formulation is used
        reducedFormulation = ((MagnetostaticsNoCurrents)app).getEquationFormulation().equals("VmR");
        
        String[] sdims = sdim.sDimCompute();
        String dpot = app.getDim()[0];

        ((AcdcApplMode)app).setAssignAndDerivatives("Vm", dpot);

        addVar("dVol", sdim_max, "Volume_integration_contribution", 
            new String[] {dvol});

        // relative permeability
        ConstitutiveRelationMagnetic.InstanceFaraday().addVarData(this, equ, app, "mur", sdims, sdim_max, sdim_max, false, false);
        
        // permeability
        Anisotropy.addMatrixVarData(this, app, "mu", "Permeability", app.getAssign("mu0"), "mur", sdims, sdim_max, sdim_max);

        // Magnetic field (with assignment)
        VariableExpressionArray eExpr = new VariableExpressionArray(app, sdim_max, equ.length());
        // In each domain i the field is minus the scaled gradient of the potential, built as "-1*"
        // followed by the gradient vector.
        for (int i = 0; i < equ.length(); i++) {
            VectorVariable vcpa = 
            ScaledVectorVariable.diff(dpot, 
                                         new VarDataAssignOneOrZero(this, i, sdim_max), 
                                         sdims, 
                                         "#@");
                
            eExpr.get(i).append("-1*").appendVector(vcpa);
        }


        // Defines a single vector variable from the per-domain expressions: redH in the reduced
        // formulation, H otherwise. Later code can therefore always refer to H.
        eExpr.addVar(this, sdim_max, reducedFormulation ? "redH" : "H",
                     reducedFormulation ? "Reduced_magnetic_field_x" :
                                          "Magnetic_field_x", sdims);
                     
        // Tangential field
        VectorVariable tField = VectorVariable.diff(app, dpot, sdims, "#T@").mul("-1");
        VectorVariable normal = new VectorVariable(app, "n", sdims);

        // Set external magnetic field
        if (reducedFormulation) {            
            // calculate external field
            VariableExpressionArray eExpr2 = new VariableExpressionArray(app, sdim_max, equ.length());
            for (int i = 0; i < equ.length(); i++) {
                // Domains flagged in infUsage get a zero external field; all others use extH0.
                VectorVariable extH0 = !infUsage[i] ? new VectorVariable(app, "extH0", sdims) :  VectorVariable.zeroVector(sdim_max);
                eExpr2.get(i).appendVector(extH0);
            }   
            eExpr2.addVar(this, sdim_max, "extH",  "External_magnetic_field_x", sdims);
            
            // Update assignment for boundary
            VectorVariable tmp = new VectorVariable(app, "extH0", sdims);
            // On boundaries extH is assigned straight from extH0, with no infUsage check.
            tmp.addVar(this, sdim_max - 1, "extH",  "External_magnetic_field_x", sdims);
            
            // Extract variables
            VectorVariable extH = new VectorVariable(app, "extH", sdims);
            VectorVariable redH = new VectorVariable(app, "redH", sdims);
            
            // Total H field
            redH.plus(extH).addVar(this, sdim_max, "H", "Magnetic_field_x", sdims);
            
            // Tangential external field
            VectorVariable extDotn = normal.mul(normal.dot(extH));
            // Tangential part of the external field, extH - n(n·extH), which removes its normal
            // component.
            VectorVariable extThField = extH.minus(extDotn);
            
            // Add variables
            extThField.addVar(this, sdim_max - 1, "exttH",  "Tangential_external_magnetic_field_x", sdims);
            tField.addVar(this, sdim_max - 1, "redtH",  "Tangential_reduced_magnetic_field_x", sdims);   
            
            // Add norms
            addVar("normredH", sdim_max, "Reduced_magnetic_field_norm", new String[] {redH.norm()});
            addVar("normredtH", sdim_max-1, "Tangential_reduced_magnetic_field_norm", new String[] {tField.norm()});
            
            // Add external field to variable for tangential field
            tField = tField.plus(extThField);            
        }        
        
        VectorVariable hField = new VectorVariable(app, "H", sdims);
        VectorVariable bField = new VectorVariable(app, "B", sdims);
        VectorVariable brInit = new VectorVariable(app, "Br", sdims);
        VectorVariable mField = new VectorVariable(app, "M", sdims);
        
        // Variables for norms
        addVar("normB", sdim_max, "Magnetic_flux_density_norm", new String[] {bField.norm()});
        addVar("normM", sdim_max, "Magnetization_norm", new String[] {mField.norm()});
        addVar("normH", sdim_max, "Magnetic_field_norm", new String[] {hField.norm()});
        addVar("normBr", sdim_max, "Remanent_flux_density_norm", new String[] {brInit.norm()});
        
        // Magnetic energy density, wm = 0.5*(H.dot(B))
        VariableExpressionArray wmExpr = new VariableExpressionArray(app, equ.length());
        VariableExpression dW = new VariableExpression(app);
        for (int i = 0; i < equ.length(); i++) {            
            // Energy density per domain is 0.5*(H·B) plus a term chosen by the domain's
            // magconstrel value. "M" adds M·B, "Br" adds (mur^-1 Br)·B/mu0, and any other value
            // adds nothing; e.g. a domain set to "M" gets 0.5*(H·B+M·B).
            wmExpr.get(i).append("0.5*(").append(hField.dot(bField));
            
            if (equ.get("magconstrel").get(i).getPlain(0, 0).equals("M")) 
            	wmExpr.get(i).append("+").append(mField.dot(bField));
           
            else if (equ.get("magconstrel").get(i).getPlain(0, 0).equals("Br")) {
                // Finding mur
            	VarDataAssignOrZero tmp = new VarDataAssignOrZero(this,i,sdim_max);
                MatrixVariable matMur = new MatrixVariable(tmp, "mur", sdims);
                MatrixVariable matMuInv = matMur.inverse();
                VectorVariable matMuBr = matMuInv.mul(brInit);
                wmExpr.get(i).append("+").append(matMuBr.dot(bField)).append("/").appendVar("mu0");
            }
            wmExpr.get(i).append(")");
        }  
        
        // Total magnetic energy, dW = wm*dVol
        addVar("Wm", sdim_max, "Magnetic_energy_density", wmExpr.toArray());
        // dW = dVol*Wm is the integrand whose integral gives the total magnetic energy.
        dW.appendVar("dVol").append("*").appendVar("Wm");
        addVar("dW", sdim_max, "Integrand_for_total_energy", dW.toArray());
                                
        tField.addVar(this, sdim_max-1, "tH",  "Tangential_magnetic_field_x", sdims);
        addVar("normtH", sdim_max-1, "Tangential_magnetic_field_norm", new String[] {new VectorVariable(app, "tH", sdims).norm()});
        
        // Surface current variable (for reduced formulation)
        if (reducedFormulation) {        	
        	// In the reduced formulation Qsj1 is defined as zero here. The map ap below gives the
        	// expression passed for it to the boundary scaling.
        	addVar("Qsj1", sdim_max - 1, "Surface_current_source_term", new String[] {"0"});        
        
        	// Set dimension
        	setDimension("Qsj1", sdim_max - 1, "magnetic flux density");
        }
        
        // Boundary integration contribution
        addVar("dVolbnd", sdim_max - 1, "Area_integration_contribution", new String[] {dvolbnd});

        FlHashMap ap = new FlHashMap();
        String[] sconst = new String[0];
        // ap maps Qsj1 to minus #N scaled by dVolbnd*mu0, dotted with extH under #OP, and sconst
        // lists the extH components. Both stay empty outside the reduced formulation.
        if (reducedFormulation) {
	        VectorVariable nH=new VectorVariable("#N",sdims);
	        VectorVariable extH=new VectorVariable(app, "extH", sdims);
	        sconst=new VectorVariable("extH",sdims).toArray();
	        ap.put("Qsj1", nH.mul("-1").mul(app.getAssign("dVolbnd")+"*"+app.getAssign("mu0")).dot(extH.op("#OP")));  
        }
        
        // When isBnd is false, ap is passed to setBoundaryDvol together with dVolbnd and Stype.
        // When isBnd is true it goes to setBoundaryCurrentPairs.
        if (!isBnd) {  
            Scaling.setBoundaryDvol(app, this, fem, getEqu(sdim_max - 1), ap, sconst, "dVolbnd", "Stype", app.getSDim().getRadialAxis());
        }
        else {
        	Scaling.setBoundaryCurrentPairs(app, getEqu(sdim_max-1), fem, this, ap);
	    }

        // normal component of magnetic flux density
        addVar("nB", sdim_max - 1, "Normal_magnetic_flux_density", new String[] {bField.dot(new VectorVariable("n", sdims))});

        // Initial magnetic field
        addVector("B0", sdim_max-1, app.getCoeffDescr(sdim_max-1, "B0" ));    

        VectorVariable vdn = new VectorVariable("dn", sdims);
        VectorVariable vun = new VectorVariable("un", sdims);
   
        // Maxwell's stress tensors
        VectorVariable unT = vdn.mul(bField.op("up").dot(hField.op("up"))).mul("-0.5");
          // Up-side surface stress is -0.5*(B·H)dn + B(H·dn), using up-side values. dnT mirrors it
          // with down-side values and un.
          unT = unT.plus(bField.op("up").mul(hField.op("up").dot(vdn)));            

        VectorVariable dnT = vun.mul(bField.op("down").dot(hField.op("down"))).mul("-0.5");
             dnT = dnT.plus(bField.op("down").mul(hField.op("down").dot(vun)));
            
        unT.addVar(this, sdim_max - 1, "unT", "Maxwell_surface_stress_tensor", sdims);
        dnT.addVar(this, sdim_max - 1, "dnT", "Maxwell_surface_stress_tensor", sdims);

        // Only when isBnd is false are the stress tensors turned into per-boundary and torque
        // variables. Their base names are kept for the plot and description methods.
        if (!isBnd) {
            VectorVariable unTV = new VectorVariable(app, "unT", sdims);
            VectorVariable dnTV = new VectorVariable(app, "dnT", sdims);
            stressNames = MaxwellStressTensor.boundaryVariables(fem, app, this, unTV.toArray(), dnTV.toArray(), "");
            MaxwellStressTensor.addTorqueVariables(app, this, "", stressNames);
        }
        
        // Check if the scalar potential is fixed on some boundary
        Equ equbnd = getEqu(app.getNSDims()-1);        
        Coeff coeff = getEqu(app.getNSDims()-1).get("type");
        // Constraints are switched on when any boundary entry listed by getInd has type (Vm) or
        // (Vm0). This loop never switches them off.
        for (int i=0; i<equbnd.length(); i++) {
        	if (FlArrayUtil.contains(equbnd.getInd(), i)) {
        		if (coeff.get(i).get().equals("(Vm)") || coeff.get(i).get().equals("(Vm0)")) {
        			((MagnetostaticsNoCurrents)app).setConstraints(true);
        		}
        	}
        }

    }

    /**
     * Maps vector plot titles to arrays of component names. On domains these are B, H, M, Br and,
     * in the reduced formulation, redH. On boundaries they are tH, redtH when reduced, and the nT
     * components of each stress name; any other dim gives an empty result.
     */
    public Variables getVectorPlotData(int dim) {

        String[] vars  = new String[sdim_max];
        String[] sdims = sdim.sDimCompute();
        Variables ret = new Variables();

        String[] basen = new String[] {"Magnetic_flux_density", "Magnetic_field", "Magnetization", "Remanent_flux_density"};
        String[] basevar = new String[] {"B", "H", "M", "Br"};
        
        String[] bnden = new String[] {"Tangential_magnetic_field"};
        String[] bndvar = new String[] {"tH"};
                
        if (reducedFormulation) {            
            basen = new String[] {"Magnetic_flux_density", "Magnetic_field", "Magnetization", "Remanent_flux_density", "Reduced_magnetic_field"};
            basevar = new String[] {"B", "H", "M", "Br", "redH"};
            
            bnden = new String[] {"Tangential_magnetic_field", "Tangential_reduced_magnetic_field"};
            bndvar = new String[] {"tH", "redtH"};
        }

        if (dim == sdim_max) {
            for(int i = 0; i < basevar.length; i++) {
                for (int j = 0; j < sdim_max; j++) {
                    // A component name joins the base name and the coordinate name; e.g. B with
                    // coordinates x, y, z gives Bx, By, Bz.
                    vars[j] = basevar[i] +  sdims[j];
                }
                // clone gives each entry its own array, since vars is overwritten on the next
                // pass.
                ret.set(basen[i], vars.clone());
            }
        }
        else if (dim == sdim_max - 1) {
            for(int i = 0; i < bndvar.length; i++) {
                for (int j = 0; j < sdim_max; j++) {
                    vars[j] = bndvar[i] + sdims[j];
                }
                ret.set(bnden[i], vars.clone());
            }

            for(int i = 0; i < stressNames.length; i++) {
                for (int j = 0; j < sdim_max; j++) {
                    // e.g. stress name s with coordinate x gives s_nTx.
                    vars[j] = stressNames[i] + "_" + "nT" + sdims[j];
                }
                ret.set("Maxwell_surface_stress_tensor#"+stressNames[i], vars.clone());
            }
        }

        return ret;
    }

    /**
     * Boundaries default to the first stress tensor when one exists; dims other than domain or
     * boundary give null.
     */
    public String getVectorPlotDefaults(int dim) { 
        if (dim == sdim_max) {
            return "Magnetic_field";
        }
        else if (dim == sdim_max - 1) {
            if (stressNames.length > 0) {
                return "Maxwell_surface_stress_tensor#"+stressNames[0];
            }
            return "Tangential_magnetic_field";
        }
        return null;
    }

    public String[] getScalarPlotNames(int dim) {

        // The potential name comes first. Domains then add Wm, mur and each field's components
        // followed by its norm; boundaries add nB, stress components and tangential fields; dim 0
        // adds the global names.
        FlStringList ctmp = new FlStringList();
        String[] vars = new String[] {"H", "B", "M", "Br"};
        ctmp.add(app.getDim()[0]);
        String[] sdims = sdim.sDimCompute();

        if (dim == sdim_max) {
            ctmp.add("Wm");
            ctmp.add("mur");
            
            if (reducedFormulation) {
                vars = new String[] {"H", "B", "M", "Br", "redH"};
            }
            for (int i = 0; i < vars.length; i++) {
                for(int j = 0; j < sdim_max; j++) {
                    ctmp.add(vars[i]+sdims[j]);
                }
                ctmp.add("norm"+vars[i]);
            }
        }
        else if (dim == sdim_max - 1) {
            ctmp.add("nB");
            for(int i = 0; i < stressNames.length; i++) {
                for (int j = 0; j < sdim_max; j++) {
                    ctmp.add(stressNames[i] + "_" + "nT" + sdims[j]);
                }
            }
            
            for(int j = 0; j < sdim_max; j++) {
                // Per coordinate, redtH (reduced formulation only) comes just before tH,
                // interleaving them, e.g. redtHx, tHx, redtHy, tHy.
                if (reducedFormulation) {
                    ctmp.add("redtH" + sdims[j]);
                }
                ctmp.add("tH" + sdims[j]);
            }
            
            ctmp.add("normtH");
            if (reducedFormulation) {
                ctmp.add("normredtH");
            }
        }
        else if (dim == 0) {
            ctmp.addAll(getGlobalPlotNames());
        }

        return ctmp.toArray();
    }

    /**
     * Lists the force components of each stress name, then torque components only when sdim_max is
     * 3, then the global variables. Every name in hideGlobal is removed last, whether it came from
     * the stress names or the globals.
     */
    public String[] getGlobalPlotNames() {

        FlStringList ctmp = new FlStringList();
        String[] sdims = sdim.sDimCompute();        
        for(int i = 0; i < stressNames.length; i++) {
            for (int j = 0; j < sdims.length; j++) {
                ctmp.add(stressNames[i] + "_force" + sdims[j]);
            }
            if (sdim_max ==3) {
                for (int j = 0; j < sdims.length; j++) {
                    ctmp.add(stressNames[i] + "_torque" + sdims[j]);
                }
            }            
        }
        ctmp.addAll(globalVars.getNames());    // include the global variables
        for (int i = 0; i < hideGlobal.size(); i++) {
            ctmp.remove(hideGlobal.get(i)) ;
        }
        return ctmp.toArray(); 
    }

    /**
     * The potential is the default scalar plot for every dim.
     */
    public String getScalarPlotDefaults(int dim) {

        return app.getDim()[0];
    }

    /**
     * Adds to the base descriptions the potential, and per stress name the force and torque
     * components; torque is added only when getNSDims is 3. Each assigned force name gets the
     * force dimension, each torque name the moment dimension, and weak constraints get magnetic
     * flux density.
     */
    public Variables getDimDescr() {

        Variables ret = super.getDimDescr();
        ret.set(app.getDim()[0], "", "Magnetic_potential");
        ret.setDimension(app.getDim()[0], "scalar magnetic potential");
        String[] sdims = sdim.sDimCompute();        
        for(int i = 0; i < stressNames.length; i++) {
            for (int j = 0; j < sdims.length; j++) {
                ret.set(stressNames[i] + "_force" + sdims[j], "", "Electromagnetic_force" + "#" +stressNames[i] + "#" + sdims[j]);
                ret.set(app.getAssign(stressNames[i] + "_force" + sdims[j]), "");
                ret.setDimension(app.getAssign(stressNames[i] + "_force" + sdims[j]), "force");                
            }            
            if (app.getNSDims() == 3) {
                for (int j = 0; j < sdims.length; j++) {
                    ret.set(stressNames[i] + "_torque" + sdims[j], "", "Electromagnetic_torque" + "#" +stressNames[i] + "#" + sdims[j]);
                    ret.set(app.getAssign(stressNames[i] + "_torque" + sdims[j]), "");
                    ret.setDimension(app.getAssign(stressNames[i] + "_torque" + sdims[j]), "moment");
                }                
            }
        }

        setWeakContraintDims(ret, "magnetic flux density");

        return ret;
    }
}
