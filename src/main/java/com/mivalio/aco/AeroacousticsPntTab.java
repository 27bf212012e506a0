/*
 * Builds the point coefficient tab for a mass flow rate source with its unit. The unit controls
 * are built from two base-dimension power arrays that differ only in their first entry, and the
 * selection between them depends on the dimension. In axisymmetric models, two radio buttons
 * choose between a point and an edge interpretation, and each one shows the matching unit control.
 */
package com.mivalio.aco;

import com.mivalio.api.client.EquControl;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.EquRadio;
import com.mivalio.api.client.EquString;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.client.EquUnit;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.Fem;
import com.mivalio.util.CoreUtil;

public class AeroacousticsPntTab extends EquTab {

    public AeroacousticsPntTab(EquDlg dialog, ApplMode appl, int vdim) {
        super(dialog, "coefficients", "Coefficients", "Coefficients");
        // Row 0 is left free, and the radio rows start at 1.
        int row = 1;
        Fem fem = CoreUtil.getCurrFem();
        String outplanestr = appl.getSDim().getOutOfPlane();
        EquRadio axiPntRadioButton = new EquRadio(dialog, "axipnt", "pntaxitype", "pnt", new StringBuffer("Point_at_r#").append(
                appl.getSDim().sDimCompute()[0]).toString());
        EquRadio axiEdgeRadioButton = new EquRadio(dialog, "axiedg", "pntaxitype", "edg",
                new StringBuffer("Edge_in_direction#").append(outplanestr).toString());
        if (appl.getSDim().isAxisymmetric()) {
            addRow(row++, axiPntRadioButton, null, (EquControl) null, null);
            addRow(row++, axiEdgeRadioButton, null, (EquControl) null, null);
        }
        // Both unit controls refer to the same m_edit field. Only the power array differs: the
        // first entry is -1 for the edge unit and 0 for the point unit.
        EquUnit axiGUIedge2D = new EquUnit(dialog, "edg_unit", new StringBuffer("#<html>").append(
                fem.getUnit(new int[] { -1, 1, -1, 0, 0, 0, 0, 0 }, appl.getAssign("mdot"))).toString(), "m_edit", new int[] {
                -1, 1, -1, 0, 0, 0, 0, 0 });

        EquUnit axiGUIpoint2D = new EquUnit(dialog, "pnt_unit", new StringBuffer("#<html>").append(
                fem.getUnit(new int[] { 0, 1, -1, 0, 0, 0, 0, 0 }, appl.getAssign("mdot"))).toString(), "m_edit", new int[] {
                0, 1, -1, 0, 0, 0, 0, 0 });

        // The point unit is used only for vertices (vdim 0) in 3D. Every other case uses the edge
        // unit.
        if (!(appl.getSDimMax() == 3 && vdim == 0))
            addRow(row, null, null, new EquString(dialog, "#<html>m'"),
                    new EquControl[] { new EquEdit(dialog, "m_edit", "mdot")}, axiGUIedge2D, new EquString(dialog,
                    "Mass_flow_rate"));
        else {
            addRow(row, null, null, new EquString(dialog, "#<html>m'"),
                    new EquControl[] { new EquEdit(dialog, "m_edit", "mdot")}, axiGUIpoint2D, new EquString(dialog,
                    "Mass_flow_rate"));
        }

        // When axisymmetric and expected units are shown, an extra row holds the point unit. The
        // radio buttons then switch between pnt_unit and edg_unit.
        if (appl.getSDim().isAxisymmetric() && CoreUtil.getShowExpectedUnits(fem)) {
            addRow(row++,  null, null, null, null, axiGUIpoint2D, new EquString(dialog, ""));
            axiPntRadioButton.setShowControls(new String[] { "pnt_unit" });
            axiEdgeRadioButton.setShowControls(new String[] { "edg_unit" });
        }

    }
}
