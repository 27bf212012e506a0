package com.mivalio.simulation.blocks;

import java.io.Serializable;

/** A parameter of a block: a constant with a default value (an expression). */
public class BlockParam implements Serializable {
  private static final long serialVersionUID = 1L;

  private final String name;
  private String value;

  public BlockParam(String name, String value) {
    this.name = name;
    this.value = value;
  }

  public String getName() {
    return name;
  }

  public String getValue() {
    return value;
  }

  public void setValue(String value) {
    this.value = value;
  }
}
