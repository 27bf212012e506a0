package com.mivalio.em.io;

import com.mivalio.util.FlException;
import com.mivalio.util.FlHashMap;

/**
 * The ground of a circuit: the device "GROUND" on the ground node, an instance of the
 * GROUNDMODEL block whose pin p is held at zero potential.
 */
public class GroundNode extends DeviceObject {

  public GroundNode(String node) throws FlException {
    super("GROUND", null, new Statement(new String[] {"_", "GROUND", node}), 1, null);
    deviceName = "GROUND";
    modelName = "GROUNDMODEL";
  }

  public String connectNode(String node, FlHashMap modelMap) throws FlException {
    return deviceName + ".p";
  }
}
