package com.mivalio.em.io;

import com.mivalio.util.FlException;

// Same as voltage source except for the fact that it is for current...
public class CurrentSource2 extends VoltageSource  {

  /**
   * Same equations as VoltageSource; only getQuantity changes, so the expression sets current.
   */
  public CurrentSource2(final Statement stm, final SpiceImport importer) throws FlException {
    super(stm, importer);
  }

  protected String getQuantity() throws FlException {
    return "i";
  }
}
