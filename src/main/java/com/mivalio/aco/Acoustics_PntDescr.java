/*
 * Builds the equation text shown for the point-source settings, using HTML tags and Unicode
 * symbols. `update` reads `pnttype` and `pntaxitype` of the first selected entry from the dialog's
 * local equation. It picks the wave-equation or Helmholtz left-hand side according to the analysis
 * type and appends a strength term for the source type. The result goes to `setEqu` as a
 * one-element array. With no selection the type stays "dummy", so no left-hand side or strength is
 * added and the text is empty.
 */
package com.mivalio.aco;

import com.mivalio.api.client.EquDescription;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.Equ;

public class Acoustics_PntDescr extends EquDescription {

  private ApplMode app;
  private EquDlg dlg;
  private int edim;

  public Acoustics_PntDescr(ApplMode applMode, EquDlg equDlg, int n) {
    super(1);
    this.app = applMode;
    this.dlg = equDlg;
    this.edim = n;
  }

  public void update() {
    Equ localEqu = this.dlg.getLocalEqu();
    int[] selInd = this.dlg.getSelInd();

    int nsDim = this.app.getNSDims();

    boolean isTransient = this.app.getAnalysisProp().equals("wave");
    
    boolean isAxiSym = this.app.getSDim().isAxisymmetric();
    
    // "dummy" marks the case with no readable source type; it suppresses the left-hand side in
    // both branches below.
    String pntString = "dummy", pntAxiString = "";
    if (selInd.length > 0) { // Local mode.
      Coeff pnttype = localEqu.get("pnttype");
      if(pnttype!=null)
	pntString = pnttype.get(selInd[0]).get();
      Coeff pntaxitype = localEqu.get("pntaxitype");
      if (pntaxitype != null) {
	pntAxiString = pntaxitype.get(selInd[0]).get();
      }

    } else { // Global mode.
      pntString = "dummy";
    }

    String strength;
    // First dependent-variable name, used as the operand of the gradient in the displayed
    // equation.
    String s = app.getDim()[0];

    String equ = "";
    // In the transient branch only `(S)` and `(G)` get a strength; any other type shows the
    // left-hand side with an empty right side.
    if(isTransient) {
      if(!pntString.equals("dummy"))
	equ += "\u2207\u2219(-1/" + '\u03c1' + "<sub>0</sub>\u2207" + s + ") - 1/(" + 
	  '\u03c1' + "<sub>0</sub>c<sub>s</sub><sup>2</sup>)" + '\u2202' + "<sup>2</sup>p/" +
	  '\u2202' + "t<sup>2</sup> = ";
      if (pntString.equals("(S)")) {
        strength = "\u2202S/\u2202t";
      } else if (pntString.equals("(G)")) {
	strength = "-A2\u03c0<sup>2</sup>f<sub>0</sub><sup>2</sup>(t-t<sub>p</sub>)exp(-\u03c0<sup>2</sup>f<sub>0</sub><sup>2</sup>(t-t<sub>p</sub>)<sup>2</sup>) , t<sub>p</sub>-\u03c4 &lt; t &lt; t<sub>p</sub>+\u03c4, \u03c4 = 1/f<sub>0</sub>";
      } else {
        strength = "";
      }
    } else {

      if (!pntString.equals("dummy"))
	equ += "\u2207\u2219(-1/" + '\u03c1' + "<sub>0</sub>\u2207" + s + ") +" + 
	  '\u03c9' + "<sup>2</sup>/(" + '\u03c1' + "<sub>0</sub>c<sub>s</sub><sup>2</sup>)p = ";
      if (pntString.equals("(S)")) {
        strength = "i\u03c9S";
	
      } else {
	strength = "";
      }
      
      // The point-style strength is shown when the dimension is `nsDim-3` or the entry is marked
      // `(pnt)`, with the factor chosen by whether the geometry is axisymmetric; otherwise the
      // line-style formula with `freq` and `omega` is shown.
      if (edim == nsDim-3 || pntAxiString.equals("(pnt)")) {
	if(pntString.equals("(I)"))
	  strength += (isAxiSym ? "2" : "4\u03c0") + "*dist*sqrt(Ic<sub>s</sub>/" + '\u03c1' +
	    "<sub>0</sub>)";
	if(pntString.equals("(P)"))
	  strength += isAxiSym ? 
	    "sqrt(Pc<sub>s</sub>/(\u03c0\u03c1<sub>0</sub>))" :
	    "2sqrt(\u03c0Pc<sub>s</sub>/\u03c1<sub>0</sub>)";
      } else {
	if(pntString.equals("(I)"))
	  strength += "4\u03c0*sqrt(freq*I*dist/\u03c1<sub>0</sub>)";
	if(pntString.equals("(P)"))
	  strength += "2sqrt(P\u03c9/\u03c1<sub>0</sub>)";
      }
    }

    // Every branch above assigns `strength`, possibly as an empty string.
    equ += strength;

    this.setEqu(new String[] { equ });
  }
}
