/*
 * Boundary settings for the bubbly-flow mode that, before the inherited two-phase defaults,
 * default rhogeff0 to 0.01 and rhog0 to 1, and name the liquid initial velocities ul0, vl0, wl0.
 */
package com.mivalio.cfd;

import com.mivalio.api.server.AppSpec;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.CoeffValue;
import com.mivalio.api.server.SDim;

/**     Bubbly flow boundary settings.
 */

public class BubblyFlow_Bnd extends Twophase_Bnd {

    public BubblyFlow_Bnd(ApplMode m, AppSpec s) {

        super(m, s);
    }

    public void defaults(SDim sd) {
        get("rhogeff0").setDefault(new CoeffValue("0.01"));
        get("rhog0").setDefault(new CoeffValue("1"));
        super.defaults(sd);
    }

    protected String[] getInitVelocityNames() {
        return new String[]{"ul0", "vl0", "wl0"};
    }

}
