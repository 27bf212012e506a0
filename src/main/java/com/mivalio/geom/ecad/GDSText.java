/*
 * Reads a TEXT element like other elements; it yields no geometry for any layer.
 */
package com.mivalio.geom.ecad;

import com.mivalio.util.FlException;

public class GDSText extends GDSElement
{

  public GDSText(ECADObject parent)
  {
    super(parent);
    setName("TEXT");
  }

  public EquGeom[] getGeoms(int layer) throws FlException
  {
    return new EquGeom[0];
  }

}
