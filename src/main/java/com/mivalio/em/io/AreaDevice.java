/*
 * Builds a device of type AREA from a parsed statement, with no model.
 */
package com.mivalio.em.io;

import com.mivalio.util.FlException;

public class AreaDevice extends DeviceObject {
  public AreaDevice(Statement statement)
    throws FlException
  {
    super("AREA", statement, 3, null);
  }
}
