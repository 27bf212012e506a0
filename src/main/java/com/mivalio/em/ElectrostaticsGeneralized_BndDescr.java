/*
 * Produces the one-line boundary-condition text for the equation dialog, chosen by the "type"
 * coefficient of the first selected boundary. update reads the dialog's local equation and
 * selection, picks a formula string for that type and passes it to setEqu. oldType remembers the
 * last type, so a call with an unchanged type returns early. The "(ss)" and "(r)" texts also
 * depend on whether periodic boundaries (domain type 2) or pair boundaries (types 3 or 50) are
 * selected, so those two types are rebuilt on every call.
 */
package com.mivalio.em;

import com.mivalio.api.client.EquDescription;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.Equ;

public class ElectrostaticsGeneralized_BndDescr extends EquDescription {
  private EquDlg dlg;
  private ApplMode app;
  /**
   * Type rendered by the last update. It is null before the first call, so the initial "dummy"
   * never matches it and the first call always sets text.
   */
  private String oldType;
  
  public ElectrostaticsGeneralized_BndDescr(ApplMode app, EquDlg dlg) {
    super(1);
    this.app = app;
    this.dlg = dlg;
  }

  public void update() {
    String type = "dummy";  // Force first update
    Equ locE = this.dlg.getLocalEqu();
    int[] bndSel = this.dlg.getSelInd();
    boolean periodic = this.dlg.isDomainTypeSelected(2);
    boolean pairs = this.dlg.isDomainTypeSelected(3) || 
                    this.dlg.isDomainTypeSelected(50);
    String dim = this.app.getDim()[0];
    String axDim = this.app.getSDim().sDimCompute()[0];
    // Only the first selected boundary decides the text. With no selection, or no "type"
    // coefficient, type stays "dummy", which matches no branch and yields an empty string.
    if (bndSel.length > 0) {
      Coeff typeCoeff = locE.get("type");
      if (typeCoeff != null) {
        type = typeCoeff.get(bndSel[0]).get();
      }
    } else {
      type = "dummy";
    }
    if (type.equals(this.oldType) && !type.equals("(ss)") &&
        !type.equals("(r)")) {
      return; // Don't update unless changed, except for the types whose text depends on the selected domain types
    }
    String s = "";
    
    if (type.equals("(J)")) {
      s += "<b>n</b>\u2219<b>J</b> = <b>n</b>\u2219<b>J</b><sub>0";
    }
    if (type.equals("(nJ)")) {
      s += "-<b>n</b>\u2219<b>J</b> = J<sub>n";
    }
    if (type.equals("(ss)")) {
      // With both flags set, the text shows the single-side form and the pair form side by side,
      // separated by a comma.
      if (periodic && pairs) {
        s += "<b>n</b>\u2219<b>J</b> = \u03C3(" + dim + " - V<sub>ref</sub>)/d,  " +
             "<b>n</b>" + '\u2219' + "(<b>J</b><sub>1</sub> - <b>J</b><sub>2</sub>) = " +
             '\u03C3' + "(" + dim + " - V<sub>ref</sub>)/d";
      } else if (pairs) {
        s += "<b>n</b>\u2219(<b>J</b><sub>1</sub> - <b>J</b><sub>2</sub>) = \u03C3(" + 
             dim + " - V<sub>ref</sub>)/d";
      } else {
        s += "<b>n</b>\u2219<b>J</b> = \u03C3(" + dim + " - V<sub>ref</sub>)/d";
      }
    }
    if (type.equals("(D)")) {
      s += "<b>n</b>\u2219<b>D</b> = <b>n</b>\u2219<b>D</b><sub>0";
    }
    if (type.equals("(r)")) {
      if (periodic && pairs) {
        s += "-<b>n</b>\u2219<b>D</b> = \u03C1<sub>s</sub>,  <b>n</b>\u2219" +
             "(<b>D</b><sub>1</sub> - <b>D</b><sub>2</sub>) = \u03C1<sub>s";
      } else if (pairs) {
        s += "<b>n</b>\u2219(<b>D</b><sub>1</sub> - <b>D</b><sub>2</sub>) = " +
             "\u03C1<sub>s";
      } else {
        s += "-<b>n</b>\u2219<b>D</b> = \u03C1<sub>s";
      }
    }
    if (type.equals("(n)")) {
      s += "-<b>n</b>\u2219<b>J</b> - <b>n</b>\u2219<b>D</b>/T + q" + dim + " = g";
    }
    if (type.equals("(n0)")) {
      s += "<b>n</b>\u2219<b>J</b> + <b>n</b>\u2219<b>D</b>/T = 0";
    }
    if (type.equals("(dnJ)")) {
      s += "<b>n</b>\u2219(<b>J</b><sub>1</sub> - <b>J</b><sub>2</sub>) = J<sub>n";
    }

    if (type.equals("(dn)")) {
      s += "<b>n</b>\u2219(<b>J</b><sub>1</sub> - <b>J</b><sub>2</sub>) + <b>n</b>" + 
           "\u2219(<b>D</b><sub>1</sub> - <b>D</b><sub>2</sub>)/T + q" + dim + " = g";
    }
    if (type.equals("(cont)")) {
      s += "<b>n</b>\u2219(<b>J</b><sub>1</sub> - <b>J</b><sub>2</sub>) + <b>n</b>" + 
           "\u2219(<b>D</b><sub>1</sub> - <b>D</b><sub>2</sub>)/T = 0";
    }
    if (type.equals("(V)")) {
      s += dim + " = V<sub>0</sub>";
    }
    if (type.equals("(V0)")) {
      s += dim + " = 0";
    }
    // Axial symmetry uses the first computed space-coordinate name, not the dependent variable.
    if (type.equals("(ax)")) {
      s += axDim + " = 0";
    }
    
    this.setEqu(new String[]{ s });
    // Recorded last, so the next call skips work only when text for this exact type was already
    // set.
    this.oldType = type;
  }

}
