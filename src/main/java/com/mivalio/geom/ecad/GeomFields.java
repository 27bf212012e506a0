package com.mivalio.geom.ecad;

import com.mivalio.util.FlException;

import java.util.ArrayList;

/**
 * Collects the 3D pieces of a stacked layout, layer by layer, and joins them into one object: the
 * walls of each thick layer (its edges extruded by its thickness) and the cross-sections placed
 * at the height of each elevation. The faces of the joined object carry the layer numbers that
 * tell which layer each subdomain belongs to.
 */
public class GeomFields {

  private final ArrayList pieces = new ArrayList();

  /**
   * Adds the walls of a thick layer or a cross-section; either may be null. The walls' faces get
   * the layer number when they carry none; a cross-section comes with layer -1 and keeps the
   * layer numbers of its faces.
   */
  public void extrudeFields(int layer, EquGeom walls, EquGeom section) throws FlException {
    if (walls != null) {
      if (walls.getEqu(2) == null)
        walls.createEqu(2, "layer", layer);
      pieces.add(walls);
    }
    if (section != null)
      pieces.add(section);
  }

  /** The pieces added so far, joined into one object of the given type. */
  public EquGeom toEquGeom(int type) throws FlException {
    if (pieces.isEmpty())
      throw new FlException("Operation_resulted_in_empty_geometry_object.");
    EquGeom[] all = new EquGeom[pieces.size()];
    pieces.toArray(all);
    return EquGeom.coerce(all, 3, type);
  }
}
