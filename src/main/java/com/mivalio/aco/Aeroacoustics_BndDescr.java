/*
 * Builds up to three HTML-formatted text lines that describe the boundary condition of the first
 * selected boundary. update() reads the space dimension, axisymmetry and analysis type from the
 * application mode. It then takes the boundary type code from the dialog's local "type"
 * coefficient and assembles a shared flux expression kp, which most branches wrap in their
 * condition. Lines that no branch sets stay empty, so setEqu always receives exactly three
 * strings.
 */
package com.mivalio.aco;

import com.mivalio.api.client.EquDescription;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.Equ;
import com.mivalio.controls.FlLocale;

public class Aeroacoustics_BndDescr extends EquDescription {
    
    private ApplMode app;
    private EquDlg dlg;
    
    // Constructor - takes the application mode and the equation dialog
    public Aeroacoustics_BndDescr(ApplMode app, EquDlg dlg) {
        // Three description lines, matching the three-element array passed to setEqu at the end of
        // update().
        super(3);
        this.app = app;
        this.dlg = dlg;
    }

    // Update equation description
    public void update() {
        String eq1 = "";     // Boundary conditions
        String eq2 = "";
        String eq3 = "";
        
        // Get the local equation
        Equ  le = dlg.getLocalEqu();
        int  sdimmax = app.getSDimMax();
        boolean axs = app.getSDim().isAxisymmetric();
        // When the application has fewer space dimensions than the geometry, the analysis is
        // forced to "modal" whatever the analysis property says: for example, sdimmax 2 with
        // getNSDims() 3 gives "modal".
        String analysis = sdimmax < app.getNSDims()?
            "modal" : app.getAnalysisProp().get();
        String[] sdn = app.getSDim().getSDim();
        String phi = "\u0278"; 
        // Out-of-plane wave-number terms are shown only for planar 2D or axisymmetric 1D and never
        // for transient analysis: sdimmax 2, not axisymmetric, "harm" gives true; the same with
        // "trans" gives false.
        boolean hasNz = (((sdimmax == 2) && !axs) ||
                         ((sdimmax == 1) && axs)) &&
                        !analysis.equals("trans");

        // Get the cell array index of the selected boundary.
        int[] bi = dlg.getSelInd();

        Coeff boundtype = le.get("type");         
        if (boundtype != null) {
	
            // With no selected boundary btype stays empty, no branch below matches, and all three
            // lines are set empty; with several selected, only the first index is described.
            String btype = "";
            if (bi.length > 0) 
                btype = boundtype.get(bi[0]).get();
            // Uses the third coordinate name when the application spans all space dimensions,
            // otherwise the literal "n"; sdn must then have at least three entries.
            String n0 = (sdimmax == app.getNSDims()?sdn[2]:"n");
            // Modal analysis shows the eigenvalue term "+λ"; other analyses use "- k_z", and lamb
            // adds the imaginary unit for the non-modal case.
            String ikzeq = (analysis.equals("modal")? " + \u03bb" : " - k<sub>z</sub>");
            String lamb = (analysis.equals("modal")? ikzeq : " - ik<sub>z</sub>");
            // With out-of-plane terms, k_n is replaced by the square root of k_n² plus the squared
            // ikzeq term.
            String kn0 = (hasNz?
                          "(k<sub>n</sub><sup>2</sup>"+ikzeq+"<sup>2</sup>)<sup>1/2</sup>" :
                          "k<sub>n</sub>");
            // kp is the bracketed flux term: the time part becomes ∂φ/∂t for transient analysis
            // and iωφ otherwise, followed by the V·∇φ term, the optional out-of-plane term and two
            // closing parentheses.
            String kp = "(\u03c1\u2207"+phi+" - <b>V</b>\u03c1/c<sub>s</sub><sup>2</sup>(";
            if (analysis.equals("trans"))
                kp += '\u2202' + phi + "/"+'\u2202'+"t";
            else
                kp += "i\u03c9" + phi;
            kp = (kp+ " + (\u2207"+ phi+'\u2219'+"<b>V</b>)");
            if (hasNz)
                kp = (kp +lamb+"V<sub>"+n0+"</sub>"+phi);
            kp = kp+"))";
            if (btype.equals("(SS)")) {
                eq1 = "p = 0";
            } else if (btype.equals("(SH)")) {
                eq1 = "-<b>n</b>\u2219"+kp+" = 0";
            } else if (btype.equals("(NM)")) {
                eq1 = "-<b>n</b>\u2219"+kp+" = m<sub>n</sub>";
            } else if (btype.equals("(ax)")) {
                eq1 = "r = 0";
            } else if (btype.equals("(cont)")) {
                eq1 = "-<b>n</b>\u2219("+kp+"<sub>1</sub> - "+kp+"<sub>2</sub>) = 0";
            } else if (btype.equals("(phi0)")) {
                // The dialog symbol string is repeated literally here rather than via phi.
                eq1 = phi+" = "+"\u0278"+"<sub>0</sub>";
            } else if (btype.equals("(RAD)") && !analysis.equals("trans")) {
                String eqtmp = "-<b>n</b>\u2219"+kp+" - "+'\u03c1'+"i"+kn0+phi+" - <b>n</b>"+'\u2219'+"<b>V</b>"+
                    '\u03c1'+"/c<sub>s</sub><sup>2</sup>("+"i"+
                    '\u03c9'+" - ik<sub>n</sub>"+"(<b>n</b>"+'\u2219'+
                    "<b>V</b>)";
                if (hasNz)
                    eqtmp = (eqtmp +lamb+"V<sub>"+n0+"</sub>");
                eqtmp += ")";
                eq1 = (eqtmp+phi+" = ");
                String ek;
                // eq2 is still empty here, so prefixing it adds nothing to ek.
                ek = (eq2+"\u03c1(ik<sub>k</sub><b>n</b>\u2219<b>n</b><sub>k</sub>" + " - <b>n</b>"+'\u2219'
                      +"<b>V</b>(ik<sub>k</sub>(<b>n</b><sub>k</sub>"+'\u2219'+
                      "<b>V</b>)");
                if (hasNz)
                    ek = (ek +lamb+"V<sub>"+n0+"</sub>");
                ek += ")";
                eq2 = ek+"/c<sub>s</sub><sup>2</sup>"+" - i"+kn0+" + ik<sub>n</sub>(<b>n</b>"+'\u2219'+
                    "<b>V</b>)<sup>2</sup>/c<sub>s</sub><sup>2</sup>)"+'\u03c6'+"<sub>0</sub>e<sup>i(<b>k</b>"+'\u2219'+"<b>r</b>)</sup>";
                eq3 = (eq3+
                    "k<sub>n</sub> = \u03c9/(c<sub>s</sub> + <b>V</b>"+'\u2219'+"<b>n</b>), "+
                    " k<sub>k</sub> = \u03c9/(c<sub>s</sub> + <b>V</b>"+'\u2219'+"<b>n</b><sub>k</sub>), <b>k</b> = k<b>n</b><sub>k</sub>");
            } else if (btype.equals("(RAD)") && analysis.equals("trans")) {
                // The transient form replaces iω by time derivatives and ω by 1 in the wave-number
                // definitions of eq3.
                eq1 = "-<b>n</b>\u2219"+kp+" - "+'\u03c1'+"k<sub>n</sub>"+
                    '\u2202'+phi+"/"+'\u2202'+"t - <b>n</b>"+'\u2219'+"<b>V</b>"+
                    '\u03c1'+"/c<sub>s</sub><sup>2</sup>("+'\u2202'+phi+"/"+
                    '\u2202'+"t - k<sub>n</sub>"+"(<b>n</b>"+'\u2219'+
                    "<b>V</b>)"+'\u2202'+phi+"/"+'\u2202'+"t)" + " = ";
                eq2 = "\u03c1(k<sub>k</sub><b>n</b>\u2219<b>n</b><sub>k</sub>" + " - <b>n</b>"+'\u2219'
                    +"<b>V</b>k<sub>k</sub>(<b>n</b><sub>k</sub>"+'\u2219'+
                    "<b>V</b>)/c<sub>s</sub><sup>2</sup>" + " - "+kn0+" + k<sub>n</sub>(<b>n</b>"+'\u2219'+
                    "<b>V</b>)<sup>2</sup>/c<sub>s</sub><sup>2</sup>)"+'\u2202'+'\u03c6'+"<sub>0</sub>/"+'\u2202'+"t"; 
                eq3 = "k<sub>n</sub> = 1/(c<sub>s</sub> + <b>V</b>\u2219<b>n</b>), "+
                    " k<sub>k</sub> = 1/(c<sub>s</sub> + <b>V</b>\u2219<b>n</b><sub>k</sub>)";
            } else if (btype.equals("(IMP)")) {
                eq1 = "<b>n</b>\u2219(\u03c1\u2207"+phi+") = "+'\u03c1'+"(p/Z + <b>V</b>"+'\u2219'+"\u2207p/(i"+
                    '\u03c9'+"Z))";
            } else if (btype.equals("(pIMP)")) {
                // One line for each side of the interior boundary, with p1 and p2 swapped between
                // them.
                eq1 = "(-<b>n</b>\u2219"+kp+")<sub>1</sub> = "+'\u03c1'+"((p<sub>1</sub>-p<sub>2</sub>)/Z + <b>V</b>"
                    +'\u2219'+"\u2207(p<sub>1</sub>-p<sub>2</sub>)/(i"+'\u03c9'+"Z))"  ;
                eq2 = "(-<b>n</b>\u2219"+kp+")<sub>2</sub> = "+'\u03c1'+"((p<sub>2</sub>-p<sub>1</sub>)/Z + <b>V</b>"
                    +'\u2219'+"\u2207(p<sub>2</sub>-p<sub>1</sub>)/(i"+'\u03c9'+"Z))"  ;
            } else if (btype.equals("(VSH)")) {
                // The text for w comes from FlLocale, so this line depends on the current locale.
                eq1 = "-<b>n</b><sub>i</sub>\u2219(\u03c1\u2207"+phi+" - <b>V</b>"+
                    '\u03c1'+"/c<sub>s</sub><sup>2</sup>("+"i"+
                    '\u03c9'+phi+" + (\u2207"+phi+
                    '\u2219'+"<b>V</b>)))"+"<sub>i</sub> = -"+'\u03c1'+
                    "(i"+'\u03c9'+" + <b>V</b>"+'\u2207'+")<sub>i</sub>w;  i = 1,2;  "+
                    "w = "+FlLocale.getString("Displacement_in_direction#<b>n</b><sub>i</sub>");
                eq2 = "p<sub>1</sub> = p<sub>2</sub>";
            } else if (btype.equals("(NV)")) {
                eq1 = "<b>n</b>\u2219(\u03c1\u2207"+phi+") = "+'\u03c1'+"(v<sub>n</sub> + <b>V</b>"+'\u2219'+
                    "\u2207v<sub>n</sub>/(i"+'\u03c9'+"))";
            } 
        }
        // Set the equation strings.
        setEqu(new String[] {
            eq1, eq2, eq3
        });
    }
}
