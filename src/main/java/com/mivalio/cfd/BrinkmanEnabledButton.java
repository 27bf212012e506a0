package com.mivalio.cfd;

import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.client.EquTabDlgButton;
import com.mivalio.api.server.Coeff;

class BrinkmanEnabledButton extends EquTabDlgButton {

    NavierStokes stokes;

    BrinkmanEnabledButton(NavierStokes appl, EquDlg theDlg, String theLabel,
                          EquTab[] theTabs,
                          String prefix, String suffix) {
        super(theDlg, theLabel, theTabs, prefix, suffix);
        stokes = appl;
    }

    /**
     * Disabled when the Brinkman equations are active for the first selected
     * domain; otherwise defers to the default enabled state.
     */
    public boolean isEnabled() {
        Coeff ecEqC = dlg.getLocalEqu().get("brinkmaneqns");
        int[] ind = dlg.getSelInd();

        // Only the first selected domain is checked, and a value of 1 marks Brinkman as active.
        // With no selection or no brinkmaneqns coefficient, the default state applies.
        if (stokes.hasBrinkman() && ecEqC != null && ind.length > 0 &&
            ecEqC.get(ind[0]).getInt(0, 0) == 1) {
            return false;
        }
        return isEnabled(true);
    }
}
