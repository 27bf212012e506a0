package com.mivalio.aco;

import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.FemEqu;
import com.mivalio.api.server.SDim;
import com.mivalio.api.server.XFemImporter;
import com.mivalio.em.Scaling;
import com.mivalio.util.FlException;

/**
 * Builds the weak-form expression for each subdomain group and the default values of the
 * aeroacoustic coefficients.
 */
public class Aeroacoustics_Equ extends ApplEqu {

    /**
     * Constructor.
     * @param app The application mode.
     * @param spec The application specification.
     */
    public Aeroacoustics_Equ(ApplMode app, AppSpec spec) {
        super(app, spec, app.getSDimMax());
    }

    public void defaults(SDim sdim) {
        String[] srcv = sdim.defaultSDim().sDimCompute();  // Source var.s
        Coeff c = get("cs");
        c.setDefault(new CoeffValue("343")); // Set default sound speed c
        c = get("rho");
        c.setDefault(new CoeffValue("1.25")); // Set default density rho
        
        if (app.getSDimMax() == app.getNSDims()) {
            Coeff coord = get("coord");
            coord.setDefault(new CoeffValue("global")); 
            for (int i = 0; i < sdim.getNSDims(); i++) { 
                Coeff L = get("L"+srcv[i]);
                // Each length defaults to the expression cs/freq. With cs 343 and a freq of 1000,
                // this gives 0.343.
                L.setDefault(new CoeffValue(getAssign("cs")+"/"+getAssign("freq")));
            }
            // Set default PML thickness Lr
            Coeff L = get("Lr");
            L.setDefault(new CoeffValue(getAssign("cs")+"/"+getAssign("freq")));
            // Set default values in source
            setSourceDefaults(app.getSDim().isAxisymmetric());
        }
        // Boundary-mode case: only the normal gets a default, made by putting "n" before each
        // coordinate name (x, y, z gives nx, ny, nz).
        if (app.getSDimMax() < app.getNSDims()) {
            String[] sds =  sdim.sDimCompute();
            String[] nnn = new String[sdim.getNSDims()];
            for (int i = 0; i < nnn.length; i++) 
                nnn[i] = "n"+sds[i];
            c = get("normal");
            // Set default boundary normal
            c.setDefault(new CoeffValue(nnn));
        }
        
    }

