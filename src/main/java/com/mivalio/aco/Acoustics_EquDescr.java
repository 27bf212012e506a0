/*
 * Builds the dialog's equation text for the acoustic pressure mode from the current formulation,
 * the geometry (axisymmetric or not, radial axis name, highest space dimension) and the damping
 * type chosen in the dialog. update reads the dialog's local settings and selection each time it
 * runs, so the text follows whatever is selected at that moment. The strings mix HTML sub and sup
 * tags with Unicode symbols, and the finished one or two lines are handed to setEqu.
 */
package com.mivalio.aco;

import com.mivalio.api.client.EquDescription;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.Equ;
import com.mivalio.controls.FlLocale;

/**
 * Builds the equation text shown in the dialog; line one is the equation, line two the kc and Zc
 * definitions.
 */
public class Acoustics_EquDescr extends EquDescription { 
    /**
     * Supplies the formulation and geometry; it is cast to AcoPressure in update, so any other
     * mode type there throws ClassCastException.
     */
    private ApplMode app;
    /**
     * Supplies the local coefficient values and the selected subdomain indices.
     */
    private EquDlg dlg;
    
    public Acoustics_EquDescr(ApplMode app, EquDlg dlg) {
        super(2);
        this.app = app;
        this.dlg = dlg;
    }
    
