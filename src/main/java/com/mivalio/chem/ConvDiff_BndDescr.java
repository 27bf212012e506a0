/*
 * Builds the HTML formula text shown for a species boundary condition in the equation dialog.
 * update reads the species from the selected tab, the boundary-type coefficient of the first
 * selected boundary, and two mode flags from ChemApplMode, then assembles one formula string and
 * hands it to setEqu. The last type and tab are cached in oldType and oldTabname, so the string is
 * rebuilt only when either changes. An empty selection, a missing type coefficient or an
 * unrecognized type yields an empty formula.
 */
package com.mivalio.chem;

import com.mivalio.api.client.EquDescription;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.Equ;
import com.mivalio.controls.FlLocale;
import com.mivalio.util.FlStringUtil;

public class ConvDiff_BndDescr extends EquDescription
{
   /**
    * Source of the selected tab name, the selected boundary indices and the local equation whose
    * type coefficient is read.
    */
   private EquDlg dlg;
   private ChemApplMode app;
   /**
    * Type and tab of the formula last passed to setEqu. Both start null, so the first update call
    * always builds a formula, because equals(null) is false.
    */
   private String oldType;
   private String oldTabname;

    public ConvDiff_BndDescr(ChemApplMode app, EquDlg dlg)
    {
       // The base is built with 1, and update always passes a one-element array to setEqu.
       super(1);
       this.app = app;
       this.dlg = dlg;
    }

