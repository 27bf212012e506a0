/*
 * Builds the equation text shown for the species tab selected in a dialog, from the mode's
 * equform, analysis and equilibrium properties and its pseudo and electrokinetic flags. update
 * reads these values and returns early when nothing has changed since the last rebuild or when a
 * non-species tab is selected. Otherwise it assembles an HTML formula and passes it to setEqu. The
 * last analysis type, formulation and tab name are kept in fields, so repeated calls only redo the
 * work after one of them changes.
 */
package com.mivalio.chem;

import com.mivalio.api.client.EquDescription;
import com.mivalio.api.client.EquDlg;
import com.mivalio.controls.FlLocale;
import com.mivalio.util.FlStringUtil;

public class ConvDiff_EquDescr extends EquDescription {

  private EquDlg dlg;
  private ChemApplMode app;

  private String oldAnalysistype;
  private String oldEquform;
  private String oldTabname;

  public ConvDiff_EquDescr(ChemApplMode anApp, EquDlg aDlg) {
    // The count handed to the superclass is 4 when the CHEM module is present and equilibrium
    // compares equal to "on", otherwise 1, which matches the length of the array later given to
    // setEqu.
    super(FlStringUtil.contains(anApp.getModules(),"CHEM") &&
          anApp.getProp("equilibrium") != null &&
          anApp.getProp("equilibrium").equals("on") ? 4: 1);
    app = anApp;
    dlg = aDlg;
  }

  public void update() {
    String equform = new String();
    if (app.getProp("equform") != null) {
      equform = app.getProp("equform").get();
    }
    String analysistype = "";
    if (app.getAnalysisProp()!= null) {
      analysistype = app.getAnalysisProp().get();
    }
    boolean pseudo = app.isPseudo();
    boolean electro = app.isElectroKF();

    String tabname = dlg.getSelectedTab();
    // On the first call the old fields are null, so String.equals yields false and the text is
    // built on the first species tab shown.
    if ((analysistype.equals(oldAnalysistype)) &&
        (tabname.equals(oldTabname)) &&
        (equform.equals(oldEquform))) {
      return;
    }
    // Init, Element and Color tabs get no species equation, and the cached fields are left
    // untouched, so going back to the previous species tab hits the early return above.
    if (tabname.equals("Init") || tabname.equals("Element") ||
        tabname.equals("Color")) {
      return;
    }

    String varname = FlLocale.getString(tabname);
    String potName = "V";
    boolean relEq = false;
    String eq = "<b>K</b><sup>eq</sup><sub>0</sub> - <b>K</b><sup>eq</sup> = 0";
    String m = "M = " + FlLocale.getString("multiplier_matrix");
    String s = ", S<sub>0</sub> = " +
               FlLocale.getString("stoichiometric_matrix_for_reversible/irreversible_reactions");
    String r = "<b>r</b><sub>0</sub> = " +
               FlLocale.getString("reaction_rate_vector_for_reversible/irreversible_reactions");
    String sTransient = "";
    String[] modulesTemp = app.getModules();
    String[] modules = modulesTemp;
    if (FlStringUtil.contains(modules, "CHEM") &&
        app.getProp("equilibrium") != null &&
        app.getProp("equilibrium").equals("on")) {
      // With equilibrium the vector form in c is shown together with three extra lines: the
      // equilibrium constraint, the multiplier and stoichiometric matrices, and the rate vector.
      relEq = true;

      if (!pseudo) {
        if (analysistype.equals("time")) {
          sTransient += "M\u03b4<sub>ts</sub>\u2202<b>c</b>/\u2202t + ";
        }
        sTransient += "M\u2207\u2219(-D\u2207<b>c</b>";
        // "cons" keeps the convective term inside the divergence, while "noncons" moves u∙∇c to
        // the right-hand side.
        if (equform.equals("cons")) {
          sTransient += "+<b>c</b><b>u</b>) = MS<sup>T</sup><sub>0</sub><b>r</b><sub>0</sub>";
        } else if (equform.equals("noncons")) {
          sTransient += ") = MS<sup>T</sup><sub>0</sub><b>r</b><sub>0</sub> - M<b>u</b>\u2219\u2207<b>c</b>";
        }
      } else {
        if (analysistype.equals("time")) {
          sTransient += "Mu<sub>dl</sub>\u2202<b>c</b>/\u2202t + ";
        }
        sTransient += "M\u2207\u2219(-D\u2207<b>c</b>";
        if (electro) {
          sTransient += "-Mzu<sub>m</sub>F"+"<b>c</b>\u2207"+potName;
        }
        sTransient += ") = MS<sup>T</sup><sub>0</sub><b>r</b><sub>0</sub>";
      }
      sTransient += ", " + "<b>c</b> = " + FlLocale.getString("concentration_vector");

    } else { // Equilibrium is off
      // Example: not pseudo, time analysis, "cons" and a tab whose localized name is c give
      // δts∂c/∂t + ∇∙(-D∇c+cu) = R, followed by the localized concentration label.
      if (!pseudo) {
        if (analysistype.equals("time")) {
          sTransient += "\u03b4<sub>ts</sub>\u2202"+varname+"/"+'\u2202'+"t + ";
        }
        sTransient += "\u2207\u2219(-D\u2207"+varname;
        if (electro) {
          sTransient += "-zu<sub>m</sub>F"+varname+'\u2207'+potName;
        }
        if (equform.equals("cons")) {
          sTransient += "+"+varname+"<b>u</b>) = R";
        } else if (equform.equals("noncons")) {
          sTransient += ") = R - <b>u</b>\u2219\u2207"+varname;
        }
      } else {
        if (analysistype.equals("time")) {
          sTransient += "u<sub>dl</sub>\u2202"+varname+"/"+'\u2202'+"t + ";
        }
        sTransient += "\u2207\u2219(-D\u2207"+varname;
        if (electro) {
          sTransient += "-zu<sub>m</sub>F"+varname+'\u2207'+potName;
        }
        sTransient += ") = R";
      }
      sTransient +=  ", " + varname+" = " + FlLocale.getString("concentration");
    }

    if (relEq) {
      setEqu(new String[] {sTransient, eq, m+s, r});
    } else {
      setEqu(new String[] {sTransient});
    }

    oldAnalysistype = analysistype;
    oldEquform = equform;
    oldTabname = tabname;
  }

}
