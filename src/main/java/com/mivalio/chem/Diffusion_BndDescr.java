/*
 * Builds the HTML formula line shown in the boundary dialog for the condition type chosen on the
 * current variable tab. update reads the selected tab and the first selected boundary, then looks
 * up that boundary's type for the tab's variable. It rebuilds the text only when the type or the
 * tab differs from the last rebuild, which it remembers in oldType and oldTabname.
 */
package com.mivalio.chem;

import com.mivalio.api.client.EquDescription;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.Equ;
import com.mivalio.controls.FlLocale;
import com.mivalio.util.FlStringUtil;

public class Diffusion_BndDescr extends EquDescription {
    private ChemApplMode app;
    private EquDlg dlg;
    private String oldType;
    private String oldTabname;

    public Diffusion_BndDescr(ChemApplMode app, EquDlg dlg) {
        // One description line, matching the single-entry array passed to setEqu.
        super(1);
        this.app = app;
        this.dlg = dlg;
    }

    public void update() {
        // "dummy" matches no branch below, so with no selection or no type coefficient the formula
        // is empty.
        String type = "dummy";
        String selectedTab = this.dlg.getSelectedTab();
        Equ localEqu = this.dlg.getLocalEqu();
        int[] selInd = this.dlg.getSelInd();
        if (selInd.length > 0) {
            Coeff typeCoeff;
            if ((typeCoeff = localEqu.get("type")) != null) {
                int dimIndex;
                // Tab names carry a two-character prefix before the variable name, as the "C#"
                // names from Diffusion_BndTab do. An unknown name returns and leaves the old text
                // in place.
                if ((dimIndex = FlStringUtil.indexOf(this.app.getDim(), selectedTab.substring(2))) < 0) {
                    return;
                }

                // Only the first selected boundary decides the formula shown.
                type = typeCoeff.get(selInd[0]).get(dimIndex);
            } else {
                type = "dummy";
            }
        }

        if (!type.equals(this.oldType) || !selectedTab.equals(this.oldTabname)) {
            String equation = "";

            // The localized tab name serves as the variable's symbol in every formula.
            String variable = FlLocale.getString(selectedTab);
            if (type.equals("(N)")) {
                equation = equation + "-<b>n</b>∙<b>N</b> = N<sub>0</sub>+k<sub>c</sub>(c<sub>b</sub>-" + variable + "); <b>N</b> = -D" + '\u2207' + variable;
            } else if (type.equals("(N0)")) {
                equation = equation + "<b>n</b>∙<b>N</b> = 0; <b>N</b> = -D\u2207" + variable;
            } else if (type.equals("(cont)")) {
                equation = equation + "<b>n</b>∙(<b>N<sub>1</sub>-N<sub>2</sub></b>) = 0; <b>N<sub>i</sub></b> = -D<sub>i</sub>\u2207" + variable + "<sub>i</sub>";
            } else if (type.equals("(dN)")) {
                equation = equation + "-<b>n</b>∙(<b>N<sub>1</sub>-N<sub>2</sub></b>) = N<sub>0</sub>+k<sub>ci</sub>(c<sub>bi</sub>-" + variable + "<sub>i</sub>);" + " <b>N<sub>i</sub></b> = -D<sub>i</sub>" + '\u2207' + variable + "<sub>i</sub>";
            } else if (type.equals("(C)")) {
                equation = equation + variable + " = " + variable + "<sub>0</sub>";
            } else if (type.equals("(ax)")) {
                // The axis condition uses the first space coordinate name from sDimCompute.
                equation = equation + this.app.getSDim().sDimCompute()[0] + " = 0";
            } else if (type.equals("(tl)")) {
                equation = equation + "<b>n</b><sub>1</sub>∙<b>N</b><sub>1</sub> = D(" + variable + "<sub>1</sub> - " + variable + "<sub>2</sub>)/d; " + "<b>n</b><sub>2</sub>" + '\u2219' + "<b>N</b><sub>2</sub> =" + " D(" + variable + "<sub>2</sub> - " + variable + "<sub>1</sub>)/d;" + " <b>N<sub>i</sub></b> = -D<sub>i</sub>" + '\u2207' + variable + "<sub>i</sub>";
            }

            this.setEqu(new String[]{equation});
            // The cache is written only after setEqu, so the early return above leaves it
            // untouched and the next call tries again.
            this.oldType = type;
            this.oldTabname = selectedTab;
        }

    }
}
