package com.mivalio.em.io;

import com.mivalio.util.FlException;

/**
 * A two-pin current source controlled by the current of another device: the current is ARG times
 * the control.
 */
public class CurrentSource extends ParamDevice {

  public CurrentSource(Statement statement, SpiceImport importer) throws FlException {
    super(statement, importer);
  }

  protected String getControlType() {
    return "i";
  }
}
