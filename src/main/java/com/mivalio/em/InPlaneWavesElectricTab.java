/*
 * Builds the material-properties tab, where two radio buttons in the "matparams" group choose
 * between specifying a refractive index and specifying εr-based properties with the electric
 * constitutive-relation options. Rows are placed through a running row counter. Each radio button
 * is given the control names it enables, so selecting one activates its own edits.
 */
package com.mivalio.em;

import com.mivalio.api.Anisotropy;
import com.mivalio.api.ConstitutiveRelationElectric;
import com.mivalio.api.Em_Util;
import com.mivalio.api.client.EquControl;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.EquRadio;
import com.mivalio.api.client.LibEquTab;
import com.mivalio.api.server.ApplMode;
import com.mivalio.util.FlStringList;

public class InPlaneWavesElectricTab extends LibEquTab
{
  public InPlaneWavesElectricTab(EquDlg dlg, ApplMode mode, int n, String maldescr, String extenddescr)
  {
    super(dlg, maldescr, extenddescr, "Material_properties", "material");

    FlStringList enableControls = new FlStringList();
    int row = 0;
    int dimm = mode.getSDimMax();

    // The n radio button only enables n_edit.
    EquRadio nrad = new EquRadio(dlg, "matparams_radio_n", "matparams", "n", "Specify_material_properties_in_terms_of_refractive_index");

    // The three lists collect control names for the εr edits, the P edits and the Dr edits. The
    // lists feed both the indented constitutive-relation layout and the enable list.
    FlStringList[] matpr = new FlStringList[3];
    for (int i = 0; i < matpr.length; i++) {
      matpr[i] = new FlStringList();
    }
    addHeaders(row++, new String[] { "Quantity", null, null, "Value/Expression", "Description" });

    addRow(row++, nrad, null, (EquControl)null, null);

    row = Anisotropy.addEdits(this, mode, dlg, dimm, n, row, "n", "#n", true, "");

    EquRadio epsrad = new EquRadio(dlg, "matparams_radio_epsr", "matparams", "epsr", "Specify_material_properties_in_terms_of_epsr_sigma_mur");

    addRow(row++, epsrad, null, (EquControl)null, null);

    // Reserves the row below the εr radio for the constitutive-relation choices passed to
    // addIndentedEdits, and skips one more row before the edits.
    int indent = row++;

    row++;
    matpr[0] = Anisotropy.addEdits(this, mode, dlg, dimm, n, row, "epsilonr", "#<html>ε<sub>r");

    // One edit per component, each bound to component index i of P. The same pattern is used for
    // Dr below.
    EquEdit[] pedits = new EquEdit[n];
    for (int i = 0; i < n; i++) {
      pedits[i] = new EquEdit(dlg, "P_edit" + (i + 1), "P", new int[] { i });
    }
    matpr[1] = Em_Util.addEditRow(row, this, dlg, "P", "#<html><b>P", pedits, mode.getCoeffDescr(dimm, "P"));

    row++;
    EquEdit[] dedits = new EquEdit[n];
    for (int i = 0; i < n; i++) {
      dedits[i] = new EquEdit(dlg, "Dr_edit" + (i + 1), "Dr", new int[] { i });
    }
    matpr[2] = Em_Util.addEditRow(row++, this, dlg, "Dr", "#<html><b>D</b><sub>r", dedits, mode.getCoeffDescr(dimm, "Dr"));

    String elecProp = ConstitutiveRelationElectric.Instance().getConstrelVar();
    // The three control-name groups are tied to the constitutive-relation radios placed at the
    // reserved indent row.
    ConstitutiveRelationElectric.Instance().addIndentedEdits(this, dlg, matpr[0].toArray(), matpr[1].toArray(), matpr[2].toArray(), indent);

    String[] nEnable = { "n_edit" };
    // The εr radio enables the tensor, scalar and general constitutive radios (named from the
    // relation variable plus "_radio_" plus the type), the magnetic tab, and every collected edit.
    enableControls.addAll(new String[] { elecProp + "_radio_" + ConstitutiveRelationElectric.Instance().getTensorType(), elecProp + "_radio_" + ConstitutiveRelationElectric.Instance().getScalarType(), elecProp + "_radio_" + ConstitutiveRelationElectric.Instance().getGeneralType(), "magnetic_tab" });
    enableControls.addAll(matpr[0].toArray());
    enableControls.addAll(matpr[1].toArray());
    enableControls.addAll(matpr[2].toArray());
    nrad.setEnableControls(nEnable);
    epsrad.setEnableControls(enableControls.toArray());
  }
}
