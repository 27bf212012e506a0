/*
 * Builds the HTML equation text shown in the domain dialog. In the CHEM module with equilibrium
 * on, it shows a four-line matrix form for the whole concentration vector. Otherwise it shows one
 * line for the selected tab's variable, with a time-derivative term only in time-dependent
 * analysis. update rebuilds only when the analysis type or the tab changed since it last set text.
 */
package com.mivalio.chem;

import com.mivalio.api.client.EquDescription;
import com.mivalio.api.client.EquDlg;
import com.mivalio.controls.FlLocale;
import com.mivalio.util.FlStringUtil;

public class Diffusion_EquDescr extends EquDescription {
      private ChemApplMode app;
      private EquDlg dlg;
      private String oldAnalysistype;
      private String oldTabname;

      public Diffusion_EquDescr(ChemApplMode app, EquDlg dlg) {
            // The line count matches the arrays passed to setEqu: four in equilibrium mode, one
            // otherwise.
            super(FlStringUtil.contains(app.getModules(), "CHEM") && app.getProp("equilibrium").equals("on") ? 4 : 1);
            this.app = app;
            this.dlg = dlg;
      }

      public void update() {
            String selectedTab = this.dlg.getSelectedTab();
            String analysisType = "";
            // Without an analysis property the type is "", which still differs from the null cache
            // on the first call.
            if (this.app.getAnalysisProp() != null) {
                  analysisType = this.app.getAnalysisProp().get();
            }

            String variable = FlLocale.getString(selectedTab);
            String equilibriumEqu = "<b>K</b><sup>eq</sup><sub>0</sub> - <b>K</b><sup>eq</sup> = 0";
            String matrixDescr = "M = " + FlLocale.getString("multiplier_matrix") + ", S<sub>0</sub> = " + FlLocale.getString("stoichiometric_matrix");
            String rateDescr = "<b>r</b><sub>0</sub> = " + FlLocale.getString("reaction_rate_vector_for_reversible/irreversible_reactions");
            String equation = "";
            if (!analysisType.equals(this.oldAnalysistype) || !selectedTab.equals(this.oldTabname)) {
                  // Init, Element and Color tabs set no equation and leave the cache unchanged.
                  // Returning to a variable tab therefore rebuilds only if it or the analysis type
                  // differs from the last variable tab.
                  if (!selectedTab.equals("Init") && !selectedTab.equals("Element") && !selectedTab.equals("Color")) {
                        String[] modules = this.app.getModules();
                        ChemApplMode chemApp = this.app;
                        if (FlStringUtil.contains(modules, "CHEM") && this.app.getProp("equilibrium").equals("on")) {
                              if (this.app.getAnalysisProp().get().equals("time")) {
                                    equation = equation + "M\u03b4<sub>ts</sub>\u2202<b>c</b>/\u2202t + M\u2207\u2219(-D\u2207<b>c</b>) = MS<sup>T</sup><sub>0</sub><b>r</b><sub>0</sub>,";
                              } else {
                                    equation = equation + "M\u2207\u2219(-D\u2207<b>c</b>) = MS<sup>T</sup><sub>0</sub><b>r</b><sub>0</sub>,";
                              }

                              equation = equation + " <b>c</b> = " + FlLocale.getString("concentration_vector");
                              // Four entries: the balance equation, the equilibrium constraint,
                              // the meaning of M and S0, and the rate vector r0.
                              this.setEqu(new String[]{equation, equilibriumEqu, matrixDescr, rateDescr});
                        } else {
                              if (this.app.getAnalysisProp().get().equals("time")) {
                                    equation = equation + "\u03b4<sub>ts</sub>\u2202" + variable + "/" + '\u2202' + "t + " + '\u2207' + '\u2219' + "(-D" + '\u2207' + variable + ") = R";
                              } else {
                                    equation = equation + "\u2207\u2219(-D\u2207" + variable + ") = R";
                              }

                              equation = equation + ", " + variable + " = " + FlLocale.getString("concentration");
                              this.setEqu(new String[]{equation});
                        }

                        this.oldAnalysistype = analysisType;
                        this.oldTabname = selectedTab;
                  }
            }
      }
}
