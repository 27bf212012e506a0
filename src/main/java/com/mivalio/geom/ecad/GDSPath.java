/*
 * Extends element reading with PATHTYPE and WIDTH records, then builds one path geometry from the
 * vertices with that width and end type. Records must be read before getGeoms, since width and
 * pathtype otherwise keep their zero defaults.
 */
package com.mivalio.geom.ecad;

import com.mivalio.util.FlException;

public class GDSPath extends GDSElement
{

  protected int pathtype;
  protected double width;

  public GDSPath(ECADObject parent)
  {
    super(parent);
    setName("PATH");
    pathtype = 0;
    width = 0;
  }

  public GDSRecord readStream() throws FlException
  {
    GDSRecord rc = super.readStream();
    switch (rc.getType())
    {
      case PATHTYPE:
        // Only the first value of the record is used.
        pathtype = rc.toInt()[0];
        break;
      case WIDTH:
        // The width is in database units and is scaled to meters like the coordinates.
        width = rc.toInt()[0] * SIUnit;
        break;
    }
    return rc;
  }

  public EquGeom[] getGeoms(int layer) throws FlException
  {
    if (matchesLayer(layer))
    {
      EquGeom r = new EquGeom(ECADUtil.drawPath(x, y, width, pathtype));
      ECADUtil.initCoeffs(r, this.layer);
      return new EquGeom[] {r};
    }
    // A layer that does not match gives an empty array, not null.
    return new EquGeom[0];
  }
}
