/*
 * Builds the single HTML-formatted line showing the aeroacoustic field equation for the current
 * application mode. update() picks the transient form or the frequency form. In the frequency
 * form, modal analysis (forced when sdimmax is below getNSDims()) shows "λ" where other analyses
 * show k_z. Planar 2D and axisymmetric 1D add out-of-plane convection and k_z² terms, and
 * axisymmetry adds an (m/r)² term.
 */
package com.mivalio.aco;

import com.mivalio.api.client.EquDescription;
import com.mivalio.api.server.ApplMode;

public class Aeroacoustics_EquDescr extends EquDescription {
    
    private ApplMode app;
    
    // Constructor - takes the application mode
    public Aeroacoustics_EquDescr(ApplMode app) {
        // One description line, matching the single string passed to setEqu.
        super(1);
        this.app = app;
    }

    // Update equation description
    public void update() {
        String eq = "";     // The equation
        // The space dimensions of the application 
        // (in 2D axisymmetric this is 1)
        int sdimmax = app.getSDimMax();
        // Is the coordinate system axisymmetric?
        boolean axs = app.getSDim().isAxisymmetric();
        // The analysis type - must be handled
        // separately for modal analyses in 3D
        String analysis = sdimmax < app.getNSDims()?
            "modal" : app.getAnalysisProp().get();
        // The variable name
        String phi = "\u0278";
        if (analysis.equals("trans")) { // Transient equation
            eq =
                "-\u03c1/c<sub>s</sub><sup>2</sup>\u2202/\u2202t(\u2202"+phi+"/"+
                '\u2202'+"t + (<b>V</b>"+'\u2219'+'\u2207'+phi+")" +")"+ 
                " + "+'\u2207'+'\u2219'+"(" + '\u03c1'+'\u2207'+phi+" - "
                +'\u03c1'+"/c<sub>s</sub><sup>2</sup><b>V</b>(" 
                +'\u2202'+
                phi+'/'+'\u2202'+"t + (<b>V</b>"+'\u2219'+'\u2207'+phi+"))"+") = 0" ;
        } else {
            String ikzeq = (analysis.equals("modal")? "-\u03bb" : " - ik<sub>z</sub>");
            String kzeq = (analysis.equals("modal")? "+\u03bb" : "- k<sub>z</sub>");
            // The out-of-plane velocity component is labelled V_n in 3D geometries and V_z
            // otherwise.
            String n0 = "V<sub>"+(app.getNSDims() == 3? "n":"z")+"</sub>";
            // A tangential subscript on V is shown only for boundary-mode problems in a 3D
            // geometry.
            String ttz = (app.getNSDims() == 3 && sdimmax < app.getNSDims()) ?
                "<sub>t</sub>" : "";
            // For planar 2D the leading factor becomes "-(iωρ/c_s² - ik_z ρV_z/c_s²)"; in modal
            // analysis "- ik_z" is replaced by "-λ".
            String eq1 = ((sdimmax == 2 && !axs) || (sdimmax == 1 && axs) ?
                             ("-(i"+'\u03c9'+'\u03c1'+"/c<sub>s</sub><sup>2</sup>" 
                              +ikzeq+'\u03c1'+n0 +"/c<sub>s</sub><sup>2</sup>)") :
                        "-i"+'\u03c9'+'\u03c1'+"/c<sub>s</sub><sup>2</sup>");
            eq1+="(i"+'\u03c9'+phi+" + (<b>V</b>"+ttz+'\u2219'+ '\u2207'+ phi+")";
            eq1+=(((sdimmax == 2 && !axs) || (sdimmax == 1 && axs)) ?
                             (ikzeq+n0+phi):
                             "");
            eq = eq1+") + \u2207\u2219(\u03c1\u2207"+phi+" - "+'\u03c1'+
                "/c<sub>s</sub><sup>2</sup><b>V</b>"+ttz+"(i"+'\u03c9'+phi+" + (<b>V</b>"+ttz+
                '\u2219'+ '\u2207'+ "" + phi+")";

            // With out-of-plane terms this closes both open parentheses and appends the k_z² (or
            // λ²) term; otherwise it closes only one.
            eq = eq+((sdimmax == 2 && !axs) || (sdimmax == 1 && axs) ?
                             (ikzeq+n0+phi+")) "+kzeq+"<sup>2</sup>"+'\u03c1'+phi) :
                             ")");
            if (axs)
                eq+="-(m/"+app.getSDim().getRadialAxis()+
                    ")<sup>2</sup>"+'\u03c1'+phi;
            // Adds one more closing parenthesis only when sdimmax is 3 or for non-axisymmetric 1D.
            if (sdimmax == 3 || sdimmax == 1 && !axs)
                eq = eq +")";
            eq = eq + " = 0";
        }
        setEqu(new String[] {
            eq
        });
    }
}
