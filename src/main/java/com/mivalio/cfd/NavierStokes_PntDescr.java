/*
 * Describes the point equation as the single displayed line p = p0; update changes nothing.
 */
package com.mivalio.cfd;

import com.mivalio.api.client.EquDescription;

public class NavierStokes_PntDescr extends EquDescription {

    public NavierStokes_PntDescr() {

        super(1);
        setEqu(new String[] {"p = p<sub>0</sub>"});
    }

    public void update() {
    }

}
