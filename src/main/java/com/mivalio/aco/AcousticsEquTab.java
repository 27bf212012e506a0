/*
 * Builds the material-coefficient tab of an acoustics equation dialog by placing rows of labels,
 * edit fields and descriptions through the inherited addHeaders and addRow calls. When damping
 * applies, a damping-type listbox comes first and, for each listbox value, names which controls
 * are shown and which are enabled. A source row Q follows, and a vector row q is added unless the
 * mode reports isUW. The mode must be an AcoPressure, since it is cast to one.
 */
package com.mivalio.aco;

import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.EquListbox;
import com.mivalio.api.client.EquString;
import com.mivalio.api.client.EquUnit;
import com.mivalio.api.client.LibEquTab;
import com.mivalio.api.server.ApplMode;

public class AcousticsEquTab extends LibEquTab {

    public AcousticsEquTab(EquDlg eqDlg, ApplMode mode) {
        super(eqDlg, "coefficients_tab", "Physics", "Acoustic_properties_and_sources", "material");
        int sDimMax = mode.getSDimMax();
        int row = 1;
        String[] headers = {null, "Quantity", null, "Value/Expression", "Description"};
        // The listbox row and the damping rows appear only when the formulation is not "wave", the
        // maximum space dimension equals getNSDims, and the mode is a module.
        int useDamping = (((((AcoPressure) mode).getEquationFormulation().equals("wave")) || (sDimMax != mode.getNSDims())) || (!mode.isModule())) ? 0 : 1;
        String[][] validValues = mode.getValidValues(sDimMax, "dampType");
        // The listbox is built in every case, but it only joins the layout when damping is used;
        // its values and labels are the two arrays returned for "dampType".
        EquListbox eqList = new EquListbox(eqDlg, "damptype_list", "dampType", validValues[0], validValues[1]);
        if (useDamping != 0) {
            addRow(row++, null, "Type_of_damping", eqList, null);
        }
        addHeaders(row++, headers);
        addRow(row++, null, null, new EquString(eqDlg, "rho0_string", "#<html>ρ<sub>0</sub>"), new EquEdit(eqDlg, "rho0_edit", "rho"), new EquString(eqDlg, "rho0_descr", mode.getCoeffDescr(sDimMax, "rho")));
        addRow(row++, null, null, new EquString(eqDlg, "c_string", "#<html>c<sub>s</sub>"), new EquEdit(eqDlg, "c_edit", "cs"), new EquString(eqDlg, "c_descr", mode.getCoeffDescr(sDimMax, "cs")));
        if (useDamping != 0) {
            // With damping, row is 5 here (listbox 1, headers 2, rho0 3, cs 4). The alpha, Rf and
            // muB rows all use row 5 without advancing it, so the chosen damping type decides
            // which one is visible.
            addRow(row, null, null, new EquString(eqDlg, "alpha_string", "#<html>α"), new EquEdit(eqDlg, "alpha_edit", "alpha"), new EquString(eqDlg, "alpha_descr", mode.getCoeffDescr(sDimMax, "alpha")));
            addRow(row, null, null, new EquString(eqDlg, "Rf_string", "#<html>R<sub>f</sub>"), new EquEdit(eqDlg, "Rf_edit", "Rf"), new EquString(eqDlg, "Rf_descr", mode.getCoeffDescr(sDimMax, "Rf")));
            addRow(row, null, null, new EquString(eqDlg, "muB_string", "#<html>μ<sub>B</sub>"), new EquEdit(eqDlg, "muB_edit", "muB"), new EquString(eqDlg, "muB_descr", mode.getCoeffDescr(sDimMax, "muB")));
            // The complex-valued quantities share the rows of rho0 and cs; the damping type decides which are shown.
            row = 3;
            // The zc and kc rows reuse rows 3 and 4 of rho0 and cs. Row then reaches 5, and the
            // next increment moves past the shared alpha/Rf/muB row, so Q lands on row 6.
            addRow(row++, null, null, new EquString(eqDlg, "zc_string", "#<html>Z<sub>c</sub>"), new EquEdit(eqDlg, "zc_edit", "zcu"), new EquString(eqDlg, "zc_descr", mode.getCoeffDescr(sDimMax, "zcu")));
            addRow(row++, null, null, new EquString(eqDlg, "kc_string", "#<html>k<sub>c</sub>"), new EquEdit(eqDlg, "kc_edit", "kcu"), new EquString(eqDlg, "kc_descr", mode.getCoeffDescr(sDimMax, "kcu")));
            row++;
            // The "complex" type shows only zc and kc. Every other type shows rho0 and cs, and
            // "none" shows no damping field at all.
            eqList.setShowControls("none", new String[]{"rho0_edit", "rho0_string", "rho0_descr", "c_edit", "c_string", "c_descr"});
            eqList.setEnableControls("none", new String[]{"rho0_edit", "c_edit"});
            eqList.setShowControls("alpha", new String[]{"rho0_edit", "rho0_string", "rho0_descr", "c_edit", "c_string", "c_descr", "alpha_edit", "alpha_string", "alpha_descr"});
            eqList.setEnableControls("alpha", new String[]{"rho0_edit", "c_edit", "alpha_edit"});
            eqList.setShowControls("complex", new String[]{"zc_edit", "zc_string", "zc_descr", "kc_edit", "kc_string", "kc_descr"});
            eqList.setEnableControls("complex", new String[]{"zc_edit", "kc_edit"});
            eqList.setShowControls("DB", new String[]{"rho0_edit", "rho0_string", "rho0_descr", "c_edit", "c_string", "c_descr", "Rf_edit", "Rf_string", "Rf_descr"});
            eqList.setEnableControls("DB", new String[]{"rho0_edit", "c_edit", "Rf_edit"});
            eqList.setShowControls("bulk", new String[]{"rho0_edit", "rho0_string", "rho0_descr", "c_edit", "c_string", "c_descr", "muB_edit", "muB_string", "muB_descr"});
            eqList.setEnableControls("bulk", new String[]{"rho0_edit", "c_edit", "muB_edit"});
        }
        // Without damping, the layout is headers 1, rho0 2 and cs 3, so Q takes row 4.
        addRow(row++, null, null, new EquString(eqDlg, "#<html>Q"), new EquEdit(eqDlg, "Q_edit", "Q"), new EquString(eqDlg, mode.getCoeffDescr(sDimMax, "Q")));
        if (!((AcoPressure) mode).isUW()) {
            EquEdit[] edits = new EquEdit[sDimMax];
            for (int dim = 0; dim < sDimMax; dim++) {
                // Each edit binds one component of coefficient "q". For example, sDimMax 3 gives
                // q_edit1 to q_edit3 for components 0 to 2.
                edits[dim] = new EquEdit(eqDlg, new StringBuffer().append("q_edit").append(dim + 1).toString(), "q", new int[]{dim}, new int[]{0});
            }
            // The unit label is read from the first edit, so this row needs sDimMax to be at least
            // 1.
            EquUnit unit = new EquUnit(eqDlg, "q_unit", new StringBuffer().append("#<html>").append(edits[0].getUnit()).toString(), null);
            // The unit column is placed only when the dialog displays units.
            if (eqDlg.hasUnits()) {
                addRow(row, null, null, new EquString(eqDlg, "qString", "#<html>q"), edits, unit, new EquString(eqDlg, "qDescr", mode.getCoeffDescr(sDimMax, "q")));
            } else {
                addRow(row, null, null, new EquString(eqDlg, "qString", "#<html>q"), edits, new EquString(eqDlg, "qDescr", mode.getCoeffDescr(sDimMax, "q")));
            }
        }
    }
}
