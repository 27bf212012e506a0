/*
 * Builds the domain coefficient tab from the material library. It holds a row of velocity
 * components, a normal-vector row for reduced models, and the speed of sound and density. The
 * number of velocity components depends on whether the analysis is time-harmonic and on the
 * geometry type.
 */
package com.mivalio.aco;

import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.LibEquTab;
import com.mivalio.api.server.ApplMode;

public class AeroacousticsEquTab extends LibEquTab {

  public AeroacousticsEquTab(EquDlg dialog, ApplMode appl) {
    super(dialog, "coefficient_tab", "Coefficients", "Coefficients", "material");

    int sdim = appl.getSDimMax();
    int nsdim = appl.getNSDims();
    int r = 0;
    addHeaders(r++, new String[] { "Quantity", null, null, "Value/Expression",
      "Description" });


    int coefs = sdim;
    // A reduced model always counts as time-harmonic. Otherwise, every analysis except "trans"
    // does.
    boolean timeHarmonic = (sdim < appl.getNSDims() || !appl.getAnalysisProp().equals("trans"))
                         ? true : false;
    // Time-harmonic cases use 2 components when axisymmetric, 1 in 1D and 3 otherwise. Transient
    // keeps one per space dimension. For example, planar 2D harmonic shows 3 V edits.
    if (timeHarmonic)
      coefs = appl.getSDim().isAxisymmetric() ? 2 :
              (sdim == 1 ? 1 : 3 );

    // Axisymmetric special case
    boolean axisymmetric = nsdim == 1 && appl.getSDim().isAxisymmetric() && timeHarmonic;
    // In the 1D axisymmetric harmonic case, the row label uses entries 0 and 2 of the coordinate
    // names.
    String[] outOfPlaneDirStr = appl.getSDim().getSDim();

    EquEdit[] vEquEdit = new EquEdit[coefs];
    for (int i = 0; i < vEquEdit.length; i++) {
      vEquEdit[i] = new EquEdit(dialog, new StringBuffer("v_edit").append(
          i + 1).toString(), "V", new int[] { i });
    }
    addRow(r++, axisymmetric ?
            new StringBuffer("#<html>V<sub>").append(outOfPlaneDirStr[0]).append("</sub>,V<sub>").append(outOfPlaneDirStr[2]).toString() :
              ("#<html><b>V"),
            vEquEdit, appl.getCoeffDescr(sdim, "V"));

    // The normal row appears only in reduced models, with one component per full space dimension.
    if (sdim < appl.getNSDims()) {
      EquEdit[] nEquEdit = new EquEdit[appl.getNSDims()];
      for (int i = 0; i < nEquEdit.length; i++) {
        nEquEdit[i] = new EquEdit(dialog, new StringBuffer("n_edit").append(
            i + 1).toString(), "normal", new int[] { i });
      }
      addRow(r++, "#normal", nEquEdit, appl.getCoeffDescr(sdim, "normal"));
    }

    addRow(r++, "#<html>c<sub>s</sub>", new EquEdit(dialog, "cs_edit", "cs"),
        "Mean_flow_speed_of_sound");
    addRow(r++, "#<html>\u03c1", new EquEdit(dialog, "rho_edit", "rho"),
        "Fluid_density");
  }
}