    public void update()
    {
       // Stays "dummy" when nothing is selected. No branch below matches it, so the formula
       // becomes an empty string.
       String type = "dummy";
       String tabname = dlg.getSelectedTab();
       Equ localEqu = dlg.getLocalEqu();
       int[] sel = dlg.getSelInd();
       // When isPseudo is false, most flux types append a convective term with u. When isElectroKF
       // is true, they append a migration term with z, u_m, F and the gradient of V.
       boolean pseudo = this.app.isPseudo();
       boolean electroKF = this.app.isElectroKF();

       if (sel.length > 0) {
          Coeff coeff = localEqu.get("type");
          if (coeff != null) {
             // Drops the first two characters of the tab name and looks up the rest among the
             // species names from getDim(). For example, a tab named C#c2 with species {c1, c2}
             // gives index 1.
             int index = FlStringUtil.indexOf(this.app.getDim(),
                  tabname.substring(2));
             // If the tab does not name a species, update returns without changing the cached
             // type, the cached tab or the formula.
             if (index < 0) {
                return;
             }

             // Only the first selected boundary decides the formula, even when several are
             // selected. The value is that boundary's entry for this species.
             type = coeff.get(sel[0]).get(index);
          } else {
             type = "dummy";
          }
       }

       // Rebuilds only on a change of type or tab. Switching tabs with the same type still
       // rebuilds, because the species symbol differs.
       if (!type.equals(this.oldType) || !tabname.equals(this.oldTabname)) {
          String descr = "";
          // Localized display string for the tab name, used as the concentration symbol throughout
          // the formula.
          String comp = FlLocale.getString(tabname);
          // "(N)": the inward normal flux equals N0, where the flux is diffusion plus the optional
          // migration and convection terms.
          if (type.equals("(N)")) {
             descr = new StringBuffer().append(descr)
                                       .append("-<b>n</b>\u2219<b>N</b> = N<sub>0</sub>; <b>N</b> = -D\u2207")
                                       .append(comp)
                                       .toString();
             if (electroKF) {
                 descr = new StringBuffer().append(descr)
                                           .append("-zu<sub>m</sub>F")
                                           .append(comp)
                                           .append('\u2207')
                                           .append("V")
                                           .toString();
             }
             if (!pseudo) {
                 descr = new StringBuffer().append(descr)
                                           .append("+")
                                           .append(comp)
                                           .append("<b>u</b>")
                                           .toString();
             }
          } else if (type.equals("(N0)")) {
             // "(N0)": zero normal flux, with the same optional flux terms as "(N)".
             descr = new StringBuffer().append(descr)
                                       .append("<b>n</b>\u2219<b>N</b> = 0; <b>N</b> = -D\u2207")
                                       .append(comp)
                                       .toString();
             if (electroKF) {
                 descr = new StringBuffer().append(descr)
                                           .append("-zu<sub>m</sub>F")
                                           .append(comp)
                                           .append('\u2207')
                                           .append("V")
                                           .toString();
             }
             if (!pseudo) {
                 descr = new StringBuffer().append(descr)
                                           .append("+")
                                           .append(comp)
                                           .append("<b>u</b>")
                                           .toString();
             }
          } else if (type.equals("(cont)")) {
             // "(cont)" is written for the two sides 1 and 2, with subscript i on every species
             // quantity, including the optional terms.
             descr = new StringBuffer().append(descr)
                                       .append("<b>n</b>\u2219(<b>N<sub>1</sub>-N<sub>2</sub></b>) = 0; <b>N<sub>i</sub></b> = -D<sub>i</sub>\u2207")
                                       .append(comp)
                                       .append("<sub>i</sub>")
                                       .toString();
             if (electroKF) {
                 descr = new StringBuffer().append(descr)
                                           .append("-z<sub>i</sub>u<sub>mi</sub>F")
                                           .append(comp)
                                           .append("<sub>i</sub>")
                                           .append('\u2207')
                                           .append("V<sub>i</sub>")
                                           .toString();
             }
             if (!pseudo) {
                 descr = new StringBuffer().append(descr)
                                           .append("+")
                                           .append(comp)
                                           .append("<sub>i</sub><b>u</b><sub>i</sub>")
                                           .toString();
             }
          } else if (type.equals("(dN)")) {
             // "(dN)": the jump in normal flux between sides 1 and 2 equals N0, written with the
             // same per-side subscripts as "(cont)".
             descr = new StringBuffer().append(descr)
                                       .append("-<b>n</b>\u2219(<b>N<sub>1</sub>-N<sub>2</sub></b>) = N<sub>0</sub>; <b>N<sub>i</sub></b> = -D<sub>i</sub>\u2207")
                                       .append(comp)
                                       .append("<sub>i</sub>")
                                       .toString();
             if (electroKF) {
                 descr = new StringBuffer().append(descr)
                                           .append("-z<sub>i</sub>u<sub>mi</sub>F")
                                           .append(comp)
                                           .append("<sub>i</sub>")
                                           .append('\u2207')
                                           .append("V<sub>i</sub>")
                                           .toString();
             }
             if (!pseudo) {
                 descr = new StringBuffer().append(descr)
                                           .append("+")
                                           .append(comp)
                                           .append("<sub>i</sub><b>u</b><sub>i</sub>")
                                           .toString();
             }
          } else if (type.equals("(Nc)")) {
             // "(Nc)": only diffusion and migration appear inside the bracket. The convective term
             // is never added here, whatever isPseudo returns.
             descr = new StringBuffer().append(descr)
                                       .append("<b>n</b>\u2219(-D\u2207")
                                       .append(comp)
                                       .toString();
             if (electroKF) {
                 descr = new StringBuffer().append(descr)
                                           .append("-zu<sub>m</sub>F")
                                           .append(comp)
                                           .append('\u2207')
                                           .append("V")
                                           .toString();
             }
             descr = new StringBuffer().append(descr)
                                       .append(") = 0")
                                       .toString();
          } else if (type.equals("(tl)")) {
             // "(tl)": each side's normal flux equals D times the concentration difference over d.
             descr = new StringBuffer().append(descr)
                                       .append("<b>n</b><sub>1</sub>\u2219<b>N</b><sub>1</sub> = D(c<sub>1</sub>-c<sub>2</sub>)/d; <b>n</b><sub>2</sub>\u2219<b>N</b><sub>2</sub> = D(c<sub>2</sub>-c<sub>1</sub>)/d; <b>N</b><sub>i</sub> = -D<sub>i</sub>\u2207")
                                       .append(comp)
                                       .append("<sub>i</sub>")
                                       .toString();
             if (electroKF) {
                 descr = new StringBuffer().append(descr)
                                           .append("-zu<sub>m</sub>F")
                                           .append(comp)
                                           .append('\u2207')
                                           .append("V")
                                           .toString();
             }
             if (!pseudo) {
                 descr = new StringBuffer().append(descr)
                                           .append("+")
                                           .append(comp)
                                           .append("<b>u</b>")
                                           .toString();
             }
          } else if (type.equals("(C)")) {
             // "(C)": fixed value; for example, symbol c gives c = c<sub>0</sub>.
             descr = new StringBuffer().append(descr)
                                       .append(comp)
                                       .append(" = ")
                                       .append(comp)
                                       .append("<sub>0</sub>")
                                       .toString();
          } else if (type.equals("(ax)")) {
             // "(ax)": writes the first space-dimension name from sDimCompute followed by " = 0".
             descr = new StringBuffer().append(descr)
                                       .append(this.app.getSDim().sDimCompute()[0])
                                       .append(" = 0")
                                       .toString();
          }

          // Publishes the formula and only then records type and tab, so a later call with the
          // same pair skips the rebuild.
          this.setEqu(new String[] {descr});
          this.oldType = type;
          this.oldTabname = tabname;
       }
    }

}
