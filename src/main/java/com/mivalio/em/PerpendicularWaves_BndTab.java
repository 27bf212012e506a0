/*
 * Builds the "Conditions" tab of the boundary dialog. If the mode uses the three-component
 * equation, the tab has a boundary-condition list, a wave-type list, and edit rows for Js, η, Es
 * (in E-field mode only) and the source point. Each list choice is wired to the controls it
 * enables. Otherwise the tab shows two radio rows, one for boundary types and one for border
 * types.
 */
package com.mivalio.em;

import com.mivalio.api.client.EquControl;
import com.mivalio.api.client.EquDiffValuesRadio;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.EquListbox;
import com.mivalio.api.client.EquString;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.client.UpdateDomainDiffValues;
import com.mivalio.api.server.ApplMode;

public class PerpendicularWaves_BndTab
  extends EquTab
{
  public PerpendicularWaves_BndTab(EquDlg dlg, ApplMode appl)
  {
    super(dlg, "coefficients_tab", "Conditions", "Boundary_conditions");

    if (((PerpendicularWaves)appl).threeCompEquation())
    {
      addCoefficientRows(dlg, appl);
    }
    else {
      int row = 0;

      String[][] btypes = appl.getValidBoundaryTypes("type");
      String[][] ctypes = appl.getValidBorderTypes("type");
      // Only the first element of each of the two returned rows is passed, and the last argument
      // is the dimension count minus one.
      addRow(row++, new EquDiffValuesRadio(dlg, "type_radio_bnd", "type", btypes[0][0], btypes[1][0], appl, appl.getNSDims() - 1), null, (EquControl) null, null);

      addRow(row++, new EquDiffValuesRadio(dlg, "type_radio_cont", "type", ctypes[0][0], ctypes[1][0], appl, appl.getNSDims() - 1), null, (EquControl) null, null);
    }
  }

  private void addCoefficientRows(EquDlg dlg, ApplMode appl)
  {
    int row = 0;

    int sd = appl.getSDimMax();
    // ncomp is fixed at 3 for Js and Es, while the source point gets sd edits; for example, sd = 2
    // gives Js_edit1 to Js_edit3 but only srcpnt_edit1 and srcpnt_edit2.
    int ncomp = 3;
    String[] jsEnable = new String[ncomp];
    String[] pntEnable = new String[sd];

    String[][] btypes = appl.getValidBoundaryTypes("type");
    EquListbox listbox = new EquListbox(dlg, "type_list_boundary", "type", 0, 0, btypes[0], btypes[1], new UpdateDomainDiffValues(dlg, appl, sd - 1));

    addRow(row++, null, "Boundary_condition:", listbox, null);
    // This extra increment leaves an empty row between the condition list and the wave-type row.
    row++;

    String[][] wtypes = appl.getValidBoundaryTypes("wavetype");
    EquListbox listboxwavetype = new EquListbox(dlg, "wavetype_list", "wavetype", wtypes[0], wtypes[1]);

    addRow(row++, null, new EquString(dlg, "wavetype_str", "Wave_type:"), null, listboxwavetype, null);

    addHeaders(row++, new String[] { null, "Quantity", null, "Value/Expression", "Description" });

    EquEdit[] jsedit = new EquEdit[ncomp];
    for (int ii = 0; ii < ncomp; ii++) {
      // Each edit is bound to one component index of the Js0 coefficient.
      jsedit[ii] = new EquEdit(dlg, "Js_edit" + (ii + 1), "Js0", new int[] { ii });
    }

    addRow(row++, null, "#<html><b>J</b><sub>s", jsedit, appl.getCoeffDescr(sd - 1, "Js0"));

    addRow(row++, null, "#η", new EquEdit(dlg, "eta_edit", "eta"), appl.getCoeffDescr(sd - 1, "eta"));

    boolean efield = ((RfApplMode)appl).isEfield();
    if (efield)
    {
      EquEdit[] esedit = new EquEdit[3];
      for (int ii = 0; ii < ncomp; ii++) {
        esedit[ii] = new EquEdit(dlg, "Es_edit" + (ii + 1), "Es", new int[] { ii });
      }

      addRow(row++, null, "#<html><b>E</b><sub>s", esedit, appl.getCoeffDescr(sd - 1, "Es"));
    }

    EquEdit[] srcpntedit = new EquEdit[sd];
    for (int ii = 0; ii < sd; ii++) {
      srcpntedit[ii] = new EquEdit(dlg, "srcpnt_edit" + (ii + 1), "srcpnt", new int[] { ii });
    }

    addRow(row++, null, "#<html><b>r</b><sub>0", srcpntedit, appl.getCoeffDescr(sd - 1, "srcpnt"));

    // These names must be the same as those given to the edits above, because setEnableControls
    // refers to controls by name.
    for (int ii = 0; ii < ncomp; ii++) {
      jsEnable[ii] = ("Js_edit" + (ii + 1));
    }
    for (int ii = 0; ii < sd; ii++) {
      pntEnable[ii] = ("srcpnt_edit" + (ii + 1));
    }
    listbox.setEnableControls("Js", jsEnable);
    listbox.setEnableControls("SC", new String[] { "wavetype_list" });
    // The source-point edits are enabled only when the wave type is cyl.
    listboxwavetype.setEnableControls("cyl", pntEnable);
    if (efield)
    {
      // The Es edits exist only in E-field mode, so only this branch lists them for IM and sIM.
      listbox.setEnableControls("IM", new String[] { "impedance_tab", "Es_edit1", "Es_edit2", "Es_edit3" });

      listbox.setEnableControls("sIM", new String[] { "eta_edit", "Es_edit1", "Es_edit2", "Es_edit3" });
    }
    else
    {
      listbox.setEnableControls("IM", new String[] { "impedance_tab" });
      listbox.setEnableControls("sIM", new String[] { "eta_edit" });
    }
  }
}
