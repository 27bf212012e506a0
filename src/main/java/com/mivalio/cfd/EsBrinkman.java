/*
 * Navier-Stokes application mode that adds no model navigator entries and, by default, uses the
 * time solver with Brinkman switched on.
 */
package com.mivalio.cfd;

import com.mivalio.api.client.ModNavNode;
import com.mivalio.api.server.ApplModeArgs;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.EmptyApplModeArgs;

public class EsBrinkman extends EsNavierStokes {

    public EsBrinkman(EmptyApplModeArgs args) {
        super(args);
    }

    public EsBrinkman(ApplModeArgs amargs) {
        super(amargs);
    }

    public ModNavNode[] getModNavNodes(int nSpaceDims, String nodePrefix) {
        // The empty array keeps this mode out of the navigator, unlike the parent, which always
        // adds at least a group node.
        return new ModNavNode[0];
    }

    public ApplProp[] defaultApplProp() {
        // The fifth argument turns brinkmandef on, while the parent passes Off.
        return this.createApplProps("time", "Off", null, "Off", "On",
            null, null);
    }
}
