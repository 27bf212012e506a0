/*
 * Lays out the coefficient tab for one species, index nc counted from zero, as a grid of labelled
 * edit fields. The constructor fills rows in order and advances row after each addRow, so rows
 * never overlap. Which rows appear depends on the mode's pseudo and electrokinetic flags, its
 * analysis type, its space dimension and its equilibrium property. Every edit name ends in nc+1
 * and carries {nc}, which ties it to that species.
 */
package com.mivalio.chem;

import com.mivalio.api.Anisotropy;
import com.mivalio.api.client.EquControl;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.EquTabDlgButton;
import com.mivalio.api.client.LibEquTab;
import com.mivalio.api.server.ApplProp;
import com.mivalio.cfd.ArtStabEquTab;
import com.mivalio.util.FlArrayUtil;

public class ConvDiff_EquTab extends LibEquTab {

    public ConvDiff_EquTab(EquDlg dlg, final ChemApplMode chemMode,
                           Anisotropy anisotropy, String tabName, int nc) {
      // The species label carries nc+1 only when the mode has more than one dependent variable.
      super(dlg, "coefficients_tab"+(nc+1), "C#"+tabName,
            chemMode.getDim().length > 1 ? "Species_X#"+(nc+1) : "Species",
            "material", nc);
      int sdim = chemMode.getSDimMax();
      int row = 1;

      String ncVal = String.valueOf(nc+1);
      boolean pseudo = chemMode.isPseudo();
      boolean electro = chemMode.isElectroKF();

      addHeaders(row++, new String[]{"Quantity", null, null, "Value/Expression",
                                     "Description"});

      String dtsExpr = "Dts";
      // The time scaling row appears only for transient, non-pseudo models.
      if (!pseudo && chemMode.getAnalysisProp().get().equals("time")) {
        addRow(row++, null, "#<html>\u03b4<sub>ts</sub>",
               new EquEdit(dlg, "Dts_edit"+ncVal, dtsExpr, new int[] {nc}), "Time_scaling_coefficient");
      }

      // The anisotropy object adds its own diffusion rows and returns the next free row.
      row = anisotropy.addEdits(this, chemMode, dlg, sdim, sdim, row, nc);
      boolean enableReaction = true;
      // The reaction rate edit is hidden when equilibrium is on for a mode that has relational
      // import info.
      if (chemMode.getRelImportInfo() != null) {
         ApplProp equProp = chemMode.getProp("equilibrium");
         if (equProp != null && equProp.get().equals("on"))
           enableReaction = false;
      }
      if (enableReaction) {
        addRow(row++, null, "#R",
               new EquEdit(dlg, "R_edit"+ncVal, "R", new int[] {nc}), "Reaction_rate");
      }

      // Electrokinetics
      if (electro) {
        addRow(row++, null, "#<html>u<sub>m</sub>",
               new EquEdit(dlg, "um_edit"+ncVal, "um", new int[] {nc}), "Mobility");
        addRow(row++, null, "#<html>z",
               new EquEdit(dlg, "z_edit"+ncVal, "z", new int[] {nc}), "Charge_number");
      }
      if (!pseudo) {
        // velocities
        addRow(row++, null, "#u", new EquEdit(dlg, "u_edit"+ncVal, "u", new int[] {nc}),
               "x-velocity#"+chemMode.getSDim().sDimCompute()[0]);
        // Each space dimension gets one velocity component: u always, v from 2D and w in 3D, each
        // labelled by the computed space dimension name.
        if (sdim > 1) {
          addRow(row++, null, "#v", new EquEdit(dlg, "v_edit"+ncVal, "v", new int[] {nc}),
                 "x-velocity#"+chemMode.getSDim().sDimCompute()[1]);
        }
        if (sdim > 2) {
          addRow(row++, null, "#w", new EquEdit(dlg, "w_edit"+ncVal, "w", new int[] {nc}),
                 "x-velocity#"+chemMode.getSDim().sDimCompute()[2]);
        }
        if (electro) {
          addRow(row++, null, "#V", new EquEdit(dlg, "V_edit"+ncVal, "V", new int[] {nc}),
                 "Potential");
        }
        addSpacing(row++);
        String tab1Text = "Artificial_Diffusion...";
        // Button
        EquTabDlgButton butArtStab =
          new EquTabDlgButton(dlg, "artstab_button"+ncVal,
                              new ArtStabEquTab(dlg, chemMode, 0, nc), tab1Text) {
            public boolean isEnabled() {
              boolean enable = true;
              if (chemMode.getProp("equilibrium") != null) {
                ApplProp equProp = chemMode.getProp("equilibrium");
                int[] slaveSel = ((EquilibriumProp)equProp).getSlaveSel();
                if (equProp.equals("on") && FlArrayUtil.contains(slaveSel, nc))
                  enable = false;
              }
              return enable;
            }
          };
        addRow(row++, butArtStab, null, null, (EquControl)null, null);
      } else {
        // Pseudo models use a single dimensionless velocity instead of u, v and w, and have no
        // artificial diffusion button.
        addRow(row++, null, "#<html>u<sub>dl</sub>",
               new EquEdit(dlg, "udl_edit"+ncVal, "udl", new int[] {nc}),
               "Dimensionless_velocity");
        if (electro) {
          addRow(row++, null, "#V", new EquEdit(dlg, "V_edit"+ncVal, "V", new int[] {nc}),
                 "Potential");
        }
      }
    }

}
