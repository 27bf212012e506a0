/*
 * Builds the coefficient tabs of the equation dialog: one General tab shared by all species and
 * one tab per species. Each row binds a dialog control to a named coefficient such as Dts, udl,
 * Dij, rho, P, T, u, DiT, M or R. The rows offered depend on pseudo mode, the analysis type and
 * the largest space dimension.
 */
package com.mivalio.chem;

import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.EquMatrixButton;
import com.mivalio.api.client.EquTab;

public class MaxwStef_EquTab {

  public static EquTab genTab(EquDlg dlg, ChemApplMode app) {
    EquTab tab;
    int row, sDimMax, len, k;
    tab = new EquTab(dlg, "general_tab", "General", "General_coefficients");
    final boolean pseudo = app.isPseudo();
    
    sDimMax = app.getSDimMax();
    row = 1;
    tab.addHeaders(row, new String[] {"Quantity", null, null, "Value/Expression",
      "Description"});
    ++row;
    // Time analysis shows Dts and pseudo mode shows udl, while a stationary non-pseudo analysis
    // shows neither.
    if (!pseudo && app.getAnalysisProp().get().equals("time")) {
      tab.addRow(row++, null, "#<html>\u03b4<sub>ts</sub>", new EquEdit(dlg, "CTS_edit", "Dts"), 
        "Time_scaling_coefficient");
    } else if (pseudo) {
      tab.addRow(row++, null, "#<html>u<sub>dl</sub>", new EquEdit(dlg, "UDL_edit", "udl"), 
          "Dimensionless_velocity");
    }
    len = app.getDim().length;
    // The Dij button edits only the strict lower triangle of the len-by-len matrix in row-major
    // order; for three species n is 3 and iCells becomes {3, 6, 7}.
    final int n = len*(len-1)/2;
    final int[] iCells = new int[n];
    k = 0;
    for (int i=1; i < len; i++) { 
      for (int j=0; j < i; j++) {
        iCells[k] = i*len + j;
        k++;
      }
    }
    tab.addRow(row++, null, "#<html>D<sub>ij</sub>", 
        new EquMatrixButton(dlg, "Dij_button", "Dij", "Maxwell-Stefan_diffusion_coefficients", 2, 0, iCells),
        "Maxwell-Stefan_diffusivity_matrix");
    tab.addRow(row++, null, "#<html>\u03c1", 
      new EquEdit(dlg, "rho_edit", "rho"), "Density");
    tab.addRow(row++, null, "#<html>p", 
        new EquEdit(dlg, "p_edit", "P"), "Pressure");
    tab.addRow(row++, null, "#<html>T", 
        new EquEdit(dlg, "T_edit", "T"), "Temperature");   
    
    // Velocity rows appear only outside pseudo mode, one per space dimension up to sDimMax, and
    // each is labelled with its coordinate name.
    if (!pseudo) {
      tab.addRow(row++, null, "#u", 
          new EquEdit(dlg, "xvel_edit", "u"), app.getCoeffDescr(sDimMax, "u")+"#"+app.getSDim().sDimCompute()[0]);  
      if (sDimMax > 1) {
        tab.addRow(row++, null, "#v",
            new EquEdit(dlg, "yvel_edit", "v"), app.getCoeffDescr(sDimMax, "v")+"#"+app.getSDim().sDimCompute()[1]); 
      }
      if (sDimMax > 2) {
        tab.addRow(row++, null, "#w",
            new EquEdit(dlg, "zvel_edit", "w"), app.getCoeffDescr(sDimMax, "w")+"#"+app.getSDim().sDimCompute()[2]); 
      }
    }
    return tab;
  }

  public static EquTab coeffTab(EquDlg dlg, ChemApplMode app, int nSpecies) {
    EquTab tab;
    int row;
    
    // nSpecies is 0-based, so the tab key and the number in the title use nSpecies+1, and the
    // title also carries the species name.
    tab = new EquTab(dlg, "coefficients_tab" + (nSpecies+1), 
      ("C#"+app.getDim()[nSpecies]), "Species_X#"+(nSpecies+1));    
    app.getSDimMax();
    row = 1;
    String dimName = app.getDim()[nSpecies];
    String sname = String.valueOf(nSpecies + 1);


    tab.addHeaders(row, new String[] {"Quantity", null, null, "Value/Expression",
      "Description"});
    ++row;
    // Per-species edits pass {nSpecies} so they address that species' entry of DiT, M and R.
    tab.addRow(row++, null, "#<html>D<sup>T</sup>", 
      new EquEdit(dlg, "DiT_edit" + sname, "DiT", new int[]{nSpecies}), 
      "Multicomponent_thermal_diffusion_coefficient");
    tab.addRow(row++, null, "#M",
      new EquEdit(dlg, "M_edit" + sname, "M", new int[]{nSpecies}), 
      "Molecular_weight");
    // The last species gets no reaction rate row, which matches compute solving only the other
    // species.
    if (nSpecies != app.getDim().length - 1) {
     tab.addRow(row++, null, "#R",
      new EquEdit(dlg, "R_edit" + sname, "R", new int[]{nSpecies}), 
      "Reaction_rate");
    }
    return tab;
  }
}
