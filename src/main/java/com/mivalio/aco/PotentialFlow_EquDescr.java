/*
 * Builds the two displayed potential flow domain equations as HTML text.
 */
package com.mivalio.aco;

import com.mivalio.api.client.EquDescription;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.server.ApplMode;

public class PotentialFlow_EquDescr extends EquDescription{
  private ApplMode app;

  public PotentialFlow_EquDescr(ApplMode app, EquDlg dlg) {
    super(2);
    this.app = app;
  }

  public void update()
  {
    String eq1 = "";
    String eq2 = "";
    String dtxt = "";
    String ddtxt = "";

    // For transient analysis, each line starts with its time-derivative term; any other analysis
    // shows the steady form.
    if (app.getAnalysisProp().equals("trans")) {
      dtxt = "\u2202\u03a6/\u2202t + ";
      ddtxt = "\u2202\u03c1/\u2202t + ";      
    }
    
    eq1 = dtxt + "|\u2207\u03a6|<sup>2</sup>/2 + p<sub>0</sub>\u03b3\u03c1<sup>(\u03b3-1)</sup>/(\u03c1<sub>0</sub><sup>\u03b3</sup>(\u03b3-1)) + \u03a8 = v<sub>0</sub><sup>2</sup>/2 + p<sub>0</sub>\u03b3/(\u03c1<sub>0</sub>(\u03b3-1)) + \u03a8<sub>0</sub>";
    eq2 = ddtxt + "\u2207\u2219(\u03c1\u2207\u03a6) = 0";

    // The array has two entries, matching the line count passed to super in the constructor.
    setEqu(new String[]{eq1, eq2});
  }

}
