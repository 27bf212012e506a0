/*
 * Reads a BOX element as a boundary and keeps its BOXTYPE value. It then replaces the two XY
 * corners with a closed five-vertex rectangle.
 */
package com.mivalio.geom.ecad;

import com.mivalio.util.FlException;

public class GDSBox extends GDSBoundary
{

  protected int boxtype;

  public GDSBox(ECADObject parent)
  {
    super(parent);
    setName("BOX");
    boxtype = 1;
  }

  public GDSRecord readStream() throws FlException
  {
    GDSRecord rc = super.readStream();
    switch (rc.getType())
    {
      case BOXTYPE:
        boxtype = rc.toInt()[0];
        break;
    }
    return rc;
  }

  public void readObject() throws FlException
  {
    super.readObject();
    if (x == null || y == null || x.length < 2 || y.length < 2)
      throw new FlException("Geometry_file_is_corrupt");
    // Only the first two points count: corners (0,0) and (2,1) become (0,0), (2,0), (2,1), (0,1),
    // (0,0).
    x = new double[] {x[0], x[1], x[1], x[0], x[0]};
    y = new double[] {y[0], y[0], y[1], y[1], y[0]};
  }

}
