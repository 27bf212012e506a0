package com.mivalio.simulation.blocks;

import java.io.Serializable;

/**
 * A connection of two connectors of a block model (dotted names such as "R1.p"): their potentials
 * are equal and their flows sum to zero over all connectors of a node.
 */
public class Connection implements Serializable {
  private static final long serialVersionUID = 1L;

  private final String first;
  private final String second;

  public Connection(String first, String second) {
    this.first = first;
    this.second = second;
  }

  public String getFirst() {
    return first;
  }

  public String getSecond() {
    return second;
  }
}
