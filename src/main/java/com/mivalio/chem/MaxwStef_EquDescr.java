/*
 * Builds the HTML equation text shown in the dialog for the selected species tab and caches the
 * inputs that produced it. update reads the analysis type, the equform property and the pseudo
 * flag from app, then derives the species number from the tab name. It rebuilds the text only when
 * the analysis, tab or form has changed. The cached old fields start null, so the first call
 * rebuilds unless one of the skipped tabs is selected.
 */
package com.mivalio.chem;

import com.mivalio.api.client.EquDescription;
import com.mivalio.api.client.EquDlg;
import com.mivalio.controls.FlLocale;
import com.mivalio.util.FlStringUtil;

public class MaxwStef_EquDescr extends EquDescription {

  private ChemApplMode app;
  private EquDlg dlg;

  private String oldAnalysis;
  private String oldEquform;
  private String oldTabname;

  public MaxwStef_EquDescr(final ChemApplMode app, final EquDlg dlg) {
    super(1);
    this.app = app;
    this.dlg = dlg;
  }

  public void update() {
    String analysis = "";
    String eqform = new String();
    String tabname;
    int eqNbr = 0;
    
    if (app.getAnalysisProp() != null) {
      analysis = app.getAnalysisProp().get();
    }

    if (app.getProp("equform") != null) {
      eqform = app.getProp("equform").get();
    }
    
    final boolean pseudo = app.isPseudo();

    tabname = dlg.getSelectedTab();
    // The first two characters of the tab name are dropped before the species name is looked up;
    // its 1-based position gives eqNbr, so the second species yields 2.
    eqNbr = 1 + FlStringUtil.indexOf(app.getDim(), tabname.substring(2));
    if (eqNbr == -1) {
      eqNbr = 1;
    }

    // && binds tighter than ||, so the named tabs are always skipped, and species tabs are skipped
    // only when nothing changed.
    if ((analysis.equals(oldAnalysis))
        && (tabname.equals(oldTabname))
        && (eqform.equals(oldEquform)) 
        || tabname.equals("Init")
        || tabname.equals("Element")
        || tabname.equals("General")
        || tabname.equals("Color")) {
      // do nothing;
    } else {
      String res = "";
      String tmp ="";
      String equ = "";
      String tab;
           
      tab = FlLocale.getString(tabname);

      // The last species has no transport equation, and its text is the closure tab = 1 minus each
      // other species, as in "1-<first>-<second>" for three species.
      if (eqNbr == app.getDim().length) {
        equ = tab + " = 1";
        for (int n=0; n < app.getDim().length - 1; n++) {
          equ += "-" + app.getDim()[n]; 
        }
      } else {
        if (!pseudo) {
          if (analysis.equals("time")) {
            res += "\u03b4<sub>ts</sub>";
          }
          // Only cons and noncons add a time derivative term and a closing convection term.
          if (eqform.equals("cons")) {
            res += "\u2202(\u03c1" + tab + ")/" + '\u2202' + "t + ";
          } else if (eqform.equals("noncons")) {
            res +=  "\u03c1\u2202"+ tab +"/" + '\u2202' + "t + ";
          } 

          tmp = "\u2207\u2219(-\u03c1" + tab + '\u03a3' + "<sub>k</sub><I>D</I><sub>" + 
              String.valueOf(eqNbr) + "k</sub>" + "(" +  '\u2207' +
              "x<sub>k</sub>+(x<sub>k</sub>-w<sub>k</sub>)" + '\u2207' + "p/p)" +
              "-D<sup>T</sup>" + '\u2207' + "T/T";
          
          equ = res + tmp;
          if (eqform.equals("cons")) {
            equ += "+\u03c1" + tab + "<b>u</b>) = R";
          } else if (eqform.equals("noncons")) {
            equ += ") = R - \u03c1<b>u</b>\u2219\u2207" + tab;
          } 
        } else {
          // In pseudo mode the time term uses udl and there is no velocity term, so the equation
          // always ends in ") = R".
          if (analysis.equals("time")) {
            res += "u<sub>dl</sub>\u03c1\u2202"+ tab +"/" + '\u2202' + "t + ";
          } 
          
          tmp = "\u2207\u2219(-\u03c1" + tab + '\u03a3' + "<sub>k</sub><I>D</I><sub>" + 
          String.valueOf(eqNbr) + "k</sub>" + "(" +  '\u2207' +
          "x<sub>k</sub>+(x<sub>k</sub>-w<sub>k</sub>)" + '\u2207' + "p/p)" +
          "-D<sup>T</sup>" + '\u2207' + "T/T";
          
          equ = res + tmp + ") = R";
        }
      }
      equ += ", " + tab + " = " + FlLocale.getString("mass_fraction");
      setEqu(new String[]{equ});
      // The cache is updated only after a rebuild, so selecting a skipped tab keeps the previous
      // state for the next comparison.
      oldAnalysis = analysis;
      oldEquform = eqform;
      oldTabname = tabname;
    } 
  }
}
