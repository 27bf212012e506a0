/*
 * Shows the point constraint text for the first selected point, reading its fixpot value. Only the
 * value 1 gives the equation dims[0] = dims[0]₀; any other value shows empty text. oldType caches
 * the last rendered value so the text is rebuilt only on change.
 */
package com.mivalio.em;

import com.mivalio.api.client.EquDescription;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.Equ;

public class MagnetostaticsNoCurrents_PntDescr extends EquDescription {
    private ApplMode app;
    private EquDlg dlg;
    /**
     * Starts at zero as an int field, so a first update with 17 or 1 renders.
     */
    private int oldType;

    public MagnetostaticsNoCurrents_PntDescr(ApplMode app, EquDlg dlg) {
        super(1);
        this.app = app;
        this.dlg = dlg;
    }

    public void update() {
        // 17 is used when there is no selection or fixpot is missing; it is not 1, so the text
        // stays empty.
        int type = 17;
        Equ locEqu = dlg.getLocalEqu();
        int[] ind = dlg.getSelInd();
        String[] dims = app.getDim();
        if (ind.length > 0) {
            Coeff typec = locEqu.get("fixpot");
            if (typec != null) {
                type = typec.get(ind[0]).getInt();
            }
        } else {
            type = 17;
        }
        if (oldType != type) {
            String s = "";
            if (type == 1) {
                s = s + dims[0] + " = " + dims[0] + "<sub>0</sub>";
            }
            setEqu(new String[] {s});
            oldType = type;
        }
    }
}
