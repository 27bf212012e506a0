/*
 * Builds the HTML equation strings that an equation dialog shows for a dispersed-phase mixture
 * model, and picks which strings to build from the dialog's selected tab. The constructor sets the
 * number of equation slots from the interfacial and turbulence settings. update() reads the
 * analysis type, the turbulence property, the selected domain indices and the local coefficients,
 * assembles the strings and passes them to setEqu. The Physics and Material tabs get the full
 * transport system, the Mixture_Model tab gets slip and viscosity closures for the first selected
 * domain, and the Mass_Transfer tab gets one mass-transfer expression.
 */
package com.mivalio.cfd;

import com.mivalio.api.client.EquDescription;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.Equ;
import com.mivalio.controls.FlLocale;
import com.mivalio.util.FlStringList;

public class MixtureModel_EquDescr extends EquDescription
{

    private ApplMode app;
    private EquDlg dlg;

    public MixtureModel_EquDescr(ApplMode applmode, EquDlg equdlg)
    {
        // The slot count matches the longest list update() builds for the Physics tab: 3 base
        // equations, plus 1 number-density equation when interfacial is on, plus 3 lines (k,
        // epsilon and the "where" text) for k-epsilon. With both on that gives 3+1+3 = 7, and with
        // neither on it gives 3.
        super(applmode.getProp("interfacial").equals("on") && ((CfdApplMode)applmode).getTurbulenceModel().equals("k-epsilon") ? 7 : ((CfdApplMode)applmode).getTurbulenceModel().equals("k-epsilon") ? 6 : applmode.getProp("interfacial").equals("on") ? 4 : 3);
        app = applmode;
        dlg = equdlg;
    }

