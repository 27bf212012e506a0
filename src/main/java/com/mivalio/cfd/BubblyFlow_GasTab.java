/*
 * Builds a boundary-condition tab for either the gas or the dispersed phase: a listbox of boundary
 * types taken from the application mode, plus rows of labeled edits. Groups of rows share screen
 * positions, because row is reset to trow before the velocity rows and again before the source
 * rows. The calls to setShowControls at the end then list, for the type keys "uvg", "C" and "N",
 * which control names each key shows. The interfacial property adds a number-density/diameter
 * choice and a second source row, and gasPhase decides the labels and whether the velocity rows
 * exist.
 */
package com.mivalio.cfd;

import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.EquListbox;
import com.mivalio.api.client.EquRadio;
import com.mivalio.api.client.EquString;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.client.UpdateDomainDiffValues;
import com.mivalio.api.server.ApplMode;
import com.mivalio.util.FlStringList;

public class BubblyFlow_GasTab extends EquTab {

    public BubblyFlow_GasTab(EquDlg dlg, ApplMode app, boolean gasPhase) {

        super(dlg, "gas_tab", gasPhase ? "Gas_Phase" : "Dispersed_Phase", "Boundary_condition");

        int sDimMax = app.getSDimMax();
        // nEq is one less than sDimMax, e.g. 2 when sDimMax is 3, and is passed to getCoeffDescr
        // and getEqu below.
        int nEq = sDimMax-1;

        // The first two arrays of the result are passed to the listbox as its two parallel lists.
        String[][] btypes = app.getValidBoundaryTypes("gtype");
        EquListbox tlist = new EquListbox(dlg, "type_list_gas",
                                       "gtype", 0, 0, btypes[0], btypes[1],
                                       new UpdateDomainDiffValues(dlg, app, app.getNSDims()-1));

        int row = 0;
        addRow(row++, null, null,  new EquString(dlg, "Boundary_condition:"), tlist, null);
        addHeaders(row++, new EquString[]{null, null,
                             new EquString(dlg, "Name", "Quantity"),
                             new EquString(dlg, "Value", "Value/Expression"),
                             new EquString(dlg, "Unit", "Unit"),
                             new EquString(dlg, "Description", "Description")});

        // trow is the first data row, which the velocity and source groups reuse below.
        int trow = row;

        // Both branches use the control names rho_string, rho_edit and rho_descr, so the "C" show
        // list below needs no branch even though the coefficient differs (rhogeff0 or phid0).
        if (gasPhase) {
            addRow(row++, null, null,
                   new EquString(dlg, "rho_string", "#<html>"+'\u03c1'+"\u0303<sub>g</sub><sup>0</sup>"),
                   new EquEdit(dlg, "rho_edit", "rhogeff0"),
                   new EquString(dlg, "rho_descr", app.getCoeffDescr(nEq, "rhogeff0")));
        } else {
            addRow(row++, null, null,
                   new EquString(dlg, "rho_string", "#<html>"+'\u0278'+"<sub>d</sub><sup>0</sup>"),
                   new EquEdit(dlg, "rho_edit", "phid0"),
                   new EquString(dlg, "rho_descr", app.getCoeffDescr(nEq, "phid0")));
        }

        // Interfacial properties
        if (app.getProp("interfacial").equals("on")) {
           // Both radios set gctype, to "n" or "d", and each enables only its own edits; for the
           // gas phase the "d" choice also enables the rhog edit.
           EquRadio r1, r2;
           r1 = new EquRadio(dlg, "n_radio", "gctype", "n", "");
           r2 = new EquRadio(dlg, "gas_radio", "gctype", "d", "");
           addRow(row++, null, r1,
                  new EquString(dlg, "n_string", "#<html>n<sub>0</sub>"),
                  new EquEdit(dlg, "n_edit", "n0"),
                  new EquString(dlg, "n_descr", app.getCoeffDescr(nEq, "n0")));
           addRow(row++, null, r2,
                  new EquString(dlg, "d_string", "#d"),
                  new EquEdit(dlg, "d_edit", "diam"),
                  new EquString(dlg, "d_descr", app.getCoeffDescr(nEq, "diam")));
           if (gasPhase) {
              addRow(row++, null, null,
                     new EquString(dlg, "rhog_string", "#<html>"+'\u03c1'+"<sub>g</sub>"),
                     new EquEdit(dlg, "rhog_edit", "rhog0"),
                     new EquString(dlg, "rhog_descr", app.getCoeffDescr(nEq, "rhog0")));
              r2.setEnableControls(new String[] {"d_edit", "rhog_edit"});
        } else {
              r2.setEnableControls(new String[] {"d_edit"});
        }
	r1.setEnableControls(new String[] {"n_edit"});
      }

      // Velocity profile
      row = trow;
      // Velocity rows exist only for the gas phase, and the w row only when sDimMax exceeds 2.
      if (gasPhase) {
        addRow(row++, null, null,
               new EquString(dlg, "u_string", "#<html>u<sub>g</sub><sup>0</sup>"),
               new EquEdit(dlg, "u_edit", "ug0"),
               new EquString(dlg, "u_descr", app.getCoeffDescr(nEq, "ug0")));
        addRow(row++, null, null,
               new EquString(dlg, "v_string", "#<html>v<sub>g</sub><sup>0</sup>"),
               new EquEdit(dlg, "v_edit", "vg0"),
               new EquString(dlg, "v_descr", app.getCoeffDescr(nEq, "vg0")));
        if (sDimMax > 2)
        addRow(row++, null, null,
               new EquString(dlg, "w_string", "#<html>w<sub>g</sub><sup>0</sup>"),
               new EquEdit(dlg, "w_edit", "wg0"),
               new EquString(dlg, "w_descr", app.getCoeffDescr(nEq, "wg0")));
      }

      row = trow;
      // The source label's subscript is rho for the gas phase and phi for the dispersed phase.
      String nsym = gasPhase ? "\u03c1" : "\u0278";
      // The cast requires getEqu(nEq) to be a Twophase_Bnd; src[1] is read only when interfacial
      // is on.
      String[] src = ((Twophase_Bnd)app.getEqu(nEq)).getSourceNames();
      addRow(row++, null, null,
             new EquString(dlg, "Nr_string", "#<html>N<sub>"+nsym+"</sub>"),
             new EquEdit(dlg, "Nr_edit", src[0]),
             new EquString(dlg, "Nr_descr", app.getCoeffDescr(nEq, src[0])));
      if (app.getProp("interfacial").equals("on")) {
        addRow(row++, null, null,
               new EquString(dlg, "Nn_string", "#<html>N<sub>n</sub>"),
               new EquEdit(dlg, "Nn_edit", src[1]),
               new EquString(dlg, "Nn_descr", app.getCoeffDescr(nEq, src[1])));
      }

      // The "uvg" list is registered only for the gas phase, the only case that creates velocity
      // controls.
      if (gasPhase) {
        FlStringList l = new FlStringList(new String[] {"u_string", "u_edit", "u_descr",
                                                        "v_string", "v_edit", "v_descr",
                                                        "Name", "Value", "Description"});
        if (sDimMax > 2)
           l.addAll(new String[] {"w_string", "w_edit", "w_descr"});
        // The Unit header is added to each show list only when the dialog has units.
        if (dlg.hasUnits())
           l.add("Unit");
        tlist.setShowControls("uvg", l.toArray());
      }

      //  Transport Equation Coefficients
      FlStringList l = new FlStringList(new String[] {"rho_string", "rho_edit", "rho_descr", "Name", "Value", "Description"});
      if (app.getProp("interfacial").equals("on")) {
        l.addAll(new String[] {"n_string", "n_edit", "n_descr", "n_radio", "gas_radio", "d_string", "d_edit", "d_descr"});
        if (gasPhase)
           l.addAll(new String[] {"rhog_string", "rhog_edit", "rhog_descr"});
      }
      if (dlg.hasUnits())
         l.add("Unit");
      tlist.setShowControls("C", l.toArray());

      // Source terms
      FlStringList l2 = new FlStringList(new String[] {"Nr_string", "Nr_edit", "Nr_descr", "Name", "Value", "Description"});
      if (app.getProp("interfacial").equals("on"))
        l2.addAll(new String[] {"Nn_string", "Nn_edit", "Nn_descr"});
      if (dlg.hasUnits())
         l2.add("Unit");
      tlist.setShowControls("N", l2.toArray());
   }

}
