/*
 * Builds the boundary-condition dialog tab for one species and decides whether that tab is
 * enabled. The constructor lays out a boundary-type listbox, then edit fields bound to c0 or w0, N
 * and, in some modes, Dbnd and d. It ties edit fields to type keys of the listbox through
 * setEnableControls. isEnabled consults the equilibrium property and its slave species selection.
 */
package com.mivalio.chem;

import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.EquListbox;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.client.UpdateDomainDiffValues;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ApplProp;
import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlStringUtil;

public class ConvDiff_BndTab extends EquTab
{
   private ApplMode appl;
   /**
    * Zero-based species index into getDim(). Control names use it plus one, so species 0 owns
    * c0_edit1 and N_edit1.
    */
   private int ndim;

    public ConvDiff_BndTab(EquDlg dlg, ChemApplMode appl, int ndim)
    {
       super(dlg, "coefficients_tab" + ndim, "C#" + appl.getDim()[ndim],
            "Boundary_conditions");
       this.appl = appl;
       this.ndim = ndim;
       String comp = appl.getDim()[ndim];
       String suffix = String.valueOf(ndim + 1);
       String descr;
       String coeffName;
       // The value field binds c0 with a concentration description, unless isMaxwStef is true; in
       // that case it binds w0 described as a mass fraction.
       if (!appl.isMaxwStef()) {
          descr = "Concentration";
          coeffName = "c0";
       } else {
          descr = "Mass_fraction";
          coeffName = "w0";
       }

       String[][] boundaryTypes = appl.getValidBoundaryTypes("type");
       int sDimMax = appl.getSDimMax();
       int row = 0;
       // Its UpdateDomainDiffValues helper and the coefficient descriptions below all use sDimMax
       // - 1 as the dimension index.
       EquListbox listbox = new EquListbox(dlg,
            "type_list_boundary" + suffix,
            "type",
            ndim,
            0,
            boundaryTypes[0],
            boundaryTypes[1],
            new UpdateDomainDiffValues(dlg, appl, sDimMax - 1));
       this.addRow(row++, null, "Boundary_condition:", listbox, null);
       // Leaves one row empty between the type list (row 0) and the headers (row 2), so the first
       // edit field lands in row 3.
       ++row;
       this.addHeaders(row++, new String[] {null, "Quantity", null, "Value/Expression", "Description"});
       this.addRow(row++,
                   null,
                   "#<html>" + comp + "<sub>0",
                   new EquEdit(dlg, "c0_edit" + suffix, coeffName, new int[] {ndim}),
                   descr);
       // Both branches bind the same coefficient N and control name; only the label differs (n0
       // versus N0).
       if (appl.isMaxwStef()) {
          this.addRow(row++,
                      null,
                      "#<html>n<sub>0",
                      new EquEdit(dlg, "N_edit" + suffix, "N", new int[] {ndim}),
                      appl.getCoeffDescr(sDimMax - 1, "N"));
       } else {
          this.addRow(row++,
                      null,
                      "#<html>N<sub>0",
                      new EquEdit(dlg, "N_edit" + suffix, "N", new int[] {ndim}),
                      appl.getCoeffDescr(sDimMax - 1, "N"));
       }

       // The D and d fields exist only in these modes, which is also the only case where the tl
       // key gets controls.
       if (appl.isConvDiff() || appl.isElectroKF()) {
          this.addRow(row++,
                      null,
                      "#<html>D",
                      new EquEdit(dlg, "D_edit" + suffix, "Dbnd", new int[] {ndim}),
                      appl.getCoeffDescr(sDimMax - 1, "Dbnd"));
          this.addRow(row++,
                      null,
                      "#d",
                      new EquEdit(dlg, "d_edit" + suffix, "d"),
                      appl.getCoeffDescr(sDimMax - 1, "d"));
          listbox.setEnableControls("tl",
                                  new String[] {"D_edit" + suffix, "d_edit" + suffix});
       }

       // N and dN share the flux field, C enables the value field, and N0 or other keys register
       // no controls here.
       listbox.setEnableControls("N", new String[] {"N_edit" + suffix});
       listbox.setEnableControls("C", new String[] {"c0_edit" + suffix});
       listbox.setEnableControls("dN", new String[] {"N_edit" + suffix});
    }

    /**
     * Returns true unless all three hold: an equilibrium property exists, the module list contains
     * CHEM, and this species index is in the slave selection. In that case the result is the
     * negation of comparing that property with "on".
     */
    public boolean isEnabled()
    {
       boolean enabled = true;
       ApplProp slave = this.appl.getProp("equilibrium");
       if (slave != null) {
          String[] modules = this.appl.getModules();
          ApplMode mode = this.appl;
          if (FlStringUtil.contains(modules, "CHEM")) {
             int[] slaveSel = ((EquilibriumProp)slave).getSlaveSel();
             if (FlArrayUtil.contains(slaveSel, this.ndim)) {
                enabled = !this.appl.getProp("equilibrium").equals("on");
             } else {
                enabled = true;
             }
          }
       }

       return enabled;
    }

}
