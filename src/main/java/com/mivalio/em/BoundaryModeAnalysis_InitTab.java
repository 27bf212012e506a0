/*
 * Initial-value tab for the mode analysis, whose variable list is t-prefixed from the third name
 * on, matching computeInit in the boundary equation.
 */
package com.mivalio.em;

import com.mivalio.api.InitEquTab;
import com.mivalio.api.client.EquDlg;
import com.mivalio.api.server.ApplMode;

public class BoundaryModeAnalysis_InitTab extends InitEquTab
{

    public BoundaryModeAnalysis_InitTab(EquDlg equdlg, ApplMode applmode, String dims[])
    {
        super(equdlg, applmode, dims, true);
    }

    protected String[] allDims(ApplMode applmode)
    {
        // Cloning keeps getDim's array unchanged; {a,b,c} becomes {a,b,tc}.
        String dims[] = applmode.getDim().clone();
        for(int i = 2; i < dims.length; i++)
            dims[i] = (new StringBuffer()).append("t").append(dims[i]).toString();

        return dims;
    }
}
