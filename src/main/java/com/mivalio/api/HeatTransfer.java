package com.mivalio.api;

import com.mivalio.api.server.ApplModeArgs;
import com.mivalio.api.server.EmptyApplModeArgs;
import com.mivalio.heat.GeneralHeat;

/**
 * Heat transfer by conduction and convection of the base product: the general heat transfer
 * equations without the heat transfer module.
 */
public class HeatTransfer extends GeneralHeat {
    private static final long serialVersionUID = 1L;

    public HeatTransfer(EmptyApplModeArgs args) {
        super(args);
    }

    public HeatTransfer(ApplModeArgs args) {
        super(args);
    }

    public String getName() {
        return "Heat_Transfer_by_Conduction";
    }

    public String defaultAbbrev() {
        return "ht";
    }

    public String[] getModules() {
        return new String[0];
    }
}
