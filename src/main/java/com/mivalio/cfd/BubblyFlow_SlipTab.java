/*
 * Builds the slip-model tab. Two radios in group "sliptype" choose homogeneous flow or a
 * pressure/drag balance, and only the latter shows the drag list, headers and bubble diameter row.
 * The drag list then shows surface tension for "large", a user-defined drag coefficient for
 * "userdef", and neither for "small".
 */
package com.mivalio.cfd;

import com.mivalio.api.client.EquControl;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.EquListbox;
import com.mivalio.api.client.EquRadio;
import com.mivalio.api.client.EquString;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.server.ApplMode;
import com.mivalio.util.FlStringList;

public class BubblyFlow_SlipTab extends EquTab {
  public BubblyFlow_SlipTab(EquDlg dlg, ApplMode mode) {
    super(dlg, "slip", "Slip_Model", "Slip_model");
    int sDimMax = mode.getSDimMax();
    byte row = 0;
    EquRadio homogeneousRadio = new EquRadio(dlg, "uslip_radio", "sliptype", "uslip0", "Homogeneous_flow");
    EquRadio pressureRadio = new EquRadio(dlg, "pressure_radio", "sliptype", "pressure", "Pressure/drag_balance");
    this.addRow(row++, homogeneousRadio, null, (EquControl) null, null);
    this.addRow(row++, pressureRadio, null, (EquControl) null, null);
    // The two arrays are parallel by index, so "small" pairs with the Hadamard-Rybczynski label
    // and "userdef" with the user-defined label.
    String[][] dragTypes = new String[][]{{"small", "large", "userdef"}, {"Small_spherical_bubbles(Hadamard-Rybczynski)", "Large_bubbles", "User_defined_drag_coefficient"}};
    EquListbox dragList = new EquListbox(dlg, "drag_list", "dragtype", dragTypes[0], dragTypes[1]);
    this.addRow(row++, dragList, null, (EquControl) null, null);
    // The radios take rows 0 and 1 and the drag list row 2, so the headers go in row 3, the
    // diameter in row 4, and sigma and Cd both in row 5, since row is not incremented after sigma.
    int headerRow = row++;
    this.addHeaders(headerRow, new EquString[]{null, null, new EquString(dlg, "NameS", "Quantity"), new EquString(dlg, "ValueS", "Value/Expression"), new EquString(dlg, "UnitS", "Unit"), new EquString(dlg, "DescriptionS", "Description")});
    this.addRow(row++, null, null, new EquString(dlg, "db_string", "#<html>d<sub>b</sub>"), new EquEdit(dlg, "db_edit", "diam"), new EquString(dlg, "db_descr", mode.getCoeffDescr(sDimMax, "diam")));
    // Surface tension and drag coefficient share one row; the drag type decides which is shown.
    this.addRow(row, null, null, new EquString(dlg, "sigma_string", "#<html>\u03c3"), new EquEdit(dlg, "sigma_edit", "sigma"), new EquString(dlg, "sigma_descr", mode.getCoeffDescr(sDimMax, "sigma")));
    this.addRow(row++, null, null, new EquString(dlg, "Cd_string", "#<html>C<sub>d</sub>"), new EquEdit(dlg, "Cd_edit", "Cdud"), new EquString(dlg, "Cd_descr", mode.getCoeffDescr(sDimMax, "Cdud")));
    // The drag list, headers and diameter row are grouped under the pressure radio so they appear
    // together; only this radio gets a show list, and UnitS is added only when the dialog has
    // units.
    FlStringList pressureControls = new FlStringList(new String[]{"drag_list", "NameS", "ValueS", "DescriptionS", "db_string", "db_edit", "db_descr"});
    if (dlg.hasUnits()) {
      pressureControls.add("UnitS");
    }

    pressureRadio.setShowControls(pressureControls.toArray());
    dragList.setShowControls("large", new String[]{"sigma_string", "sigma_edit", "sigma_descr"});
    dragList.setShowControls("userdef", new String[]{"Cd_string", "Cd_edit", "Cd_descr"});
  }
}
