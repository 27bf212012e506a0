/*
 * Couples two inductors through a mutual inductance. The constructor moves every node token,
 * uppercased, into controlNames, leaving nodes2 empty. validate checks that each named device
 * exists and starts with L. It then splices an internal node into each inductor: this device's
 * node list gets the internal node and the inductor's old second node, and the inductor's second
 * node is moved to the internal node. addToBlock adds M = VALUE*sqrt(L1.VALUE*L2.VALUE) and the
 * two inductor currents to the transient and harmonic models, using only the first two control
 * names.
 */
package com.mivalio.em.io;

import com.mivalio.simulation.blocks.Block;
import com.mivalio.simulation.blocks.BlockModel;
import com.mivalio.simulation.blocks.BlockVar;
import com.mivalio.simulation.blocks.Equation;
import com.mivalio.util.FlException;
import com.mivalio.util.FlIntList;

public class MutualInductor2 extends DeviceObject {
  private String[] controlNames;
  private NetlistParser registry = null;

  public MutualInductor2(Statement statement, String model, NetlistParser registry)
    throws FlException
  {
    super(statement.getCommand(), "VALUE", statement, 2, model);
    this.connectedPins = new FlIntList(4);
    // Sized before removal so that it has one slot per node token.
    this.controlNames = new String[this.nodes2.size()];
    // The node list holds the coupled inductor names; take them off one by one
    for(int i=0; i<this.controlNames.length; i++) {
      // Always removes index 0, so names are taken in order: nodes ["la","lb"] give ["LA","LB"]
      // and an empty nodes2.
      this.controlNames[i] = this.nodes2.remove(0).toUpperCase();
    }

    this.registry = registry;
  }

  /**  Performs model validation checks on an object (is the model valid?).  */
  @Override
  public void validate() throws FlException {
    super.validate();

    for(int i=0; i<this.controlNames.length; i++) {
      if(this.registry!=null && !this.registry.getDevices().containsKey(this.controlNames[i])) {
        throw new FlException(
          "The_controlling_device_x_was_not_found_for_an_y_device#" + this.controlNames[i] + "#" + this.deviceType
        );
      }
      if(!((DeviceObject)this.registry.getDevices().get(this.controlNames[i])).getName().startsWith("L")) {
        throw new FlException("The_controlling_device_x_is_not_a_two-pin_device#" + this.controlNames[i]);
      }
      DeviceObject inductor = (DeviceObject)this.registry.getDevices().get(this.controlNames[i]);
      // Each pass appends a pair, so index 2*i is the internal node just added; for i=1 the list
      // is [K_internal1, oldA, K_internal2, oldB] and the second inductor's node 1 becomes
      // K_internal2.
      this.nodes2.add(this.deviceName + "_internal" + (i + 1));
      this.nodes2.add(inductor.getNodes().get(1));
      inductor.getNodes().set(1, this.nodes2.get(2 * i));
    }
  }

  public BlockVar addToBlock(Block block) throws FlException {
    BlockVar blockVar = super.addToBlock(block);

    BlockModel bm=block.getModel(null, "transient");
    // Example: VALUE 0.5 with inductances 4 and 9 gives M = 0.5*sqrt(36) = 3.
    bm.addEq(new Equation(this.deviceName + ".M",
      this.deviceName + "." + "VALUE" + "*sqrt(" + this.controlNames[0] + "." + "VALUE" + "*" + this.controlNames[1] + "." + "VALUE" + ")"));
    // iL1 and iL2 alias the currents of the first and second controlling inductors.
    bm.addEq(new Equation(this.deviceName + ".iL1", this.controlNames[0] + ".i"));
    bm.addEq(new Equation(this.deviceName + ".iL2", this.controlNames[1] + ".i"));
    BlockModel acmodel=block.getModel(null, "harmonic");
    acmodel.addEq(new Equation(this.deviceName + ".M",
      this.deviceName + "." + "VALUE" + "*sqrt(" + this.controlNames[0] + "." + "VALUE" + "*" + this.controlNames[1] + "." + "VALUE" + ")"));
    acmodel.addEq(new Equation(this.deviceName + ".iL1", this.controlNames[0] + ".i"));
    acmodel.addEq(new Equation(this.deviceName + ".iL2", this.controlNames[1] + ".i"));

    return blockVar;
  }
}
