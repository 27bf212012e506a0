/*
 * Builds the HTML boundary-condition text shown in the equation dialog. It reads the boundary
 * "type" coefficient of the first selected entity for the species named by the selected tab. Each
 * type gets its own formula, and convective-velocity terms are added unless the mode is pseudo.
 * The last type and tab are cached so repeated updates with the same selection do nothing.
 */
package com.mivalio.chem;

import com.mivalio.api.client.EquDescription;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.Equ;
import com.mivalio.controls.FlLocale;
import com.mivalio.util.FlStringUtil;

public class MaxwStef_BndDescr extends EquDescription {

  private ChemApplMode app;
  private EquDlg dlg;
  private String oldType;
  private String oldTabname;

  public MaxwStef_BndDescr(ChemApplMode app1, EquDlg dlg1) {
    super(1);
    this.app = app1;
    this.dlg = dlg1;
  }

  public void update() {
    String type = "dummy";
    String tabname = this.dlg.getSelectedTab();
    Equ equ = this.dlg.getLocalEqu();
    int[] sel_ind = this.dlg.getSelInd();
    // Starts at 1 so that adding the species index yields a 1-based number for the subscript.
    int eind = 1;
    boolean isPseudo = this.app.isPseudo();

    if (sel_ind.length>0) {
      Coeff c = equ.get("type");
      if (c != null) {
        // The species is found from the tab name after its first two characters. For example, a
        // match with getDim()[1] gives eind 2, and component 1 of the type is read.
        eind += FlStringUtil.indexOf(this.app.getDim(),
                                     tabname.substring(2));
        // A negative index gives eind < 1, and the update stops, leaving the old text.
        if (eind < 1)
          return;
        type = c.get(sel_ind[0]).get(eind-1);
      }
      else
        type = "dummy";
    }

    // On the first call oldType is null, so text is always built once.
    if (type.equals(oldType) && tabname.equals(oldTabname))
      return;

    String txt = "";
    // The localized tab name is the symbol used in each formula.
    String phase = FlLocale.getString(tabname);

    if (type.equals("(N)")) {
      txt += "-<b>n</b>\u2219<b>N</b> = n<sub>0</sub>; <b>N</b> = -\u03C1"+phase
        + '\u03A3' + "<sub>k</sub><I>D</I><sub>" + String.valueOf(eind)
        + "k</sub>" + "(" + '\u2207' + "x<sub>k</sub>+(x<sub>k</sub>-w<sub>k</sub>)"
        + '\u2207' + "p/p)" + "+D<sup>T</sup>" + '\u2207' + "T/T";
      if (!isPseudo)
        txt += "+\u03C1"+phase+"<b>u</b>";
    }
    else if (type.equals("(N0)")) {
      txt += "<b>n</b>\u2219<b>N</b> = 0; <b>N</b> = -\u03C1"+phase
        + '\u03A3' + "<sub>k</sub><I>D</I><sub>" + String.valueOf(eind)
        + "k</sub>" + "(" + '\u2207' + "x<sub>k</sub>+(x<sub>k</sub>-w<sub>k</sub>)"
        + '\u2207' + "p/p)" + "+D<sup>T</sup>" + '\u2207' + "T/T";
      if (!isPseudo)
        txt += "+\u03C1"+phase+"<b>u</b>";
    }
    else if (type.equals("(cont)")) {
      txt += "<b>n</b>\u2219(<b>N<sub>1</sub>-N<sub>2</sub></b>) = 0; " +
        "<b>N<sub>i</sub></b> = -\u03C1"+phase
        + '\u03A3' + "<sub>k</sub><I>D</I><sub>ik</sub>"
        + "(" + '\u2207' + "x<sub>k</sub>+(x<sub>k</sub>-w<sub>k</sub>)"
        + '\u2207' + "p/p)" + "+D<sub>i</sub><sup>T</sup>" + '\u2207' + "T/T";
      if (!isPseudo)
        txt += "+\u03C1"+phase+"<sub>i</sub><b>u</b><sub>i</sub>";
    }
    else if (type.equals("(dN)")) {
      txt += "-<b>n</b>\u2219(<b>N<sub>1</sub>-N<sub>2</sub></b>) = n<sub>0</sub>; " +
        "<b>N<sub>i</sub></b> = -\u03C1"+phase
        + '\u03A3' + "<sub>k</sub><I>D</I><sub>ik</sub>"
        + "(" + '\u2207' + "x<sub>k</sub>+(x<sub>k</sub>-w<sub>k</sub>)"
        + '\u2207' + "p/p)" + "+D<sub>i</sub><sup>T</sup>" + '\u2207' + "T/T";
      if (!isPseudo)
        txt += "+\u03C1"+phase+"<sub>i</sub><b>u</b><sub>i</sub>";
    }
    else if (type.equals("(Nc)")) {
      txt += "<b>n</b>\u2219(-\u03C1"+phase
        + '\u03A3' + "<sub>k</sub><I>D</I><sub>" + String.valueOf(eind)
        + "k</sub>" + "(" + '\u2207' + "x<sub>k</sub>+(x<sub>k</sub>-w<sub>k</sub>)"
        + '\u2207' + "p/p)" + "+D<sup>T</sup>" + '\u2207' + "T/T) = 0";
    }
    else if (type.equals("(C)")) {
      // Fixed-value type: the tab symbol equals its given value.
      txt += phase + " = " + phase + "<sub>0</sub>";
    }
    else if (type.equals("(ax)")) {
      // Axial symmetry is shown as the first coordinate name set to zero.
      String[] coords = this.app.getSDim().sDimCompute();
      txt += coords[0] + " = 0";
    }
    // An unmatched type, such as "dummy" when nothing is selected, sets empty text.
    this.setEqu(new String[] {txt});
    this.oldType = type;
    this.oldTabname = tabname;
  }
}