	public void compute(Fem gfem, FemEqu lequ) throws FlException {
	    Coeff weak = lequ.get("weak");
	    Coeff pmltype = get("PMLtype");
        int nsdims = app.getNSDims();
        int sdimmax = app.getSDimMax();
        // The analysis type - difference needed for modal problems, since the 3D
        // modal problem does not have the spatial dimension corresponding to the mode.
        String analysis = sdimmax < nsdims? 
                "modal" : app.getAnalysisProp().get();
        String r = app.getSDim().getRadialAxis();
        String pr = r;
        String z = app.getSDim().getSDim()[2];
        boolean axs = app.getSDim().isAxisymmetric();
        String phi = app.getDim()[0];
        // Coordinate names. Are used in PML.
        String[] scoord=app.getSDim().sDimCompute();
        String[] scoord0=scoord.clone();
        // When sdimmax differs from nsdims, "T" is put between phi and the coordinate name in
        // derivative names.
        String pref = (nsdims==sdimmax? "" : "T");
        // 3D modal problems do not have a z term in the equation
        boolean hasNz = (sdimmax == 2 && !axs) || (sdimmax == 1 && axs);
        for (int ng = 0; ng < length(); ng++) {
            // If there is no PMLtype coefficient, every group is treated as having no PML.
            String pmlval = pmltype == null ? "none" : pmltype.get(ng).getPlain(0,0);
            scoord0 = scoord.clone();
            pr = r;
            // Transient problems keep the plain coordinate names even in a PML group.
            if (!pmlval.equals("none") && !analysis.equals("trans")) {
                // Use the assigned PML variables 
                for (int i = 0; i < scoord.length; i++)
                    scoord0[i] = getAssign("PML"+scoord[i]);
                pr = (app.getSDim().isAxisymmetric()?
                      getAssign("PML"+r) : r);
            }
            String rho = getAssignOrZero("rho", ng);
            String cs = getAssignOrZero("cs", ng);
            String ikz = "-"+getAssign("ikz");
            String nV = nsdims > sdimmax? getAssign("nV") : 
                        (hasNz?  getAssignOrZero("V"+z, ng) :
                         "");
            // terms opens two brackets after the factor pr. Each per-coordinate term is balanced,
            // so each branch's closing text must close exactly these two.
            String terms = pr+"*((";
            String termr = "";
            String terz = "";
            // In boundary-mode problems op holds the tV assignments instead of the subdomain
            // velocity.
            String[] op = new String[nsdims];  // A term used in both harm. and transient
            for (int i = 0; i < nsdims; i++) {
                op[i] = (nsdims==sdimmax?
                            getAssignOrZero("V"+scoord[i],ng) :
                            getAssign("tV"+scoord[i]));
                termr = termr+"+"+op[i]+"*"+
                  phi+pref+scoord0[i]; 
                // terz holds the velocity-weighted mixed time derivatives, which only the
                // transient form uses.
                terz = (terz+"+"+
                        getAssignOrZero("V"+scoord[i], ng)+
                        "*"+phi+scoord0[i]+"t");
            }
            if (!analysis.equals("harm") && !analysis.equals("modal")) {
                for (int i = 0; i < nsdims; i++) {
                    terms = 
                      terms+"+"+phi+scoord[i]+"_test*("+
                      rho+"*"+phi+scoord[i]+
                      "-"+rho+"*"+
                      getAssignOrZero("V"+scoord[i],ng)+
                      "/"+cs+"^2*("+phi+"t"+
                      "+("+termr+
                                ")))";
                }
                // Closes the source bracket and then both opening brackets.
                terms = (terms+
                         "+"+phi+
                         "_test*"+rho+"/"+cs+"^2*("+phi+"tt+("+terz+"))))");
            } else {
            
                if ((sdimmax == 2 && !axs) || (sdimmax == 1 && axs))
                    termr = termr+"+"+ikz+"*"+nV+"*"+phi;
                
                for (int i = 0; i < nsdims; i++) {
                    terms = 
                      terms+"+"+ 
                      phi+pref+scoord0[i]+"_test*("+
                      rho+"*"+
                      phi+pref+scoord0[i]+
                      "-"+rho+"*"+
                      op[i]+
                      "/"+cs+"^2*(i*"+getAssign("omega")+
                      "*"+phi+
                      "+("+termr+
                      ")))"; 
                }
                // This closes only the inner opening bracket. The outer one stays open, so the
                // out-of-plane term and the m/pr term below are still multiplied by pr.
                terms = terms+"+"+phi+"_test*i*"+getAssign("omega")+
                  "*"+rho+"/"+
                  cs+"^2*(i*"+getAssign("omega")+
                  "*"+phi+
                  "+("+termr+
                  ")))";
            
                if ((sdimmax == 2 && !axs) || (sdimmax == 1 && axs))
                    terms = terms + "-"+"((" + ikz+")^2*"+phi+"*"+
                      rho+"-"+ikz+"*"+
                      nV+"*"+
                      rho+
                      "/"+
                      cs+"^2*(i*"+getAssign("omega")+
                      "*"+phi+"+("+termr+
                      ")))*"+phi+"_test";
                if (axs)
                    terms = (terms+
                             "+"+"(("+getAssign("m")+"/"+pr+")^2*"+ phi+
                             "*"+rho+")*"+phi+"_test");
            
                // Closes the outer bracket. In a PML group detJ then multiplies the whole sum.
                terms = (terms+ ")");  
                if (!pmlval.equals("none"))
                    // Multiply with the Jacobian determinant if PML
                    // The weak term only
                    terms = terms+"*"+getAssign("detJ");
	    
            }   
            weak.set(ng, new CoeffValue(new String[] {terms}));
        }
        
        // Scaling defaults are skipped for transient analysis ("trans") or when no PMLtype
        // coefficient exists.
        if (analysis.equals("trans") || pmltype == null)
            // No default for transient problems
            return;
        Scaling.guessDefaultSettingsACO(app,gfem,lequ,false);
        
	} // End compute()

