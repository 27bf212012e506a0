package com.mivalio.api.server;

import com.mivalio.api.client.FlProperties;

import java.io.Serializable;
import java.util.LinkedHashMap;

/** The optimization settings of a model (objective, constraints, control variables). */
public class FemOpt implements Serializable {
    private static final long serialVersionUID = 1L;
    private final LinkedHashMap<String, String> settings = new LinkedHashMap<String, String>();

    /** Adds the settings to the solver properties. */
    public void toProp(FlProperties props) {
        for (String n : settings.keySet())
            props.init(n, settings.get(n));
    }
}
