/*
 * Shows the shell's governing equation as HTML text, with the mode's first dependent variable name
 * inserted into it.
 */
package com.mivalio.em;

import com.mivalio.api.client.EquDescription;
import com.mivalio.api.server.ApplMode;

public class CondMediaShell_EquDescr extends EquDescription
{
    public CondMediaShell_EquDescr(ApplMode applmode)
    {
        super(1);
        setEqu(new String[] {
            "-\u2207<sub>t</sub>\u2219(\u03C3d\u2207<sub>t</sub>" + applmode.getDim()[0] + " - d<b>J</b><sup>e</sup>) = dQ<sub>j</sub></html>"
        });
    }

    /**
     * Nothing to refresh, because the text is fixed in the constructor.
     */
    public void update()
    {
    }
}
