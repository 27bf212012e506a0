/*
 * Builds the HTML-formatted equation lines that the equation dialog shows for the flow settings of
 * app. The terms depend on the turbulence model, the two-phase mode, the weak-compressibility
 * flag, the analysis type and the Brinkman flag of the first selected index. The constructor
 * passes the superclass a count derived from the turbulence and two-phase settings. update
 * assembles the momentum, continuity, turbulence, level set or phase field strings and hands them
 * to setEqu as one array. Every call to update rebuilds all strings from scratch, so no text
 * carries over between calls.
 */
package com.mivalio.cfd;

import com.mivalio.api.client.EquDescription;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.server.Equ;
import com.mivalio.controls.FlLocale;

public class NavierStokes_EquDescr extends EquDescription {

    private NavierStokes app;
    private EquDlg dlg;

    /**
     * The nested conditional yields 7 for a turbulence model other than None with twophase
     * 'pfcons' or 'pfnoncons', 6 for turbulence with any other non-Off twophase, and 5 for
     * turbulence alone. Without turbulence the same three cases give 4, 3 and 2. For example,
     * turbulence None with twophase Off falls through every test to 2, the length of the final
     * two-entry array in update.
     */
    public NavierStokes_EquDescr(NavierStokes app, EquDlg dlg) {
        super(!app.getTurbulenceModel().equals("None") &&
            (app.getTwophase().equals("pfcons") || app.getTwophase().equals("pfnoncons")) ? 7 :
            !app.getTurbulenceModel().equals("None") && !app.getTwophase().equals("Off") ? 6 :
            !app.getTurbulenceModel().equals("None") ? 5 :
            app.getTurbulenceModel().equals("None") &&
            (app.getTwophase().equals("pfcons") || app.getTwophase().equals("pfnoncons")) ? 4 :
            app.getTurbulenceModel().equals("None") && !app.getTwophase().equals("Off") ? 3 :
            2);
        this.app = app;
        this.dlg = dlg;
    }


    public String getTitle() {
        return "Equations";
    }

