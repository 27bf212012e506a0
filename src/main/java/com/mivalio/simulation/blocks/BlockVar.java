package com.mivalio.simulation.blocks;

import java.io.Serializable;

/**
 * A variable of a block: a scalar unknown (type "") or an instance of the block named type, with
 * modifications of its parameters. Flow variables of connectors sum to zero at a node.
 */
public class BlockVar implements Serializable {
  private static final long serialVersionUID = 1L;

  private final String name;
  private final String type;
  private boolean flow;
  private Mod mod;

  public BlockVar(String name, String type) {
    this.name = name;
    this.type = type == null ? "" : type;
  }

  public String getName() {
    return name;
  }

  public String getType() {
    return type;
  }

  public boolean isFlow() {
    return flow;
  }

  public void setFlow(boolean flow) {
    this.flow = flow;
  }

  public Mod getMod() {
    return mod;
  }

  public void setMod(Mod mod) {
    this.mod = mod;
  }
}
