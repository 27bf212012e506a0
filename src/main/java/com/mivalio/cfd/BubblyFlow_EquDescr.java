/*
 * Builds HTML equation text for the bubbly-flow equation dialog, choosing lines by the dialog's
 * selected tab and by the application mode's turbulence model and its interfacial and lowgc
 * properties. The constructor passes the superclass a line count derived from those settings, and
 * update() derives the same count again to size the arrays it gives to setEqu. On the Physics tab
 * it assembles the momentum, continuity, optional k-epsilon, gas transport and optional
 * number-density lines. The Slip_Model and Mass_Transfer tabs read coefficient values at the first
 * selected index of the dialog's local equation.
 */
package com.mivalio.cfd;

import com.mivalio.api.client.EquDescription;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.Equ;
import com.mivalio.controls.FlLocale;
import com.mivalio.util.FlApiUtil;
import com.mivalio.util.FlStringList;

public class BubblyFlow_EquDescr extends EquDescription {

   private ApplMode app;
   private EquDlg dlg;

   public BubblyFlow_EquDescr(ApplMode app, EquDlg dlg) {
      // Count example: interfacial on with k-epsilon gives 7, k-epsilon alone gives 6, interfacial
      // alone gives 4 and neither gives 3; an app that is not a CfdApplMode throws
      // ClassCastException at the cast.
      super( ((app.getProp("interfacial").equals("on")) &&
              ((CfdApplMode)app).getTurbulenceModel().equals("k-epsilon")) ? 7 :
             (((CfdApplMode)app).getTurbulenceModel().equals("k-epsilon") ? 6 :
              (app.getProp("interfacial").equals("on") ? 4 : 3)) );
      this.app = app;
      this.dlg = dlg;
   }