    public void update() {
        String sphi="\u0278",
            sgamma="\u03b3",
            ssigma="\u03c3",
            seps="\u03b5",
            slambda="\u03bb",
            spsi="\u03c8",
            schi="\u03c7",
            etaT="\u03b7<sub>T</sub>";
        String momentum="",
            continuity="",
            levelset="", phasefield="", chempot="";

        Equ equ = dlg.getLocalEqu();

        String a = app.getAnalysisProp().get();

        String tab= dlg.getSelectedTab();

        // Flag to indicate if inertia term should be solved.
        boolean inerterm = app.getProp("inerterm") != null? app.getProp("inerterm").get().equals("On"): true;

        // Only tlist[0] is read below, for the Brinkman flag and the density dependence; an empty
        // selection skips both lookups.
        int[] tlist = dlg.getSelInd();

        // CDM flag
        String newflow = "Off";
        // newflow switches the momentum and continuity text to the Brinkman form. With nothing
        // selected it takes the app's default, and without Brinkman support it stays Off.
        if (app.hasBrinkman()) {
            if (tlist.length>0) {
                if (equ.get("brinkmaneqns").get(tlist[0]).get().equals("(1)"))
                    newflow = "On";
                else
                    newflow = "Off";
            } else
                newflow = app.getBrinkmanDefault();
        }


        String ivar = "";
        // Power law
        if (tab.equals("Power_Law")) {
            // On the Power_Law and Carreau tabs only the viscosity law becomes the momentum line
            // and continuity stays empty, yet setEqu still receives an entry for it.
            String special = "",
                ns = "n-1";
            momentum = special + "\u03b7 = m"+'\u03b3'+"'<sup>"+ns+"</sup>";
        }
        // Carreau
        else if (tab.equals("Carreau")) {
            momentum = "\u03b7 = \u03b7<sub>\u221e</sub> + (\u03b7<sub>0</sub> - "+
                "\u03b7<sub>\u221e</sub>)(1 + ("+'\u03bb'+'\u03b3'+"')<sup>2</sup>)<sup>(n-1)/2</sup>";
        } else {

            String eta = "\u03b7",
                extraterm = "";
            // Turbulence models
            if (!app.getTurbulenceModel().equals("None")) {
                eta = "(\u03b7 + \u03b7<sub>T</sub>)";
                if (app.getWeakCompFlow().equals("On") ||
                    newflow.equals("On"))
                    extraterm = " - (2/3)(\u2207\u2219<b>u</b>)<b>I</b>";
            }
            String extraterm_noturb = "";
            if ((app.getWeakCompFlow().equals("On") ||
                    newflow.equals("On")) &&
                app.getTurbulenceModel().equals("None"))
                extraterm_noturb = " - (2\u03b7/3 - " +'\u03ba'+ "<sub>dv"+"</sub>)(\u2207\u2219<b>u</b>)<b>I</b>";
            String extraterm_density = "";
            if (app.getWeakCompFlow().equals("On") &&
                (app.getTurbulenceModel().equals("k-epsilon") ||
                    app.getTurbulenceModel().equals("k-omega_logk")))
                extraterm_density = " - (2/3)"+'\u03c1'+"k<b>I</b>";
            // ivar holds the time-derivative term, scaled by 1/εp in the Brinkman form, and stays
            // empty for non-time analyses.
            if (a.equals("time")) {
                ivar = (newflow.equals("On")? "(\u03c1/\u03b5<sub>p</sub>)": "\u03c1") + "\u2202<b>u</b>/\u2202t ";
            }

            String lhs;
            // One of four left-hand sides is chosen. Trace: a time analysis with Brinkman off and
            // inertia on gives ivar 'ρ∂u/∂t ' plus '+ ', so lhs is 'ρ∂u/∂t + ρ(u·∇)u = '. A
            // non-time analysis with inertia off and Brinkman off gives '0 = '.
            if (newflow.equals("On")) {  // CDM
                if (!ivar.equals("")) ivar += "+ ";
                lhs = ivar + "(" + '\u03b7' + "/" + '\u03ba' + "+Q)<b>u</b> = ";
            } else if (inerterm) {
                if (!ivar.equals("")) ivar += "+ ";
                lhs = ivar + '\u03c1' + "(<b>u</b>\u2219" + '\u2207' + ")<b>u</b> = ";
            } else if (ivar.equals("")) {
                lhs = "0 = ";
            } else {
                lhs = ivar + "= ";
            }

            // viscous stress
            String viscous = eta + "("
                + '\u2207' +
                "<b>u</b> + ("+'\u2207'+"<b>u</b>)<sup>T</sup>" + extraterm + ")" + extraterm_noturb;
            // Braces group the whole stress when the no-turbulence extra term makes it two terms;
            // otherwise the 1/εp prefix sits directly before the single bracketed product.
            if (newflow.equals("On"))
                viscous = extraterm_noturb.equals("") ? "(1/\u03b5<sub>p</sub>)" + viscous :
                    "(1/\u03b5<sub>p</sub>){" + viscous + "}";

            momentum = lhs + '\u2207'+"\u2219[-p<b>I</b> + " + viscous +
                extraterm_density + "] + <b>F</b>";


            // Continuity equation.
            if (app.getWeakCompFlow().equals("Off")) {
                continuity = "  \u2207\u2219<b>u</b> = ";
                continuity += newflow.equals("On") ? "Q/\u03c1" : "0";
            } else {
                continuity = "  \u2207\u2219(" +'\u03c1'+ "<b>u</b>) = ";
                // A time analysis prepends ∂ρ/∂t, or ∂(εpρ)/∂t under Brinkman, before the
                // divergence term.
                if (a.equals("time")) continuity = newflow.equals("On") ?
                    "\u2202(" + '\u03b5' + "<sub>p</sub>" + '\u03c1' + ")/\u2202t + " + continuity :
                    "\u2202\u03c1/\u2202t + " + continuity;
                continuity += newflow.equals("On") ? "Q" : "0";


                // The density suffix is added only for single-phase flow with a selection. Both
                // flags set yields ', ρ = ρ(p,T)'; T alone yields ', ρ = ρ(T)'.
                if (app.getTwophase().equals("Off") && tlist.length>0) {
                    boolean p_depend = equ.get("rhofcnp").get(tlist[0]).get().equals("(1)");
                    boolean T_depend = equ.get("rhofcnT").get(tlist[0]).get().equals("(1)");
                    if (p_depend || T_depend) {
                        continuity += ", "+'\u03c1'+" = "+'\u03c1'+"(";
                        if (p_depend) continuity += "p";
                        if (p_depend && T_depend) continuity += ",";
                        if (T_depend) continuity += "T";
                        continuity += ")";
                    }
                }
            }
        }
        // Surface tension
        String twophasetext = "";
        // Two-phase flow adds gravity to momentum. The interface force, G∇ɸ for phase field or
        // σκδn for level set, is added only without turbulence.
        if(!app.getTwophase().equals("Off")) {
            if(app.isPhaseField()){
                twophasetext = " + \u03c1<b>g</b>";
                if (app.getTurbulenceModel().equals("None"))
                    twophasetext += " + G\u2207"+sphi;
                String udotgrad = '\u2202'+sphi+"/"+'\u2202'+"t + ";
                // 'pfcons' here, and 'cons' for level set, selects the conservative form ∇·(uɸ);
                // every other mode uses the advective form u·∇ɸ.
                udotgrad +=(app.getTwophase().equals("pfcons")? "\u2207\u2219(<b>u</b>"+sphi+") = ": "<b>u</b>\u2219"+'\u2207'+sphi +" = ");

                phasefield = udotgrad + "\u2207\u2219("+sgamma+slambda+"/"+seps+"<sup>2</sup>)"+ '\u2207' + spsi;
                phasefield += " , "+slambda+" = 3"+seps+ssigma+"/"+"\u221a"+"8, "+sgamma+" = ";
                phasefield += schi+seps+"<sup>2</sup>";

                chempot =    spsi+" = -" + '\u2207'+'\u2219'+seps+"<sup>2</sup>"+'\u2207'+sphi+" + ("+sphi+"<sup>2</sup>";
                chempot += " - 1)"+sphi+" + ("+seps+"<sup>2</sup>/"+slambda+")"+ '\u2202'+"f/"+'\u2202'+sphi;
            }
            else {
            twophasetext = " + \u03c1<b>g</b>";
                if (app.getTurbulenceModel().equals("None"))
                    twophasetext += " + "+ssigma+'\u03ba'+'\u03b4'+"<b>n</b>";
                String udotgrad = '\u2202'+sphi+"/"+'\u2202'+"t + ";
                udotgrad +=(app.getTwophase().equals("cons")? "\u2207\u2219(<b>u</b>"+sphi+") = ": "<b>u</b>\u2219"+'\u2207'+sphi +" = ");
                levelset = udotgrad + "\u03b3\u2207\u2219[\u03b5\u2207"+sphi+" - "+sphi+"(1-"+sphi+")"+
                    '\u2207'+ sphi + "/|"+'\u2207'+ sphi + "|]";
            }
        }

        String turbmod = app.getTurbulenceModel();
        // Turbulence lines are built only for k-epsilon and names starting with k-omega. Any other
        // model name falls to the non-turbulent arrays below.
        if (turbmod.equals("k-epsilon") || turbmod.startsWith("k-omega")) {
            String keps_terms,
                kcml = "\u03c1<b>u</b>\u2219\u2207k = "+'\u2207'+"\u2219[(\u03b7 + ";
            // k-epsilon divides ηT by σk while k-omega multiplies σk by ηT. The sink term is then
            // ρε or βk ρkω.
            if (turbmod.equals("k-epsilon")) {
                kcml += etaT + "/" + '\u03c3' + "<sub>k</sub>";
            } else {
                kcml += '\u03c3' + "<sub>k</sub>"+etaT;
            }
            kcml += ")\u2207k] + "+ etaT+"P(<b>u</b>)";
            // Weak compressibility subtracts (2ρk/3)∇·u from k production. The second equation
            // scales that same bracket by Cε1 ε/k or αω/k.
            if (app.getWeakCompFlow().equals("On"))
                kcml += " - (2"+'\u03c1'+"k/3)"+'\u2207'+"\u2219<b>u</b>";
            if (turbmod.equals("k-epsilon")) {
                keps_terms = " - "+'\u03c1'+seps;
                kcml += keps_terms;
            } else {
                keps_terms = " - "+'\u03b2'+"<sub>k"+"</sub>"+'\u03c1'+"k\u03c9";
                kcml += keps_terms;
            }
            String keps_eps_cml = "";
            if (turbmod.equals("k-epsilon")) {
                keps_eps_cml = "\u03c1<b>u</b>\u2219"+'\u2207'+seps+" = "+'\u2207'+"\u2219[(\u03b7 + "+etaT+"/" + '\u03c3' + 
                    "<sub>" + '\u03b5' + "</sub>)\u2207"+seps+"] + ";
                if (app.getWeakCompFlow().equals("On"))
                    keps_eps_cml += "(C<sub>"+'\u03b5'+"1"+"</sub>" + seps + "/k)[" + etaT + "P(<b>u</b>) - (2" + '\u03c1'+"k/3)"+
                        '\u2207'+ "\u2219<b>u</b>]";
                else
                    keps_eps_cml += "C<sub>"+'\u03b5'+"1"+"</sub>" + seps + etaT + "P(<b>u</b>)/k";
                keps_eps_cml += " - C<sub>"+'\u03b5'+"2"+"</sub>" + '\u03c1' + seps + "<sup>2</sup>/k";
            }
            // The k-omega model
            else if (turbmod.startsWith("k-omega")) {
                String ooml = "\u03c9";
                keps_eps_cml = "\u03c1<b>u</b>\u2219" + '\u2207' + ooml +" = "+'\u2207'+"\u2219[(\u03b7 + "+'\u03c3'+
                    "<sub>" + ooml + "</sub>"+etaT+")\u2207"+ooml+"] + ";
                if (app.getWeakCompFlow().equals("On"))
                    keps_eps_cml += "("+'\u03b1'+ooml+"/k)[" + etaT + "P(<b>u</b>) - (2" + '\u03c1'+"k/3)"+'\u2207'+"\u2219<b>u</b>]";
                else
                    keps_eps_cml += '\u03b1'+ooml + etaT + "P(<b>u</b>)/k";

                keps_eps_cml += " - "+'\u03b2' + '\u03c1' + ooml + "<sup>2</sup>" ;
            }

            // Pdef and nuT form one explanatory line that begins with the localized 'where'. For
            // k-epsilon it ends with 'and ηT = ρCμk²/ε'.
            String Pdef = FlLocale.getString("where") + " P(<b>u</b>) = " + '\u2207' + "<b>u</b>:(" + '\u2207' +
                            "<b>u</b> + (" + '\u2207' + "<b>u</b>)<sup>T</sup>)";
            if (app.getWeakCompFlow().equals("On")) Pdef += " - (2/3)(" + '\u2207' + "\u2219<b>u</b>)<sup>2</sup>";
            String nuT = Pdef + ", " +FlLocale.getString("and ")+ '\u03b7' + "<sub>T</sub> = ";
            if (turbmod.equals("k-epsilon")) nuT += '\u03c1' + "C<sub>" + '\u03bc' + "</sub>k<sup>2</sup>/" + seps;
            else nuT += '\u03c1'+"k/\u03c9";


              if (a.equals("time")) {
                kcml = "\u03c1\u2202k/\u2202t + " + kcml;
                if (turbmod.equals("k-epsilon"))
                    keps_eps_cml = "\u03c1\u2202" + seps + "/\u2202t + " + keps_eps_cml;
                else keps_eps_cml = "\u03c1\u2202\u03c9/\u2202t + " + keps_eps_cml;
            }

            // The array order is momentum with two-phase terms, continuity, k, the second
            // turbulence variable, and the P and ηT line. It then ends with chempot and
            // phasefield, or with levelset.
            if (!app.getTwophase().equals("Off")) {
                if(app.isPhaseField()){
                    setEqu(new String[] {momentum + twophasetext,
                                         continuity,
                                         kcml,
                                         keps_eps_cml,
                                         nuT,
                                         chempot,
                                         phasefield
                    });
                }
                else{
                    setEqu(new String[] {momentum + twophasetext,
                                         continuity,
                                         kcml,
                                         keps_eps_cml,
                                         nuT,
                                         levelset
                    });
                }
            }
            else
                setEqu(new String[] {momentum + twophasetext,
                                     continuity,
                                     kcml,
                                     keps_eps_cml,
                                     nuT
                });
        }
        else {
            // Without turbulence the array holds momentum and continuity, followed by chempot and
            // phasefield or by levelset when two-phase flow is on.
            if (!app.getTwophase().equals("Off")){
                if(app.isPhaseField()){
                    setEqu(new String[] {momentum + twophasetext,
                                         continuity,
                                         chempot,
                                         phasefield,});
                }
                else{
                    setEqu(new String[] {momentum + twophasetext,
                                         continuity,
                                         levelset,});
                }
            }
            else
                setEqu(new String[] {momentum + twophasetext,
                                     continuity });
        }
    }
}
