package com.mivalio.mems;

import com.mivalio.api.client.EquDlg;
import com.mivalio.cfd.NavierStokes;

/**
 * The initial-value tab of two-phase flow by phase field: the initial values of the flow
 * variables dims, and the fluid each domain initially holds, from which the phase field starts.
 */
public class PhaseField_InitTab extends LevelSet_InitTab {

    public PhaseField_InitTab(EquDlg dlg, NavierStokes mode, String[] dims) {
        super(dlg, mode, dims);
    }
}