    public void update()
    {
        // Each time-derivative prefix keeps this default unless the analysis is time dependent, so
        // stationary equations start directly with the convective term.
        String momentumTime = " ";
        String phaseTime = " ";
        String numberTime = " ";
        String kTime = "";
        String epsTime = "";
        boolean timeDependent = app.getAnalysisProp().equals("time");
        boolean kEpsilon = app.getProp("turbmodel").equals("k-epsilon");
        int selInd[] = dlg.getSelInd();
        String selectedTab = dlg.getSelectedTab();
        // This character is the volume-fraction symbol in every string below.
        String phi = "\u0278";
        Equ localEqu = dlg.getLocalEqu();
        // Both tabs show the same governing equations, built piece by piece so that the time and
        // k-epsilon terms can be spliced in at fixed positions.
        if(selectedTab.equals("Physics") || selectedTab.equals("Material"))
        {
            String viscosity = "η";
            // With k-epsilon the diffusive term uses molecular plus turbulent viscosity, and the
            // same switch later adds the -2/3ρkI term and the turbulent dispersion terms.
            if(kEpsilon)
                viscosity = "(η+η<sub>T</sub>)";
            if(timeDependent)
                momentumTime = "ρ∂<b>u</b>/∂t + ";
            String momentumEqu = momentumTime + "ρ(<b>u</b>∙∇)<b>u</b> = -∇p - ∇∙(ρ" + phi + "<sub>d</sub>" + 'ρ' + "<sub>d</sub>/" + 'ρ' + "(1 - " + phi + "<sub>d</sub>" + 'ρ' + "<sub>d</sub>/" + 'ρ' + ")<b>u</b><sub>slip</sub><b>u</b><sub>slip</sub>) + " + '∇' + '∙' + "(" + viscosity + "[" + '∇' + "<b>u</b> + " + '∇' + "<b>u</b><sup>T</sup>]";
            // The turbulent stress term must be appended before the closing parenthesis added
            // next, so it stays inside the divergence bracket; reordering these appends would
            // misplace it.
            if(kEpsilon)
                momentumEqu = momentumEqu + "-2/3ρk<b>I</b>";
            momentumEqu = momentumEqu + ") + ρ<b>g</b> + <b>F</b>";
            String continuityEqu = "(ρ<sub>c</sub> - ρ<sub>d</sub>)[∇∙(" + phi + "<sub>d</sub>(1 - " + phi + "<sub>d</sub>" + 'ρ' + "<sub>d</sub>/" + 'ρ' + ")<b>u</b><sub>slip</sub>";
            if(kEpsilon)
                continuityEqu = continuityEqu + "- D<sub>md</sub>∇" + phi + "<sub>d</sub>";
            continuityEqu = continuityEqu + ") + m<sub>dc</sub>/ρ<sub>d</sub>] + ρ<sub>c</sub>(∇∙<b>u</b>) = 0";
            if(timeDependent)
                phaseTime = '∂' + phi + "<sub>d</sub>/" + '∂' + "t + ";
            String phaseEqu = phaseTime + "∇∙[" + phi + "<sub>d</sub><b>u</b>";
            if(kEpsilon)
                phaseEqu = phaseEqu + "- D<sub>md</sub>∇" + phi + "<sub>d</sub>";
            phaseEqu = phaseEqu + "+ " + phi + "<sub>d</sub>(1 - " + phi + "<sub>d</sub>" + 'ρ' + "<sub>d</sub>/" + 'ρ' + ")<b>u</b><sub>slip</sub>] = -m<sub>dc</sub>/" + 'ρ' + "<sub>d</sub>";
            if(timeDependent)
                numberTime = "∂n/∂t + ";
            String numberDensityEqu = numberTime + "∇∙[n<b>u</b>";
            if(kEpsilon)
                numberDensityEqu = numberDensityEqu + "- nD<sub>md</sub>∇" + phi + "<sub>d</sub>/" + phi + "<sub>d</sub>";
            numberDensityEqu = numberDensityEqu + " + n(1 - " + phi + "<sub>d</sub>" + 'ρ' + "<sub>d</sub>/" + 'ρ' + ")<b>u</b><sub>slip</sub>] = 0";
            // The k and epsilon strings are built whether or not k-epsilon is active, but they
            // reach the output only when it is.
            if(timeDependent)
            {
                kTime = "ρ∂k/∂t + ";
                epsTime = "ρ∂ε/∂t + ";
            }
            String kEqu = kTime + "ρ<b>u</b>∙∇k = ∇∙[(η + η<sub>T</sub>/σ<sub>k</sub>)∇k] + η<sub>T</sub>P(<b>u</b>) - ρε";
            String epsEqu = epsTime + "ρ<b>u</b>∙∇ε = ∇∙[(η + η<sub>T</sub>/σ<sub>ε</sub>)∇ε] + C<sub>ε1</sub>εη<sub>T</sub>P(<b>u</b>)/k - C<sub>ε2</sub>ρε<sup>2</sup>/k";
            String whereText = FlLocale.getString("where") + " " + "P(<b>u</b>) = " + '∇' + "<b>u</b>:(" + '∇' + "<b>u</b> + (" + '∇' + "<b>u</b>)<sup>T</sup>), " + "D<sub>md</sub> = " + "η" + "<sub>T</sub>/(" + 'ρ' + 'σ' + "<sub>T</sub>), " + FlLocale.getString("and ") + "η" + "<sub>T</sub> = " + 'ρ' + "C<sub>" + 'μ' + "</sub>k<sup>2</sup>/" + 'ε';
            // The list order is fixed as momentum, continuity, phase, then the optional
            // number-density line, then the optional k, epsilon and "where" lines, so positions
            // after the phase equation shift with the settings.
            FlStringList flstringlist = new FlStringList();
            flstringlist.add(momentumEqu);
            flstringlist.add(continuityEqu);
            flstringlist.add(phaseEqu);
            if(app.getProp("interfacial").equals("on"))
                flstringlist.add(numberDensityEqu);
            if(kEpsilon)
            {
                flstringlist.add(kEqu);
                flstringlist.add(epsEqu);
                flstringlist.add(whereText);
            }
            setEqu(flstringlist.toArray());
            return;
        }
        // The closures shown depend only on the first selected domain; with an empty selection all
        // three type strings stay empty.
        if(selectedTab.equals("Mixture_Model"))
        {
            String slipType = "";
            String viscType = "";
            String dispType = "";
            if(selInd.length > 0)
            {
                Coeff slipSCoeff = localEqu.get("slipStype");
                Coeff slipLCoeff = localEqu.get("slipLtype");
                Coeff viscSCoeff = localEqu.get("viscStype");
                Coeff viscLCoeff = localEqu.get("viscLtype");
                Coeff dispCoeff = localEqu.get("disptype");
                // The dispersed type is read first because it decides whether the solid or the
                // liquid slip and viscosity coefficients apply; any other value leaves slip and
                // viscosity types empty.
                if(dispCoeff != null)
                    dispType = dispCoeff.get(selInd[0]).get();
                if(dispType.equals("(solid)") && slipSCoeff != null)
                    slipType = slipSCoeff.get(selInd[0]).get();
                if(dispType.equals("(liquid)") && slipLCoeff != null)
                    slipType = slipLCoeff.get(selInd[0]).get();
                if(dispType.equals("(solid)") && viscSCoeff != null)
                    viscType = viscSCoeff.get(selInd[0]).get();
                if(dispType.equals("(liquid)") && viscLCoeff != null)
                    viscType = viscLCoeff.get(selInd[0]).get();
            }
            FlStringList flstringlist1 = new FlStringList();
            // Only "(userdef)" suppresses the drag-balance relation; an empty or unrecognised slip
            // type still shows it. For example, liquid with "(HR)" yields the relation and then
            // the drag-coefficient line.
            if(slipType.equals("(uslip0)"))
                flstringlist1.add("<b>u</b><sub>slip</sub> = 0");
            else
            if(!slipType.equals("(userdef)"))
                flstringlist1.add("3C<sub>d</sub>" + 'ρ' + "<sub>c</sub>/(4d<sub>d</sub>)|<b>u</b><sub>slip</sub>|<b>u</b><sub>slip</sub> = -(" + 'ρ' + " - " + 'ρ' + "<sub>d</sub>)/" + 'ρ' + '∇' + "p");
            if(dispType.equals("(liquid)") && slipType.equals("(HR)"))
                flstringlist1.add("C<sub>d</sub> = 24/Re<sub>p</sub>(1+2" + "η" + "<sub>c</sub>/(3" + "η" + "<sub>d</sub>))/(1+" + "η" + "<sub>c</sub>/" + "η" + "<sub>d</sub>), Re<sub>p</sub> = d<sub>d</sub>" + 'ρ' + "<sub>c</sub>|<b>u</b><sub>slip</sub>|/" + 'η');
            else
            if(dispType.equals("(solid)") && slipType.equals("(HR)"))
                flstringlist1.add("C<sub>d</sub> = 24/Re<sub>p</sub>, Re<sub>p</sub> = d<sub>d</sub>" + 'ρ' + "<sub>c</sub>|<b>u</b><sub>slip</sub>|/" + 'η');
            else
            if(slipType.equals("(SN)"))
            {
                String dragLow = "C<sub>d</sub> = 24/Re<sub>p</sub>(1 + 0.15Re<sub>p</sub><sup>0.687</sup>), Re<sub>p</sub> ";
                String dragHigh = "C<sub>d</sub> = 0.44, Re<sub>p</sub> ";
                flstringlist1.add(dragLow + "&lt 1000");
                flstringlist1.add(dragHigh + "&gt 1000, Re<sub>p</sub> = d<sub>d</sub>" + 'ρ' + "<sub>c</sub>|<b>u</b><sub>slip</sub>|/" + 'η');
            }
            String viscEqu;
            // Any viscosity type other than "(krieger)", including an empty one, shows the
            // volume-weighted mixture viscosity.
            if(viscType.equals("(krieger)"))
            {
                String kriegerEqu = "η = "  + "η" + "<sub>c</sub>(1 - " + phi + "<sub>d</sub>/" + phi + "<sub>max</sub>)^(-2.5" + phi + "<sub>max</sub>";
                // For a liquid dispersed phase the exponent gains the η* factor and its
                // definition; otherwise the bracket just closes.
                if(dispType.equals("(liquid)"))
                    kriegerEqu = kriegerEqu + "η<sup>*</sup>), η<sup>*</sup> = (η<sub>d</sub> + 0.4η<sub>c</sub>)/(η<sub>d</sub> + η<sub>c</sub>)";
                else
                    kriegerEqu = kriegerEqu + ")";
                viscEqu = kriegerEqu;
            } else
            {
                viscEqu = "η = " + phi + "<sub>d</sub>" + 'η' + "<sub>d</sub> + " + phi + "<sub>c</sub>" + 'η' + "<sub>c</sub>";
            }
            flstringlist1.add(viscEqu);
            setEqu(flstringlist1.toArray());
            return;
        }
        // An unrecognised or missing mass-transfer type still fills one slot, with an empty
        // string; a tab that matches none of these branches leaves the equations unchanged.
        if(selectedTab.equals("Mass_Transfer"))
        {
            String massType = "";
            if(selInd.length > 0)
            {
                Coeff massCoeff = localEqu.get("masstype");
                if(massCoeff != null)
                    massType = massCoeff.get(selInd[0]).get();
            }
            String massEqu;
            if(massType.equals("(no)"))
                massEqu = "m<sub>dc</sub> = 0";
            else
            if(massType.equals("(twofilm)"))
                massEqu = "m<sub>dc</sub> = k(c<sub>d</sub>-c<sub>c</sub>)Ma, a = (4n" + 'π' + ")<sup>1/3</sup>(3" + phi + "<sub>g</sub>)<sup>2/3</sup>";
            else
                massEqu = "";
            setEqu(new String[] {
                massEqu
            });
        }
    }
}
