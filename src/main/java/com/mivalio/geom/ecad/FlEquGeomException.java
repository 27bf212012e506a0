/*
 * FlException that can carry an EquGeom; handleAssociations attaches its partly mapped object so
 * callers can read it through getEquGeom, while every constructor leaves it null.
 */
package com.mivalio.geom.ecad;

import com.mivalio.util.FlException;

public class FlEquGeomException extends FlException
{
  EquGeom geom;
  
  public FlEquGeomException(String msg)
  {
    super(msg);
    this.geom = null;
  }
  
  
  public FlEquGeomException(Throwable cause)
  {
    super(cause);
  }
  

  public FlEquGeomException(String msg, Throwable cause)
  {
    super(msg, cause);
  }
  
  
  public void setEquGeom(final EquGeom g)
  {
    geom = g;
  }
  
  
  public EquGeom getEquGeom()
  {
    return geom;
  }
  
  
  public boolean hasEquGeom()
  {
    return geom != null;
  }
}
