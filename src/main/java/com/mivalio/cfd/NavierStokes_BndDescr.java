/*
 * Builds HTML text that shows the boundary conditions of a flow model in a boundary-settings
 * dialog. The text has one row for the flow equation, an optional row for turbulence, and one or
 * two rows for two-phase transport. The constructor fixes the row count from the application's
 * turbulence model and two-phase setting. update() rebuilds every row from the application and the
 * dialog's local equation, then passes the array to setEqu. Only the first selected boundary is
 * read: its type and subtype choose the flow text, and the subtype plus the model settings choose
 * the other rows.
 */
package com.mivalio.cfd;

import com.mivalio.api.client.EquDescription;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.Equ;
import com.mivalio.util.CoreUtil;
import com.mivalio.util.FlApiUtil;

/**
 * Svarar för den html-text som beskriver ekvationerna i plattformens
 * beräkningsmotor.
 * <p> Vi använder standardsymbolerna <dl compact>
                  <dt> u <td> Hastighetsvektor
                  <dt> t <td> Ytans tangentvektor
                  <dt> n <td> Ytans normalvektor
                  <dt> U<sub>0</sub> <td> Hastighet för inlopp
                                                        och inloppskrav
                  <dt> L<sub>entr</sub> <td> Laminär inloppslängd
                  <dt> L<sub>exit</sub> <td> Laminär utloppslängd
                  <dt> C<sub><font face="symbol">m</font></sub> <td>
                                                          Turbulenskonstant
                  <dt> I<sub>T</sub> <td> Turbulensintensitet
           </dl>*/
public class NavierStokes_BndDescr extends EquDescription
{
    /**
     * Holds the global model settings that update() reads on every call: turbulence model,
     * two-phase mode, swirl, coordinate names, analysis type and Brinkman support.
     */
    private NavierStokes app;
    /**
     * Holds the local equation with the per-boundary coefficients, and the selection indices that
     * tell which boundary to describe.
     */
    private EquDlg dlg;
  
    /**
     * The superclass row count is computed once, from the settings as they are at construction,
     * while update() reads the same settings again on every call.
     */
    public NavierStokes_BndDescr(NavierStokes app, EquDlg dlg)
    {
        // The row count must equal the length of the array that update() passes to setEqu. Any
        // turbulence model adds a row, "cons"/"noncons" add one phase row and other non-"Off"
        // two-phase values add two. For example, "k-epsilon" with "pfcons" gives 4 rows (mainEq,
        // turbEq, phaseEqA, phaseEqB), and "k-epsilon" with "cons" gives 3.
        super(!app.getTurbulenceModel().equals("None") && 
                    !app.getTwophase().equals("Off") && 
                    !(app.getTwophase().equals("cons") || 
                    app.getTwophase().equals("noncons")) ? 4 
                : !app.getTurbulenceModel().equals("None") && 
                    !app.getTwophase().equals("Off") ? 3 : 
                    !app.getTurbulenceModel().equals("None") ? 2 : 
                    !app.getTwophase().equals("Off") && 
                    !(app.getTwophase().equals("cons") || 
                    app.getTwophase().equals("noncons")) ? 3 : 
                    !app.getTwophase().equals("Off") ? 2 : 1);
    this.app = app;
    this.dlg = dlg;
    }

