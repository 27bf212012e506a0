package com.mivalio.sme;

import com.mivalio.api.client.EquControl;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquListbox;
import com.mivalio.api.client.EquString;
import com.mivalio.api.client.UpdateEquControl;
import com.mivalio.api.server.Coeff;
import com.mivalio.util.FlStringUtil;

/**
 * A label that follows the coordinate system chosen in a list box: texts[0] while it is one of
 * the fixed systems (or none is chosen), texts[1] while it is another (local) system.
 */
public class DynamicCoordString extends UpdateEquControl {
  private final EquListbox coordList;
  private final String[] fixed;
  private final String[] texts;

  public DynamicCoordString(EquDlg dlg, EquListbox coordList, String[] fixed, String[] texts) {
    this.coordList = coordList;
    this.fixed = fixed;
    this.texts = texts;
  }

  public void update(EquControl control, int index) {
    Coeff c = coordList.getCoeff();
    String sys = c == null ? "" : (index < 0 ? c.getDefault() : c.get(index)).getPlain(0, 0);
    ((EquString) control).setText(FlStringUtil.contains(fixed, sys) ? texts[0] : texts[1]);
  }
}
