package com.mivalio.em;

/**
 * Gauge settings that an application mode can be queried for.
 */
public interface GaugeConstraints {
    
    /** Returns whether gauge fixing is used. */
    public boolean gaugeFixing();
    
    public boolean vectorWeakConstraints();

    public int[] getWeakDimList();
}