    /**
     * Set the defaults for the source and PML settings
     */
    protected void setSourceDefaults(boolean axisymmetric) {
        // Three names are needed even in 2D because the loops index by coordinate. The
        // axisymmetric list repeats Z0 so that index 2 stays valid.
        String[] defaults = {"X0", "Y0", "Z0"};  // Source position
        if (axisymmetric) {
            defaults = new String[] {"R0", "Z0", "Z0"};
        }
        // Get the default space variables in cartesian or axisymmetric coordinates
        String[] sdim0 = app.getSDim().defaultSDim().sDimCompute(); 
        String[] src = new String[sdim0.length];    // Source position
        String[] adir = new String[sdim0.length];   // Source direction
        String[] srcaxis = new String[sdim0.length]; // Source axis for d and theta
        // Assign the values
        for (int i = 0; i < sdim0.length; i++) {
            src[i] = app.getAssign(defaults[i]+"_guess");
            adir[i] = app.getAssign("d"+sdim0[i]+"_guess");
            // The source axis defaults to the third coordinate axis, 0 0 1. It is set only when
            // there are three coordinates.
            srcaxis[i] = i == 2? "1" : "0";
            Coeff c = get("d"+sdim0[i]);
            c.setDefault(new CoeffValue(adir[i]));
        }
        if (sdim0.length > 2) {  // 3D
            Coeff c = get("srcaxis");
            c.setDefault(new CoeffValue(srcaxis));
        }
        if (!axisymmetric) { // Cartesian coordinates
            Coeff c = get("R0");
            c.setDefault(new CoeffValue(app.getAssign("R0_guess")));
            c = get("dr");
            c.setDefault(new CoeffValue(app.getAssign("dr_guess")));
           
        } else { // Axisymmetric coordinates
            Coeff c = get("R0");
            c.setDefault(new CoeffValue(src));             
        }
        for (int i = 0; i < sdim0.length; i++) {
            Coeff c = get(defaults[i]);
            c.setDefault(new CoeffValue(src[i]));             
        }
        // Use global coordinates for PML and the space dimensions
        String[] sdim = app.getSDim().sDimCompute();  // Source var.s
            
        Coeff pml = get("userPML");
        pml.setDefault(new CoeffValue(sdim));      
        pml = get("PMLtype");
        pml.setDefault(new CoeffValue("none"));
        Coeff c = get("n");
        c.setDefault(new CoeffValue("1"));
        
    }
    
    
    /**
     * Source-position coefficients that are absent are skipped. Each group value is compared as
     * plain text with the global guess, so an expression equal in value but written differently is
     * left unchanged.
     */
    protected void backCompatibility(Fem fem, XFemImporter imp, String ver) throws FlException {
        String[] sdn = app.getSDim().defaultSDim().sDimCompute();  // Source var.s
        for (int i = 0; i < sdn.length; i++) { // Source position
            Coeff c = get(sdn[i]+"0");
            if (c == null)
                continue;
            boolean upd = false;
            for (int j = 0; j < c.length(); j++) {
                String v = c.get(j).getPlain(0,0);
                // If value in source position equals the
                // global source position, set local position = 0
                if (v.equals(getAssign(sdn[i]+"0"+"_guess"))) {
                    c.set(j, new CoeffValue("0"));
                    upd = true;
                }
            }
            if (upd)  // Make sure fields gets overwritten
                markAsUpdated(sdn[i]+"0");
        }
    }
}
