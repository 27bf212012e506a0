package com.mivalio.gui;

import com.mivalio.api.client.FlProperties;

/**
 * The parameters of free meshing (meshinit): the global element sizes and the refinement
 * method.
 */
public class MeshParameters extends MeshParamCommon {

    /**
     * Parameters starting from those of from (the defaults when null), for a geometry with
     * nsdims space dimensions (-1 when not known: every parameter).
     */
    public MeshParameters(MeshParameters from, int nsdims) {
        addDefault("hmaxfact", "1", FlProperties.DOUBLE);
        addDefault("hgrad", "1.3", FlProperties.DOUBLE);
        addDefault("hcutoff", "0.001", FlProperties.DOUBLE);
        if (nsdims != 1) {
            addDefault("hcurve", "0.3", FlProperties.DOUBLE);
            addDefault("hnarrow", "1", FlProperties.DOUBLE);
        }
        addDefault("hpnt", "10", FlProperties.DOUBLE);
        addDefault("jiggle", "on", FlProperties.STRING);
        getRefinementProp().addProp("rmethod", nsdims == 1 ? "regular" : "longest", FlProperties.STRING);
        if (from != null)
            for (String name : new String[] {"hmaxfact", "hgrad", "hcutoff", "hcurve", "hnarrow", "hpnt", "jiggle"})
                if (from.getString(name) != null && getString(name) != null)
                    set(name, from.getString(name));
    }
}
