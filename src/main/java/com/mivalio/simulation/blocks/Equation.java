package com.mivalio.simulation.blocks;

import java.io.Serializable;

/** An equation lhs = rhs of a block model, in the names of the block. */
public class Equation implements Serializable {
  private static final long serialVersionUID = 1L;

  private final String lhs;
  private final String rhs;

  public Equation(String lhs, String rhs) {
    this.lhs = lhs;
    this.rhs = rhs;
  }

  public String getLhs() {
    return lhs;
  }

  public String getRhs() {
    return rhs;
  }

  public String toString() {
    return lhs + " = " + rhs;
  }
}
