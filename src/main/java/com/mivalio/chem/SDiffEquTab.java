/*
 * Builds an equation-dialog tab with one partial molar enthalpy editor per species for one mode.
 * The tab is shown only when the selected domain's sdiff setting names that mode. The constructor
 * fixes nspecies from the mode's variable names, and equ2Dlg uses that count to pad stored Hp
 * values to full length.
 */
package com.mivalio.chem;

import com.mivalio.api.client.EquControl;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.EquFrame;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.client.EquUnit;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.Equ;
import com.mivalio.api.server.Fem;
import com.mivalio.util.CoreUtil;
import com.mivalio.util.FlStringUtil;

public class SDiffEquTab extends EquTab {
  private EquFrame frame;
  private String massAbbrev;
  private int nspecies;

  public SDiffEquTab(EquDlg f, ApplMode mode) {
    super(f, "sdiff_" + mode.getAbbrev() + "_tab",
          "sdiff_" + mode.getAbbrev() + "_tab", null);
    frame = f;
    massAbbrev = mode.getAbbrev();
    // For NernstPl the first variable name is removed before counting, so nspecies is one less
    // than the number of variables.
    String[] dim = mode instanceof NernstPl ? FlStringUtil.removeString(mode.getDim(),
                                                             0) : mode.getDim();
    nspecies = dim.length;
    Fem fem = CoreUtil.getCurrFem();

    int row = 0;
    getMiddlePanel().setNormalInsets();
    addHeaders(row, new String[] { "Quantity", null, null, "Value/Expression",
               "Description" });
    row++;
    for (int i = 0; i < nspecies; i++) {
      String is = "_" + massAbbrev + "_" + i;
      // Each editor is bound to index i of Hp, so every Hp value needs at least nspecies entries.
      EquEdit et = new EquEdit(f, "Hp_edit" + is, "Hp", new int[] { i });
      EquUnit unit = new EquUnit(f, "unit_string" + is, "#<html>" +
                                 fem.getUnit("enthalpy"),
                                 et.getTag(), getBaseDim("enthalpy"));
      String expl = "Partial_molar_enthalpy_C#" + dim[i];
      addRow(row++, null, "#<html>H<sub>p," + dim[i] + "</sub>", et, unit, expl);
    }
  }

  public boolean isVisible() {
    if (massAbbrev == null) {
      return super.isVisible();
    }
    if (!super.isVisible()) {
      return false;
    }

    // Selected mass transport physics
    int[] selind = frame.getSelInd();
    // Visibility follows only the first selected domain. The tab shows when the first entry of
    // that domain's sdiff value equals this mode's abbreviation, and all controls are toggled to
    // match. With nothing selected the tab hides.
    if (selind.length > 0) {
      boolean visible = frame.getLocalEqu().get("sdiff").get(selind[0]).
          getPlain(0, 0).equals(massAbbrev);

      EquControl[] controls = getEquControls();
      for (int i = 0; i < controls.length; i++) {
        controls[i].setVisible(visible);
      }
      return visible;

    }
    else {
      return false;
    }

  }

  public void update() {
    if (isVisible()) {
      super.update();
    }
  }

  /**
   * Pads each Hp value shorter than nspecies with "0" so that every editor index exists; stored
   * {a, b} with nspecies 4 becomes {a, b, 0, 0}. Longer values are left unchanged, and the given
   * equ is changed in place and returned.
   */
  public Equ equ2Dlg(Equ equ) {
    Coeff c = equ.get("Hp");

    for (int i = 0; i < c.length(); i++) {
      int n = c.get(i).length();
      if (n < nspecies) {
        String[] sa = new String[nspecies];
        for (int j = 0; j < n; j++) {
          sa[j] = c.get(i).getPlain(j, 0);
        }
        for (int j = n; j < nspecies; j++) {
          sa[j] = "0";
        }
        c.set(i, new CoeffValue(sa));
      }
    }

    return equ;
  }

}
