/*
 * Reads a NODE element like any other element but yields no geometry for any layer.
 */
package com.mivalio.geom.ecad;

import com.mivalio.util.FlException;

public class GDSNode extends GDSElement {

  public GDSNode(ECADObject parent) {
    super(parent);
    setName("NODE");
  }

  public EquGeom[] getGeoms(int layer) throws FlException
  {
    // Nodes produce no geometry
    return new EquGeom[0];
  }
}
