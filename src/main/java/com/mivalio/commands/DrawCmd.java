package com.mivalio.commands;

import com.mivalio.gui.bp;
import com.mivalio.util.FlException;

/**
 * Geometry command created from the GUI drawing objects.
 */
public class DrawCmd extends GeomCsgCmd {
  /**
   * @param guiObj
   *          GUI object holding the geometry.
   */
  public DrawCmd(bp guiObj) throws FlException {
    super(guiObj.H(), guiObj.c(),
        guiObj.getSDim().getNSDims(), null);
    this.gidx = guiObj.getIndex();
  }

  /**
   * Dummy method
   * 
   * @see com.mivalio.commands.FlCommand#evalOnServer()
   */
  public CommandOutput evalOnServer() throws FlException {
    return null;
  }

  public String toMatlab() {
    StringBuffer res = new StringBuffer();
    res.append("\n% Geometry objects\n");
    res.append(this.matlabCode(false));
    return res.toString();
  }
}
