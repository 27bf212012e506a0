/*
 * Contract for the objects that receive reader events: startElement and endElement return
 * whichever object takes the next event, whether a new child, the same object or the parent. The
 * other methods expose symbols, steps, geometries and attributes.
 */
package com.mivalio.geom.ecad;

import com.mivalio.util.FlException;

import java.util.HashMap;

public interface ODBppObject
extends ODBppXFormat {
    public ODBppObject startElement(String name, HashMap attrs) throws FlException;

    public ODBppObject endElement(String name);

    public ODBppObject getSymbol(String symName);

    public ODBppStep getStep(String stepName);

    public EquGeom[] getGeoms(int layer) throws FlException;

    public String getAttr(String name) throws FlException;

    public boolean hasAttr(String name);

    public String getParentAttr(String name) throws FlException;

    public boolean hasParentAttr(String name);
}