   /**
    * Reads the tab, selection and local equation from the dialog on every call; any tab other than
    * the three handled below leaves the equations unchanged.
    */
   public void update() {
      boolean isKEpsilon = ((CfdApplMode)app).getTurbulenceModel().equals("k-epsilon");
      boolean isLowGc = app.getProp("lowgc").equals("on");

      Equ localEqu = dlg.getLocalEqu();
      int[] selInd = dlg.getSelInd();
      String selectedTab = dlg.getSelectedTab();

      // Must stay in step with the constructor's count, because the array sizes below depend on
      // it.
      final int nEq = (app.getProp("interfacial").equals("on")) &&
                   ((CfdApplMode)app).getTurbulenceModel().equals("k-epsilon") ? 7 :
                   (((CfdApplMode)app).getTurbulenceModel().equals("k-epsilon") ? 6 :
                   (app.getProp("interfacial").equals("on") ? 4 : 3));

      FlStringList list = new FlStringList();
      boolean isTime = app.getAnalysisProp().equals("time");

      String phi = "\u0278"; // volume fraction
      if (selectedTab.equals("Physics")) {
         String etaText = (isKEpsilon ? "(\u03b7<sub>l</sub> + \u03b7<sub>T</sub>)" :
         "\u03b7<sub>l</sub>");
         String phiRho = phi+"<sub>l</sub>"+"\u03c1<sub>l</sub>";
         // The time-derivative prefix appears only when the analysis property is "time", here and
         // in the k, epsilon, gas and n lines below.
         String timeTerm = isTime ? phiRho+'\u2202'+"<b>u</b><sub>l</sub>/"+'\u2202'+"t + " : "";
         String str = timeTerm + phiRho + "<b>u</b><sub>l</sub>"+'\u2219'+'\u2207'+"<b>u</b><sub>l</sub> = -"+
                        '\u2207'+"p + "+'\u2207'+'\u2219'+"["+phi+"<sub>l</sub>("+etaText+"("+'\u2207'+
                        "<b>u</b><sub>l</sub> + "+'\u2207'+"<b>u</b><sub>l</sub><sup>T</sup>";
         // The -2/3 divergence term is kept only when lowgc is off.
         if (!isLowGc) str += " - 2/3(\u2207\u2219<b>u</b><sub>l</sub>)I";
         str += ")] + "+phiRho+
                        "<b>g</b> + <b>F</b>";
         list.add(str);

         String str2 = "";
         // With lowgc on, continuity becomes a zero divergence of the liquid velocity; otherwise
         // the full two-phase mass balance is shown.
         if (isLowGc) str2 = "\u2207\u2219<b>u</b><sub>l</sub> = 0";
         else {
            String str3 = "\u2202/\u2202t("+phiRho+" + "+phi+"<sub>g</sub>"+"\u03c1<sub>g</sub>) + "+'\u2207'+'\u2219';
            str2 = str3 + "("+phiRho+"<b>u</b><sub>l</sub> + " + '\u03c1' +
                "<sub>g</sub>" + phi + "<sub>g</sub><b>u</b><sub>g</sub>) = 0";
         }
         list.add(str2);
         // k-epsilon adds three lines: k, epsilon, and the definitions of P, S_k and the turbulent
         // viscosity, joined with the localized "where" and "and " words.
         if (isKEpsilon) {
            String str4 = "";
            String str5 = "";
            if (isTime) {
               str4 = "\u03c1<sub>l</sub>\u2202k/\u2202t + ";
               str5 = "\u03c1<sub>l</sub>\u2202\u03b5/\u2202t + ";
            }
            list.add(str4+"\u03c1<sub>l</sub><b>u</b><sub>l</sub>\u2219\u2207k = \u2207\u2219[(\u03b7 + \u03b7<sub>T</sub>/\u03c3<sub>k</sub>)\u2207k] + \u03b7<sub>T</sub>P(<b>u</b><sub>l</sub>) - \u03c1<sub>l</sub>\u03b5 + S<sub>k</sub>");
            list.add(str5+"\u03c1<sub>l</sub><b>u</b><sub>l</sub>\u2219\u2207\u03b5 = \u2207\u2219[(\u03b7 + \u03b7<sub>T</sub>/\u03c3<sub>\u03b5</sub>)\u2207\u03b5] + C<sub>\u03b51</sub>\u03b5\u03b7<sub>T</sub>P(<b>u</b><sub>l</sub>)/k - C<sub>\u03b52</sub>\u03c1<sub>l</sub>\u03b5<sup>2</sup>/k + \u03b5C<sub>\u03b5</sub>S<sub>k</sub>/k");
            list.add(FlLocale.getString("where")+" P(<b>u</b><sub>l</sub>) = "+'\u2207'+"<b>u</b><sub>l</sub>:("+
                            '\u2207'+"<b>u</b><sub>l</sub> + ("+'\u2207'+"<b>u</b><sub>l</sub>)<sup>T</sup>), "+
                            "S<sub>k</sub> = "+"-C<sub>k</sub>"+phi+"<sub>g</sub>"+'\u2207'+"p"+'\u2219'+
                            "<b>u</b><sub>slip</sub>, "+FlLocale.getString("and ")+
                            "\u03b7"+ "<sub>T</sub> = "+'\u03c1'+"<sub>l</sub>C<sub>"+'\u03bc'+"</sub>k<sup>2</sup>/"+'\u03b5');
         }

         String str6 = isTime ? "\u2202\u03c1<sub>g</sub>"+phi+"<sub>g</sub>/"+'\u2202'+"t + " : "";
         str6 += "\u2207\u2219(\u03c1<sub>g</sub>"+phi+"<sub>g</sub>"+"<b>u</b><sub>g</sub>) = -m<sub>gl</sub>, "+
                         "<b>u</b><sub>g</sub> = <b>u</b><sub>l</sub> + <b>u</b><sub>slip</sub>";
         // With k-epsilon the gas velocity line gains a term in the turbulent viscosity and the
         // gas-fraction gradient.
         if (isKEpsilon) str6 += " - \u03b7<sub>T</sub>\u2207"+phi+"<sub>g</sub>/"+'\u03c1'+"<sub>l</sub>"+phi+"<sub>g</sub>";
         list.add(str6);

         if (app.getProp("interfacial").equals("on")) {
            String str7 = "";
            if (isTime) str7 += "\u2202n/\u2202t" + " + ";
            list.add(str7 + "\u2207\u2219(n<b>u</b><sub>g</sub>) = 0");
         }

         // The list length equals nEq: 2 lines, plus 3 for k-epsilon, plus 1 gas line, plus 1 with
         // interfacial on, e.g. 2+3+1+1 = 7.
         setEqu(list.toArray());

      } else if (selectedTab.equals("Slip_Model")) {
         String slipType = "", dragType = "";
         // With nothing selected, both types stay empty, so the drag-balance line is shown with an
         // empty second line.
         if (selInd.length > 0) {
            Coeff coeff = localEqu.get("sliptype");
            Coeff coeff1 = localEqu.get("dragtype");
            // A missing coefficient leaves the type empty instead of failing.
            if (coeff != null) slipType = coeff.get(selInd[0]).get();
            if (coeff1 != null) dragType = coeff1.get(selInd[0]).get();
         }

         String str, str1 = "";
         if (slipType.equals("(uslip0)"))
            str = "<b>u</b><sub>slip</sub> = 0";
         else {
            str = "3/4C<sub>d</sub>/d<sub>b</sub>"+'\u03c1'+"<sub>l</sub>|<b>u</b><sub>slip</sub>|<b>u</b><sub>slip</sub> = -\u2207p";
            if (dragType.equals("(small)")) {
               str1 = "C<sub>d</sub> = 16/Re<sub>b</sub>, Re<sub>b</sub> = d<sub>b</sub>\u03c1<sub>l</sub>|<b>u</b><sub>slip</sub>|/\u03b7<sub>l</sub>";
            }
            else if (dragType.equals("(large)")) {
               str1 = "C<sub>d</sub> = 0.622/(1/E\u00f6 + 0.235), E\u00f6 = |<b>g</b>|\u03c1<sub>l</sub>d<sub>b</sub><sup>2</sup>/\u03c3";
            }
         }

         // nEq is at least 3, so the array always has room for indices 0 and 1; entries past index
         // 1 are left as emptyStringArray returned them.
         String[] str5 = FlApiUtil.emptyStringArray(nEq-1);
         str5[0] = str;
         str5[1] = str1;
         setEqu(str5);

      } else if (selectedTab.equals("Mass_Transfer")) {
         String massType = "";
         if (selInd.length > 0) {
            Coeff coeff = localEqu.get("masstype");
            if (coeff != null) massType = coeff.get(selInd[0]).get();
         }

         String massEqu = "";
         // A mass type other than "(no)" or "(twofilm)", including an empty one when nothing is
         // selected, leaves massEqu empty.
         if (massType.equals("(no)")) {
            massEqu = "m<sub>gl</sub> = 0";
         } else if (massType.equals("(twofilm)")) {
            massEqu = "m<sub>gl</sub> = k((p+p<sub>ref</sub>)/H-c)Ma, a = (4n\u03c0)<sup>1/3</sup>(3"+
                    phi+"<sub>g</sub>)<sup>2/3</sup>";
         }

         // Only the first of the nEq-1 entries is filled.
         String[] str5 = FlApiUtil.emptyStringArray(nEq-1);
         str5[0] = massEqu;
         setEqu(str5);
      }
   }
}
