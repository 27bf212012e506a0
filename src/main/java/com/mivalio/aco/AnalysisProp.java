/*
 * Defines the analysis-type property of an application mode. The choices are harm and trans, with
 * modal added only when spectral is true. getSolverSettings maps the current choice to a solver.
 * propConvert runs after the choice changes and rewrites type values that fit only harm, in both
 * the equation and the pair equation at index getSDimMax() - 1.
 */
package com.mivalio.aco;

import com.mivalio.api.client.GuiDefaults;
import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Fem;

import java.util.HashMap;

public class AnalysisProp extends ApplProp {
  public AnalysisProp(String appName, boolean spectral) {
    // Value keys and display labels are parallel arrays, so each key and its label must stay at
    // the same position.
    super("analysis", "Analysis_type", 
          spectral ? new String[] {"harm", "modal", "trans"} : new String[] {"harm", "trans"}, 
          spectral ? new String[] {"Time-harmonic", "Modal_analysis", "Transient"} : 
          new String[] {"Time-harmonic", "Transient"}, 
          appName);
  }

  public GuiDefaults getSolverSettings(ApplMode app) {
    GuiDefaults defs = new GuiDefaults();
    if (get().equals("harm")) {
      defs.setSolver("lin");
    } else if (get().equals("trans")) {
      defs.setSolver("time");
    } else {
      // Any other value selects eig; with the choices shown, that can only be modal.
      defs.setSolver("eig");
    }
    return defs;
  }


  public void propConvert(Fem fem, ApplMode app, String oldVal, HashMap coeffs)       
  {          
    convertCoeffTypes(app, app.getEqu(app.getSDimMax() - 1), oldVal);
    convertCoeffTypes(app, app.getPairEqu(app.getSDimMax() - 1), oldVal);
  }

  private void convertCoeffTypes(ApplMode app, ApplEqu ae, String oldVal) 
  {
    Coeff c = ae.get("type");
    int len = c.length();
    // Values change only when the analysis moves from harm to another type. Moving into harm, or
    // between the other types, leaves the coefficient as it is.
    if (oldVal.equals("harm") && !get().equals("harm")) {
      for (int i = 0; i < len; ++i) {
        // Each of the four harm-only types becomes SH, and any other entry is kept.
        if (c.get(i).get().equals("(IMP)")) {
          c.set(i, new CoeffValue("SH"));
        }
        if (c.get(i).get().equals("(NV)")) {
          c.set(i, new CoeffValue("SH"));
        }
        if (c.get(i).get().equals("(pIMP)")) {
          c.set(i, new CoeffValue("SH"));
        }
        if (c.get(i).get().equals("(VSH)")) {
          c.set(i, new CoeffValue("SH"));
        }
      }
    }         
  }
}
