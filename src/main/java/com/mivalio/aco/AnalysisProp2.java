/*
 * Analysis-type property offering static and transient choices, each mapped to its own solver
 * defaults.
 */
package com.mivalio.aco;

import com.mivalio.api.client.GuiDefaults;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ApplProp;

public class AnalysisProp2 extends ApplProp {

  public AnalysisProp2(String ud) {
    super("analysis", "Analysis_type", 
          new String[]{"static", "trans"}, 
          new String[]{"Static", "Transient"}, 
          ud);
  }

  /**
   * Static selects the nonlinear solver; transient selects the time solver and sets masssingular
   * to yes. Any other value leaves the defaults unset.
   */
  public GuiDefaults getSolverSettings(ApplMode am) {
    GuiDefaults sol = new GuiDefaults();
    if (get().equals("static")) {
      sol.setSolver("nonlin");
    } else if (get().equals("trans")) {
      sol.getSolverDefaults().init("masssingular", "yes");
      sol.setSolver("time");
    }
    return sol;
  }

}
