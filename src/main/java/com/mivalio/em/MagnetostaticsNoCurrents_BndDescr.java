/*
 * Produces the HTML equation text that the boundary dialog shows for the current selection. update
 * reads the type and pertype of the first selected boundary and builds one string, using dims[0]
 * as the potential's name. It appends the B = Bred + μHext relation when the VmR formulation
 * applies. The last rendered type is cached in oldType so the text is rebuilt only when the type
 * changes. The (ms) and (periodic) types are always rebuilt because their text also depends on the
 * domain types selected or on pertype.
 */
package com.mivalio.em;

import com.mivalio.api.client.EquDescription;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.Equ;

public class MagnetostaticsNoCurrents_BndDescr extends EquDescription {
    private ApplMode app;
    private EquDlg dlg;
    /**
     * Holds the last rendered type; it starts null, so the first update always renders.
     */
    private String oldType;

    public MagnetostaticsNoCurrents_BndDescr(ApplMode app, EquDlg dlg) {
        super(1);
        this.app = app;
        this.dlg = dlg;
    }

    public void update() {
        // "dummy" stands for no selection or a missing coefficient; it matches no branch, so the
        // shown equation is empty.
        String type = "dummy";
        String pertype = "dummy";
        Equ locEqu = dlg.getLocalEqu();
        String bnTF = ((MagnetostaticsNoCurrents) app).getEquationFormulation();
        int[] ind = dlg.getSelInd();
        // The slot and rw flags decide which of the two (ms) forms appear; when both hold, the
        // forms are joined by a comma.
        boolean slot = dlg.isDomainTypeSelected(2);
        boolean rw = dlg.isDomainTypeSelected(3) || dlg.isDomainTypeSelected(50);
        String[] dims = app.getDim();
        if (ind.length > 0) {
            Coeff typec = locEqu.get("type");
            if (typec != null) {
                type = typec.get(ind[0]).get();
            }
            Coeff ptypec = locEqu.get("pertype");
            if (ptypec != null) {
                pertype = ptypec.get(ind[0]).get();
            }
        } else {
            type = "dummy";
            pertype = "dummy";
        }
        // Forces a rebuild for (ms) and (periodic) even when the type is unchanged, since their
        // text depends on state beyond the type.
        if (!type.equals(oldType) || type.equals("(ms)") || type.equals("(periodic)")) {
            String s = "";
            String t1 = "", t2 = "";
            if (type.equals("(B)")) {
                s = s + "<b>n</b>\u2219<b>B</b> = <b>n</b>\u2219<b>B</b><sub>0</sub>";
                if (bnTF.equals("VmR"))
                    s = s + " ; <b>B</b> = <b>B</b><sub>red</sub> + \u03bc<b>H</b><sub>ext</sub>";
            }
            if (type.equals("(nB)")) {
                s = s + "-<b>n</b>\u2219<b>B</b> = <b>B</b><sub>n</sub>";
                if (bnTF.equals("VmR")) {
                    s = s + " ; <b>B</b> = <b>B</b><sub>red</sub> + \u03bc<b>H</b><sub>ext</sub>";
                }
            }
            if (type.equals("(nB0)")) {
                s = s + "<b>n</b>\u2219<b>B</b> = 0";
                if (bnTF.equals("VmR"))
                    s = s + " ; <b>B</b> = <b>B</b><sub>red</sub> + \u03bc<b>H</b><sub>ext</sub>";
            }
            if (type.equals("(rednB0)")) {
                s = s + "<b>n</b>\u2219<b>B</b> = <b>n</b>\u2219\u03bc<b>H</b><sub>ext</sub>";
                s = s + " ; <b>B</b> = <b>B</b><sub>red</sub> + \u03bc<b>H</b><sub>ext</sub>";
            }
            if (type.equals("(cont)")) {
                s = s + "<b>n</b>\u2219(<b>B</b><sub>1</sub> - <b>B</b><sub>2</sub>) = 0";
            }
            if (type.equals("(Vm)")) {
                s = s + dims[0] + " = " + dims[0] + "<sub>0</sub>";
            }
            if (type.equals("(Vm0)")) {
                s = s + dims[0] + " = 0";
            }
            if (type.equals("(ms)")) {
                t1 = "";
                t2 = "";
                String t3 = "d";
                String t4 = "";
                // For VmR the slot form moves d in front of the divergence, wraps the flux in
                // parentheses and adds the tangential external field term; otherwise d stays
                // inside next to μr.
                if (slot) {
                    if (bnTF.equals("VmR")) {
                        t1 = " + \u03bc<b>H</b><sub>ext,t</sub>) ; <b>B</b> = <b>B</b><sub>red</sub> + \u03bc<b>H</b><sub>ext</sub>";
                        t2 = "(";
                        t3 = "";
                        t4 = "d";
                    }
                    s = s + "<b>n</b>\u2219<b>B</b> = -" + t4 + '\u2207' + "<sub>t</sub>" + '\u2219' + t2 + '\u03bc' + "<sub>0</sub>" + '\u03bc' + "<sub>r</sub>" + t3 + '\u2207' + "<sub>t</sub>" + app.getDim()[0] + t1;
                }
                if (slot && rw) {
                    s = s + ",  ";
                }
                if (rw) {
                    // The rw form always keeps d inside; VmR only adds the parentheses and the
                    // external field term.
                    if (bnTF.equals("VmR")) {
                        t1 = " + \u03bc<b>H</b><sub>ext,t</sub>) ; <b>B</b> = <b>B</b><sub>red</sub> + \u03bc<b>H</b><sub>ext</sub>";
                        t2 = "(";
                    }
                    s = s + "<b>n</b>\u2219(<b>B</b><sub>1</sub> - <b>B</b><sub>2</sub>) = -\u2207<sub>t</sub>\u2219" + t2 + '\u03bc' + "<sub>0</sub>" + '\u03bc' + "<sub>r</sub>" + "d" + '\u2207' + "<sub>t</sub>" + app.getDim()[0] + t1;
                }
            }
            // Shows the two one-sided normal fluxes across the thin gap, each proportional to the
            // potential jump over d with opposite sign; VmR adds n∙μHext and the reduced-field
            // relation.
            if (type.equals("(tg)")) {
                t1 = "";
                t2 = "";
                if (bnTF.equals("VmR")) {
                    t1 = " + <b>n</b>\u2219\u03bc<b>H</b><sub>ext</sub>";
                    t2 = " ; <b>B</b> = <b>B</b><sub>red</sub> + \u03bc<b>H</b><sub>ext</sub>";
                }
                s = s + "(<b>n</b>\u2219<b>B</b>)<sub>1</sub> = \u03bc<sub>0</sub>\u03bc<sub>r</sub>(" + dims[0]
                              + "<sub>1</sub> - " + dims[0] + "<sub>2</sub>)/d" + t1
                              + ", (<b>n</b>" + '\u2219' + "<b>B</b>)<sub>2</sub> = " + '\u03bc' + "<sub>0</sub>"
                              + '\u03bc' + "<sub>r</sub>" + "(" + dims[0] + "<sub>2</sub> - " + dims[0]
                              + "<sub>1</sub>)/d" + t1 + t2;
            }
            if (type.equals("(ax)")) {
                s = s + "r = 0";
            }
            if (type.equals("(periodic)")) {
                // Only sym and antisym periodicity produce text; any other pertype leaves the
                // string empty.
                if (pertype.equals("(sym)")) {
                    s = s + "Vm<sub>dst</sub> = Vm<sub>src</sub>";
                } else if (pertype.equals("(antisym)")) {
                    s = s + "Vm<sub>dst</sub> = -Vm<sub>src</sub>";
                }
            }
            if (type.equals("(sector)")) {
                s = s + "Vm<sub>src</sub>(\u03c9) = Vm<sub>dst</sub>(\u03c9 - s2\u03c0/n<sub>sect</sub>) , s = 0, 1, 2, ...";
            }
            if (type.equals("(antisector)")) {
                s = s + "Vm<sub>src</sub>(\u03c9) = -Vm<sub>dst</sub>(\u03c9 - s2\u03c0/n<sub>sect</sub>) , s = 0, 1, 2, ...";
            }
            // The description holds a single equation string, matching the size passed to the
            // superclass constructor.
            setEqu(new String[] {s});
            oldType = type;
        }
    }
}