    public void update()
    {
        String stressTerm, viscTerm, divTerm, weakTerm;
        String mainEq, turbEq, phaseEq, phaseEqA, phaseEqB;
        String bndType, bndSub, turbSub, velType;
        // bndType starts as a placeholder that matches no branch test, and the subtype strings
        // start empty. With no boundary selected, every formula branch below is skipped and all
        // rows come out as empty strings.
        bndType = "dummy";
        bndSub = turbSub = velType = "";

        // These are the names of the spatial coordinates. A length of 2 selects the
        // two-dimensional wall and tangent forms below, where sDims[0] and sDims[1] name the
        // components of n.
        String[] sDims = app.getSDim().sDimCompute();

        // This is the plain viscosity; the k-epsilon and k-omega models replace it with the sum
        // that includes the turbulent viscosity.
        viscTerm = "\u03b7";
        mainEq = turbEq = weakTerm = phaseEq = phaseEqA = phaseEqB = "";
        // These defaults stay in force when no boundary is selected or the coefficient is absent.
        // "dw" selects the wall-distance form of the wall functions. Any tinMode other than "k0d0"
        // selects the intensity-based inlet values.
        String dwMode = "dw";
        String tinMode = "LTIT";

        Equ localEqu = dlg.getLocalEqu();
        // This global equation is only queried for the brinkmaneqns entry of subdomains next to
        // the selected boundary.
        Equ equ = app.getEqu(app.getNSDims());

        // Either lookup may return null, in which case the dwMode and tinMode defaults above are
        // kept.
        Coeff dwCoeff = localEqu.get("dwType");
        Coeff tinCoeff = localEqu.get("TinType");

        // selInd indexes the boundary coefficients of the local equation, while the domain
        // selection is used only to find neighbouring subdomains.
        int[] selInd =  dlg.getSelInd();
        int[] selection = dlg.getDomainSelectionBox().getSelection();
        String weakCompFlow = app.getWeakCompFlow();

        // The flag turns true when the application supports Brinkman equations and any subdomain
        // next to the first selected entry has brinkmaneqns "(1)". The loop never resets it to
        // false, so one such neighbour is enough.
        boolean brinkman = false;
        if (selection.length > 0 && app.hasBrinkman())
        {
            int[] adjDomInds = FlApiUtil.adjacentSubdomains(CoreUtil.getCurrFem(), app, selection[0]);
            for (int i = 0; i < adjDomInds.length; i++)
            {
                String solDomBrinkmann = 
                    equ.get("brinkmaneqns").get(adjDomInds[i]).get();

                if (solDomBrinkmann.equals("(1)"))
                    brinkman = true;
            }
        }

        divTerm = "";

        // divTerm can only be set here, with a k-epsilon or k-omega model, and weakTerm only when
        // the model is "None". So at most one of them is non-empty.
        if (app.getTurbulenceModel().equals("k-epsilon") || 
            app.getTurbulenceModel().startsWith("k-omega"))
        {
            viscTerm="(\u03b7 + \u03b7<sub>T</sub>)";

            if (app.getWeakCompFlow().equals("On") || brinkman)
                divTerm=" - (2/3)(\u2207\u2219<b>u</b>)<b>I</b>";
        }

        weakTerm = "";
        // This laminar compressible correction includes the dilatational viscosity and is turned
        // on by weak compressible flow or by a Brinkman neighbour.
        if ((weakCompFlow.equals("On") || brinkman) && 
            app.getTurbulenceModel().equals("None"))
        {
            weakTerm = " - (2\u03b7/3 - \u03ba<sub>dv</sub>)(\u2207\u2219"+
            "<b>u</b>)<b>I</b>";
        }

        // Every coefficient in this block is read at selInd[0]; later indices of a multiple
        // selection do not affect the text.
        if (selInd.length>0)
        {
            //only 1 index compute bnd settings
            Coeff c;

            // Without a "type" coefficient, bndType keeps the placeholder, so c becomes null below
            // and bndSub stays empty.
            c = localEqu.get("type");
            if(c != null)
                bndType = c.get(selInd[0]).get();
            else
                bndType = "dummy";

            // Each boundary type keeps its subtype in its own coefficient. For example, a boundary
            // of type "(inlet)" takes bndSub from "intype" at the same index.
            if (bndType.equals("(walltype)"))
                c = localEqu.get("walltype");
            else if (bndType.equals("(inlet)"))
                c = localEqu.get("intype");
            else if (bndType.equals("(outlet)"))
                c = localEqu.get("outtype");
            else if (bndType.equals("(open)"))
                c = localEqu.get("opentype");
            else if (bndType.equals("(sym)"))
                c = localEqu.get("symtype");
            else if (bndType.equals("(stress)"))
                c = localEqu.get("stresstype");
            else if (bndType.equals("(int)"))
                c = localEqu.get("inttype");
            else
                c = null;

            if (c != null)
                bndSub = c.get(selInd[0]).get();
            else
            {
                // A symmetry boundary without a symtype coefficient still gets subtype "(sym)", so
                // the symmetry formula and the symmetry turbulence row are still produced.
                if (bndType.equals("(sym)"))
                    bndSub = "(sym)";
            }

            if (dwCoeff!=null)
            {
                dwMode =
                    dwCoeff.get(selInd[0]).getPlain(0, 0);
            }

            if (tinCoeff != null)
            {
                tinMode =
                    tinCoeff.get(selInd[0]).getPlain(0, 0);
            }

            // Only stress boundaries read an explicit turbulence subtype. Outlet and open
            // boundaries with normal stress set turbSub just below, so that the zero-gradient
            // turbulence text is chosen later.
            if (bndType.equals("(stress)"))
            {
                Coeff turbCoeff;
                turbCoeff = localEqu.get("turbtype");
                if (turbCoeff != null)
                    turbSub = turbCoeff.
                              get(selInd[0]).getPlain(0, 0);
            }

            if (bndType.equals("(outlet)") && bndSub.equals("(ntotstress)"))
                turbSub = "outlet";
            if (bndType.equals("(open)") && bndSub.equals("(ntotstress)"))
                turbSub = "open";

            // The value "U0in" means the velocity is written as U0 along the normal; any other
            // value gives the u0 form. velType also decides how k is scaled in the turbulence row.
            velType = localEqu.get("velType").
                        get(selInd[0]).
                getPlain(0, 0);
        }

        // The viscous stress is assembled here. For k-epsilon with weak compressibility it reads
        // "(η + η_T)(∇u + (∇u)^T - (2/3)(∇·u)I)": divTerm sits inside the parentheses, while the
        // laminar weakTerm is appended outside them.
        stressTerm=viscTerm+"(\u2207<b>u</b> + (\u2207<b>u</b>)<sup>T</sup>"+
            divTerm+")";
        stressTerm=stressTerm+weakTerm;
        // Next to a Brinkman region the stress is divided by the porosity. Braces are added only
        // when weakTerm is present, so the factor then covers the whole sum instead of just its
        // first term.
        if (brinkman==true)
        {
            if (weakTerm.equals(""))
                stressTerm="(1/\u03b5<sub>p</sub>)"+stressTerm;
            else
                stressTerm="(1/\u03b5<sub>p</sub>){"+stressTerm+"}";
        }

        // The flow row is chosen by subtype, and each branch appends to the empty mainEq. The
        // two-phase block further down may overwrite mainEq for wetted-wall subtypes.
        if (bndSub.equals("(uv)"))
        {
            // A normal inflow speed is written along n, with a minus sign only on inlets. For
            // example, an inlet gives "u = -U0 n" and an outlet gives "u = U0 n". Interior
            // boundaries always show u = u0.
            if (velType.equals("U0in") && !(bndType.equals("(int)")))
            {
                mainEq += "<b>u</b> = ";
                if (bndType.equals("(inlet)"))
                    mainEq += "-";
                mainEq += "U<sub>0</sub><b>n</b>";
            }
            else
                mainEq += "<b>u</b> = <b>u</b><sub>0</sub>";
        }
        else if (bndSub.equals("(p)"))
        {
            // The brackets make n multiply the whole stress whenever the laminar compressible term
            // is part of it.
            if (weakTerm.equals(""))
                mainEq = mainEq+stressTerm+"<b>n</b> = <b>0</b>, p = p<sub>0</sub>";
            else
                mainEq = mainEq+"["+stressTerm+"]<b>n</b> = <b>0</b>, p = p<sub>0</sub>";
        }
        else if (bndSub.equals("(p0)"))
            mainEq += "p = p<sub>0</sub>";
        else if (bndSub.equals("(novisc)"))
        {
            if (weakTerm.equals(""))
                mainEq += stressTerm+"<b>n</b> = <b>0</b>";
            else
                mainEq = mainEq+"["+stressTerm+"]<b>n</b> = <b>0</b>";
        }
        else if (bndSub.equals("(slip)") || bndSub.equals("(sym)") ||
                 bndSub.equals("(ww)"))
            mainEq += "<b>n</b>\u2219<b>u</b> = 0, <b>t</b>\u2219["+
                "-p<b>I</b> + "+stressTerm+"]<b>n</b> = 0";
        else if (bndSub.equals("(noslip)"))
        {
            mainEq += "<b>u</b> = <b>0</b>";

            // Only k-omega adds wall values here: k = 0 and ω at half the cell height h. k-epsilon
            // no-slip walls get no extra terms.
            if (app.getTurbulenceModel().startsWith("k-omega"))
            {
                mainEq += ", k = 0, \u03c9|<sub>h/2</sub> = "+
                "24\u03b7/(\u03c1\u03b2h<sup>2</sup>)";
            }
        }
        else if (bndSub.equals("(notot)"))
        {
          mainEq += "[-p<b>I</b> + "+stressTerm+ "]<b>n</b> = 0";
        }
        else if (bndSub.equals("(ax)"))
            mainEq += app.getSDim().sDimCompute()[0]+" = 0";
        else if (bndSub.equals("(totstress)"))
            mainEq += "[-p<b>I</b> + "+stressTerm+ "]<b>n</b> = <b>F</b>";
        else if (bndSub.equals("(ntotstress)"))
            mainEq += "[-p<b>I</b> + "+stressTerm+ "]<b>n</b> = -f<sub>0</sub><b>n</b>";
        else if (bndSub.equals("(ntotnflow)"))
            mainEq += "<b>t</b>\u2219<b>u</b> = 0, <b>n</b>\u2219["+
                "-p<b>I</b> + "+stressTerm+"]<b>n</b> = -f<sub>0</sub><b>n</b>";
        else if(bndSub.equals("(cont)"))
        {
            // Both separators stay empty unless weak compressible flow is on and there is no
            // turbulence model.
            String contSep1="";
            String contSep2="";

            // Unlike weakTerm, these per-side terms ignore the Brinkman flag and need weak
            // compressible flow switched on explicitly.
            if (weakCompFlow.equals("On") && app.getTurbulenceModel().equals("None"))
            {
                contSep1 = " - (2\u03b7<sub>1</sub>/3 - "
                    + "\u03ba<sub>dv, 1</sub>)(\u2207\u2219<b>u</b><sub>1</sub>)"
                    + "<b>I</b>";
                contSep2 = " + (2\u03b7<sub>2</sub>/3 - "
                    + "\u03ba<sub>dv, 2</sub>)(\u2207\u2219<b>u</b><sub>2</sub>)"
                    + "<b>I</b>";
            }

            // The interior continuity condition sets the traction difference between side 1 and
            // side 2 to zero, with a subscript 1 or 2 on every quantity.
            mainEq+="<b>n</b>("+viscTerm+"<sub>1</sub>"+
                "(\u2207<b>u</b><sub>1</sub> + (\u2207<b>u</b><sub>1</sub>)<sup>T</sup>)"+
                contSep1 + " - p<sub>1</sub><b>I</b> -"+viscTerm+"<sub>2</sub>"+
                "(\u2207<b>u</b><sub>2</sub> + (\u2207<b>u</b><sub>2</sub>)<sup>T</sup>)"+
                contSep2 + " + p<sub>2</sub><b>I</b>) = 0";
        }
        else if (bndSub.equals("(uvke)"))
        {
            mainEq += "<b>u</b> = <b>u</b><sub>0</sub>";
        }
        else if (bndSub.equals("(wall)") || bndSub.equals("(mvwall)"))
        {
            // uVec is only used on the turbulent branch.
            String uVec;
            // Without turbulence, a wall with two coordinate names gets zero normal velocity plus
            // a tangential speed U_w, with t made by rotating n. Swirl inserts a middle 0, giving
            // t = (-n_{sDims[1]},0,n_{sDims[0]}), and adds w = w_w. Other coordinate counts use
            // the projection of u_w onto the tangent plane.
            if (app.getTurbulenceModel().equals("None"))
            {
                if (sDims.length == 2)
                {
                    mainEq += "<b>n</b>\u2219<b>u</b> = 0, <b>u</b>\u2219"+
                        "<b>t</b> = U<sub>w</sub>, <b>t</b> = (-n<sub>"+sDims[1]+
                        "</sub>";

                    if (app.getSwirl().equals("On"))
                        mainEq += ",0";

                    mainEq += ",n<sub>" + sDims[0] + "</sub>)";

                    if (app.getSwirl().equals("On"))
                        mainEq += ", w = w<sub>w</sub>";
                }
                else
                    mainEq += "<b>u</b> = <b>u</b><sub>w</sub> - "+
                        "(<b>n</b>\u2219<b>u</b><sub>w</sub>)<b>n</b>";
            }
            else
            {
                // Turbulent walls use a wall function, in which the stress on the wall is
                // proportional to uVec. uVec is u for a fixed wall and u minus the wall velocity
                // for a moving wall.
                uVec = "<b>u</b>";

                // A moving wall with two flow dimensions writes its velocity as a speed along t,
                // minus an azimuthal part when swirl is on. Otherwise it uses the vector u_w.
                if (bndSub.equals("(mvwall)"))
                {
                    if (app.getNSDims() == 2)
                    {
                        if (app.getSwirl().equals("Off"))
                            uVec = "U<sub>w</sub><b>t</b>";
                        else
                            uVec = "U<sub>w</sub><b>t</b> - w<sub>w</sub><b>e</b><sub>\u03c6</sub>";
                    }
                    else
                        uVec = "<b>u</b><sub>w</sub>";

                    uVec = "(<b>u</b> - "+uVec+")";
                }

                mainEq += "<b>n</b>\u2219<b>u</b> = 0,   ["+stressTerm+
                    "]<b>n</b> = ["+"\u03c1"+"C<sub>"+"\u03bc"+
                    "</sub><sup>0.25</sup>k<sup>0.5</sup>"+
                    "/(ln("+"\u03b4"+"<sub>w</sub><sup>+</sup>)/"+
                    "\u03ba + C<sup>+</sup>)]"+uVec;
            }
        }
        else if (bndSub.equals("(eovel)"))
        {
            // Mode "zeta" adds the mobility written through the zeta potential. Every
            // electroosmotic case also defines the tangential field E_t.
            String eoType =
                localEqu.get("eotype").
                  get(selInd[0]).getPlain(0, 0);
            mainEq += "<b>u</b> = \u03bc<sub>eo</sub><b>E</b><sub>t</sub>";
            if (eoType.equals("zeta"))
                mainEq += ", \u03bc<sub>eo</sub> = -\u03b5<sub>r</sub>\u03b5<sub>0</sub>\u03b6 / \u03b7";

            mainEq += ", <b>E</b><sub>t</sub> = <b>E</b>-(<b>n</b>\u2219"+
                "<b>E</b>)<b>n</b>";
        }
        else if (bndSub.equals("(semislip)"))
        {
            // The slip-length term appears only when isViscousSlip is "1". Its formula is added
            // only when lsvalue is also "calculatels". The temperature-gradient term and the
            // definitions of u_wall,t and ∇_tT are always included.
            String lsCalc = localEqu.get("lsvalue").
                        get(selInd[0]).getPlain(0, 0);
            boolean viscousSlip =localEqu.
                        get("isViscousSlip").get(selInd[0]).getPlain().equals("1");

            mainEq += "<b>u</b> - <b>u</b><sub>wall,t</sub> = ";
            if (viscousSlip)
                mainEq += "(L<sub>s</sub>/\u03b7)\u03c4<sub>n,t</sub>+";
            mainEq += "(\u03c3<sub>T</sub>\u03b7/(\u03c1T))\u2207<sub>t</sub>"+
                    "T, <b>u</b><sub>wall,t</sub> = <b>u</b><sub>wall</sub> - "+
                    "(<b>n</b>\u2219<b>u</b><sub>wall</sub>)<b>n</b>";
            if (viscousSlip&&lsCalc.equals("calculatels"))
                mainEq += ", L<sub>s</sub> = \u03bb(2-\u03b1<sub>v</sub>)/\u03b1<sub>v</sub>";

            mainEq += ", \u2207<sub>t</sub>T = \u2207T - (<b>n</b>\u2219\u2207T)<b>n</b>";
        }
        else
            if (bndSub.equals("(laminar)"))
            {
                String length, type;

                // A flowtype of "(pressure)", compared without regard to case, selects the p0
                // pressure names; any other flowtype selects p_entr or p_exit. Any boundary type
                // other than inlet gets the exit names.
                type = localEqu.get("flowtype").
                          get(selInd[0]).get();

                if (type.equalsIgnoreCase("(pressure)"))
                {
                    if (bndType.equals("(inlet)"))
                        length="p<sub>0,entr</sub>";
                    else
                        length="p<sub>0,exit</sub>";
                }
                else
                {
                    if (bndType.equals("(inlet)"))
                        length="p<sub>entr</sub>";
                    else
                        length="p<sub>exit</sub>";
                }

                // The length symbol follows the same rule. For example, an outlet with flowtype
                // "(pressure)" yields "L_exit∇_t·[...] = -n p_0,exit".
                String lenType = "";
                if (bndType.equals("(inlet)"))
                    lenType="L<sub>entr</sub>";
                else
                    lenType="L<sub>exit</sub>";

                mainEq += lenType + "\u2207<sub>t</sub>\u2219[p<b>I</b> - \u03b7"+
                    "(\u2207<sub>t</sub><b>u</b> + (\u2207<sub>t</sub><b>u</b>)<sup>T</sup>)"+
                    "] = -<b>n</b>"+length+" ,  \u2207<sub>t</sub>\u2219<b>u</b> = 0";
            }
            else
                if (bndSub.equals("(init)"))
                {
                    // In an "init_time" analysis the boundary shows the initial phase value: 0.5
                    // when the two-phase mode is "cons" or "noncons", otherwise 0. Other analyses
                    // show zero total traction instead.
                    if (app.getAnalysisProp().equals("init_time"))
                    {
                        if (app.getTwophase().equals("cons") ||
                        app.getTwophase().equals("noncons"))
                            mainEq += "\u03c6 = 0.5";
                        else
                            mainEq += "\u03c6 = 0";
                    }
                    else
                        mainEq += "[-p<b>I</b> + "+stressTerm+
                            "]<b>n</b> = 0";
                }
                else
                    if (bndSub.equals("(lwall)"))
                    {
                        // Without turbulence, the wall velocity is imposed directly. With
                        // turbulence, only the normal component is imposed and the wall function
                        // acts on the velocity relative to u_w.
                        if (app.getTurbulenceModel().equals("None"))
                            mainEq += "<b>u</b> = <b>u</b><sub>w</sub>";
                        else
                            mainEq += "<b>n</b>\u2219<b>u</b> = "+
                                "<b>n</b>\u2219<b>u</b><sub>w</sub>,   ["+stressTerm+
                                "]<b>n</b> = ["+"\u03c1"+"C<sub>"+"\u03bc"+
                                "</sub><sup>0.25</sup>k<sup>0.5</sup>/(ln("+"\u03b4"+
                                "<sub>w</sub><sup>+</sup>)/"+"\u03ba + C<sup>+</sup>)]"+
                                "(<b>u</b> - <b>u</b><sub>w</sub>)";
                    }

        // "cons" and "noncons" produce one phase row, phaseEq. Any other two-phase mode except
        // "Off" produces phaseEqA and phaseEqB. This matches the row counts fixed in the
        // constructor.
        boolean isPhaseField = false;
        if (app.getTwophase().equals("cons") || app.getTwophase().equals("noncons"))
            isPhaseField = true;

        // The first branch is an empty statement, so all two-phase text is built in the else
        // branch, which runs for any mode other than "Off".
        if ( (app.getTwophase().equals(null)) || (app.getTwophase().equals("Off")) );
        else
        {
            if (isPhaseField)
            {
                String phi = "\u0278";
                // An inlet fixes the phase variable at its inflow value.
                if (bndType.equals("(inlet)"))
                    phaseEq = phi + " = " + phi + "<sub>0</sub>";

                // A wetted wall replaces that text with a friction force and a contact-angle
                // condition; being assigned second, it wins.
                if (bndSub.equals("(ww)"))
                    phaseEq = "<b>F</b><sub>fr</sub> = -(\u03b7/\u03b2)<b>u</b>, "+
                        "<b>n</b>\u2219<b>n</b><sub>interface</sub> = cos(\u03b8)";
            }
            else
            {
                // Only φ, ψ, γ, λ, ε, π, θ and Vf are used in the rows below. Boundaries that
                // match none of the following subtypes leave phaseEqA and phaseEqB empty.
                String phi = "\u0278", psi = "\u03c8", gamma = "\u03b3",
                    epsilon = "\u03b5", lambda = "\u03bb", pi = "\u03c0",
                    theta = "\u03b8", vf = "Vf";

                // Inlets fix Vf and give ψ zero normal flux. A later wall-subtype match can
                // overwrite both rows.
                if (bndType.equals("(inlet)"))
                {
                    phaseEqA = vf + " = " + vf + "<sub>0</sub>";
                    phaseEqB = "<b>n</b>\u2219(" + gamma + lambda + "/" + epsilon +
                        "<sup>2</sup>)" + "\u2207" + psi + " = 0";
                }

                // Wetted walls replace the flow row built earlier with u = 0. The φ row becomes a
                // contact-angle condition through tan(π/2 - θ_w) applied to the tangential part of
                // ∇φ.
                if (bndSub.equals("(ww)"))
                {
                    mainEq = "<b>u</b> = <b>0</b>";

                    phaseEqA = "<b>n</b>\u2219" + epsilon + "<sup>2</sup>" + "\u2207" +
                        phi + " = " + epsilon + "<sup>2</sup>tan(" + pi + "/2-" +
                        theta + "<sub>w</sub>)|" + "\u2207" + phi + "-(<b>n</b>" +
                        "\u2219" + "\u2207" + phi + ")<b>n</b>|";

                    phaseEqB = "<b>n</b>\u2219(" + gamma + lambda + "/" + epsilon +
                        "<sup>2</sup>)" + "\u2207" + psi + " = 0";
                }

                // A moving wetted wall gets the same phase rows as "(ww)", but its flow row
                // becomes u = u_w.
                if (bndSub.equals("(mvww)"))
                {
                    mainEq = "<b>u</b> = <b>u<sub>w</sub></b>";

                    phaseEqA = "<b>n</b>\u2219" + epsilon + "<sup>2</sup>" + "\u2207" +
                        phi + " = " + epsilon + "<sup>2</sup>tan(" + pi + "/2-" +
                        theta + "<sub>w</sub>)|" + "\u2207" + phi + "-(<b>n</b>" +
                        "\u2219" + "\u2207" + phi + ")<b>n</b>|";

                    phaseEqB = "<b>n</b>\u2219(" + gamma + lambda + "/" + epsilon +
                        "<sup>2</sup>)" + "\u2207" + psi + " = 0";
                }

                // On interior boundaries, the normal fluxes of φ and ψ must match across sides 1
                // and 2.
                if (bndSub.equals("(cont)"))
                {
                    phaseEqA = "<b>n</b>\u2219(" + epsilon + "<sub>1</sub><sup>2</sup>" +
                        "\u2207" + phi + "<sub>1</sub> - " + epsilon +
                        "<sub>2</sub><sup>2</sup>\u2207" + phi + "<sub>2</sub>) = 0";

                    phaseEqB = "<b>n</b>\u2219(" + gamma + "<sub>1</sub>" + lambda +
                        "<sub>1</sub>/" + epsilon + "<sub>1</sub><sup>2</sup>" +
                        "\u2207" + psi + "<sub>1</sub> - " + gamma + "<sub>2</sub>" +
                        lambda + "<sub>2</sub>/" + epsilon +
                        "<sub>2</sub><sup>2</sup>\u2207" + psi + "<sub>2</sub>) = " + "0";
                }

                // All other wall and slip subtypes impose zero normal flux on both phase
                // variables.
                if (bndSub.equals("(wall)") || bndSub.equals("(mvwall)") ||
                    bndSub.equals("(lwall)") || bndSub.equals("(slip)") ||
                    bndSub.equals("(noslip)"))
                {
                    phaseEqA = "<b>n</b>\u2219" + epsilon + "<sup>2</sup>" + "\u2207" +
                        phi + " = 0";

                    phaseEqB = "<b>n</b>\u2219(" + gamma + lambda + "/" + epsilon +
                        "<sup>2</sup>)" + "\u2207" + psi + " = 0";
                }
            }
        }

        // k and ε or ω get zero normal gradients at outlets given by velocity, pressure or p0, at
        // normal-stress outlet and open boundaries, and where the total or viscous stress is zero.
        // This test runs first, so outlet "(uv)" and "(p)" never reach the inlet branch. turbEq
        // stays empty for other models.
        if (bndSub.equals("(uv)") && bndType.equals("(outlet)") ||
            bndSub.equals("(p)") && bndType.equals("(outlet)") ||
            bndSub.equals("(p0)") && bndType.equals("(outlet)") ||
            bndSub.equals("(notot)") || bndSub.equals("(novisc)") ||
            turbSub.equals("outlet") || turbSub.equals("open"))
        {
            if (app.getTurbulenceModel().equals("k-epsilon"))
                turbEq = "<b>n</b>\u2219\u2207k = 0, <b>n</b>\u2219" +
                    "\u2207\u03b5 = 0";
            else if (app.getTurbulenceModel().startsWith("k-omega"))
                turbEq = "<b>n</b>\u2219\u2207k = 0, <b>n</b>\u2219" +
                    "\u2207\u03c9 = 0";
        }
        else if (bndSub.equals("(uv)") || bndSub.equals("(p)") ||
                 turbSub.equals("inlet"))
        {
            // The "k0d0" mode gives k and ε or ω directly; any model other than k-epsilon receives
            // the ω form. This branch also writes text when the model is "None", but turbEq is
            // only put into the rows for k-epsilon or k-omega.
            if (tinMode.equals("k0d0"))
            {
                turbEq = "k = k<sub>0</sub>, ";
                if (app.getTurbulenceModel().equals("k-epsilon"))
                    turbEq += "\u03b5 = \u03b5<sub>0</sub>";
                else
                    turbEq += "\u03c9 = \u03c9<sub>0</sub>";
            }
            else
            {
                // The intensity factor is chosen here. For example, velType "U0in" on an inlet
                // with subtype "(uv)" gives factor "(I_T U_0)" and kExpr "3(I_T U_0)^2/2". For
                // k-epsilon, ε then reads "C_μ^0.75(3(I_T U_0)^2/2)^1.5/L_T".
                String factor = "I<sub>T</sub>";
                if (bndSub.equals("(p)") || bndType.equals("(stress)"))
                    factor = "(U<sub>ref</sub>"+factor+")";
                else
                {
                    if (velType.equals("U0in") && !(bndType.equals("(int)")))
                        factor = "(I<sub>T</sub>U<sub>0</sub>)";
                }

                // kExpr is reused inside the ε or ω formula, so any change to it shows up in both
                // places.
                String kExpr = "3"+factor+"<sup>2</sup>/2";

                // With velType "u0", or on interior boundaries, k is scaled by u0·u0 instead of
                // folding a speed into the factor. An interior "U0in" boundary keeps the bare I_T
                // and takes this scaling. Pressure and stress boundaries are excluded because
                // their factor already carries U_ref.
                if ((velType.equals("u0") || bndType.equals("(int)"))
                    && !bndSub.equals("(p)") && !bndType.equals("(stress)"))
                    kExpr = "("+kExpr+")(<b>u</b><sub>0</sub>"+"\u2219"+
                        "<b>u</b><sub>0</sub>)";

                turbEq = "k = " + kExpr + ", ";

                if (app.getTurbulenceModel().equals("k-epsilon"))
                    turbEq += "\u03b5 = C<sub>\u03bc</sub><sup>0.75</sup>("+
                        kExpr+")<sup>1.5</sup>/L<sub>T</sub>";
                else
                    turbEq += "\u03c9 = C<sub>\u03bc</sub><sup>-0.25</sup>("+
                        kExpr+")<sup>0.5</sup>/L<sub>T</sub>";
            }
        }
        else if ((bndSub.equals("(slip)") || bndSub.equals("(sym)")))
        {
            // Slip and symmetry boundaries impose zero total normal flux, diffusive minus
            // convective, of k and of ε or ω. The k-omega form uses σ as a factor on η_T rather
            // than as a divisor.
            if (app.getTurbulenceModel().equals("k-epsilon"))
                turbEq = "<b>n</b>\u2219[(\u03b7 + \u03b7<sub>T</sub>/\u03c3<sub>k</sub>)"+
                    "\u2207k - \u03c1<b>u</b>k] = 0, <b>n</b>\u2219[(\u03b7 + "+
                    "\u03b7<sub>T</sub>/\u03c3<sub>\u03b5</sub>)\u2207\u03b5 - \u03c1"+
                    "<b>u</b>\u03b5] = 0";
            else if (app.getTurbulenceModel().startsWith("k-omega"))
                turbEq = "<b>n</b>\u2219[(\u03b7 + \u03c3<sub>k</sub>\u03b7<sub>T</sub>)"+
                    "\u2207k - \u03c1<b>u</b>k] = 0, <b>n</b>\u2219[(\u03b7 + "+
                    "\u03c3<sub>\u03c9</sub>\u03b7<sub>T</sub>)\u2207\u03c9 - \u03c1"+
                    "<b>u</b>\u03c9] = 0";
        }
        else if (bndSub.equals("(wall)") || bndSub.equals("(mvwall)") ||
                 bndSub.equals("(lwall)"))
        {
            // Walls impose n·∇k = 0 plus a wall value for ε or ω. Any model other than k-epsilon
            // gets the ω form.
            turbEq = "<b>n</b>\u2219\u2207k = 0,   ";
            if (app.getTurbulenceModel().equals("k-epsilon"))
            {
                turbEq += "\u03b5 = ";
                // Mode "dw" expresses the wall value through the wall distance δ_w. Any other mode
                // uses δ_w+ directly, and the definition of δ_w+ is then not appended.
                if (dwMode.equals("dw"))
                    turbEq += "C<sub>\u03bc</sub><sup>0.75</sup>k<sup>1.5</sup>/"+
                        "(\u03ba\u03b4<sub>w</sub>)";
                else
                    turbEq += "\u03c1C<sub>\u03bc</sub>k<sup>2</sup>/"+
                        "(\u03ba\u03b4<sub>w</sub><sup>+</sup>\u03b7)";
            }
            else
            {
                turbEq += "\u03c9 = ";
                if (dwMode.equals("dw"))
                    turbEq += "C<sub>\u03bc</sub><sup>-0.25</sup>k<sup>0.5</sup>/"+
                        "(\u03ba\u03b4<sub>w</sub>)";
                else
                    turbEq += "\u03c1k/(\u03ba\u03b4<sub>w</sub><sup>+</sup>"+
                        "\u03b7)";
            }

            if (dwMode.equals("dw"))
                turbEq += ",  where \u03b4<sub>w</sub><sup>+</sup> = \u03b4<sub>w</sub> "+
                    "\u03c1C<sub>\u03bc</sub><sup>0.25</sup>k<sup>0.5</sup>"+
                    "/\u03b7";

            // Only moving walls with two coordinate names get the tangent definition, in the same
            // rotated-normal form as the laminar wall row.
            if (sDims.length == 2 && bndSub.equals("(mvwall)"))
            {
                // When dwMode is "dw", a "where" clause for δ_w+ already precedes, so ", and"
                // continues it; otherwise the tangent opens its own "where".
                String text = ",  where ";
                if (dwMode.equals("dw"))
                    text = ", and ";

                turbEq += text + "<b>t</b> = (-n<sub>"+sDims[1]+"</sub>";

                if (app.getSwirl().equals("On"))
                    turbEq += ",0";

                turbEq += ",n<sub>"+sDims[0]+"</sub>)";
            }
        }
        else if (bndSub.equals("(cont)"))
        {
            // Across interior boundaries, the normal gradients of k and of ε or ω must match on
            // both sides.
            if (app.getTurbulenceModel().equals("k-epsilon"))
                turbEq = "<b>n</b>\u2219(\u2207k<sub>1</sub> - \u2207k<sub>2</sub>)"+
                    " = 0, <b>n</b>\u2219(\u2207\u03b5<sub>1</sub> - "+
                    "\u2207\u03b5<sub>2</sub>) = 0";
            else if (app.getTurbulenceModel().startsWith("k-omega"))
                turbEq = "<b>n</b>\u2219(\u2207k<sub>1</sub> - \u2207k<sub>2</sub>)"+
                    " = 0, <b>n</b>\u2219(\u2207\u03c9<sub>1</sub> - "+
                    "\u2207\u03c9<sub>2</sub>) = 0";
        }

        // The array length and order must equal the constructor's row count: mainEq first, then
        // turbEq for k-epsilon or k-omega, then the phase rows.
        if (app.getTurbulenceModel().equals("k-epsilon") ||
            app.getTurbulenceModel().startsWith("k-omega"))
        {
            // For example, k-epsilon with mode "cons" gives three rows (mainEq, turbEq, phaseEq),
            // and with another non-"Off" mode it gives four.
            if (!app.getTwophase().equals("Off"))
            {
                if (isPhaseField)
                    setEqu(new String[] { mainEq, turbEq, phaseEq });
                else
                    setEqu(new String[] { mainEq, turbEq, phaseEqA, phaseEqB });
            }
            else
                setEqu(new String[] { mainEq, turbEq });
        }
        else
        {
            if (!app.getTwophase().equals("Off"))
            {
                if (isPhaseField)
                    setEqu(new String[] { mainEq, phaseEq });
                else
                    setEqu(new String[] { mainEq, phaseEqA, phaseEqB });
            }
            else
                setEqu(new String[] { mainEq });
        }
    }
}
