/*
 * Builds the mass-transfer tab with a model list at the top, a header row, and coefficient rows
 * whose set depends on flowType, then maps the list values "twofilm" and "userdef" to the rows
 * each one shows. For "bubbly" the two-film rows are H, k and c; for any other flowType they are
 * k, cd, cc and M. The user-defined rate row sits in the first value row under the two-film rows,
 * so only the show rules keep the two apart.
 */
package com.mivalio.cfd;

import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.EquListbox;
import com.mivalio.api.client.EquString;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.server.ApplMode;
import com.mivalio.util.FlStringList;

public class BubblyFlow_MassTab extends EquTab {
  public BubblyFlow_MassTab(EquDlg dlg, ApplMode mode, String flowType) {
    super(dlg, "mass", "Mass_Transfer", "Mass_transfer_model");
    int sDimMax = mode.getSDimMax();
    byte row = 0;
    // flowType is compared with equals, so it must be non-null; any text other than exactly
    // "bubbly" selects the second layout and the dc label.
    boolean bubbly = flowType.equals("bubbly");
    String[][] massTypes = mode.appSpec().getValidValues(mode, sDimMax, "masstype", 0);
    EquListbox massList = new EquListbox(dlg, "mass_list", "masstype", massTypes[0], massTypes[1]);
    this.addRow(row++, null, null, massList, null);
    // The list is in row 0, the headers in row 1 and userDefRow is 2. For bubbly flow H goes in 2,
    // k in 3 and c in 4; otherwise k goes in 2, cd in 3, cc in 4 and M in 5.
    int headerRow = row++;
    this.addHeaders(headerRow, new EquString[]{null, null, new EquString(dlg, "Name", "Quantity"),
        new EquString(dlg, "Value", "Value/Expression"), new EquString(dlg, "Unit", "Unit"),
        new EquString(dlg, "Description", "Description")});
    int userDefRow = row;
    if (bubbly) {
      this.addRow(row++, null, null, new EquString(dlg, "H_string", "#H"),
          new EquEdit(dlg, "H_edit", "henry"),
          new EquString(dlg, "H_descr", mode.getCoeffDescr(sDimMax, "henry")));
    }

    this.addRow(row++, null, null, new EquString(dlg, "k_string", "#k"),
        new EquEdit(dlg, "k_edit", "kc"),
        new EquString(dlg, "k_descr", mode.getCoeffDescr(sDimMax, "kc")));
    if (bubbly) {
      this.addRow(row++, null, null, new EquString(dlg, "c_string", "#c"),
          new EquEdit(dlg, "c_edit", "c"),
          new EquString(dlg, "c_descr", mode.getCoeffDescr(sDimMax, "c")));
    } else {
      this.addRow(row++, null, null, new EquString(dlg, "cd_string", "#<html>c<sub>d</sub>"),
          new EquEdit(dlg, "cd_edit", "concd"),
          new EquString(dlg, "cd_descr", mode.getCoeffDescr(sDimMax, "concd")));
      this.addRow(row++, null, null, new EquString(dlg, "cc_string", "#<html>c<sub>c</sub>"),
          new EquEdit(dlg, "cc_edit", "concc"),
          new EquString(dlg, "cc_descr", mode.getCoeffDescr(sDimMax, "concc")));
      this.addRow(row++, null, null, new EquString(dlg, "M_string", "#M"),
          new EquEdit(dlg, "M_edit", "M"),
          new EquString(dlg, "M_descr", mode.getCoeffDescr(sDimMax, "M")));
    }

    // The user-defined row shares the first value row with the two-film model rows.
    String massTransferLabel = bubbly ? "#<html>m<sub>gl</sub>" : "#<html>m<sub>dc</sub>";
    this.addRow(userDefRow, null, null, new EquString(dlg, "m_string", massTransferLabel),
        new EquEdit(dlg, "m_edit", "masstransud"),
        new EquString(dlg, "m_descr", mode.getCoeffDescr(sDimMax, "masstransud")));
    // The header labels and, with units, the Unit column are appended to each group, so the
    // headers appear whichever model is chosen.
    FlStringList twoFilmControls = new FlStringList(new String[]{"k_string", "k_edit", "k_descr"});
    if (bubbly) {
      twoFilmControls.add(new String[]{"H_string", "H_edit", "H_descr", "c_string", "c_edit", "c_descr"});
    } else {
      twoFilmControls.add(new String[]{"cd_string", "cd_edit", "cd_descr", "cc_string", "cc_edit", "cc_descr", "M_string", "M_edit", "M_descr"});
    }

    twoFilmControls.add(new String[]{"Name", "Value", "Description"});
    if (dlg.hasUnits()) {
      twoFilmControls.add("Unit");
    }

    massList.setShowControls("twofilm", twoFilmControls.toArray());
    // The user-defined group shows only the rate row and the headers, which hides whichever
    // two-film row shares its row.
    FlStringList userDefControls = new FlStringList(new String[]{"m_string", "m_edit", "m_descr"});
    userDefControls.add(new String[]{"Name", "Value", "Description"});
    if (dlg.hasUnits()) {
      userDefControls.add("Unit");
    }

    massList.setShowControls("userdef", userDefControls.toArray());
  }
}
