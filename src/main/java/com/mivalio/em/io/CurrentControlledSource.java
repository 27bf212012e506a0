package com.mivalio.em.io;

import com.mivalio.util.FlException;

/**
 * A current source controlled by the voltage between two nodes: the output current is ARG times
 * the control voltage.
 */
public class CurrentControlledSource extends VoltageControlledSource {

  public CurrentControlledSource(Statement statement, SpiceImport importer) throws FlException {
    super(statement, importer);
  }

  protected String getControlType() {
    return "i";
  }
}
