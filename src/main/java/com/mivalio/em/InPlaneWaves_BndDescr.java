/*
 * Builds the boundary-condition equation shown in a dialog as an HTML string, from the boundary
 * type stored at the first selected index and from the equation-form string. The constructor only
 * stores the mode, dialog and form. update reads the selection and mode settings, turns the form
 * string into a set of TE/TM flags, and lets the block for the matching type append its formula to
 * equ. Type comparisons are exact string matches, so at most one block appends. The result goes to
 * setEqu as a one-element array.
 */
package com.mivalio.em;

import com.mivalio.api.client.EquDescription;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Equ;
import com.mivalio.api.server.SDim;

public class InPlaneWaves_BndDescr extends EquDescription {
    private ApplMode app;
    private EquDlg dlg;
    private String equform;

    public InPlaneWaves_BndDescr(ApplMode app, EquDlg dlg, String equform) {
        // update always passes a one-element array to setEqu, matching the 1 given here.
        super(1);
        this.app = app;
        this.dlg = dlg;
        this.equform = equform;
    }

    public void update() {
        String placeholder = "dummy";
        // The "dummy" default matches no periodic subtype, so nothing is appended for it unless
        // the selection supplies a real value.
        String perType = "dummy";
        Equ localEqu = this.dlg.getLocalEqu();
        int[] selInd = this.dlg.getSelInd();
        boolean domainTypeSelected = this.dlg.isDomainTypeSelected(2);
        // Domain types 2, 3 and 50 are queried by number. Under "(Js)" they choose between a
        // one-sided and a two-sided (jump) form of the current condition.
        boolean otherDomainSelected = this.dlg.isDomainTypeSelected(3) || this.dlg.isDomainTypeSelected(50);
        boolean cylindricalWave = false;
        boolean potentialSource = false;
        boolean epsrParams = false;
        // phi is the out-of-plane component label that every formula uses as a subscript.
        String phi = SDim.getPhi(this.app.getSDim().getOutOfPlane());
        boolean isTMT = this.equform.equals("TMT");
        boolean isTETMT = this.equform.equals("TETMT");
        boolean isTE = this.equform.equals("TEH") || this.equform.equals("TEE") || this.equform.equals("TET") || this.equform.equals("TES");
        boolean isTM = this.equform.equals("TMH") || isTMT || this.equform.equals("TME") || this.equform.equals("TMS");
        // Any form outside the TE, TM and TETMT sets counts as combined TE/TM. For example,
        // "TETMS" gives isTETM true, while "TETMT" gives isTETMT true and isTETM false.
        boolean isTETM = !isTE && !isTM && !isTETMT;
        String firstCoord = this.app.getSDim().sDimCompute()[0];
        boolean axisymmetric = this.app.getSDim().isAxisymmetric();
        boolean endsInE = this.equform.equals("TEE") || this.equform.equals("TME") || this.equform.equals("TETME");
        // True for TES, TMS, TETMS, TEE, TME and TETME. Boundary terms then take a zero right-hand
        // side, and the port types "(port)", "(lport)" and "(cport)" change how they are rendered.
        boolean scOrEForm = this.equform.equals("TES") || this.equform.equals("TMS") || this.equform.equals("TETMS") || endsInE;
        int inport = 0;
        String portNr = "";
        String type;
        // Only the first selected index is read, so with several selections the text reflects the
        // first one. With an empty selection the type stays "dummy", no block matches, and an
        // empty equation is set.
        if (selInd.length > 0) {
            type = localEqu.get("type").get(selInd[0]).get();
            perType = localEqu.get("pertype").get(selInd[0]).get();
            epsrParams =  localEqu.get("matparams").get(selInd[0]).get().equals("(epsr)");
            cylindricalWave =  localEqu.get("wavetype").get(selInd[0]).get().equals("(cyl)");
            potentialSource =  localEqu.get("srctype").get(selInd[0]).get().equals("(A)");
            inport = localEqu.get("inport").get(selInd[0]).getInt();
            portNr = localEqu.get("portnr").get(selInd[0]).getPlain(0, 0);
        } else {
            type = "dummy";
        }

        // Each type block appends to this initially empty string, so its text starts the formula.
        String equ = "";
        if (type.equals("(H)")) {
            if (isTM) {
                equ = equ + "H<sub>" + phi + "</sub> = " + "H<sub>0" + phi + "</sub>";
            } else {
                equ = equ + "<b>n</b> " + '\u00d7' + " <b>H</b> = <b>n</b> " + '\u00d7' + " <b>H</b><sub>0</sub>";
            }
        }

        String part;
        if (type.equals("(Js)")) {
            // When domain type 2 and type 3 or 50 are both selected, a one-sided equation and the
            // jump equation are both shown. With only type 2, the one-sided form is shown, plus a
            // tangential E condition for TETM. With neither, only the jump form is shown.
            if (domainTypeSelected && otherDomainSelected) {
                part = equ + "-";
                if (isTETM) {
                    part = part + "(";
                }

                part = part + "<b>n</b> " + '\u00d7' + " <b>H</b>";
                if (isTETM) {
                    part = part + ")<sub>" + phi + "</sub>";
                }

                // TMT and TETMT write the surface current as a bold vector. All other forms write
                // it as its phi component.
                if (!isTMT && !isTETMT) {
                    part = part + " = J<sub>s" + phi + "</sub>, " + "<b>n</b> " + '\u00d7' + " (<b>H</b><sub>1</sub> - <b>H</b><sub>2</sub>)";
                } else {
                    part = part + " = <b>J<sub>s</sub></b>, " + "<b>n</b> " + '\u00d7' + " (<b>H</b><sub>1</sub> - <b>H</b><sub>2</sub>)";
                }

                if (isTETM) {
                    part = part + "<sub>" + phi + "</sub>";
                }

                if (!isTMT && !isTETMT) {
                    equ = part + " = J<sub>s" + phi + "</sub>";
                } else {
                    equ = part + " = <b>J<sub>s</sub></b>";
                }
            } else if (domainTypeSelected) {
                part = equ + "-";
                if (isTETM) {
                    part = part + "(";
                }

                part = part + "<b>n</b> " + '\u00d7' + " <b>H</b>";
                if (isTETM) {
                    part = part + ")<sub>" + phi + "</sub>";
                }

                if (!isTMT && !isTETMT) {
                    equ = part + " = J<sub>s" + phi + "</sub>";
                } else {
                    equ = part + " = <b>J<sub>s</sub></b>";
                }

                if (isTETM) {
                    equ = equ + ", (<b>n</b> " + '\u00d7' + " <b>E</b>)<sub>" + phi + "</sub> = 0";
                }
            } else {
                if (isTETM) {
                    equ = equ + "(";
                }

                part = equ + "<b>n</b> " + '\u00d7' + " (<b>H</b><sub>1</sub> - <b>H</b><sub>2</sub>)";
                if (isTETM) {
                    part = part + ")<sub>" + phi + "</sub>";
                }

                if (!isTMT && !isTETMT) {
                    equ = part + " = J<sub>s" + phi + "</sub>";
                } else {
                    equ = part + " = <b>J<sub>s</sub></b>";
                }

                if (isTETM) {
                    equ = equ + ", (<b>n</b> " + '\u00d7' + " (<b>E</b><sub>1</sub> - <b>E</b><sub>2</sub>))<sub>" + phi + "</sub> = 0";
                }
            }
        }

        if (type.equals("(H0)")) {
            if (isTM) {
                equ = equ + "H<sub>" + phi + "</sub> = 0";
            } else {
                equ = equ + "<b>n</b> " + '\u00d7' + " <b>H</b> = <b>0</b>";
            }
        }

        if (type.equals("(E)")) {
            if (isTE) {
                equ = equ + "E<sub>" + phi + "</sub> = " + "E<sub>0" + phi + "</sub>";
            } else {
                equ = equ + "<b>n</b> " + '\u00d7' + " <b>E</b> = <b>n</b> " + '\u00d7' + " <b>E</b><sub>0</sub>";
            }
        }

        if (type.equals("(EE0)")) {
            equ = equ + "E<sub>" + phi + "</sub> = " + "E<sub>0" + phi + "</sub>, " + "(<b>n</b> " + '\u00d7' + " (<b>E</b><sub>1</sub> - <b>E</b><sub>2</sub>))<sub>" + phi + "</sub> = <b>0</b>";
        }

        if (type.equals("(HH0)")) {
            equ = equ + "(<b>n</b> " + '\u00d7' + " (<b>H</b><sub>1</sub> - <b>H</b><sub>2</sub>))<sub>" + phi + "</sub> = <b>0</b>, " + "H<sub>" + phi + "</sub> = " + "H<sub>0" + phi + "</sub>";
        }

        if (type.equals("(EH)")) {
            equ = equ + "E<sub>" + phi + "</sub> = " + "E<sub>0" + phi + "</sub>, " + "H<sub>" + phi + "</sub> = " + "H<sub>0" + phi + "</sub>";
        }

        if (type.equals("(A)")) {
            equ = equ + "<b>n</b> " + '\u00d7' + " <b>A</b> = <b>n</b> " + '\u00d7' + " <b>A</b><sub>0</sub>";
        }

        if (type.equals("(E0)")) {
            if (isTE) {
                equ = equ + "E<sub>" + phi + "</sub> = 0";
            } else {
                equ = equ + "<b>n</b> " + '\u00d7' + " <b>E</b> = <b>0</b>";
            }
        }

        if (type.equals("(cont)")) {
            // The H-jump term appears for TE, TETM, TMT and TETMT. The E-jump term appears for TM
            // and TETM but not TMT. Only TETM gets both, joined by ", ". For example, "TMH" yields
            // only the E-jump term.
            if (isTE || isTETM || isTMT || isTETMT) {
                if (isTETM) {
                    equ = equ + "(";
                }

                part = equ + "<b>n</b> " + '\u00d7' + " (<b>H</b><sub>1</sub> - <b>H</b><sub>2</sub>)";
                if (isTETM) {
                    part = part + ")<sub>" + phi + "</sub>";
                }

                equ = part + " = <b>0</b>";
            }

            if (isTETM) {
                equ = equ + ", ";
            }

            if ((isTM || isTETM) && !isTMT) {
                if (isTETM) {
                    equ = equ + "(";
                }

                part = equ + "<b>n</b> " + '\u00d7' + " (<b>E</b><sub>1</sub> - <b>E</b><sub>2</sub>)";
                if (isTETM) {
                    part = part + ")<sub>" + phi + "</sub>";
                }

                equ = part + " = <b>0</b>";
            }
        }

        if (type.equals("(SC)")) {
            // "TET", TMT and TETMT are excluded from this frequency-style form. The next branch
            // handles "TET" alone, and the last handles TMT and TETMT.
            if (!this.equform.equals("TET") && !isTMT && !isTETMT) {
                // The field symbol is picked as follows: TES gives scE, other TE forms give E, TMS
                // gives scH, TETM gives A, and the rest give H.
                part = this.equform.equals("TES") ? "scE" : (isTE ? "E" : (this.equform.equals("TMS") ? "scH" : (isTETM ? "A" : "H")));
                // For a cylindrical wave, 1/(2r) is added, subtracted when the geometry is
                // axisymmetric. The right side is "0" when axisymmetric or for scattered/E-type
                // forms. Otherwise it is left open for the incident-wave term that follows.
                equ = equ + "<b>n</b> " + '\u00d7' + " (" + '\u2207' + " " + '\u00d7' + " " + part + "<sub>" + phi + "</sub>) - " + (cylindricalWave ? "(jk " + (axisymmetric ? "-" : "+") + " 1/(2r))" : "jk") + part + "<sub>" + phi + "</sub> = " + (axisymmetric || scOrEForm ? "0" : "");
                if (!axisymmetric && !scOrEForm) {
                    // For "TEH" on a planar wave, the result ends "= -jk(1 - k·n)E0φ exp(-jk·r)".
                    equ = equ + "-" + (cylindricalWave ? "(" : "") + "jk(1 - <b>k</b>" + '\u2219' + "<b>n</b>)" + (cylindricalWave ? " + 1/(2r))" : "") + part + "<sub>0" + phi + "</sub>exp(-j<b>k</b>" + '\u2219' + "<b>r</b>)";
                }

                // Labels what A stands for. TETMS gets "scE or scH", other non-scattered TETM
                // forms get "E or H", and TETME gets no label.
                if (isTETM && !scOrEForm) {
                    equ = equ + ", A = E or H";
                } else if (this.equform.equals("TETMS")) {
                    equ = equ + ", A = scE or scH";
                }
            } else if (!isTMT && !isTETMT) {
                // potentialSource swaps the incident E0 term and the time derivative for
                // vector-potential expressions that include the σ/(2ε) term.
                equ = equ + "\u03bc<sub>0</sub><b>n</b>" + '\u00d7' + "<b>H</b> = -(\u03bc<sub>0</sub>\u03b5/\u03bc<sub>r</sub>)<sup>1/2</sup>((1 - <b>k</b>" + '\u2219' + "<b>n</b>)" + (potentialSource ? "(" + '\u2202' + "A<sub>0" + phi + "</sub>/" + '\u2202' + "t -" + '\u03c3' + "/(2" + '\u03b5' + ")A<sub>0" + phi + "</sub>)" : "E<sub>0" + phi + "</sub>") + " + " + (potentialSource ? "(" : "") + '\u2202' + "A<sub>" + phi + "</sub>/" + '\u2202' + "t" + (potentialSource ? "-\u03c3/(2\u03b5)A<sub>" + phi + "</sub>)" : "") + ")";
            } else {
                equ = equ + "\u03bc<sub>0</sub><b>n</b>" + '\u00d7' + "<b>H</b> = -(\u03bc<sub>0</sub>\u03b5/\u03bc<sub>r</sub>)<sup>1/2</sup>(<b>n</b>" + '\u00d7' + "(<b>n</b>" + '\u00d7' + "(" + '\u2202' + "<b>A</b>/" + '\u2202' + "t" + (potentialSource ? " - \u03c3/(2\u03b5)<b>A</b>" : "") + ") + (<b>k</b> - <b>n</b>)" + '\u00d7' + (potentialSource ? "(" + '\u2202' + "<b>A</b><sub>0</sub>/" + '\u2202' + "t - \u03c3/(2\u03b5)<b>A</b><sub>0</sub>)" : "<b>E</b><sub>0</sub>") + "))";
            }
        }

        // && binds tighter than ||, so this runs for "(M)" or for "(port)" with a scattered/E-type
        // form. The other "(port)" case is handled further down.
        if (type.equals("(M)") || type.equals("(port)") && scOrEForm) {
            // TETM is not mapped here because the branch below writes separate TE and TM
            // equations.
            part = this.equform.equals("TES") ? "scE" : (isTE ? "E" : (this.equform.equals("TMS") ? "scH" : "H"));
            if (!isTETM) {
                equ = equ + "<b>n</b> " + '\u00d7' + " (" + '\u2207' + " " + '\u00d7' + " " + part + "<sub>" + phi + "</sub>) - j" + '\u03b2' + part + "<sub>" + phi + "</sub> = " + (scOrEForm ? "0" : "-2j\u03b2" + part + "<sub>0" + phi + "</sub>");
            }

            if (isTETM) {
                String teField = scOrEForm ? "scE" : "E";
                // Each half uses its own propagation constant subscript. The inhomogeneous right
                // side appears only for non-scattered forms.
                String teEqu = equ + "<b>n</b> " + '\u00d7' + " (" + '\u2207' + " " + '\u00d7' + teField + "<sub>" + phi + "</sub>) - j" + '\u03b2' + "<sub>TE</sub>" + teField + "<sub>" + phi + "</sub> = " + (scOrEForm ? "0" : "-2j\u03b2<sub>TE</sub>E<sub>0" + phi + "</sub>");
                String tmField = scOrEForm ? "scH" : "H";
                equ = teEqu + ", <b>n</b> " + '\u00d7' + " (" + '\u2207' + " " + '\u00d7' + tmField + "<sub>" + phi + "</sub>) - j" + '\u03b2' + "<sub>TM</sub>" + tmField + "<sub>" + phi + "</sub> = " + (scOrEForm ? "0" : "-2j\u03b2<sub>TM</sub>H<sub>0" + phi + "</sub>");
            }
        }

        if (type.equals("(n)")) {
            equ = equ + "<b>e</b><sub>" + phi + "</sub>" + '\u2219' + "(<b>n</b> " + '\u00d7' + " <b>E</b>) = 0, " + "<b>e</b><sub>" + phi + "</sub>" + '\u2219' + "(<b>n</b> " + '\u00d7' + " <b>H</b>) = 0";
        }

        if (type.equals("(IM)")) {
            // epsrParams switches between the complex-permittivity expression and the
            // refractive-index form with free-space constants. TE wraps n × H as a phi component
            // and uses E_phi. TETM uses the tangential projection n × (E × n) instead.
            if (isTE || isTETM) {
                part = equ + "\u03bc";
                if (!epsrParams) {
                    part = part + "<sub>0</sub>";
                }

                part = part + "<sup>1/2</sup>";
                if (isTE) {
                    part = part + "(";
                }

                part = part + "<b>n</b> " + '\u00d7' + " <b>H</b>";
                if (isTE) {
                    part = part + ")<sub>" + phi + "</sub>";
                }

                if (epsrParams) {
                    part = part + " + (\u03b5 - j\u03c3/\u03c9)<sup>1/2</sup>";
                } else {
                    part = part + " + n \u03b5<sub>0</sub><sup>1/2</sup>";
                }

                if (isTE) {
                    part = part + "E<sub>" + phi + "</sub>";
                } else {
                    part = part + "<b>n</b> " + '\u00d7' + " (<b>E</b> " + '\u00d7' + " <b>n</b>)";
                }

                part = part + " = -";
                if (epsrParams) {
                    part = part + "(\u03b5 - j\u03c3/\u03c9)<sup>1/2</sup>";
                } else {
                    part = part + "n \u03b5<sub>0</sub><sup>1/2</sup>";
                }

                equ = part + "E<sub>s" + phi + "</sub>";
            }

            // The TM impedance condition is independent of the TE/TETM text above, since isTM and
            // isTE/isTETM never hold together.
            if (isTM) {
                if (epsrParams) {
                    equ = equ + "-(\u03b5 - j\u03c3/\u03c9)<sup>1/2</sup>";
                } else {
                    equ = equ + "-n \u03b5<sub>0</sub><sup>1/2</sup>";
                }

                equ = equ + "(<b>n</b> " + '\u00d7' + " <b>E</b>)<sub>" + phi + "</sub> + " + '\u03bc';
                if (!epsrParams) {
                    equ = equ + "<sub>0</sub>";
                }

                equ = equ + "<sup>1/2</sup>H<sub>" + phi + "</sub> = 0";
            }
        }

        if (type.equals("(sIM)")) {
            equ = equ + "\u03b7<b>n</b> " + '\u00d7' + " (<b>H</b><sub>1</sub> - <b>H</b><sub>2</sub>) + E<sub>" + phi + "</sub> = -E<sub>s" + phi + "</sub>";
        }

        if (type.equals("(ax)")) {
            // The axis condition sets the first coordinate name from sDimCompute to zero.
            equ = equ + firstCoord + " = 0";
        }

        if (type.equals("(port)") && !scOrEForm) {
            // An input port (inport 1) subtracts the port's own mode field in the numerator. Any
            // other value uses the total field directly.
            if (inport == 1) {
                equ = equ + "S  = \u222b(<b>E</b> - <b>E</b><sub>" + portNr + "</sub>)" + '\u2219' + "<b>E</b><sub>" + portNr + "</sub> / " + '\u222b' + "<b>E</b><sub>" + portNr + "</sub>" + '\u2219' + "<b>E</b><sub>" + portNr + "</sub>";
            } else {
                equ = equ + "S = \u222b<b>E</b>" + '\u2219' + "<b>E</b><sub>" + portNr + "</sub> / " + '\u222b' + "<b>E</b><sub>" + portNr + "</sub>" + '\u2219' + "<b>E</b><sub>" + portNr + "</sub>";
            }
        }

        if (type.equals("(lport)") && !scOrEForm) {
            // The port number read from the selection supplies the subscripts for V and I.
            String lportEqu = equ + "Z  = V<sub>" + portNr + "</sub>/I<sub>" + portNr + "</sub>";
            equ = lportEqu;
        }

        if (type.equals("(cport)") && !scOrEForm) {
            equ = equ + "V<sub>cir</sub>  = V<sub>" + portNr + "</sub>, I<sub>" + portNr + "</sub> = I<sub>cir</sub>";
        }

        if (type.equals("(periodic)")) {
            // The cast requires the mode to be an RfApplMode. Time-dependent modes use A,
            // otherwise the E-field setting chooses E or H.
            part = ((RfApplMode)this.app).isTime() ? "A" : (((RfApplMode)this.app).isEfield() ? "E" : "H");
            // A subtype other than sym, antisym or floque appends nothing, leaving the equation
            // empty.
            if (perType.equals("(sym)")) {
                equ = equ + "<b>" + part + "</b><sub>dst</sub> = <b>" + part + "</b><sub>src</sub>";
            } else if (perType.equals("(antisym)")) {
                equ = equ + "<b>" + part + "</b><sub>dst</sub> = -<b>" + part + "</b><sub>src</sub>";
            } else if (perType.equals("(floque)")) {
                equ = equ + "<b>" + part + "</b><sub>dst</sub> = <b>" + part + "</b><sub>src</sub>exp(-j<b>k</b>" + '\u2219' + "(<b>r</b><sub>dst</sub> - <b>r</b><sub>src</sub>))";
            }
        }

        this.setEqu(new String[]{equ});
    }
}
