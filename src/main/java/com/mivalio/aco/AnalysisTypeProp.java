/*
 * Analysis-type property of the acoustics mode and what changes when its value switches.
 * propConvert rewrites boundary and pair condition types one dimension below the top through
 * convertCoefficients. It also resets the incident pressure p_i to a plane wave or a Gaussian
 * pulse. For modules at full dimension, it replaces point types the new value does not accept.
 * getSolverSettings maps the current value to a solver and eigenvalue defaults.
 */
package com.mivalio.aco;

import com.mivalio.api.client.GuiDefaults;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Fem;
import com.mivalio.api.server.Variables;

import java.util.HashMap;

public class AnalysisTypeProp extends ApplProp {
    /**
     * Set true in the constructor and not changed afterwards, so needElementReset always reports
     * true.
     */
    private boolean resetNeeded;
    
    public AnalysisTypeProp(String def, String[] values, String[] names) {
        super("analysis", "Analysis_type", values, names, def);
        resetNeeded = true;
    }
    
    public boolean needElementReset() {
        return resetNeeded;
    }
    
    public void propConvert(Fem fem, ApplMode app, String old, HashMap dlg) {
        convertCoefficients(app, app.getEqu(app.getSDimMax()-1), old);
        convertCoefficients(app, app.getPairEqu(app.getSDimMax()-1), old);
        
        String[] coordNames;
        String analysis = get();
        
        Variables variables = app.getVar();
        coordNames = app.getSDim().sDimCompute();
        int scos = app.getSDimMax();
        // axisymmetric models use the last coordinate
        int diff = app.getSDim().isAxisymmetric() ? coordNames.length - 1 : 0;
        if (old.equals("wave") && analysis.equals("harmonic")) {
            variables.set("p_i", "exp(-i*"+app.getAssign("k")+"*"+coordNames[diff]+")[Pa]");
        }
        if (old.equals("harmonic") && analysis.equals("wave")) {
            // A Gaussian pulse travelling at cs along that coordinate, with a 0.01 s width
            // parameter.
            variables.set("p_i", "exp(-1/2*((t-"+coordNames[diff]+"/"+app.getAssign("cs")+")/0.01[s])^2)[Pa]");
        }
        
        // On each lower-dimensional equation, "(G)" becomes "S" when entering harmonic, and "(I)"
        // or "(P)" becomes "S" when entering wave.
        if (app.isModule() && scos == app.getNSDims()) {
            for (int i=0; i<scos-1; i++) {
                Coeff pnttype = app.getEqu(i).get("pnttype");
                
                if (!old.equals("harmonic") && analysis.equals("harmonic")) {
                    for (int j=0; j<pnttype.length(); j++)
                        if (pnttype.get(j).get().equals("(G)"))
                            pnttype.set(j, new CoeffValue("S"));                    
                }
                if (!old.equals("wave") && analysis.equals("wave")) {
                    for (int j=0; j<pnttype.length(); j++)
                        if (pnttype.get(j).get().equals("(I)")
                                || pnttype.get(j).get().equals("(P)")) {
                            pnttype.set(j, new CoeffValue("S"));                    
                        }
                }
            }
        }
    }
    
    private void convertCoefficients(ApplMode parent, ApplEqu equ,
    		String oldProp) {
    	boolean isModule = parent.isModule();
    	Coeff coeff = equ.get("type");
    	int cnt = coeff.length();
    	
    
    	// Entering wave from any other value, "(M)" becomes "RAD".
    	if (!oldProp.equals("wave") && get().equals("wave")) {
    		for (int i = 0; i < cnt; ++i) {
    			if (coeff.get(i).get().equals("(M)")) {
    				coeff.set(i, new CoeffValue("RAD"));
    			}
    		}
    	}
    	
    	// Only outside modules, and only from harmonic or wave into eigen: "(M)", "(RAD)", "(NA)"
    	// and "(IMP)" become "SH", and "(P0)" becomes "SS".
    	if (!isModule
    			&& (oldProp.equals("harmonic") || oldProp.equals("wave"))
    			&& get().equals("eigen")) {
    		for (int i = 0; i < cnt; ++i) {
    			if (coeff.get(i).get().equals("(M)")
    					|| coeff.get(i).get().equals("(RAD)")
    					|| coeff.get(i).get().equals("(NA)")
    					|| coeff.get(i).get().equals("(IMP)")) {
    				coeff.set(i, new CoeffValue("SH"));
    			} else if (coeff.get(i).get().equals("(P0)")) {
    				coeff.set(i, new CoeffValue("SS"));
    			}
    		}
    	}
    }
    
    public boolean needResolveConflicts() {
        return true;
    }
    
    public GuiDefaults getSolverSettings(ApplMode app) {
        GuiDefaults defs = new GuiDefaults();
        // harmonic gives lin, wave gives time, any other value gives eig; mode and eigen also get
        // their own shift and eigref defaults.
        if (get().equals("harmonic"))
            defs.setSolver("lin");
        else if (get().equals("wave"))
            defs.setSolver("time");
        else
            defs.setSolver("eig");
        if (get().equals("mode")) {
          defs.getSolverDefaults().init("shift","1");
          defs.getSolverDefaults().init("eigref","0");
        } else if (get().equals("eigen")) {
          defs.getSolverDefaults().init("shift","0");
          defs.getSolverDefaults().init("eigref","-i*2*pi*100");
        }
        return defs;
    }
}
