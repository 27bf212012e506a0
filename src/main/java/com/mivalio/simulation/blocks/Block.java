package com.mivalio.simulation.blocks;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A block of a circuit: its parameters, variables (scalars or instances of other blocks) and
 * models, one per analysis kind ("transient", "harmonic") or for every kind (""). A block may
 * extend another one (its base), taking over the base's parameters, variables and models. A
 * connector block (such as a pin) holds the potential and flow variables that connections join.
 */
public class Block implements Serializable {
  private static final long serialVersionUID = 1L;

  private final String name;
  private final String base;
  private final boolean partial;
  private boolean connector;
  private final List<BlockParam> params = new ArrayList<BlockParam>();
  private final List<BlockVar> vars = new ArrayList<BlockVar>();
  private final List<BlockModel> models = new ArrayList<BlockModel>();

  public Block(String name, boolean partial) {
    this(name, null, partial);
  }

  public Block(String name, String base, boolean partial) {
    this.name = name;
    this.base = base;
    this.partial = partial;
  }

  public String getName() {
    return name;
  }

  /** The block this one extends, null if none. */
  public String getBase() {
    return base;
  }

  /** Whether the block is only a base for others (it cannot be flattened by itself). */
  public boolean isPartial() {
    return partial;
  }

  public boolean isConnector() {
    return connector;
  }

  public void setConnector(boolean connector) {
    this.connector = connector;
  }

  public void addParam(BlockParam p) {
    params.add(p);
  }

  public void addVar(BlockVar v) {
    vars.add(v);
  }

  public void addModel(BlockModel m) {
    models.add(m);
  }

  public List<BlockParam> getParams() {
    return params;
  }

  public List<BlockVar> getVars() {
    return vars;
  }

  public List<BlockModel> getModels() {
    return models;
  }

  /** The first model of the kind (of any block of the name given, when name is not null). */
  public BlockModel getModel(String blockName, String kind) {
    if (blockName != null && !blockName.equals(name))
      return null;
    for (BlockModel m : models)
      if (m.getKind().equals(kind))
        return m;
    return null;
  }
}
