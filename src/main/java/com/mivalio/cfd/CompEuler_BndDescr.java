/*
 * Shows the condition of the selected boundaries as one formatted equation line, chosen by the
 * boundary type.
 */
package com.mivalio.cfd;

import com.mivalio.api.client.EquDescription;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.Equ;

public class CompEuler_BndDescr extends EquDescription {
  private ApplMode app;
  
  private EquDlg dlg;
  
  /**
   * Type displayed last. It is null before the first update, so the first call always sets the
   * text.
   */
  private String oldType;
  
  public CompEuler_BndDescr(ApplMode app, EquDlg dlg) {
    super(1);
    this.app = app;
    this.dlg = dlg;
  }
  
  /**
   * Reads the type of the first selected group only. With no selection, or no type coefficient,
   * the type is "dummy", which matches no case and gives empty text. The text is rebuilt only when
   * the type differs from oldType.
   */
  public void update() {
    String type = "dummy";
    Equ local = this.dlg.getLocalEqu();
    int[] ind = this.dlg.getSelInd();
    this.app.getNSDims();
    String[] d = this.app.getDim();
    String rho = d[0];
    String u = d[1];
    String v = d[2];
    String p = d[3];
    if (ind.length > 0) {
      Coeff cf = local.get("type");
      if (cf != null) {
        type = cf.get(ind[0]).get();
      } else {
        type = "dummy";
      } 
    } 
    if (!type.equals(this.oldType)) {
      String[] text = { "" };
      if (type.equals("(ruvp)")) {
        text[0] = new StringBuffer().append(text[0]).append("").append(rho).append(" = ").append('\u03c1').append("<sub>0</sub>, ").append(u).append(" = u<sub>0</sub>, ").append(v).append(" = v<sub>0</sub>, ").append(p).append(" = p<sub>0</sub>").toString();
      } else if (type.equals("(slip)")) {
        text[0] = new StringBuffer().append(text[0]).append("<b>n</b>\u2219<b>u</b> = 0").toString();
      } else if (type.equals("(neutral)")) {
        text[0] = new StringBuffer().append(text[0]).append("No conditions").toString();
      } else if (type.equals("(ax)")) {
        // Names the first computed space coordinate, giving for example "r = 0".
        text[0] = new StringBuffer().append(text[0]).append(this.app.getSDim().sDimCompute()[0]).append(" = 0").toString();
      } 
      setEqu(text);
      this.oldType = type;
    } 
  }
}
