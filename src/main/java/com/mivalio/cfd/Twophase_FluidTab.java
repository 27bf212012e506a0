/*
 * Builds the Fluids dialog tab with one frame per fluid, each listing a density and a viscosity
 * entry.
 */
package com.mivalio.cfd;

import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.client.LibFrameEquTab;

public class Twophase_FluidTab extends EquTab {
  public Twophase_FluidTab(EquDlg dlg, NavierStokes appl) {
    super(dlg, "Fluid_tab", "Fluids", "Fluid_properties");
    int i = 1;
    addFrame(i++, 0, createFluidTab(dlg, appl, "1"), 6, 2);
    // The skip by three places fluid 2's frame at row 5, after fluid 1's at row 1.
    i += 3;
    addFrame(i++, 0, createFluidTab(dlg, appl, "2"), 6, 2);
  }

  public LibFrameEquTab createFluidTab(EquDlg dlg, NavierStokes appl, String index) {
    // The index is appended to each coefficient name, so index "1" edits rho1 and eta1, each
    // described for the highest space dimension.
    LibFrameEquTab frame = new LibFrameEquTab(dlg, "Fluid" + index, "Fluid_x#"+index,
        "Fluid_x#"+index, "material", index);
    int i = 0;
    int sdim = appl.getSDimMax();
    frame.addHeaders(i++, new String[] {
        "Quantity", null, null, "Value/Expression", "Description"
    });
    frame.addRow(i++, null, "#<html>\u03c1<sub>" + index,
                        new EquEdit(dlg, "rho" + index + "_edit", "rho" + index),
                        appl.getCoeffDescr(sdim, "rho" + index));
    frame.addRow(i++, null, "#<html>\u03b7<sub>" + index,
                        new EquEdit(dlg, "eta" + index + "_edit", "eta" + index),
                        appl.getCoeffDescr(sdim, "eta" + index));
    return frame;
  }
}
