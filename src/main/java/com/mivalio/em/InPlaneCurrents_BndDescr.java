/*
 * Produces the HTML formula shown in a dialog for the boundary condition type that is selected.
 * update reads the type of the first selected boundary, or uses "dummy" when nothing is selected.
 * It rebuilds the text only when that type differs from oldType, which it remembers between calls.
 */
package com.mivalio.em;

import com.mivalio.api.client.EquDescription;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Equ;
import com.mivalio.api.server.SDim;

public class InPlaneCurrents_BndDescr extends EquDescription {

  private ApplMode app;
  private EquDlg dlg;
  private String oldType;
  
  public InPlaneCurrents_BndDescr(ApplMode app, EquDlg dlg) {
    super(1);
    this.app = app;
    this.dlg = dlg;
  }

  
  public void update() {
    String curtext = "dummy";
    Equ vectorEqu = dlg.getLocalEqu();
    int[] sel = dlg.getSelInd();
    // The out-of-plane name, converted by SDim.getPhi, is used as the subscript of H.
    String sdim = SDim.getPhi(app.getSDim().getOutOfPlane());
    String[] sDims = app.getSDim().sDimCompute();
    
    if (sel.length > 0)
      curtext =  vectorEqu.get("type").get(sel[0]).get();
    
    if (!curtext.equals(oldType)) {
      String descrtext = "";
      // This prefix renders as a bold n followed by the multiplication sign, giving the n×
      // operator.
      String eqn = "<b>n</b>\u00d7";
      
      if (curtext.equals("(E)")) 
        descrtext += eqn + "<b>E</b> = " + eqn + "<b>E</b><sub>0";
      if (curtext.equals("(Ev)")) 
        descrtext += eqn + "<b>E</b>" +
                     " + <b>n</b>\u00d7(<b>v</b>\u00d7<b>B</b>)" +
                     " = " + eqn + "<b>E</b><sub>0";
      if (curtext.equals("(Etot)")) 
        descrtext += eqn + "<b>E</b>" +
                     " + <b>n</b>\u00d7(<b>v</b>\u00d7<b>B</b>)" +
                     " + <b>n</b>\u00d7\u03c3<sup>-1</sup><b>J</b><sup>e</sup>" +
                     " = " + eqn + "<b>E</b><sub>0";
      if (curtext.equals("(tE0)")) 
        descrtext += eqn + "<b>E</b>" + " = 0";
      if (curtext.equals("(cont)")) 
        descrtext += eqn + "(<b>E</b><sub>1</sub> - <b>E</b><sub>2</sub>)" + " = 0";
      if (curtext.equals("(H)")) 
        descrtext += "H<sub>" + sdim + "</sub> = " + "H<sub>0" + sdim + "</sub>";
      if (curtext.equals("(H0)")) 
        descrtext += "H<sub>" + sdim + "</sub> = " + "0";
      if (curtext.equals("(IM)")) 
        descrtext += "-" + eqn + "<b>E</b>" + 
                     " + (\u03bc<sub>0</sub>\u03bc<sub>r</sub>/(\u03b5<sub>0</sub>\u03b5<sub>r</sub> - j\u03c3/\u03c9))<sup>1/2</sup>" + 
                     "H<sub>" + sdim + "</sub> = " + "0";
      if (curtext.equals("(ax)")) 
        descrtext += sDims[0] + " = " + "0";

      // A type that matches none of the branches, including "dummy", sets an empty formula.
      setEqu(new String[] {descrtext});
      oldType = curtext;
    }
  }
}
