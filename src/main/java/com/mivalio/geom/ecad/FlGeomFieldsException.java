/*
 * Distinct FlException subtype that adds no state; its three constructors forward message and
 * cause unchanged.
 */
package com.mivalio.geom.ecad;

import com.mivalio.util.FlException;

public class FlGeomFieldsException extends FlException
{
  public FlGeomFieldsException(String msg)
  {
    super(msg);
  }
  
  
  public FlGeomFieldsException(Throwable cause)
  {
    super(cause);
  }
  

  public FlGeomFieldsException(String msg, Throwable cause)
  {
    super(msg, cause);
  }
}
