/*
 * Produces the HTML text of the boundary equation shown in the dialog, based on the selected
 * boundary and tab. update reads the cpType code, or the sType column for the species tab, of the
 * first selected boundary. It rebuilds the text only when the codes or tab differ from those of
 * the last call, and caches them in the old* fields.
 */
package com.mivalio.chem;

import com.mivalio.api.client.EquDescription;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.Equ;
import com.mivalio.controls.FlLocale;
import com.mivalio.util.FlStringUtil;

public class NernstPl_BndDescr extends EquDescription {
    private ChemApplMode app;
    private EquDlg dlg;
    /**
     * Values from the previous update; they start as null, so the first call always builds the
     * text.
     */
    private String oldcpType;
    private String oldsType;
    private String oldTabname;

    public NernstPl_BndDescr(ChemApplMode appModeIn, EquDlg dlgIn) {
        super(1);
        app = appModeIn;
        dlg = dlgIn;
    }

    public void update() {
        String cpType = "dummy";
        String sType = "dummy";
        Equ equ = dlg.getLocalEqu();

        int[] selInd = dlg.getSelInd();
        boolean pseudo = app.isPseudo();
        String tabname = dlg.getSelectedTab();
        // With nothing selected both codes stay "dummy", no branch below matches, and an empty
        // equation is set.
        if (selInd.length > 0) {
            Coeff cpTypeCoeff = equ.get("cpType");
            Coeff sTypeCoeff = equ.get("sType");
            if (cpTypeCoeff!=null) {
                cpType = cpTypeCoeff.get(selInd[0]).get();
                // Strips the first two characters of the tab name and looks up the rest in getDim;
                // SpeciesTab labels its tabs "C#" plus a dim name. Only indices above 1 are
                // species, and their sType column is indx-2.
                int indx = FlStringUtil.indexOf(app.getDim(),tabname.substring(2));
                if (indx>1)
                    sType = sTypeCoeff.get(selInd[0]).get(indx-2);
            } else {
                cpType = "dummy";
                sType = "dummy";
            }
        }
        if (!cpType.equals(oldcpType) || !sType.equals(oldsType)
            || !tabname.equals(oldTabname)) {
            String equ_ = "";
            String cName = "c";
            String spName = FlLocale.getString(tabname);
            String pName = app.getDim()[0];
            // The current/potential tab shows the cpType condition; every other tab shows the
            // species condition for sType.
            if (tabname.equals("Current/Potential")) {
                if (cpType.equals("(i)")) {
                    equ_ += "<b>-n</b> " + "\u2219" + " F" + '\u03a3' + "<sub>i</sub>"
                        + "z<sub>i</sub>"
                        + "(-D<sub>i</sub>"
                        + '\u2207'
                        + cName
                        + "<sub>i</sub>"
                        + " - z<sub>i</sub>u<sub>mi</sub>F"
                        + cName
                        + "<sub>i</sub>" + '\u2207' + pName + ") = " + "i<sub>0</sub>";
                } else if (cpType.equals("(di0)")) {
                    equ_ += "<b>-n</b><sub>u</sub>"
                        + "\u2219<b>i</b><sub>u</sub><b>-n</b><sub>d</sub>\u2219<b>i</b><sub>d</sub> = 0; "
                        + "<b>i</b> = F" + '\u03a3' + "<sub>i</sub>"
                        + "z<sub>i</sub>"
                        + "(-D<sub>i</sub>"
                        + '\u2207'
                        + cName
                        + "<sub>i</sub>"
                        + " - z<sub>i</sub>u<sub>mi</sub>F"
                        + cName + "<sub>i</sub>" + '\u2207' + pName + ")";
                } else if (cpType.equals("(di)")) {
                    equ_ += "<b>-n</b><sub>u</sub>"
                        + "\u2219<b>i</b><sub>u</sub><b>-n</b><sub>d</sub>\u2219<b>i</b><sub>d</sub> = "
                        + "i<sub>0</sub>; <b>i</b> = F" + '\u03a3'
                        + "<sub>i</sub>" + "z<sub>i</sub>"
                        + "(-D<sub>i</sub>"
                        + '\u2207'
                        + cName
                        + "<sub>i</sub>"
                        + " - z<sub>i</sub>u<sub>mi</sub>F"
                        + cName + "<sub>i</sub>" + '\u2207' + pName + ")";
                } else if (cpType.equals("(V0)")) {
                    equ_ += pName + " = " + pName + "<sub>0</sub>";
                } else if (cpType.equals("(i0)")) {
                    equ_ += "<b>n</b>" + "\u2219" + "<b>i</b> = 0";
                } else if (cpType.equals("(iax)")) {
                    equ_ += app.getSDim().sDimCompute()[0] + " = 0";
                }
            } else if (sType.equals("(N)")) {
                equ_ += "-<b>n</b>" + "\u2219" + "<b>N</b> = N<sub>0</sub>; "
                    + "<b>N</b> = -D" + '\u2207' + spName
                    + "-zu<sub>m</sub>F" + spName + '\u2207' + pName;
                // The convective term spName times u is shown only when the mode is not pseudo.
                if (!pseudo)
                    equ_ += "+" + spName + "<b>u</b>";
            } else if (sType.equals("(N0)")) {
                equ_ += "<b>n</b>" + "\u2219" + "<b>N</b> = 0; "
                    + "<b>N</b> = -D" + '\u2207' + spName
                    + "-zu<sub>m</sub>F" + spName + '\u2207' + pName;
                if (!pseudo)
                    equ_ += "+" + spName + "<b>u</b>";
            } else if (sType.equals("(dN)")) {
                equ_ += "<b>-n</b><sub>u</sub>"
                    + "\u2219<b>N</b><sub>u</sub><b>-n</b><sub>d</sub>\u2219<b>N</b><sub>d</sub> = N<sub>0</sub>; "
                    + "<b>N</b> = -D" + '\u2207' + spName
                    + "-zu<sub>m</sub>F" + spName + '\u2207' + pName;
                if (!pseudo)
                    equ_ += "+" + spName + "<b>u</b>";
            } else if (sType.equals("(dN0)")) {
                equ_ += "<b>-n</b><sub>u</sub>"
                    + "\u2219<b>N</b><sub>u</sub><b>-n</b><sub>d</sub>\u2219<b>N</b><sub>d</sub> = 0; "
                    + "<b>N</b> = -D" + '\u2207' + spName
                    + "-zu<sub>m</sub>F" + spName + '\u2207' + pName;
                if (!pseudo)
                    equ_ += "+" + spName + "<b>u</b>";
            } else if (sType.equals("(Nc)")) {
                equ_ += "<b>n</b>" + "\u2219" + "(-D" + '\u2207' + spName
                    + "-zu<sub>m</sub>F" + spName + '\u2207' + pName + ") = 0";
            } else if (sType.equals("(C)")) {
                equ_ += spName + " = " + "c" + "<sub>0</sub>";
            } else if (sType.equals("(cax)")) {
                equ_ += app.getSDim().sDimCompute()[0] + " = 0";
            }

            // The single string is wrapped in an array for setEqu, and the inputs are cached so
            // repeated calls with the same selection do nothing.
            String[] r = { equ_ };
            setEqu(r);
            oldcpType = cpType;
            oldsType = sType;
            oldTabname = tabname;
        }
    }
}
