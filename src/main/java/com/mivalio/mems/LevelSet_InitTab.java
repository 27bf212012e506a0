package com.mivalio.mems;

import com.mivalio.api.InitEquTab;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquListbox;
import com.mivalio.cfd.NavierStokes;

/**
 * The initial-value tab of two-phase flow by level set: the initial values of the flow variables
 * dims, and the fluid each domain initially holds (startfluid), from which the level-set function
 * starts.
 */
public class LevelSet_InitTab extends InitEquTab {

    public LevelSet_InitTab(EquDlg dlg, NavierStokes mode, String[] dims) {
        super(dlg, mode, dims);
        String[][] fluids = mode.getValidValues(mode.getSDimMax(), "startfluid");
        int row = dims.length + 1;
        addSpacing(row++);
        addRow(row, "Initial_fluid", new EquListbox(dlg, "startfluid_list", "startfluid", fluids[0], fluids[1]),
            "Fluid_initially_in_domain");
    }
}
