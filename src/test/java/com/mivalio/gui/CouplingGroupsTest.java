package com.mivalio.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.commands.GeomCreateCmd;
import com.mivalio.geom.JPrim2D;
import com.mivalio.util.CoreUtil;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The domain groups of a multiphysics entry's modes, as the drawn geometry gets them. */
class CouplingGroupsTest {

    @BeforeAll
    static void start() throws Exception {
        Desktop.start();
    }

    @Test
    void theDrawnDomainIsInTheCouplingsDefaultGroup() throws Exception {
        // fluid-thermal interaction: the conduction mode's domain takes the flow's velocity
        Desktop.newModel("fluidthermal_stat", "2D");
        Desktop.run(new GeomCreateCmd(new JPrim2D(JPrim2D.RECT, true, 4, 1, JPrim2D.CORNER, 0, 0), "Rectangle", "R1"));
        Desktop.onEdt(() -> Gui.getModeManager().enter("subdomain"));
        ApplMode[] modes = CoreUtil.getCurrFem().getAppl();
        ApplEqu cond = modes[1].getEqu(2);
        int g = cond.getInd()[0];
        assertEquals("default", cond.get("name").get(g).getPlain());
        assertEquals(modes[0].getDim()[0], cond.get("u").get(g).getPlain());
    }
}
