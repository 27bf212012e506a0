package com.mivalio.api;

import com.mivalio.api.client.EquDlg;
import com.mivalio.api.client.EquEdit;
import com.mivalio.api.client.EquTab;
import com.mivalio.api.server.ApplMode;

/**
 * The initial-value tab of the domain settings: for each of the given dependent variables its
 * initial value (coefficient init) and, where addDinit says so, its initial time derivative
 * (dinit). The rows of the coefficients follow the order of allDims.
 */
public class InitEquTab extends EquTab {
    private final boolean fieldLabels;

    public InitEquTab(EquDlg dlg, ApplMode mode, String[] dims) {
        this(dlg, mode, dims, false);
    }

    /** With fieldLabels, predescr gives a second label per variable, for field quantities. */
    public InitEquTab(EquDlg dlg, ApplMode mode, String[] dims, boolean fieldLabels) {
        super(dlg, "init_tab", "Init", "Initial_value");
        this.fieldLabels = fieldLabels;
        String[] all = allDims(mode);
        String[] labels = predescr(dims, mode);
        boolean dinit = addDinit(dlg, mode);
        int row = 0;
        addHeaders(row++, new String[] {null, null, null, "Value/Expression", "Description"});
        for (int i = 0; i < dims.length; i++) {
            int k = java.util.Arrays.asList(all).indexOf(dims[i]);
            if (k < 0)
                k = i;
            addRow(row++, "#" + labels[i] + "(t<sub>0</sub>)",
                new EquEdit(dlg, "init_edit" + k, "init", new int[] {k}), "Initial_value");
            if (dinit)
                addRow(row++, "#\u2202" + labels[i] + "/\u2202t(t<sub>0</sub>)",
                    new EquEdit(dlg, "dinit_edit" + k, "dinit", new int[] {k}), "Initial_time_derivative");
        }
    }

    /** The dependent variables in the order of the rows of init and dinit. */
    protected String[] allDims(ApplMode mode) {
        return mode.getDim();
    }

    /** The labels of the variables (twice as many with field labels). */
    protected String[] predescr(String[] init, ApplMode mode) {
        String[] s = new String[fieldLabels ? 2 * init.length : init.length];
        for (int i = 0; i < s.length; i++)
            s[i] = init[i % init.length];
        return s;
    }

    /** Whether the initial time derivatives are edited too. */
    protected boolean addDinit(EquDlg dlg, ApplMode mode) {
        return false;
    }
}
