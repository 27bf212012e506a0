/*
 * Defines the analysis-type property with the choices harmonic, eigen and trans, and maps the
 * current choice to a solver name in a new GuiDefaults.
 */
package com.mivalio.em;

import com.mivalio.api.client.GuiDefaults;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ApplProp;

public class AnalysisTypeProp2 extends ApplProp {

    public AnalysisTypeProp2(String def) {
        super("analysis", "Analysis_type",
              new String[] {"harmonic", "eigen", "trans"},
              new String[] {"Harmonic_propagation", "Eigenfrequency", "Transient_propagation"},
              def);
    }

    public boolean needResolveConflicts() {
      return true;
    }
    
  public boolean needElementReset() {
    return true;
  }

    public GuiDefaults getSolverSettings(ApplMode amd) {
      GuiDefaults gsp = new GuiDefaults();
      // Any value other than harmonic or eigen, trans included, selects the time solver. The
      // ApplMode argument is not read.
      if (get().equals("harmonic"))
        gsp.setSolver("lin");
      else if (get().equals("eigen"))
        gsp.setSolver("eig");
      else
        gsp.setSolver("time");
      return gsp;
    }


  
}