    /**
     * The damping type is read from the first selected subdomain only; with no selection it stays
     * "(none)".
     */
    public void update() {
        Equ localEqu = dlg.getLocalEqu();
        // Indices into the local coefficients; an empty array leaves the damping type at its
        // default label.
        int[] selInd = dlg.getSelInd();  
        
        int sDimMax = app.getSDimMax();
        
        // Name of the dependent variable shown in the equations.
        String firstd = app.getEqu(app.getSDimMax()).dimCompute()[0];
        
        String ef = ((AcoPressure)app).getEquationFormulation();
        boolean harmonic = ef.equals("harmonic");
        boolean eigen = ef.equals("eigen");
        boolean mode = ef.equals("mode");  
        boolean wave = ef.equals("wave");                 
        
        // Every formulation except wave counts as frequency domain.
        boolean isFrequencyDomain = !wave;
        
        boolean axiSym = app.getSDim().isAxisymmetric();
        
        String dieAx = app.getSDim().getRadialAxis();
        
        String eqn = "";
        String kul = "k<sub>c</sub> = ";
        String zkul = "Z<sub>c</sub> = ";  

        // Damped equations display rho_c and c_c in place of rho_0 and c_s.
        if (isFrequencyDomain) {           
            // Starts as the same display label that the later branches compare against, so no
            // selection reads as undamped.
            String dampType = "(none)";
            if (selInd.length > 0) {
                Coeff dTCoeff = localEqu.get("dampType");
                if (dTCoeff != null) {
                    // When several subdomains are selected, only the first one's damping decides
                    // the text, even if the others differ.
                    dampType = dTCoeff.get(selInd[0]).get();
                }
            }        
            if (isFrequencyDomain && !dampType.equals("(none)")) {
            	if (harmonic) {
                    eqn = eqn + "\u2207\u2219(-(1/\u03c1<sub>c</sub>)(\u2207" + firstd + " - q))";
                    if ((sDimMax == 2 && !axiSym) || (sDimMax == 1 && axiSym)) {
                        eqn = eqn + " + (k<sub>z</sub><sup>2</sup>/\u03c1<sub>c</sub>";
                        if (axiSym)
                            eqn = eqn + " + (m/" + dieAx + ")<sup>2</sup>/" + '\u03c1' + "<sub>c</sub>";
                    } else if (sDimMax == 2 && axiSym) {
                        // For 2D planar the harmonic text becomes "∇∙(-(1/ρc)(∇p - q)) + (kz²/ρc -
                        // ω²/(ρc cc²))p = Q, ", with p standing for firstd; in 3D no parenthesis
                        // is opened or closed.
                        eqn = eqn + " + ((m/" + dieAx + ")<sup>2</sup>/" + '\u03c1' + "<sub>c</sub>";
                    }
                    eqn = eqn + " - \u03c9<sup>2</sup>/(\u03c1<sub>c</sub>c<sub>c</sub><sup>2</sup>)";
                    if (sDimMax == 2 || (sDimMax == 1 && axiSym)) 
                        eqn = eqn + ")";
                    eqn = eqn + firstd + " = Q, ";
		        } else if (eigen) {
                    // The eigenvalue λ replaces the ω² term, and its definition λ = -iω follows
                    // the equation.
                    eqn = eqn + "\u2207\u2219(-(1/\u03c1<sub>c</sub>)(\u2207" + firstd + " - q)) + (" + '\u03bb' + "<sup>2</sup>" 
                        + "/c<sub>c</sub><sup>2</sup>";
                            
                    if ((sDimMax == 2 && !axiSym) || (sDimMax == 1 && axiSym)) {
                        eqn = eqn + " + k<sub>z</sub><sup>2</sup>";
                    }
                    if (axiSym) {
                        eqn = eqn + " + (m/" + dieAx + ")<sup>2</sup>";
                    }
                    eqn = eqn + ")" + firstd + "/" + '\u03c1' + "<sub>c</sub> = Q, ";
                	eqn = eqn + '\u03bb' + " = -i" + '\u03c9' + ", ";
                	} else if (mode) {
                    // In the mode formulation λ stands for -ik_z rather than -iω, and the m term
                    // enters with a minus sign.
                    eqn = eqn + "\u2207\u2219(-(1/\u03c1<sub>c</sub>)(\u2207" + firstd + " - q))"
                        + " - (" + '\u03c9' + "<sup>2</sup>/c<sub>c</sub><sup>2</sup> + " + '\u03bb' + "<sup>2</sup>"
                        + (axiSym ? " - (m/" + dieAx + ")<sup>2</sup>" : "") 
                        + ")" + firstd
                        + "/" + '\u03c1' + "<sub>c</sub> = Q, " + '\u03bb' + " = -ik<sub>z</sub>, ";
                	}
                // Relates rho_c and c_c to kc and Zc for any damping type.
                eqn = eqn + "\u03c1<sub>c</sub> = k<sub>c</sub>Z<sub>c</sub>/\u03c9, "
                	+ " c<sub>c</sub> = \u03c9/k<sub>c</sub>";
                } 

            // The damping values compared here are display labels; any other value leaves kc and
            // Zc empty.
            if (isFrequencyDomain && dampType.equals("(alpha)")) { 
                kul = kul + "\u03c9/c<sub>s</sub> - i\u03b1, ";                      
                zkul = zkul + "\u03c1<sub>0</sub>c<sub>s</sub>";
            } else if (isFrequencyDomain && dampType.equals("(DB)")) { 
                // Both kc and Zc get two power-law corrections in ρ0·f/Rf, using the constants C1
                // to C4 and C5 to C8.
                kul = kul + "\u03c9/c<sub>s</sub>(1+C<sub>1</sub>(\u03c1<sub>0</sub>f/R<sub>f</sub>)<sup>-C<sub>2</sub></sup>" + 
                    "-iC<sub>3</sub>(\u03c1<sub>0</sub>f/R<sub>f</sub>)<sup>-C<sub>4</sub></sup>),  ";   
                zkul = zkul + 
                    "\u03c1<sub>0</sub>c<sub>s</sub>(1+C<sub>5</sub>(\u03c1<sub>0</sub>f/R<sub>f</sub>)<sup>-C<sub>6</sub></sup>" + 
                    "-iC<sub>7</sub>(\u03c1<sub>0</sub>f/R<sub>f</sub>)<sup>-C<sub>8</sub></sup>)"; 
            } else if (isFrequencyDomain && dampType.equals("(bulk)")) { 
                // kc and Zc share the same square-root factor, so with μB = 0 they reduce to ω/cs
                // and ρ0·cs.
                kul = kul + "\u03c9/c<sub>s</sub>/sqrt(1 + i\u03c9\u03bc<sub>B</sub>/(\u03c1<sub>0</sub>c<sub>s</sub><sup>2</sup>)), ";
                zkul = zkul + 
                    "\u03c1<sub>0</sub>c<sub>s</sub>/sqrt(1 + i\u03c9\u03bc<sub>B</sub>/(\u03c1<sub>0</sub>c<sub>s</sub><sup>2</sup>))"; 
            } else {
                // Clearing both makes the second line empty for undamped models, and also for any
                // damping label not listed above.
                kul = "";
                zkul = "";
            }    
        
            if (!isFrequencyDomain || dampType.equals("(none)")) {      
                if (harmonic) {
                    // Undamped equations end without a trailing comma, since nothing follows them,
                    // while the damped ones continue with the ρc and cc relation.
                    eqn = eqn + "\u2207\u2219(-(1/\u03c1<sub>0</sub>)(\u2207" + firstd + " - q))"               
                        + " - (" + '\u03c9' + "<sup>2</sup>/(" + '\u03c1' + "<sub>0</sub>c<sub>s</sub><sup>2</sup>)"; 
                    // The kz term appears for 2D planar and 1D axisymmetric models, matching the
                    // out-of-plane term built in compute.
                    if ((sDimMax == 2 && !axiSym)  || (sDimMax == 1 && axiSym)) {
                        // The minus signs here give "... - (ω²/(ρ0cs²) - kz²/ρ0)p = Q" for 2D
                        // planar models.
                        eqn = eqn + " - k<sub>z</sub><sup>2</sup>/\u03c1<sub>0</sub>";
                    } 
                    if (axiSym) {
                        eqn = eqn + " - (m/" + dieAx + ")<sup>2</sup>/" 
                            + '\u03c1' + "<sub>0</sub>";
                    } 
                    eqn = eqn + ")" + firstd + " = Q";
                } else if (eigen) {
                    // Same shape as the damped eigen text, with ρ0 and cs in place of ρc and cc.
                    eqn = eqn + "\u2207\u2219(-(1/\u03c1<sub>0</sub>)(\u2207" + firstd + " - q))"      
                        + " + (" + '\u03bb' + "<sup>2</sup>" + "/c<sub>s</sub><sup>2</sup>";
                    if ((sDimMax == 2 && !axiSym) || (sDimMax == 1 && axiSym)) {
                        eqn = eqn + " + k<sub>z</sub><sup>2</sup>";
                    }
                    if (axiSym) {
                        eqn = eqn + " + (m/" + dieAx + ")<sup>2</sup>";
                    }
                    eqn = eqn + ")" + firstd + "/" + '\u03c1' + "<sub>0</sub> = Q, ";
                    // No comma follows the definition because this is the last part of the line.
                    eqn = eqn + '\u03bb' + " = -i" + '\u03c9';
                } else if (mode) {
                    eqn = eqn + "\u2207\u2219(-(1/\u03c1<sub>0</sub>)(\u2207" + firstd + " - q))"
                        + " - (" + '\u03c9' + "<sup>2</sup>/c<sub>s</sub><sup>2</sup> + " + '\u03bb' + "<sup>2</sup>"
                        + (axiSym ? " - (m/" + dieAx + ")<sup>2</sup>" : "") 
                        + ")" + firstd 
                        + "/" + '\u03c1' + "<sub>0</sub> = Q, ";
                    eqn = eqn + '\u03bb' + " = -ik<sub>z</sub>";                               
                }          
            }
        } else { 
            // Time-dependent form, written without damping terms.
            eqn = eqn + "1/(\u03c1<sub>0</sub>c<sub>s</sub><sup>2</sup>)\u2202<sup>2</sup>" + firstd + "/"
                + '\u2202' + "t<sup>2</sup> + " + '\u2207' + '\u2219' 
                + "(-(1/" + '\u03c1' + "<sub>0</sub>)(" + '\u2207' + firstd + " - q))" 
                + " = Q";
        } 
        
        // Only the time-dependent text names the dependent variable as pressure.
        if (!isFrequencyDomain) {        
            // The variable name is followed by a localized word, so the visible text depends on
            // the active locale.
            eqn = eqn + ", " + firstd + " = " + FlLocale.getString("pressure");             
        } 

        // Frequency-domain text has a second line for kc and Zc, which is empty when there is no
        // damping.
        setEqu(isFrequencyDomain && !wave ? 
            new String[] { eqn, kul + zkul } : new String[] { eqn });          
    }   
}
