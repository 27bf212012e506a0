/*
 * Builds the HTML equation line for the Nernst–Planck equation dialog, choosing between the
 * potential equation and a species transport equation by the selected tab. update reads the
 * current solver, equform, pseudo flag and tab, and rebuilds only when solver, tab or equform
 * differ from the values cached at the last rebuild. On the first call the cached fields are null,
 * so any tab other than Init or Element triggers a rebuild.
 */
package com.mivalio.chem;

import com.mivalio.api.client.EquDescription;
import com.mivalio.api.client.EquDlg;
import com.mivalio.controls.FlLocale;
import com.mivalio.gui.Gui;

public class NernstPl_EquDescr extends EquDescription {
   /**
    * Cached at the last rebuild and left unchanged while Init or Element is selected, so leaving a
    * coefficient tab for Init and returning to it causes no rebuild.
    */
   private String oldSolver;
   private String oldEquform;
   private String oldTabname;
   private ChemApplMode app;
   private EquDlg dlg;

   public NernstPl_EquDescr(ChemApplMode app, EquDlg dlg) {
      super(1);
      this.app = app;
      this.dlg = dlg;
   }

   public void update() {
      String solver = Gui.getSolveModel().getCurrSolver().getAbbrev();
      String equForm = new String();
      if (this.app.getProp("equform") != null) {
         equForm = this.app.getProp("equform").get();
      }

      boolean pseudo = this.app.isPseudo();
      String tabName = this.dlg.getSelectedTab();
      String[] dim = this.app.getDim();
      if (!solver.equals(this.oldSolver) || !tabName.equals(this.oldTabname) || !equForm.equals(this.oldEquform)) {
         if (!tabName.equals("Init") && !tabName.equals("Element")) {
            String prefix = "";
            String tabLabel = FlLocale.getString(tabName);
            String potential = dim[0];
            String result;
            String equation;
            // The tab whose localized label equals dim[1] shows the potential equation from
            // charge-weighted species fluxes and rates; every other tab shows the transport
            // equation for the species named by its label.
            if (tabLabel.equals(dim[1])) {
               equation = "";
               equation = equation + "\u2207\u2219(F\u03a3<sub>k</sub>z<sub>k</sub>(-D<sub>k</sub>\u2207c<sub>k</sub> - z<sub>k</sub>u<sub>m,k</sub>Fc<sub>k</sub>\u2207" + potential + "))" + " = F" + '\u03a3' + "<sub>k</sub>z<sub>k</sub>R<sub>k</sub>";
               equation = equation + ", c<sub>k</sub>  = " + FlLocale.getString("concentration_of_species_k");
            } else {
               if (!pseudo) {
                  // The time derivative appears only for the time solver, scaled by δts here and
                  // by u_dl in the pseudo branch.
                  if (solver.equals("time")) {
                     equation = prefix + "\u03b4<sub>ts</sub>\u2202" + tabLabel + "/" + '\u2202' + "t + ";
                  } else {
                     equation = prefix;
                  }

                  equation = equation + "\u2207\u2219(-D\u2207" + tabLabel;
                  equation = equation + " - zu<sub>m</sub>F" + tabLabel + '\u2207' + potential;
                  // cons places convection inside the divergence and noncons moves it to the right
                  // side, mirroring how compute adds velocity to the flux or to the source.
                  if (equForm.equals("cons")) {
                     equation = equation + "+" + tabLabel + "<b>u</b>) = R";
                  } else if (equForm.equals("noncons")) {
                     equation = equation + ") = R - <b>u</b>\u2219\u2207" + tabLabel;
                  }
               } else {
                  if (solver.equals("time")) {
                     equation = prefix + "u<sub>dl</sub>\u2202" + tabLabel + "/" + '\u2202' + "t + ";
                  } else {
                     equation = prefix;
                  }

                  equation = equation + "\u2207\u2219(-D\u2207" + tabLabel;
                  equation = equation + " - zu<sub>m</sub>F" + tabLabel + '\u2207' + potential;
                  equation = equation + ") = R";
               }

               equation = equation + ", \u03a3<sub>k</sub>z<sub>k</sub>c<sub>k</sub> = 0";
               equation = equation + ", " + tabLabel + " = " + FlLocale.getString("concentration");
            }

            // The potential label is appended for both tab kinds before the single string is
            // stored and the caches are updated.
            result = equation + ", " + potential + " = " + FlLocale.getString("potential");
            String[] equations = new String[]{result};
            this.setEqu(equations);
            this.oldSolver = solver;
            this.oldEquform = equForm;
            this.oldTabname = tabName;
         }
      }
   }
}
