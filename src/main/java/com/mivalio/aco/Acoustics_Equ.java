/*
 * Turns acoustic material, source, damping and perfectly-matched-layer (PML) settings into the
 * expression strings that the finite-element equation coefficients hold, one entry per subdomain.
 * `defaults` fills in density, sound speed and, for the module, PML lengths and axis guesses
 * through `setAxisDefaults`. `computeCommon` first rewrites shape-function strings so they carry
 * the PML coordinate names, then hands over to the inherited common computation. `compute` builds
 * the `c`, `a`, `ea`, `ga`, `f`, `weak` and `bnd.weak` strings from the equation formulation. Two
 * import hooks adjust coefficients read from older models.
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
import com.mivalio.api.server.XFemImporter;
import com.mivalio.em.Scaling;
import com.mivalio.util.CoreUtil;
import com.mivalio.util.FlApiUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlStringUtil;
import com.mivalio.util.FlVersion;

import java.util.HashMap;

public class Acoustics_Equ extends ApplEqu {

    public Acoustics_Equ(ApplMode applMode, AppSpec appSpec) {
        // The third argument sizes the equation by the mode's largest space dimension rather than
        // by the current geometry.
        super(applMode, appSpec, applMode.getSDimMax());
    }

    public void defaults(SDim sDim0) {
        boolean isModule = app.isModule();
        SDim sDim = sDim0.defaultSDim();
        String[] sDimComp = sDim.sDimCompute();
        
        get("rho").setDefault(new CoeffValue("1.25"));
        get("cs").setDefault(new CoeffValue("343"));

        // PML and damping defaults exist only in the module variant; otherwise only `rho` and `cs`
        // get defaults.
        if (isModule) {
            get("PMLtype").setDefault(new CoeffValue("none"));
            get("dampType").setDefault(new CoeffValue("none"));
            get("coord").setDefault(new CoeffValue("global"));

            // For eigen analysis no frequency is known, so each PML length defaults to the
            // matching coordinate width `d<x>`; otherwise it defaults to `cs/freq`, one
            // wavelength, e.g. 343/1000 = 0.343 at 1000.
            if (app.getAnalysisProp().equals("eigen")) {
                // The loop bound comes from `sDim0` while the names come from its default
                // dimension, so that list must have at least `getNSDims()` entries.
                for (int i = 0; i < sDim0.getNSDims(); i++) {
                    get("L" + sDimComp[i]).setDefault(
                        new CoeffValue(getAssign("d" + sDimComp[i])));
                }
                get("Lr").setDefault(
                    new CoeffValue(getAssign("dr")));
            } else {
                for (int i = 0; i < sDim0.getNSDims(); i++) {
                    get("L" + sDimComp[i]).setDefault(
                        new CoeffValue(getAssign("cs") + "/" + getAssign("freq")));
                }
                get("Lr").setDefault(
                    new CoeffValue(getAssign("cs") + "/" + getAssign("freq")));
            }

            setAxisDefaults(sDim0.isAxisymmetric());
        }
    }

    public void computeCommon(Fem fem, FemEqu femEqu) throws FlException {
        int nSDims = app.getNSDims();
        String[] sDim = app.getSDim().sDimCompute();
        
	Coeff shape = get("shape");
        Coeff pmlType = get("PMLtype");
	// A missing `PMLtype` coefficient is treated as "none" for every subdomain, which leaves all
	// shapes untouched.
	for (int i = 0; i < length(); i++) {
            String type = pmlType == null ? "none" : pmlType.get(i).getPlain(0, 0);

            CoeffValue shapeVal = shape.get(i);
	    for (int j = 0; j < shapeVal.length(); j++) {
                String sh = shapeVal.getPlain(j, 0);
		// Only shape strings starting with "shuwhelm" in a PML subdomain are extended. With two
		// dimensions whose PML names are assigned A and B, "shuwhelm(p,2)" becomes
		// "shuwhelm(p,2,{'A','B'})" because the last ")" is replaced.
		if (sh.startsWith("shuwhelm") && !type.equals("none")) {
                    String args = "";
                    
                    for (int k = 0; k < nSDims; k++) {
                        args = args + (k > 0 ? ",'" : "'") +
                            getAssign("PML" + sDim[k]) + "'";
                    }
                    shapeVal.set(j, FlStringUtil.strReplaceLast(sh, ")", ",{" + args + "})"));
                }
	    }
	}
	
	// The shape values are edited in place before this call, so the inherited computation already
	// sees the PML arguments.
	super.computeCommon(fem, femEqu);
    }
    
    public void compute(Fem fem0, FemEqu femEqu0)
    {
        try {
            String eqForm = ((AcoPressure)app).getEquationFormulation();
            // At most one of these flags is true; any other formulation string leaves all three
            // false and is handled like the non-wave case.
            boolean harm = eqForm.equals("harmonic");
            boolean mode = eqForm.equals("mode");
            boolean wave = eqForm.equals("wave");
            
            FemEqu femEqu = femEqu0;
            
            Coeff c = femEqu.get("c");
            Coeff a = femEqu.get("a");
            Coeff ea = femEqu.get("ea");
            Coeff ga = femEqu.get("ga");
            Coeff f = femEqu.get("f"); 
            Coeff form = femEqu.get("weak");         
            Coeff bndForm = femEqu.get("bnd.weak");        
            Coeff pmlType = get("PMLtype");        
            Coeff dT = get("dampType");
            
            String[] sDim = app.getSDim().sDimCompute();
            String[] pmlSDim = sDim.clone();
            
            String dieAx = app.getSDim().getRadialAxis();
            String dAx = dieAx;
            String[] dvar = dimCompute();
            String dvar0 = dvar[0];
            int nCoeffDims = app.getCoeffDims(app.getSDimMax());        
            int nSDims = app.getNSDims();
            boolean axiSym = app.getSDim().isAxisymmetric();
            
            int len = length();
            // Every coefficient starts as "0" for each subdomain, so a branch only needs to set
            // the terms it uses, and `ga` keeps zeros outside its first row.
            for (int i = 0; i < len; i++) {   
                String cVal = "0";
                String aVal = "0";
                String eaVal = "0";
                String fDcVal = "0";
                String formVal = "0";  
                String bndFormVal = "0";  
                String[][] gaVal = FlApiUtil.zeroStringArray(nCoeffDims, nSDims);
                
                String dType = pmlType == null ? "none" : pmlType.get(i).getPlain(0, 0);
                pmlSDim = sDim.clone();
                dAx = dieAx;
                
                // In frequency-domain PML subdomains, derivatives and the radial weight use the
                // assigned PML coordinate names instead of the ordinary ones. The radial name is
                // swapped only for axisymmetric geometry.
                if (!wave && !dType.equals("none")) { // Use the PML coordinates
                    for (int iSDim = 0; iSDim < sDim.length; iSDim++) {
                        pmlSDim[iSDim] = getAssign("PML" + sDim[iSDim]);
                    }
                    dAx = app.getSDim().isAxisymmetric() ? getAssign("PML" + dieAx) : dieAx;
                }
                String dTType = dT == null ? "none" : dT.get(i).getPlain(0, 0);
                
                boolean bDampT = !wave && !dTType.equals("none");
                boolean selMonopole = ((AcoPressure)app).isUW();
                
                // Only the harmonic formulation scales the terms by the `delta` coefficient; the
                // mode and wave forms use 1.
                String multVal = harm ? getAssignOrZero("delta", i) : "1";

                // This is the out-of-plane wave-number term. It is `(m/r)^2` for 2D axisymmetric
                // geometry, `-ikz^2` for 2D planar geometry, `(m/r)^2-ikz^2` for 1D axisymmetric
                // geometry, and "0" otherwise, where r is the radial name in `dAx`.
                String kcVal = nSDims == 2 && axiSym ? "(" + getAssign("m") + "/" +
                    dAx + ")^2" :
                    (nSDims == 2 && !axiSym ? "-" + getAssign("ikz") + "^2" :
                    (nSDims == 1 && axiSym ? "((" + getAssign("m") + "/" + dAx + ")^2-" +
                    getAssign("ikz") + "^2)" : "0"));
          
                // With damping active, the complex density `rho_c` and sound speed `c_c` replace
                // the real `rho` and `cs`.
                String ccomVal = bDampT ? getAssignOrZero("rho_c", i) : getAssignOrZero("rho", i);
                String ctComVal = bDampT ? getAssignOrZero("c_c", i) : getAssignOrZero("cs", i);
	
                // In the monopole case only the source term is set, as `dAx*(-2)*i*Q`; every other
                // coefficient stays "0".
                if (selMonopole) {
                    fDcVal = dAx + "*(-2)*i*" + getAssignOrZero("Q", i);
                } else if (!wave && (!dTType.equals("none")
                                     || !dType.equals("none"))) {
                    // With damping or PML active, the equation is written as a weak form instead
                    // of coefficients. The form is ((-(iomega/c)^2-kc)/rho*p+Q)*test(p) plus, per
                    // dimension, test(px)*(-1/rho)*(px-qx), all times the harmonic factor and the
                    // radial weight. Derivative names join the dependent variable to the
                    // coordinate name.
                    formVal = "(((-(" + getAssign("iomega") +
                      "/" + ctComVal + ")^2-" +
                      kcVal + ")" +                  
            	      "/" + ccomVal +                  
            	      "*" + dvar0 +
                      "+" + getAssignOrZero("Q", i) + ")*test(" + dvar0 + ")";
                    
                    for (int k = 0; k < nSDims; k++) {
                        formVal = formVal + "+test(" + dvar0 + pmlSDim[k] + ")*(-1/" +
                        ccomVal + ")" +                   
            	        "*(" + dvar0 + pmlSDim[k] +                   
            	        "-" + getAssignOrZero("q" + sDim[k], i) +
            	        ")";
                    }
           
            	    formVal = formVal + ")*" + multVal + "*" + dAx;
                    
                    // Only PML subdomains add the Jacobian determinant `detJ`; damping alone keeps
                    // the plain coordinates.
                    if (!dType.equals("none")) {
                        formVal += "*" + getAssign("detJ");
                    }
                } else {
                    if (!wave) {
                        // The non-wave coefficient form puts the frequency term into `a`:
                        // `-dAx*(-iomega^2/(rho*cs^2)-kc/rho)*mult`.
                        aVal = "-" + dAx + "*(-" + getAssign("iomega")+"^2/(" +
                            getAssignOrZero("rho", i) + "*" + 
                            getAssignOrZero("cs", i) + "^2)-" +
                            kcVal + "/" + 
                            getAssignOrZero("rho", i) + ")*" + multVal;
                    }
                    if (wave) {
                        // The mode formulation uses the `-dAx*mult/rho` mass term, while the wave
                        // formulation uses `dAx/(rho*cs^2)`.
                        if (mode) {
                            eaVal = "-" + dAx + "*" + multVal + "/" +
                                getAssignOrZero("rho", i);
                        } else {
                            eaVal = dAx + "/(" + 
                                getAssignOrZero("rho", i) + "*" + 
                                getAssignOrZero("cs", i) + "^2)";
                        }
                    }
		
                    cVal = dAx + "/" + 
                        getAssignOrZero("rho", i) + "*" + multVal;
                    // Only the first row of `ga` is filled; it holds the dipole source `q<x>/rho`
                    // for each dimension.
                    for (int k = 0; k < nSDims; k++) 
                        gaVal[0][k] = dAx + "*(" + 
                            getAssignOrZero("q" + sDim[k], i) + "/" +getAssign("rho") + 
                            ")*" + multVal;
		
                    fDcVal = dAx + "*" + getAssignOrZero("Q", i) + "*" + multVal;
                }
	                  
                c.set(i, new CoeffValue(cVal));
                a.set(i, new CoeffValue(aVal));
                ea.set(i, new CoeffValue(eaVal));
                ga.set(i, new CoeffValue(gaVal));
                f.set(i, new CoeffValue(fDcVal));
                form.set(i, new CoeffValue(formVal));  
                bndForm.set(i, new CoeffValue(bndFormVal));          
            }               
            
            // Default scaling is estimated only for frequency-domain models that define `PMLtype`.
            if (!wave && pmlType != null) {
                Scaling.guessDefaultSettingsACO(app, fem0, femEqu0, false);
            }
        } catch (Throwable thrown) {
            // Checked exceptions leave through this unchecked cast, so `compute` can throw them
            // without declaring them.
            throw rethrow(thrown);
        }
    }

    protected void setAxisDefaults(boolean axiSym) {    
        // The three axis names depend on whether the geometry is axisymmetric. A default dimension
        // list longer than three entries would overrun this array.
        String[] axis = {axiSym ? "R0" : "X0", axiSym ? "Z0" : "Y0", "Z0"};    
        String[] sDim = app.getSDim().defaultSDim().sDimCompute();  
        
        String[] zn = new String[sDim.length]; 
        String[] daV = new String[sDim.length];    
        String[] srcAxis = new String[sDim.length];  
        for (int i = 0; i < sDim.length; i++) {    
            zn[i] = app.getAssign(axis[i] + "_guess");
            daV[i] = app.getAssign("d" + sDim[i] + "_guess");        
            srcAxis[i] = (i == 2) ? "1" : "0";
            get("d" + sDim[i]).setDefault(new CoeffValue(daV[i])); 
        }         
        // Only three-dimensional geometry has `srcaxis`, which defaults to {0,0,1}, the third
        // axis.
        if (sDim.length > 2) get("srcaxis").setDefault(new CoeffValue(srcAxis));
        // In planar geometry `R0` and `dr` take their own scalar guesses. In axisymmetric geometry
        // `R0` holds the whole vector of axis guesses.
        if (!axiSym) {      
            get("R0").setDefault(new CoeffValue(app.getAssign("R0_guess")));
            get("dr").setDefault(new CoeffValue(app.getAssign("dr_guess")));
        } else {
            get("R0").setDefault(new CoeffValue(zn)); // x,y[,z]   
        }
        for (int i = 0; i < sDim.length; i++) 
            get(axis[i]).setDefault(new CoeffValue(zn[i]));      
        // `userPML` takes the current compute dimension names rather than the default ones used
        // above.
        sDim = app.getSDim().sDimCompute();
        get("userPML").setDefault(new CoeffValue(sDim));      
        get("PMLtype").setDefault(new CoeffValue("none"));
        get("n").setDefault(new CoeffValue("1"));    
    }    
    
    protected void updateBeforeExpanding(XFemImporter imp, HashMap modelMap, String appLabel) throws FlException
    {
	// Compatibility with models from version 3.2 or older
	FlVersion version = imp.getMivalioVersion();
	// In models from these versions, two-entry initial values are cut down to their first entry.
	if (version != null && version.isMivalio32OrOlder()) {
	    Coeff init = get("init");
	    for (int i = 0; i < init.length(); i++) {
		CoeffValue initVal = init.get(i);
		if (initVal.length() == 2)
		    init.set(i, new CoeffValue(initVal.getPlain(0, 0)));
	    }
	}
    }
    
    protected void backCompatibility(Fem fem, XFemImporter imp, String appLabel) throws FlException
    {
	// Replace qs with q
        Coeff qs = get("qs");
    	Coeff q = get("q");
	// The old `qs` entries are multiplied by `rho` and stored in `q`, but only when the model has
	// `qs` and not `q`. If simplification fails, the unsimplified product is kept.
	if (isField("qs") && !isField("q")) {
            for (int i = 0; i < qs.length(); i++) {
		for (int j = 0; j < app.getNSDims(); j++) {
                    String newValue = qs.get(i).get(j) + "*" + app.getAssign("rho");
                    try {                        
                        newValue = CoreUtil.simplify(newValue);
                    } catch (FlException e) {}
                    q.get(i).set(j, newValue);
		}
            }
            markAsUpdated("q");
    	}

	// Set "dampType" to "none" for all subdomains when the old
	// "damping" property was set to "off".
	if (app.getProp("damping") != null && app.getProp("damping").equals("off")) {
	    Coeff dampType = get("dampType");
	    for (int i=0; i<dampType.length(); i++) {
		dampType.get(i).set("none");
	    }
	    markAsUpdated("dampType");
	}

	// Reset axis values that still equal the guessed defaults to zero.
	String[] sDim = app.getSDim().defaultSDim().sDimCompute();
	// Axis coefficients named `<dim>0` are reset to "0" only where they still equal the assigned
	// guess. Each coefficient is marked as updated only if at least one entry changed.
	for (int i=0; i<sDim.length; i++) {
	    Coeff axis = get(sDim[i] + "0");
	    if (axis != null) {
		boolean doSet = false;
		for (int j=0; j<axis.length(); j++) {
		    String axisVal = axis.get(j).getPlain(0, 0);
		    if (axisVal.equals(getAssign(sDim[i] + "0" + "_guess"))) {
			axis.set(j, new CoeffValue("0"));
			doSet = true;
		    }
		}
		if (doSet) {
		    markAsUpdated(sDim[i] + "0");
		}
	    }
	}
    }    

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // Because the cast is unchecked, the original throwable leaves unchanged, and the return
        // type lets callers write `throw rethrow(...)`.
        throw (T) thrown;
    }
}
